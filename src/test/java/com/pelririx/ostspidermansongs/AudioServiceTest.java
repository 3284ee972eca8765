/*
 * Tests AudioService playback control by sending action intents straight to onStartCommand, then
 * reading back the service state, the playlist it holds and the broadcasts it sent. Robolectric's
 * ShadowMediaPlayer stands in for the player. Every data source reports a 1000 ms duration, so
 * idling the main looper for that long ends a track and runs the completion path. setUp hands a
 * fresh service a two-track asset playlist. Each test then walks a sequence of commands and checks
 * after each that service and playlist agree on state and current index.
 */
package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelririx.ostspidermansongs.AudioService.PlaybackState;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.pelririx.ostspidermansongs.";
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source gets a 1000 ms duration and no preparation delay; finishTrack and
        // getDuration rely on it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Two asset tracks titled One and Two; the second title is the now-playing text when index
        // 1 plays.
        playlist = new Playlist.PlaylistBuilder("Audio198005/playlist_671527_645423_198005", "t")
                .addTracks(new String[] {"track1.mp3", "track2.mp3"}, new String[] {"One", "Two"},
                        new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves out the TRACK_INDEX extra, as for NEXT or STOP; idling afterwards
     * runs whatever the service posted to the main thread before the asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the service's state, the state mirrored on the playlist and the playlist's index
     * together, so the two can't drift apart unnoticed.
     */
    private void assertPlaying(PlaybackState state, int index) {
        assertEquals(state, service.getPlaybackState());
        assertEquals(state, playlist.playbackState);
        assertEquals(index, playlist.getCurrentIndex());
    }

    /**
     * Walks the broadcasts from newest to oldest, so the latest of a repeated kind is returned;
     * null if none was sent.
     */
    private Intent lastBroadcast(String name) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + name).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Advances the main looper clock by the full 1000 ms duration, so the shadow player reaches
     * the end and the service's completion handling runs.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsTheChosenTrackAndFollowsTheControls() {
        send("PLAY", 1);
        assertPlaying(PlaybackState.Playing, 1);
        assertEquals(1000, service.getDuration());
        Intent state = lastBroadcast("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertTrue(state.hasCategory(Intent.CATEGORY_DEFAULT));
        // The current AudioItem travels as a Parcelable; index 1 is the second file.
        assertEquals("track2.mp3", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals("Two", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        // With two tracks, NEXT from index 1 wraps to 0 and PREVIOUS from 0 wraps back to 1.
        send("NEXT", -1);
        assertPlaying(PlaybackState.Playing, 0);
        send("PREVIOUS", -1);
        assertPlaying(PlaybackState.Playing, 1);

        send("PAUSE", -1);
        assertPlaying(PlaybackState.Paused, 1);
        // A seek while paused must broadcast the new position, and PLAY on the same index then
        // resumes at 400 ms instead of restarting.
        service.seekTo(400);
        assertEquals(400, lastBroadcast("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        send("PLAY", 1);
        assertPlaying(PlaybackState.Playing, 1);
        assertEquals(400, service.getPosition());

        send("STOP", -1);
        assertPlaying(PlaybackState.Stopped, 1);
        // After STOP the service reports position -1, while the playlist keeps index 1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Under the default repeat mode, finishing track 0 moves on to track 1. Finishing the last
        // track then stops at index 1 rather than wrapping.
        send("PLAY", 0);
        finishTrack();
        assertPlaying(PlaybackState.Playing, 1);
        finishTrack();
        assertPlaying(PlaybackState.Stopped, 1);

        // ALL_TRACKS makes the end of the last track wrap to index 0 and keep playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        finishTrack();
        assertPlaying(PlaybackState.Playing, 0);

        // ONE_TRACK makes completion replay index 0 instead of moving to 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertPlaying(PlaybackState.Playing, 0);
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedOnTheSameItemOnly() {
        // Nothing has played yet, so the command changes nothing and the state stays Stopped at
        // index 0.
        send("PAUSE_IF_PLAYING", -1);
        assertPlaying(PlaybackState.Stopped, 0);
        send("PLAY", 0);
        send("PAUSE_IF_PLAYING", -1);
        assertPlaying(PlaybackState.Paused, 0);

        // The same intent is reused and the second putExtra replaces the item; resume happens only
        // for the current item, so item 1 leaves index 0 paused while item 0 resumes it.
        Intent resume = new Intent(P + "audio.action.PLAY_IF_PAUSED");
        service.onStartCommand(resume.putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(1)), 0, 1);
        assertPlaying(PlaybackState.Paused, 0);
        service.onStartCommand(resume.putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(0)), 0, 1);
        assertPlaying(PlaybackState.Playing, 0);
    }

    @Test
    public void aMissingAssetStopsWithAnError() {
        // A folder holding no such asset makes opening the track fail; the service must stop and
        // broadcast an error that names the track's title.
        playlist.folder = "nowhere";
        send("PLAY", 0);
        assertPlaying(PlaybackState.Stopped, 0);
        assertEquals("Unable to play One", lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
