/*
 * Runs a music-player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService by sending it intents. onCreate either builds the playlist straight from resource
 * arrays or, when the list is expandable, asks Audio206402_PlaylistManager to load, expand or save
 * a JSON copy; the results come back as broadcasts to PlaylistManagerReceiver. onStart binds the
 * player service and registers three receivers, and onStop undoes each of them. Between those
 * calls, the service connection, the receivers and the control handlers share the playlist,
 * audioService and seek-bar fields. Context-menu actions set a track as ringtone, notification or
 * alarm sound after permission checks, share text, or open a track-info dialog filled by
 * background tasks.
 */
package com.pelririx.ostspidermansongs;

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
 * The activity is its own click listener for the transport buttons. It is also the playlist
 * adapter's item-click and context-menu listener, which is why refreshAdapter passes this to the
 * PlaylistAdapter constructor three times.
 */
public class Audio206402 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstLaunch = true;
    /**
     * This static helper is shared by every instance of the activity. isParentReachable asks it
     * whether a parent activity can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Activity variables
    protected RecyclerView recyclerView;
    /**
     * The LinearLayoutManager is kept in a field so that savePreferences can read the first fully
     * visible row and refreshAdapter can scroll back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * This is true only when onCreate ran without saved state. It is cleared by whichever of
     * refreshAdapter or onServiceConnected first sees both a playlist and a connected service, so
     * the track-0 autostart check runs at most once per fresh launch.
     */
    private boolean freshStart;
    /**
     * This is the playlist the list shows. It is replaced by the service's own instance in
     * onServiceConnected when both name the same playlist, and by the manager's result when a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
     */
    private Playlist playlist;
    private CacheLoadTask cacheListener;
    private int swatchColor;
    /**
     * The value -1 means "not yet read". onCreate fills it once from AppUtils, and both share
     * paths use it to get the app name when they have no other text.
     */
    int sourceId = -1;
    /**
     * serviceBound and bindingRequested together stop onStart from calling bindService again while
     * a bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * This is taken from the binder's serviceRef in onServiceConnected. It stays null until then
     * and is cleared again in onDestroy, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * This is set only through cacheConnection. The context-menu download and delete actions fall
     * back to starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * This is refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * updateSeekBar looks this up again each time, and onStop nulls it. Because progressUpdater
     * only reposts itself while this is non-null, the once-a-second refresh stops after the
     * activity stops.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * This is looked up lazily by updateTrackTitle. It is nulled in onStop and in playTrack so
     * that the next updateSeekBar writes the service's fresh now-playing text into the view.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused by showToast, so quick taps on shuffle or repeat replace the
     * message on screen instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Both colours start as mostly opaque white (alpha 0xdf) and are replaced by applyThemeColors
     * once the toolbar theme or swatch is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * These hold the sound type (1 ringtone, 2 notification, 3 alarm) and the track position while
     * a permission dialog or the system settings screen is open. A value of -1 means nothing is
     * pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * This flips on each blinker tick to alternate the current-time view between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    /**
     * The showingTrackInfo flag and the trackInfo strings are written to the instance bundle and
     * read back in onCreate, so the track-info dialog (id 2) shows the same content and scroll
     * offset after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    /**
     * This is the item whose metadata is being fetched for the progress dialog (id 3). It is saved
     * under "GettingTrackInfo", so after recreation onPrepareDialog can start the fetch again from
     * it.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * This holds the URI of the last live-stream page whose fetch gave no metadata; hasNewHtml
     * uses it to skip fetching that page again. It is volatile because a fetch task's listener
     * writes it.
     */
    volatile String lastBadHtml;
    /**
     * This is true when the track resources describe a list that the playlist manager must expand,
     * not a fixed list. It decides whether onStart, onRestart and onStop talk to the manager at
     * all.
     */
    private boolean playlistExpandable;

    // Options menu items
    private MenuItem refreshItem;
    /**
     * This remembers a spinner request made before the options menu existed. onCreateOptionsMenu
     * honours it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * This decides whether the menu keeps its refresh item. It is true for expandable playlists
     * and survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    // Retained state
    private boolean retainingInstance;	// Instance is being retained during rotation

    // Settings
    private boolean ringtoneEnabled = true;
    /**
     * These switches gate which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. All of them start as true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;


    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared static helper, passing the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the possible parent activities come from a string-array resource, not
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio206402_activity_title);
    }

    /**
     * This inflates the layout holding the recycler, the music-controls stub and the content-ad
     * container that onCreate looks up next.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * The order of steps matters. The views are found first, then saved track-info and flag state
     * is restored, then the playlist is built or requested. Colours are applied last, once the
     * control views from the stub exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio206402_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking
            // over the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons switches their
        // visibility on every state change. The other buttons only need their click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when only the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The source id is read only on the first onCreate of this instance, because -1 marks it
        // as not yet set.
        if (sourceId == -1) sourceId = AppUtils.getSourceId(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one used in onSaveInstanceState exactly, spelling included,
            // or the last failed page is forgotten after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed back into the title view, so the bar does not
            // show empty text until the service sends a new broadcast.
            if (statusText != null) updateTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        freshStart = (savedInstanceState == null);

        // While the manager is already loading or expanding, nothing new is requested here. The
        // result will arrive later as a broadcast to PlaylistManagerReceiver, which onStart
        // registers.
        if (!Audio206402_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio206402_track_types, R.array.Audio206402_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If we are restoring, do not reload
                long maxAgeMillisecs = (showingTrackInfo || pendingItem!=null) ? 0L : (1L*24*60L*60L*1000L);
                // When a track-info dialog or a pending fetch is being restored, the age limit
                // passed is 0. Otherwise it is 1×24×60×60×1000 = 86,400,000 ms, which is one day.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id is the same one expandPlaylist gives its stub, so fixed and expanded
                // lists built by this activity carry one id.
                builder.playlistId = "Audio206402/playlist_671527_645423_206402";

                builder = builder.addTracks(this,
                        R.array.Audio206402_track_files,
                        R.array.Audio206402_track_titles,
                        R.array.Audio206402_track_descriptions,
                        R.array.Audio206402_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The shuffle and repeat modes come from the shared preferences file, so the list
                // keeps the last choice made on the controls or in the menu.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                // refreshAdapter may auto-start track 0 here. That happens only if the service is
                // already connected, which is rare this early; otherwise onServiceConnected makes
                // the same check later.
                refreshAdapter();
            }
        } else {
            // Only a fresh launch recomputes these flags. On recreation, the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206402_track_types,
                        R.array.Audio206402_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio206402_PlaylistManager.isExpanding(this)) {
                // showRefreshSpinner only sets startProgressWhenReady at this point, because the
                // options menu, and so refreshItem, does not exist yet during onCreate.
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is stored in lastRotation at creation.
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Passing -1 makes applyThemeColors take its text colour from the toolbar theme.
        // onToolbarSwatchReady may call it again later with a real colour.
        applyThemeColors(-1);
    }


    // -1 takes the text color from the toolbar theme
    private void applyThemeColors(int colorPrimary) {
        // -1 is reserved for "use the theme". Any other value, even one whose bits happen to be
        // negative, is used as the active colour directly.
        if (colorPrimary == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = colorPrimary;
        }
        // The inactive colour starts equal to the active one and is then replaced by
        // ThemeUtils.getInactiveColor when a toolbar theme resolves. Without a theme, every
        // control gets the same tint.
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView playbutton = (ImageView)findViewById(R.id.play);
        if (playbutton != null) {
            playbutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pausebutton = (ImageView)findViewById(R.id.pause);
        if (pausebutton != null) {
            pausebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tracktitle = (TextView)findViewById(R.id.track_title);
        if (tracktitle != null) {
            tracktitle.setTextColor(activeColor);
        }
        TextView currenttime = (TextView)findViewById(R.id.time_current);
        if (currenttime != null) {
            currenttime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle and repeat start with the inactive tint. updateShuffleIcon and
            // updateRepeatIcon switch them to the active tint when their mode is on.
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totaltime = (TextView)findViewById(R.id.time_total);
        if (totaltime != null) {
            totaltime.setTextColor(activeColor);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch colour is available, so the controls keep their
        // background. The text colour is passed on unchanged, so -1 there falls back to the theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }


    private static String analyticsEventName() {
        // The event name is built by lower-casing the type: "Audio" becomes "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Load preferences
        streamMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0. serviceBound is set later,
        // in onServiceConnected, so bindingRequested guards the gap between the request and the
        // callback.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            Intent intent = new Intent(
                    "com.pelririx.ostspidermansongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. This mirrors onStop, which
        // unregisters each receiver and nulls its field, so one register pairs with one unregister
        // across start/stop cycles.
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
            IntentFilter filter = new IntentFilter(
                    "com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start, audioService is usually still null here, so the seek bar is disabled.
        // onServiceConnected calls updateSeekBar again once the binder arrives.
        updateSeekBar();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reloaded. If the manager reports EXPANDED, the list is
        // expanded again; if it reports SAVED, the saved file is reloaded with the one-day age
        // limit (86,400,000 ms). Any other status leaves the current list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio206402_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1*24*60*60*1000L);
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


    /**
     * Pausing stores the first fully visible row, the playback state name and the current track
     * index in the activity's own preferences, so refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position
        savePreferences();

        // This is cleared on every pause. It is set again only when
        // onRetainCustomNonConfigurationInstance runs during a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() { // Called only when app is being left due to user action.
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding, so
            // two writes to the same JSON file never start together.
            if (!Audio206402_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // Cancelling with true also interrupts doInBackground, and its loops check isCancelled
            // on each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbinding resets both bind flags, so the next onStart binds again from scratch.
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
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

        // Dropping these references makes updateTrackTitle and updateSeekBar look the views up
        // again after a restart, and it ends the progressUpdater loop, which needs seekBar to be
        // non-null.
        titleView = null;
        seekBar = null;

        // hideRefreshSpinner also clears startProgressWhenReady, so a stopped activity does not
        // restart the spinner on its next menu creation.
        hideRefreshSpinner();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A metadata fetch still running is cancelled, so its listener cannot post dialogs to a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This marks that the instance is crossing a configuration change. onPause clears the flag
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    // save the instance state in the event that the Activity is destroyed
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here is read back in onCreate. pendingItem is written only when
        // present, and the track-info scroll offset is read from the live dialog view only while
        // it is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    private void expandPlaylist() {
        // Expanding starts with an empty stub that has the fixed id and the stored shuffle and
        // repeat modes. The stub is handed to the manager through its static setter, and the
        // intent carries the four resource-array ids, the JSON file name and a flag to save after
        // expanding. The finished list comes back as PLAYLIST_EXPANDED.
        Intent intent = new Intent(
                "com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio206402_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio206402/playlist_671527_645423_206402";

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist stub = builder.build();

        Audio206402_PlaylistManager.setCurrentPlaylist(stub);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio206402_track_files);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio206402_track_titles);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio206402_track_descriptions);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio206402_track_types);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME",
                "Audio206402_playlist.json");
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, which hides it.
        showRefreshSpinner();
    }

    /**
     * The adapter is created on the first call and reused afterwards by swapping its playlist. The
     * list then scrolls to the row saved by savePreferences, and on a fresh launch track 0 may be
     * started.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio206402));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The "listIndex" value comes from the activity-private preferences that
            // savePreferences writes. It defaults to 0, the top of the list.
            int listIdx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIdx);
        }

        if (freshStart) {
            Playlist servicePlaylist = (audioService != null) ?
                    audioService.getPlaylist() : null;

            if (playlist != null && audioService != null) {
                boolean playlistsEqual = playlist.isSamePlaylist(servicePlaylist);

                // Track 0 is started when the service is stopped, or when it is paused on some
                // other playlist. For example, a service paused on this same playlist is left
                // paused, but a service paused on another list is switched to this one.
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsEqual)) {
                    // The service is doing nothing.
                    // Autostart the playlist.
                    playTrack(0);
                }
                // freshStart is cleared only when both a playlist and the service were present.
                // Otherwise onServiceConnected performs the same check later.
                freshStart = false;
            }
        }

    }


    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, which RecyclerView uses for rows no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * The playlist's current index is set first. The item is then read from the adapter at the
     * same position, and nothing is sent when that item or the service is missing. The play intent
     * carries the position as TRACK_INDEX.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing titleView makes updateSeekBar fetch the new now-playing text into the
                // view.
                if (titleView != null) titleView = null;
                // If the service was unbound, the same play intent is also used to bind it.
                // onServiceConnected then refreshes the controls instead of updateSeekBar doing it
                // here.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * A repeat mode is applied to the service and to the activity's playlist, then shown on the
     * icon and stored by enum name under "REPEAT_MODE". getRepeatMode reads the mode back from
     * there, so the stored value is what the menu and controls show next.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String extraMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so an immediate getRepeatMode, as in
                // onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        if (extraMessage != null && extraMessage.length() > 0) {
            showToast(extraMessage);
        }
    }


    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String extraMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the activity's list at once. Switching back to
            // SEQUENTIAL only changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when its order differs from the
            // activity's list, or when the activity has no list. A service already holding the
            // activity's order is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under "PLAYLIST_MODE" in the same preferences file as
                // the repeat mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (extraMessage != null && extraMessage.length() > 0) {
            showToast(extraMessage);
        }
    }


    /**
     * The stored enum name is read from the shared preferences file, with OFF as the default. The
     * chain through the playlist and then the service applies only when no mode came from
     * preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * This mirrors getRepeatMode for shuffle: the stored "PLAYLIST_MODE" name, defaulting to
     * SEQUENTIAL, then the playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    private void savePreferences() {

        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager == null) return;

        // Get the index of the topmost view in the recyclerView
        int firstCompletelyVisibleItemIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        // An index of -1 means no row is fully visible, for instance in an empty list, so 0 is
        // stored to make refreshAdapter scroll to the top.
        if (firstCompletelyVisibleItemIndex == -1) {
            firstCompletelyVisibleItemIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstCompletelyVisibleItemIndex);
                // The playback state and current track are stored only when a playlist exists.
                // "listIndex" is always written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share action is forced into the toolbar with its own icon.
        // Otherwise the item is removed from the inflated menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because showRefreshSpinner and hideRefreshSpinner need it.
        // A spinner requested earlier through startProgressWhenReady is started now that the item
        // exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Do not start spinner if rotating, and already started
            if (startProgressWhenReady) showRefreshSpinner();
        } else {
            // With no refresh action, refreshItem stays null. The spinner helpers then only track
            // the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the superclass method receives the inflater as well as
        // the menu.
        return super.onCreateOptionsMenu(mi, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio items are checked from the stored modes. SHUFFLE
        // maps to "on" and SEQUENTIAL to "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Every repeat mode maps to one submenu item. An unexpected value falls back to
                // the "off" item.
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: id = R.id.repeat_mode_off; break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * Each handled case sets success. Cases that leave it false fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // When the service holds a track, the text is the listening_to string filled with
                // the now-playing title, plus the item's URI when that is shareable. For example,
                // title "Theme" and a shareable URI give the formatted "Theme" text, a space, then
                // the URI.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The placeholder shown when nothing plays is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShareable()) {
                        if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else {
                    // Without a service track, the activity's current item is formatted by
                    // buildShareText. A current index of -1 means no item is selected.
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildShareText(playlist.getCurrentItem());
                    }
                }

                // If nothing produced text, the app name found through sourceId is shared instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                success = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                success = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so that refreshAdapter can restore it once
                // the expanded list arrives.
                savePreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;

            // The shuffle cases leave success false, so the value returned comes from the
            // superclass handler.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat cases act and report success only when a playlist exists. Without
                // one, the choice is not stored.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            default:
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }



    /**
     * This is true only when the service is connected and holds the same playlist as this screen.
     * Seek, previous, next and the receiver's updates all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }



    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position, and its group id names the action: 6 is
        // info, 1 ringtone, 2 notification, 3 alarm and 4 share. Nothing is added for a position
        // the playlist reports as invalid.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6/*groupId*/, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, checked by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1/*groupId*/, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2/*groupId*/, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3/*groupId*/, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }



    /**
     * Groups 1 to 3 first check the WRITE_SETTINGS permission and either continue straight to the
     * storage check or open the settings flow. The group number doubles as the sound type and
     * later as the permission request code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position put there by onCreateTrackContextMenu. An id of -1 is
        // passed to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSystemSound(1, index);
                        } else {
                            requestWriteSettingsThenSound(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSystemSound(2, index);
                        } else {
                            requestWriteSettingsThenSound(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSystemSound(3, index);
                        } else {
                            requestWriteSettingsThenSound(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // Sharing a single row builds the same kind of text as the menu's
                            // share action, falling back to the app name when buildShareText
                            // returns nothing.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing pendingItem before showDialog(3) is required, because
                            // onPrepareDialog for the progress dialog reads it to choose and start
                            // the fetch task.
                            pendingItem = audioItem;
                            showDialog(3/*id*/);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads are requested only for downloadable, non-live items. The bound
                        // cache service is used when present, otherwise an intent starts
                        // AudioCacheService; group 11 asks for autoplay and group 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service. There is no intent
                    // fallback as in the download and delete cases.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row through playTrack.
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop are sent only when the service holds this playlist and
                        // the chosen row is its current track, so a menu opened on another row
                        // does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Restarting the current track seeks the service to 0 and resets its stored
                    // cache progress. For any other row, only the cache progress is reset, and
                    // only when the cache service is bound; the list repaints only if something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        } else if (cacheService != null) {
                            String fromUri = playlist.getUri(index);
                            cacheService.setProgress(fromUri, 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting a cached file uses the bound service when present,
                            // otherwise it starts AudioCacheService with the DELETE action and the
                            // item URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelririx.ostspidermansongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Each handled group consumes the event. Unknown groups have already returned the
            // superclass result in the default branch.
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * These request codes equal the context-menu group ids 1 to 3. The same number therefore
     * travels from the menu, through requestPermissions, to onRequestPermissionsResult.
     */
    private static final int READ_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int READ_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * The pending fields are set before any dialog, so the rationale dialog's buttons, the
     * permission callback and onActivityResult can all find the request again.
     */
    private void requestSystemSound(int soundType, final int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio206402.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, onClickListener, onCancelListener);

            } else {
                // No explanation needed, so request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
                // The callback method will finish processing the request.
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // fields are cleared. A soundType outside 1 to 3 only clears them.
            switch (soundType) {
                case READ_EXTERNAL_STORAGE_RINGTONE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case READ_EXTERNAL_STORAGE_NOTIFICATION:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case READ_EXTERNAL_STORAGE_ALARM:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * separate cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The track position comes from pendingTrackIndex, not from the callback. If that field was
     * reset in the meantime, -1 reaches setSystemSound, which reports the item as unavailable.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case READ_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case READ_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared for every request code, including codes handed to the
        // superclass, so a stale request is never replayed.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * When the user agrees, the app's own page of the system write-settings screen opens under
     * request code 50. onActivityResult then resumes the sound request when the user returns.
     */
    private void requestWriteSettingsThenSound(final int soundType,
                                               final int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent sendIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        sendIntent.setData(
                                Uri.parse("package:com.pelririx.ostspidermansongs"));
                        startActivityForResult(sendIntent, /*requestCode*/50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, onClickListener, onCancelListener);
    }


    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings grant, so the permission
        // counts as held.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ?
                true :
                Settings.System.canWrite(this);
    }


    /**
     * This may be called from a fetch task's listener, so all dialog and field work is posted to
     * the main-thread handler. The progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item,
                                   final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                // TrackInfo2.empty() is a shared sentinel compared by reference. Both it and null
                // mean there is no stream metadata, so only the title and description are shown.
                if (info != null && info != TrackInfo2.empty()) {
                    // A non-empty song title is placed two line breaks below the playlist title.
                    // For example, "Intro" with stream title "Live Set" becomes "Intro", a blank
                    // line, then "Live Set".
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The stream block is built line by line: online or offline, depending on
                    // whether status is non-zero, then current and unique listeners, peak, maximum
                    // and bitrate, joined with the platform line separator.
                    trackInfoShoutcast =
                            ((info.status != 0) ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + newline +
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners) + newline +
                                    getString(R.string.metadata_peak_listeners,
                                            info.peakListeners) + newline +
                                    getString(R.string.metadata_max_listeners,
                                            info.maxListeners) + newline +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always emptied here, so onPrepareDialog hides those
                // three sections in the info dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The scroll offset is reset so a newly opened info dialog starts at the top. A
                // restored offset applies only to a dialog recreated from the bundle.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(/*id*/2);

                hasNewHtml(item.uri);
            }
        });
    }

    // Hooks of the track-info callbacks: drop the finished fetch, start the filled dialog
    // at the top, and nothing to prepare before it shows.
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareInfoDialog() {
    }


    private boolean hasNewHtml(String fromUri) {
        // A null URI counts as not new. For example, if lastBadHtml holds "u1", then "u1" returns
        // false and "u2" returns true.
        return (fromUri != null && !fromUri.equals(lastBadHtml));
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The Activity's managed-dialog system calls this once per id and caches the result.
        // removeDialog(3) discards the cached progress dialog, so each later fetch builds a new
        // one.
        switch (id) {
            case 2:  //---track info screen---
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the flag on OK or cancel stops the dialog from reappearing
                        // after the next recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

  
            case 3: // Show indeterminate progress spinner while getting metadata
                // Can get metadata from net or from disk, depending on
                // whether the track is already downloaded.
                ProgressDialog progDialogL = null;
                progDialogL = new ProgressDialog(this);
                progDialogL.setMessage(getString(R.string.getting_track_info));
                progDialogL.setIndeterminate(true);
                // Cancelling the spinner also cancels the running fetch and clears pendingItem.
                // The dialog is removed only when a task existed.
                progDialogL.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialogL;
            break;

            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // This runs before every showing, including the automatic re-show after
                // recreation. Each of the five sections (title, artist, album, year and stream) is
                // filled only when its string is non-empty, and the heading, rule and text of an
                // empty section are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;
                    View headingView;
                    View headingLine;
                    TextView textView;

                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the resource text for a track without a
                        // title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    headingLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. Scrolling before layout would leave the view at the top.
                            // It is restored only when a description is shown.
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // The progress dialog starts the fetch itself. Because managed dialogs are shown again
            // after recreation, a fetch interrupted by rotation restarts here from the restored
            // pendingItem.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams fetch their HTML page, unless that same URI failed last
                        // time; in that case the empty sentinel is shown at once and the dialog
                        // lists only the title and description.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(TrackInfo2 info) {
                                    // Do not fetch the same page again after a failure
                                    if (info == null || info == TrackInfo2.empty()) {
                                        // Recording the failure here makes the next info request
                                        // for this stream skip the network.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            pendingTask = new HtmlFetchTask(listener);
                            pendingTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // If file is downloaded, extract metadata directly.
                        // Do not wait until it is played.
                        pendingItem = item;
                        // Non-live items are read directly, whether or not they have been played.
                        // Packaged assets go through AssetInfoTask, and anything else goes through
                        // StreamInfoTask by URI.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };

                        if (item.isAsset()) {
                            pendingTask = new AssetInfoTask(listener);
                            try {
                                String fileUri = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "audio" with file "a.mp3" opens "audio/a.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileUri = audioFolder + "/" + fileUri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch then clears the pending state and
                                // posts the dialog removal and an error toast.
                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                pendingTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio206402.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            pendingTask = new StreamInfoTask(listener);
                            pendingTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after recreation when none was saved, the
                    // spinner is dismissed with an error instead of waiting forever.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(
                                    Audio206402.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
            }

            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50: {
            // Request 50 returns from the write-settings screen. If the permission is now held and
            // a request is still pending, it resumes with requestSystemSound, which next checks
            // storage permission; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSystemSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean hasTelephony() {
        TelephonyManager cellManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony. Only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        return (cellManager == null || cellManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * The checks run in order: external storage must be mounted, a playlist must exist, the index
     * must be valid, the track must not be a live stream, and a ringtone needs telephony. Each
     * failure shows its own toast; only a track passing every check is sent to SetRingtoneService.
     */
    private void setSystemSound(int index, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeString = getSoundTypeName(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    String typeString = getSoundTypeName(soundType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    // WIFI-only devices do not have telephony service
                    // and cannot set a ringtone.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is sent along so the service can locate packaged files
                    // in the same way the asset info path does.
                    intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
        }
    }


    /**
     * Only the three RingtoneManager types are named. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String typeString;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeString;
    }


    /**
     * With a title, any of artist, album or year are added in brackets, separated by commas. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed
     * by a space and the URI when it is shareable.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText = shareText + artist;
                        if (hasAlbum) shareText = shareText + ", " + album;
                        if (hasYear) shareText = shareText + ", " + year;
                    } else if (hasAlbum) {
                        shareText = shareText + album;
                        if (hasYear) shareText = shareText + ", " + year;
                    } else if (hasYear) {
                        shareText = shareText + year;
                    }
                    shareText = shareText + ")";
                } else {
                    shareText = title;
                }
                if (item.isUriShareable()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item.uri;
                }
            } else {
                // Without a title, the URI alone becomes the text. The result is always wrapped in
                // the listening_to format string.
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play hands the activity's playlist to the service and asks for the current index, or
            // 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it is playing this list.
                // Otherwise they just move the local current index and repaint the rows, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
               // The shuffle button toggles between the two modes and toasts the new state.
               Playlist.ShuffleMode shuffleMode = getShuffleMode();
               if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                   shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                   applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
               } else {
                   shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                   applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
               }

            } else if (viewId == R.id.indicator_repeat) {
               Playlist.RepeatMode repeatMode = getRepeatMode();
               // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
               // toast for each step.
               switch (repeatMode) {
                   case OFF:
                       repeatMode = Playlist.RepeatMode.ONE_TRACK;
                       applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                       break;
                   case ONE_TRACK:
                       repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                       applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                       break;
                   case ALL_TRACKS:
                       repeatMode = Playlist.RepeatMode.OFF;
                       applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                       break;
               }

            }
        }
    }


    private void showRefreshSpinner() {
        // Without the menu item, the request is only remembered. onCreateOptionsMenu starts the
        // spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }


    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop drops the reference. It
        // stays disabled unless the service is playing this playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the service duration. The same millisecond values drive
                    // TimeFormatter, and a position or duration of -1 is shown as "0:00".
                    seekBar.setMax(audioService.getDuration());

                    // The track title is written only when titleView was dropped, by onStop or
                    // playTrack. This avoids overwriting a status message on routine refreshes.
                    if (titleView == null) updateTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeString = TimeFormatter.format(position);
                        updateCurrentTime(timeString);

                    } else {
                        seekBar.setProgress(0);
                        updateCurrentTime("0:00");
                    }


                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        updateTotalTime(timeString);
                    } else {
                        updateTotalTime("0:00");
                    }

                    // Update the progress bar
                    if (audioService.isPlaying()) {
                        // One progress tick is scheduled only while playing. progressUpdater keeps
                        // rescheduling itself after that.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. User drags seek the service only
                // while it plays this list, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            updateCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }


    private void loadPlaylist(long maxAgeMilliSecs) {
        // The manager loads the JSON file if it is younger than the given age. It answers with
        // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the list
        // instead.
        Intent intent = new Intent(
                "com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.action.LOAD", null, this,
                Audio206402_PlaylistManager.class);

        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206402_playlist.json");
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.action.SAVE", null, this,
                Audio206402_PlaylistManager.class);

        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206402_playlist.json");

        // The playlist is handed over through the manager's static setter before the service
        // starts. The SAVE intent carries only the file name.
        Audio206402_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = false;

        // Only allow pause if service is playing and playlist is current.
        if (isPlaying && isPlayingThisPlaylist()) {
            // Pause is shown only while the service plays this list. In every other case play is
            // shown, so exactly one of the two buttons is visible.
            showPause = true;
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }



    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // SEQUENTIAL resets the standard shuffle drawable and the inactive tint.
                    // SHUFFLE keeps the current drawable and only applies the active tint.
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS both
                    // end with the active tint, while OFF gets the inactive one.
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    // Stops blinking the current time and leaves it visible
    private void stopBlinking() {
        // Stopping requires both the timer and the time view. The view is forced visible so it is
        // not left hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }


    /**
     * A file counts as cached only when the cache service is bound, the URI is non-empty and a
     * file exists at the path the service maps it to.
     */
    private boolean isCachedFileAvailable(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0 &&
                new File(cacheService.getPath(fromUri)).exists();
    }


    // Keeps the service's current track when the activity's playlist is replaced
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes without a connected service and a new playlist. If the service's list is
        // a different playlist and not identical, the method returns and leaves the service alone.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                // This must run before isIdenticalTo, which depends on the state it prepares.
                Playlist.prepare();
                if (!oldPlaylist.isIdenticalTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while its item still matches the service's
                    // current track. Otherwise the track is searched for in the new list, first by
                    // value and then by URI. For example, an old index of -1 with the current
                    // track found at row 5 gives 5.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Find the current service item by value.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
                }
                // The new list takes over the service's playback state, so a paused or playing
                // track stays marked as such in the refreshed rows.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * The handler is created with the activity on the main thread. Track-info results and errors
     * coming from tasks are posted through it.
     */
    private final Handler handler = new Handler();


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read from the binder's serviceRef, which is set in
            // onServiceConnected. The controls are refreshed at once, and the time display starts
            // blinking if the service is paused.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's instance and points the adapter at it, so both share one current
                    // index and order.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no list, or an empty one, receives the activity's playlist. A
                    // service holding some other non-empty playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start, track 0 is started here under the same playback state check
                // as refreshAdapter.
                if (freshStart) {
                    // freshStart is cleared here even when no track is started, so refreshAdapter
                    // does not repeat the check.
                    boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsEqual)) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }

            // The icons are redrawn from the stored modes now that the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the cache service is given this screen's cache data file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.queueItem("Audio206402_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };


    // Toggles the current time view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkVisible after applying it. Starting from false, the first tick
        // hides the time and the next shows it again.
        @Override
        public void run() {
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


    private void updateTotalTime(String s) {
        // The view is found lazily, so calls made before or after onStop still reach the right
        // TextView.
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }


    private void updateCurrentTime(String s) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }


    /**
     * statusText holds the last text written to the title bar. It is saved in the bundle and
     * compared with the no-track placeholder by the service receiver.
     */
    private String statusText;
     private void updateTrackTitle(String s) {
        statusText = s;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(s);
     }


    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and reused. A new message replaces the one
            // on screen instead of queueing behind it.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * This refreshes the bar and label once a second. It reposts itself only while the service is
     * playing and seekBar is set, so pausing, stopping or onStop ends the loop.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currPosition = audioService.getPosition();
                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        updateCurrentTime(TimeFormatter.format(currPosition));
                    } else {
                        seekBar.setProgress(currPosition);
                        updateCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    }; //---end progressUpdater---


    /**
     * This runs through the playlist in the background and aligns each cache entry's availability,
     * queued-download and play state with the service. It returns whether any row changed, so
     * onPostExecute knows whether to repaint.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio206402 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean repaintPlaylist = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // task reports no change.
            if (host.playlist == null || host.cacheService == null) return new Boolean(repaintPlaylist);

            final boolean cachingEnabled = CacheSettings.isEnabled();
            final boolean resumeDownload = CacheSettings.isAutoResumeEnabled();

            if (host.audioService != null) {
                boolean isPlayingThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                // When the service plays another list, the empty item is used as the comparison
                // target for isSameTrack.
                AudioItem audioItem = isPlayingThisPlaylist ?
                        host.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = host.playlist.size();

                // Loop through list items
                for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {

                    // Each pass checks isCancelled, so cancelling in onStop stops the loop between
                    // items.
                    AudioItem item = host.playlist.getItem(i);

                    if (item != null) {
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(audioItem);

                        if (host.cacheService.contains(fromUri)) {
                            CacheItem cacheItem = host.cacheService.getItem(fromUri);

                            // Clear the cached flag when caching is off or the file is gone
                            if (cacheItem.available && !(cachingEnabled && host.isCachedFileAvailable(fromUri))) {
                                // An entry marked available is cleared when caching is switched
                                // off or its file is missing on disk.
                                host.cacheService.setAvailable(fromUri, false);
                                repaintPlaylist = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-resume enabled, queued entries are downloaded again, but
                            // only for downloadable, non-live items.
                            if (resumeDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.cacheService.download(item.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    // A PLAYING or STREAMING mark is reset to STOPPED on every row
                                    // that is not the service's current track of this list.
                                    host.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    repaintPlaylist = true;
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while the service
                        // plays, and PAUSED while it is paused. A stopped service leaves its mark
                        // unchanged.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (host.audioService.isPlaying()) { // Play state
                                boolean isStreaming = host.audioService.isStreaming();

                                if (isStreaming) {
                                    host.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    repaintPlaylist = true;
                                } else {
                                    host.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    repaintPlaylist = true;
                                }

                            } else if (host.audioService.isPaused()) { // Paused state
                                host.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                repaintPlaylist = true;
                            }
                        }
                    }
                }
            } else {
                // Without the service, only cached-file availability is checked. Play states are
                // left as they are.
                int trackCount = host.playlist.size();

                for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                    AudioItem item = host.playlist.getItem(i);
                    if (item != null) {
                        String fromUri = item.uri;
                        if (host.cacheService.contains(fromUri) &&
                                host.cacheService.getItem(fromUri).available &&
                                !(cachingEnabled && host.isCachedFileAvailable(fromUri))) {
                            host.cacheService.setAvailable(fromUri, false);
                            repaintPlaylist = true;
                        }
                    }
                }
            }
            return new Boolean(repaintPlaylist);
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            boolean repaintPlaylist = (Boolean)result;

            // Cancelled results are ignored even though doInBackground may already have finished.
            if (isCancelled()) return;

            if (repaintPlaylist) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    } // End CacheSyncTask

    //---broadcast receiver for Music and Podcast service---
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // list's activity does not change these controls.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");
                intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);

                // Preparing resets the bar and time to zero and shows the pause button. Playing
                // runs a full seek-bar refresh, Paused starts the blinking time, and Stopped
                // clears the controls.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) updateTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        updateCurrentTime("0:00");

                        break;

                    case Playing:

                        updateSeekBar();
                        updatePlayButtons(true);

                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayButtons(false);

                        startBlinking();
                        break;

                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        updateCurrentTime("0:00");

                        // Disable buttons
                        updatePlayButtons(false);

                        stopBlinking();

                        // Blank the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it is not already the no-track
                            // placeholder.
                            updateTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are repainted after every state change, so the per-row play markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Service errors are shown in the title bar instead of a toast.
                    updateTrackTitle(message);
                }
            } else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions are applied only while the seek bar reference is held, that is
                // between updateSeekBar and onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String position = TimeFormatter.format(pos);
                    updateCurrentTime(position);
                }
            } else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    // Blank the nowPlayingText when we receive a stopped event,
                    // so that the user does not see the old text flash.
                    nowPlayingText = "";
                }
                // Empty text becomes the no-track placeholder. Text that arrives while the service
                // is stopped is blanked, unless the title already shows the placeholder.
                updateTrackTitle(nowPlayingText);
            }
        }
    } //---end AudioServiceReceiver class---



    // Broadcast receiver for AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //---broadcast receiver for Ringtone service---
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of setting a ringtone are not shown.
        }
    } //---end SetRingtoneReceiver class---


    // Broadcast receiver for Audio206402_PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, apply
         * the stored modes, keep the service's track, refresh the rows and redraw the icons.
         * NOT_LOADED turns into an expand request, and errors only stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the playlist field is replaced, because it
                // compares the service's list with the old activity list. The service is updated
                // only if it had no list or held that same one.
                boolean updateService =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio206402_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, with its merged modes and index, is handed back to the
                    // manager to be written.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // After the refresh, a paused service playing this list restarts the blinking
                    // time display.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist does not exist, need to expand the list stub
                expandPlaylist();

            } else if ("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded branch repeats the loaded steps but does not save, since
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // hidden even when no playlist came back.
                boolean updateService =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio206402_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();

            } else if ("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Only ERROR_EXPANDING has a visible effect: the spinner stops. Other error
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } //---end AudioReceiver class---

}
