/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView and drives
 * playback through a bound AudioService, partly by direct calls and partly by starting the service
 * with action intents. A plain playlist is built at once from resource arrays. An expandable one
 * is loaded or expanded by Audio206403_PlaylistManager, which hands the result back through a
 * static slot and announces it with broadcasts that PlaylistManagerReceiver turns into adapter and
 * service updates. onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so the two must stay paired. Long-pressing a track can set it as a
 * ringtone, notification or alarm sound after two permission steps, or open a track info dialog
 * filled by a background task.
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
 * The activity is its own click listener for the transport buttons and the adapter's item and
 * context-menu listener, so taps on buttons land in onClick, row taps in onTrackClicked, and long
 * presses in onCreateTrackContextMenu and then onContextItemSelected.
 */
public class Audio206403
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    /** Recycler view showing the playlist. */
    protected RecyclerView recyclerView;
    /**
     * updateAdapter scrolls this manager to the saved listIndex, and savePlaybackState reads the
     * first fully visible row from it when the activity pauses.
     */
    protected LinearLayoutManager layoutManager;

    /** Whether the active playlist is expandable */
    private boolean playlistExpandable;

    /** Whether the activity is loading for the first time (as opposed to reloading after a configuration change). */
    private boolean initialLoad;

    /** True if the activity has been retained on config change */
    private boolean retainedForConfig;

    /** Player type read from the podcast preferences */
    private PlayerType playerType = PlayerType.STREAM;

    /** Menu item showing the refresh animation */
    private MenuItem refreshItem;

    /** Usually null, this toast is created lazily to show brief status updates. */
    private Toast toast = null;

    /** Set to true when the refresh animation should start as soon as the menu item exists. */
    private boolean startProgressWhenReady;

    /** Set if a refresh action is available */
    private boolean needRefreshAction;

    /** The bound audio service */
    private AudioService audioService;

    /** The cache loading task */
    private CacheLoadTask cacheLoader;

    /** The audio playlist */
    private Playlist playlist;

    /** The task for cache synchronization */
    private CacheSyncTask cacheTask;

    /** The seek bar that tracks current position along the timeline */
    private SeekBar seekBar;

    /** TextView showing the current track position */
    private TextView currentTimeText;
    /** TextView showing the track's total length */
    private TextView totalTimeText;
    /** TextView showing the currently playing track */
    private TextView trackTitleText;
    /** Current status text */
    private String statusText;

    /** Play and pause buttons */
    private ImageButton playButton;
    /**
     * Both buttons are looked up lazily and cached. updatePlayPauseButtons keeps exactly one of
     * the two visible, depending on whether this playlist is the one playing.
     */
    private ImageButton pauseButton;

    /**
     * Colors used by this activity
     */
    private int swatchColor;
    /**
     * This ARGB default holds until applyColors runs, first from onCreate with the theme's colour
     * and then from onToolbarSwatchReady with the recommended text colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Used to tint the shuffle and repeat indicators when their mode is off. applyColors derives
     * it from activeColor through the toolbar theme and falls back to activeColor itself when the
     * theme attribute doesn't resolve.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /** Broadcast receiver for the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver for the ringtone service. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver for the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Track info dialog */
    private View trackInfoView;
    /**
     * The vertical offset of the info dialog's scroll view. It is captured in onSaveInstanceState
     * only while the dialog shows, and onPrepareDialog posts a scrollTo with it so a recreated
     * dialog opens where the reader left off.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the track info dialog. Each one travels through the saved-state bundle,
     * and onPrepareDialog hides the heading, rule and text of any section whose string is null or
     * empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * A non-null value means a track info query is running. It is saved as a parcelable, and
     * onCreate treats its presence as a reason to reload the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy. showTrackInfo clears it
     * once the info arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and written to the saved-state bundle. isNewHtml compares a live stream's URI
     * with it to decide whether the stream page must be fetched again.
     */
    volatile String lastHtml;

    /** Source for app title */
    int sourceId = -1;

    /** Saves the type of sound to set until the needed permission is granted */
    private int pendingType = -1;
    /** Saves the menu index of the audio item to set until the needed permission is granted */
    private int pendingIndex = -1;

    /** Whether the cache service is bound */
    private boolean cacheBound;

    /**
     * Set only by cacheConnection. While it is null, downloads and deletions are sent as intents
     * to AudioCacheService instead of direct calls, and cache-dependent actions such as cancel are
     * skipped.
     */
    private AudioCacheService cacheService;

    /** Whether the Audio Player service is bound */
    private boolean serviceBound = false;

    /** True if we're attempting to bind to the service */
    private boolean bindPending = false;

    /** Whether to allow setting audio items as ringtones */
    private boolean ringtoneEnabled = true;

    /** Whether to allow setting audio items as notification sounds */
    private boolean notificationEnabled = true;

    /** Whether to allow setting audio items as alarm sounds */
    private boolean alarmEnabled = true;

    /** Whether to show the share tool on the context menu (contextual sharing) */
    private boolean shareEnabled = true;

    /** Whether to show the share tool on the options menu (full playlist sharing) */
    private boolean shareMenuEnabled = true;

    /** True if the player time is flashing to simulate a blinking colon */
    private boolean blinkVisible = false;

    /** Handler used to post work to the main thread */
    private final Handler handler = new Handler();

    /** Display rotation when the activity was created */
    private int lastRotation = -1;

    /** Request code for the write settings permission screen */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Gets the activity's title for use by analytics services.
     * @return the activity's title for use by analytics services.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206403_activity_title);
    }

    /**
     * Returns the string array resource that the base class receives as the list of parent class
     * names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get the activity's type for use by analytics services.
     * @return the activity's type for use by analytics services.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Checks whether the parent activity is reachable.
     * @return true if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and a fixed style key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gets whether the activity's layout is a detail activity.
     * @return true if the activity's layout is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {return false;}

    /**
     * Gets whether the activity should theme its toolbar.
     * @return true if the activity has a toolbar that should be themed by the parent class.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gets whether the parent class should apply a custom window color.
     * @return true if the window's color should be set.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets this activity's content view
     */
    @Override
    protected void setContentView() {
        // The audio_main layout must supply the views that onCreate looks up, above all
        // R.id.recycler, which is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /** Called on activity create (even on recreate) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio206403_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id declared in its own
        // layout. If inflation returns null, the stub is hidden so no empty space remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to the buttons and register this activity as the click listener.
        if (playButton == null) {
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

        // Previous and next are not kept in fields. They are only wired to onClick, which routes
        // them either to the service or to the local playlist.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Register the shuffle and repeat mode buttons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here, so a layout without R.id.recycler fails on the next call. Later code
        // such as playTrackAt and the receivers relies on this field being set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // TO IMPROVE PERFORMANCE - INDICATE THAT CHANGES IN CONTENT DO NOT

        // CHANGE THE LAYOUT SIZE OF THE RECYCLERVIEW
        recyclerView.setHasFixedSize(true);

        // USE A LINEARLAYOUTMANAGER
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info query was in progress before recreation. Together with
        // showingTrackInfo it forces a fresh playlist load further down.
        boolean getTrackInfo = false;

        // Get the source ID. We'll need it for the share action.
        if (sourceId == -1) {
            // Looked up once per instance. The share actions use it to name the app when there is
            // no track text to share.
            sourceId = AppUtils.getSourceId(this);
        }

        // Reads back every key that onSaveInstanceState writes. The key strings on both sides must
        // stay identical, or the values silently come back null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The recreated layout has an empty title view, so the last status or now-playing text
            // is written into it again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh that was running before rotation resumes once onCreateOptionsMenu has
            // created the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may autoplay. updateAdapter or onServiceConnected, whichever first
        // sees both a playlist and a bound service, plays track 0 and clears this flag.
        initialLoad = (savedInstanceState == null);

        // Check whether the playlist manager is already loading or expanding
        boolean loadingOrExpanding = Audio206403_PlaylistManager.isLoadingOrExpanding(this);
        // Unless the manager is already at work, an expandable playlist is loaded through the manager
        // service, and a plain one is built here from the resource arrays.
        if (!loadingOrExpanding) {
            // Manager idle. Do we have something that needs to be expanded?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206403_track_types, R.array.Audio206403_track_files);
            // An expandable playlist is fetched from the saved JSON file through the manager. The
            // refresh action is enabled so the user can force a new expansion.
            if (playlistExpandable) {
                // Yes - load and expand the playlist.
                needRefreshAction = true;

                // Reload regardless of age if track info is showing or pending
                long maxAge = 86400000L;
                // The age limit is passed as MAX_AGE_MILLISECS. 86,400,000 ms is 24 hours; a limit
                // of 0 is used when track info was showing or pending before recreation.
                if (showingTrackInfo || getTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same playlist id is assigned in expandPlaylist, so the built and the
                // expanded versions of this list carry one id.
                builder.playlistId = "Audio206403/playlist_671527_645423_206403";

                // addTracks reads the four parallel resource arrays. The returned builder then
                // gets load mode, the persisted shuffle and repeat modes, and this class as owner
                // before build().
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio206403_track_files, R.array.Audio206403_track_titles, R.array.Audio206403_track_descriptions, R.array.Audio206403_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // Shows the list straight away. If the service is already bound, this call can
                // also start autoplay of track 0.
                updateAdapter();
            }
        }
        else {
            // A load or expansion is running. On a fresh start, check whether it is expandable.
            if (savedInstanceState == null) {
                // On recreation the restored playlistExpandable and needRefreshAction are kept.
                // Only a fresh start computes them again from the resource arrays.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206403_track_types, R.array.Audio206403_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh spinner runs only during an expansion, not during a plain load from the
            // file.
            if (Audio206403_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the music stream the default stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load in-content ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout may be absent. What AdManager does with a null layout is up to that class.
        AdManager.loadContentAd(this, adLayout);

        // Remember the current display rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            // The rotation stays -1 when the default display is null.
            lastRotation = display.getRotation();
        }

        // Apply preliminary colors
        applyColors(-1);
    }

    /**
     * Apply colors.
     *
     * @param color the toolbar color (-1 = none)
     */
    private void applyColors(int color) {
        // Apply the preferred color of the toolbar.
        if (color == -1) {
            // The value -1 means no colour was given, so the toolbar theme's text colour is used.
            // Opaque white, ARGB 0xFFFFFFFF, also equals -1 as an int, so a recommended white is
            // treated the same way. If the theme attribute doesn't resolve, activeColor keeps its
            // previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getTextColor(primaryColor);
            }
        }
        else {
            activeColor = color;
        }

        // inactiveColor first copies activeColor and is then derived from it through the toolbar
        // theme. Without that theme both colours stay equal, and the on and off indicators look
        // the same.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);

            inactiveColor = ThemeUtils.getInactiveColor(primaryColor, activeColor);
        }

        // Replace play and pause button colors
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int recommendedTextColor) {
        // Set the color so we can use it later
        if (swatchColor != -1) {
            // A swatch of -1 is skipped, leaving the control bar's background unchanged. Opaque
            // white compares equal to -1 as well.
            this.swatchColor = swatchColor;

            // Apply to the playback control bar
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            // The lookup works only if the inflated controls root keeps the music_controls id from
            // its layout. Otherwise the background is not changed.
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        // Apply to buttons and such
        applyColors(recommendedTextColor);
    }

    /**
     * Lower-cases the type name and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /** Called when the activity is started */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a change in the podcast preferences takes effect after the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bindService call while the first is still waiting for
        // onServiceConnected. onStop clears both flags when it unbinds.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent svc = new Intent("com.pelririx.ostspidermansongs.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running. The START action and
            // player type 0 go with the bind intent.
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null. This keeps registration balanced across
        // start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The five manager actions are handled in PlaylistManagerReceiver: loaded, not loaded,
        // saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is already bound, the seek bar is synced at once. Otherwise
        // onServiceConnected calls setupSeekBar again.
        setupSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist goes through the manager, so only it can have changed on
        // disk while the activity was hidden.
        if (playlistExpandable) {
            // Refresh the ads
            AdManager.refresh();

            // Check whether the playlist was expanded or saved while the activity was hidden
            PlaylistStatus status = Audio206403_PlaylistManager.getStatus(this);

            // For EXPANDED a new expansion is started. For SAVED the file is reloaded with the
            // 24-hour age limit, and PLAYLIST_LOADED then applies it.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // The saved playlist has not been applied to the activity yet. Load it.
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

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first visible row and the playlist's state and index in the activity's
        // private preferences, so updateAdapter can scroll back later.
        savePlaybackState();
        // Cleared on every pause. Only onRetainCustomNonConfigurationInstance sets it again.
        retainedForConfig = false;
    }

    /** Called when the user leaves the activity; nothing to do here */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Called when the activity becomes invisible */
    @Override
    protected void onStop() {
        // The playlist is saved only while the manager is neither saving nor expanding, because an
        // expansion with SAVE_AFTER_EXPANDING writes the same JSON file.
        super.onStop();

        // Persist the expandable playlist unless the manager is saving or expanding it
        if (playlistExpandable && !Audio206403_PlaylistManager.isSavingOrExpanding(this)) {
            // An expansion also saves to the same file, so it is skipped then.
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheTask != null) {
            // cancel(true) interrupts a running sync, and its onPostExecute then skips the
            // repaint.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // The flags are reset together so the next onStart binds again. audioService keeps its
            // reference until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            // Each receiver is unregistered exactly once, and its field goes back to null so
            // onStart can register a new instance.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With the title field null, setupSeekBar reads the now-playing text from the service
        // again after restart. seekBar is dropped and looked up fresh on the next call.
        trackTitleText = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a hidden activity does not start the spinner
        // later.
        stopRefreshAnimation();
    }

    /** Called when the activity is completely destroyed */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A query still running is cancelled, and its pending item is dropped so nothing opens a
        // dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Note the config change then call the inherited method.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change, not a finish, is tearing the activity down. onPause
        // clears the mark again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Set if a track info query is in progress
        if (pendingItem != null) {
            // Written only while a fetch is pending. onCreate uses its presence to force a reload
            // at max age 0.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it shows. Otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The intent uses the application context, and the EXPAND action tells the manager to
        // rebuild the playlist from the resource arrays named in the extras.
        Intent svc = new Intent("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206403_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio206403/playlist_671527_645423_206403";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager receives, through its static slot, a playlist that carries the id, modes and
        // owner but gets no tracks added here. The resource-array extras below name the track
        // data.
        Audio206403_PlaylistManager.setCurrentPlaylist(builder.build());

        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206403_track_files);
        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206403_track_titles);
        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206403_track_descriptions);
        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206403_track_types);
        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206403_playlist.json");
        // The expanded playlist is then written to the same JSON file that loadPlaylist reads,
        // which is why onStop skips its own save during an expansion.
        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svc);
        // PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING stops the animation again.
        startRefreshAnimation();
    }

    /**
     * Updates current adapter with the current playlist.
     */
    private void updateAdapter() {
        // The adapter is created once. After that only its playlist is swapped, so existing rows
        // are reused.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206403));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is written by savePlaybackState on pause. It is 0 if nothing was ever
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);

                // Scroll to the last index
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay needs both a playlist and a bound service. Whichever of this method and
            // onServiceConnected first sees both plays track 0 and clears initialLoad.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Track 0 plays when the service is stopped, or when it is paused on another
                // playlist. A service paused on this same playlist is left paused, so returning to
                // the screen doesn't restart the track.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(0);     // Play track 0
                }

                initialLoad = false;
            }
        }
    }

    /**
     * Called when the user selects a row (i.e. track).
     *
     * @param index the row index.
     */
    @Override
    public final void onTrackClicked(int index) {
        // Negative values, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Hands the playlist to the audio service and plays the item at the indicated index,
     * binding to the service if necessary.
     */
    private void playTrackAt(int index) {
        // The index is set on the local playlist even when the service isn't bound, so a later
        // Play press, which sends getCurrentIndex, starts from this track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is asked for the item only to confirm that the index exists. Without an item
        // or a bound service, nothing is sent.
        AudioItem item = (adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null);

        if (item != null && audioService != null) {
            // Enqueue the current playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", index);
            startService(svc);

            // With the title field null, setupSeekBar asks the service for the now-playing text
            // again.
            trackTitleText = null;

            // serviceBound is false with audioService still set after onServiceDisconnected. The
            // play intent is then reused to bind again, and onServiceConnected finishes the setup.
            if (!serviceBound) {
                bindPending = true;
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode the new repeat mode
     * @param message the message (if any) to supply the showToast() method. Can be null or an empty string.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service, the local playlist and the indicator. It is then
        // stored as REPEAT_MODE in the shared AudioActivity preferences, which getRepeatMode
        // reads.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Persist the repeat mode
        SharedPreferences audioPrefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so a getRepeatMode call right afterwards already
                // sees the new value.
                editor.commit();
            }
        }

        // The on-screen buttons pass a message, and the menu items pass null, so only button
        // presses show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode the new shuffle mode
     * @param message the message (if any) to supply the showToast() method. Can be null or an empty string.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only SHUFFLE triggers a reshuffle here. SEQUENTIAL only sets the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service's playlist as well
        Playlist announcedPlaylist = null;
        if (audioService != null) {
            announcedPlaylist = audioService.getPlaylist();
        }

        if (announcedPlaylist != null) {
            announcedPlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when there is no local playlist or the two
            // orders differ. When both already share an order, the local shuffle is not repeated.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !announcedPlaylist.hasSameOrder(playlist))) {
                announcedPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save for next time we start the app.
        SharedPreferences audioPrefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                // Stored as PLAYLIST_MODE in the same preferences file, and read back by
                // getShuffleMode and by the playlist builders in onCreate and expandPlaylist.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gets the saved repeat mode. If none, then it's the current
     * repeat mode for the playlist, audio service or the default - in that order.
     *
     * @return the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences audioPrefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored name isn't a RepeatMode
            // constant. A missing key gives OFF, so the fallbacks below run only when
            // getSharedPreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallback order is the playlist's mode, then the service's mode, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the current shuffle mode.
     *
     * @return the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences audioPrefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            // A missing key gives SEQUENTIAL, and a stored name that isn't a ShuffleMode constant
            // makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list position and playback state. Called on pause.
     */
    private void savePlaybackState() {
        // Save the first completely visible row in the display.
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
            // list. It is stored as 0 so the later scrollToPosition stays in range.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state name and current index are written only when a playlist
                    // exists. The list index is written in every case.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Called to create the options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon, or the item is removed
        // from the menu when sharing is disabled.
        if (shareMenuEnabled) {
            // Show the share action in the toolbar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action the item is removed and refreshItem cleared, so
        // startRefreshAnimation can only set its flag until the menu is created again.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is attached now. startRefreshAnimation
            // then clears startProgressWhenReady.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called to prepare the options menu */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on item.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // default shares the branch with OFF, so an unexpected mode checks the off item.
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle the user's menu selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                // The share text is built from the service's now-playing text plus a shareable
                // URI, if there is one. Without a track in the service, the playlist's current
                // item is used, and if both give nothing, the app name.
                if (audioService != null && audioService.hasTrack()) {
                    // Add the title of the track playing now
                    String name = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title. For a title such as
                    // Intro, the text becomes the listening_to string around Intro, then a space
                    // and the item's URI if it may be shared.
                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, name);
                    }

                    // Now add URI, if any
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the playlist's current item
                    nowPlaying = getListeningToText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    // Show that the user's "listening" to "this app".
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }

                // A plain ACTION_SEND with text/plain goes straight to startActivity, so the
                // system picks or offers the target app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                retVal = true;
                break;
            }

            // The stop request goes through the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;

            case R.id.refresh:
                // Reload the playlist
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                retVal = true;
                break;

            // The shuffle cases leave retVal false, so super.onOptionsItemSelected also sees these
            // items after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items take effect only when a playlist exists. Otherwise they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            // This item only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            default:
                break;
        }
        // Handled items return true. Everything else returns the superclass's answer.
        return (retVal ? retVal : super.onOptionsItemSelected(item));
    }

    /**
     * Checks whether the audio service is using this activity's playlist.
     */
    private boolean isPlaylistPlaying() {
        // True only when the service is bound and holds this playlist by isSamePlaylist. Broadcast
        // handling, the seek bar and the prev/next routing all depend on this check.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Creates the context menu for the selected track.
     *
     * @param menu  the context menu that is being built
     * @param index the index of the track that caused the menu to open
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each menu item's id carries the track index and its group id the action: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads
        // both.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add a Track Info item
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // The track info entry is added only when the item exists, but the sound and share
                // entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone radio, as reported by
            // isTelephonyAvailable.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Handle the user's context menu selections */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = false;

        // The item ID holds the index of the track the menu was opened for
        int itemIndex = item.getItemId();

        // Items without a track index come from menus not built here, so they go to the
        // superclass.
        if (itemIndex == -1) {
            retVal = super.onContextItemSelected(item);
        }
        else {
            // The group ID tells which action was chosen
            switch (item.getGroupId()) {
                // For the three sound actions, the system WRITE_SETTINGS grant is checked first.
                // Without it, requestWriteSettings sends the user to the settings screen, and
                // onActivityResult resumes with the stored type and index.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, itemIndex);
                        }
                        else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, itemIndex);
                        }
                        else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, itemIndex);
                        }
                        else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Sharing one track uses getListeningToText. A missing item or playlist
                        // shows an error toast instead of starting an intent.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                String listeningTo = getListeningToText(audioItem);
                                if (listeningTo.length() == 0) {
                                    // Show that the user's "listening" to "this app"
                                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // See if there's an audio item at this location.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item before showDialog matters: onPrepareDialog for the
                            // progress dialog reads pendingItem to start the fetch.
                            pendingItem = audioItem;

                            // Get the track info
                            showDialog(DIALOG_OPEN_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                            // With the cache service bound, the download is a direct call with
                            // play set. Otherwise a DOWNLOAD intent starts AudioCacheService with
                            // the URI and AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                            // Same as the case above, but the item is only downloaded: play is
                            // false in the direct call and AUTOPLAY is false in the intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel a queued or active download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track through playTrackAt.
                case 14:
                    // Play whatever track is selected.
                    playTrackAt(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 15:
                    playTrackAt(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause is sent only when the chosen row is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));

                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop follows the same current-track rule as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));

                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track the player seeks to 0 and the cached progress is reset.
                // For any other track only the cached progress is reset, and that needs the bound
                // cache service. The list repaints only when something was changed.
                case 18:
                    // Rewind the track to the start
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                        boolean updated = false;

                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        // Deletes the cached copy of the track, either by a direct call or with a
                        // DELETE intent to the cache service.
                        AudioItem mediaItem = playlist.getItem(itemIndex);

                        if (mediaItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(mediaItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", mediaItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass's result directly, skipping the retVal =
                // true below.
                default:
                    return super.onContextItemSelected(item);
            }
            retVal = true;
        }

        return retVal;
    }

    /**
     * Sets the selected track as a ringtone, notification sound or alarm sound, asking for the
     * storage permission first if needed.
     *
     * @param type  the request type (1 = ringtone, 2 = notification sound, 3 = alarm sound)
     * @param index the index of the track in the playlist.
     */
    private void requestSetSound(int type, int index) {
        // Save the type and index so it can get back here after a permission result comes back from the user
        pendingType = type;
        // The type also serves as the permission request code, which onRequestPermissionsResult
        // maps back: 1 ringtone, 2 notification, 3 alarm.
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog appears only after the user has denied the permission
                // before. OK then asks again with pendingType as the request code.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),

                    // The listener handles both the positive and negative button
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Request the permission
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                            Audio206403.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingType
                                    );
                                    break;
                                }

                                // Close dialog
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Declining or dismissing the dialog clears both pending
                                    // values, so a later permission result can't act on a stale
                                    // selection.
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }

                                default: {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                }
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        // Reset variables
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // With storage permission already granted, the type is mapped to its RingtoneManager
            // constant. Any other value does nothing, and the pending values are still cleared.
            switch (type) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset these variables
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // The same listener handles both buttons and tells them apart by the which value. A
        // separate cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingIndex was stored by requestSetSound before it asked for the
                    // permission.
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Request codes other than 1 to 3 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset these variables
        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettings(int type, int index) {
        // The pending values survive the trip to the settings screen, and onActivityResult reads
        // them when the user returns.
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),

            // Listener handles both the positive and negative buttons
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Go to settings screen
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the write settings permission for this application package
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens this app's
                            // own entry. That screen returns no useful result code, so
                            // onActivityResult checks canWrite again.
                            intent.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;

                        // Close dialog
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                // Reset variables
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );

    }

    private boolean canWriteSettings() {
        boolean retVal = true;

        // Before API 23 (M), WRITE_SETTINGS is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }
    /**
     * Shows the track info dialog for the item and its metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Called from a task listener. It clears the task and pending item at once, then does all
        // dialog work inside handler.post; the handler was created with the activity on the main
        // thread.
        trackInfoTask = null;
        pendingItem = null;

        // Close the progress dialog and show the info on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog first so it doesn't stay under the info dialog.
                    removeDialog(DIALOG_OPEN_TRACK_INFO);

                    // A null info, or the shared empty instance compared by reference, means no
                    // metadata, and only the item's title and description are shown.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        String NL = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // The song title goes under the item title after a blank line. For
                            // item title Radio and song Track A, the dialog shows Radio, an empty
                            // line, then Track A.
                            trackTitle = item.title + NL + NL + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // Status 0 shows the offline text, and any other value the online text.
                        // Listener counts, peak, maximum and bitrate each follow on their own
                        // line.
                        trackShoutcast = (info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + NL +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // views only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Hooks of the track-info callbacks: drop the finished fetch, start the filled dialog
    // at the top, and nothing to prepare before it shows.
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareInfoDialog() {
    }

    /**
     * Returns true if the specified string differs from the last HTML.
     *
     * @param s the string to check
     * @return true if the HTML is new
     */
    private boolean isNewHtml(String s) {
        boolean retVal = false;

        // A null string is never new, and a null lastHtml makes any non-null string new. For
        // example, lastHtml null and s equal to a stream URI gives true.
        if (s != null && !s.equals(lastHtml)) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Ids of managed dialogs used with showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_OPEN_TRACK_INFO = 3;

    /** Whether the track info dialog is showing */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops filling the
                // views and onSaveInstanceState stores false.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_OPEN_TRACK_INFO: {
                // An indeterminate spinner shows while the info task runs. showTrackInfo or the
                // error path removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the item. removeDialog drops the
                        // managed instance, so the next showDialog creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_OPEN_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info views are filled only while showingTrackInfo is true and the inflated view
        // exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        tv.setText(trackTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Every optional section has a heading, a rule and a text view. They are all shown
                // when the value is non-empty and all set to GONE otherwise.
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // The album section follows the same show-or-hide rule as the artist section.
                labelView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year section, handled by the same rule.
                labelView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // The stream status section, filled by showTrackInfo from the metadata's status,
                // listener counts and bitrate.
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // The description section. The saved scroll position is restored only when this
                // section is shown.
                labelView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);


                        // scrollTo is posted so it runs after layout, when the scroll view knows
                        // its content height. Calling it earlier would likely clamp the offset to
                        // 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_OPEN_TRACK_INFO) {
            // Each preparation of the progress dialog starts a fetch for pendingItem. Every path
            // ends in showTrackInfo or in the dialog's removal.
            final AudioItem item = pendingItem;

            if (item != null) {
                // For a live stream whose URI equals lastHtml, the fetch is skipped and the dialog
                // opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener onTaskDownloadComplete = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };

                        // The HTML task gets the stream URI, and its listener passes the parsed
                        // info to showTrackInfo.
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(onTaskDownloadComplete);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoTask.Listener onTaskDownloadComplete = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Read the info from the bundled asset or from the stream
                    String location = item.uri;
                    // A bundled asset is read through an AssetFileDescriptor. Any other location
                    // is read by StreamInfoTask from its URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onTaskDownloadComplete);
                        trackInfoTask = assetInfoTask;

                        try {
                            String path = location;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // The playlist's asset folder is put in front of the location. For
                            // folder audio and file a.mp3, the path becomes audio/a.mp3; a null or
                            // empty folder leaves the location unchanged.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + location;
                            }

                            // openFd throws an IOException when the asset is missing, and also
                            // when it is stored compressed in the package.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The fetch is given up so a later request isn't blocked by a dead
                            // task or a stale item.
                            trackInfoTask = null;
                            pendingItem = null;

                            // Close the progress dialog on the main thread
                            if (handler != null) {
                                // On error, the dialog falls back to the item's own title and
                                // description, with every other section hidden.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_OPEN_TRACK_INFO);

                                        // If an error occurs, just show the default description
                                        trackTitle = item.title;
                                        trackShoutcast = "";
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their URI by the stream task, with the
                        // same listener.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(onTaskDownloadComplete);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{location});
                    }
                }
            }
            else if (handler != null) {
                // Without a pending item, for example after cancellation, the progress dialog is
                // only closed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_OPEN_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Continues setting a sound after returning from the write settings screen.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity.
     * @param data        An Intent with any result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user returns from the write-settings screen. If canWrite is now true,
        // requestSetSound resumes, and it may still have to ask for storage permission.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            // There's no response code, so just check to see if we have the permission now
            if (canWriteSettings()) {
                // Both values must still be set. A dialog cancelled before leaving for the
                // settings screen has already reset them.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetSound(pendingType, pendingIndex);
                }
            }
            else {
                // Reset these variables
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isTelephonyAvailable() {
        boolean retVal = true;
        // Defaults to true when the telephony service is unavailable. Otherwise false only for
        // PHONE_TYPE_NONE, a device without a phone radio.
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telMan != null) {
            retVal = (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retVal;

    }
    // This handles the cases of setting the ringtone, notification sound, and alarm sound.
    private void startSetRingtoneService(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        // Setting a sound requires mounted external storage. Otherwise a toast names the sound
        // type that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;

            // Retrieve the item and start the service
            if (playlist != null) {
                // An invalid index leaves audioItem null, which shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams can't become sounds, and ringtones need a phone radio. Each
                    // case shows its own toast instead of starting the service.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type. It reports back with the RINGTONE_SET or ERROR
                        // broadcasts that SetRingtoneReceiver is registered for.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the ringtone type for use in toast messages.
     *
     * @param type the ringtone type
     * @return the name of the ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        // Only the three RingtoneManager types are accepted, and anything else throws
        // IllegalArgumentException. Every caller in this class passes one of the three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Returns the "listening to" text for sharing an item.
     *
     * @param item  the selected item. If null, the text is built from an empty string.
     * @return a formatted string for the selected item
     */
    private String getListeningToText(AudioItem item) {
        // A null item leaves the text empty, and the listening_to format is still applied to it.
        String listeningTo = "";
        if (item != null) {
            listeningTo = item.title;

            if (listeningTo != null && listeningTo.length() > 0) {
                // Get whatever we have
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The details go in brackets in the order album, artist, year, separated by
                // commas, and missing parts are skipped. For title Intro, artist Band and year
                // 1999 without an album, the text is Intro (Band, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";

                    // Add the album first
                    if (hasAlbum) {
                        listeningTo += album;

                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningTo += artist;

                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningTo += year;
                    }

                    listeningTo += ")";
                }

                // Now the URL, if any
                if (item.isUriShareable()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else {
                // No title - use the URI instead
                String uri = item.uri;

                // Without a title the raw URI is used whether or not it may be shared, or an empty
                // string when there is no URI.
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
                else {
                    listeningTo = "";
                }
            }
        }

        // Every path is wrapped in the listening_to format string.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Called when the user presses one of the player buttons.
     * @param v the view (i.e. the button) that was pressed.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands over the local playlist and sends its current index, or 0 without a
            // playlist, with player type 0. Unlike playTrackAt it leaves the service's autoplay
            // setting unchanged.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }
            }
            else if (viewId == R.id.pause) {
                // Pause and stop send only the action. The service's STATE_CHANGED broadcast then
                // updates the buttons.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the local current index moves and the list repaints to show it.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL marks the step as user-requested, as opposed to reaching the end of a
                    // track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Starts the refresh animation, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {
        // The refresh icon is replaced with the refresh_progress layout. Without a menu item the
        // request waits in startProgressWhenReady until onCreateOptionsMenu runs.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // The menu item isn't available yet - show the animation when the menu is created
            startProgressWhenReady = true;
        }
    }

    // Stops the refresh animation.
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // A null action view brings back the plain refresh icon. The flag is cleared even
            // without a menu item, so no start stays queued.
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Handles the audio service connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service instance, and the value from get() is
            // used directly from then on.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)(serviceBinder.serviceRef.get());

            // The seek bar setup below depends on audioService and serviceBound being set first.
            serviceBound = true;

            // Ensure the seekbar has the info it needs
            setupSeekBar();

            // Blink the time display while the service is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused service at bind time makes the time label blink, as the Paused
                // broadcast would.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A service with no playlist, or an empty one, receives this playlist with autoplay
            // off. A service already on this playlist keeps its own copy, and the activity and
            // adapter switch to that copy, so both share one object with the same index and order.
            if (playlist != null && audioService != null) {
                Playlist announcedPlaylist = audioService.getPlaylist();

                if (announcedPlaylist == null || announcedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(announcedPlaylist)) {
                    // Use the service's copy of this playlist
                    playlist = announcedPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(announcedPlaylist);
                    }
                }

                // On the first load, start the playlist at track 0
                if (initialLoad) {
                    // initialLoad is also cleared in updateAdapter, so whichever of the two first
                    // sees both a playlist and a service decides. The same state check as in
                    // updateAdapter applies here.
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // Both indicators are redrawn from the persisted modes now that the service's values
            // can be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference. playTrackAt sees serviceBound false and binds
            // again on the next play.
            serviceBound = false;
        }
    };

    /** Handles the cache service connection */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The cache service instance is taken from the binder the same way as the audio
            // service.
            cacheService = (AudioCacheService)(serviceBinder.serviceRef.get());
            cacheBound = true;

            // Once bound, this activity's cache data file name is queued with the service.
            cacheService.queueItem("Audio206403_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheLoader is dropped along with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeText between visible and invisible. Handlers that stop the
     * blinker set the label VISIBLE, so it isn't left hidden in the middle of a blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                // Toggle visibility for the next tick
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means there is none. The bar gets -1, which SeekBar clamps
                    // to 0, and the label shows 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Are we still playing? If so, queue up another progress update.
                    if (audioService.isPlaying()) {
                        // The updater reposts itself every 1000 ms only while the service is
                        // playing. After a pause it stops until setupSeekBar or a Playing
                        // broadcast starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);     // Update this in one second
                    }
                }
            }
        }
    };

    /**
     * Sets up the audio player's seek bar, times and track title. If the audio service is not
     * playing this playlist, the seek bar is disabled.
     */
    private void setupSeekBar() {
        // Looked up on each call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist. Otherwise it is
            // disabled and the play and pause buttons are left as they are.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is set to the service's duration, so positions from getPosition
                    // and the user's drags use the same scale.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0:00 with the bar at 0.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Update the progress field if necessary
                    if (audioService.isPlaying()) {
                        // The first progress tick is scheduled one second ahead. progressUpdater
                        // then keeps itself going while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call. Only user drags seek, only while this
                // playlist is playing, and the time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                        if (user && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Buttons follow the service's playing state, combined with the check that this
                // playlist is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Starts the service that loads the playlist */
    private void loadPlaylist(long maxAgeMs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver start an expansion.
        Intent svc = new Intent("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.action.LOAD", null, this, Audio206403_PlaylistManager.class);
        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206403_playlist.json");
        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(svc);
    }

    /** Starts the service that saves the playlist */
    private void savePlaylist() {
        Intent svc = new Intent("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.action.SAVE", null, this, Audio206403_PlaylistManager.class);
        svc.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206403_playlist.json");
        // The manager takes the playlist from its static slot, so it must be placed there before
        // startService.
        Audio206403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * and state if it plays the same playlist.
     *
     * @param newPlaylist the loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. A service without a playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist announcedPlaylist = audioService.getPlaylist();

            if (announcedPlaylist != null) {
                Playlist.prepare();
                // If the service holds exactly the activity's old playlist, only the state is
                // copied below. A service playing a different playlist is left alone by the early
                // return.
                if (!announcedPlaylist.isIdenticalTo(playlist)) {
                    if (!announcedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int trackIndex = announcedPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(announcedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playback state, so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The start index is reset to 0 whenever the service receives the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Checks whether the cached file for the URI exists. */
    private boolean isCachedFileAvailable(String uri) {
        // False without a bound cache service or with a null or empty URI. Otherwise it checks
        // whether the file exists at the path the cache service gives for the URI.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param isPlaying true if the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and the playlist is this one. In every
        // other case play shows, so exactly one button is visible.
        boolean playing = isPlaying && isPlaylistPlaying();

        // Show or hide the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show or hide the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle button for the shuffle mode.
     *
     * @param shuffleMode the shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        View view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageButton button = (ImageButton) view;

            // SHUFFLE only retints the current drawable. SEQUENTIAL and any other value reset the
            // drawable and tint it with inactiveColor.
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat button - OFF, ONE_TRACK, or ALL_TRACKS.
     *
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                // default comes before OFF, so an unexpected mode is drawn as off.
                default:
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // ONE_TRACK uses the repeat-one icon, while ALL_TRACKS uses the plain repeat
                    // icon and differs from OFF only in colour.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a toast containing the specified text. It reuses the toast, if possible.
     *
     * @param text text to display in the toast notification
     */
    private void showToast(final String text) {
        // One Toast is reused, so quick repeated taps replace its text instead of queueing several
        // toasts. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the text of the track's total time.
     *
     * @param text the total time text
     */
    private void setTotalTimeText(String text) {
        // Looked up lazily and cached. The field stays null until the view exists.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Sets the text of the track's current running time.
     *
     * @param text the current time text
     */
    private void setCurrentTimeText(String text) {
        // The blinker also toggles this cached view.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Sets the track title text.
     *
     * @param text the title of the track
     */
    private void setTrackTitle(String text) {
        // statusText records the text even when no view exists, so onSaveInstanceState keeps it
        // and onCreate writes it back.
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives all broadcasted Intents from the Audio service.
     *
     * If the audio service is playing this activity's playlist, the progress bar and play and pause
     * buttons are adjusted in response to the Intent's action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasted Intents.
         *
         * @param context the Context
         * @param intent  contains the Intent's action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the five service actions, and active only between onStart
            // and onStop.
            String action = intent.getAction();

            // Only broadcasts about this activity's playlist matter.
            boolean isPlaying = isPlaylistPlaying();
            // Every broadcast is ignored while the service plays another playlist, errors
            // included.
            if (!isPlaying) {
                return;
            }

            if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");

                intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf fail with a NullPointerException, and an
                // unknown name with an IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Stopped resets the bar and time, shows play, stops the blinking and clears
                    // the title.
                    case Stopped:
                        // Reset the seek bar and time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking and show the time
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless the no-track message is showing
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared only when it isn't showing the no-track
                            // message, so that message stays in place after a stop.
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now-playing text and the pause button, and puts the bar
                    // and time back at the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        // Preparing always starts at the beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // setupSeekBar reads the duration and position again and starts the
                        // progress ticks.
                        setupSeekBar();
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Paused shows the play button and makes the time label blink.
                        updatePlayPauseButtons(false);

                        // Blink the time while paused
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                }

                // The rows repaint after every state change so each shows its current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Service state changed - repaint the list to show the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int seekPos = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track message. While the service is stopped, any other
                // text blanks the title, unless the title currently shows the no-track message.
                boolean useDefault = false;
                String nowPlaying = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the title unless the no-track message is showing
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            useDefault = true;
                        }
                    }
                }

                if (useDefault) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String error = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Class that receives broadcasts from the Set Ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelririx.ostspidermansongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives all broadcasted Intents from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasted Intents.
         *
         * @param context the Context
         * @param intent contains the Intent's action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playlistMatch is computed against the old playlist, before the loaded one replaces
            // it.
            if ("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the audio service have no playlist or this one?
                boolean playlistMatch = false;
                if (audioService != null) {
                    playlistMatch = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through its static slot, and a null
                // there leaves the current playlist in place.
                Playlist currentPlaylist = Audio206403_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // The persisted repeat and shuffle modes override whatever the saved file
                    // contained.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track and state when it plays the same
                    // playlist, and the adapter then shows the new list.
                    syncServicePlaylist(playlist);

                    // Show the loaded playlist
                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Persist the playlist
                    savePlaylist();

                    // A true playlistMatch also means audioService was non-null when it was
                    // computed.
                    if (playlistMatch) {
                        // Update the audio service's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is set up again for the new list. If the service is paused on
                    // this playlist, the time starts blinking.
                    setupSeekBar();

                    // Blink the time if the service is paused on this playlist
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded - expand it.
                expandPlaylist();
            }
            else if ("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the audio service have no playlist or this one?
                boolean playlistMatch = false;
                // Same steps as PLAYLIST_LOADED but without a save, because the manager saves
                // after expanding.
                if (audioService != null) {
                    playlistMatch = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio206403_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Show the expanded playlist
                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatch) {
                        // Update the audio service's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            }
            else if ("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh animation if expanding failed
                String statusName = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
                // ERROR carries a PlaylistStatus name, and only ERROR_EXPANDING stops the spinner.
                // valueOf throws if the name is not a constant of that enum.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles the cache entries with the files on disk
     * and with the player's state. It returns whether anything changed, so onPostExecute repaints
     * the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio206403 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With automatic caching off, fileExists is always false below, so every entry
                // marked available is set unavailable.
                boolean isCachingAutomatically = CacheSettings.isEnabled();
                boolean isCachingManually = CacheSettings.isAutoResumeEnabled();
                AudioItem currentItem;

                if (activity.audioService != null) {
                    Playlist announcedPlaylist = activity.audioService.getPlaylist();

                    // Is the audio player using this playlist?
                    boolean inSync = activity.playlist.isSamePlaylist(announcedPlaylist);
                    // The current item is taken from the service only when the service plays this
                    // playlist. Otherwise the empty item is used, and inSync alone already blocks
                    // the in-use branches.
                    if (inSync) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    // Sync the cache item status with the audio player's status.
                    int itemCount = activity.playlist.size();
                    for (int ii = 0; ii < itemCount; ++ii) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentPlaylistItem = activity.playlist.getItem(ii);
                        if (currentPlaylistItem == null) {
                            continue;
                        }

                        String fileId = currentPlaylistItem.uri;
                        boolean trackInUse = currentPlaylistItem.isSameTrack(currentItem);
                        if (activity.cacheService.contains(fileId)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileId);
                            // An entry marked available is checked against its file and set
                            // unavailable when the file is gone.
                            boolean isCacheable = cacheItem.available;
                            if (isCacheable) {
                                // Does the cached file still exist?
                                boolean fileExists = (isCachingAutomatically
                                        ? activity.isCachedFileAvailable(fileId)
                                        : false);

                                if (!fileExists) {
                                    activity.cacheService.setAvailable(fileId, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-resume on, QUEUED entries are downloaded without playback,
                            // but only when the item may be downloaded and isn't a live stream.
                            if (isCachingManually && status == CacheItem.CacheState.QUEUED) {
                                // Download the queued item, but don't play it.
                                if (currentPlaylistItem.isDownloadable() && !currentPlaylistItem.type.isLiveStream()) {
                                    activity.cacheService.download(currentPlaylistItem.uri, false, false);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // If this item isn't the current item, set it to STOPPED
                                if (!inSync || !trackInUse) {
                                    // PLAYING or STREAMING entries for tracks the player isn't
                                    // using are reset to STOPPED.
                                    activity.cacheService.setStatus(fileId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The player's current track gets STREAMING, PLAYING or PAUSED. A stopped
                        // player leaves its status unchanged.
                        if (inSync && trackInUse) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(fileId, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.cacheService.setStatus(fileId, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(fileId, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service - only check that the cached files still exist.
                    int itemCount = activity.playlist.size();
                    // Without a service, only the files behind available entries are checked.
                    for (int ii = 0; ii < itemCount; ++ii) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentPlaylistItem = activity.playlist.getItem(ii);
                        if (currentPlaylistItem == null) {
                            continue;
                        }

                        String fileId = currentPlaylistItem.uri;

                        if (activity.cacheService.contains(fileId)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileId);

                            boolean isCacheable = cacheItem.available;
                            if (isCacheable) {
                                // Does the cached file still exist?
                                boolean fileExists = (isCachingAutomatically
                                        ? activity.isCachedFileAvailable(fileId)
                                        : false);

                                if (!fileExists) {
                                    activity.cacheService.setAvailable(fileId, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed result reaches onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;

            // A cancelled task skips the repaint, and onStop cancels the task with interruption.
            if (!isCancelled()) {
                // The result is unboxed here. The list repaints only when a status or availability
                // actually changed.
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
