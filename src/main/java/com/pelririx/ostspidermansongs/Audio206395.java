/*
 * Shows one audio playlist with transport, shuffle and repeat controls, and leaves playback to
 * AudioService, which is bound in onStart and unbound in onStop. The list is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded and expanded by
 * Audio206395_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and then
 * refreshAdapter. Commands go to the service as startService intents that carry its own action
 * strings, and its state comes back through AudioServiceReceiver broadcasts and a one-second
 * seek-bar poll. Shuffle and repeat modes persist in shared preferences, and ringtone-type
 * requests pass write-settings and storage permission steps before SetRingtoneService receives the
 * track.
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
 * Acts as the click listener for every transport button and as both PlaylistAdapter callbacks.
 * refreshAdapter passes this activity three times to the adapter constructor: as the context, as
 * the row-click listener and as the context-menu listener. Row taps arrive in onTrackClicked and
 * long-press menus in onCreateTrackContextMenu, and both carry the adapter position, which is used
 * directly as the playlist index.
 */
public class Audio206395 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Created once in the static initializer and shared by every instance of this activity.
     * isParentReachable uses it to check this activity against the "material" parent name.
     */
    private static AndromoActivity.ActivityHelper sParentChecker;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getSourceId only while it is
     * still -1. The share actions later pass it to AppUtils.getAppName to build the fallback text
     * when no track text is available.
     */
    int themeColor;
    /**
     * Holds the last swatch colour that onToolbarSwatchReady received other than -1. That colour
     * is painted behind the music_controls layout.
     */
    private int toolbarSwatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu finds it, and also whenever
     * the refresh action is removed. showRefreshItem checks it and, while it is null, records the
     * request in progressStartPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu replays the request once the item is found. The flag is kept in the
     * saved state, so a spinner survives rotation while the playlist manager is still expanding.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
     * expandable playlist and is restored from saved state, so a recreated screen keeps the item
     * without recomputing expandability.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still point at the service until the next connection replaces it. Most callers check it for
     * null before use.
     */
    private AudioService audioService;
    /**
     * The playlist this screen lists. It is replaced by the service's own object when both
     * describe the same playlist, so the current index and shuffle order are then shared with the
     * service. It is also replaced whenever the playlist manager broadcasts a loaded or expanded
     * list.
     */
    private Playlist playlist;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause, that is,
     * while a configuration change is retaining this instance.
     */
    private boolean retainingInstance;
    /**
     * Last text shown in the track title view. setTitleText keeps it even when the view is
     * missing, so it survives in the saved state and is shown again on recreation. Several
     * branches compare it with the no_track string.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in each onStart, with STREAM as the value before the first
     * start.
     */
    private PlayerType playerMode;
    /**
     * True only when onCreate ran without saved state. onServiceConnected or refreshAdapter,
     * whichever runs with both a playlist and a service, uses it and clears it.
     */
    private boolean initialLoad;
    /**
     * True from the moment the filled track-info dialog (id 2) is shown until it is dismissed with
     * OK or cancelled. It is saved so the dialog can be prepared again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The content view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Vertical scroll offset of the track-info description. It is captured on save, restored in
     * onCreate, applied after layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the sections of dialog 2. showTrackInfo sets artist, album and
     * year to empty, so those sections are hidden unless saved state restores text for them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as a parcelable under
     * GettingTrackInfo, so a restored activity knows a fetch was running. onPrepareDialog(3) reads
     * it to choose and start the fetch task.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it, and a finished or failed fetch sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item URI by isDifferentFromLast; when they are equal, the live-stream HTML
     * fetch is skipped. The field is volatile, so a value written on another thread becomes
     * visible to the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Each receiver field is non-null only while that receiver is registered, from onStart to
     * onStop. The null test in onStart relies on this to avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Together with pendingPermissionArg, this holds an action waiting for permission: the code 1,
     * 2 or 3 for ringtone, notification or alarm, and the track index. -1 in both fields means
     * nothing is waiting.
     */
    private int pendingRequestCode;
    private int pendingPermissionArg;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing behind it.
     */
    private Toast toast;
    /**
     * accentColor tints the active controls and texts; secondaryColor tints the inactive shuffle
     * and repeat indicators. Both are recomputed by applyColors.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect.
     * bindingInProgress blocks a second bindService call. onStop clears both after it unbinds.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;
    /**
     * These flags gate the context-menu entries, and the share flag gates the toolbar share
     * action. The constructor sets all of them to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * These views are looked up lazily and cached. onStop nulls titleView and seekBar so that the
     * next refresh finds them again, and a null titleView also makes refreshSeekBar reload the
     * now-playing text.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility phase of the blinking time label. Each blink tick flips it.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the main thread where the activity is built.
     * showTrackInfo and the failure paths of onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask pendingRequest;

    /**
     * Receives the AudioService binding requested in onStart or playTrack, and reconciles the
     * local playlist with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder, so a service returning any other binder type
            // throws ClassCastException here.
            Audio206395.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // bindingInProgress is left set here. onStart checks serviceBound first, so it does
            // not bind again while connected, and onStop resets both flags together.
            Audio206395.this.serviceBound = true;
            // Runs now that audioService is available, so the seek bar, times, title and
            // play/pause buttons show the service's current state right after connecting.
            Audio206395.this.refreshSeekBar();
            // AudioServiceReceiver starts the blink only when a Paused broadcast arrives, so a
            // service that was already paused before this binding needs the blink started here.
            if (Audio206395.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio206395.this.blinkTask != null) {
                    Audio206395.this.blinkTask.start();
                }
            }
            // Three outcomes. If the service holds the same non-empty playlist, the screen adopts
            // the service's object. If it holds a different non-empty one, nothing is handed over
            // and that playlist keeps playing. If it holds none or an empty one, it receives the
            // local playlist.
            if (Audio206395.this.playlist != null && Audio206395.this.audioService != null) {
                final Playlist servicePlaylist = Audio206395.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio206395.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio206395.this.playlist = servicePlaylist;
                        // Every hand-over in this class resets startIndex to 0 and turns auto-play
                        // off, so the service waits for an explicit play intent with a track
                        // index.
                        Audio206395.this.audioService.startIndex = 0;
                        Audio206395.this.audioService.setAutoPlay(false);
                        // The cast assumes the adapter set by refreshAdapter. When no adapter
                        // exists yet, refreshAdapter will pass the adopted playlist once it runs.
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio206395.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio206395.this.audioService.setPlaylist(Audio206395.this.playlist);
                    Audio206395.this.audioService.startIndex = 0;
                    Audio206395.this.audioService.setAutoPlay(false);
                }
                // initialLoad is true only for a fresh creation without saved state and is cleared
                // right after use. Track 0 therefore auto-starts once, not after rotation or a
                // rebind, and under the same check as refreshAdapter. If the playlist is not ready
                // when the service connects, refreshAdapter does this start once it arrives.
                if (Audio206395.this.initialLoad) {
                    final boolean matches = Audio206395.this.playlist.isSamePlaylist(Audio206395.this.audioService.getPlaylist());
                    // Example: a stopped service, or a service paused on another playlist, starts
                    // track 0. A service paused on this playlist, or one that is playing, is left
                    // alone.
                    if (Audio206395.this.audioService.isStopped() || (Audio206395.this.audioService.isPaused() && !matches)) {
                        Audio206395.this.playTrack(0);
                    }
                    Audio206395.this.initialLoad = false;
                }
            }
            // Icons follow the modes stored in preferences, not the service's values.
            // getPlaylistMode and getRepeatMode read preferences first.
            Audio206395.this.updateShuffleIcon(Audio206395.this.getPlaylistMode());
            Audio206395.this.updateRepeatIcon(Audio206395.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, so code that checks just
            // audioService for null still treats the service as present.
            Audio206395.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Same binder convention as the player connection. Once connected, the cache data file
            // name is queued on the service.
            Audio206395.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio206395.this.cacheBound = true;
            Audio206395.this.cacheService.queueItem("Audio206395_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio206395.this.cacheBound = false;
            // pendingRequest is dropped along with the connection.
            Audio206395.this.pendingRequest = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so nothing blinks until a
            // time has been shown at least once.
            if (Audio206395.this.currentTimeView != null) {
                if (Audio206395.this.blinkOn) {
                    // INVISIBLE keeps the label's space, so neighbouring controls do not shift
                    // while it blinks.
                    Audio206395.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio206395.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates the two visibility states on consecutive
                // runs.
                Audio206395.this.blinkOn = !Audio206395.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second while it plays. It stops rescheduling as soon as
     * isPlaying is false, and refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio206395.this.audioService != null) {
                if (Audio206395.this.seekBar != null) {
                    final int position = Audio206395.this.audioService.getPosition();
                    // -1 is the service's value for no position. The bar still receives it, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio206395.this.seekBar.setProgress(position);
                        Audio206395.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio206395.this.seekBar.setProgress(position);
                        Audio206395.this.setCurrentTimeText("0:00");
                    }
                    // Posting on the seek bar ties the next tick to that view, so the poll
                    // continues only while this bar is the one kept in the field.
                    if (Audio206395.this.audioService.isPlaying()) {
                        Audio206395.this.seekBar.postDelayed(Audio206395.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the "material" parent of this activity can be reached.
        return sParentChecker.isReachable(this, "material");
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
        // Candidate parent activity class names come from a string-array resource rather than
        // code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource the toolbar title uses.
        return this.getString(R.string.Audio206395_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, the layout in which onCreate looks up the controls stub, the
        // recycler, the seek bar and the ad container.
        this.setContentView(R.layout.audio_main);
    }

    public Audio206395() {
        // -1 is the "not set" value for themeColor, the pending permission pair and
        // displayRotation. Each is tested against -1 before use.
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingPermissionArg = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        // The no-argument Handler binds to the looper of the constructing thread, which for an
        // activity is the main thread.
        this.handler = new Handler();
        this.displayRotation = -1;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio206395_activity_title);
        // The controls are inflated from a ViewStub, so the transport buttons exist only after
        // this block. If the stub is absent, the lookups below return null and each one is
        // null-checked.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            // An inflation that yields no view hides the stub instead of leaving an empty
            // placeholder.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The fields are filled only while still null, so a reference cached earlier is kept. Each
        // listener is set only when its view exists in the inflated layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which lets it skip a full relayout when rows change.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeColor is resolved only while it still holds the -1 value from the constructor.
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getSourceId(this);
        }
        // trackInfoPending is true when a track-info dialog was open, or its data was still being
        // fetched, when state was saved. It selects a zero maximum age for the playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings here must match those written in onSaveInstanceState exactly,
            // including LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was in flight when the state was saved. The fetch
            // itself is not restored, but a pending or visible dialog changes the load age below.
            trackInfoPending = (this.pendingItem != null) || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text right away, before the service connects and refreshSeekBar
            // can supply a newer one.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // Saved state means recreation, so auto-start is suppressed after a rotation even if the
        // service is stopped.
        this.initialLoad = (savedInstanceState == null);
        // When the manager is already loading or expanding for this screen, no new request is
        // made; its result arrives at PlaylistManagerReceiver once onStart has registered it.
        if (!Audio206395_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio206395_track_types, R.array.Audio206395_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisecs;
                // Normally a saved playlist file up to 86400000 ms (24 hours) old is accepted.
                // With a zero age, the file of any positive age fails the test, and
                // PLAYLIST_NOT_LOADED makes the receiver start a fresh expansion.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAgeMillisecs = 86400000L;
                }
                else {
                    maxAgeMillisecs = 0L;
                }
                this.loadPlaylist(maxAgeMillisecs);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same playlist id is given to the manager in expandPlaylist, so fixed and
                // expanded lists share one identity.
                builder.playlistId = "Audio206395/playlist_671527_645423_206395";
                // addTracks returns the builder that the remaining fields are set on. Shuffle and
                // repeat come from preferences so a rebuilt list keeps the user's modes.
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio206395_track_files, R.array.Audio206395_track_titles, R.array.Audio206395_track_descriptions, R.array.Audio206395_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlaylistMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                // The adapter is filled immediately. If the service is not connected yet, the
                // auto-start waits for onServiceConnected.
                this.refreshAdapter();
            }
        }
        else {
            // With saved state the restored flags are kept; on a fresh start while the manager is
            // busy, expandability is computed again from the same resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio206395_track_types, R.array.Audio206395_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the refresh spinner during an expansion started elsewhere. Before the menu
            // exists, this only sets progressStartPending.
            if (Audio206395_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // The volume keys change music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is read once here and stored in displayRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to derive the colours from the toolbar theme instead of using a
        // given accent.
        this.applyColors(-1);
    }

    /**
     * Computes the accent and inactive colours and tints the transport controls. It runs from
     * onCreate with -1 and again from onToolbarSwatchReady with the swatch's accent.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            // A resolved id of 0 means the theme has no toolbar_theme attribute. accentColor then
            // keeps its previous value, which at first is the constructor's.
            final int resolveAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveAttr));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        // The inactive colour defaults to the accent colour and is replaced by the theme's
        // inactive variant of it when toolbar_theme resolves.
        this.secondaryColor = this.accentColor;
        final int resolveAttr2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolveAttr2 != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resolveAttr2), this.accentColor);
        }
        // Casting to ImageView covers the ImageButton controls, since ImageButton extends
        // ImageView.
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * A swatch of -1 means none was found, and the controls background is left as it is.
     * accentColor is forwarded to applyColors with the same -1 meaning.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int accentColor) {
        // Only a real swatch repaints the controls background; the colours are reapplied in either
        // case.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyColors(accentColor);
    }

    /**
     * Returns "audio_event". The callers in this class discard the returned value.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * bindingInProgress blocks a second bindService between this call and onServiceConnected.
     * BIND_AUTO_CREATE makes binding create the service if needed. Each receiver is
     * registered only while its field is null, and onStop unregisters and nulls it, so it is
     * registered once per visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start, so a preference change takes effect when the
        // screen returns.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // The START action intent also serves as the bind intent. BIND_AUTO_CREATE creates the
            // service when it is not running yet.
            final Intent intent = new Intent("com.pelririx.ostspidermansongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The intent filter must list every action the receiver tests for. Its DEFAULT
            // category means only broadcasts carrying that category match.
            final IntentFilter intentFilter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Runs before any new connection. Until then it works from whatever audioService holds,
        // and with no service it disables the seek bar.
        this.refreshSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. An EXPANDED status triggers another
        // expansion, and a SAVED status reloads the saved file with the 24-hour age limit.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio206395_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Saves the scroll position, current track and playback state on each pause, so
        // refreshAdapter can scroll back to the saved row later.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, so a
        // running job is not overlapped.
        if (this.playlistExpandable && !Audio206395_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A running cache sync is cancelled; its loops check isCancelled between items.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens only when connected. Clearing both flags lets the next onStart bind
        // again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        // Each receiver is unregistered and its field nulled, so onStart registers a fresh one.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These cached views are dropped so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        // Stops the refresh spinner and clears any pending spinner request.
        this.updateRefreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished info fetch is cancelled so it cannot report into a destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when present, so a restored bundle returns null for
        // GettingTrackInfo when no fetch was running.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is visible; otherwise the key is
        // absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Starts the manager's EXPAND action for this playlist's resource arrays with
     * SAVE_AFTER_EXPANDING set, and shows the refresh spinner. The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio206395_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio206395/playlist_671527_645423_206395";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The manager takes its starting playlist from this static slot, so it must be set before
        // startService. The built list carries the id and modes but no tracks.
        Audio206395_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206395_track_files);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206395_track_titles);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206395_track_descriptions);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206395_track_types);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206395_playlist.json");
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Puts the current playlist into the RecyclerView, scrolls to the saved row and performs the
     * one-time auto-start when the service is already connected.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            // The first call creates the adapter and later calls swap its playlist, so the
            // RecyclerView keeps one adapter instance.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio206395));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is private to this activity class, separate from the shared
            // AudioActivity preferences used for the modes.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same start rule as onServiceConnected, so whichever of the two has both playlist and
            // service first does the single auto-start.
            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
                this.initialLoad = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrack(position);
            // The analytics helpers are called here but their results are not used.
            getEventPrefix();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor, then hands the playlist to the service and sends a play intent
     * for that index. The cursor moves even when the adapter has no item there or no service is
     * known.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at the index and a service reference
        // exists.
        if ((adapter != null ? adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The action string comes from the service, and the intent targets the service's own
            // class.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Nulling titleView makes the next refreshSeekBar fetch the new now-playing text.
            this.titleView = null;
            // Without a connection the same intent is also used to bind, so the new service
            // reaches onServiceConnected.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshSeekBar();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the stored
     * preference. The toast appears only when the message is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode reads the new value at
                // once.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Updates shuffle mode in the local playlist and the service's, then the icon and preference.
     * Switching to SHUFFLE reorders the local list first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean noLocalPlaylist = true;
                if (this.playlist != null) {
                    noLocalPlaylist = false;
                }
                // The service list is reshuffled only when its order differs from the local one.
                // If the service holds the same object as this.playlist, it was just shuffled
                // above, hasSameOrder matches, and it is not reshuffled again.
                if (noLocalPlaylist || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF. An unknown stored name makes valueOf throw
     * IllegalArgumentException. The playlist and service fallbacks apply only when preferences are
     * unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved. With no such row, NO_POSITION becomes row 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Playback state and current track are saved beside the list position
                        // whenever a playlist exists.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        // Share and refresh are inflated first and then removed when their flags are off, so the
        // menu resource holds every item.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar instead of in the overflow.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // Keeps the refresh item for expandable playlists and replays a spinner request made
        // before the menu existed.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry matching the stored shuffle mode; any mode other than
                // SEQUENTIAL checks the "on" entry.
                final MenuItem checkedShuffleItem = subMenu.findItem((this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                int itemId;
                // Unknown repeat values fall back to checking the "off" entry.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = subMenu2.findItem(itemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // Share text comes from the service's current track when it has one. Otherwise it
                // comes from the local current item, and if that is empty too, a generic line
                // naming the app is used.
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    // The now-playing text is used only when it is non-empty and is not the
                    // no_track placeholder.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    // The URI is appended, after a space, only for items that allow sharing it.
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                final String shareText = listeningText.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor))
                        : listeningText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle and unavailable repeat choices return false, so the base class also sees
            // them in the final line.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat modes change only when a playlist exists; without one the choice falls
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items reach the base class, which handles those it knows, such as navigation.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist is this one. Controls and
        // broadcasts use it to decide whether service state concerns this screen.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        // A position outside the playlist produces an empty context menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The group id selects the action and the item id carries the track position,
                // which onContextItemSelected reads back with getItemId.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that isPhoneDevice accepts.
            if (this.ringtoneMenuEnabled && this.isPhoneDevice()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        // An item id of -1 carries no track position and goes straight to the base class.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a system sound. When the system lets this app write settings,
                // the flow goes on to the storage permission; otherwise the user is first sent to
                // the write-settings screen.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(3, itemId);
                    }
                    break;
                }
                // Sharing a single row builds text with buildListeningText. A missing item or
                // playlist shows an error toast instead of starting a share.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String listeningText = this.buildListeningText(item);
                                if (listeningText.length() == 0) {
                                    listeningText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                        break;
                    }
                    break;
                }
                // Remembers the item and shows dialog 3. Its onPrepareDialog starts the matching
                // fetch task.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                        break;
                    }
                    break;
                }
                // Groups 11 and 12 download a downloadable, non-live item, either through the
                // bound cache service or by a DOWNLOAD intent. They differ only in the auto-play
                // flag passed along.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent2 = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", item.uri);
                                intent2.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", true);
                                this.startService(intent2);
                            }
                            getEventPrefix();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                            }
                            else {
                                final Intent intent3 = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", item.uri);
                                intent3.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
                                this.startService(intent3);
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                        break;
                    }
                    break;
                }
                // Groups 14 and 15 both simply play the chosen track.
                case 14: {
                    this.playTrack(itemId);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause here, and stop in group 17, act only when the service plays this playlist
                // and the index is its current one.
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean b2 = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            b2 = true;
                        }
                        if (b2) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean b3 = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            b3 = true;
                        }
                        if (b3) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Restarts the chosen track from 0 if it is the one playing, and resets the
                // cache's saved progress for its URI. Rows are refreshed only when something was
                // reset.
                case 18: {
                    boolean b4 = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            b4 = true;
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                b4 = true;
                            }
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            b4 = true;
                        }
                        if (b4) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                // Deletes the cached file for the item, directly through the bound cache service
                // or through a DELETE intent when not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                final Intent intent4 = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", item.uri);
                                this.startService(intent4);
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Every listed group reports handled, even when its guards did nothing.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Stores the waiting action (1, 2 or 3) and track index, then asks for storage access. When
     * access is already granted, the action runs at once
     * and the pending pair is cleared. The action code doubles as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void requestStoragePermissionFor(final int pendingRequestCode, final int pendingPermissionArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPermissionArg = pendingPermissionArg;
        // A denied permission shows the rationale dialog first when the system asks for one. The
        // request code is the action code, so onRequestPermissionsResult can tell which sound type
        // to set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer other than the two buttons, and cancelling, clears the
                        // pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio206395.this.pendingRequestCode = -1;
                                Audio206395.this.pendingPermissionArg = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio206395.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Audio206395.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio206395.this.pendingRequestCode = -1;
                                Audio206395.this.pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio206395.this.pendingRequestCode = -1;
                        Audio206395.this.pendingPermissionArg = -1;
                    }
                });
            }
            else {
                // Without a rationale, the permission is requested straight away.
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingRequestCode);
            }
        }
        else {
            // Action 3 maps to TYPE_ALARM. These three types are the ones getTypeLabel accepts.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The pair is cleared only on this immediate path. The request paths keep it until
            // onRequestPermissionsResult reads the track index.
            this.pendingRequestCode = -1;
            this.pendingPermissionArg = -1;
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // by back or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Runs the stored action when the first grant result is granted. An empty grantResults array,
     * as after an interrupted request, counts as refusal. The pending pair is cleared afterwards
     * in every branch.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionArg = -1;
    }

    /**
     * Stores the waiting action, then asks the user to allow writing settings. The positive button
     * opens the system screen for this package with request code 50, which onActivityResult checks
     * for.
     */
    private void requestWriteSettingsFor(final int pendingRequestCode, final int pendingPermissionArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPermissionArg = pendingPermissionArg;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio206395.this.pendingRequestCode = -1;
                        Audio206395.this.pendingPermissionArg = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
                        Audio206395.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio206395.this.pendingRequestCode = -1;
                        Audio206395.this.pendingPermissionArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio206395.this.pendingRequestCode = -1;
                Audio206395.this.pendingPermissionArg = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so the check passes.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Receives a fetch result and posts the dialog work to the handler, so the views are touched
     * on the main thread. The pending task and item are cleared at once.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the result dialog opens.
                    Audio206395.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // The empty marker is compared by identity. Example: an item titled Station
                    // with song title Song gives "Station", two line breaks, then "Song".
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        if (trackInfo2.getSongTitle().length() > 0) {
                            Audio206395.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle();
                        }
                        else {
                            Audio206395.this.trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum listeners and bitrate. A status of 0 counts as
                        // offline.
                        Audio206395.this.trackInfoShoutcast = new StringBuilder()
                                .append((trackInfo2.status != 0) ? Audio206395.this.getString(R.string.metadata_status_online) : Audio206395.this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                                .append(Audio206395.this.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners)).append(lineSeparator)
                                .append(Audio206395.this.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners)).append(lineSeparator)
                                .append(Audio206395.this.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners)).append(lineSeparator)
                                .append(Audio206395.this.getString(R.string.metadata_bitrate, trackInfo2.bitrate)).toString();
                    }
                    else {
                        Audio206395.this.trackInfoTitle = audioItem.title;
                        Audio206395.this.trackInfoShoutcast = "";
                    }
                    Audio206395.this.trackInfoArtist = "";
                    Audio206395.this.trackInfoAlbum = "";
                    Audio206395.this.trackInfoYear = "";
                    Audio206395.this.trackInfoDescription = audioItem.description;
                    Audio206395.this.trackInfoScrollY = 0;
                    Audio206395.this.showingTrackInfo = true;
                    Audio206395.this.showDialog(2);
                    // The result of this comparison is not used here.
                    Audio206395.this.isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

    // Hooks of the track-info callbacks: drop the finished fetch, start the filled dialog
    // at the top, and nothing to prepare before it shows.
    void resetTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    void prepareInfoDialog() {
    }

    private boolean isDifferentFromLast(final String url) {
        // Example: URI "a" with no stored value gives true. URI "a" equal to the stored value
        // gives false, and a null URI gives false.
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState look
                // up its children later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio206395.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio206395.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and forgets it. removeDialog makes
                        // the next showDialog(3) build a new progress dialog.
                        if (Audio206395.this.pendingTask != null) {
                            Audio206395.this.pendingTask.cancel(true);
                            Audio206395.this.pendingTask = null;
                            Audio206395.this.pendingItem = null;
                            Audio206395.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * For dialog 2, each section is shown only when its text is non-empty. Empty sections are
     * GONE, so they take no space. The description's scroll offset is applied in a post, after
     * layout, when the content height is known.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true, so a stale dialog is not
        // refilled after it was closed.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        // A missing or empty title shows the track_has_no_title placeholder.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting lets the ScrollView lay out the new text before the offset
                            // is applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio206395.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams fetch station HTML unless the URI matches the stored value, in
                // which case empty info is shown at once.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isDifferentFromLast(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final DownloadCallbacks.DownloadListener htmlCallback = new Audio206395_StreamInfoListener(this, pendingItem);
                        final HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
                        this.pendingTask = htmlTask;
                        htmlTask.execute(new String[] {
                                pendingItem.uri
                        });
                    }
                    else {
                        this.showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    final InfoCallback trackInfoCallback = new Audio206395_TrackInfoCallback(this, pendingItem);
                    // Bundled assets are opened as file descriptors; any other item is probed by a
                    // StreamInfoTask on its URI.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        this.pendingTask = assetTask;
                        try {
                            final String url = pendingItem.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Example: folder "audio" and URI "t1.mp3" give "audio/t1.mp3". A null
                            // or empty folder leaves "t1.mp3".
                            String assetPath = url;
                            if (folder != null) {
                                assetPath = url;
                                if (!"".equals(folder)) {
                                    assetPath = folder + "/" + url;
                                }
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    this.getAssets().openFd(assetPath)
                            });
                        }
                        catch (IOException ex) {
                            // A missing asset clears the fetch state and still shows the basic
                            // details through a posted task. The local pendingItem keeps the item
                            // after the field is cleared.
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio206395_ShowBasicTrackInfo(this, pendingItem));
                            }
                        }
                    }
                    else {
                        final StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[] {
                                pendingItem.uri
                        });
                    }
                }
            }
            else if (this.handler != null) {
                // With no item to look up, a failure report is posted instead.
                this.handler.post(new Audio206395_ReportTrackInfoFailure(this));
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The result code is not used; whether settings may now be written is checked again
        // directly.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionArg != -1) {
                    // When permission was granted, the stored action continues into the storage
                    // permission step.
                    this.requestStoragePermissionFor(this.pendingRequestCode, this.pendingPermissionArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is a RingtoneManager type. External storage must be mounted.
     * Live streams are refused, as is a ringtone on a device without telephony. Otherwise
     * the item and its playlist folder go to SetRingtoneService.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range index is treated as a missing item and shows the selection error
                // toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent along with the item, so the service can
                        // locate a bundled file.
                        intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Builds the share line for one item: title, details in parentheses, shareable URI, all
     * wrapped in the listening_to string. Example with artist A, album B and year Y: "Song (A, B,
     * Y)". Year only gives "Song (Y)", and album with year gives "Song (B, Y)".
     */
    private String buildListeningText(final AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackText = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final int hasArtist = (artist != null && artist.length() > 0) ? 1 : 0;
                final int hasAlbum = (album != null && album.length() > 0) ? 1 : 0;
                final int hasYear = (year != null && year.length() > 0) ? 1 : 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String withDetails = trackText + " (";
                    if (hasArtist != 0) {
                        String withArtist;
                        if (hasAlbum != 0) {
                            withArtist = withDetails + artist + ", " + album;
                        }
                        else {
                            withArtist = withDetails + artist;
                        }
                        trackText = withArtist;
                        if (hasYear != 0) {
                            trackText = withArtist + ", " + year;
                        }
                    }
                    else if (hasAlbum != 0) {
                        withDetails += album;
                        if (hasYear != 0) {
                            trackText = withDetails + ", " + year;
                        }
                        else {
                            trackText = withDetails;
                        }
                    }
                    else {
                        trackText = withDetails;
                        if (hasYear != 0) {
                            trackText = withDetails + year;
                        }
                    }
                    trackText += ")";
                }
                if (audioItem.isUriShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            }
            else {
                // With no title, the URI alone is used; a null or empty URI leaves the text empty.
                final String url = audioItem.uri;
                trackText = "";
                if (url != null) {
                    trackText = "";
                    if (url.length() > 0) {
                        trackText = audioItem.uri;
                    }
                }
            }
        }
        // A null item still produces the listening_to wrapper around an empty string.
        return this.getString(R.string.listening_to, trackText);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the local playlist to the service, so pressing play
                    // switches the service to this list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The index is 0 without a local playlist; otherwise it is the playlist's
                    // current index.
                    int currentIndex = 0;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // only the local cursor moves, with no playback, and the rows are redrawn to show
                // it.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL switches back to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a
                // toast naming the new mode.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    private void showRefreshItem() {
        if (this.refreshItem != null) {
            // Replaces the refresh icon with a progress view. Without the item, the request waits
            // in progressStartPending.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressStartPending = false;
        }
        else {
            this.progressStartPending = true;
        }
    }

    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            // Restores the normal icon and drops any waiting spinner request.
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressStartPending = false;
    }

    /**
     * Synchronises the seek bar, times, title and buttons with the service. The bar is enabled
     * only while the service plays this playlist.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The maximum is the duration, so progress is measured in the same units as
                    // the position.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is reloaded only when titleView was reset, which playTrack and
                    // onStop do.
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Restarts the once-per-second poll for as long as playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh, so the latest one checks the current
                // service state.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only within this playlist. The label follows
                        // the thumb either way.
                        if (fromUser && Audio206395.this.audioService != null) {
                            if (Audio206395.this.isPlayingCurrentPlaylist()) {
                                Audio206395.this.audioService.seekTo(progress);
                            }
                            Audio206395.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Without a matching service the bar is disabled but keeps its last progress.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to read Audio206395_playlist.json if the file is no older than maxAgeMillisecs.
     * Results arrive through PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.action.LOAD", null, this, Audio206395_PlaylistManager.class);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206395_playlist.json");
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void savePlaylist() {
        // The SAVE action takes the list from the manager's static slot, which is filled right
        // before the start.
        final Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.action.SAVE", null, this, Audio206395_PlaylistManager.class);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206395_playlist.json");
        Audio206395_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Aligns the given playlist with the one the service is playing and hands it to the service.
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any comparison.
                Playlist.prepare();
                // An identical list needs no realignment. A different playlist ends the method
                // before the service receives anything.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while its item matches the one playing.
                    // Otherwise the playing item is searched for in the new list, first by item
                    // and then by URI; -1 if not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new list's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so its rows display it.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only when the service plays this playlist; otherwise play is shown, even
        // if another list is playing.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps the current drawable and only switches the tint to the accent
                // colour.
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK switches to its own drawable. ALL_TRACKS keeps the plain repeat
                // drawable but uses the accent tint, which sets it apart from OFF.
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing. The toast is created once, on first use, and reused
        // afterwards.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            // The view is found on first use and cached, and the text is set only when it exists.
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTitleText(final String text) {
        // statusText is updated before the view is checked, so the saved state gets the text even
        // without a view.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    static {
        // The static initializer creates the helper before any instance exists.
        Audio206395.sParentChecker = new AndromoActivity.ActivityHelper();
    }

    /**
     * Reconciles the cache entries for every playlist item on a background thread and returns
     * whether anything changed. onPostExecute redraws the rows only for a true result.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio206395 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // When CacheSettings.isEnabled() is false, exists stays false, so each entry
                // marked available is marked unavailable.
                final boolean deleteStale = CacheSettings.isEnabled();
                final boolean resumeQueued = CacheSettings.isAutoResumeEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise AudioItem.empty() stands in, which no item matches.
                    final AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !this.isCancelled(); ++n) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameAs = item.isSameTrack(current);
                            if (this.activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.available) {
                                    boolean exists = false;
                                    if (deleteStale && this.activity.cacheService != null && url != null && url.length() > 0) {
                                        exists = new File(this.activity.cacheService.getPath(url)).exists();
                                    }
                                    if (!exists) {
                                        this.activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading when auto-resume is on.
                                // Entries still marked playing or streaming that are not the
                                // current track become STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameAs)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (matches && sameAs) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only file availability is checked.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).available) {
                                boolean exists = false;
                                if (deleteStale && this.activity.cacheService != null && url != null && url.length() > 0) {
                                    exists = new File(this.activity.cacheService.getPath(url)).exists();
                                }
                                if (!exists) {
                                    this.activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            // A cancelled task or an unchanged result leaves the rows as they are.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another list's
            // events do not touch this screen.
            if (Audio206395.this.isPlayingCurrentPlaylist()) {
                if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE"));
                    intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                    switch (playbackState) {
                        // Playing refreshes the bar and restarts the poll, then shows pause and
                        // stops the blink with the label visible.
                        case Playing: {
                            Audio206395.this.refreshSeekBar();
                            Audio206395.this.updatePlayPauseButtons(true);
                            if (Audio206395.this.blinkTask != null && Audio206395.this.currentTimeView != null) {
                                Audio206395.this.blinkTask.stop();
                                Audio206395.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            Audio206395.this.updatePlayPauseButtons(false);
                            if (Audio206395.this.blinkTask != null) {
                                Audio206395.this.blinkTask.start();
                            }
                            break;
                        }
                        // Stopped zeroes the bar and time, shows play and stops the blink. The
                        // title is cleared unless it already shows no_track.
                        case Stopped: {
                            if (Audio206395.this.seekBar == null) {
                                Audio206395.this.seekBar = (SeekBar)Audio206395.this.findViewById(R.id.seekbar);
                            }
                            if (Audio206395.this.seekBar != null) {
                                Audio206395.this.seekBar.setProgress(0);
                            }
                            Audio206395.this.setCurrentTimeText("0:00");
                            Audio206395.this.updatePlayPauseButtons(false);
                            if (Audio206395.this.blinkTask != null && Audio206395.this.currentTimeView != null) {
                                Audio206395.this.blinkTask.stop();
                                Audio206395.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio206395.this.statusText != null && !Audio206395.this.statusText.equals(Audio206395.this.getString(R.string.no_track))) {
                                Audio206395.this.setTitleText("");
                                break;
                            }
                            break;
                        }
                        // Preparing shows the coming track's text and pause, and zeroes the
                        // progress.
                        case Preparing: {
                            if (Audio206395.this.audioService != null) {
                                Audio206395.this.setTitleText(Audio206395.this.audioService.getNowPlayingText());
                            }
                            Audio206395.this.updatePlayPauseButtons(true);
                            if (Audio206395.this.blinkTask != null && Audio206395.this.currentTimeView != null) {
                                Audio206395.this.blinkTask.stop();
                                Audio206395.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio206395.this.seekBar != null) {
                                Audio206395.this.seekBar.setProgress(0);
                            }
                            Audio206395.this.setCurrentTimeText("0:00");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so the current-row display
                    // follows.
                    final RecyclerView.Adapter adapter = Audio206395.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio206395.this.seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        final int position = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
                        Audio206395.this.seekBar.setProgress(position);
                        Audio206395.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. With the service stopped and a title other than
                    // no_track showing, the new text is replaced by an empty title.
                    if (text == null || text.length() == 0) {
                        text = Audio206395.this.getString(R.string.no_track);
                    }
                    else if (Audio206395.this.audioService != null && Audio206395.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio206395.this.statusText != null && !Audio206395.this.statusText.equals(Audio206395.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    Audio206395.this.setTitleText(text);
                }
                else {
                    // Track changes need no work here; state and text broadcasts cover them.
                    if ("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
                        // Playback errors replace the title with the service's message.
                        if (errorMessage != null) {
                            Audio206395.this.setTitleText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else {
                "com.pelririx.ostspidermansongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one, keeps
     * the stored modes and is synchronised with the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean pushToService = true;
            final String action = intent.getAction();
            if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pushToService is worked out before this.playlist is replaced below, so it compares
                // the service's playlist with the old local one. It stays true only when the service
                // is bound and holds no playlist or one matching the old list. Only then is the
                // new list pushed to the service further down.
                if (Audio206395.this.audioService == null || (Audio206395.this.audioService.getPlaylist() != null && !Audio206395.this.audioService.getPlaylist().isSamePlaylist(Audio206395.this.playlist))) {
                    pushToService = false;
                }
                // The stored modes override those the manager stored in the list.
                final Playlist.RepeatMode repeatMode = Audio206395.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio206395.this.getPlaylistMode();
                final Playlist currentPlaylist = Audio206395_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    (Audio206395.this.playlist = currentPlaylist).repeatMode = repeatMode;
                    Audio206395.this.playlist.shuffleMode = playlistMode;
                    Audio206395.this.syncServicePlaylist(Audio206395.this.playlist);
                    Audio206395.this.refreshAdapter();
                    Audio206395.this.updateShuffleIcon(Audio206395.this.getPlaylistMode());
                    Audio206395.this.updateRepeatIcon(Audio206395.this.getRepeatMode());
                    // A freshly loaded list is saved again right away.
                    Audio206395.this.savePlaylist();
                    if (pushToService) {
                        // audioService is not null here, because pushToService is set to false
                        // whenever it is null.
                        Audio206395.this.audioService.setPlaylist(Audio206395.this.playlist);
                        Audio206395.this.audioService.startIndex = 0;
                    }
                    // Pushing the list can change isPlayingCurrentPlaylist, so the bar and blink
                    // are refreshed afterwards.
                    Audio206395.this.refreshSeekBar();
                    if (Audio206395.this.audioService != null && Audio206395.this.isPlayingCurrentPlaylist() && Audio206395.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio206395.this.blinkTask != null) {
                        Audio206395.this.blinkTask.start();
                    }
                }
            }
            else if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file was usable, the list is expanded from resources instead.
                Audio206395.this.expandPlaylist();
            }
            else if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, without saving, because the expansion was
                // started with SAVE_AFTER_EXPANDING. The spinner stops even when no playlist came
                // back.
                if (Audio206395.this.audioService == null || (Audio206395.this.audioService.getPlaylist() != null && !Audio206395.this.audioService.getPlaylist().isSamePlaylist(Audio206395.this.playlist))) {
                    pushToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio206395.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio206395.this.getPlaylistMode();
                final Playlist currentPlaylist = Audio206395_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    (Audio206395.this.playlist = currentPlaylist).repeatMode = repeatMode;
                    Audio206395.this.playlist.shuffleMode = playlistMode;
                    Audio206395.this.syncServicePlaylist(Audio206395.this.playlist);
                    Audio206395.this.refreshAdapter();
                    Audio206395.this.updateShuffleIcon(Audio206395.this.getPlaylistMode());
                    Audio206395.this.updateRepeatIcon(Audio206395.this.getRepeatMode());
                    if (pushToService) {
                        Audio206395.this.audioService.setPlaylist(Audio206395.this.playlist);
                        Audio206395.this.audioService.startIndex = 0;
                    }
                }
                Audio206395.this.updateRefreshItem();
            }
            else if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error stops the spinner; other statuses are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio206395.this.updateRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
