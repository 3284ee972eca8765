/*
 * Shows one audio playlist with player controls and drives a bound AudioService through start
 * intents, updating its views from the service's broadcasts. The playlist is built directly from
 * resource arrays or, when those arrays call for expansion, requested from
 * Audio206397_PlaylistManager, whose load, expand and save results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so these steps pair up for each visible period. When the
 * service connects, its playlist and the activity's are reconciled, and the shuffle and repeat
 * modes kept in shared preferences are applied to the icons. Track context menus lead to ringtone
 * setting through permission steps, sharing, cache actions, or a track info dialog filled by
 * background fetch tasks.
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

import com.pelririx.ostspidermansongs.AudioService.PlaybackState;
import com.pelririx.ostspidermansongs.CacheItem.CacheState;
import com.pelririx.ostspidermansongs.Playlist.RepeatMode;
import com.pelririx.ostspidermansongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons, and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates in refreshPlaylistAdapter, which passes this activity
 * in for both roles.
 */
public class Audio206397 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Delegates to the static helper shared by all instances, passing the "material" key.
	 */
	protected boolean isParentReachable() {
		return sParentHelper.isReachable(this, "material");
	}
	protected boolean isToolbarEnabled() {
		return true;
	}
	protected boolean isDetailActivity() {
		return false;
	}
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
    /**
     * The class names come from a string-array resource, so the list can change without code
     * changes here.
     */
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio206397_activity_title); }
	private static boolean sDefault = true;
	/**
	 * Static, so one helper instance serves every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();


	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll view to keep the scroll offset across recreation.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is restored by a posted scrollTo in onPrepareDialog and
	 * reset to 0 whenever new track info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog. A null or empty value hides that section's heading,
	 * divider and text; all of them are saved and restored through the instance state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved under
	 * "GettingTrackInfo", and its presence makes onCreate force a fresh playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task for the info dialog. It is cancelled in onDestroy or when the progress
	 * dialog is cancelled, and cleared when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri in isTrackInfoChanged. An equal value makes dialog 3 skip
	 * the fetch and show empty info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether onRestart reloads and whether onStop saves the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when the activity is created without saved state. It is cleared after the first
	 * auto-play decision, made either in onServiceConnected or in refreshPlaylistAdapter,
	 * whichever runs with both playlist and service present.
	 */
	private boolean firstLaunch;
	/**
	 * Set while the framework retains the non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	private Playlist playlist;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means unresolved. onCreate fills it from AppUtils.getSourceId, and the share text uses it
	 * to name the app.
	 */
	int labelId = -1;
	private int toolbarColor;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
	 * then shows it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private CacheLoadTask metadataLoader;

	/**
	 * Null until onServiceConnected and set back to null in onDestroy. Code that reaches the
	 * service checks it first, directly or through isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	/**
	 * The pending ringtone action kept across permission dialogs and the settings screen: code 1
	 * is ringtone, 2 notification and 3 alarm, with the track position in the index. -1 in both
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * primaryColor tints active controls and secondaryColor tints inactive shuffle and repeat
	 * indicators. Both keep this translucent white only until applyToolbarColors runs at the end
	 * of onCreate.
	 */
	private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
	/**
	 * serviceBound and bindingInProgress together keep onStart from binding a second time while a
	 * connection is pending or already made.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Switches for the entries offered in the track context menu. All of them start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShare = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private String statusText;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioCacheService cacheService;
	/**
	 * Phase of the blinking elapsed-time label. Each tick of blinkTimer flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, or -1 when no display was found.
	 */
	private int rotation = -1;


    /**
     * Called by the base class to set the layout; the views looked up in onCreate come from
     * audio_main.
     */
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
	/**
	 * Wires the controls, restores the saved state, then either starts a playlist load or
	 * expansion, builds a fixed playlist at once, or waits for the manager's pending result. It
	 * finishes by applying the theme colors.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio206397_activity_title);
		// The control bar is a ViewStub. If inflation yields no view, the stub is hidden so no
		// empty space remains.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id. onToolbarSwatchReady finds it
			// through R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);
			View musicView = musicControls.inflate();
			if (musicView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Found views are cached in fields, and updatePlayPauseButtons relies on this cache.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler, because its methods are called here without a null
		// check.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved once. A value already set is kept.
		if (labelId == -1) {
			labelId = AppUtils.getSourceId(this);
		}

		// Becomes true when a track info fetch was in progress before recreation, which forces a
		// fresh playlist load.
		boolean needToLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needToLoad = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Pushing the saved status back into the title view keeps the text shown before
			// recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A restored activity skips the first-launch auto play.
		firstLaunch = (savedInstanceState == null);

		// Only starts playlist work when the manager service is not already loading or expanding.
		// Otherwise the result arrives later through PlaylistManagerReceiver.
		if (!Audio206397_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio206397_track_types, R.array.Audio206397_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms equals 24 hours, the maximum age of a saved playlist file that
				// loadPlaylist accepts.
				long maxAge = 86400000L;
				// force a fresh load while track info is being shown or fetched
				if (showingTrackInfo || needToLoad) {
					// A max age of 0 turns down any saved file, so the manager reloads the
					// playlist.
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expansion is built straight from four parallel resource
				// arrays of files, titles, descriptions and types. Its modes come from
				// preferences, and the adapter is created at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio206397/playlist_671527_645423_206397";
				builder = builder.addTracks(this,
						R.array.Audio206397_track_files, R.array.Audio206397_track_titles, R.array.Audio206397_track_descriptions, R.array.Audio206397_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}

		} else {
			// While the manager is busy, a fresh launch recomputes the expandable flags. A
			// restored activity keeps the values it read from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio206397_track_types, R.array.Audio206397_track_files);
			}
			// The spinner only shows while the manager is expanding. Since the menu may not exist
			// yet, showRefreshIndicator may defer it.
			if (Audio206397_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Lets the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Only records the rotation when a default display is available.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme, because no swatch has arrived yet.
		applyToolbarColors(-1);
    }

	/**
	 * With -1 the primary color comes from the toolbar theme's text color, otherwise from
	 * newColor. The secondary color is derived from the primary one when the theme resolves, and
	 * equals it when it does not. SRC_IN tints each icon's shape with these colors.
	 */
	private void applyToolbarColors(int newColor) {

		// -1 means: take the colors from the toolbar theme
		if (newColor == -1) {
			int plateId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (plateId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, plateId));
			}
		} else {
			primaryColor = newColor;
		}
		secondaryColor = primaryColor;
		// The theme is resolved again here so that the secondary color is derived for both the
		// theme path and the newColor path.
		int plateId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (plateId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, plateId), primaryColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Receives the toolbar swatch. It recolors the control bar's background and then reapplies the
	 * content colors to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
		// -1 leaves the controls' background unchanged. Any other swatchColor value is used as the
		// background color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(contentColor);
	}

    /**
     * Yields "audio_event": the type string lower-cased plus a suffix.
     */
    private static String getAnalyticsEventName() {
    	return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Each visible period re-reads the player type, binds to the service if needed, registers the
	 * three receivers and refreshes the seek bar. onStop undoes the binding and the registrations.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !bindingInProgress) {
			// Set before bindService so that a repeated onStart before onServiceConnected does not
			// bind twice.
			bindingInProgress = true;
			// The same start action and player type 0 are used by the play button's intents.
			Intent intent = new Intent("com.pelririx.ostspidermansongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// it back to null, so every registration has exactly one unregistration.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
			filter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, filter);
			}
		}

		// Listens for SetRingtoneService replies to requests sent from setAsRingtone.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist,
		// expandPlaylist and savePlaylistToFile send to the manager service.
		if (playlistReceiver == null) {
			// Create and register a receiver for playlist responses.
			IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the service connects this only disables the seek bar. onServiceConnected calls it
		// again once audioService is set.
		bindSeekBar();
	}

	/**
	 * On return from the stopped state an expandable playlist is refreshed by the manager's
	 * status: EXPANDED expands again, and SAVED reloads the file if it is no older than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio206397_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours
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
		// Stores the list scroll position and the playback state in the activity preferences for
		// refreshPlaylistAdapter to restore.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the playlist unless the manager is already busy, cancels the cache sync, unbinds the
	 * service and unregisters all three receivers. It also drops the cached title and seek bar
	 * views so they are found again after onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The saved file lets onRestart and later launches reload the expanded playlist instead of
		// expanding it again.
		if (playlistExpandable) {
			if (!Audio206397_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound) {
			// The binding flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			// Unregister the receiver for playlist responses.
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With trackTitleView null, bindSeekBar rewrites the now-playing title on its next call.
		trackTitleView = null;
		seekBar = null;

		// The refresh item may be stale after stopping, so the spinner and its deferred flag are
		// cleared.
		hideRefreshIndicator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running would later post results to a destroyed activity, so it is
		// cancelled here.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The pending item is written only while a fetch is
	 * in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing. Otherwise no offset
		// is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reconciles playlists once the player service connects, and triggers the first-launch auto
	 * play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service reference.
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service reference, and the service is reached directly through
			// it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			bindSeekBar();

			// A paused service makes the elapsed time blink at once, matching the Paused broadcast
			// handling.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				boolean isSame = false;
				Playlist svcPlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist that is the same as ours, its instance
				// is adopted so both sides share one current index and state. A different playlist
				// in the service is left in place. A null or empty one is replaced by ours.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					isSame = playlist.isSamePlaylist(svcPlaylist);
					if (isSame) {
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Auto play of track 0 on first launch happens when the service is stopped, or
				// when it is paused on a different playlist. For example, if the service is paused
				// on this same playlist, nothing is restarted.
				if (firstLaunch) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same)) {
						playTrack(0);
					}
					firstLaunch = false;
				}
			}
			// The icons follow the stored preferences rather than the service's own modes.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};


	/**
	 * Keeps the cache service reference while bound. On connect it queues the activity's cache
	 * data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get the service reference.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.queueItem("Audio206397_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			metadataLoader = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, which makes a paused
	 * position flash. The Preparing, Playing and Stopped states stop it and force the label
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label may not be found yet, and then a tick does nothing, not even flip the
			// phase.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the position of the seek bar thumb while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reads the service position into the seek bar and time label. It re-posts itself after
		// 1000 ms only while the service is playing, so the loop ends when playback stops.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means no position is known, and the label then shows 0:00.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Listens for broadcasts from the audio service.
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from AudioService broadcasts: state changes, position, now-playing
		 * text and errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service is playing a different playlist, so another
			// screen's playback does not change these controls.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {
				// the state has changed
				String stateName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");
				intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
				// The state arrives as the name of a PlaybackState constant, turned back into the
				// enum with valueOf.
				PlaybackState state = PlaybackState.valueOf(stateName);

				// Preparing and Stopped reset the position to 0:00. Preparing and Playing show the
				// pause button, while Paused and Stopped show play. Only Paused starts the blink.
				switch(state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;

					case Playing: {
						bindSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// The seek bar may have been dropped in onStop, so it is looked up again
					// before it is reset.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stopped player clears the title, unless the title already shows the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

					default:
						break;
				}
				// Rows show playback state, so the whole list is redrawn after any state change.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
				// the seekPosition has changed
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// artist/title/status has changed
				String nowPlayingText = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While stopped, non-empty text is blanked
				// when the current title is something other than the no-track string.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. A broadcast without a message leaves the
				// title as it was.
				String msg = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}

		}
	}

	/**
	 * Listens for broadcasts from the cache service.
	 *
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Processes the intent carrying a response for a SetRingtoneService command.
	 *
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR".equals(action)) {
			}

		}
	}

	/**
	 * Processes the intent sent by a PlaylistManager task.
	 *
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Adopts the playlist that the manager published on load or expansion, or starts an
		 * expansion when loading failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Records whether the service has no playlist or holds this same one. In that case the
			// service is handed the new instance below.
			boolean isPlaying = false;

			if ("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}
				// The stored modes override whatever the loaded or expanded playlist carried.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				// The manager publishes its result through a static field rather than the intent.
				// A null result leaves the current playlist in place.
				Playlist loadedPlaylist = Audio206397_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// A loaded playlist is written back to the file through the manager right
					// away.
					savePlaylistToFile();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// loading from the file failed, so expand the playlist instead
				expandPlaylist();

			} else if ("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded playlist, but it is not saved here, since
				// expandPlaylist asks the manager to save after expanding.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio206397_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no expanded playlist was published.
				hideRefreshIndicator();

			} else if ("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do

			} else if ("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as the name of a PlaylistStatus constant. Only
				// ERROR_EXPANDING has an effect, which is to hide the spinner.
				String errString = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
				if (errString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}


		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected in it,
	 * and copies the service's playback state. Nothing happens without a service or a new
	 * playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// Callers set the playlist field to newPlaylist first, so this compares the
				// service's list with the new one. A non-identical list that is not the same
				// playlist makes the method return without handing anything over.
				if (!svcPlaylist.isIdenticalTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the service's current track selected in the new playlist
					int current = svcPlaylist.getCurrentIndex();
					// Example: the service list's current index is 3, but the item at 3 differs
					// from the service's current item. The item is then looked up in the new list
					// by item and, failing that, by uri; with no current item the index is -1.
					if (current == -1 || !AudioItem.areSame(svcPlaylist.getItem(current), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							current = newPlaylist.indexOf(item);
							if (current == -1) {
								current = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							current = -1;
						}
					}
					// An invalid index, such as -1, leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// Copied so the new playlist's rows show the service's play, pause or stop state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Starts the manager's EXPAND action. The result is broadcast as PLAYLIST_EXPANDED or as an
	 * ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio206397_PlaylistManager.class);
		// An empty playlist carrying the id, modes and owner is published first. The manager fills
		// it from the resource array IDs and the filename given in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio206397.this);
		builder.playlistId = "Audio206397/playlist_671527_645423_206397";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio206397_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206397_track_files);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206397_track_titles);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206397_track_descriptions);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206397_track_types);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206397_playlist.json");
		// The manager writes the expanded playlist to the file, so a later load can skip
		// expanding.
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		showRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist. Then it scrolls to the
	 * saved list position and makes the first-launch auto-play decision if the service is already
	 * connected.
	 */
	private void refreshPlaylistAdapter() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206397));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// The listIndex saved by savePlaylistState is restored here, with 0 if none was saved.
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				int listPos = state.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listPos);
				}
			}
			// If the service is not connected yet, firstLaunch stays true and onServiceConnected
			// makes the same decision later.
			if (firstLaunch) {
				if (playlist != null && audioService != null) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused()) {
						if (!same) {
							playTrack(0);
						}
					}
					firstLaunch = false;
				}
			}
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Marks the position current, hands the playlist to the service and sends a play intent
	 * carrying the track index. Nothing is sent unless the adapter has an item at the position and
	 * the service is connected.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", position);
				this.startService(intent);
				// Clearing the cached title view makes the next bindSeekBar rewrite the
				// now-playing title.
				trackTitleView = null;
				// If the connection dropped, the play intent doubles as the bind intent. Otherwise
				// the seek bar is refreshed at once.
				if (!serviceBound) {
					bindingInProgress = true;
					this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					bindSeekBar();
				}
			}
		}

	}

	/**
	 * The mode is stored under "REPEAT_MODE" in the shared
	 * "com.pelririx.ostspidermansongs.AudioActivity" preferences. commit() writes synchronously. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		// The service, the playlist and the icon get the new mode first, and it is then persisted
		// so that loadRepeatMode returns it.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, updates the icon and
	 * persists the mode name under "PLAYLIST_MODE". A null or empty message shows no toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		// For SHUFFLE, the service's list is shuffled only when its order differs from ours, so
		// the two lists do not end up in two different shuffled orders.
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// shuffle the service's playlist only if it differs from ours
					if (!svcPlaylist.hasSameOrder(playlist)) {
						svcPlaylist.shuffle();
					}
				} else {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default. The playlist, the service and finally OFF are
	 * used only when no preferences object is returned.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode ret = null;
		SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String str = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			ret = RepeatMode.valueOf(str);
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.repeatMode;
			} else if (audioService != null) {
				ret = audioService.getRepeatMode();
			} else {
				ret = RepeatMode.OFF;
			}
		}
		return ret;
	}

	/**
	 * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. It falls back to the playlist, the
	 * service and finally SEQUENTIAL only when no preferences object is returned.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode ret = null;
		SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String str = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			ret = ShuffleMode.valueOf(str);
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = ShuffleMode.SEQUENTIAL;
			}
		}
		return ret;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index, in this activity's private preferences. refreshPlaylistAdapter reads the row back.
	 */
	private void savePlaylistState() {

		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * Share is shown as an action when enabled and removed otherwise. The refresh item is kept
	 * only for expandable playlists, and a deferred spinner is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShare) {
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

		// The refresh item is held so showRefreshIndicator and hideRefreshIndicator can swap its
		// action view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSub = shuffleMenuItem.getSubMenu();
			if (shuffleSub != null) {
				ShuffleMode shuffleMode = loadShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = shuffleSub.findItem(id);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSub = repeatMenuItem.getSubMenu();
			if (repeatSub != null) {
				RepeatMode repeatMode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatSub.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, stop, refresh, the shuffle and repeat submenu entries, and go-to-current.
	 * Unhandled items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.share:

				// The share text comes from the service's now-playing text plus a shareable uri.
				// Without a loaded track it uses the playlist's current item, and as a last resort
				// the app name.
				String shareWhat = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String statusText = audioService.getNowPlayingText();
					if ((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track))) {
						shareWhat = getString(R.string.listening_to, statusText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUriShareable()) {
						if (shareWhat.length() > 0) shareWhat += " ";
						shareWhat += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareWhat = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareWhat.length() == 0) {
					shareWhat = getString(R.string.listening_to, AppUtils.getAppName(this, labelId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, shareWhat);
				this.startActivity(i);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The list position is saved before the expansion replaces the playlist, so the view
			// can scroll back to it.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean ret = false;
		if (audioService != null && playlist != null) {
			ret = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return ret;
	}

	/**
	 * Builds the track menu for a valid position. Each entry's group id names the action and its
	 * item id carries the track position, and onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 opens the track info dialog. It is offered only when the item exists.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on voice-capable devices, since setAsRingtone refuses
		// ringtones elsewhere.
		if (ringtoneEnabled && isVoiceCapable()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id and uses the item id as the track position. Groups 1 to 3 set
	 * sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14 to 18 control playback
	 * and 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;

		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (!ringtoneEnabled) {
					} else {
						// The write-settings grant is obtained first. Its settings screen returns
						// to onActivityResult with code 50, which then moves on to the storage
						// permission.
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, index);
						} else {
							requestStoragePermission(1, index);
						}
					}
					ret = true;
					break;
				}
				case 2: {
					if (!notificationEnabled) {
					} else {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, index);
						} else {
							requestStoragePermission(2, index);
						}
					}
					ret = true;
					break;
				}
				case 3: {
					if (!alarmEnabled) {
					} else {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, index);
						} else {
							requestStoragePermission(3, index);
						}
					}
					ret = true;
					break;
				}
				case 4: {
					if (!shareEnabled) {
					} else {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioitem = playlist.getItem(index);
							if (audioitem != null) {
								String shareWhat = buildNowPlayingText(audioitem);
								if (shareWhat.length() == 0) {
									shareWhat = getString(R.string.listening_to, AppUtils.getAppName(this, labelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareWhat);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					ret = true;
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(index);
						if (audioitem != null) {
							audioitem.type.isLiveStream();
							// The item is stored before showDialog(3), because onPrepareDialog
							// reads it to start the fetch.
							pendingItem = audioitem;
							showDialog(3);
						}
					}
					ret = true;
					break;
				}
				// Downloads only downloadable, non-live items. Group 11 passes autoplay true and
				// group 12 false, through the bound cache service or, without one, through a
				// DOWNLOAD intent.
				case 11: {
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(index);
						if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioitem.uri, false, true);
							} else {
								Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioitem.uri);
								intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					ret = true;
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(index);
						if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioitem.uri, false, false);
							} else {
								Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioitem.uri);
								intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					ret = true;
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioitem = playlist.getItem(index);
						if (audioitem != null) {
							cacheService.cancelDownload(audioitem.uri);
						}
					}
					ret = true;
					break;
				}
				case 14: {
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					ret = true;
					break;
				}
				case 15: {
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					ret = true;
					break;
				}
				// Pause, stop and rewind act only when the selected row is the current track of
				// the playlist the service holds.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlayingItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					ret = true;
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlayingItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					ret = true;
					break;
				}
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean saveProgress = false;
						if (isPlayingItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// Rewinding also sets the cached progress to 0. A row that is not
							// playing only has its cached progress cleared, and the list is
							// redrawn if progress changed.
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							saveProgress = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							saveProgress = true;
						}
						if (saveProgress) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					ret = true;
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(index);
						if (audioitem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioitem.uri);
							} else {
								Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioitem.uri);
								this.startService(intent);
							}
						}
					}
					ret = true;
					break;
				}
				// Unknown groups go to the base class directly, skipping the common return.
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	/**
	 * Stores the pending action. If storage access is already granted it acts at once; otherwise
	 * it shows a rationale dialog or requests the permission with the action's code, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingRequestCode = type;
		pendingRequestIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The dialog's OK button makes the request. Cancel, back or any other button
				// clears the pending action.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio206397.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

			}

		} else {

			// Permission has already been granted
			switch (pendingRequestCode) {
				// pendingRequestCode holds the type just stored, so the matching sound type is set
				// for the stored position.
				case 1:
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after acting so a later result cannot replay the action.
			pendingRequestCode = -1;
			pendingRequestIndex = -1;

		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Cancelling the
	 * dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		Dialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();

		alertDialog.show();

	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm, matching the codes from
	 * requestStoragePermission. The pending action is cleared afterwards for any code.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);

				}
				break;

			} case 2: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;

			} case 3: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);

				}
				break;

			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Explains why write-settings access is needed. OK opens the system screen for this package
	 * with request code 50, and any other outcome clears the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingRequestIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
								Audio206397.this.startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) this access comes with installation, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the path the
	 * cache service maps it to.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Reconciles cache entries with the disk and the player on a background thread. It clears
	 * availability for missing files, stops stale playing states and marks the current track's
	 * state. It returns true when anything changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		/**
		 * Must be assigned before execute, because doInBackground reads every field through it.
		 */
		Audio206397 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean need = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoResume = CacheSettings.isAutoResumeEnabled();
				// Playback states are reconciled only when a service is connected. Otherwise only
				// file availability is checked.
				if (activity.audioService != null) {
					boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds a different playlist, the empty item is used for
					// comparison, and each use of isPlayingItem is also gated by same.
					AudioItem playingItem = (same ? activity.audioService.getCurrentItem() : AudioItem.empty());
					for (int ndx = 0, cnt = activity.playlist.size(); ndx < cnt; ndx++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(ndx);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// an item marked available whose file is gone (or caching is off) is no longer available
								if (cacheItem.available && !(cacheEnabled && activity.isCachedFileOnDisk(uri))) {
									activity.cacheService.setAvailable(uri, false);
									need = true;
								}
								CacheState status = cacheItem.state;
								// With auto-resume on, a queued downloadable, non-live item
								// restarts downloading without autoplay. A row marked playing or
								// streaming that is not the service's current track is set to
								// STOPPED.
								if (autoResume && status == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheState.PLAYING
										|| status == CacheState.STREAMING) {
									if (!same || !isPlayingItem) {
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										need = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while it is paused.
							if (same && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										need = true;
									} else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										need = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									need = true;
								}
							}
						}
					}
				} else {
					for (int ndx = 0, cnt = activity.playlist.size(); ndx < cnt; ndx++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(ndx);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.available && !(cacheEnabled && activity.isCachedFileOnDisk(uri))) {
									activity.cacheService.setAvailable(uri, false);
									need = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(need);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged result leaves the list as it is.
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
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

	/**
	 * Takes the live-stream info result. On the UI thread it closes the progress dialog, builds
	 * the dialog texts and shows dialog 2. Null or empty info gives just the item title and no
	 * stream section.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String lineSep = System.getProperty("line.separator");
						// Example: item title "X" and song title "Y" give "X", two line
						// separators, then "Y".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Six lines: online or offline status, current and unique listeners, peak,
						// maximum and bitrate, each from a formatted string resource.
						trackInfoShoutcast = (info.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + lineSep
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isTrackInfoChanged(item.uri);
				}
			});
		}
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

	/**
	 * True for a non-null value that differs from lastBadHtml.
	 */
	private boolean isTrackInfoChanged(String html) {
		return (html != null && (!html.equals(lastBadHtml)));
	}

	/**
	 * Dialog 2 shows track info, and both its OK button and its cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the pending fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;

		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				ret =
						new AlertDialog.Builder(this).setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				ret = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancelling does nothing more when no fetch is pending.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				ret = super.onCreateDialog(id);
		}

		return ret;
	}

	/**
	 * For dialog 2 it copies the stored texts into the view. For dialog 3 it starts the fetch for
	 * pendingItem, whose result arrives through showTrackInfo or the InfoCallback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section, artist, album, year, the stream field and description, shows its
			// heading, divider and text only when its string is non-empty. A missing title shows
			// the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content; scrolling earlier would not reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {

			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream's info is fetched only when isTrackInfoChanged allows it.
					// Otherwise empty info is shown at once.
					if (isTrackInfoChanged(item.uri)) {
						pendingItem = item;
						HtmlFetchTask task = new HtmlFetchTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						});
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Other items are read from the asset or the stream. The callback clears the
					// pending state and, on the UI thread, replaces the progress dialog with the
					// info dialog.
					pendingItem = item;
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo result) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										if (result == null) {
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
										} else {
											// Missing fields fall back to the item's own title and
											// description, or to empty strings.
											trackInfoTitle = (result.title == null ? item.title : result.title);
											trackInfoArtist = (result.artist == null ? "" : result.artist);
											trackInfoAlbum = (result.album == null ? "" : result.album);
											trackInfoYear = (result.year == null ? "" : result.year);
											trackInfoShoutcast = "";
											if (result.description != null) {
												trackInfoDescription = result.description;
											} else {
												trackInfoDescription = item.description;
											}
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String fileName = item.uri;
							// Assets sit under the playlist folder when it is set. For example,
							// folder "a" and uri "b.mp3" open "a/b.mp3".
							String folderName = (playlist != null ? playlist.folder : null);
							if (folderName != null && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
							task.execute(fileDescriptor);
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is dropped and the
							// progress dialog closed, so it does not hang.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}

			} else if (handler != null) {
				// With no pending item there is nothing to fetch, so the progress dialog is just
				// removed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Code 50 is the return from the write-settings screen. When access was given and an action is
	 * pending, it continues to the storage permission step; otherwise the pending action is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as voice-capable, and only PHONE_TYPE_NONE counts as not
	 * capable.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks that external storage is mounted, that the index is valid, that the item is not a
	 * live stream and, for ringtones, that the device can make calls. It then asks
	 * SetRingtoneService to set the item with its playlist folder and type; each failed check
	 * shows a toast.
	 */
	private void setAsRingtone(int clickedItemIndex, int which) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(clickedItemIndex)) {
					item = playlist.getItem(clickedItemIndex);
				}
				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isVoiceCapable() && which == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", which);
					this.startService(intent);

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only the three RingtoneManager types used by setAsRingtone are accepted. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int which) {
		String typeName = null;
		switch (which) {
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
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return typeName;
	}

	/**
	 * Formats an item for sharing inside the listening_to string. Without a title it uses the bare
	 * uri; with one it adds artist, album and year in parentheses and then a shareable uri. For
	 * example, artist "A" and album "B" give "Song (A, B)".
	 */
	private String buildNowPlayingText(AudioItem playingItem) {
		String title = "";
		if (playingItem != null) {
			title = playingItem.title;
			// An untitled item uses its uri, or an empty string, and gets no parenthesised
			// details.
			if (title == null || title.length() <= 0) {
				title = playingItem.uri;
				if (title == null || title.length() <= 0) {
					title = "";
				} else {
					title = playingItem.uri;
				}
			} else {
				String artist = playingItem.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String album = playingItem.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String year = playingItem.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (playingItem.isUriShareable()) {
					if (title.length() > 0) title += " ";
					title += playingItem.uri;
				}
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Handles the control bar. Prev and next go to the service only while it is playing this
	 * playlist; otherwise they move the playlist's own current index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist, and
					// sends player type 0 like the bind intent.
					intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each change shows a toast.
			case R.id.indicator_shuffle:
				ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Replaces the refresh item's action view with a progress layout. Before the menu exists it
	 * records the request so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// the menu isn't ready yet; show the indicator once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a later menu creation does not show the spinner.
	 */
	private void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar again on each call, since onStop drops the cached one. It is enabled only
	 * while the service plays this playlist.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the track duration, so positions from the service and
					// from the user map directly to progress values.
					seekBar.setMax(audioService.getDuration());
					int seekPosition = 0;
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// The updater loop starts only while playing, and progressUpdater re-posts
					// itself from there.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it holds this playlist. The time label
				// follows the drag as long as a service is connected.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					                                   public void onStopTrackingTouch(SeekBar seekBar) {
					                                   }

					                                   public void onStartTrackingTouch(SeekBar seekBar) {
					                                   }

					                                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						                                   if (fromUser) {
							                                   if (audioService != null) {
								                                   if (isPlayingCurrentPlaylist()) {
									                                   audioService.seekTo(progress);
								                                   }
								                                   setCurrentTimeText(TimeFormatter.format(progress));
							                                   }
						                                   }
					                                   }
				                                   }
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A disabled bar keeps the user from seeking a playlist that the service is not
				// playing.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to read the saved playlist file, accepting it only if it is no older than
	 * maxAge. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.action.LOAD", null, this, Audio206397_PlaylistManager.class);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206397_playlist.json");
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.action.SAVE", null, this, Audio206397_PlaylistManager.class);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206397_playlist.json");
		// The intent carries only the filename, so the playlist to save is published through the
		// manager's static field before the service starts.
		Audio206397_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {

		// Pause is shown only when the service is playing and holds this playlist. Otherwise play
		// is shown.
		boolean current = playing && isPlayingCurrentPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (current) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the indicator with the primary color. SEQUENTIAL and any other mode restore
	 * the shuffle icon with the secondary color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the repeat icon in the primary
	 * color, and OFF uses the secondary color.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reuses one Toast and replaces its text, instead of creating a new toast for each message.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() <= 0) return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * The view is looked up lazily and cached; a missing view makes this a no-op.
	 */
	private void setTotalTimeText(String timeStr) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeStr);
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}

	/**
	 * The text is stored in statusText even without a view, so it survives in the saved state and
	 * the receivers can compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


}
