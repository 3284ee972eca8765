/*
 * A started and bound Service that owns at most one MediaPlayer, for the current playlist track.
 * Intents reach onStartCommand, and bound clients call the public methods through ServiceBinder.
 * Playback changes from both routes go through play, resume, stop or fail. play replaces the
 * player and prepares it asynchronously, and onPrepared starts it. Every state change passes
 * through setState, which copies the state into the playlist and broadcasts STATE_CHANGED.
 */
package com.pelririx.ostspidermansongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer, driven by intents and direct calls, and broadcasts its state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.pelririx.ostspidermansongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pelririx.ostspidermansongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pelririx.ostspidermansongs.audio.action.STOP";
    private static final String ACTION_NEXT = "com.pelririx.ostspidermansongs.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.pelririx.ostspidermansongs.audio.action.PREVIOUS";

    /** Start offset in ms for the next track that gets prepared; used once. */
    public int startIndex;

    /**
     * Read only by setPlaylist, so it must be set before the playlist is handed over.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Changed only through setState, so the playlist copy and the broadcasts stay in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Null whenever no track is loaded; releasePlayer sets it to null so the same player is never
     * released twice.
     */
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the service itself through the binder and call its public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // Without a TRACK_INDEX extra, the playlist's current index is used.
                int index = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", playlist.getCurrentIndex());
                // A paused player on the same track resumes from where it stopped instead of being
                // prepared again; any other track, or any other state, starts over through play.
                if (isPaused() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action) || "com.pelririx.ostspidermansongs.audio.action.PAUSE_IF_PLAYING".equals(action)) {
            // Both pause actions act only while Playing; during Preparing or Paused they do
            // nothing.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            if (ACTION_NEXT.equals(action)) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            play(playlist.getCurrentIndex());
        } else if ("com.pelririx.ostspidermansongs.audio.action.PLAY_IF_PAUSED".equals(action)) {
            AudioItem item = (AudioItem) intent.getParcelableExtra("com.pelririx.ostspidermansongs.extra.AUDIO_ITEM");
            // Paused is reached only after play has set currentItem, so it is not null here.
            if (isPaused() && currentItem.isSameTrack(item)) {
                resume();
            }
        }
        // START_NOT_STICKY means the system does not restart the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is freed without a STATE_CHANGED broadcast.
        releasePlayer();
        super.onDestroy();
    }

    /** When set, the next playlist handed over starts playing its current track at once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoPlay set, handing over a playlist starts its current track at once; otherwise
        // the playlist waits for a PLAY intent.
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing from a URL rather than from the app's assets. */
    public boolean isStreaming() {
        // currentItem is set whenever the state is Playing, since play sets it before any state
        // change.
        return isPlaying() && !currentItem.isAsset();
    }

    /** Whether duration, position and title are valid: a track is prepared and not stopped. */
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // -1 means there is no valid value, which is the case while Stopped or Preparing.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: startIndex 30000 seeks 30000 ms in before starting, then drops to 0 so later
        // tracks start from the beginning.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS goes on and wraps, OFF stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Example: with repeat OFF on the last track, playback stops. With ONE_TRACK the index
        // stays, so play reloads the same track from the start.
        if (playlist == null || (mode == Playlist.RepeatMode.OFF && playlist.isAtEnd())) {
            stop();
            return;
        }
        if (mode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Starts preparing track index of the playlist; it plays once prepared. */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // When the playlist has no item at the index, nothing changes, not even the current
        // player.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is built, so at most one MediaPlayer
        // exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // TRACK_CHANGED and the title go out before preparing, so screens update even if
        // preparation then fails.
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT", item.title));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder, and a null or empty folder means
                // the asset root. Example: folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // fail releases the new player, sets Stopped and broadcasts ERROR with the title
            // already stored in currentItem.
            fail();
            return;
        }
        // Preparing is set only after prepareAsync was called without error.
        setState(PlaybackState.Preparing);
    }

    private void resume() {
        // Reached only from Paused, where the player is prepared, so start continues from the
        // paused position.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        stop();
        sendBroadcast(newBroadcast("ERROR").putExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The state is copied into the playlist so it travels with the playlist.
            playlist.playbackState = state;
        }
        sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra("com.pelririx.ostspidermansongs.extra.STATE", state.name())
                .putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0)
                .putExtra("com.pelririx.ostspidermansongs.extra.CURRENT_ITEM", currentItem));
    }

    /** The screens' receivers filter on the default category. */
    private static Intent newBroadcast(String name) {
        return new Intent("com.pelririx.ostspidermansongs.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
