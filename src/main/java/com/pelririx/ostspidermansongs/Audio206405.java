/*
 * Runs a music player screen: a RecyclerView of playlist tracks plus play, pause, previous, next,
 * shuffle, repeat and seek controls that drive a bound AudioService through intents. onStart binds
 * the service and registers three broadcast receivers, and onStop unregisters them. Service
 * broadcasts update the title, times and buttons only while the service holds this screen's
 * playlist. The playlist is either built from resource arrays or loaded from a cached file and
 * expanded by Audio206405_PlaylistManager, whose results arrive as broadcasts and are merged into
 * the service. Context menu items set tracks as sounds through a chain of permission steps, manage
 * cached downloads, and fetch track info into managed dialogs.
 */
package com.pelririx.ostspidermansongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for three things: track taps and track context menus from
 * PlaylistAdapter, and clicks on the music control buttons, which onClick(View) tells apart by
 * view id.
 */
public class Audio206405 extends AndromoActivity implements  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean controlsEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether a parent can be reached, passing the key "material" as it stands.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String [] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so changing which screens
        // count as parents means editing that array, not this method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Specify the type of activity to use for analytics.
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }


    // Specify the title/name of this activity to use for analytics
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio206405_activity_title); }

    /**
     * Set only in serviceConnection.onServiceConnected and cleared in onDestroy. It is null until
     * binding completes, so most uses below either check it directly or sit behind
     * isCurrentPlaylistPlaying, which checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Assigned only by cacheConnection's callback. Cache actions in the context menu check it for
     * null and then either start AudioCacheService with an intent instead or skip the step.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private CacheLoadTask pendingLoad;
    /**
     * Refreshed from PodcastPreferences at the start of each onStart, before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getSourceId, and it is later
     * passed to AppUtils.getAppName to build the fallback share text.
     */
    int themeIndex = -1;


    // --- MUSIC CONTROLS ---

    private SeekBar seekBar;
    /**
     * Looked up lazily by the set* helpers. titleView is also nulled in onStop and playTrack, so
     * the next updateSeekBar treats the title as unknown and copies the service's now-playing text
     * into it.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Last text put in the title row, kept by setTrackTitle even when the view is missing. It is
     * saved in the bundle under "StatusText", and it is compared with the no_track string to
     * decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * True when the playlist comes from the playlist manager, which loads a cached file or expands
     * the resource tracks. It makes onRestart reload and onStop save, and it is kept across
     * rotation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Saved Settings
    // During orientation changes these are saved in a bundle and restored later
    private boolean needsInitialLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;


    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu sees it and shows the spinner once refreshMenuItem is available.
     */
    private boolean refreshPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

   
    /**
     * True while the track info dialog is meant to be visible. OK or cancel clears it, and it is
     * saved so a rotation re-shows the dialog with the same text.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's result after a load or expansion.
     */
    private Playlist playlist;

    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared only when onStop unbinds a bound service. Together with
     * serviceBound it stops onStart from binding twice while a connection is pending.
     */
    private boolean serviceBinding = false;

    /**
     * These four switches are all true here; they decide which entries onCreateTrackContextMenu
     * adds and which handlers in onContextItemSelected act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share item is pinned to the toolbar with an icon or removed from the
     * options menu.
     */
    private boolean shareAction = true;

    /**
     * Flipped by the blinkTimer runnable on each tick, so the current time alternates between
     * shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;

    // Reusable handler for posting work to the UI thread
    private final Handler handler = new Handler();

    /**
     * Screen rotation read once in onCreate from the default display; it stays -1 if no display is
     * returned.
     */
    private int lastRotation = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ViewStub is inflated before any findViewById on the buttons, because play, pause,
        // prev, next and the two indicators live in the music_controls layout it brings in.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio206405_activity_title);

        // get controls

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id rather than replacing it, so later lookups of
            // R.id.music_controls (for example in onToolbarSwatchReady) find the inflated layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get references to common views

        if (playButton == null) {
            // Buttons are fetched only if not cached yet; updateControls uses the same lazy
            // lookup, so either path may fill them first.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // One local variable is reused for prev, next, shuffle and repeat. All of these route to
        // onClick(View), which switches on the view id, so a missing view just leaves that control
        // inert.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets adapter updates such as
        // notifyDataSetChanged skip a full relayout of the list container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) { themeIndex = AppUtils.getSourceId(this); }

        // Becomes true below when a track info fetch or dialog was active before the restart; it
        // then forces a maximum age of 0 on the playlist load.
        boolean trackInfoPending = false;

        // Was this activity restarted after an orientation change?
        if (savedInstanceState != null) {
            // Yes, restore last state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the uri of the last live stream whose status fetch returned no HTML, stored
            // under the key "LastBad7Html", so isNewStatus keeps skipping it after rotation.
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Example: rotating during a fetch restores pendingItem, so this is true even though
            // showingTrackInfo is false; the progress dialog is then re-prepared and the fetch is
            // started again.
            trackInfoPending = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once instead of waiting for the next broadcast from the
            // service.
            if (statusText != null) { setTrackTitle(statusText); }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restoring these three flags keeps the refresh menu item and its spinner state across
            // rotation, because onCreateOptionsMenu reads them.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only on the initial launch
        needsInitialLoad = (savedInstanceState == null);

        // Load an expanded playlist

        if (Audio206405_PlaylistManager.isLoadingOrExpanding(this)) {
            // Already in progress
            // Did we need a default playlist?
            if (savedInstanceState == null) {
                // Can this playlist be expanded?
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206405_track_types, R.array.Audio206405_track_files);
                // Reached when the manager is already loading or expanding. A fresh launch
                // recomputes expandability here, while a restored one keeps the bundle values read
                // above.
                refreshNeeded = playlistExpandable;
            }

            // Is it still expanding?
            if (Audio206405_PlaylistManager.isExpanding(this)) {
                // Yes, show the refresh option so the user knows to expect a change
                showRefreshOption();
            }
        } else {
            // Can this playlist be expanded?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206405_track_types, R.array.Audio206405_track_files);
            // Expandable playlists are never built locally; they come from the manager, and the
            // screen updates when PlaylistManagerReceiver gets PLAYLIST_LOADED or, after
            // PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Start a background process to read a playlist from cache
                long maxAgeMillis;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. This value is sent to the
                    // manager as MAX_AGE_MILLISECS, and it becomes 0 when track info was open or
                    // pending.
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build a default playlist

                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                // Uses the same id string as expandPlaylist, so the built list and an expanded one
                // carry the same playlistId.
                playlistExpander.playlistId = "Audio206405/playlist_671527_645423_206405";
                // addTracks returns the builder, which is reassigned; the four resource arrays
                // give files, titles, descriptions and types for the tracks.
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio206405_track_files, R.array.Audio206405_track_titles, R.array.Audio206405_track_descriptions, R.array.Audio206405_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a new playlist starts in
                // the mode the user last chose.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                // This doesn't expand the list, it just converts it to a recycler view
                refreshPlaylistAdapter();
            }
        }

        // Allow user to control stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads

        LinearLayout outerBottomAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the contentAdLayout container with a content ad through AdManager.
        AdManager.loadContentAd(this, outerBottomAdLayout);

        // Check rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the value applyToolbarColors treats as "read the text color from the
        // toolbar theme" rather than a literal color.
        applyToolbarColors(0xFFFFFFFF);
    }

    /**
     * Placeholder tints that applyToolbarColors overwrites. The indicator updaters read
     * primaryColor for active modes and secondaryColor for inactive ones.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor =  0xDFFFFFFF;

    /**
     * Sets the tint for every control in the music bar: play, pause, prev, next and the text views
     * get primaryColor, and the shuffle and repeat indicators get secondaryColor.
     */
    private void applyToolbarColors(int primaryColorP) {
        if (primaryColorP == 0xFFFFFFFF) {
            // Load the color from theme.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar_theme attribute resolves to 0, primaryColor keeps its previous value.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            // Use a custom color scheme
            primaryColor = primaryColorP;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's inactive
        // variant only when a toolbar theme exists; without one, the active and inactive
        // indicators look the same.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // SRC_IN keeps each icon's shape (its alpha) and paints it fully in the given color, so
        // one black drawable can be tinted to any theme.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null)
            track_title.setTextColor(primaryColor);

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null)
            indicator_shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null)
            indicator_repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null)
            time_total.setTextColor(primaryColor);
    }

    private int toolbarSwatchColor;

    /**
     * A white swatch leaves the music bar background as it was. The primary color is always passed
     * on, and if it equals 0xFFFFFFFF the theme's toolbar text color is used instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != 0xFFFFFFFF) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    private static String getEventKey() {
        // Lower-casing "Audio" gives "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Every registration made here is paired with an unregister in onStop, and each block is
        // guarded by a null check so a repeated onStart does not register the same receiver twice.
        // updateSeekBar runs at the end, but with no service yet it only disables the seek bar;
        // onServiceConnected refreshes it again.
        super.onStart();

        // Sync player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is the binding intent. BIND_AUTO_CREATE creates
            // AudioService if it is not running, and the result arrives in
            // serviceConnection.onServiceConnected.
            Intent intent = new Intent("com.pelririx.ostspidermansongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // These five actions are the service's state, title, position, track and error broadcasts
        // that AudioServiceReceiver handles; CATEGORY_DEFAULT is added to match how the intents
        // are tagged.
        if (audioReceiver == null) {
            // Register a broadcast receiver to capture updates from the service
            IntentFilter audioIntentFilter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        // Listen for results of ringtone task
        if (ringtoneReceiver == null) {
            // The ringtone service reports success or error on these two actions after setAsSound
            // starts it.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Load, not-loaded, save, expand and error results from the playlist manager arrive
            // here; PlaylistManagerReceiver turns them into playlist swaps and spinner updates.
            IntentFilter managerIntentFilter = new IntentFilter("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, managerIntentFilter);
            }
        }
        // Update UI
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on return from the stopped state. EXPANDED means a
        // finished expansion can be reused, and SAVED reloads the file written in onStop with the
        // one-day age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio206405_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Use the results of a previous expansion
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Use a recently saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Writes the first visible row and the playlist state to preferences, so a rotation or
        // relaunch can scroll back in refreshPlaylistAdapter.
        super.onPause();

        // Save values so they'll be available when the screen is rotated
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only if the manager is not already saving or expanding, so a save
        // started here cannot overlap one already running.
        if (playlistExpandable && !Audio206405_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheTask != null) {
            // cancel(true) allows the sync task's thread to be interrupted; the field is cleared
            // so a later start is not blocked.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Both flags are reset together so the next onStart binds again from scratch.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            // Each receiver is unregistered and nulled, which is what lets onStart register a
            // fresh one next time.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Delete pointers to views. This is done to prevent memory leaks.
        titleView = null;
        // Dropping the seek bar reference also makes POSITION_CHANGED broadcasts a no-op until
        // updateSeekBar fetches the view again.
        seekBar = null;

        // Removes the spinner view and clears refreshPending, so a stopped screen does not bring
        // back a stale spinner.
        hideRefreshOption();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop loading track info
        if (currentTask != null) {
            // A running track info fetch is cancelled so it cannot call showTrackInfo on a
            // destroyed activity; pendingItem is cleared for the same reason.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        // Delete pointer to audio service. This is done to prevent memory leaks.
        audioService = null;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs during a configuration change, before the new instance is created; onPause sets the
        // flag back to false.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // pendingItem is stored only when non-null, so after restore getParcelable returns null
        // and trackInfoPending reflects whether a fetch was really in progress.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastStatusHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the dialog is
        // showing; otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = (View) trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every key written here is read back in onCreate under the same name, so renaming one
        // side alone breaks restoration.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save values so they'll be available when the screen is rotated
        bundle.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Built on the application context, so the manager's work is not tied to this activity
        // instance.
        Intent playlistIntent = new Intent("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206405_PlaylistManager.class);

        // This builder gets ids and modes but no tracks. The manager receives the track data
        // through the resource ids below and fills in the list during expansion.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

        expander.playlistId = "Audio206405/playlist_671527_645423_206405";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The playlist is handed over through the manager's static setter rather than an intent
        // extra; only the resource ids and file settings travel as extras.
        Audio206405_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206405_track_files);
        playlistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206405_track_titles);
        playlistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206405_track_descriptions);
        playlistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206405_track_types);

        playlistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206405_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file that
        // loadPlaylist and savePlaylist use.
        playlistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshOption();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so row views and the
     * scroll state are kept when the list is replaced.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // Create the adapter or update it with the new playlist
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206405));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The playlist may have been refreshed (loaded or re-created). Position it where the user left off.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // listIndex comes from savePlaybackState in the activity's private preferences; 0
                // is used when nothing has been saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On first launch, start playback if the service is stopped or paused on another playlist
            if (needsInitialLoad && playlist != null) {
                if (audioService != null) {
                    // Check whether this playlist is currently playing
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: if the service is paused on this same playlist, playback is left
                    // alone so the user can resume; if it is stopped, or paused on another
                    // playlist, track 0 starts.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        // The flag is cleared only after a connected service was checked. Without
                        // a service the decision waits for onServiceConnected, and whichever of
                        // the two runs first clears it.
                        playTrack(0);
                    }

                    // Done with the initial load
                    needsInitialLoad = false;
                }
            }
        }
    }


    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes are ignored, so the adapter can pass -1 for a tap that does not map to
        // a track.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Requires recyclerView, which onCreate sets. If the service is not connected yet, only the
     * playlist's current index changes and nothing plays.
     */
    private void playTrack(int trackIndex) {
        // If tapped item changed current track, ask adapter to update
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the new selected audio item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is taken from the adapter, so an index the adapter cannot resolve stops
            // playback before any intent is sent.
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                // Set playlist in audio service and start playback of the track

                audioService.setPlaylist(playlist);
                // startIndex 0 and autoplay off are set before the play intent; the track chosen
                // comes only from TRACK_INDEX in the intent.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", trackIndex);
                // Playback is started through startService with the play action, not by a direct
                // method call, so the service handles it as a start command.
                startService(audioIntent);

                // Clear titleView. It will be set based on the broadcast message.
                titleView = null;

                // Bind to the service (if it hasn't already been bound) and update title and seek bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    // Binding with the same intent covers the case where the service was not bound
                    // yet; the UI then refreshes in onServiceConnected instead of here.
                    bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update UI
                    updateSeekBar();
                }
            }
        }
    }

    // --- MUSIC SERVICE CONNECTIONS ---

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Everything below runs only while the service holds this screen's playlist, so
            // broadcasts about another playlist leave the controls untouched.
            String action = intent.getAction();

            // Ignore messages if the current playlist is not the one in the service
            if (isCurrentPlaylistPlaying()) {

                if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {
                    // State changed
                    String stateName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");
                    intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant, so the service must send exact enum names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // On stop the bar and time reset to zero, the play button shows, blinking
                        // stops with the time left visible, and the title is blanked unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updateControls(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the pause button even before audio starts, and resets
                        // progress so an earlier track's position does not linger.
                        case Preparing:
                            if(audioService!=null) {
                                setTrackTitle(((audioService.getNowPlayingText())));
                            }

                            updateControls(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar reloads duration and position and starts the one-second
                        // progress loop for the new state.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time; the
                        // other states stop the blink and leave the time visible.
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Update track title indicator. This will change immediately with streaming.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are redrawn after each state change so the current-track marker follows
                    // the service, which changes at once when streaming.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is null after onStop until updateSeekBar runs again, so positions
                    // that arrive in that gap are dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");

                    // Example: an empty text shows no_track. A non-empty text while the service is
                    // stopped and the title shows something else becomes "", so the title is
                    // cleared rather than showing stale text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text and leave the playback controls as they are.
                    String errorText = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Audio206405 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, boxed as a Boolean; onPostExecute uses it
            // to decide whether the list needs redrawing.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowCache = CacheSettings.isEnabled();
                boolean allowOffline = CacheSettings.isAutoResumeEnabled();
                if (activity.audioService != null) {

                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(audioServicePlaylist);
                    // When the service holds another playlist, an empty item is compared in place
                    // of the service's current item, so no row here is treated as current.
                    AudioItem currentItem = (playlistsMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            // Sync cache status and actions
                            if (activity.cacheService.contains(uri)) {
                                // Sync download status
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row marked available is set unavailable when caching is turned
                                // off or its file no longer exists at the cache path.
                                if (cacheItem.available && (!allowCache || !activity.isFileInCache(uri))) {
                                    // Cached file has been deleted
                                    activity.cacheService.setAvailable(uri, false);
                                    changed = true;
                                }

                                // Sync pending download tasks
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when auto-resume is allowed
                                // and the item is downloadable and not a live stream; the download
                                // starts without autoplay.
                                if (allowOffline && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED, so only one row
                                    // shows a playing state.
                                    if (!playlistsMatch || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Sync cache status and actions with the current audio service track
                            if (playlistsMatch && isCurrentItem) {
                                // The current item's cache state is set from the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // left as is otherwise.
                                if (activity.audioService.isPlaying()) {
                                    // This item is playing
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // This item is paused
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not available. Sync file system.
                    int count = activity.playlist.size();
                    // Without a service only the file check runs; playback states are not touched
                    // because nothing is known to be playing.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                // Sync download status
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (!allowCache || !activity.isFileInCache(uri)) {
                                        // Cached file has been deleted
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }



        @Override
        protected final void onPostExecute(Object changed) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && ((Boolean) changed).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private boolean isFileInCache(String uri) {
        // False for a null or empty uri or no cache service; otherwise true only when a file
        // exists at the path the cache service maps the uri to.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    // Connection to the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service comes from the binder's serviceRef reference, not from the binder
            // itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update UI
            updateSeekBar();

            // A paused service starts the blink right away, so a screen opened over paused audio
            // shows it without waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Update current playlist.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // If the service has a non-empty list describing the same playlist, its instance
                // replaces the local one so the current index and playback state match the
                // service. A different non-empty playlist in the service is left alone.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // There is a playlist in the audio service
                    // Is it the same as our local playlist?
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Yes, use the service's playlist so the player state is kept
                        playlist = newPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so give it ours (but don't start playing).
                    audioService.setPlaylist(playlist);

                    // The service gets this playlist only when its own is null or empty, and
                    // autoplay is off, so binding alone never starts audio.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Begin playback now?
                if (needsInitialLoad) {
                    // This path starts track 0 under the same check as refreshPlaylistAdapter, and
                    // whichever runs first clears needsInitialLoad.
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same stopped, or paused-elsewhere, test as refreshPlaylistAdapter; the flag
                    // is then cleared so the other path does not start playback again.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(0);
                    }

                    needsInitialLoad = false;
                }
            }

            // Update the onscreen repeat and shuffle controls

            updateShuffleIndicator(getShuffleMode());
            // The indicators are drawn from saved preferences rather than the service, so they
            // show the user's last choice.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };



    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Right after connecting, the cache service is given this screen's cache data file
            // name.
            cacheService.queueItem("Audio206405_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingLoad is dropped when the cache service goes away.
            pendingLoad = null;
        }
    };

    // --- SET REPEAT AND SHUFFLE PLAY MODES ---

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // If service is available, change it immediately
        if (audioService != null) {
            // The order is service, local playlist, indicator, saved preference, toast; the
            // preference is written even when neither playlist nor service exists, so the choice
            // survives until one does.
            audioService.setRepeatMode(repeatMode);
        }

        // Set the play mode in the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the image
        updateRepeatIndicator(repeatMode);

        // Save playback mode
        SharedPreferences settings = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                // The enum name is stored, and getRepeatMode reads it back with valueOf; renaming
                // a RepeatMode constant breaks the saved values.
                settingsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                settingsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the shuffle mode in the playlist
        if (playlist != null) {
            // Only switching to SHUFFLE reorders the list; switching to SEQUENTIAL just sets the
            // flag and does no reordering in this method.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shuffle mode in audio service
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's playlist is shuffled only when its order differs from the local one. When
        // the service holds the same instance, which onServiceConnected can arrange, the shuffle
        // above already applied, and a second shuffle is avoided.
        if (audioServicePlaylist != null) {
            // Set shuffle mode
            audioServicePlaylist.shuffleMode = shuffleMode;

            // Shuffle if active (and didn't shuffle already)
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        // Update the image
        updateShuffleIndicator(shuffleMode);

        // Save playback mode
        SharedPreferences settings = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                // The shuffle mode is stored under "PLAYLIST_MODE" in the same preferences file as
                // the repeat mode; getShuffleMode reads that key.
                settingsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                settingsEditor.commit();
            }
        }

        // Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        // The preference holds an enum name with OFF as default, so the later fallbacks to the
        // playlist, the service, then OFF apply only if the preferences object is null.
        SharedPreferences settings = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences settings = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // SEQUENTIAL is the default when nothing is stored; as with repeat, the later
            // fallbacks apply only without a preferences object.
            result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
            // list, and is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save values so they'll be available when the screen is rotated
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null) {
                    // listIndex goes to the activity-private preferences from getPreferences, a
                    // different file from the shared one that holds the play modes.
                    settingsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are saved only when a playlist
                        // exists; listIndex is saved either way.
                        settingsEditor.putString("playerState", playlist.playbackState.name());
                        settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    settingsEditor.commit();
                }
            }
        }
    }

    // --- MUSIC MENU ---

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full menu is inflated first, then the share and refresh items are pinned or removed
        // according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove share icon if share action is disabled
        if (shareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share item is forced into the toolbar with its own icon rather than the
                // overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Disable refresh if not expandable
        if (refreshNeeded) {
            // Storing the item lets showRefreshOption swap in the progress view later; if a
            // spinner was requested before the menu existed, it is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshOption();
            }
        } else {
            // Clearing the field makes showRefreshOption only set refreshPending, since there is
            // no item to animate.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // The base class's three-argument onCreateOptionsMenu adds its own items and supplies the
        // return value.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle option that is active
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Example: a saved SHUFFLE mode checks shuffle_mode_on; only SEQUENTIAL checks the
                // off item.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleSubMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check repeat option that is active
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                int itemId = 0;
                // Each RepeatMode maps to one submenu item; any other value checks
                // repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                // Get text from audio service
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {

                            // This is a stream
                            // Append stream uri
                            if (currentItem.isUriShareable()) {
                                if (shareText.length() > 0) {
                                    shareText += " ";
                                }
                                shareText += currentItem.uri;
                            }
                        }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    // Falls back to the app's name inside the listening_to text when nothing else
                    // produced text.
                    shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, themeIndex)});
                }
                // ACTION_SEND with text/plain lets the system offer any app that accepts plain
                // text.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Tell the audio service to stop.
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // The stop request goes to the service as an intent; the UI changes only when
                    // its STATE_CHANGED broadcast arrives.
                    startService(audioIntent);
                }
                handled = true;
                break;
            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the expanded list arrives.
            case R.id.refresh:
                // Save values so they'll be available when the screen is rotated
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so the base class's onOptionsItemSelected also receives the
                // shuffle selections.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat changes are taken only when a playlist exists; otherwise handled stays false
            // and the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Anything not handled above, including the shuffle items, goes to the base class, whose
        // answer is returned.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True whenever the service is connected and holds the same playlist as this screen, whatever
     * its playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // --- TRACK CONTEXT MENU ---

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // The item id of every entry is the track index and the group id names the action;
        // onContextItemSelected reads both back. Invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                contextMenu.add(METADATA_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // The ringtone entry needs a phone radio; hasTelephony returns false when the phone
            // type is NONE.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(SET_RINGTONE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(SET_NOTIFICATION_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(SET_ALARM_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(SHARE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
        Context Menu groups
        1: Set as phone ringtone
        2: Set as notification sound
        3: Set as alarm sound
        4: Share
        6: Track metadata
        11: cache download (with autoplay)
        12: cache download (without autoplay)
        13: cache cancel
        14: play track
        15: play track
        16: pause current track
        17: stop current track
        18: rewind current track to the start
        19: delete cached track
    */
    static final int SET_RINGTONE_GROUP_ID = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes, so
     * onRequestPermissionsResult maps the code straight back to the sound type.
     */
    static final int SET_NOTIFICATION_GROUP_ID = 2;
    static final int SET_ALARM_GROUP_ID = 3;
    static final int SHARE_GROUP_ID = 4;
    static final int METADATA_GROUP_ID = 6;
    static final int CACHE_RESUME_GROUP_ID = 11;
    static final int CACHE_QUEUE_GROUP_ID = 12;
    static final int CACHE_CANCEL_GROUP_ID = 13;
    static final int PLAY_NOW_GROUP_ID = 14;
    static final int PLAY_NEXT_GROUP_ID = 15;
    static final int PAUSE_CURRENT_GROUP_ID = 16;
    static final int STOP_CURRENT_GROUP_ID = 17;
    static final int REWIND_CURRENT_GROUP_ID = 18;
    static final int CACHE_DELETE_GROUP_ID = 19;

    // These values carry request state across the permission check process.
    private int pendingRingtoneType = -1; // The menu group id of the pending request or -1
    private int pendingTrackIndex = -1; // The track index or -1

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index from onCreateTrackContextMenu; -1 means no track and
        // goes straight to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case SET_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        // If necessary, request permission so you can set the phone ringtone.
                        if (canWriteSystemSettings()) {
                            // Setting a sound needs two grants. When system settings are already
                            // writable, the flow goes straight to the storage check; otherwise the
                            // write-settings dialog comes first and onActivityResult resumes with
                            // the pending values.
                            requestStoragePermission(SET_RINGTONE_GROUP_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_GROUP_ID, trackIndex);
                        }
                    }
                    break;
                case SET_NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        // If necessary, request permission so you can set the notification sound.
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_GROUP_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_GROUP_ID, trackIndex);
                        }
                    }
                    break;
                case SET_ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        // If necessary, request permission so you can set the alarm sound.
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(SET_ALARM_GROUP_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_GROUP_ID, trackIndex);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        // A missing playlist or item shows an error toast instead of a share
                        // sheet; an empty share text falls back to the app name.
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, themeIndex)});
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case METADATA_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting pendingItem before showDialog matters: onPrepareDialog for
                            // the progress dialog reads it and starts the matching fetch.
                            pendingItem = audioItem;
                            showDialog(AUDIO_GETTING_INFO_ALERT);
                        }
                    }
                    break;

                case CACHE_RESUME_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are cached. With a connected cache
                            // service the download starts directly; otherwise AudioCacheService
                            // gets a DOWNLOAD intent with the uri and autoplay set to true.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as the resume group, but autoplay is false, so the file is only downloaded.
                case CACHE_QUEUE_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;


                case CACHE_CANCEL_GROUP_ID:
                    // Cancelling needs a connected cache service; without one the selection does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups start the chosen track immediately through playTrack.
                case PLAY_NEXT_GROUP_ID:
                    // Play the selected track now
                    playTrack(trackIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_NOW_GROUP_ID:
                    // Play the selected track now
                    playTrack(trackIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_CURRENT_GROUP_ID:
                    // Pause acts only on the row that is the current index of the playlist the
                    // service holds; a pause chosen on any other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_CURRENT_GROUP_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinding the service's current track seeks to 0 and clears its cached progress.
                // Any other track only has its cached progress reset, which needs the cache
                // service. The list is redrawn only if something was reset.
                case REWIND_CURRENT_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            rewound = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Update list to show new progress
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case CACHE_DELETE_GROUP_ID:
                    // Deletes through the connected cache service, or sends AudioCacheService a
                    // DELETE intent with the uri when it is not bound.
                    if (playlist != null) {
                        // Delete this download
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Delete it using the cache service
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every known group returns true even when its guard skipped the action; unknown
            // groups go to the base class.
            return true;
        }
        return super.onContextItemSelected(item);
    }



    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        // Store the pending request so it can be fired when the user grants permission
        pendingRingtoneType = ringtoneType;
        // Stored first so the result callbacks, which only receive a request code, know which
        // track and sound type to apply.
        pendingTrackIndex = trackIndex;

        // Check whether we have permission to write files to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the user denied the permission before. Its OK
            // button fires the same request the else branch sends directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int option) {
                                switch (option) {
                                    // 'Continue' button
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is used as the request code, and it
                                        // still holds ringtoneType at this point, so the result
                                        // maps back to the sound type.
                                        ActivityCompat.requestPermissions(Audio206405.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    // 'Cancel' button or don't want to continue
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Both buttons share this listener, so the negative button
                                        // and any other choice clear the pending request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            // No explanation is needed. Get the permission
            else {
                // Fire the permission request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We already have the required permission

            switch (ringtoneType) {
                // With the permission already granted the sound is set at once and the pending
                // request cleared; an unknown type sets nothing.
                case SET_RINGTONE_GROUP_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_GROUP_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_GROUP_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;

        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which value, while back or
        // an outside tap goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_GROUP_ID: {
                // An empty grantResults array means the request was interrupted, which is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including codes passed on to the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * 50 keeps this activity-result code apart from the group ids 1 to 3 that serve as permission
     * request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        switch (option) {
                            // 'Continue' button
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system's manage-write-settings screen opens with a package
                                // data uri that names this app, so the user lands on this app's
                                // entry; the answer comes back through onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            // 'Cancel' button or don't want to continue
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A declined dialog clears the pending request, so a later grant
                                // from elsewhere cannot fire an old sound change.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 (M) the write-settings permission is granted at install, so no runtime
        // check is needed and the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Inflated in onCreateDialog and then filled by onPrepareDialog; onSaveInstanceState also
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * These values back the track info dialog and are saved in the bundle, so the dialog can be
     * rebuilt after rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null from the context menu selection until
     * showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Holds a stream uri despite the name; volatile makes a write from a fetch callback visible to
     * the thread that reads it in isNewStatus.
     */
    volatile String lastStatusHtml;

    /**
     * Clears the fetch state at once, then builds the dialog text on the UI thread: the progress
     * dialog is removed, title and status lines are composed, artist, album and year are cleared,
     * and the track info dialog is shown from the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Trash the task object
        currentTask = null;

        // Trash the pending item
        pendingItem = null;

        // Display the track info in the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide the "in progress" message
                    removeDialog(AUDIO_GETTING_INFO_ALERT);

                    // Uses the platform line separator, so the dialog's line breaks match the
                    // system's.
                    String lineSeparator = System.getProperty("line.separator");

                    // The empty TrackInfo2 is matched by identity, so only the instance returned
                    // by empty() counts; the dialog then shows the item title with no status
                    // section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: an item titled "Radio" with song title "Song" gives "Radio",
                        // two line breaks, then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status text in order: online or offline (status not 0 means online),
                        // current and unique listeners, peak, maximum, then bitrate, each on its
                        // own line.
                        trackInfoShoutcast = ((trackInfo.status != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, new Object[]{trackInfo.currentListeners, trackInfo.uniqueListeners}) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, new Object[]{trackInfo.peakListeners}) + lineSeparator +
                                getString(R.string.metadata_max_listeners, new Object[]{trackInfo.maxListeners}) + lineSeparator +
                                getString(R.string.metadata_bitrate, new Object[]{trackInfo.bitrate});
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new result always opens at the top; only a rotation restores a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    // Must be true before showDialog, because onPrepareDialog fills the views only
                    // while this flag is set.
                    showingTrackInfo = true;

                    // Show the dialog (which calls its onPrepareDialog)
                    showDialog(AUDIO_TRACK_INFO);

                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    // Hooks of the track-info callbacks: drop the finished fetch, start the filled dialog
    // at the top, and nothing to prepare before it shows.
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareInfoDialog() {
    }

    /**
     * Example: if lastStatusHtml holds "u", asking for "u" gives false and the fetch is skipped;
     * any other non-null uri gives true, and a null uri gives false.
     */
    private boolean isNewStatus(String bad7Url) {
        boolean result = false;
        if (bad7Url != null) {
            if (!bad7Url.equals(lastStatusHtml)) {
                result = true;
            }
        }
        return result;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs are created once per id and then reused, so per-showing work lives in
        // onPrepareDialog.
        switch (id) {
            case AUDIO_TRACK_INFO:
                // Inflated with no parent because the AlertDialog supplies the container; the
                // reference is kept for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Create OK and Cancel handlers

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a rotation after closing
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case AUDIO_GETTING_INFO_ALERT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because fetch progress is not reported.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel current task
                        if (currentTask != null) {
                            // Cancelling the progress dialog cancels the fetch with interruption
                            // allowed and clears its state.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            // removeDialog drops the managed instance, so the next showDialog
                            // builds a fresh one through onCreateDialog.
                            removeDialog(AUDIO_GETTING_INFO_ALERT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog, so the track info views are refilled and
        // the fetch is started every time one of these dialogs appears.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Icy and Peek info
            case AUDIO_TRACK_INFO:
                // If the dialog is re-shown after being closed, the views keep their old contents
                // instead of being refilled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tempTextView;
                    View tempHeaderView;
                    View tempHorizontalRuleView;

                    tempTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tempTextView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tempTextView.setText(trackInfoTitle);
                        } else {
                            tempTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    tempHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    tempHorizontalRuleView = trackInfoView.findViewById(R.id.artist_line);
                    tempTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, rule and text for each optional section are shown or hidden
                    // together, so an empty field leaves no gap in the layout.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.VISIBLE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setText(trackInfoArtist);
                            tempTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.GONE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.GONE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setVisibility(View.GONE);
                        }
                    }

                    tempHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    tempHorizontalRuleView = trackInfoView.findViewById(R.id.album_line);
                    tempTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.VISIBLE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setText(trackInfoAlbum);
                            tempTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.GONE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.GONE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setVisibility(View.GONE);
                        }
                    }

                    tempHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    tempHorizontalRuleView = trackInfoView.findViewById(R.id.year_line);
                    tempTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.VISIBLE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setText(trackInfoYear);
                            tempTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.GONE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.GONE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setVisibility(View.GONE);
                        }
                    }

                    tempHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tempHorizontalRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tempTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.VISIBLE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setText(trackInfoShoutcast);
                            tempTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.GONE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.GONE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setVisibility(View.GONE);
                        }
                    }

                    tempHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    tempHorizontalRuleView = trackInfoView.findViewById(R.id.description_line);
                    tempTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.VISIBLE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setText(trackInfoDescription);
                            tempTextView.setVisibility(View.VISIBLE);

                            // Scroll after the layout has been completed
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the content
                            // height is known; it is restored only when the description section is
                            // shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tempHeaderView != null) {
                            tempHeaderView.setVisibility(View.GONE);
                        }
                        if (tempHorizontalRuleView != null) {
                            tempHorizontalRuleView.setVisibility(View.GONE);
                        }
                        if (tempTextView != null) {
                            tempTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Getting metadata
            case AUDIO_GETTING_INFO_ALERT:
                // Captured in a final local so the listeners below keep this item even after
                // pendingItem is cleared.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams fetch their status page unless isNewStatus says this uri was
                    // already tried; in that case the dialog opens with just the title and
                    // description.
                    if (audioItem.type.isLiveStream()) {
                        // Live streams get their info from the status page

                        if (isNewStatus(audioItem.uri)) {
                            // Download HTML
                            pendingItem = audioItem;
                            TrackInfoTask.Listener htmlListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onHtmlReady(String html) {
                                    // currentTask is cleared before showTrackInfo runs, so a late
                                    // cancel from the progress dialog finds no task to cancel.
                                    currentTask = null;
                                    // A failed fetch keeps the uri, so the next request for it skips
                                    // the fetch.
                                    if (html == null) { lastStatusHtml = audioItem.uri; }
                                    // A null html reaches parse as well, and the dialog is shown
                                    // with whatever it returns.
                                    TrackInfo2 trackInfo = TrackInfo2.parse(html);
                                    showTrackInfo(audioItem, trackInfo);
                                }

                                @Override
                                public void onCancelled() {
                                    currentTask = null;
                                    pendingItem = null;
                                }
                            };
                            HtmlFetchTask fetchTask = new HtmlFetchTask(htmlListener);
                            // Kept as currentTask so the progress dialog or onDestroy can cancel
                            // it.
                            currentTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            // Status already known
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        // This is an audio file
                        pendingItem = audioItem;
                        // showTrackInfo receives null here, so the dialog for a file shows the
                        // item's own title and description with no status section.
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 mediaMetadata) {
                                currentTask = null;
                                showTrackInfo(audioItem, null);
                            }

                            @Override
                            public void onCancelled() {
                                currentTask = null;
                                pendingItem = null;
                            }
                        };
                        // Bundled assets are read through a file descriptor, while other files go
                        // through StreamInfoTask with the uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                            currentTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                // Without a playlist no folder applies. Assets are opened under the
                                // playlist folder when one is set; for example, folder "songs" and
                                // uri "a.mp3" open "songs/a.mp3".
                                String playlistFolder = (playlist != null) ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    fileName = playlistFolder + "/" + fileName;
                                }
                                // openFd throws IOException for a missing asset or one that cannot
                                // be opened as a descriptor, which leads to the error path below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ioE) {
                                ioE.printStackTrace();
                                // The fetch state is cleared, and the dialog removal and toast are
                                // posted to the UI thread through the handler.
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Hide the "in progress" message
                                            removeDialog(AUDIO_GETTING_INFO_ALERT);

                                            String msg = getString(R.string.error_get_track_info);
                                            if (audioItem.title != null) {
                                                // Example: the error text, a blank line, then the
                                                // item title, when the item has one.
                                                msg += "\r\n\r\n" + audioItem.title;
                                            }

                                            // Show error message
                                            Toast.makeText(Audio206405.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item nothing can be fetched, so the progress dialog is
                    // removed and a toast is posted instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(AUDIO_GETTING_INFO_ALERT);
                                Toast.makeText(Audio206405.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // The grant is re-checked here because the settings screen's result code does not
                // say whether the user allowed writing.
                if (canWriteSystemSettings()) {
                    // Both pending values must be set, so a result with no outstanding request
                    // does nothing.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
            // false.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // WiFi-only devices cannot use this option.
                return false;
            }
        }
        return true;
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // started.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                // Get audio item from playlist
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams and, on devices without telephony, ringtones are refused with a
                    // toast before the service is involved.
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // The device is WiFi-only. It is not possible to set a ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Create an intent to call the ringtone service
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome comes back as broadcasts to
                        // SetRingtoneReceiver.
                        ringtoneIntent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Returns the "listening to" text for a track: its title with artist, album and year,
     * followed by the uri for streams.
     *
     * @param audioItem
     * @return
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            // Start with track title
            trackText = audioItem.title;
            // Example: title "T", artist "A", no album, year "1999" gives "T (A, 1999)", then a
            // space and the uri if it is shareable. A missing title gives the uri alone.
            if (trackText != null && trackText.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    // Show track title and (Artist, Album, Year)
                    trackText += " (";
                    if (hasArtist) {
                        trackText += trackArtist;
                        if (hasAlbum) {
                            trackText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackText += trackAlbum;
                        if (hasYear) {
                            trackText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackText += trackYear;
                    }

                    trackText += ")";
                }

                // Check whether this is a stream.
                // Append stream uri
                if (audioItem.isUriShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else {
                String streamUri = audioItem.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    trackText = audioItem.uri;
                } else {
                    trackText = "";
                }
            }
        }

        // The result is always wrapped in the listening_to format.
        return getString(R.string.listening_to, new Object[]{trackText});
    }


    @Override
    public void onClick(View v) {

        if (v != null) {
            int vid = v.getId();

            if (vid == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service each time and starts at the
                    // playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (vid == R.id.prev) {
                // When the service holds this playlist, prev and next go to it as actions;
                // otherwise only the local current index moves and the rows are redrawn, with no
                // audio started.
                if (isCurrentPlaylistPlaying()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Update track name indicator
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Update track name indicator
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {


                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // --- REFRESH ANIMATION  ---

     private MenuItem refreshMenuItem;

    private void showRefreshOption() {
        if (refreshMenuItem != null) {
            // The menu item's view is swapped for the progress layout; if the menu does not exist
            // yet, the request is kept in refreshPending for onCreateOptionsMenu.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            // Start showing progress when the refresh action is ready
            refreshPending = true;
        }
    }

    private void hideRefreshOption() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not show a spinner
        // that is no longer wanted.
        refreshPending = false;
    }


    /**
     * Looks up the seek bar on every call. The bar is enabled and filled only while the service
     * holds this playlist; otherwise it is disabled and left as it is.
     */
    private void updateSeekBar() {
        // Update music info layout
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Enable the controls
                seekBar.setEnabled(true);

                // Update info
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Track title
                    if (titleView == null) {
                        // The title is copied from the service only when titleView is null, which
                        // onStop and playTrack arrange on purpose.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Current time (if seekable)
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition marks an unseekable track: progress and time show zero;
                    // likewise a duration of -1 shows a total of 0:00.
                    if (seekPosition != -1) {
                        // Seekable audio track
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // Unseekable audio track. No initial time
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Total time (if the track has a total time)
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, progressUpdater starts a loop that posts itself again each
                    // second.
                    if (audioService.isPlaying()) {
                        // Update seek bar if the track is playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service; progress set by the code, such
                        // as from progressUpdater, is ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Safe to dereference here because this branch requires a connected service.
                updateControls(audioService.isPlaying());
            } else {
                // Disable the controls
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position each tick and reposts itself after 1000 ms only while the service
            // is playing, so pausing or stopping ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // Update UI if this track is seekable
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // For unseekable tracks -1 is passed through, and the time text stays at
                        // 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Update again after a 1 second delay, but only if we're still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void loadPlaylist(long maxAge) {
        // Start a background process to read a playlist from cache
        Intent loadManagerIntent = new Intent("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.action.LOAD", null, this, Audio206405_PlaylistManager.class);
        loadManagerIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206405_playlist.json");
        // The age limit goes to the manager as MAX_AGE_MILLISECS; the result comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        loadManagerIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadManagerIntent);
    }

    private void savePlaylist() {
        // Start a background process to save the playlist to cache
        Intent saveManagerIntent = new Intent("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.action.SAVE", null, this, Audio206405_PlaylistManager.class);
        saveManagerIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206405_playlist.json");
        // The playlist is handed over through the manager's static setter before the service
        // starts; only the file name travels in the intent.
        Audio206405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveManagerIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new one is handed over directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the new list to playlist before calling, so this compares
                // the service's list with the new one. When the service's list describes another
                // playlist, the method returns and the service is left untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int queueIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the item the service is
                    // on. Otherwise the new list is searched, first by item and then by uri.
                    // Example: current item X at service index 3 that no longer matches, and X at
                    // index 5 in the new list, gives index 5.
                    if (queueIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(queueIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            queueIndex = newPlaylist.indexOf(currentItem);
                            if (queueIndex == -1) {
                                queueIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            queueIndex = -1;
                        }
                    }
                    // An index of -1, or one the new list does not hold, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(queueIndex)) {
                        newPlaylist.setCurrentIndex(queueIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist, so
                // the rows show playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelririx.ostspidermansongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // LOADED and EXPANDED both adopt the manager's playlist, reapply the saved modes,
            // merge it into the service and refresh the list. LOADED also saves and updates the
            // seek bar; EXPANDED hides the spinner.
            if ("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether this is the current playlist
                boolean isCurrentQueue = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the saved repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistWasLoaded = Audio206405_PlaylistManager.getCurrentPlaylist();

                if (playlistWasLoaded != null) {
                    // Update the local copy
                    playlist = playlistWasLoaded;

                    // Make sure the new playlist uses the selected play mode
                    playlist.repeatMode = repeatMode;
                    // The saved modes are reapplied because the loaded file may hold other modes
                    // than the user's current choice.
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist (with its expanded tracks)
                    savePlaylist();

                    // Besides syncServicePlaylist, the service also gets the new list whenever it
                    // was playing this playlist or had none.
                    if (isCurrentQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the current playlist is paused, blink the time
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or outdated load falls back to expanding the playlist from resources,
                // which also saves the result.
                expandPlaylist();
            } else if ("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine whether this is the current playlist
                boolean isCurrentQueue = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the saved repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistWasLoaded = Audio206405_PlaylistManager.getCurrentPlaylist();

                if (playlistWasLoaded != null) {
                    // Update the local copy
                    playlist = playlistWasLoaded;

                    // Make sure the new playlist uses the selected play mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the "in progress" icon
                hideRefreshOption();
            } else if ("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI by hiding the spinner; valueOf throws if the
                // STATUS extra names no PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    private void updateControls(boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist; play and pause are
        // always set to opposite visibility.
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }



    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only takes the active color; the other
                // branches reset the drawable and use the inactive color.
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with the repeat-one drawable, and ALL_TRACKS and
                // ONE_TRACK both use the active color.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line above, so primaryColor
                    // is the tint left on the icon.
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }


    /**
     * One Toast is reused, so quick taps on shuffle or repeat update a single message rather than
     * queue several.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Both time setters look up their view on first use and do nothing while the layout lacks it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Save the current text so it can be redisplayed when the activity is re-created
        statusText = text;

        // The view is looked up again after onStop or playTrack nulled it, so the new text lands
        // on the current layout.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has cached the time view; the Stopped, Preparing
            // and Playing handlers make it visible again after stopping the timer.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int AUDIO_TRACK_INFO = 2;
    private static final int AUDIO_GETTING_INFO_ALERT = 3;
}
