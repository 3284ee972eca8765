/*
 * Shows an audio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it action intents. The track list is either built at once from resource arrays or
 * requested from the Audio206408_PlaylistManager service, which hands the result back through a
 * static holder and a broadcast. onStart binds the service and registers three broadcast
 * receivers; onStop saves the playlist, unbinds and unregisters them, so service updates reach the
 * screen only between those calls. Shuffle and repeat choices live in shared preferences and are
 * pushed both to the local Playlist and to the service's playlist. Row context menus lead to
 * ringtone setting after a write-settings then storage permission round trip, to sharing, to
 * downloads, and to a track-info fetch shown through managed dialogs 3 (progress) and 2 (result).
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Listens for clicks on the player control buttons and implements the two PlaylistAdapter
 * callbacks; refreshPlaylistView passes this activity to the adapter, so row taps arrive at
 * onTrackClicked and row context menus at onCreateTrackContextMenu.
 */
public class Audio206408 extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper, with the "material" key, whether the parent screen can be
		// reached from here.
		return themeHelper.isReachable(this, "material");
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
    	// The parent class names are read from a string array resource on every call.
    	return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio206408_activity_title);
	}

	@Override
    protected void setContentView() {  	
	    // audio_main must contain the recycler view, because onCreate calls setHasFixedSize on it
	    // without a null check; every other view it uses is looked up with a null check.
	    this.setContentView(R.layout.audio_main);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setToolbarTitle(R.string.Audio206408_activity_title);
		
        // The control bar starts as a ViewStub that is swapped for the music_controls layout.
        // Setting the inflated id to NO_ID keeps whatever id the music_controls root declares,
        // which onToolbarSwatchReady later uses to find the bar and color its background.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
        	View controlsView = stub.inflate();
        	if (controlsView == null) {
        		stub.setVisibility(View.GONE);
        	}
        }

    	// Play and pause are cached in fields because updatePlayButtons switches their visibility
    	// on every state change; the null checks let a layout without them still start.
    	if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {           
            playButton.setOnClickListener(this);
        }

    	if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {           
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat are not cached; all of them route to onClick, which tells
        // them apart by view id.
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {                
                imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {                
                imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) { 
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) { 
            imageButton.setOnClickListener(this);
        }
        
		// setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
		// size; layoutManager is kept so savePlaybackPosition and refreshPlaylistView can read and
		// restore the top row.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1 and is resolved once; it is read only to put the app name into
        // fallback share text.
        if (stationId == -1) {
            stationId = AppUtils.getSourceId(this);
        }
        
        // Becomes true when the activity is recreated while a track-info dialog was open or its
        // fetch was pending; in that case an expandable playlist is loaded with an age limit of 0
        // instead of 24 hours.
        boolean restoringTrackInfo = false;
        // Reads back exactly the keys written by onSaveInstanceState; a key renamed on one side
        // only silently yields null, false or 0 here.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	restoringTrackInfo = showingTrackInfo || (pendingTrackItem != null);
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		// The restored status text is put back into the title view at once instead of
        		// waiting for the next service broadcast.
        		this.setTitleText(statusText);
        	}
        	// These two flags let onCreateOptionsMenu bring back the refresh item and its spinner
        	// if an expansion was running when the activity was destroyed.
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        		
		// firstCreate allows track 0 to be started automatically once, and only on a fresh launch;
		// either refreshPlaylistView or onServiceConnected uses it, whichever first sees both a
		// playlist and a bound service.
		firstCreate = savedInstanceState == null;
		
		// When the manager service is idle this screen starts getting the playlist itself: an
		// expandable list is loaded from its saved JSON file, a plain list is built here
		// synchronously. When the manager is busy, its broadcast delivers the playlist later and
		// only the flags are set.
		if (!Audio206408_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio206408_track_types, R.array.Audio206408_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L; // 24 hours
				if (restoringTrackInfo) {
					// Track-info state is being restored, so the saved file is requested with no
					// allowed age at all.
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			} else {
		    	// Builds the playlist in place from four resource arrays (files, titles,
		    	// descriptions, types) and shows it at once; no broadcast is involved on this
		    	// path.
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	// expandPlaylist sets the same id string, so both ways of building give the
		    	// playlist the same id.
		    	builder.playlistId = "Audio206408/playlist_671527_645423_206408";
		    	builder = builder.addTracks(this,
		    		R.array.Audio206408_track_files,
		    		R.array.Audio206408_track_titles, 
		    		R.array.Audio206408_track_descriptions,
		    		R.array.Audio206408_track_types);
		    	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		    	// Shuffle and repeat come from shared preferences, so a rebuilt list keeps the
		    	// user's last choice.
		    	builder.shuffleMode = this.getShuffleMode();
		    	builder.repeatMode = this.getRepeatMode();
		    	builder.ownerClassName = this.getClass().getName();
		    	playlist = builder.build();
		    	refreshPlaylistView();
			}
		} else {
			// Only on a fresh start are expandability and the refresh item recomputed here; after
			// recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio206408_track_types, R.array.Audio206408_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner now, or marks it to be shown once the options menu exists.
			if (Audio206408_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);
		
		// Records the display rotation as it was when the activity was created.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
	        displayRotation = d.getRotation();
		}

	    // Applies theme-derived colors first; onToolbarSwatchReady calls applyColors again once
	    // toolbar colors are known.
	    this.applyColors(Color.WHITE);
    }
	
	// Color.WHITE (-1) means: take the text color from the toolbar theme
	private void applyColors(int toolbarTextColor) {
		// defaultColor is taken from the toolbar theme or from the given color, then activeColor
		// is the theme's inactive variant of it. If the toolbar_theme attribute does not resolve
		// (0), defaultColor keeps its previous value and activeColor equals defaultColor.
		if (toolbarTextColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			defaultColor = toolbarTextColor;
		}
		activeColor = defaultColor;
    	// The theme is resolved a second time because the first lookup runs only when white was
    	// passed in; activeColor needs it in both cases.
    	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
    		activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),defaultColor);
    	}
    	
        // Play, pause, prev, next, title and both time labels use defaultColor; the shuffle and
        // repeat indicators start in activeColor, and updateShuffleIcon and updateRepeatIcon later
        // switch an indicator to defaultColor while its mode is on.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(defaultColor);
        }
                      
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(defaultColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {                
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {                
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
                      
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) { 
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
                      
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) { 
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(defaultColor);
        }
	} 
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
			int toolbarTextColor) {
        // A white swatch (Color.WHITE is -1) is not used as a background, so in that case the
        // control bar keeps the background from its layout and toolbarColor is not updated.
        if (toolbarColor != Color.WHITE) {
        	this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            } 
        }
        
        // Text colors are reapplied even when the background was skipped; a white text color again
        // means: read it from the toolbar theme.
        this.applyColors(toolbarTextColor);
	}
	
	private static String getEventName()
	{
		// Lowercases the literal, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService call while the first connection is pending;
        // onStop resets it together with serviceBound.
        if (!serviceBound && !serviceBinding) {       	
	        serviceBinding = true;
	        Intent serviceIntent = new Intent("com.pelririx.ostspidermansongs.audio.action.START", null,this, AudioService.class);
	        serviceIntent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE",0);
	        this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, and onStop unregisters it and
        // nulls the field, so each start and stop pair registers and unregisters every receiver
        // exactly once.
        if (audioServiceReceiver == null) {
            // Playback broadcasts from the audio service (state, now-playing text, position, track
            // change, error), all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");      
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);      
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
		}
        if (setRingtoneReceiver == null) {
            // Success and error results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");      
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);      
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
		}
        if (playlistManagerReceiver == null) {
        	// Results of this screen's playlist manager; LOADED and EXPANDED replace the shown
        	// list, NOT_LOADED leads to an expansion.
        	IntentFilter intentFilter = new IntentFilter("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.ERROR");      
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);      
        	playlistManagerReceiver = new PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null) {
        		this.registerReceiver(playlistManagerReceiver, intentFilter);
        	}
        }
        // Without a bound service this only disables the seek bar; onServiceConnected calls
        // updateSeekBar again once the service arrives.
        this.updateSeekBar();
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked again after a restart: an EXPANDED status starts
		// another expansion, a SAVED status reloads the file with the 24-hour limit, and any other
		// status does nothing.
		if (playlistExpandable) {
    		AdManager.refresh();
    		PlaylistStatus playlistStatus = Audio206408_PlaylistManager.getStatus(this);
    		if (playlistStatus == PlaylistStatus.EXPANDED) {
    			this.expandPlaylist();
    		} else if (playlistStatus == PlaylistStatus.SAVED) {
    			long maxAge = 86400000L; // 24 hours
    			this.loadPlaylist(maxAge);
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
		// Scroll position, playback state and current index go to the activity's preferences on
		// every pause.
		this.savePlaybackPosition();
		// Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is skipped if the manager is already saving or expanding, to avoid a second overlapping
        // save.
        if (playlistExpandable && !Audio206408_PlaylistManager.isSavingOrExpanding(this)) {
        	this.savePlaylist();
        }
        // Cancels with interruption; the task's loops also check isCancelled once per track and
        // stop there.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound) {
        	this.unbindService(serviceConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	this.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        // Dropping the view references makes setTitleText and updateSeekBar look the views up
        // again; a null titleView also makes the next updateSeekBar refill the title from the
        // service.
        titleView = null;
        seekBar = null;
        // Removes the spinner; if an expansion is still running, onCreate or onRestart shows it
        // again.
        this.hideRefreshAction();
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only onDestroy cancels a running track-info fetch; onStop leaves it running so the
        // dialog can still be filled after a short stop.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
   
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the activity is being recreated for a configuration change before the base
    	// class returns its retained object.
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrackItem is written only while a fetch is pending; onCreate treats its presence,
        // or showingTrackInfo, as a reason to restore the track-info dialog.
        if (pendingTrackItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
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

	private void expandPlaylist() {
        // Hands the manager an empty playlist that carries this screen's id, load mode and stored
        // modes, then asks it to fill it from the four resource arrays and to save the result to
        // Audio206408_playlist.json once expanded. The filled list returns through the
        // PLAYLIST_EXPANDED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206408_PlaylistManager.class); 
        
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio206408/playlist_671527_645423_206408";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist pl = builder.build();
		// The empty playlist is placed in the manager's static holder before the service is
		// started.
		Audio206408_PlaylistManager.setCurrentPlaylist(pl);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206408_track_files);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206408_track_titles);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206408_track_descriptions);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206408_track_types);
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME","Audio206408_playlist.json");
		intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		this.startService(intent);
		// Shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		this.showRefreshAction();
	}
    
    private void refreshPlaylistView() {
    	// Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
    	// the saved top row. On a fresh creation with a bound service it starts track 0 when the
    	// service is stopped, or paused on another playlist; firstCreate is cleared only once the
    	// service is known, so otherwise onServiceConnected makes the same decision later.
    	if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
            	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206408));
            } else {
            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(playlist);
            	}
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
            	// listIndex is written by savePlaybackPosition; with no saved value the list
            	// starts at row 0.
            	int topIndex = prefs.getInt("listIndex", 0);    
            	if (layoutManager != null) {
            		layoutManager.scrollToPosition(topIndex);
            	}
            }
        	if (firstCreate) {
            	if ((playlist != null) && (audioService != null)) {
            		boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            		if (audioService.isStopped() || 
            				(audioService.isPaused() && !isActive)) {
            			this.playTrackAt(0);
            		}
            		firstCreate = false;
            	}
        	}
		}
    }
    
    @Override
    public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
		    Audio206408.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}
    
    private void playTrackAt(int position) {
    	// Moves the local cursor, then gives the whole playlist to the service and sends it a play
    	// intent carrying the index. Nothing is sent when the adapter has no item at that position
    	// or the service is not yet bound.
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = null;
    	if (adapter != null) {
    		item = adapter.getItem(position);
    	}
    	if (item != null) {
       	    if (this.audioService != null)  {
       	    	this.audioService.setPlaylist(playlist);
       	    	this.audioService.startIndex = 0;
       	    	this.audioService.setAutoPlay(false);
				// The play action and the class both come from the bound service instance; the
				// index travels in the TRACK_INDEX extra.
				Intent intent = new Intent(audioService.getPlayAction(),null,this,this.audioService.getClass());
				intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX",position);
				this.startService(intent);
				// Clearing titleView makes the following updateSeekBar put the service's
				// now-playing text into the title.
				titleView = null;
	            // When not bound, the same intent is also used for binding, and onServiceConnected
	            // then updates the seek bar; when bound, it is updated here.
	            if (!serviceBound) {
	            	serviceBinding = true;
	                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	            } else {
	            	this.updateSeekBar();
	            }
       	    }
    	}
    }
    
    private void  setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
    	// Applies the mode to the service and the local list, updates the icon and stores
    	// REPEAT_MODE with a synchronous commit, which getRepeatMode reads back. A null or empty
    	// message shows no toast.
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
        	playlist.repeatMode = repeatMode;
    	}
    	this.updateRepeatIcon(repeatMode);
		SharedPreferences appPrefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",Context.MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			this.showStatusToast(message);
		}
    }
    
    private void  setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
    	// The local list is shuffled first. The service's list is shuffled on its own only when
    	// hasSameOrder reports a difference from the local list, or when there is no local list;
    	// then the icon is updated and PLAYLIST_MODE is stored.
    	Playlist servicePlaylist = null;
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
    				servicePlaylist.shuffle();
    			}
    		}
    	}
    	this.updateShuffleIcon(shuffleMode);
		SharedPreferences appPrefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",Context.MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			this.showStatusToast(message);
		}
    }
    
    private Playlist.RepeatMode getRepeatMode() {
    	// The stored name wins, with OFF as the default when no value is stored; the chain of
    	// playlist, service and then OFF is used only when no preferences object is returned. A
    	// stored name that is not a RepeatMode constant makes valueOf throw
    	// IllegalArgumentException.
    	Playlist.RepeatMode repeatMode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",Context.MODE_PRIVATE);
		if (appPrefs != null) {
		    String repeatString = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		    repeatMode = Playlist.RepeatMode.valueOf(repeatString);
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
    
    private Playlist.ShuffleMode getShuffleMode() {
    	// Same scheme as getRepeatMode, with SEQUENTIAL as the default name and the final
    	// fallback.
    	Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity",Context.MODE_PRIVATE);
		if (appPrefs != null) {
			String shuffleString = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		    shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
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
    
    private void savePlaybackPosition()
    {
    	// Stores the first fully visible row (NO_POSITION, e.g. when no row fits completely,
    	// becomes 0) and, when a playlist exists, the name of its playback state and its current
    	// index.
    	if (layoutManager != null) {
    		int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (topIndex == RecyclerView.NO_POSITION) {
    			topIndex = 0;
    		}
    		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", topIndex);
    				if (playlist != null) {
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
    	MenuInflater inflater = this.getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	// With showShareAction the share item is pinned to the toolbar with the share icon;
    	// otherwise it is removed from the menu.
    	if (showShareAction) {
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
    	// refreshMenuItem is kept only while a refresh item is wanted; a spinner requested earlier
    	// through startProgressWhenReady is started here, once the item exists.
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady) {
    			this.showRefreshAction();
    		}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Runs every time the menu opens, so the checked submenu entries reflect changes made with
    	// the indicator buttons.
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				MenuItem checkedItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				// default falls through into OFF, so any other mode is shown as off.
				switch (repeatMode) {
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// handled decides whether the base class also sees the item; the two shuffle items leave
		// it false, so they are passed on to super after being applied.
		switch (item.getItemId()) {
			default:
				break;
			case R.id.share:
			{
				// With a track in the service: "listening to" the now-playing text, unless it is
				// empty or the no_track string, plus the uri when it may be shared. Without one,
				// the playlist's current item goes through buildShareText. An empty result falls
				// back to the app name.
				String nowPlayingMessage = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlayingMessage = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isUriShareable()) {
							if (nowPlayingMessage.length() > 0) {
								nowPlayingMessage += " ";
							}
							nowPlayingMessage += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingMessage = buildShareText(audioItem);
				}
				if (nowPlayingMessage.length() == 0) {
					nowPlayingMessage = getString(R.string.listening_to,AppUtils.getAppName(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,nowPlayingMessage);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
		    		// The stop action is sent to the service's own class; with no bound service
		    		// nothing is sent, yet the item counts as handled.
		    		Intent intent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
	            break;
			case R.id.refresh:
			{
				// The scroll position is saved first, because refreshPlaylistView restores the
				// saved listIndex when the expanded list arrives.
				this.savePlaybackPosition();
				this.expandPlaylist();
				Audio206408.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items do nothing without a playlist and then fall through to the base
				// class.
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Jumping to the current track only shows a toast here.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}
    
    private boolean isPlaylistActive() {
    	// True only when the service is bound and isSamePlaylist matches its playlist to the shown
    	// one; the control buttons then act on the service, otherwise on the local cursor.
    	return ((audioService != null) && (playlist != null) && 
    			playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry carries the track position as its item id and the action as its group id (6
		// track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
		// decodes. Track info is offered only when the item exists, and the ringtone entry only on
		// devices with telephony.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the track position, because onCreateTrackContextMenu passes position as the
		// item id. The group id picks the action.
		int position = item.getItemId();
		// RecyclerView.NO_POSITION is -1; such entries are passed to the base class.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: // ringtone
				// Ringtone, notification and alarm share one flow: without permission to write
				// system settings the user is sent to grant it first, and onActivityResult resumes
				// with the same type and position; otherwise the storage permission step follows.
				if (ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(1, position);
						break;
					}
					this.requestWriteSettings(1, position);
				}
				break;
			case 2: // notification sound
				if (notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(2, position);
						break;
					}
					this.requestWriteSettings(2, position);
				}
				break;
			case 3: // alarm sound
				if (alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(3, position);
						break;
					}
					this.requestWriteSettings(3, position);
				}
				break;
			case 4: // share track
				if (shareMenuEnabled) {
					// Shares the chosen row's text, falling back to the app name; with no item or
					// no playlist a toast explains why nothing is shared.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareMessage = buildShareText(audioItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to,AppUtils.getAppName(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6: // track info
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item waits in pendingTrackItem; showDialog(3) shows the progress
						// dialog, and onPrepareDialog for id 3 starts the fetch.
						pendingTrackItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			}
			case 11: // download and play
				// Downloads only items that are downloadable and not live streams: directly
				// through a bound cache service, else by starting AudioCacheService with DOWNLOAD
				// and autoplay on.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
				    		intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
				    		intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", true);
				    		this.startService(intent); 
						}
					    Audio206408.getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // download only
				// Same as group 11, but the download does not start playback.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
				    		intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
				    		intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
				    		this.startService(intent); 
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a bound cache service; without one the entry has no effect.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) { 
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row through playTrackAt.
			case 14:
				this.playTrackAt(position);
				Audio206408.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrackAt(position);
				Audio206408.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pauses only when the row is the current track of the playlist the service is
				// playing.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				       	audioService.startIndex = 0;
				       	audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				// Stops only when the row is the current track of the playlist the service is
				// playing.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				       	audioService.startIndex = 0;
				       	audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 18:
				// Rewinds the row: seeks the service to 0 if the row is the playing track, resets
				// the cache service's stored progress for its uri to 0, and redraws the rows if
				// either happened.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				       	audioService.startIndex = 0;
				       	audioService.setAutoPlay(false);
						audioService.seekTo(0);
						changed = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete local copy
				// Deletes the cached copy through a bound cache service, or else by starting
				// AudioCacheService with the DELETE action.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
				   		if (audioCacheService != null) {
						    audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
					    	Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class); 
				    		intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
				    		this.startService(intent); 
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above returns true, even when its preconditions failed and nothing
		// happened.
		return true;
	}
	
	/**
	 * The request code is the menu type (1-3) and the track position waits in pendingPosition,
	 * so onRequestPermissionsResult can finish the job. Both fields go back to -1 on deny, cancel
	 * or completion.
	 */
	private void requestRingtonePermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
	    // Needs WRITE_EXTERNAL_STORAGE. When the system suggests a rationale, a dialog asks first
	    // and only OK requests the permission, with pendingType as request code; otherwise the
	    // request is made at once.
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    		!= PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	String message = getString(R.string.file_save_permission_request);
	        	DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Only OK goes on to the system request; Cancel and any other button clear
	                    // the pending request.
	                    switch (which){
	                        case DialogInterface.BUTTON_POSITIVE:
	                            ActivityCompat.requestPermissions(Audio206408.this,
	                            		new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                            		pendingType);
	                            break;
	                        case DialogInterface.BUTTON_NEGATIVE:
	                	    	pendingType = -1;
	                	    	pendingPosition = -1;
	                            break;
	                        default:
	                	    	pendingType = -1;
	                	    	pendingPosition = -1;
	                    } 
	                }
	            };
	        	// Dismissing the rationale with back or outside touch also clears the pending
	        	// request.
	        	DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	            	    pendingType = -1;
	            	    pendingPosition = -1;
	                }
	            };
	            this.showPermissionDialog(message, onClick, onCancel);
	        }  else {
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
	        }
	    } else {
	        // Permission has already been granted
	    	switch (type) {
	    		case 1:
	    			this.setRingtone(position, 1);
	    			break;
	    		case 2:
	    			this.setRingtone(position, 2);
	    			break;
	    		case 3:
	    			this.setRingtone(position, 4);
	    			break;		
	    	}
    	    // The request is finished, so the pending fields go back to -1.
    	    pendingType = -1;
    	    pendingPosition = -1;
	    }
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		// OK and Cancel share one click listener, which tells them apart by the button constant;
		// back or outside touch goes to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClick);
		builder.setNegativeButton(android.R.string.cancel, onClick);
		builder.setOnCancelListener(onCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the menu types from requestRingtonePermission, and the track
        // comes from pendingPosition. A denial does nothing, and the pending fields are cleared
        // afterwards in every case, other request codes included.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			this.setRingtone(pendingPosition, 1);
                } 
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingPosition, 2);
                } 
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingPosition, 4);
                } 
                break;
            }
            default:
            	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	    pendingType = -1;
	    pendingPosition = -1;
    }
	
	private void requestWriteSettings(int type, int position)
	{
	    pendingType = type;
	    pendingPosition = position;
    	String message = getString(R.string.write_settings_permission_request);
    	DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // As in requestRingtonePermission, only OK continues and any other choice clears
                // the pending request.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    	Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page of this app.
                        i.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                	    pendingType = -1;
                	    pendingPosition = -1;
                        break;
                    default:
                	    pendingType = -1;
                	    pendingPosition = -1;
                } 
            }
        };
    	DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
        	    pendingType = -1;
        	    pendingPosition = -1;
            }
        };
    	this.showPermissionDialog(message, onClick, onCancel);
	}
	
	private boolean canWriteSettings() {
	    // Before API 23 writing system settings needs no runtime grant, so older versions report
	    // true.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this); 
	    } else {
	        return true;
	    }
	}
	
	/**
	 * -1 means no ringtone request is pending; the two request methods set these fields, and every
	 * outcome resets them.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	
	/**
	 * Text shown in the track-info dialog (id 2); showTrackInfo fills it and onSaveInstanceState
	 * keeps it, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set from the menu choice and cleared when the fetch ends,
	 * fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Uri of the last live stream whose page matched a known error text; isNewStatus compares
	 * against it so that stream skips the fetch next time. volatile makes a write from another
	 * thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// May be called from a fetch listener, so the dialog work is posted to the handler. It
		// swaps the progress dialog (3) for the info dialog (2). A null or empty TrackInfo2 gives
		// only the item title; otherwise the song title is added after a blank line, e.g. "Radio"
		// and "Song" give "Radio", two line breaks, "Song", and the status, listener, peak,
		// maximum and bitrate lines fill the shoutcast section.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String ls = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + ls + ls + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any nonzero status picks the online text; the five parts are joined with
						// the platform line separator.
						trackInfoShoutcast = ((trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ls + 
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + ls + 
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + ls + 
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + ls + 
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					// Artist, album and year are blanked here, so onPrepareDialog hides their
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Audio206408.this.isNewStatus(item.uri);
				}
			});
		}
	}
	
	// Hooks of the track-info callbacks: drop the finished fetch, start the filled dialog
	// at the top, and nothing to prepare before it shows.
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}
	
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}
	
	void prepareInfoDialog() {
	}
	
	private boolean isNewStatus(String html) {
		// True for any non-null value other than lastBadHtml, false for null. Example: with
		// lastBadHtml "a", the value "b" gives true and "a" gives false.
		boolean result = false;
		if (html != null) {
			result = !html.equals(lastBadHtml); 
		}
		return result;
	}
	
	/**
	 * True while dialog 2 is meant to be visible; its OK button or a cancel clears it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Managed dialogs are created once per id and reused; removeDialog discards one, so the
		// next showDialog with that id builds it anew.
		switch (id) {
			case 2: // track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
		    	builder.setView(trackInfoView);
		    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				});
		    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
		    		}
				});
		    	dialog = builder.create();
				break;
			}
			case 3: // getting track info
			{
				// Cancelling stops a running fetch, forgets the pending item and discards dialog
				// 3; with no fetch running the cancel only closes it.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing. For id 2 it fills the title and shows artist, album, year,
		// shoutcast and description each with its heading and divider only when that text is
		// non-empty. For id 3 it starts the fetch that fits the item's type.
		super.onPrepareDialog(id, dialog);
        if (id == 2) {
        	if (showingTrackInfo && (trackInfoView != null)) {
	        	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (textView != null) { 
	            	// An empty or null title shows the track_has_no_title string.
	            	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	            		textView.setText(trackInfoTitle);
	            	}
	            	else {
	            		textView.setText(this.getString(R.string.track_has_no_title));
	            	}
	    		}
	    		View heading = trackInfoView.findViewById(R.id.artist_heading);
	    		View line = trackInfoView.findViewById(R.id.artist_line);
	    		TextView topicTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setText(trackInfoArtist);
	    				topicTextView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setVisibility(View.GONE);
	    			}
	    		}
	    		heading = trackInfoView.findViewById(R.id.album_heading);
	    		line = trackInfoView.findViewById(R.id.album_line);
	    		topicTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setText(trackInfoAlbum);
	    				topicTextView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setVisibility(View.GONE);
	    			}
	    		}
	    		heading = trackInfoView.findViewById(R.id.year_heading);
	    		line = trackInfoView.findViewById(R.id.year_line);
	    		topicTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setText(trackInfoYear);
	    				topicTextView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setVisibility(View.GONE);
	    			}
	    		}
	    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		line = trackInfoView.findViewById(R.id.shoutcast_line);
	    		topicTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setText(trackInfoShoutcast);
	    				topicTextView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setVisibility(View.GONE);
	    			}
	    		}
	    		heading = trackInfoView.findViewById(R.id.description_heading);
	    		line = trackInfoView.findViewById(R.id.description_line);
	    		topicTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setText(trackInfoDescription);
	    				topicTextView.setVisibility(View.VISIBLE);
	    				// Restoring the scroll offset is posted so it runs after layout, when the
	    				// text height is known; it happens only when a description is shown.
	    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if (scrollView != null) {
		        			scrollView.post(new Runnable() {        	 
		        			    public final void run() { 
		        			    	scrollView.scrollTo(0, trackInfoScrollY);
		        			    }
		        			});
	    				}
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (topicTextView != null) {
	    				topicTextView.setVisibility(View.GONE);
	    			}
	    		}
        	}
        } else if (id == 3) {
        	// Live streams fetch their status page as HTML unless this uri last gave a known error
        	// page, in which case empty info is shown at once; assets read metadata from the
        	// packaged file, other items use StreamInfoTask. With no pending item the progress
        	// dialog is removed.
        	AudioItem item = pendingTrackItem;
        	if (item != null) {
        		if (item.type.isLiveStream()) {
		        	if (this.isNewStatus(item.uri)) {
		        		pendingTrackItem = item;
		    			final AudioItem finalItem = item;
		    			final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
		
		    				public final void onHtmlReady(String html) {
		    					trackInfoTask = null;
		    					boolean saveHtml = false;
		    					// A null html means the fetch produced nothing, so only the
		    					// progress dialog is removed and no info dialog follows.
		    					if (html != null) {
		    						TrackInfo2 trackInfo = TrackInfo2.parse(html);
		    						// If the page can't be parsed but contains one of these error
		    						// texts, it is shown as empty info and the item's uri is kept in
		    						// lastBadHtml. Any other unparsable page passes a null
		    						// TrackInfo2, which is shown as a title only.
		    						if (trackInfo == null) {
		    							if (html.contains("title or url may be incorrect") 
		    									|| html.contains("mount point") 
		    									|| html.contains("End of Special Offers")
		    									|| html.contains("The file could not be accessed")
		    									|| html.contains("code=\"raspherr\"")) {
		    								trackInfo = TrackInfo2.empty();
		    								saveHtml = true;
		    							}
		    						}
		    						Audio206408.this.showTrackInfo(finalItem, trackInfo);
		    						if (saveHtml) {
		    							// Recorded after showTrackInfo, so the next request for
		    							// the same uri skips the fetch and shows empty info.
		    							lastBadHtml = finalItem.uri;
		    						}
		    					} else if (handler != null) {
		    						handler.post(new Runnable() {
		    							public final void run() {
		    								Audio206408.this.removeDialog(3);
		    							}
		    						});
		    					}
		    				}
		        		};
		
		                // The task is kept in trackInfoTask so the progress dialog's cancel and
		                // onDestroy can stop it.
		                HtmlFetchTask task = new HtmlFetchTask(listener);
		                trackInfoTask = task;
		        		task.execute(item.uri);
		        	} else {
		        		Audio206408.this.showTrackInfo(item, TrackInfo2.empty());
		        	}
        		} else {
		    		pendingTrackItem = item;
		    		final AudioItem finalItem = item;
		    		final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
		    			
						public final void onTrackInfoReady(TrackInfo2 trackInfo) {
							trackInfoTask = null;
							Audio206408.this.showTrackInfo(finalItem, trackInfo);
					 	}
		    		};
				
		    		if (item.isAsset()) {
		                AssetInfoTask task = new AssetInfoTask(listener);
		                trackInfoTask = task;
				    	try {
				    		String filename = item.uri;
				    		// Assets inside a playlist folder are opened as folder plus "/" plus
				    		// uri, e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
				    		if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
				    			filename = playlist.folder+"/"+filename;
				    		task.execute(getAssets().openFd(filename));
				    	} catch (IOException ex) {
				    		ex.printStackTrace();
				    		trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										Audio206408.this.showTrackInfo(finalItem, TrackInfo2.empty());
									}
								});
							}
				       }
		    		} else {
		                StreamInfoTask task = new StreamInfoTask(listener);
		                trackInfoTask = task;
		                task.execute(item.uri);
		    		}
		    	}    	
			} else if (handler != null) {
				handler.post(new Runnable() {
					public final void run() {
						Audio206408.this.removeDialog(3);
					}
				});
			}
        }
	}
	
	/**
	 * The running info fetch, null when idle; listeners and the cancel paths clear it.
	 */
	TrackInfoTask trackInfoTask;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
       	// Back from the write-settings screen (request code 50): if writing is now allowed and a
       	// request is pending, continue with the storage permission; otherwise forget the request.
       	if (requestCode == 50) {
    		if (this.canWriteSettings()) {
    			if ((pendingType != -1) && (pendingPosition != -1)) {
        			this.requestRingtonePermission(pendingType, pendingPosition);
        		}
    		} else {
    	    	pendingType = -1;
    	    	pendingPosition = -1;
    		}
       	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean hasPhoneService() {
		// Assumes a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE, as on
		// devices without telephony.
		boolean result = true;
		TelephonyManager telephonyManager =
			       (TelephonyManager) this.getSystemService(
			           Context.TELEPHONY_SERVICE);
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			result = false;
		}
		return result;
	}
	
	// ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private void setRingtone(int trackId, int ringtoneType) {
        // Needs mounted external storage, a playlist and a valid index; live streams are refused,
        // and type 1 also needs telephony. The work goes to SetRingtoneService with the item, the
        // playlist folder and the type; its result is broadcast back to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
        	if (playlist != null) {
    			AudioItem selectedItem = null;
        		if (playlist.isValidIndex(trackId)) {
        			selectedItem = playlist.getItem(trackId);
        		}
        		if (selectedItem != null) {
        			if (selectedItem.type.isLiveStream()) {
        				Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        			} else if (!hasPhoneService() && (ringtoneType == 1)) {
        				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        			} else {
        				Intent intent = new Intent(this, SetRingtoneService.class);
	                	intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM",selectedItem);
	                	intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
	                	intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
	                	startService(intent);
        			}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

	}
	
	private String getSoundTypeName(int ringtoneType) {
		// Accepts only 1, 2 and 4; any other type throws IllegalArgumentException.
		String ringtoneName = "";
		switch (ringtoneType) {
			case 1:
				ringtoneName = getString(R.string.ringtone);
				break;
			case 2:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case 4:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}
	
	private String buildShareText(AudioItem item)
	{
		// With a title, artist, album and year are added in parentheses, separated by commas, and
		// the uri follows when it may be shared; e.g. title "T", artist "A", year "Y" gives "T (A,
		// Y)". Without a title the uri alone is used. The result is wrapped in the listening_to
		// string.
		String result = "";
		if (item != null) {
			result = item.title;
			if ((result != null) && (result.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					result = result + " (";
					if (haveArtist) {
						result = result + artist;
						if (haveAlbum) {
							result = result + ", " + album;
						}
						if (haveYear) {
							result = result + ", " + year;
						}
					} else if (haveAlbum) {
						result = result + album;
						if (haveYear) {
							result = result + ", " + year;
						}
					} else if (haveYear) {
						result = result + year;
					}
					result = result + ")";
				}
				if (item.isUriShareable()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				result = item.uri;
				if ((result == null) || (result.length() <= 0)) {
					result = "";
				}
			}
		} 
		return getString(R.string.listening_to, result);
	}
	
	// Brings the service's playlist in line with a freshly loaded one
	private void syncWithService(Playlist loadedPlaylist) {
		// If the service holds no playlist, the loaded one is simply installed. Otherwise
		// Playlist.prepare() runs first; when the service's list is not identical to the shown one
		// but isSamePlaylist matches the loaded one, the current track is carried over. When the
		// service's list is a different playlist, the method returns without changes.
		if (audioService != null && loadedPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isIdenticalTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Example: if old index 3 still holds the service's current item, the loaded
					// list gets index 3; otherwise that item is searched in the loaded list by
					// indexOf, then by uri, and -1 leaves the loaded index as it was.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							trackIndex = loadedPlaylist.indexOf(oldItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes the service's playback state before it replaces the
				// service's playlist.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void updateModeIcons() {
		// Both icons follow the stored modes, not the playlist fields.
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}
	
	private boolean isCachedFile(String uri) {
		// True only with a bound cache service, a non-empty uri and an existing file at the cache
		// path for that uri.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	private void hideBlink() {
		// Stops blinking and leaves the time label visible; needs both the timer and the view.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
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
     * Applies manager results: LOADED and EXPANDED install the list from the manager's static
     * holder, reapply the stored modes, sync with the service and redraw; NOT_LOADED falls back to
     * expanding; an ERROR carrying ERROR_EXPANDING removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaying is true when the service is bound and has either no playlist or this
				// screen's playlist; only then is the new list handed to the service.
				boolean isPlaying = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || 
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlaying = true;
				}
				// Modes are read before the swap, so the loaded list carries the stored choice
				// rather than the modes saved in the file.
				Playlist.RepeatMode savedRepeatMode = Audio206408.this.getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = Audio206408.this.getShuffleMode();
				Playlist loadedPlaylist = Audio206408_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					Audio206408.this.syncWithService(playlist);
			    	Audio206408.this.refreshPlaylistView();
			    	Audio206408.this.updateModeIcons();
	                // LOADED saves again at once; EXPANDED does not, because expandPlaylist asked
	                // the manager to save after expanding.
	                Audio206408.this.savePlaylist();
	            	if (isPlaying) {
	                	audioService.setPlaylist(playlist);
	                	audioService.startIndex = 0;
	            	}
					Audio206408.this.updateSeekBar();
	            	// A paused service on this playlist starts the blinking time label.
	            	if ((audioService != null) && Audio206408.this.isPlaylistActive()) {
	            		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	    					if (blinkTask != null) {
	    						blinkTask.start();
	    					}
	            		}
	            	}
				}
        	} else if ("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		Audio206408.this.expandPlaylist();
        	} else if ("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || 
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlaying = true;
				}
				Playlist.RepeatMode savedRepeatMode = Audio206408.this.getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = Audio206408.this.getShuffleMode();
				Playlist loadedPlaylist = Audio206408_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					Audio206408.this.syncWithService(playlist);
			    	Audio206408.this.refreshPlaylistView();
			    	Audio206408.this.updateModeIcons();
	            	if (isPlaying) {
	                	audioService.setPlaylist(playlist);
	                	audioService.startIndex = 0;
	            	}
				}
				// The spinner is removed even when no list was delivered.
				Audio206408.this.hideRefreshAction();
			} else if ("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus playlistStatus = null;
				String statusString = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Audio206408.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
        }
        
    }

    @Override
    public void onClick(View v) {
        // Clicks without a view are ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Gives the service this playlist and plays its current index, or index 0 without a
        // playlist.
        if (id == R.id.play) {          
           	if (audioService != null) {
				audioService.setPlaylist(playlist);
		       	audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),null,
						this,this.audioService.getClass());
				intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		        intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE",0);
				startService(intent);
			    Audio206408.getEventName();
				this.getActivityTitleForAnalytics();
           	}
        } else if (id == R.id.pause) {
           	if (audioService != null)  {              
	    		Intent intent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass()); 
            	startService(intent);
           	}
        } else if (id == R.id.stop) {
           	if (audioService != null) {
	    		Intent intent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass()); 
            	startService(intent);
           	}
        } else if (id == R.id.prev) {
            // With the service on this playlist, asks it to go back; otherwise only moves the
            // local cursor and redraws the rows.
            if (this.isPlaylistActive()) {
            	Intent intent = new Intent(audioService.getPreviousAction(), null,
            			this, this.audioService.getClass()); 
	            startService(intent);
		    } else {
		    	if (playlist != null) {
			    	playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
		    	} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
		    }
        } else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
            	Intent intent = new Intent(audioService.getNextAction(), null,
            			this, this.audioService.getClass()); 
	            startService(intent);
            } else {
		    	if (playlist != null) {
			    	// Moves the local cursor forward as a manual step and redraws the rows.
			    	playlist.advance(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
		    	} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffled and shows a toast for the new state.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               	this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
               			this.getString(R.string.audio_shuffle_is_on));
            } else { 
               	this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
               			this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
	            case OFF:
	               	this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
	               			this.getString(R.string.repeating_current_song));
	               	break;
	            case ONE_TRACK:
	               	this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
	               			this.getString(R.string.repeating_all_songs));
	               	break;
	            case ALL_TRACKS:
	               	this.setRepeatMode(Playlist.RepeatMode.OFF, 
	               			this.getString(R.string.repeat_is_off));
	               	break;
	          	default:
	        		break;
            }		
        }
    }
    
    private void showRefreshAction() {
		// Puts the spinner layout into the refresh item; before the menu exists it records
		// startProgressWhenReady so onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
    
    private void hideRefreshAction() {
		// Clears the spinner and any deferred request for one.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
    
    private void updateSeekBar()
    {
    	// Looks the bar up again each call. It is enabled only while the service plays this
    	// playlist: max is the duration, and progress and labels come from getPosition and
    	// getDuration, where -1 shows 0:00. While playing, seekBarUpdater is scheduled for 1000 ms
    	// later.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);  
    	if (seekBar != null) {
        	if ((audioService != null) && 
        			this.isPlaylistActive()) {
                seekBar.setEnabled(true);	                
                if (audioService.hasTrack()) {
                	seekBar.setMax(audioService.getDuration());
                	if (titleView == null) {
                		this.setTitleText(audioService.getNowPlayingText());
                	}
                	int pos = audioService.getPosition();
                	if (pos != -1) {
                    	seekBar.setProgress(pos);
                		String currentText = TimeFormatter.format(pos);
                		this.setCurrentTimeText(currentText);
                	} else {
                    	seekBar.setProgress(0);
                		this.setCurrentTimeText("0:00");
                	}
                	int totalTime = audioService.getDuration();
            		if (totalTime != -1) {
                        String totalText = TimeFormatter.format(totalTime);
                        this.setTotalTimeText(totalText);
            		} else {
                		this.setTotalTimeText("0:00");
                	}
                	if (audioService.isPlaying()) {
                		seekBar.postDelayed(seekBarUpdater,1000);
                	}
                } else {
                	seekBar.setProgress(0);
                }
                // A new listener is attached on each update. Only user drags move the label, and
                // they seek the service only while this playlist is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStopTrackingTouch(SeekBar bar) {}

                    public final void onStartTrackingTouch(SeekBar bar) {}

                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    	if (fromUser && (audioService != null)) {
                    		if (Audio206408.this.isPlaylistActive()) {
                    			audioService.seekTo(progress);
                    		}
                    		String currentText = TimeFormatter.format(progress);
                    		Audio206408.this.setCurrentTimeText(currentText);
                    	}
                    }
                });
                // Play and pause visibility follow the service's playing state.
                this.updatePlayButtons(audioService.isPlaying());
            } else {
            	seekBar.setEnabled(false);	
            }
    	}
    }
    
    private void loadPlaylist(long maxAgeMs) {
        // Asks the manager to load Audio206408_playlist.json if it is younger than maxAgeMs; the
        // answer reaches PlaylistManagerReceiver.
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.LOAD", null,
        		this, Audio206408_PlaylistManager.class); 
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME","Audio206408_playlist.json");
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMs);
        this.startService(intent); 
    }
    
    private void savePlaylist() {
        // Places the current playlist in the manager's static holder, then asks the manager
        // service to write it to the same file that loadPlaylist reads.
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.SAVE", null,
        		this, Audio206408_PlaylistManager.class);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME","Audio206408_playlist.json");
        Audio206408_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void updatePlayButtons(boolean enabled) {
        // Shows pause only while playing this screen's playlist and play in every other case; e.g.
        // enabled true while the service plays another playlist still shows play.
        boolean playing = false;
        if (enabled && this.isPlaylistActive()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (playing) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (playing) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * Last text passed to setTitleText; saved and restored, and compared with the no_track string
     * when playback stops.
     */
    private String statusText;
    
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleState) {
       // Shuffle off redraws the shuffle icon in activeColor; shuffle on keeps the current
       // drawable and colors it defaultColor.
       ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
       if (shuffleButton != null) {
           switch (shuffleState) {
               case SEQUENTIAL: 
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
               case SHUFFLE: 
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
               default: 
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
           }
       }
    }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
       // ONE_TRACK switches to the repeat-one drawable, the other modes use the plain repeat
       // drawable; ONE_TRACK and ALL_TRACKS end in defaultColor, OFF in activeColor.
       ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
       if (repeatIndicator != null) {
           switch (repeatMode) {
               case OFF: 
            	    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
               case ONE_TRACK: 
            	    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
               case ALL_TRACKS: 
            	    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            	    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
               default: 
            	    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
           }
       }
   }
   
   private void showStatusToast(String message)
   {
	   // One Toast is reused, so a later message replaces the text of the same toast instead of
	   // creating another.
	   if ((message != null) && (message.length() > 0)) {
		   if (toast == null) {
			   toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		   }
		   if (toast != null) {    
			   toast.setText(message);
			   toast.show();
		   }
	   }
   }
   
   private void setTotalTimeText(String text) {
	   // The view is looked up on first use and cached until the activity goes away.
	   if (totalTimeView == null) {
		   totalTimeView = (TextView) this.findViewById(R.id.time_total);  
	   }
	   if (totalTimeView != null) {
		   totalTimeView.setText(text);
	   }
   }

   private void setCurrentTimeText(String text) {
	   if (currentTimeView == null) {
		   currentTimeView = (TextView) this.findViewById(R.id.time_current);  
	   }
	   if (currentTimeView != null) {
		   currentTimeView.setText(text);
	   }
   }
   
   private void setTitleText(String title) {
	   // statusText is stored even if no title view exists, so saving state and the stopped-state
	   // check still see the text.
	   statusText = title;
	   if (titleView == null) {
	       titleView = (TextView) this.findViewById(R.id.track_title);  
	   }
	   if (titleView != null) {
		   titleView.setText(title);
	   }
   }
 
   /**
    * Background pass over the playlist that brings the cache service's records in line with disk
    * and playback. It marks entries unavailable when caching is off or the file is gone, resumes
    * queued downloads when auto-resume is on, turns stale PLAYING or STREAMING records into
    * STOPPED, and sets the active track to STREAMING, PLAYING or PAUSED. The activity field must
    * be set before execute, since doInBackground reads it without a check.
    */
   final class CacheStateTask extends AsyncTask {

	    Audio206408 activity;
	    
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        		boolean cacheEnabled = CacheSettings.isEnabled();
        		boolean resumeDownloads = CacheSettings.isAutoResumeEnabled();
            	if (activity.audioService != null) {
            		boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            		// When the service plays another playlist, AudioItem.empty() is compared with
            		// each row, so no row counts as active.
            		AudioItem activeItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
            		int trackCount = activity.playlist.size();
                	for (int i = 0; i < trackCount; i++) {
                    	// Checked once per track, so a cancel takes effect before the next item.
                    	if (this.isCancelled()) {
                    		break;
                    	}
        				AudioItem item = activity.playlist.getItem(i);
        				if (item != null) {
        					String uri = item.uri;
        					boolean isActive = item.isSameTrack(activeItem);
   		                	if (activity.audioCacheService.contains(uri)) {
   		                		CacheItem cacheItem = activity.audioCacheService.getItem(uri);
            			       	// An available record stays available only while caching is
            			       	// enabled and the file exists.
            			       	if (cacheItem.available) {
       		        				if (!(cacheEnabled && activity.isCachedFile(uri))) {
                  		        		activity.audioCacheService.setAvailable(uri, false);
                  		        		playlistChanged = true;
       		        				}
   		                		}
            			       	CacheItem.CacheState savedState = cacheItem.state;
   		                		// QUEUED downloads are restarted only with auto-resume on, and
   		                		// only for downloadable items that are not live streams.
   		                		if (resumeDownloads && (savedState == CacheItem.CacheState.QUEUED)) {
   		                			if (item.isDownloadable() && !item.type.isLiveStream()) {
   		                        		activity.audioCacheService.download(item.uri,false, false);
   		                			}
   		                		} else if ((savedState == CacheItem.CacheState.PLAYING) || (savedState == CacheItem.CacheState.STREAMING)) {
   		                			// A PLAYING or STREAMING record is kept only for the active
   		                			// track of the active playlist.
   		                			if (!isPlaylistActive || !isActive) { 
   		                        		activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
   		                        		playlistChanged = true;
   		                			}
   		                		}   
   		                	}
   		                	// The active track's record is set from the service: STREAMING or
   		                	// PLAYING while playing, PAUSED while paused.
   		                	if (isPlaylistActive && isActive) {
                  		        if (activity.audioService.isPlaying()) {
                  		        	if (activity.audioService.isStreaming()) {
                  		        		activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  		        		playlistChanged = true;
                  		        	} else {
                  		        		activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  		        		playlistChanged = true;
                  		        	}
                  		        } else if (activity.audioService.isPaused()) {
               		        		activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
               		        		playlistChanged = true;
                  		        }
   		                	}
        				}
                	}
            	} else {
            		// Without a service only the availability check runs.
            		int trackCount = activity.playlist.size();
                	for (int i = 0; i < trackCount; i++) {
                    	if (this.isCancelled()) {
                    		break;
                    	}
        				AudioItem item = activity.playlist.getItem(i);
        				if (item != null) {
        					String uri = item.uri;
   		                	if (activity.audioCacheService.contains(uri)) {
   		                		CacheItem cacheItem = activity.audioCacheService.getItem(uri);
            			       	if (cacheItem.available) {
       		        				if (!(cacheEnabled && activity.isCachedFile(uri))) {
                  		        		activity.audioCacheService.setAvailable(uri, false);
                  		        		playlistChanged = true;
       		        				}
   		                		}
   		                	}
        				}
                	}
            	}
            }
            // The result tells onPostExecute whether any record changed.
            return new Boolean(playlistChanged);
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
        	Boolean playlistChanged = (Boolean)result;
        	// A cancelled task does not redraw; otherwise rows are redrawn only when a record
        	// changed.
        	if (!this.isCancelled()) {
            	if (playlistChanged && (activity.recyclerView != null)) {
            		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	}
        	}
        }
    }
    
    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick applies the current value of blinkVisible and then flips it, so ticks
        // alternate; with the starting false the first tick hides the time label.
        public void run() {
    		if (currentTimeView != null) {
            	if (Audio206408.this.blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
            	} else {
                    currentTimeView.setVisibility(View.INVISIBLE);
            	}
            	Audio206408.this.blinkVisible = !Audio206408.this.blinkVisible;
    		}        	
        }
    });
    
    private boolean blinkVisible = false;
    
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service instance from the binder's reference, refreshes the seek bar and
		// starts blinking if paused. A service with an empty or missing list receives this
		// playlist; a service already on the same playlist makes this screen adopt the service's
		// object, so both work on one list; a different playlist is left alone. On a fresh
		// creation track 0 is then started under the same rule as in refreshPlaylistView.
		public final void onServiceConnected(ComponentName name, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            Audio206408.this.updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                	blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
        		Playlist oldPlaylist = audioService.getPlaylist();
        		if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
	            	audioService.setPlaylist(playlist);
	            	audioService.startIndex = 0;
	            	audioService.setAutoPlay(false);
        		} else {
	        		boolean samePlaylist = playlist.isSamePlaylist(oldPlaylist);
	        		if (samePlaylist) {
	        			Audio206408.this.playlist = oldPlaylist;
		            	audioService.startIndex = 0;
		            	audioService.setAutoPlay(false);
		        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.setPlaylist(oldPlaylist);
		        		}
	        		}
	        	}
            	if (firstCreate) {
            		boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            		if (audioService.isStopped() ||
            				(audioService.isPaused() && !isActive)) {
						Audio206408.this.playTrackAt(0);
            		}
					firstCreate = false;
            	}
            }
            Audio206408.this.updateModeIcons();
		}
        
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	// Service connection for cache server
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		// Stores the cache service and passes this screen's cache data file name to queueItem.
		public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	cacheServiceBound = true;
            audioCacheService.queueItem("Audio206408_cache.dat");
		}
        
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache loader reference is dropped together with the connection.
			cacheLoader = null;
		}
	};
	
    private Runnable seekBarUpdater = new Runnable() {
        // Runs once a second while the service reports playing; the chain ends when playback
        // stops, the service reference is gone or onStop has dropped the seek bar.
        public final void run() {
    		if (audioService != null) {
            	if (seekBar != null) {
                	int pos = audioService.getPosition();
            		if (pos != -1) {
                    	seekBar.setProgress(pos);
                		String currentText = TimeFormatter.format(pos);
                		Audio206408.this.setCurrentTimeText(currentText);
            		} else {
                    	seekBar.setProgress(pos);
                		Audio206408.this.setCurrentTimeText("0:00");
            		}
            		if (audioService.isPlaying()) {
                		seekBar.postDelayed(seekBarUpdater, 1000);
            		}
            	}
    		}	
        }
    };
    
	// Broadcast receiver for status updates from audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			String action = intent.getAction();
			if (Audio206408.this.isPlaylistActive()) {
				if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");
					intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE",0);
					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						case Paused:
                            Audio206408.this.updatePlayButtons(false);                    
				        	if (blinkTask != null) {
		        	        	blinkTask.start();
				        	}
						    break;
						case Playing:
						    Audio206408.this.updateSeekBar();
						    Audio206408.this.updatePlayButtons(true);
				        	Audio206408.this.hideBlink();
						    break;
						case Preparing:
							if (audioService != null) {
								Audio206408.this.setTitleText(audioService.getNowPlayingText());
							}
						    Audio206408.this.updatePlayButtons(true);
				        	Audio206408.this.hideBlink();
	                        if (seekBar != null) {
	                            seekBar.setProgress(0);
	                        }
	                		Audio206408.this.setCurrentTimeText("0:00");
	                		break;	
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) (Audio206408.this.findViewById(R.id.seekbar));
							}
		                    if (seekBar != null) {
		                        seekBar.setProgress(0);
		                    }
		            		Audio206408.this.setCurrentTimeText("0:00");
		                    Audio206408.this.updatePlayButtons(false);
				        	Audio206408.this.hideBlink();
		                    // On stop the title is cleared unless it already shows the no_track
		                    // string.
		                    if ((statusText != null) &&
		                    		!statusText.equals(Audio206408.this.getString(R.string.no_track))) {
		                		Audio206408.this.setTitleText("");
		                    }
						    break;
						default:
						    break;
					}
		            // Rows are redrawn after every state change so the row indicators follow the
		            // service.
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				} else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(seekPos);
	            		String currentText = TimeFormatter.format(seekPos);
	            		Audio206408.this.setCurrentTimeText(currentText);
					}
				} else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while stopped with a title other than no_track,
					// the new text is blanked.
					if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
			            nowPlaying = Audio206408.this.getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
	                    		(statusText != null) &&
	                    		!statusText.equals(Audio206408.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
					Audio206408.this.setTitleText(nowPlaying);
				} else if ("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Errors from the service replace the title text.
						Audio206408.this.setTitleText(errorMessage);
					}
				}
			}
		}
		
	}
	
	// Broadcast receiver for status updates from audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private CacheLoadTask cacheLoader;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it.
	 */
	int stationId = -1;
	/**
	 * True only on a fresh launch until track 0 has been considered for auto-start.
	 */
	private boolean firstCreate;
	/**
	 * Null before the menu is built and whenever the refresh item has been removed from it.
	 */
	private MenuItem refreshMenuItem; 
	/**
	 * Set when a spinner is requested before the menu exists; cleared once it is shown or hidden.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
    private boolean retainingConfig;
    private int toolbarColor;
    /**
     * The list shown; after onServiceConnected it may be the same object the service plays.
     */
    private Playlist playlist;
    private CacheStateTask cacheStateTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
	/**
	 * Starting value of both colors until applyColors resolves them from the theme.
	 */
	private int defaultColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	private boolean cacheServiceBound;
    /**
     * Switches for the context-menu entries; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Pins the share item to the toolbar when true, removes it when false.
     */
    private boolean showShareAction = true;
    
    private int displayRotation = -1;
    
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private static boolean firstRun = true;
}
