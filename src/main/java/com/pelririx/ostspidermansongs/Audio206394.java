/*
 * Runs a screen that lists audio tracks and controls playback. It builds the playlist from
 * resource arrays, or loads and expands it through Audio206394_PlaylistManager. It shows the list
 * in a RecyclerView and sends play, pause, stop, next and previous commands to a bound
 * AudioService as intents. onStart binds the playback service and registers three broadcast
 * receivers; onStop saves the playlist, unbinds and unregisters them, so service callbacks and
 * broadcasts only arrive between those two calls. Context menu actions can set a track as
 * ringtone, notification or alarm sound after settings and storage permission steps, share it,
 * show its info in a dialog, or drive AudioCacheService. Shuffle and repeat modes are stored in
 * shared preferences and copied into both the activity's playlist and the service's.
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

public class Audio206394 extends AndromoActivity
	implements PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener,
				View.OnClickListener {

	// Activity Settings
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this activity; only isParentReachable uses it, to decide whether
	 * the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getSourceId, and the share
	 * actions pass it to AppUtils.getAppName for the fallback text.
	 */
	int themeIndex = -1;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is open, and
	 * also serves as the request code. pendingTrackIndex holds the playlist index that the request
	 * is for. Both return to -1 when the request ends, is refused or is cancelled.
	 */
	private int pendingPermissionType = -1;	// For saving info across
	private int pendingTrackIndex = -1;		// permission requests

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * showToast creates this once and then only changes its text, so a quick second message reuses
	 * the same Toast object.
	 */
	private Toast toast = null;
	/**
	 * Starting colors only; applyColorScheme replaces both whenever the toolbar theme resolves or
	 * a primary color is supplied.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while the first connection is
	 * still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag copies defaultEnabled when the activity is constructed. They gate the context menu
	 * entries and the share action in the toolbar.
	 */
	private boolean ringtoneMenuEnabled = defaultEnabled;
	private boolean notificationMenuEnabled = defaultEnabled;
	private boolean alarmMenuEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	private boolean shareActionEnabled = defaultEnabled;
	private AudioService audioService;
	private Playlist playlist;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private CacheLoadTask trackInfoHolder;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The three receivers are non-null only between onStart and onStop; the null checks in onStart
	 * rely on onStop nulling them.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A no-argument Handler attaches to the looper of the thread that constructs the activity,
	 * which is the main thread. Track info results are posted through it so dialog changes run
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;

	// Gets us access to the service object
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Runs once the bind from onStart or playTrack completes. It reconciles the activity's
		// playlist with the service's and may start auto play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service object
			audioService =
				(AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Called immediately so the seek bar, times and play or pause button reflect the
			// service as soon as it is reachable.
			bindSeekBar();

			// If service is already paused, blink the elapsed time
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A service already paused when the screen opens makes the elapsed time blink, the
				// same as a Paused broadcast does.
				startBlinking();
			}

			// Make sure the service is playing from our playlist. If the service is
			// already playing the same playlist, keep the service's copy.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// An idle service with no playlist, or an empty one, receives ours. It gets start
				// index 0 and auto play off, so nothing starts until a track is chosen.
				if (p == null || p.size() == 0) {
					// Service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Service is playing, so preserve the service's playlist
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Update the list
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}

				// autoPlayPending is true only after a fresh create, so rotation never restarts
				// playback. Examples: a stopped service plays track 0; a service paused on another
				// playlist plays track 0; a service paused on this playlist, or playing anything,
				// is left alone. The flag is cleared after this single attempt.
				if (autoPlayPending) {
					// Play the top item in the list, unless the service is already playing, or
					// is paused on this playlist
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;	// No longer pending
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Gets us access to the cache service object
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache service connection queues the cache data file as soon as it connects.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service object
			cacheService =
				(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueItem("Audio206394_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Dropped together with the binding.
			trackInfoHolder = null;
		}
	};

    /*
    ** Toggles the elapsed time indicator while playback is paused
     */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
		@Override
		public void run() {
			blink();
		}
	});

    /*
    ** Updates progress bar during playback
     */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms only while the service reports isPlaying, so the
		// updates stop on their own after pause or stop. A position of -1 is passed to
		// setProgress, which clamps it to the bar's minimum, and the text shows 0:00.
		@Override
		public void run() {
			// Update progress bar
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the seek bar keeps the updates on the UI thread. The chain
						// ends once onStop nulls seekBar.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and restored in
	 * onCreate, and showTrackInfo and updateTrackInfoViews set it back to 0 so newly loaded info
	 * starts at the top.
	 */
	int trackInfoScrollY;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is set only while needRefresh keeps the refresh item in the menu.
	 * startProgressWhenReady remembers a spinner request made before the menu existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefresh;

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent is reachable under the "material" key.
		return activityHelper.isReachable(this, "material");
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
		// The list of parent class names comes from the activity_000_classes string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio206394_activity_title);
	}

	@Override
	protected void setContentView() {
		// The player controls are not in this layout; onCreate inflates them into the
		// music_controls ViewStub.
		super.setContentView(R.layout.audio_main);
	}

	/**
	 * playlistExpandable means the track types call for the playlist manager to load or expand the
	 * list instead of building it from resources. retainingConfig is true from
	 * onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio206394_activity_title);

		// Inflate player UI into activity's layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only if not found earlier; updatePlayPauseButtons uses the
		// same lazy lookup.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// -------------------------CREATE LIST

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list uses a vertical LinearLayoutManager; refreshPlaylistAdapter later uses
		// layoutManager to restore the scroll position.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppUtils.getSourceId(this);
		}

		// If restoring from previous state, restore track info and status
		boolean holdingTrackInfo = false;
		// The keys read here match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			holdingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// holdingTrackInfo is true when the info dialog was open or a track info load was in
			// progress. It makes the playlist load below pass a max age of 0.
			holdingTrackInfo = pendingTrack != null || holdingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The last status text is shown again right away, before the service reconnects.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Only a first launch auto-plays. A recreated activity leaves the service as it was.
		autoPlayPending = (savedInstanceState == null);

		// There are three cases. An idle manager with an expandable list loads the saved JSON
		// file. An idle manager with a fixed list builds it from the resource arrays. A busy
		// manager is not started again; its broadcast delivers the playlist later.
		if (!Audio206394_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio206394_track_types,
					R.array.Audio206394_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// The age is sent to the manager as MAX_AGE_MILLISECS. It is 0 while track info is
				// open or loading, otherwise 86400000 ms, which is one day.
				long maxAge;
				if (showingTrackInfo || holdingTrackInfo) {
					// User is looking at (or waiting for) info about the
					// selected item, so keep using the existing playlist.
					maxAge = 0;
				} else {
					maxAge = Audio206394_PLAYLIST_AGE;
				}
				loadPlaylistFile(maxAge);
			}
            else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds with the same playlist id string.
				builder.playlistId = "Audio206394/playlist_671527_645423_206394";
				Playlist.PlaylistBuilder tracksBuilder = builder
					.addTracks(this, R.array.Audio206394_track_files,
									R.array.Audio206394_track_titles,
									R.array.Audio206394_track_descriptions,
									R.array.Audio206394_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from preferences, so the choices made on an earlier
				// visit apply to the new playlist.
				tracksBuilder.shuffleMode = getPlayMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();

				// With no adapter yet, this creates one. If the service is already bound, it may
				// also auto-play.
				refreshPlaylistAdapter();
			}
		}
		else {
			// A restored activity keeps the saved playlistExpandable and needRefresh values; only
			// a fresh one recomputes them here.
			if (savedInstanceState == null) {
				// Playlist is loading or expanding, so check whether
				// refresh menu item is needed.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio206394_track_types,
						R.array.Audio206394_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion already running shows the spinner at once, or arranges for
			// onCreateOptionsMenu to show it.
			if (Audio206394_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -------------------------------------------------------END CREATE LIST

		AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stores the rotation constant of the default display at creation time.
			displayRotation = display.getRotation();
		}

		// -1 tells applyColorScheme to take the accent from the toolbar theme.
		// onToolbarSwatchReady may later call it again with a real color.
		applyColorScheme(-1);
	}

	/**
	 * The accent is either the given color or, for -1, the text color of the toolbar theme. The
	 * secondary color is ThemeUtils' inactive variant of the accent, or the accent itself when the
	 * toolbar theme does not resolve. Play, pause, previous, next, title and both times use the
	 * accent. Shuffle and repeat start with the secondary color, and the indicator updates switch
	 * them to the accent when active.
	 */
	private void applyColorScheme(int primaryColor) {

		// Determine color to use for buttons and such
		if (primaryColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			accentColor = primaryColor;
		}
		secondaryColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		// Colorize player UI
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private int toolbarSwatchColor;

	/**
	 * Colors the player controls once the toolbar colors are known.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		// A swatch of -1 leaves the control background alone; the colors are reapplied either way.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);
			if (frame != null) {
				frame.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColorScheme(primaryColor);
	}

	// ----------------------------------------------------------------------------

	private static final String COL_NAME = "Audio";

    /*
    ** Gets name of analytics event
     */
	private static String getAnalyticsEventName() {
		// Lower-cases COL_NAME and adds a suffix, which gives "audio_event".
		return COL_NAME.toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so a change made in preferences takes effect when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playbackIntent = new Intent(
				"com.pelririx.ostspidermansongs.audio.action.START",
				null,
				this,
				AudioService.class);
			playbackIntent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
			bindService(playbackIntent, playbackConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Create broadcast receiver
		if (audioReceiver == null) {
			// Receives playback state, now-playing text, position, track and error broadcasts from
			// the service. AudioServiceReceiver ignores all of them unless the service is on this
			// playlist.
			IntentFilter audioServiceFilter = new IntentFilter(
				"com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioServiceFilter);
			}
		}

		// Create ringtone receiver
		if (ringtoneReceiver == null) {
			// Registered for SetRingtoneService's RINGTONE_SET and ERROR actions.
			IntentFilter ringtoneFilter =
				new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Create playlist manager receiver
		if (playlistReceiver == null) {
			// Receives the playlist manager's loaded, not-loaded, saved, expanded and error
			// broadcasts, which answer loadPlaylistFile, expandPlaylist and savePlaylistFile.
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		// Update seek bar UI
		bindSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists check the manager again when the user returns. A finished
		// expansion triggers a new expansion request, and a saved file is loaded again with the
		// one-day age.
		if (playlistExpandable) {
			AdManager.refresh();

			// Update playlist, if needed
			PlaylistStatus playlistStatus = Audio206394_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(Audio206394_PLAYLIST_AGE);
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

		// Runs each time the screen leaves the foreground, so the list scroll and current track
		// survive even if the activity is killed afterwards.
		savePlaybackPosition();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist file
		if (playlistExpandable && !Audio206394_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// Stop syncing cache states
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from Service
		if ( serviceBound) {
			unbindService(playbackConnection); 
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister receivers
		if (audioReceiver != null) {
			// Nulling each receiver after unregistering matters, because onStart only registers a
			// receiver whose field is null.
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

		// Release views
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a stale spinner request is not replayed.
		hideRefreshSpinner();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Cancels a running track info load so its result is not delivered to a destroyed
		// activity.
		if (this.pendingLoadTask != null) {
			this.pendingLoadTask.cancel(true);
			this.pendingLoadTask = null;
		}
		this.pendingTrack = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveBundle) {
		super.onSaveInstanceState(saveBundle);

		// The item whose info was loading is stored so onCreate can restore pendingTrack and treat
		// the info as still held.
		if (pendingTrack != null) {
			saveBundle.putParcelable("GettingTrackInfo", pendingTrack);
		}

		saveBundle.putString("LastBad7Html", lastErrorHtml);

		saveBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView =
				this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveBundle.putString("TrackInfoTitle", this.trackInfoTitle);
		saveBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		saveBundle.putString("TrackInfoArtist", this.trackInfoArtist);
		saveBundle.putString("TrackInfoYear", this.trackInfoYear);
		saveBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		saveBundle.putString("TrackInfoDescription", this.trackInfoDescription);

		// Refresh spinner and menu flags are saved so a restored activity shows the same menu and
		// spinner state.
		saveBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saveBundle.putBoolean("NeedRefreshAction", needRefresh);
		saveBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		saveBundle.putString("StatusText", statusText);
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	// ----------------------------------------- LIST

	// 1 day
	private static final long Audio206394_PLAYLIST_AGE = 86400000L;

	/*
	** Requests a playlist update from PlaylistManager
	 */
	private void expandPlaylist() {
		// The manager receives a playlist with no tracks that carries only the id, modes and
		// owner. The resource ids let it build the tracks itself, and the file name with
		// SAVE_AFTER_EXPANDING asks it to write the result to Audio206394_playlist.json. The
		// answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both hide
		// the spinner shown below.
		Intent playlistExpanderIntent =
				new Intent(
						"com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.action.EXPAND",
						null,
					getApplicationContext(),
					Audio206394_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio206394/playlist_671527_645423_206394";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio206394_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistExpanderIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio206394_track_files);
		playlistExpanderIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio206394_track_titles);
		playlistExpanderIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio206394_track_descriptions);
		playlistExpanderIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio206394_track_types);
		playlistExpanderIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME",
			"Audio206394_playlist.json");
		playlistExpanderIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(playlistExpanderIntent);
		showRefreshSpinner();
	}

	/*
	** Re-populates list
	 */
	private void refreshPlaylistAdapter() {
		// The first call creates the adapter, with this activity as click listener, context menu
		// listener and context. Later calls only hand the existing adapter the current playlist,
		// so the list keeps its views.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio206394);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to saved location
			SharedPreferences preferences = this.getPreferences(
				Context.MODE_PRIVATE);
			if (preferences != null) {
				int listPosition = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listPosition);
				}
			}

			// Uses the same rule as onServiceConnected. Whichever of the two first sees both a
			// playlist and a bound service performs the auto play, and clearing the flag stops the
			// other from repeating it.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean shouldAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist);
				if (shouldAutoPlay) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onTrackClicked(int trackIndex) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (trackIndex >= 0) {
			// Play selected track
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/*
	** Tells service to play selected item and updates the player UI
	 */
	private void playTrack(int trackIndex) {

        // Set playlist's current index
		if (playlist != null) {
			// The playlist's current index is set even when the service is unavailable, so the
			// list still shows the selection.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedAudio = null;
		if (adapter != null) {
			selectedAudio = adapter.getItem(trackIndex);
		}
		// Nothing is sent without both a list item and a service object. The service receives our
		// playlist before the play intent, so TRACK_INDEX refers to this list.
		if (selectedAudio != null && audioService != null) {
			// Play item in audio service
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent audioIntent = new Intent(
					 audioService.getPlayAction(),
					 null,
					 this,
					 audioService.getClass());
			audioIntent.putExtra(
				"com.pelririx.ostspidermansongs.extra.TRACK_INDEX",
				trackIndex);
			// Starting the service as well as binding keeps it running after onStop unbinds, which
			// is standard behavior for a started service.
			startService(audioIntent);

			// Nulling the view makes the next bindSeekBar take the title from the service.
			trackTitleView = null;
			// Reached when audioService is still referenced but the binding was dropped, for
			// example after onServiceDisconnected. The play intent is then also used to bind
			// again.
			if (!serviceBound) {
				bindRequested = true;
				bindService(
					audioIntent,
					playbackConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and updates the indicator. It then saves
	 * the mode's enum name under REPEAT_MODE, which getRepeatMode reads back, so the choice
	 * survives restarts. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// Repeat service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Repeat playlist, if any
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update repeat indicator
		updateRepeatIndicator(mode);

		// Save as default repeat mode for subsequent launches
		SharedPreferences preferences =
			getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// The menu passes null and the repeat button passes a message, so only the button shows a
		// toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE reshuffles our playlist. SEQUENTIAL only sets the mode and does not reorder here.
	 * The service's copy is reshuffled only when hasSameOrder reports that its order differs from
	 * ours. The mode name is stored under PLAYLIST_MODE for getPlayMode.
	 */
	private void setPlayMode(Playlist.ShuffleMode mode, String message) {
		// Shuffle or un-shuffle playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Shuffle or un-shuffle service's playlist
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean update = true;
				if (playlist != null) {
					update = !p.hasSameOrder(playlist);
				}
				if (update) {
					p.shuffle();
				}
			}
		}

		// Update shuffle indicator
		updatePlayModeIndicator(mode);

		// Save as default play mode for subsequent launches
		SharedPreferences preferences =
			getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/*
	** Returns the current repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF's name.
		// Enum.valueOf throws IllegalArgumentException for a stored name that no constant has. The
		// fallback chain runs when no preferences object is available.
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences =
			getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",
			Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		// Fallback to nearest object
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/*
	** Returns the current shuffle mode.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		// Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences =
			getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",
			Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackPosition() {

		// These values go to the activity's own getPreferences file, not the shared mode file.
		// listIndex is read back by refreshPlaylistAdapter.
		if (layoutManager != null) {

			// Save current list position
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no
			// row is fully visible, so 0 is stored then.
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences preferences = this.getPreferences(
				Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (playlist != null) {
						// Playback state and current index are stored only when a playlist exists;
						// the list position is stored regardless.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping refreshItem lets showRefreshSpinner attach the progress view. A spinner
		// requested before the menu existed is shown now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check current shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int checkMenuId;
				// Any mode other than SEQUENTIAL checks the "on" entry.
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkMenuId = R.id.shuffle_mode_off;
				} else {
					checkMenuId = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(checkMenuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Check current repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int checkMenuId;
				// A mode outside the three known ones checks "off".
				switch (getRepeatMode()) {
					case OFF:
						checkMenuId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						checkMenuId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkMenuId = R.id.repeat_mode_single;
						break;
					default:
						// Default setting
						checkMenuId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(checkMenuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /*
    ** Handles action bar item selections
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {

			case R.id.share:
				String notificationText = "";

				// Example: the service plays a track whose text is "Song A" and whose URI is
				// shareable. The text becomes the listening_to string for "Song A", a space, and
				// the URI. The no_track placeholder text is not used as a title.
				if (audioService != null && audioService.hasTrack()) {
					// Use 'listening to...' notification text
					String title = audioService.getNowPlayingText();
					if (title != null
							&& title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						notificationText = getString(
							R.string.listening_to,
							title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUriShareable()) {
						if (notificationText.length() > 0) {
							notificationText = notificationText + " ";
						}
						notificationText = notificationText + audioItem.uri;
					}
				}
				else {
					// Use last selection as subject
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							notificationText = describeNowPlaying(
								playlist.getCurrentItem());
						}
					}
				}
				// With nothing to describe, the share text names the app.
				if (notificationText.length() == 0) {
					notificationText = getString(
						R.string.listening_to,
						AppUtils.getAppName(this, themeIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
					notificationText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(audioIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so the adapter refresh after expansion scrolls
				// back to it.
				savePlaybackPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled stays false, so the return value comes from the superclass handler even
				// though the mode has changed.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat changes apply only when a playlist exists. Otherwise the item falls
				// through to the superclass.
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
				// Toast message indicating there is no item to scroll to
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/*
	** True if the service is playing this activity's playlist
	 */
	private boolean isPlaylistActive() {
		// False when the service is unbound or holds a different playlist. Seek, prev or next
		// routing, and every broadcast in AudioServiceReceiver, depend on this check.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /*
    ** Context menu helpers
     */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Every added item uses the track index as its item id and the action as its group id,
		// which is how onContextItemSelected tells them apart. An invalid index gives an empty
		// menu.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Name selected item
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report a phone type.
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(1, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/*
	** Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share,
	** 6 track info, 11 download and play, 12 download, 13 cancel download,
	** 14/15 play, 16 pause, 17 stop, 18 reset position, 19 remove from cache.
	** The item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		boolean handled;

		// A menu item with id -1 is passed to the superclass unchanged.
		final int trackIndex = menuItem.getItemId();

		if (trackIndex != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Setting a sound needs two grants. Modifying system settings is checked
						// first; if it is missing, the settings screen flow runs and resumes in
						// onActivityResult. Storage permission is then ensured before
						// setTrackAsSound runs.
						if (canWriteSettings()) {
							ensureStoragePermission(1, trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// Show share dialog
								String notificationText = describeNowPlaying(audioItem);
								if (notificationText.length() == 0) {
									notificationText = getString(
										R.string.listening_to,
										AppUtils.getAppName(this, themeIndex));
								}

								// Share text from describeNowPlaying, or the app name when that
								// text is empty.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
										notificationText);
							}
							else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The result of isLiveStream is not used here; onPrepareDialog checks
							// it again when choosing the loader.
							audioItem.type.isLiveStream();

							// Show loading progress dialog
							pendingTrack = audioItem;
							// Dialog 3 is the progress dialog, and its onPrepareDialog starts the
							// info load for pendingTrack.
							showDialog(3);
						}
					}
                    break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Live streams and items that are not downloadable are never sent to the
						// cache. A bound cache service is called directly; otherwise a DOWNLOAD
						// intent starts it, with AUTOPLAY true for this entry.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent cacheIntent = new Intent(
									"com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra(
									"com.pelririx.ostspidermansongs.extra.FROM_URI",
									audioItem.uri);
								cacheIntent.putExtra(
									"com.pelririx.ostspidermansongs.extra.AUTOPLAY",
									true);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Same as the previous entry, but the download does not start playback.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent cacheIntent = new Intent(
									"com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra(
									"com.pelririx.ostspidermansongs.extra.FROM_URI",
									audioItem.uri);
								cacheIntent.putExtra(
									"com.pelririx.ostspidermansongs.extra.AUTOPLAY",
									false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track. For other rows the entry does nothing but still
					// counts as handled.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
					}
					break;
				case 18:
					// When the row is the playing track, the service seeks to 0 and the cache
					// progress is cleared. Any other row only has its cached progress cleared,
					// which needs a bound cache service. The list is redrawn only if a reset
					// happened.
					if (audioService != null && playlist != null) {
						boolean positionReset;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							positionReset = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							positionReset = true;
						}
						else {
							positionReset = false;
						}
						if (positionReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the cached file through the bound service, or starts the service
					// with a DELETE intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent(
									"com.pelririx.ostspidermansongs.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								deleteIntent.putExtra(
									"com.pelririx.ostspidermansongs.extra.FROM_URI",
									audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					// Unknown group ids go straight to the superclass, skipping the handled flag.
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Ensures storage permission is granted and a ringtone, notification, or alarm is set.
	 *
	 * @param soundType One of 1 (ringtone), 2 (notification), or 3 (alarm)
	 * @param trackIndex Index in playlist
	 */
	private void ensureStoragePermission(int soundType, int trackIndex) {
		// The pending values are stored before any asynchronous step, because the permission
		// result and the rationale dialog only know the request code. The sound type is used as
		// the request code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
		// notification and alarm.
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale is shown only when the platform says one should be; otherwise the
			// request goes straight to the system dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingPermissionType, which equals soundType at
								// this point, as the request code.
								ActivityCompat.requestPermissions(
									Audio206394.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing the rationale ends the request with
								// nothing set.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Permission is already granted, so the sound is set immediately and the pending
			// values are cleared.
			switch (soundType) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows a message to the user explaining why a permission is needed.
	 */
	private void showPermissionRationale(String message,
											DialogInterface.OnClickListener listener,
											DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, which lets it branch on the button constant.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Responds to user granting permission. Once granted, it immediately sets the new ringtone,
	 * notification or alarm sound.
	 *
	 * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,	int[] grantResults) {
		switch (requestCode) {
			case 1: // Ringtone
				// An empty grant array, as when the request is interrupted, sets nothing. The
				// pending values are cleared for every request code, including ones passed to the
				// superclass.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to allow modifying system settings. The result arrives in
	 * {@link #onActivityResult(int, int, Intent)} with request code 50.
	 *
	 * @param soundType 1 = ringtone, 2 = notification sound, 3 = alarm sound
	 * @param trackIndex Index in playlist
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Request Modify System Settings permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system page where the user allows this package to modify
							// system settings. Request code 50 is matched in onActivityResult.
							intent.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private boolean canWriteSettings() {
		// Before API 23 the write settings permission is granted at install, so only newer
		// releases ask Settings.System.canWrite.
		return (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) :
			true;
	}

	/**
	 * Shows the loaded information about the item in the track info dialog.
	 *
	 * @param info Stream metadata for the item, or the empty instance if there is none.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The load has finished, so it no longer needs to be cancelled or saved.
		pendingLoadTask = null;
		pendingTrack = null;

		if (handler != null) {
			// The dialog work is posted to the main-thread handler, so it runs there whatever
			// thread delivers the result.
			handler.post(new Runnable () {
				@Override
				public void run () {
					// Removing dialog 3 dismisses and discards the progress dialog before the info
					// dialog, dialog 2, is shown and filled by onPrepareDialog.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;	// force scroll to top when shown
					showingTrackInfo = true;
					showDialog(2);
					hasNewErrorHtml(item.uri);
				}
			});
		}
	}

	// Track-info hooks of TrackInfoLoadedCallback and TrackInfoFallback: drop the finished load,
	// start the filled dialog at the top, and nothing to prepare before it shows.
	void resetTrackInfo() {
		pendingLoadTask = null;
		pendingTrack = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareInfoDialog() {
	}

	/*
	** Sets the texts shown in the track info dialog
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		// The comparison is by reference with the shared empty instance. Example: item "Track 1"
		// with song title "Tune" gives "Track 1", a blank line, then "Tune". The status line reads
		// online for any nonzero status, followed by listener, peak, maximum and bitrate lines.
		if (info != null && info != TrackInfo2.empty()) {
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl +
					info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (info.status != 0 ?
				getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline)) + nl +
				getString(R.string.metadata_current_listeners,
					info.currentListeners,
					info.uniqueListeners) + nl +
				getString(R.string.metadata_peak_listeners,
					info.peakListeners) + nl +
				getString(R.string.metadata_max_listeners,
					info.maxListeners) + nl +
				getString(R.string.metadata_bitrate,
					info.bitrate);
		}
		else {
			// With no stream info, the title is the item title and the stream status section is
			// empty, so onPrepareDialog hides it.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so those rows stay hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * pendingLoadTask and pendingTrack are non-null only while an info load runs. The cancel
	 * listener and onDestroy use them to stop it. lastErrorHtml is restored from the
	 * "LastBad7Html" key, and volatile makes writes visible across threads.
	 */
	TrackInfoTask pendingLoadTask;
	AudioItem pendingTrack;
	volatile String lastErrorHtml;

	/**
	 * The dialog's OK and cancel handlers clear showingTrackInfo, so a closed dialog is not
	 * reopened after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True for a non-null value that differs from lastErrorHtml. onPrepareDialog passes a stream
	 * URI, so a live stream whose URI equals lastErrorHtml shows empty info instead of being
	 * fetched.
	 */
	private boolean hasNewErrorHtml(String html) {
		return (html != null && !html.equals(lastErrorHtml));
	}

	@Override
	protected Dialog onCreateDialog(int dialogType) {
		Dialog dialog = null;
		switch (dialogType) {
			// Activity managed dialogs call this once per id until removeDialog, and
			// onPrepareDialog on every show. trackInfoView is kept so onPrepareDialog and
			// onSaveInstanceState can reach the text and scroll views.
			case 2:
				// Inflate track info layout
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =	inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				dialog = alertBuilder
					.setCancelable(true)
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
				// Indeterminate progress shown while a loader runs. Cancelling it cancels the
				// task, forgets the pending item and removes the dialog so it is rebuilt next
				// time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingLoadTask != null) {
							pendingLoadTask.cancel(true);
							pendingLoadTask = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogType);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);

		// Each optional section has a heading, a line and a text view, which are shown or hidden
		// together depending on whether the text is empty. The title instead falls back to a "no
		// title" string.
		if (dialogType == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);

						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// scroll to last view position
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogType == 3) {
			// Picks a loader for the pending item. Live streams use HtmlFetchTask, assets use
			// AssetInfoTask on an opened file descriptor, and anything else uses StreamInfoTask.
			// Every path ends in showTrackInfo or removes the progress dialog.
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null) {

				if (audioItem.type.isLiveStream()) {

					if (hasNewErrorHtml(audioItem.uri)) {
						pendingTrack = audioItem;
						TrackInfoTask.Listener htmlTaskHandler = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(TrackInfo2 info) {
								showTrackInfo(audioItem, info);
							}
						};

						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(
								htmlTaskHandler);
						pendingLoadTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] {audioItem.uri});
					} else {
						showTrackInfo(
								audioItem,
								TrackInfo2.empty());
					}
				}
				else {
					pendingTrack = audioItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(TrackInfo2 info) {
							showTrackInfo(audioItem, info);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingLoadTask = assetInfoTask;
						try {
							// A non-empty playlist folder is prepended. Example: folder "audio"
							// and URI "a.mp3" open "audio/a.mp3" from the assets.
							String path = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
						}
						catch (IOException e) {
							// Failing to open the asset clears the pending load and removes the
							// progress dialog without showing info.
							e.printStackTrace();
							pendingLoadTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						pendingLoadTask = streamInfoTask;
						streamInfoTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else {
				// With no pending item, for example after recreation without one, the progress
				// dialog is removed instead of waiting forever.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/*
	** Responds to Write Settings request
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not relied on; canWriteSettings is asked again. On
		// success the saved sound type and index continue into the storage permission step;
		// otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continue the pending set-sound request
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable() {
		// Assumed capable when no TelephonyManager is returned. Otherwise capable means a phone
		// type other than NONE.
		boolean capable = true;
		TelephonyManager teleManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (teleManager != null) {
			capable = teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return capable;
	}

	/**
	 * Sets the item at the specified index as ringtone, notification or alarm sound
	 * through SetRingtoneService. Caller must verify permission is granted.
	 *
	 * @param position Index of selected item in playlist
	 * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE,
	 *                     RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM
	 */
	private void setTrackAsSound(final int position, final int ringtoneType) {

		// Verify destination
		if (Environment.MEDIA_MOUNTED.equals(Environment
			.getExternalStorageState())) {

			// The work runs only while external storage is mounted. Live streams cannot become
			// sounds, and the ringtone is refused on devices without a phone type. Otherwise
			// SetRingtoneService receives the item, the playlist folder and the RingtoneManager
			// type, and reports back through RINGTONE_SET or ERROR broadcasts.
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(ringtoneType);
						String message = getString(
							R.string.unable_to_set_live_stream,
							soundTypeName);
						Toast.makeText(
							this,
							message,
							Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra(
							"com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM",
							audioItem);
						serviceIntent.putExtra(
							"com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						serviceIntent.putExtra(
							"com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(
						this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			// The toast names the requested kind of sound via getSoundTypeName.
			String soundTypeName = getSoundTypeName(ringtoneType);
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for anything else. The shown callers pass only those three types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return soundTypeName;
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty. Example: title
	 * "Song" with artist "Band" gives "Song (Band)"; album "LP" plus artist "Band" gives "Song
	 * (LP, Band)". A shareable URI is appended after a space. Without a title, the URI alone is
	 * used, or an empty string. The result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String notification = "";
		if (audioItem != null) {
			String nowPlaying = audioItem.title;
			if (nowPlaying != null
					&& nowPlaying.length() > 0) {
				// Read optional description fields. If any value exists,
				// append to title.
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumAvailable =
					album != null && album.length() > 0;
				boolean artistAvailable =
					artist != null && artist.length() > 0;
				boolean yearAvailable =
					year != null && year.length() > 0;
				if (albumAvailable || artistAvailable || yearAvailable) {
					nowPlaying += " (";

					if (albumAvailable) {
						nowPlaying += album;
						if (artistAvailable) {
							nowPlaying += ", " + artist;
						}
						if (yearAvailable) {
							nowPlaying += ", " + year;
						}
					}
					else if (artistAvailable) {
						nowPlaying += artist;
						if (yearAvailable) {
							nowPlaying += ", " + year;
						}
					}
					else if (yearAvailable) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if (audioItem.isUriShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + audioItem.uri;
				}
			}
			else {
				String nowPlayingUri = audioItem.uri;
				if (nowPlayingUri != null
						&& nowPlayingUri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
				else {
					nowPlaying = "";
				}
			}
			notification = nowPlaying;
		}
		return getString(R.string.listening_to, notification);
	}

	/**
	 * Handles clicks on the player controls.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the service our playlist each time and starts from the playlist's current
			// index. With no playlist it uses index 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent audioIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
					startService(audioIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service plays this playlist, the command goes to the service. Otherwise
				// only the local current index moves back, and the redraw shows the new selection
				// without starting playback.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				// Mirrors previous. advance with MANUAL moves the local selection when our
				// playlist is not the one playing.
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, and any other mode becomes SEQUENTIAL.
				// The toast confirms the new state.
				Playlist.ShuffleMode mode = getPlayMode();
				switch (mode) {
					case SEQUENTIAL:
						setPlayMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
						break;
					case SHUFFLE:
						setPlayMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
						break;
					default:
						setPlayMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
						break;
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	// Play and pause buttons of the player controls
	private ImageButton playButton;
	private ImageButton pauseButton;

	private void showRefreshSpinner() {
		// Before the menu exists there is no item to attach the progress view to. The request is
		// then remembered, and onCreateOptionsMenu replays it.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;

	/**
	 * Updates the seek bar, times and buttons from the bound service.
	 */
	private void bindSeekBar() {
		// The seek bar is looked up on every call, because onStop nulls it. It is enabled only
		// while the service plays this playlist; otherwise it is disabled and the rest is skipped.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				// Set progress bar max if track is loaded
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress and seekTo share one
					// unit. A position of -1 resets the bar and time to 0 and 0:00, and a duration
					// of -1 shows 0:00 as the total.
					seekBar.setMax(audioService.getDuration());

					// Get service's current text
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Update progress bar position if audio is playing
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-per-second progressUpdater chain only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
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
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Update text of running time
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Update play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/*
	** Resets the seek bar and elapsed time
	 */
	private void resetSeekBar() {
		// Looks up the seek bar if onStop cleared it. The time text is reset even when no bar is
		// found.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/*
	** Loads the playlist file through the playlist manager.
	 */
	private void loadPlaylistFile(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, which installs the playlist, or
		// PLAYLIST_NOT_LOADED, which starts an expansion.
		Intent loadPlaylistIntent =
			new Intent (
				"com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.action.LOAD",
				null,
				this,
				Audio206394_PlaylistManager.class);
		loadPlaylistIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME",
			"Audio206394_playlist.json");
		loadPlaylistIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(loadPlaylistIntent);
	}

	/*
	** Saves the playlist file through the playlist manager.
	 */
	private void savePlaylistFile() {

		Intent savePlaylistIntent =
			new Intent (
				"com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.action.SAVE",
				null,
				this,
				Audio206394_PlaylistManager.class);
		savePlaylistIntent.putExtra(
			"com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME",
			"Audio206394_playlist.json");
		// The manager takes the playlist from this static slot, so it has to be set before the
		// SAVE intent is started.
		Audio206394_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Shows the pause button while our playlist is playing, otherwise the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		// Switch between Play and Pause buttons
		if (!isPlaying || !isPlaylistActive()) {

			// Show Play button and hide Pause button
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		} else {
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateModeIndicators() {
		// Reads both modes from preferences and redraws the shuffle and repeat indicators.
		updatePlayModeIndicator(getPlayMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updatePlayModeIndicator(Playlist.ShuffleMode playMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		// Shuffle on uses the accent color; sequential or any other mode restores the plain icon
		// with the secondary color.
		if (shuffleButton != null) {
			switch (playMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
		// accent color. OFF and any other mode use the plain icon in the secondary color.
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
						ThemeUtils.resolveColor(
							this,
							R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null &&
			message.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(
					this,
					"",
					Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows the total time of the track.
	 */
	private void setTotalTimeText(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	/**
	 * Shows the elapsed time of the track.
	 */
	private void setCurrentTimeText(String current) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	/**
	 * Shows the status text in the track title view and remembers it.
	 * @param title Song title or status message
	 */
	private void setTrackTitleText(String title) {
		// statusText is stored even when the view is missing, so onSaveInstanceState and onCreate
		// can restore the title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/*
	** Blinks the elapsed time indicator
	 */
	private boolean blinkVisible = false;
	private void blink() {

		// Each timer tick flips visibility. Example: with blinkVisible false the time is hidden
		// and the flag becomes true, so the next tick shows it again.
		if (currentTimeView != null) {
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping also leaves the elapsed time visible, so a blink that ends mid-cycle does not
		// keep it hidden. This happens only if the view has been found.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	** True if the cached file of the item exists
	 */
	private boolean isCachedFileAvailable(String uri) {
		// Needs a bound cache service and a non-empty URI; it then checks that the file at the
		// cache service's path for the URI exists.
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	/*
	** Notifications to be handled by activity's broadcast receiver
	 */
	public class SetRingtoneReceiver extends  BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelririx.ostspidermansongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/*
	** Notifications to be handled by activity's broadcast receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// update is computed against the old playlist before it is replaced. Example: no
			// service gives false; a service without a playlist gives true; a service on another
			// playlist gives false. The loaded playlist takes the preference modes, is synced and
			// shown, and is saved back through the manager.
			if ("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean update = audioService != null;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p != null) {
						update = p.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist loadedPlaylist =
					Audio206394_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					savePlaylistFile();

					// A service that was on our playlist, or had none, receives the loaded
					// instance with start index 0.
					if (update) {
						// Service was playing our playlist, so give it the loaded one
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update progress bar
					bindSeekBar();

					// Blink the elapsed time if our playlist is paused
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist exists, so start the expansion process.
				expandPlaylist();
			}
			else if ("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, but nothing is saved here, since the expansion request
				// already asked the manager to save. The spinner is hidden even when no playlist
				// came back.
				boolean update = audioService != null;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p != null) {
						update = p.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist expandedPlaylist =
					Audio206394_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (update) {
						// Service was playing our playlist, so give it the expanded one
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Remove wait spinner
				hideRefreshSpinner();
			}
			else if ("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING changes
				// anything, by ending the spinner.
				String state =
					intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
				if (state != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(state);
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
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	** Notifications to be handled by activity's broadcast receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored while the service is unbound or playing another playlist, so
			// another screen's playback does not touch these controls.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {

				String stateString =
					intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");
				intent.getIntExtra(
					"com.pelririx.ostspidermansongs.extra.PLAYER_TYPE",
					0);
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing shows the service's text and the pause button, and resets time to
					// zero. Playing rebinds the seek bar, which restarts progress updates. Paused
					// shows Play and blinks. Stopped resets the bar and clears the title unless it
					// is already the no_track placeholder.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the list, so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
						intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text =
					intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped, any other incoming
				// text clears the title unless the title already shows the placeholder. Example:
				// stopped with title "Song A" and incoming "Song B" gives an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
				// Service errors replace the title text; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra(
					"com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/*
	** Gives the service the new playlist, keeping the current track if the
	** service is playing the same playlist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		// A service without a playlist receives the new one as is. Otherwise the new playlist
		// takes the service's playback state, and, when the service holds a different instance of
		// the same playlist, the index of the item actually playing.
		if (audioService != null && newPlaylist != null) {
			// Get player's current playlist
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.prepare();
				// Callers pass the field itself, so playlist and newPlaylist are the same object
				// here. If the service holds a playlist that neither matches it nor is the same
				// playlist, the method returns without handing anything to the service.
				if (!p.isIdenticalTo(playlist)) {
					if (!p.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service copy's index is trusted only if its item matches the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first as an item and then by URI. Example: the service plays "b.mp3", which
					// sits at index 5 in the new list, so index 5 becomes current. An index that
					// is not found is not applied.
					int currentIndex = p.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(
								p.getItem(currentIndex),
								audioService.getCurrentItem())) {
						AudioItem matchingItem = audioService.getCurrentItem();
						if (matchingItem != null) {
							currentIndex = newPlaylist.indexOf(matchingItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(matchingItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Keep the player state of the service
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Start index 0 matches every other place that hands the service a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Walks the playlist on a background thread and brings cache entries in line with the files
	 * and with the player. owner must be assigned before execute, because doInBackground reads
	 * every field through it. The loops check isCancelled per track, so the cancel from onStop
	 * ends the walk early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio206394 owner;

		@Override
		protected Boolean doInBackground(Object[] params) {

			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoResumeEnabled();

				if (owner.audioService != null) {

					// When the service is on another playlist, a placeholder item stands in for
					// its track, so the running status is updated for no row.
					boolean trackMatches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem playerTrack;
					if (trackMatches) {
						playerTrack = owner.audioService.getCurrentItem();
					}
					else {
						playerTrack = AudioItem.empty();
					}
					int itemCount = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = owner.playlist.getItem(trackIndex);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						boolean isPlayerTrack = audioItem.isSameTrack(playerTrack);

						if (owner.cacheService.contains(uri)) {
							CacheItem cacheItem = owner.cacheService.getItem(uri);
							// An entry marked available is cleared when caching is off or its file
							// is gone.
							if (cacheItem.available &&
								!(cacheEnabled && owner.isCachedFileAvailable(uri))) {
								owner.cacheService.setAvailable(uri, false);
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto resume on, queued downloadable items that are not live
							// streams start downloading without auto play.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									owner.cacheService.download(
											audioItem.uri,
											false,
											false
									);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// Entries still marked playing or streaming that are not the
								// player's current track are reset to STOPPED.
								if (!trackMatches || !isPlayerTrack) {
									owner.cacheService.setStatus(
										uri,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Update running status of the track that is playing
						if (trackMatches && isPlayerTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setStatus(
										uri,
										CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Player is not bound, so only clear cached flags of missing files
					int itemCount = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = owner.playlist.getItem(trackIndex);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						if (owner.cacheService.contains(uri)
								&& owner.cacheService.getItem(uri).available
								&& !(cacheEnabled && owner.isCachedFileAvailable(uri))) {
							owner.cacheService.setAvailable(uri, false);
							changed = true;
						}
					}
				}
			}

			// Reports whether any cache entry changed.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {

			// Runs on the main thread; the list is redrawn only after an uncancelled run that
			// changed something.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
