/*
 * Shows a playlist of audio tracks in a RecyclerView and runs playback controls against a bound
 * AudioService. It sends the service start intents and updates the screen from the service's
 * broadcasts. The playlist is built straight from resource arrays, or, when it is expandable, it
 * comes from a playlist manager service that loads, expands and saves a JSON file and reports back
 * by broadcast. onStart binds the service and registers the receivers, and onStop undoes both. On
 * a fresh launch, mStartupPending makes track 0 play at most once; the check runs in refreshList
 * or onServiceConnected, whichever first has both a playlist and a service. Long-pressing a track
 * opens menu actions: set it as a sound after the permission steps, share it, show its info
 * through a background task behind a progress dialog, or manage its cache entry. Shuffle and
 * repeat modes are kept in shared preferences.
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
 * Handles clicks on the player control buttons, plus the adapter's row-click and row-context-menu
 * callbacks, so all user input on this screen comes through this activity.
 */
public class Audio206398 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final String HAS_PENDING_ITEM = "GettingTrackInfo";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key must stay the
     * same on both sides, or restored values come back null, false or 0.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog once per id, and onPrepareDialog
     * fills it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Variables">
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper mActivityHelper = new AndromoActivity.ActivityHelper();
    /**
     * The running track-info task, or null. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared once its result is shown.
     */
    TrackInfoTask mInfoTask;
    private int mToolbarColor;
    /**
     * -1 means the share label's source id has not been looked up yet; onCreate fills it once with
     * AppUtils.getSourceId.
     */
    int mShareResId = -1;
    private String mStatusText;
    /**
     * True only on a fresh launch (no saved bundle). Cleared after the first time refreshList or
     * onServiceConnected checks whether to start track 0.
     */
    private boolean mStartupPending;
    /**
     * Rotation of the default display, read in onCreate; stays -1 if no display is returned.
     */
    private int mDisplayRotation = -1;
    /**
     * Whether the options menu keeps its refresh item; set true only when the playlist is
     * expandable, and kept across recreation.
     */
    private boolean mNeedRefreshAction;
    private MenuItem mRefreshItem;
    /**
     * Set when a spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; saved in the bundle as well.
     */
    private boolean mStartProgressWhenReady;
    private boolean mPlaylistIsExpandable;
    /**
     * The uri whose info fetch is to be skipped; hasNewHtml compares live-stream uris against it.
     * Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String mLastBadHtml;
    /**
     * Track-info dialog contents and state, filled by showTrackInfo, drawn by onPrepareDialog and
     * carried through the bundle so the dialog can be shown again after recreation.
     */
    boolean mShowingTrackInfo;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    int mTrackInfoScrollY;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * The item whose info is being fetched. It is saved in the bundle so a restored activity knows
     * a fetch was under way, and cleared when the info is shown or the fetch is cancelled.
     */
    AudioItem mPendingItem;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean mRetainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private Playlist mPlaylist;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
     * permission step; -1 for both when nothing is pending.
     */
    private int mPendingType = -1;
    private int mPendingIndex = -1;
    /**
     * Replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    private Toast mToast = null;
    /**
     * Starting tint for the controls; applyThemeColors overwrites both fields when the toolbar
     * theme attribute resolves or a swatch color is given.
     */
    private int mActiveColor = -536870913;
    private int mInactiveColor = -536870913;
    private SeekBar mSeekBar;
    private TextView mTotalTimeView;
    private TextView mCurrentTimeView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Set in onServiceConnected and cleared on unbind or disconnect; playTrack uses it to choose
     * between binding again and refreshing the seek bar.
     */
    private boolean mServiceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending.
     */
    private boolean mServiceBinding = false;
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mShareMenuVisible = true;
    /**
     * Current phase of the paused-time blink; flipped on each BlinkTimer tick.
     */
    private boolean mBlinkOn = false;
    /**
     * Created with the activity, so its posts run on the looper of the thread that constructs the
     * activity; showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    private AudioService mAudioService;
    private AudioCacheService mCacheService;
    private boolean mCacheBound;
    /**
     * Receivers are created and registered in onStart only when null, then unregistered and nulled
     * in onStop, so each start/stop pair registers each receiver once.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Cache sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask mCacheCheckTask;
    private CacheLoadTask mPendingInfoLoader;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="AndromoLib Methods to Override">
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return mActivityHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206398_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Activity Lifecycle Methods">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub must be inflated before the buttons are looked up, and
        // the RecyclerView and its layout manager must exist before refreshList or loadPlaylist
        // can produce rows.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio206398_activity_title);

        // The stub is swapped for the music_controls layout. If the stub is absent, the layout is
        // taken to already hold the controls, and every lookup below tolerates null buttons.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached; each registered button sends its
        // clicks to onClick, which tells them apart by view id.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        // prev, next, shuffle and repeat are not cached in fields; updateShuffleIndicator and
        // updateRepeatIndicator look them up again whenever they redraw.
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; mRecyclerView is used without null checks in
        // playTrack and in the receivers.
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mShareResId == -1) {
            mShareResId = AppUtils.getSourceId(this);
        }

        boolean hasPendingItem = false;
        // Restores everything onSaveInstanceState wrote. Keys that are missing come back null,
        // false or 0, which matches a run where no track-info dialog and no fetch were active.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            mLastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            mPendingItem = (AudioItem) savedInstanceState.getParcelable(HAS_PENDING_ITEM);
            // A visible info dialog also counts as pending, so the playlist load below does not
            // ask for a fresh copy while the dialog is being restored.
            hasPendingItem = mPendingItem != null || mShowingTrackInfo;
            mTrackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            mStatusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved status text back into the title view; setTrackTitle also stores it in
            // mStatusText again.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            mPlaylistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Only a launch without a saved bundle may auto-start playback; recreation after rotation
        // leaves playback as it is.
        boolean firstLaunch = savedInstanceState == null;
        mStartupPending = firstLaunch;

        // While the manager is still loading or expanding, no new request is sent; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist to the receiver
        // registered in onStart.
        boolean loadingOrExpanding = Audio206398_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // Expandability is decided from the track type and file resource arrays; an expandable
            // list is handled by the manager service and never built here.
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio206398_track_types,
                    R.array.Audio206398_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // On a normal start, loadPlaylist asks for a saved copy up to 86400000 ms (24
                // hours) old. While an info dialog or fetch is being restored, 0 is passed
                // instead.
                final boolean readFromUrl = !mShowingTrackInfo && !hasPendingItem;
                loadPlaylist(readFromUrl ? 86400000L : 0L);
            } else {
                // Use the entire Audio list as a playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id is what isSamePlaylist compares, so the service keeps treating this list
                // as the same playlist after the activity is recreated. expandPlaylist uses the
                // same value.
                builder.playlistId = "Audio206398/playlist_671527_645423_206398";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio206398_track_files,
                        R.array.Audio206398_track_titles,
                        R.array.Audio206398_track_descriptions,
                        R.array.Audio206398_track_types);
                // Shuffle and repeat come from the saved preferences, not from the service, so the
                // list opens in the modes the user last picked.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                mPlaylist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh launch during a busy load, the bundle is empty, so expandability is
            // computed here; on recreation, the restored flags are kept.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio206398_track_types,
                        R.array.Audio206398_track_files);
            }
            // Shows the spinner again when a manager expansion is already running.
            if (Audio206398_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The window service's default display may be null; the rotation is then left at -1.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch is known yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * swatchColor -1 takes the active color from the toolbar theme's text color; any other value
     * is used as the active color directly. The inactive color is derived from the active one
     * through ThemeUtils, or equals it when the theme attribute does not resolve.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, attr);
                mActiveColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            mActiveColor = swatchColor;
        }

        // Set before the lookup below, so a theme that does not resolve leaves the inactive color
        // equal to the active one.
        mInactiveColor = mActiveColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                    mActiveColor);
        }

        // Play, pause, prev, next, title and time labels take the active color; each view may be
        // missing from the layout and is then skipped.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(mActiveColor);
        }
        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(mActiveColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN );
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when a mode is on.
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN );
        }
        view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(mActiveColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // Only a real swatch recolors the control bar's background; bodyTextColor is passed on
        // even when it is -1, in which case applyThemeColors falls back to the theme.
        if (swatchColor != -1) {
            mToolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mToolbarColor);
            }
        }
        // Redraws every control tint with the new colors.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change in preferences takes effect when the user comes back to
        // the screen.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
        // audioServiceConnection.onServiceConnected.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent intent = new Intent("com.pelririx.ostspidermansongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, text, position, track and error broadcasts;
        // AudioServiceReceiver then drops all of them unless the service is playing this
        // activity's playlist.
        if (mAudioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, serviceFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts that follow setAsSound.
        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the manager's load, not-loaded, save, expand and error results, which drive the
        // expandable-playlist flow.
        if (mPlaylistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, playlistFilter);
            }
        }

        // Runs before the service is connected as well; with no service the seek bar is simply
        // disabled until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on return. EXPANDED fetches a newer expansion
        // through expandPlaylist, SAVED reloads the saved file if it is under 24 hours old, and
        // any other status leaves the list alone.
        if (mPlaylistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio206398_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The playlist has been expanded, load the saved version
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The playlist has been saved, load it if it's still valid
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
        super.onPause();

        // Stores the scroll position and playlist state every time the screen loses focus, so
        // refreshList can restore the scroll on the next build.
        saveListPosition();
        mRetainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved when the screen stops, unless the manager is already
        // saving or expanding, so a second save request is not queued on top.
        if (mPlaylistIsExpandable &&
                !Audio206398_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the cache service goes away, so the task's loop stops at its next
        // isCancelled check.
        if (mCacheCheckTask != null) {
            mCacheCheckTask.cancel(true);
            mCacheCheckTask = null;
        }

        // Both flags are cleared so the next onStart binds again; mAudioService itself is kept
        // until onDestroy.
        if (mServiceBound) {
            unbindService(audioServiceConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }

        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Dropping cached views makes setTrackTitle and updateSeekBar look them up again;
        // updateSeekBar reloads the now-playing title only when mTrackTitleView is null.
        mTrackTitleView = null;
        mSeekBar = null;

        // The menu spinner would otherwise keep running while the screen is hidden.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels an info fetch still in flight so its callback does not run for a finished
        // activity.
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }
        mPendingItem = null;
        mAudioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a fetch is in flight; onCreate treats a missing key as no pending item.
        if (mPendingItem != null) {
            outState.putParcelable(HAS_PENDING_ITEM, mPendingItem);
        }
        // Written even when null, so a recreated activity forgets an earlier value.
        outState.putString(LAST_BAD_HTML, mLastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, mShowingTrackInfo);

        // Scroll offset is taken from the live dialog only while it shows; otherwise the key is
        // not written and onCreate reads the default 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, mTrackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, mTrackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, mTrackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, mTrackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, mStartProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);
        outState.putString(STATUS_TEXT, mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Playlist and List Methods">
    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays, save the result
        // to the JSON file and broadcast PLAYLIST_EXPANDED or an ERROR status. The application
        // context keeps the intent tied to the app, not to this activity.
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio206398_PlaylistManager.class);
        // The playlist handed to the manager carries the id, load mode and current modes but gets
        // no tracks here; the manager fills it in from the resource ids in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio206398/playlist_671527_645423_206398";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads this static playlist when it handles EXPAND; the same id as in
        // onCreate keeps isSamePlaylist matching the service's list.
        Audio206398_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio206398_track_files);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio206398_track_titles);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio206398_track_descriptions);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio206398_track_types);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206398_playlist.json");
        // With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Runs asynchronously; the spinner stays on until the PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status stops it.
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (mRecyclerView != null) {
            // The adapter is created on the first call only; later calls swap in the new playlist
            // so the RecyclerView keeps its adapter.
            if (mRecyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, mPlaylist,
                                R.layout.audio_list_row_audio206398);
                mRecyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            // Scrolls to the first fully visible row saved by saveListPosition, or to row 0 if
            // none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(listIndex);
                }
            }

            // Runs only on a fresh launch, once both the playlist and the service exist. Example:
            // service stopped, playTrack(0); paused on another playlist, playTrack(0); playing
            // anything, nothing changes.
            if (mStartupPending && mPlaylist != null && mAudioService != null) {
                Playlist serviceList = mAudioService.getPlaylist();
                final boolean playlistChanged = !mPlaylist.isSamePlaylist(serviceList);
                // Since && binds tighter than ||, this reads as isStopped() || (isPaused() &&
                // playlistChanged). A paused service that still holds this same playlist is left
                // alone and keeps its position.
                if (mAudioService.isStopped() || mAudioService.isPaused() && playlistChanged) {
                    playTrack(0);
                }
                // Cleared whether or not playback started, so the startup check runs at most once
                // per launch.
                mStartupPending = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int pos) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="AudioService Management">
    private void playTrack(int index) {
        // Moves the local current index first, so the list shows the selection even when no
        // service is connected and nothing else happens.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        // The item is read through the adapter; an index the adapter cannot supply stops the
        // method before any intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            // Without a connected service nothing is sent; onServiceConnected later decides on its
            // own whether anything plays.
            if (mAudioService != null) {
                // The service gets this playlist before the play intent; the TRACK_INDEX extra
                // then picks the track within it.
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startIndex = 0;
                mAudioService.setAutoPlay(false);
                Intent intent = new Intent(mAudioService.getPlayAction(),
                        null, this, mAudioService.getClass());
                intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next updateSeekBar reloads the title from the service's
                // now-playing text.
                mTrackTitleView = null;
                // If the connection was lost, the same intent is used to bind again; when bound,
                // the seek bar is refreshed at once.
                if (!mServiceBound) {
                    mServiceBinding = true;
                    bindService(
                            intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The binder carries a reference whose get() yields the running service instance.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            mServiceBound = true;

            updateSeekBar();
            // A service that is already paused starts the time display blinking, as the Paused
            // broadcast would.
            if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }

            // playlistChanged is taken before the service's list may replace mPlaylist, so the
            // startup check below compares the two lists as they were on connection.
            if (mPlaylist != null && mAudioService != null) {
                Playlist serviceList = mAudioService.getPlaylist();
                final boolean playlistChanged = !mPlaylist.isSamePlaylist(serviceList);
                // A non-empty service list with a different id is left alone and the service keeps
                // its own playlist; an empty or null list is replaced with this activity's.
                if (serviceList != null && serviceList.size() != 0) {
                    if (mPlaylist.isSamePlaylist(serviceList)) {
                        // Use the service's list
                        mPlaylist = serviceList;
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Initialize the service with my playlist
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);
                }

                // On a fresh launch, track 0 starts only under the same check as refreshList.
                if (mStartupPending) {
                    if (mAudioService.isStopped() || mAudioService.isPaused() && playlistChanged) {
                        // Play from the beginning
                        playTrack(0);
                    }
                    mStartupPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, since the service may have been
            // started with other modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; mServiceBinding stays set, so onStart does not bind
            // again until onStop resets it.
            mServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cache service reference is taken from the binder the same way as for the audio
            // service.
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            mCacheBound = true;

            // Queues the cache file for this playlist on every connect.
            mCacheService.queueItem("Audio206398_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Forgets the pending info loader together with the connection.
            mCacheBound = false;
            mPendingInfoLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        // <editor-fold defaultstate="collapsed" desc="onReceive">
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service is absent, this activity has no
            // playlist, or the service is on another playlist, so another screen's playback never
            // changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");
                intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unrecognised state name, so the service must send
                // a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops with the time visible, and progress resets to 0:00.
                    case Preparing: {
                        if (mAudioService != null) {
                            String nowPlaying = mAudioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        if (mBlinker != null && mCurrentTimeView != null) {
                            mBlinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // updateSeekBar picks up the duration and position and schedules the
                    // one-second progress updater.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (mBlinker != null && mCurrentTimeView != null) {
                            mBlinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Only the buttons and blinking change; the seek bar keeps its position so
                    // playback can resume from it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                        break;
                    }
                    // The seek bar is looked up again because onStop may have cleared it. The
                    // title is blanked unless it already shows the no-track text, which is kept.
                    case Stopped: {
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (mBlinker != null && mCurrentTimeView != null) {
                            mBlinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known; the label shows
                // the same value formatted by TimeFormatter.
                if (mSeekBar != null) {
                    final int pos = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(pos);
                    String totalTime = TimeFormatter.format(pos);
                    setCurrentTimeText(totalTime);
                }
            } else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no-track string. When stopped with some other
                // status text, the title is blanked to match the Stopped handling.
                String nowPlayingText =
                        intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (mAudioService != null &&
                        mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        mStatusText != null &&
                        !mStatusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is ignored here; only an ERROR broadcast with a message replaces
                // the title with that message.
                String errorDetails = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
                if (errorDetails != null) {
                    setTrackTitle(errorDetails);
                }
            }
        }// </editor-fold>
    }

    /**
     * True only when the service is connected, this activity has a playlist, and the service holds
     * a playlist with the same id.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        // <editor-fold defaultstate="collapsed" desc="onReceive">
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelririx.ostspidermansongs.SetRingtoneService.ERROR".equals(action);
            }
        }// </editor-fold>
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // <editor-fold defaultstate="collapsed" desc="onReceive">
        @Override
        public void onReceive(Context context, Intent intent) {
        }// </editor-fold>
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // <editor-fold defaultstate="collapsed" desc="onReceive">
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service should take the new list if it has none, or if it has one with the old
            // playlist's id; this is tested against mPlaylist before that field is replaced below.
            if ("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean equalsState = false;
                if (mAudioService != null && (mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().isSamePlaylist(mPlaylist))) {
                    equalsState = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list replaces mPlaylist. Its modes are overwritten with the stored
                // preferences, so the saved file's modes never win.
                Playlist localList = Audio206398_PlaylistManager.getCurrentPlaylist();
                if (localList != null) {
                    mPlaylist = localList;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // syncPlaylist moves the service's current track and playback state onto the
                    // new list before the rows are drawn.
                    syncPlaylist(mPlaylist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves right after loading, so the file holds the modes just applied.
                    savePlaylist();

                    // mAudioService is non-null here because equalsState is only set when the
                    // service exists.
                    if (equalsState) {
                        // Initialize the service with my playlist
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (mAudioService != null && isPlayingCurrentPlaylist()) {
                        if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (mBlinker != null) {
                                mBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Download the playlist
                expandPlaylist();
            } else if ("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but no save, because the expand request
                // already asked the manager to save, and the refresh spinner always stops, even
                // when no playlist came back.
                boolean equalsState = false;
                if (mAudioService != null && (mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().isSamePlaylist(mPlaylist))) {
                    equalsState = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localList = Audio206398_PlaylistManager.getCurrentPlaylist();
                if (localList != null) {
                    mPlaylist = localList;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(mPlaylist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (equalsState) {
                        // Initialize the service with my playlist
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is mapped with valueOf, which throws on an unknown name; only
                // ERROR_EXPANDING has an effect, stopping the spinner.
                String statusStr =
                        intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Could not expand the playlist, stop animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }// </editor-fold>
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Housekeeping">
    private void saveListPosition() {
        // Stores the first fully visible row, with NO_POSITION turned into 0, plus the playlist's
        // playback state name and current index in the activity's own preferences.
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="OptionsMenu Methods">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is always shown on the toolbar with its icon; the refresh item stays only
        // for expandable playlists, and mRefreshItem is kept so the spinner can attach to it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the item can hold
            // the action view.
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches the stored modes each time the menu opens. Example:
        // a stored ONE_TRACK ticks repeat_mode_single; SHUFFLE ticks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all; break;
                    default:
                        id = R.id.repeat_mode_off; break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Entries that leave handled false are also passed to the superclass by the return below.
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text is built from the service's current track, or from the playlist's
                // current item when no service track exists, and falls back to the app name.
                String shareText = "";
                // Example: now playing "Song" with a shareable uri gives the listening_to text for
                // "Song", a space and the uri; the no-track text is never used as a title.
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String nowPlaying = mAudioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUriShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else {
                    // Look for current playlist item instead
                    if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        shareText = getListeningToText(mPlaylist.getCurrentItem());
                    }
                }
                // Nothing usable was found, so the app name found through mShareResId is shared
                // instead.
                if (shareText.length() == 0) {
                    // Use the default text
                    String shareLabel = AppUtils.getAppName(this, mShareResId);
                    shareText =  getString(R.string.listening_to, shareLabel);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop goes to the service as an intent; without a service the item is still
                // reported as handled.
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(),
                            null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is replaced, so refreshList can
                // scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // handled stays false for both shuffle entries, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat entries apply only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // The superclass sees only items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ContextMenu Methods">
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id the action: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        AudioItem item;
        // An invalid index or a missing playlist leaves the menu without entries or header.
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            item = mPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the row has an item; otherwise the header
                // falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the feature flag.
            if (mRingtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the row index given in onCreateTrackContextMenu, and the group id
        // selects the action.
        boolean handled = false;
        // The index is the playlist position the context menu was built for
        final int index = menuItem.getItemId();
        // -1 means the item was not built with a row index, so it goes to the superclass.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 each run the same chain: write-settings permission (request code
                // 50), then storage permission (request code equal to the type), then setAsSound.
                case 1: {
                    if (mRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Shares the long-pressed row, not the playing track; a missing item or playlist
                // shows an error toast and starts nothing.
                case 4: {
                    if (mShareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (mPlaylist != null) {
                            AudioItem item = mPlaylist.getItem(index);
                            if (item != null) {
                                shareText = getListeningToText(item);
                                if (shareText.length() == 0) {
                                    // Use the default text
                                    String shareLabel = AppUtils.getAppName(this, mShareResId);
                                    shareText = getString(R.string.listening_to, shareLabel);
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // fetch, and showTrackInfo later replaces the dialog with the info dialog.
                case 6: {
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            mPendingItem = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                // Downloads a non-live, downloadable track to the cache with autoplay set; with no
                // bound cache service the request goes to the service as an intent.
                case 11: {
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (mCacheService != null) {
                                mCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as group 11 but with autoplay off.
                case 12: {
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (mCacheService != null) {
                                mCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem item = mPlaylist.getItem(index);
                        if (item != null) {
                            mCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the row's track.
                case 14: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the row is the service's current track on this same playlist.
                case 16: {
                    if (mAudioService != null && mPlaylist != null) {
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                                mPlaylist.isCurrentIndex(index)) {
                            mAudioService.startIndex = 0;
                            mAudioService.setAutoPlay(false);
                            Intent intent = new Intent(mAudioService.getPauseAction(),
                                    null, this, mAudioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (mAudioService != null && mPlaylist != null) {
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                                mPlaylist.isCurrentIndex(index)) {
                            mAudioService.startIndex = 0;
                            mAudioService.setAutoPlay(false);
                            Intent intent = new Intent(mAudioService.getStopAction(),
                                    null, this, mAudioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the row's saved progress to 0. The active track is also seeked to 0; the
                // list redraws only when something was updated.
                case 18: {
                    if (mAudioService != null && mPlaylist != null) {
                        boolean activeTrack = false;
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                                mPlaylist.isCurrentIndex(index)) {
                            activeTrack = true;
                        }

                        // For the active track this stays true even without a cache service,
                        // because the seek alone changed what the row shows.
                        boolean cacheUpdated = false;
                        if (activeTrack) {
                            mAudioService.startIndex = 0;
                            mAudioService.setAutoPlay(false);
                            mAudioService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setProgress(mPlaylist.getUri(index), 0);
                            }
                            cacheUpdated = true;
                        } else {
                            if (mCacheService != null) {
                                mCacheService.setProgress(mPlaylist.getUri(index), 0);
                                cacheUpdated = true;
                            }
                        }
                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, through the bound service or else through a DELETE
                // intent.
                case 19: {
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(index);
                        if (item != null) {
                            if (mCacheService != null) {
                                mCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass result at once and skip setting handled
                // below.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Known groups count as handled even when their checks let nothing happen.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Storage permission step. Type and index are stored first so the result callbacks can use
     * them; the request code equals the type (1, 2 or 3), which onRequestPermissionsResult maps to
     * a ringtone, notification or alarm sound.
     */
    private void requestStoragePermission(int type, int index) {
        // Store these values in case they are needed later
        mPendingType = type;
        mPendingIndex = index;
        // Check if we don't have the permission
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if we should explain the reason behind the request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation to the user and then request the permission again
                String reason = getString(R.string.file_save_permission_request);
                // OK requests the permission with the stored type as its request code; Cancel or a
                // dismissed dialog clears the pending values.
                showToast(reason, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Permission cancelled
                                        mPendingType = -1;
                                        mPendingIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio206398.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPendingType);
                                        break;
                                    }
                                    default: {
                                        mPendingType = -1;
                                        mPendingIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Permission cancelled
                                mPendingType = -1;
                                mPendingIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted, set the sound right away
            switch (type) {
                // Example: type 2 sets the row as the notification sound; any other type sets
                // nothing, and the pending values are still cleared.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mPendingType = -1;
            mPendingIndex = -1;
        }
    }

    /**
     * Despite its name, shows an alert dialog. OK and Cancel share one click listener, which tells
     * them apart by the button constant.
     */
    private void showToast(String reason,
                           DialogInterface.OnClickListener okListener,
                           DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(reason).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is matched by request code and uses the stored index. An empty grant array,
        // as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Use the stored params because they may have changed when requesting permissions
                    setAsSound(mPendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Use the stored params because they may have changed when requesting permissions
                    setAsSound(mPendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Use the stored params because they may have changed when requesting permissions
                    setAsSound(mPendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not, so a later result cannot
        // reuse a stale index.
        mPendingType = -1;
        mPendingIndex = -1;
    }

    /**
     * Shown when the system settings cannot be written. OK opens the system screen for this
     * package with request code 50; the chain goes on in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Store these values in case they are needed later
        mPendingType = type;
        mPendingIndex = index;

        String reason = getString(R.string.write_settings_permission_request);
        showToast(reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Permission cancelled
                                mPendingType = -1;
                                mPendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // It's ok to write system settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The data uri names this app's package so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                mPendingType = -1;
                                mPendingIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Permission cancelled
                        mPendingType = -1;
                        mPendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * May be called from a task callback on any thread. Fields are cleared at once so the fetch
     * counts as finished, and the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 downloadResult) {
        mInfoTask = null;
        mPendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // No result, or one equal by reference to TrackInfo2.empty(), shows only the
                    // item title with no stream status.
                    if (downloadResult == null || downloadResult == TrackInfo2.empty()) {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    } else {
                        // Example: title "Intro" and song "Live" give "Intro", two line
                        // separators, then "Live"; an empty song title leaves just "Intro".
                        String lineSep = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            mTrackInfoTitle = item.title + lineSep + lineSep +
                                    downloadResult.getSongTitle();
                        } else {
                            mTrackInfoTitle = item.title;
                        }
                        // Builds five lines: online when status is non-zero, otherwise offline,
                        // then current and unique listeners, peak, maximum and bitrate, each
                        // through its own string resource.
                        mTrackInfoShoutcast =
                                (downloadResult.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                downloadResult.currentListeners,
                                                downloadResult.uniqueListeners) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                                downloadResult.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners,
                                                downloadResult.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    mTrackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view; the OK and cancel
                    // listeners clear it again.
                    mShowingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Hooks of the track-info callbacks: drop the finished fetch, start the filled dialog
    // at the top, and nothing to prepare before it shows.
    void resetTrackInfo() {
        mInfoTask = null;
        mPendingItem = null;
    }

    void updateTrackInfoViews() {
        mTrackInfoScrollY = 0;
    }

    void prepareInfoDialog() {
    }

    /**
     * True for a non-null uri that differs from mLastBadHtml; while mLastBadHtml is null, any
     * non-null uri passes.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(mLastBadHtml));
    }

    /**
     * Managed dialogs are built once per id until removeDialog, so the info view stays in the
     * field and onPrepareDialog refreshes its text on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Closing the info dialog either way clears mShowingTrackInfo, so it is not shown
            // again after recreation.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final AlertDialog alertDialog = builder.setCancelable(true).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mShowingTrackInfo = false;
                    }
                }).create();
                dialog = alertDialog;
                break;
            // An indeterminate spinner while track info is fetched.
            case PROGRESS_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog, so the next showDialog
                // builds a new one; if no task is running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mInfoTask != null) {
                            mInfoTask.cancel(true);
                            mInfoTask = null;
                            mPendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the rows; for the progress dialog it
     * starts the fetch for mPendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The rows are filled only while mShowingTrackInfo is set and the view exists.
        if (id == TRACK_INFO_DIALOG) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView view = (TextView) mTrackInfoView.findViewById(
                        R.id.title_text);
                if (view != null) {
                    // A missing or empty title shows the no-title placeholder.
                    if (mTrackInfoTitle == null || mTrackInfoTitle.length() == 0) {
                        view.setText(getString(R.string.track_has_no_title));
                    } else {
                        view.setText(mTrackInfoTitle);
                    }
                }

                View textView;
                View buttonView;

                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider line and text are all visible when the value is non-empty, and all gone
                // otherwise.
                textView = mTrackInfoView.findViewById(
                        R.id.artist_heading);
                buttonView = mTrackInfoView.findViewById(
                        R.id.artist_line);
                view = (TextView) mTrackInfoView.findViewById(
                        R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(mTrackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                textView = mTrackInfoView.findViewById(
                        R.id.album_heading);
                buttonView = mTrackInfoView.findViewById(
                        R.id.album_line);
                view = (TextView) mTrackInfoView.findViewById(
                        R.id.album_text);
                if (mTrackInfoAlbum != null &&
                        mTrackInfoAlbum.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(mTrackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                textView = mTrackInfoView.findViewById(
                        R.id.year_heading);
                buttonView = mTrackInfoView.findViewById(
                        R.id.year_line);
                view = (TextView) mTrackInfoView.findViewById(
                        R.id.year_text);
                if (mTrackInfoYear != null &&
                        mTrackInfoYear.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(mTrackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                textView = mTrackInfoView.findViewById(
                        R.id.shoutcast_heading);
                buttonView = mTrackInfoView.findViewById(
                        R.id.shoutcast_line);
                view = (TextView) mTrackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null &&
                        mTrackInfoShoutcast.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(mTrackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                textView = mTrackInfoView.findViewById(
                        R.id.description_heading);
                buttonView = mTrackInfoView.findViewById(
                        R.id.description_line);
                view = (TextView) mTrackInfoView.findViewById(
                        R.id.description_text);
                if (mTrackInfoDescription != null &&
                        mTrackInfoDescription.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(mTrackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a post, so it takes effect after the new
                        // text has been laid out; 0 starts at the top.
                        final ScrollView summaryView = (ScrollView) mTrackInfoView.
                                findViewById(R.id.scrollview);
                        if (summaryView != null) {
                            // mTrackInfoScrollY is read when the post runs, not when it is queued.
                            summaryView.post(new Runnable() {
                                @Override
                                public void run() {
                                    summaryView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (buttonView != null) {
                        buttonView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Copied to a final local so the callbacks below keep this item even if mPendingItem
            // changes.
            final AudioItem item = mPendingItem;
            if (item != null) {
                // Live streams fetch their page with HtmlFetchTask unless the uri matches
                // mLastBadHtml, in which case the empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        // Remember the item in case of an orientation change
                        mPendingItem = item;
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // mInfoTask keeps the task so the dialog's cancel listener and onDestroy
                        // can stop it.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        mInfoTask = htmlTask;
                        htmlTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Remember the item in case of an orientation change
                    mPendingItem = item;
                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Bundled assets are opened from the assets folder and read with
                    // AssetInfoTask; any other uri is read by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        mInfoTask = task;
                        try {
                            String assetFile = item.uri;
                            String folderName = (mPlaylist != null) ? mPlaylist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + assetFile : assetFile;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is dropped and the empty
                            // info is posted, which also removes the progress dialog.
                            e.printStackTrace();
                            mInfoTask = null;
                            mPendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        mInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending item, the dialog is removed in a post, so the removal runs after
                // the current showDialog call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="StartActivity Methods">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If writing is now allowed
        // and a sound request is pending, the chain moves on to the storage permission; otherwise
        // the pending values are cleared.
        switch(requestCode) {
            case 50: // Modify System Settings
                if (canWriteSettings()) {
                    // Use the stored params because they may have changed when requesting permissions
                    if (mPendingType != -1 && mPendingIndex != -1) {
                        requestStoragePermission(mPendingType, mPendingIndex);
                    }
                } else {
                    mPendingType = -1;
                    mPendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Ringtone Methods">
    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Hands the row to SetRingtoneService along with the playlist folder and the RingtoneManager
     * type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem item = mPlaylist.isValidIndex(index) ?
                        mPlaylist.getItem(index) : null;
                if (item != null) {
                    // Live streams cannot become a sound, and a ringtone needs a phone radio; each
                    // case shows its own toast.
                    if (item.type.isLiveStream()) {
                        String reason = getString(R.string.unable_to_set_live_stream,
                                getTypeName(type));
                        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneService.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.folder);
                        ringtoneService.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // save failed
            String reason = getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type));
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; types other than alarm, notification and
     * ringtone throw IllegalArgumentException.
     */
    private String getTypeName(final int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then appends the uri when it
     * is shareable. Example: "Song", artist "X", year "2001" give "Song (X, 2001)".
     */
    private String getListeningToText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                shareText = item.title;
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }

                if (item.isUriShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                // Without a title, the uri alone is used; with neither, the inner text is empty.
                if (item.uri != null && item.uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string resource.
        return getString(R.string.listening_to, shareText);
    }
    // </editor-fold>

    // <editor-fold desc="Player Controls">

    @Override
    public void onClick(View v) {
        // Dispatches by view id; each control is a no-op when the service it needs is missing.
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or 0 with no playlist.
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startIndex = 0;

                Intent intent = new Intent(mAudioService.getPlayAction(),
                        null, this, mAudioService.getClass());
                intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getPauseAction(),
                        null, this, mAudioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getStopAction(),
                        null, this, mAudioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, prev and next go to it as intents; otherwise
            // only the local current index moves and the rows redraw.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(mAudioService.getPreviousAction(),
                        null, this, mAudioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(mAudioService.getNextAction(),
                        null, this, mAudioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    // </editor-fold>

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String alertInfo) {
        // Applies the mode to the service, the local playlist and the indicator, then stores its
        // name under REPEAT_MODE; menu entries pass null, so no toast is shown.
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save the new repeat mode for next time
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Empty or null text skips the toast.
        if (alertInfo != null && alertInfo.length() > 0) {
            showToast(alertInfo);
        }
    }

    /**
     * Applies the shuffle mode to the local and service playlists, redraws the indicator and
     * stores the mode under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String alertInfo) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            // SHUFFLE reorders the local list each time it is chosen; SEQUENTIAL only changes the
            // flag.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist serviceList = mAudioService != null ? mAudioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local list
                // or no local list exists. After onServiceConnected adopts the service list they
                // can be the same object, and then it is shuffled once.
                if (mPlaylist != null ? !serviceList.hasSameOrder(mPlaylist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save the new shuffle mode for next time
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (alertInfo != null && alertInfo.length() > 0) {
            showToast(alertInfo);
        }
    }

    /**
     * Reads the stored shuffle mode, with SEQUENTIAL as default; valueOf throws on a stored name
     * that is not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        // The fallback chain (playlist, then service, then SEQUENTIAL) applies only when no
        // preferences object is returned.
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored repeat mode the same way, with OFF as default, and falls back to the
     * playlist, then the service, then OFF only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // <editor-fold defaultstate="collapsed" desc="Utility Methods">

    // Start the 'Refresh' animation.
    private void startRefreshAnimation() {
        // With the menu item present, the progress view is shown on it right away; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (mRefreshItem != null) {
            MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_progress);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    // Stop the 'Refresh' animation
    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a spinner that was requested but not
        // yet shown is cancelled too.
        if (mRefreshItem != null) {
            MenuItemCompat.setActionView(mRefreshItem, null);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * Checks the cache entries of every playlist row against the files and the service's playback,
     * on a background thread, and reports whether anything changed so the list can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields with no null
         * check on it.
         */
        Audio206398 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean performedSync = false;
            // Nothing is checked without both a playlist and a bound cache service; the task then
            // returns false.
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                final boolean isCleanupEnabled = CacheSettings.isEnabled();
                final boolean isQueueEnabled = CacheSettings.isAutoResumeEnabled();
                if (activity.mAudioService != null) {
                    // When the service is on another playlist, an empty item stands in for the
                    // current track, so no row counts as the one playing.
                    boolean matchesState = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    AudioItem stateItem = !matchesState ? AudioItem.empty() :
                            activity.mAudioService.getCurrentItem();
                    AudioItem playlistItem;
                    final int count = activity.mPlaylist.size();
                    int i = 0;
                    // Checks isCancelled on each pass so onStop's cancel ends the loop early.
                    while (i < count && !isCancelled()) {
                        playlistItem = activity.mPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isSameItem = playlistItem.isSameTrack(stateItem);
                            if (activity.mCacheService.contains(url)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(url);
                                // An entry marked available stays so only when cache cleanup is
                                // enabled and its file exists at the service's path; otherwise it
                                // is marked unavailable.
                                if (cacheItem.available) {
                                    boolean found = isCleanupEnabled &&
                                            activity.mCacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(activity.mCacheService.getPath(url)).exists();
                                    if (!found) {
                                        activity.mCacheService.setAvailable(url, false);
                                        performedSync = true;
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries resume downloading when auto-resume is on, but
                                // only for downloadable tracks that are not live streams.
                                if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            activity.mCacheService.download(playlistItem.uri, false, false);
                                        }
                                    }
                                } else {
                                    // Entries still marked playing or streaming are stopped unless
                                    // they belong to the service's current track on this playlist.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!matchesState || !isSameItem) {
                                            activity.mCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            performedSync = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its status alone.
                            if (matchesState && isSameItem) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        performedSync = true;
                                    } else {
                                        activity.mCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        performedSync = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    performedSync = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without an audio service, only the file availability check runs.
                    AudioItem playlistItem;
                    final int count = activity.mPlaylist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        playlistItem = activity.mPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.mCacheService.contains(url)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(url);
                                if (cacheItem.available) {
                                    boolean found = isCleanupEnabled &&
                                            activity.mCacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(activity.mCacheService.getPath(url)).exists();
                                    if (!found) {
                                        activity.mCacheService.setAvailable(url, false);
                                        performedSync = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (activity.mPlaylist != null) {
                    AudioCacheService cacheService = activity.mCacheService;
                }
            }
            // True when any entry was changed, which onPostExecute uses to decide whether to
            // redraw.
            return performedSync;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only for a task that was not cancelled and actually changed an
            // entry.
            boolean performedSync = (Boolean)result;
            if (!isCancelled()) {
                if (performedSync) {
                    if (activity.mRecyclerView != null) {
                        RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Moves the service's current position and playback state onto a new playlist, then gives that
     * list to the service. Callers assign mPlaylist to playlist first, so both refer to the same
     * list.
     */
    private void syncPlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            // With no service list there is nothing to carry over, and the new playlist is given
            // to the service as it is.
            Playlist localList = mAudioService.getPlaylist();
            if (localList != null) {
                Playlist.prepare();
                // Lists that differ only in detail keep the service's position; a list with
                // another id makes the method return before setPlaylist, so the service keeps its
                // own playlist.
                if (!localList.isIdenticalTo(mPlaylist)) {
                    if (!localList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item; otherwise that item is searched for in the new list, first as
                    // an item, then by uri.
                    int index = localList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            localList.getItem(index),
                            mAudioService.getCurrentItem())) {
                        AudioItem item = mAudioService.getCurrentItem();
                        if (item != null) {
                            // Example: service item X at index -1 and X at row 5 of the new list,
                            // so the new current index is 5; no match leaves -1, which is not
                            // applied.
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Invalid indexes, -1 included, leave the new list's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so rows show it correctly.
                playlist.playbackState = mAudioService.getPlaybackState();
            }
            // startIndex is reset to 0 after every handoff, as in the other places that set a
            // playlist on the service.
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.action.LOAD",
                null, Audio206398.this, Audio206398_PlaylistManager.class);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206398_playlist.json");
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets the manager's static playlist to mPlaylist before starting the service, since the save
     * request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.action.SAVE",
                null, Audio206398.this, Audio206398_PlaylistManager.class);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME",
                "Audio206398_playlist.json");
        Audio206398_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service is playing this
     * activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag for another playlist counts as not playing here.
        playing = playing && isPlayingCurrentPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sequential mode restores the plain shuffle icon in the inactive color; shuffle mode keeps
     * the icon and tints it with the active color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    btn.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    btn.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon in the inactive color; ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the active
     * color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so the active color is
                    // the tint that remains.
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so rapid toggling replaces its text instead of queuing several
     * toasts; empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(time);
        }
    }

    /**
     * Also records the text in mStatusText, which onSaveInstanceState stores and onCreate puts
     * back.
     */
    private void setTrackTitle(String text) {
        mStatusText = text;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(text);
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears the cached reference.
     */
    private void updateSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // The seek bar is enabled only when the service is on this playlist; otherwise it is
            // disabled and left as it is.
            if (mAudioService != null && isPlayingCurrentPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    // The maximum is the service's duration, so progress values are in the same
                    // units as getPosition.
                    mSeekBar.setMax(mAudioService.getDuration());
                    if (mTrackTitleView == null) {
                        String nowPlayingText = mAudioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int pos = mAudioService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = mAudioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The one-second updater is scheduled only while the service is playing; the
                    // Playing broadcast calls this again to restart it.
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // A fresh listener is set on each call and replaces the last one.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // if the user swiped the slider, update the current position
                        if (fromUser && mAudioService != null) {
                            // Only user drags seek, and only while the service plays this
                            // playlist; the time label follows the drag either way.
                            if (isPlayingCurrentPlaylist()) {
                                mAudioService.seekTo(progress);
                            }
                            // Update the time field
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Brings the play and pause buttons in line with the service's current state.
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second. Each run shows the current position, or 0:00 when the position
            // is -1, and schedules the next run only while the service is still playing.
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int pos = mAudioService.getPosition();
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        String totalTime = TimeFormatter.format(pos);
                        setCurrentTimeText(totalTime);
                    } else {
                        mSeekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Toggles the current time view on and off while paused
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; the Preparing,
        // Playing and Stopped broadcasts stop the timer and leave the view visible.
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
                if (mBlinkOn) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkOn = !mBlinkOn ? true : false;
            }
        }
    });
    // </editor-fold>
}
