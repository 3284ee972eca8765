/*
 * Shows one audio playlist in a RecyclerView with a play/pause/seek control strip, and drives a
 * bound AudioService through start intents while following its state through broadcasts. In
 * onCreate the playlist is either built at once from four parallel resource arrays or requested
 * from Audio206407_PlaylistManager, which answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
 * PLAYLIST_EXPANDED broadcasts and hands the result over through its static current playlist.
 * onStart binds the service and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters them, so the two must stay paired. Shuffle and repeat modes live in shared
 * preferences and are copied into the activity's playlist, the service and the indicator icons.
 * Track metadata goes through two managed dialogs: a progress dialog whose onPrepareDialog starts
 * a background fetch, and an info dialog that showTrackInfo opens once the fetch's listener fires.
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
 * Activity for one playlist screen; it is its own click listener for the control strip and the
 * item-click and context-menu listener for PlaylistAdapter rows, and its state fields are declared
 * after the nested classes near the end of the class.
 */
public class Audio206407 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the static sThemeHelper shared by
        // every instance of this class, keyed by the "material" theme name.
        return sThemeHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than code, so the
        // back-navigation target can change without editing this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206407_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super call must come first because the base class installs the content view through
        // setContentView() and the toolbar; every findViewById below depends on that layout being
        // present.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio206407_activity_title);

        // The control strip lives behind a ViewStub; after inflate() the stub is removed from the
        // hierarchy, so later lookups by R.id.music_controls reach whatever id the inflated layout
        // root carries.
        final ViewStub controlsStub = ((ViewStub) this.findViewById(R.id.music_controls));
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // Passing View.NO_ID keeps inflate() from overwriting the id that the music_controls
            // layout gives its own root view.
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();
            // When inflation yields nothing the stub is hidden so it takes no space; every button
            // lookup below is null-checked for the same reason.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility on every state change; the other buttons are only wired once here and need no
        // field.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler is not null-checked, so the audio_main layout must contain R.id.recycler;
        // setHasFixedSize tells the view that adapter changes do not alter its own size, which
        // lets notifyDataSetChanged skip a full relayout.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks an unresolved theme source id; it is resolved once per instance and later
        // passed to AppUtils.getAppName to build the fallback share text.
        if (themeColorId == -1) {
            themeColorId = AppUtils.getSourceId(this);
        }

        // Restore activity state, if available
        final boolean trackInfoPending;
        // Restoring mirrors onSaveInstanceState key for key; trackInfoPending becomes true when
        // either a metadata fetch was in flight (pendingItem parcelled) or the info dialog was on
        // screen, and it decides the playlist load timeout further down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoPending = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            // A missing scroll key yields 0, so a restored info dialog opens at the top unless
            // onSaveInstanceState captured a position.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // setTrackTitle both shows the saved status and stores it again in statusText, so the
            // title survives rotation before the service has reconnected.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // startProgressWhenReady records that the refresh spinner was wanted before the
            // options menu existed; onCreateOptionsMenu reads it once the refresh item can be
            // found.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // freshStart is true only on a first creation; it allows one automatic playTrack(0),
        // consumed by whichever of refreshPlaylistView or onServiceConnected first sees both a
        // playlist and a bound service.
        freshStart = (savedInstanceState == null);

        // If playlist is not cached, load playlist first time
        if (!Audio206407_PlaylistManager.isLoadingOrExpanding(this)) {

            // Determine if playlist can/should be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206407_track_types, R.array.Audio206407_track_files);

            // Get playlist
            if (playlistExpandable) {
                // Load playlist, the PlaylistManager broadcasts the result
                refreshNeeded = true;
                // An expandable playlist is loaded asynchronously by the manager service and
                // arrives by broadcast; the max age is 86400000 ms (24 × 60 × 60 × 1000, one day)
                // on a normal start, but 0 when a track-info dialog or fetch is being restored.
                loadPlaylistFromFile((!showingTrackInfo && !trackInfoPending) ? PLAYLIST_TIMEOUT_MS : 0);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, using the same playlist id string that
                // expandPlaylist uses, so both paths describe one logical playlist.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio206407/playlist_671527_645423_206407";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio206407_track_files,
                        R.array.Audio206407_track_titles,
                        R.array.Audio206407_track_descriptions,
                        R.array.Audio206407_track_types);
                // Shuffle and repeat are read back from shared preferences here, so the choice
                // made in an earlier session is applied before the service ever sees the playlist.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // refreshPlaylistView attaches the adapter and may autoplay, but autoplay only
                // happens if the service is already bound at this point; otherwise
                // onServiceConnected does it later.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {

            // Restore last playlist from cache
            if (savedInstanceState == null) {
                // With a manager load or expansion already running, a fresh instance only
                // recomputes whether refresh applies; a restored instance already got
                // playlistExpandable and refreshNeeded from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206407_track_types, R.array.Audio206407_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Set up a progress indicator
            if (Audio206407_PlaylistManager.isExpanding(this)) {
                // At this point the options menu does not exist yet, so startRefreshAnimation only
                // sets startProgressWhenReady and the spinner actually appears in
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Allow media volume control, even when app is not playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show content ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is given the contentAdLayout container found here, which may be null if
        // the layout lacks it; AdManager decides how to handle that.
        AdManager.loadContentAd(this, adLayout);

        // Cache display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // displayRotation stays at its -1 default when the window manager reports no default
        // display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply toolbar colors (will be overridden later by toolbar swatch, if available)
        applyToolbarColors(-1);
    }

    /**
     * toolbarPrimaryColor of -1 means no palette color is known yet, so the active color comes
     * from the toolbar theme's text color; any other value is used as the active color directly,
     * e.g. onToolbarSwatchReady passing a primary color.
     */
    private void applyToolbarColors(final int toolbarPrimaryColor) {

        // Determine active color (color of highlighted controls)
        if (toolbarPrimaryColor == -1) {
            // If the theme attribute does not resolve (id 0), activeColor keeps its previous
            // value, which on the first call is the field's default.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = toolbarPrimaryColor;
        }

        // Determine inactive color (color of not-active/disabled controls)
        inactiveColor = activeColor;
        // The inactive color is derived from the active one by ThemeUtils for the same toolbar
        // theme, and falls back to being equal to it when the theme id is 0.
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Update various controls to match active color
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces every opaque pixel of the icon with the color while keeping its
            // alpha, so one set of black drawables can be tinted to any theme.
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update track title color
        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        // Update prev/next button color
        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle/repeat indicator colors
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Shuffle and repeat start in the inactive color; updateShuffleIcon and
            // updateRepeatIcon switch them to the active color once the service reports a mode
            // that is on.
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView durationTextView = (TextView) findViewById(R.id.time_total);
        if (durationTextView != null) {
            durationTextView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int primaryColor) {
        // A swatch of -1 means the palette produced nothing, so the control strip keeps its layout
        // background and only the text and icon colors are refreshed.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // The primary color is passed through even when it is -1, in which case applyToolbarColors
        // falls back to the theme text color.
        applyToolbarColors(primaryColor);
    }

    private static String getAnalyticsEventName() {
        // Builds the analytics event name "audio_event" by lowercasing "Audio" and appending
        // "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start, so a change made in settings takes
        // effect when the user returns to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 are carried on the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running, and audioConnection then receives the
            // instance.
            Intent startIntent = new Intent("com.pelririx.ostspidermansongs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so start/stop cycles never register the same receiver twice.
        if (audioReceiver == null) {
            // These five service broadcasts are all dispatched by AudioServiceReceiver, which
            // ignores them unless the service is playing this activity's playlist.
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService arrive as RINGTONE_SET or ERROR after setTrackAsSound
            // has started that service.
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The manager's load, not-loaded, saved, expanded and error broadcasts drive the
            // asynchronous playlist path begun in onCreate, onRestart or expandPlaylist.
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        // onRestart runs only when returning from the stopped state, so a playlist that went stale
        // while the screen was hidden is reloaded before onStart binds the service again.
        super.onRestart();

        // (Re)load playlist, as needed
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED leads to a fresh expansion and SAVED to a reload accepting files up to one
            // day old; any other status, such as a load still running, starts nothing here.
            PlaylistStatus status = Audio206407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(PLAYLIST_TIMEOUT_MS);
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
        // The list position is saved on every pause, so refreshPlaylistView can scroll back to it
        // after recreation or a playlist reload.
        super.onPause();

        // Save list position
        savePlaybackPosition();

        // retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared on each
        // pause, so it is only true between a configuration-change retain and the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when user leaves app by hitting Home or the App Switcher key, or by navigating via
        // a link or other method (but not when displaying a dialog, or going back to a previous activity
        // within the called app, e.g. via the back button).
    }

    @Override
    protected void onStop() {
        // The playlist is written before the service is unbound and receivers are removed, so the
        // PLAYLIST_SAVED reply may arrive after this activity has stopped listening.
        super.onStop();

        // Save playlist if changed
        if (playlistExpandable && !Audio206407_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is written only for expandable playlists that the manager reports as
            // neither saving nor expanding.
            savePlaylist();
        }

        // Cancelling with interruption stops the cache scan, whose loop checks isCancelled on
        // every item, and onPostExecute then skips the adapter refresh.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind audio service
        if (serviceBound) {
            // Unbinding only happens when a connection completed; a bind still pending
            // (serviceBinding true, serviceBound false) is left as it is.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            // Receivers registered in onStart are removed here, so no broadcast reaches this
            // activity while it is not visible.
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

        // Nullify UI refs
        trackTitleView = null;
        // trackTitleView and seekBar are dropped so updatePlaybackControls looks them up again
        // after restart; a null trackTitleView also makes it rewrite the title from the service's
        // now-playing text.
        seekBar = null;

        // Stop refresh indicator
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled in onDestroy rather than onStop, so a fetch started
        // before the screen was hidden may still complete and post its result through uiHandler.
        super.onDestroy();

        // Halt any pending attempts to fetch track metadata
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // pendingItem is cleared together with the task, so a late listener callback finds no
        // pending item and onPrepareDialog cannot restart the fetch.
        pendingItem = null;

        // Nullify service ref
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; the value is
        // reset on the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate; keys that are only written
        // conditionally fall back to defaults there, for example a missing pendingItem yields
        // null.
        super.onSaveInstanceState(outState);

        // pendingItem is parcelled only while a metadata fetch is running, so a restored activity
        // can show the progress dialog and start the fetch again.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog view only while the info dialog is
        // showing; otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // statusText is kept so the title strip can show the last status at once after recreation,
        // before the service has reconnected.
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylist() {

        // Create intent for contacting PlaylistManager service
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206407_PlaylistManager.class);

        // Create empty playlist
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The empty playlist gets the same id as the one built in onCreate and is installed as the
        // manager's current playlist before the EXPAND intent is sent, so the manager's reply can
        // be matched against this activity's playlist.
        builder.playlistId = "Audio206407/playlist_671527_645423_206407";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Shuffle and repeat are taken from preferences now, and the receiver re-applies them
        // after expansion so a mode changed meanwhile is not lost.
        Audio206407_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add arguments to intent
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206407_track_files);
        // The manager receives resource ids rather than strings, so it reads the four parallel
        // arrays itself; the FILENAME and SAVE_AFTER_EXPANDING extras have it write the result to
        // the playlist JSON file afterwards.
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206407_track_titles);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206407_track_descriptions);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206407_track_types);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send intent to PlaylistManager service
        startService(intent);

        // Start progress indicator
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter; later calls swap in the new playlist, so row listeners
     * and scroll state on the RecyclerView survive a reload.
     */
    private void refreshPlaylistView() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                // The activity is passed three times: as context, as the track click listener and
                // as the context menu listener for each row.
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206407));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to saved position
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // listIndex comes from savePlaybackPosition; a missing value scrolls to the first
                // row.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Play the first track automatically from a fresh start
            if (freshStart && playlist != null && audioService != null) {
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; e.g. paused on this same playlist
                // leaves the paused track alone.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                // freshStart is cleared only when both playlist and service were available, so a
                // call made before the service binds leaves autoplay to onServiceConnected.
                freshStart = false;
            }
        }
    }

    /**
     * Callback method for ItemClickListener interface. Called when an item is clicked in the playlist.
     * @param index The list position of the item that was clicked.
     */
    @Override
    public final void onTrackClicked(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (index >= 0) {
            playTrack(index);

            // Send analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Start playback of a given track
     * @param trackIndex The list position of the track to play.
     */
    private void playTrack(int trackIndex) {

        // Set list position of current track
        if (playlist != null) {
            // The current index is moved before the item lookup, so it stays at trackIndex even
            // when the adapter returns no item and the method returns early.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The whole playlist is handed to the service first, then a play intent names only the
            // index; startIndex 0 and setAutoPlay(false) reset the service's resume state before
            // that intent is processed.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The service gets the playlist before the play intent, which names only the index.
            // startIndex 0 starts the track from its beginning.
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Clearing the title view reference makes the next updatePlaybackControls call set the
            // title from the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound, the play intent is reused for binding and
            // onServiceConnected refreshes the controls; otherwise they are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * One repeat change is written to four places so they agree: the service, the activity's
     * playlist, the indicator icon and the shared preferences read by getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this one reads
                // the new value.
                editor.commit();
            }
        }

        // Menu selections pass a null message and stay silent; the indicator button passes text,
        // which showMessage shows in its reused toast.
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The activity's playlist is shuffled immediately when shuffle is switched on; switching back
     * to SEQUENTIAL only sets the mode, and this method leaves the item order as it is.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own Playlist object, so its mode is set separately from the
        // activity's copy.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity copy was shuffled just above. The service copy is shuffled only
                // when hasSameOrder reports that it does not share items with the activity
                // copy.
                if (!(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, e.g. "SHUFFLE", which
                // getShuffleMode turns back into the constant with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Preferences win; the default name OFF is used when nothing is stored, and valueOf throws
     * IllegalArgumentException if a stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // valueOf never returns null, so this fallback chain runs only when getSharedPreferences
        // itself returns null; it then prefers the playlist, then the service, then OFF.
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
     * Same lookup order as getRepeatMode: stored name under PLAYLIST_MODE with SEQUENTIAL as
     * default, and the playlist or service only consulted if no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Save playback position
     */
    private void savePlaybackPosition() {

        // Save current list position, player state and current track
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list; that is stored as 0 so the later scrollToPosition gets a
            // valid position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current track index are stored beside the
                        // list position whenever a playlist exists; the list position alone is
                        // written when it does not.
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

        // The share entry is promoted to an always-visible toolbar action with the share icon;
        // when sharing is disabled the item is removed from the inflated menu altogether.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now that refreshItem can be found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // refreshItem is nulled together with removing the menu entry, so
            // startRefreshAnimation falls back to setting the deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The check marks are recomputed each time the menu opens, from preferences via
        // getShuffleMode and getRepeatMode, so they follow changes made through the indicator
        // buttons as well.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = null;

                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatModeItem = null;

                Playlist.RepeatMode mode = getRepeatMode();
                // Each repeat mode maps to one radio item; the default case checks "off" so
                // exactly one entry is always checked.
                switch (mode) {
                    case OFF:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Process item selections from the options menu
     * @param item The selected menu item.
     * @return True if an item was selected, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share:

                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the current item's URI when it may be shared; without a
                // service track it uses the playlist's current item.
                String songText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        songText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (songText.length() > 0) {
                            songText += " ";
                        }
                        songText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText already wraps its result in the listening_to string, so the
                    // check below only adds the app-name text when the service branch produced
                    // nothing.
                    songText = buildShareText(playlist.getCurrentItem());
                }

                if (songText.length() == 0) {
                    // Final fallback, e.g. when the service has a track whose title is the
                    // no_track placeholder and whose URI may not be shared.
                    songText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:

                // Stop playback
                if (audioService != null) {
                    // Stopping goes through a service intent rather than a direct call, the same
                    // channel used for play, pause, previous and next.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first because refreshPlaylistView, run after the
                // PLAYLIST_EXPANDED broadcast, scrolls back to the stored listIndex.
                savePlaybackPosition();
                expandPlaylist();

                // Send analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle selections leave handled false, so the item is also passed on to
                // super.onOptionsItemSelected after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu are applied only when a playlist exists; without
                // one the selection falls through to the superclass.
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
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Is the playlist currently playing?
     * @return True if the current service playlist is the same playlist displayed in the activity.
     */
    private boolean isPlaylistPlaying() {
        boolean matchingPlaylist = false;
        if (audioService != null && playlist != null) {
            matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return matchingPlaylist;
    }

    /**
     * Creates context menu for a selected track in the playlist.
     * @param menu The menu to be populated.
     * @param index The list position of the item that was clicked.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // An index outside the playlist produces no menu at all; the header falls back to a
        // generic title when the position holds no item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Every entry stores the track index as its item id and the action as its group
                // id; onContextItemSelected decodes both from the selected MenuItem.
                menu.add(GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when the device can make phone calls;
            // notification and alarm sounds need no telephony.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE_SONG, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateTrackContextMenu; -1 is passed straight
        // to the superclass.
        int index = item.getItemId();
        boolean handled = false;

        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_DOWNLOAD_SONG:

                    // Initiate download of file to local storage
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads are refused for live streams and for items that report
                        // themselves as not downloadable.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // With the cache service bound, its method is called directly;
                                // otherwise an intent starts the service with AUTOPLAY true, while
                                // the queue case below sends AUTOPLAY false and passes false as
                                // the third argument of the direct call.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent startIntent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }

                            // Send analytics
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case GROUP_QUEUE_FOR_DOWNLOAD_SONG:

                    // Queue file for download to local storage
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case GROUP_UNQUEUE_SONG_DOWNLOAD:

                    // Remove file from download queue
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Removing a queued download needs the bound cache service; without it
                            // nothing is cancelled, but the item still counts as handled.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_DELETE_SONG:

                    // Delete file from local storage
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Get track metadata
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // A set-sound request takes two steps: the system write-settings
                        // permission first, through the settings screen and onActivityResult, then
                        // the storage runtime permission, after which setTrackAsSound runs.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_SHARE_SONG:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String songText = buildShareText(audioItem);
                                if (songText.length() == 0) {
                                    songText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_PAUSE_SONG:
                    // Pause and stop apply only when the service is playing this playlist and the
                    // chosen row is its current track; in every other case nothing is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case GROUP_STOP_SONG:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case GROUP_RESTART_SONG:
                    if (audioService != null && playlist != null) {
                        boolean reset;
                        // For the current track of the playing playlist, playback seeks to 0 and
                        // the cached progress is reset; for any other track only the cached
                        // progress is reset, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }
                        if (reset) {
                            // The adapter is refreshed only when something was reset, so rows
                            // showing saved progress are redrawn at 0.
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case GROUP_PLAY_SONG:
                    // Both play groups call playTrack in the same way; this method does not treat
                    // them differently.
                    playTrack(index);

                    // Send analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case GROUP_PLAY_SONG_DIRECTLY:
                    playTrack(index);

                    // Send analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                default:
                    // Groups this activity did not create, including items from menus added by the
                    // base class, are left to the superclass.
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void requestRingtonePermission(final int requestType, final int index) {
        // The type and index are stored because the permission answer arrives asynchronously in
        // onRequestPermissionsResult, which gets only the request code.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Trying to set custom sound on API 23+ which requires a runtime permission (in addition to manifest permission)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explanation why app is requesting permission
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending REQUEST_SET_* value, so
                                        // onRequestPermissionsResult can tell which sound to set
                                        // once access is granted.
                                        ActivityCompat.requestPermissions(Audio206407.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale clears the pending request, so a
                                        // later result for another request cannot act on this
                                        // track.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {

            // Permission already granted, go ahead and set ringtone
            switch(requestType) {
                // The REQUEST_* and SOUND_TYPE_* constants do not line up numerically
                // (REQUEST_SET_ALARM is 3, SOUND_TYPE_ALARM is 4), so the switch maps each request
                // code explicitly.
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(index, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(index, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setTrackAsSound(index, SOUND_TYPE_ALARM);
                    break;
            }
            // The pending request is cleared once the sound has been set directly, because no
            // asynchronous answer will follow.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionRationale(final String reasonText,
                                           DialogInterface.OnClickListener listener,
                                           DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog without a button goes to the cancel listener.
        dialogBuilder.setMessage(reasonText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The index used is pendingTrackIndex, stored before the request; both pending fields are
        // cleared after every result, including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted (WRITE_EXTERNAL_STORAGE)
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestSettingsPermission(final int requestType, final int index) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = index;

        // Explain why app is trying to write settings
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Allow app to write system settings
                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page of this app
                                // itself; the user's choice comes back through onActivityResult
                                // under REQUEST_WRITE_SETTINGS (50).
                                writeIntent.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
                                startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 the manifest permission is enough, so the check returns true; from API 23
        // on the user must allow it in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Show the track info dialog once the metadata of an item is available.
     * @param item The selected item.
     * @param trackInfo2 The stream status to be displayed.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clearing the task and item first means onDestroy and the progress dialog's cancel
        // listener no longer try to cancel a fetch that has already finished.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // The dialog calls are posted to uiHandler, which belongs to the thread that created
            // the activity, because this method is reached from fetch task listeners.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove progress indicator and show track metadata
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // An info object that is the same reference as TrackInfo2.empty() is treated
                    // like null and shows only the item's own title and no status block.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream song title is placed under the item title after a
                        // blank line, e.g. "Intro" and "Live set" give "Intro", an empty line,
                        // then "Live set".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online when status is non-zero and
                        // offline when it is 0, then current and unique listeners, peak, maximum
                        // and bitrate, each formatted from a string resource.
                        trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // three sections; only title, status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog always starts scrolled to the top; only a restored one
                    // reuses a saved position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog reuses the Dialog created once by onCreateDialog, and
                    // onPrepareDialog fills its views from the fields set just above.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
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
     * Is the given text different from the last stored HTML?
     * @param newHtml The text to compare.
     * @return True if it differs, false if it is null or the same.
     */
    private boolean hasNewHtml(final String newHtml) {
        // Example: with lastHtml null, any non-null URI counts as new; an identical string counts
        // as not new.
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    /**
     * Called to have the activity prepare a Dialog to be displayed to the user. This method will only be called once when the Dialog is first created.
     * @param id For callbacks, the ID assigned to the Dialog. For dialogs displayed using activity-supplied managed Dialog instance, one of these values: {@link #DIALOG_TRACK_INFO}, {@link #DIALOG_GET_TRACK_INFO}.
     * @return The Dialog to be displayed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called only the first time an id is shown, or again after removeDialog; anything that
        // must change per show belongs in onPrepareDialog.
        final Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:

                // Set view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build track info dialog
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        // Catch dismiss commands
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState stops recording the dialog and it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        // Catch cancel events
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:

                // Build progress dialog
                final ProgressDialog progress = new ProgressDialog(this);
                // The progress dialog is indeterminate; it closes through removeDialog in
                // showTrackInfo or in its own cancel listener.
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the dialog interrupts the running fetch and removes the
                        // dialog, so the next showDialog builds a new one; when no task is pending
                        // nothing is done.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display of a managed dialog, so the track info views are refilled and
        // a new metadata fetch is started on each showDialog call.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The info views are filled only while showingTrackInfo is set, which showTrackInfo
            // sets and the dialog's OK and cancel handlers clear.
            if (showingTrackInfo && trackInfoView != null) {

                // Set title text, hide if empty string
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title is replaced by the track_has_no_title string rather
                    // than being hidden like the other sections.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set artist heading and text, hide if empty string
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a separator line and a text view that become visible
                // or gone together, decided by whether the matching field is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Set album heading and text, hide if empty string
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Set year heading and text, hide if empty string
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Set SHOUTcast heading and text, hide if empty string
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Set description heading and text, hide if empty string
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be clamped to the old, shorter content.
                            // It happens only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {

            // Item whose metadata is being fetched
            final AudioItem gettingItem = pendingItem;
            // A null pendingItem, e.g. after the fetch state was lost, leads to the else branch,
            // which just closes the progress dialog.
            if (gettingItem != null) {
                if (gettingItem.type.isLiveStream()) {
                    // Fetch stream status page
                    if (hasNewHtml(gettingItem.uri)) {
                        pendingItem = gettingItem;
                        final TrackInfoTask.Listener icyFetchListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 trackInfo) {
                                showTrackInfo(gettingItem, trackInfo);
                            }
                        };
                        final HtmlFetchTask icyFetchTask = new HtmlFetchTask(icyFetchListener);
                        // The task is kept in pendingTask so the progress dialog's cancel listener
                        // and onDestroy can cancel it.
                        pendingTask = icyFetchTask;	// save reference for use in onCreateDialog
                        icyFetchTask.execute(gettingItem.uri);
                    } else {
                        // Show basic track info
                        showTrackInfo(gettingItem, TrackInfo2.empty());
                    }
                } else {
                    // For files and assets, metadata is read from the media itself by
                    // AssetInfoTask or StreamInfoTask, both reporting through the same listener.
                    pendingItem = gettingItem;

                    // Read track metadata
                    final TrackInfoTask.Listener streamFetchListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 trackInfo) {
                            showTrackInfo(gettingItem, trackInfo);
                        }
                    };
                    if (gettingItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(streamFetchListener);
                        pendingTask = assetTask;
                        try {
                            String uri = gettingItem.uri;
                            // Asset URIs are relative to the playlist folder when it is set, e.g.
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the APK; the catch below then shows the basic
                            // track info instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failed task reference is dropped before showing the fallback, so
                            // a cancel from the progress dialog does nothing afterwards.
                            pendingTask = null;
                            pendingItem = null;

                            // Show basic track info instead
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(gettingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask streamTask = new StreamInfoTask(streamFetchListener);
                        pendingTask = streamTask;	// save reference for use in onCreateDialog
                        streamTask.execute(gettingItem.uri);
                    }
                }
            } else {

                // Dismiss progress dialog
                if (uiHandler != null) {
                    // Removal is posted rather than done inline, because this code runs while the
                    // dialog is being prepared for display.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handle the result of calling an activity for a result.
     * @param requestCode The original request code.
     * @param resultCode The resultant code, or android.app.Activity.RESULT_CANCELED if the child activity was not able to return a result.
     * @param data Return data, or null if none provided.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // After the settings screen closes, a granted permission resumes the stored request
            // with the storage check; a refusal drops the request.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone-capable; only an explicit PHONE_TYPE_NONE
        // marks a device without calling.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackAsSound(final int index, final int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a calling device; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == SOUND_TYPE_RINGTONE) {
                        // While it is technically possible to set WiFi-only device ringtone setting,
                        // this is pointless and would be confusing to the user
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work in the background; it gets the item,
                        // the playlist folder to resolve asset paths, and the SOUND_TYPE_* value,
                        // and reports back by broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int ringtoneType) {
        String type;
        // Every caller in this class passes one of the three SOUND_TYPE_* constants; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType) {
            case SOUND_TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    private String buildShareText(final AudioItem audioItem) {
        // Builds "title (tags) uri", then wraps it in the listening_to string; e.g. title "Song",
        // artist "A", album "B" and a shareable URI give "Song (A, B) " followed by the URI.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;

                // Add any tags
                final String tag1 = audioItem.artist;
                final String tag2 = audioItem.album;
                final String tag3 = audioItem.year;
                final boolean hasTag1 = (tag1 != null && tag1.length() > 0);
                final boolean hasTag2 = (tag2 != null && tag2.length() > 0);
                final boolean hasTag3 = (tag3 != null && tag3.length() > 0);
                // Tags are joined with ", " in artist, album, year order, and empty ones are
                // skipped, so only album set gives "Song (B)".
                if (hasTag1 || hasTag2 || hasTag3) {
                    text += " (";
                    if (hasTag1) {
                        text += tag1;
                        if (hasTag2) {
                            text += ", " + tag2;
                        }
                        if (hasTag3) {
                            text += ", " + tag3;
                        }
                    } else if (hasTag2) {
                        text += tag2;
                        if (hasTag3) {
                            text += ", " + tag3;
                        }
                    } else if (hasTag3) {
                        text += tag3;
                    }
                    text += ")";
                }
                if (audioItem.isUriShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the URI alone is used, even if it is not marked shareable; with
                // neither, the wrapper receives an empty string.
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handle button clicks
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play resumes the playlist's current index, or index 0 without a playlist, and hands
            // the whole playlist to the service before the intent is sent.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Send analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {  // Skip to previous track
                // While the service plays this playlist, skipping is done by the service;
                // otherwise only the activity's playlist cursor moves and the rows are redrawn to
                // show the new current track.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        // No service playlist yet or user has not played any playlist items
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {  // Skip to next track, if any
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        // No service playlist yet
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the current
                // state from preferences each time.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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


    /**
     * Start refresh indicator animation
     */
    private void startRefreshAnimation() {
        // Without a refresh menu item the request is stored in startProgressWhenReady, which
        // onCreateOptionsMenu checks and which is saved across recreation.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop refresh indicator animation
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Clearing the action view brings back the plain refresh icon; the deferred flag is
            // cleared in both cases so a late menu does not restart the spinner.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update playback controls based on audio service state.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only while the bound service plays this activity's playlist;
            // otherwise the seek bar is just disabled and the play/pause buttons keep their state.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Only update seek bar if a track is set
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration in the service's position units, so
                    // getPosition values can be used as progress directly.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration is treated as unknown and shown as "0:00"
                    // rather than formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // seekUpdater reposts itself each SEEK_UPDATE_ANIMATION_MILLISECS (1000
                        // ms) while the service plays, so one post here starts the once-per-second
                        // refresh.
                        seekBar.postDelayed(seekUpdater, SEEK_UPDATE_ANIMATION_MILLISECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call; it seeks only for user drags,
                // so setProgress calls from this class do not send the player back to its own
                // position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            // Move to requested position if current track playing/paused
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Update the UI based on whether track is playing or not.
     * @param isPlaying True if Playing button should be shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Shortcut to ensure right playlist is selected
        isPlaying = isPlaying && isPlaylistPlaying();

        // Show play or pause button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause occupy the same place: exactly one is visible, chosen by whether the
        // service is playing this playlist.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ask the PlaylistManager service to load the saved playlist.
     */
    private void loadPlaylistFromFile(final long timeoutMilliseconds) {

        // Create intent for contacting PlaylistManager service
        Intent getPlaylistIntent = new Intent("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.action.LOAD", null, this, Audio206407_PlaylistManager.class);
        // MAX_AGE_MILLISECS tells the manager how old a saved playlist file it may accept, e.g.
        // 86400000 ms from onCreate or onRestart.
        getPlaylistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        getPlaylistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliseconds);

        // Send intent
        startService(getPlaylistIntent);
    }

    /**
     * Save playlist to disk.
     */
    private void savePlaylist() {

        // Create intent for contacting PlaylistManager service
        Intent savePlaylistIntent = new Intent("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.action.SAVE", null, this, Audio206407_PlaylistManager.class);
        // The manager must hold the playlist before the SAVE intent reaches it, so setCurrentPlaylist
        // comes first.
        savePlaylistIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Cache playlist
        Audio206407_PlaylistManager.setCurrentPlaylist(playlist);

        // Send intent
        startService(savePlaylistIntent);
    }

    /**
     * Hand a (re)loaded playlist to the audio service, keeping its current track where possible.
     * @param newPlaylist The playlist that was loaded.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Callers assign the activity's playlist field before calling, so the identity check below
        // compares the service's playlist with the one just loaded.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service busy with a different playlist is left alone and does not receive
                    // the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing; otherwise the playing item is looked up in the new playlist, first
                    // by item and then by URI.
                    int trackNumber = servicePlaylist.getCurrentIndex();
                    if (trackNumber == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackNumber = newPlaylist.indexOf(currentItem);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackNumber = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // The playback state is copied so the new playlist reports the service's actual
                // play, pause or stop state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex 0 makes the next play start from the beginning of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Is the cached copy of the given track present on disk?
     * @param uri The track URI.
     * @return True if the cached file exists.
     */
    private boolean isCachedFileAvailable(final String uri) {
        // A cache entry counts as present only if the file at the service's path for that URI
        // exists on disk; an empty or null URI, or an unbound cache service, gives false.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Set shuffle icon based on current playlist mode (sequential or shuffle).
     * @param shuffleMode The current playlist shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and
            // any other value reset the drawable and apply the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update UI with repeat mode icon.
     * @param repeatMode Current playlist repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
            // drawable and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second setColorFilter replaces the one just above, so ALL_TRACKS ends
                    // up with the active color.
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showMessage(final String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated toggles replace its text instead of
            // queueing several toasts.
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
     * Set duration, based on media being played.
     * @param time String representation of duration
     */
    private void setTotalTimeText(final String time) {
        // Looked up lazily and cached; unlike seekBar this reference is not cleared in onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Show how much of media has been played so far.
     * @param time String representation of current time being displayed
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Show the current track title.
     *
     * @param newTitle The current track title.
     */
    private void setTrackTitle(final String newTitle) {
        // statusText is kept even when no view exists, because onSaveInstanceState stores it and
        // the Stopped handlers compare it with the no_track text.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    // ----------------------------------------------------------------------------------- ServiceConnection handlers

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, so the activity calls
            // AudioService methods directly instead of going through messages.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Show play/pause button of currently playing track
            updatePlaybackControls();
            // A service that is already paused when the activity connects starts the blinking time
            // display at once, as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Set active playlist, unless the service already has this playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the activity's playlist,
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this playlist, the activity adopts the
                    // service's object, so current index and shuffle order shown in the list match
                    // what is playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update UI
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // On a fresh launch this path starts track 0 under the same stopped/paused check
                // as refreshPlaylistView.
                if (freshStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }

            // Set shuffle/repeat icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // queueItem is called with this playlist's own cache data file name as soon as the
            // cache service connects.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.queueItem("Audio206407_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Losing the cache service also drops trackInfoLoader.
            trackInfoLoader = null;
        }
    };


    /**
     * Background pass that brings cache entries in line with the files on disk and the player
     * state; the activity field must be set before execute, and doInBackground reports whether any
     * row needs redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio206407 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean notifyDataSetChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean downloadWhenIdle = CacheSettings.isAutoResumeEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist, AudioItem.empty() stands for the current item, so
                    // isSameTrack does not match any row of this list.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Check not only for download "tag" but for the actual file's existence
                            if (cacheItem.available && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                notifyDataSetChanged = true;
                            }
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // With auto-resume on, entries still QUEUED restart their download
                            // without autoplay; live streams and non-downloadable items are
                            // skipped.
                            if (downloadWhenIdle && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track of this playlist is reset to STOPPED.
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    notifyDataSetChanged = true;
                                }
                            }
                        }

                        // The current track's row is then marked STREAMING, PLAYING or PAUSED from
                        // the live service state; a stopped service leaves the row as it is.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    notifyDataSetChanged = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    notifyDataSetChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                notifyDataSetChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file availability is checked, because playing state
                    // cannot be known.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Check not only for download "tag" but for the actual file's existence
                            if (cacheItem.available && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                notifyDataSetChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(notifyDataSetChanged);
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean notifyDataSetChanged = (Boolean) result;
            // A cancelled task skips the redraw even if it found changes, since onStop may already
            // have released the screen.
            if (!isCancelled() && notifyDataSetChanged) {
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

    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved and restored across recreation and reset to 0 for
     * each new dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; it is set before showing the progress dialog and
     * cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Last stored stream status text; it is compared with the item URI in hasNewHtml and saved
     * across recreation. Declared volatile.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays describe content the manager must expand; it decides between the
     * synchronous and broadcast playlist paths and whether refresh is offered.
     */
    private boolean playlistExpandable;
    private boolean freshStart;
    private boolean retainingInstance;
    /**
     * -1 marks the theme source id as not yet resolved.
     */
    int themeColorId = -1;
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it may be replaced by the service's copy in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until the menu is created or when refresh is not offered.
     */
    private MenuItem refreshItem;
    private int toolbarSwatchColor;
    /**
     * Static helper shared by every instance, used only for the parent-reachability check.
     */
    private static AndromoActivity.ActivityHelper sThemeHelper = new AndromoActivity.ActivityHelper();
    private static boolean sFirstRun = true;
    private String statusText;
    private AudioService audioService;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Rotation of the default display when the activity was created, or -1 if none was reported.
     */
    private int displayRotation = -1;

    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts it and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept; it is true for expandable playlists.
     */
    private boolean refreshNeeded;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Ringtone request awaiting a permission answer; -1 in both fields means none is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint defaults used until applyToolbarColors runs in onCreate.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true once audioConnection has connected; serviceBinding is true from
     * bindService until onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries and the share toolbar action; all are enabled here and
     * are checked both when building menus and when handling selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioServiceReceiver audioReceiver;
    /**
     * Phase of the paused-time blink, flipped on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction, so posted runnables run on the thread that created the
     * activity.
     */
    private final Handler uiHandler = new Handler();

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the two managed dialogs: 2 for the track info and 3 for the fetch progress.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Duration: 1000L = 1.0 second
    private static final int SEEK_UPDATE_ANIMATION_MILLISECS = 1000;

    /**
     * Context menu group ids; the group selects the action while the item id carries the track
     * index, so these values only need to be distinct from each other.
     */
    private static final int GROUP_DOWNLOAD_SONG = 11;
    private static final int GROUP_QUEUE_FOR_DOWNLOAD_SONG = 12;
    private static final int GROUP_UNQUEUE_SONG_DOWNLOAD = 13;
    private static final int GROUP_DELETE_SONG = 19;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_PAUSE_SONG = 16;
    private static final int GROUP_STOP_SONG = 17;
    private static final int GROUP_RESTART_SONG = 18;
    private static final int GROUP_PLAY_SONG = 14;
    private static final int GROUP_PLAY_SONG_DIRECTLY = 15;
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_SONG = 4;

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Request codes passed to requestPermissions and read back in onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Sound types passed to SetRingtoneService; getSoundTypeName maps them to display names.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys used by both onSaveInstanceState and onCreate, which must stay identical for
     * restore to work.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * File name the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Audio206407_playlist.json";

    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms.
     */
    private static final int PLAYLIST_TIMEOUT_MS = 86400000;	// daily

    private CacheLoadTask trackInfoLoader;

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle visibility of the current time
            if (currentTimeView != null) {
                // blinkOn starts false, so the first tick hides the time, the next shows it, and
                // so on; it does nothing until currentTimeView has been looked up.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Update the progress bar
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater runs only while service and seek bar exist; onStop clears seekBar, which
            // ends the cycle at the next tick.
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

                    // Repeat at desired interval
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, SEEK_UPDATE_ANIMATION_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Applies the manager's results: LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and has
                // no playlist or already holds this one, e.g. a service playing another playlist
                // gives false and is not touched.
                boolean servicePlaylistSelected = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep current repeat/shuffle settings
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist foundPlaylist = Audio206407_PlaylistManager.getCurrentPlaylist();
                if (foundPlaylist != null) {
                    playlist = foundPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is refreshed, so refreshPlaylistView
                    // sees the current index taken over from the service.
                    syncServicePlaylist(playlist);

                    // Update UI
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist to disk
                    savePlaylist();

                    // Hand playlist to service if it has no other playlist
                    if (servicePlaylistSelected) {
                        // servicePlaylistSelected being true implies audioService was non-null
                        // when it was computed.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();

                    // Once the service's paused playlist turns out to be this one, the paused time
                    // display starts blinking.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand playlist
                expandPlaylist();
            } else if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except that no save is requested here,
                // since expandPlaylist already asks the manager to save after expanding.
                boolean servicePlaylistSelected = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep current repeat/shuffle settings
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist foundPlaylist = Audio206407_PlaylistManager.getCurrentPlaylist();
                if (foundPlaylist != null) {
                    playlist = foundPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update UI
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hand playlist to service if it has no other playlist
                    if (servicePlaylistSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop progress indicator
                stopRefreshAnimation();
            } else if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra holds a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for an unknown name, and only ERROR_EXPANDING
                    // causes a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this playlist, so
            // another screen's playback does not change these controls.
            if (isPlaylistPlaying()) {
                if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");
                    intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                    // The state extra is an AudioService.PlaybackState name; a missing extra makes
                    // valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                    switch (playbackState) {
                        case Stopped:
                            // On stop the bar and time reset to zero, the blink stops with the
                            // time left visible, and a real title is cleared while the no_track
                            // placeholder is kept.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the pause button already shows, so the user can
                        // interrupt before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackControls resets the bar range and restarts the
                            // once-per-second updater for the track now playing.
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Pausing shows play again and starts blinking the current time; the
                            // Stopped, Preparing and Playing branches stop it.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }

                    // To show progress icons, etc.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    // Rows are redrawn after each state change so the adapter can update per-track
                    // playing or paused indicators.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts are applied only when the seek bar is present; a
                        // missing extra moves the bar to 0.
                        int position = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder; real text is
                    // replaced by an empty title when the service has stopped and a real title is
                    // currently shown.
                    boolean hasText = title != null && title.length() != 0;
                    if (!hasText) {
                        title = getString(R.string.no_track);
                    } else {
                        // Clear the title of a stopped track
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the track title; a missing message
                    // leaves the title as it is.
                    String text = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }
}
