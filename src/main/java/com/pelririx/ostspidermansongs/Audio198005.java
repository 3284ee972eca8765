/*
 * Shows a fixed audio track list, binds to AudioService for playback and keeps the on-screen
 * controls in step with the service. In onCreate the playlist is either built directly from
 * resource arrays or, when it is expandable, requested from the Audio198005_PlaylistManager
 * service. The manager answers with broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, which attachPlaylistToService then hands to the playback service. onStart binds the
 * service and registers three receivers, and onStop undoes both. Playback broadcasts drive the
 * play/pause buttons, seek bar and title text. Context-menu sound actions pass through a
 * write-settings step and a storage-permission step before SetRingtoneService is started.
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

public class Audio198005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean GENERATED = true;

    /**
     * Reports false, so AndromoActivity does not apply its custom window colour handling to this
     * screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;
        return handle;
    }

    /**
     * Asks the shared static helper whether a "material" parent can be reached from this activity.
     * The initial false is always overwritten by the helper's answer.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = false;
        reachable = helper.isReachable(this, "material");
        return reachable;
    }

    /**
     * The toolbar is always enabled for this screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    /**
     * This screen is never marked as a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        boolean selected = false;
        return selected;
    }

    /**
     * Reads the parent class names from the activity_000_classes string-array resource afresh on
     * every call.
     */
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass over host.playlist that brings the cache service's entries in line with the
     * disk and with the playback service. It marks cached files missing from disk as unavailable
     * and starts queued downloads when auto-resume is on. It also sets each track's state to
     * PLAYING, STREAMING, PAUSED or STOPPED. It returns whether any entry changed, so
     * onPostExecute refreshes the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and recycler the task reads. It is dereferenced
         * without a null check, so it must be assigned before execute is called.
         */
        Audio198005 host;

        /**
         * Nothing to undo on cancellation. AsyncTask calls this instead of onPostExecute, so a
         * cancelled pass never refreshes the list.
         */
        @Override
        final protected void onCancelled() {
        }

        /**
         * Runs off the main thread and returns a Boolean: true when at least one setAvailable or
         * setStatus call was made.
         */
        @Override
        final protected Object doInBackground (Object inParams[])
        {
            boolean changed = false;

            // Both a playlist and a bound cache service are required. Without either, the pass
            // does nothing and reports false.
            if ((host.playlist != null) && (host.audioCacheService != null))
            {
                // Both settings are read once per pass, so every track in the loop is judged by
                // the same values.
                boolean deletionEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoResumeEnabled();

                // With a playback service, availability and play state are both reconciled.
                // Without one, the else branch below only reconciles availability.
                if (host.audioService != null)
                {
                    // When the service is on some other list, currentItem becomes
                    // AudioItem.empty(), so each track's isCurrent is tested against the empty
                    // item rather than against another list's track.
                    boolean playingThisList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int n = host.playlist.size();
                    for (int j=0; (j < n); ++j)
                    {
                        // Checked once per track, so a cancel(true) from onStop ends the pass
                        // between tracks rather than finishing the list.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = host.playlist.getItem(j);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Only tracks that already have a cache entry get the availability and
                            // queue checks. The play-state block further down runs for every
                            // non-null track, with or without an entry.
                            if (host.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                boolean uriIsAvailable = false;

                                // An entry marked available stays available only if
                                // CacheSettings.isEnabled() is true, the uri is non-empty and a
                                // file exists at getPath(uri). In every other case it is flipped
                                // to unavailable. For example, with the setting off, each
                                // available entry is marked unavailable on the first pass.
                                if (cacheItem.available)
                                {
                                    if (deletionEnabled && (host.audioCacheService != null))
                                    {
                                        if ((uri != null) && (uri.length() > 0))
                                        {
                                            String path = host.audioCacheService.getPath(uri);
                                            if (new File(path).exists())
                                            {
                                                uriIsAvailable = true;
                                            }
                                        }
                                    }

                                    if (!uriIsAvailable)
                                    {
                                        // Not available
                                        host.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }

                                // The state comes from the cacheItem read before setAvailable, so
                                // an entry just marked unavailable is still judged by its earlier
                                // state here.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-resume is
                                // enabled and the item is downloadable and not a live stream.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        host.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current track in this list is reset to STOPPED.
                                    // This clears marks left behind after playback moved
                                    // elsewhere.
                                    if (!playingThisList || !isCurrent)
                                    {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the service's current track, the entry follows the service:
                            // STREAMING while playing a stream, PLAYING while playing otherwise,
                            // and PAUSED while paused. When the service is stopped, the state is
                            // left untouched. This branch calls setStatus even when the track has
                            // no cache entry.
                            if (playingThisList && isCurrent)
                            {
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (host.audioService.isPaused())
                                {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the availability check runs. It has the same
                    // rule as above: a missing file or the deletion setting being off marks the
                    // entry unavailable.
                    int n = host.playlist.size();
                    for (int j = 0; j < n; ++j) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = host.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;

                            if (host.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                boolean uriIsAvailable = false;

                                if (cacheItem.available)
                                {
                                    if (deletionEnabled && (host.audioCacheService != null))
                                    {
                                        if ((uri != null) && (uri.length() > 0))
                                        {
                                            String path = host.audioCacheService.getPath(uri);
                                            if (new File(path).exists())
                                            {
                                                uriIsAvailable = true;
                                            }
                                        }
                                    }

                                    if (!uriIsAvailable)
                                    {
                                        // Not available
                                        host.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask returns Object. onPostExecute unboxes
            // it with a cast, which relies on this value never being null.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. The whole adapter is refreshed only when the pass changed
         * something and was not cancelled in the meantime.
         */
        @Override
        final protected void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled())
            {
                if (changed && (host.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The analytics type is the fixed string "Audio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    /**
     * The analytics title comes from the activity's title string resource, so it follows the app's
     * localisation.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio198005_activity_title);
        return title;
    }

    /**
     * Builds the screen, wires the controls, restores saved dialog and status state, then starts
     * or reuses the playlist load. The order matters: views must exist before the playlist is
     * shown, and the saved flags must be read before choosing how to load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio198005_activity_title);

        // The music controls come from a ViewStub. Inflating it replaces the stub with the
        // music_controls layout, so later findViewById calls for play, pause, seekbar and the time
        // views can succeed.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            vs.setInflatedId(View.NO_ID);
            // A null result hides the stub, so no empty placeholder takes space in the layout.
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayButtonsVisible toggles them repeatedly.
        // The null check keeps a reference that is already set.
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all route to onClick through this activity. Any button
        // missing from the layout is simply skipped.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is dereferenced with no null check here and in several other methods, so
        // the content layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true); // items have fixed size

        this.layoutManager = new LinearLayoutManager (this);
        this.recyclerView.setLayoutManager (layoutManager);

        // themeId starts at -1 and is resolved once. It is later passed to AppUtils.getAppName
        // when a share message needs a fallback.
        if (themeId == -1) {
            themeId = AppUtils.getSourceId(this);
        }

        // true when the track info dialog was showing or being loaded
        boolean restoringTrackInfo = false;

        // The bundle keys here must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html". A mismatched key silently restores null, false or 0.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch was pending or the info dialog was open. This makes the
            // playlist load below use a max age of 0.
            restoringTrackInfo = (this.pendingItem != null) || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once, so the title survives rotation before
            // the service reconnects.
            if (statusText != null) {
                setTitleText(this.statusText);
            }

            // A spinner requested before the menu existed is carried over. onCreateOptionsMenu
            // shows it once the refresh item exists.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start counts as an initial load. refreshList or onServiceConnected later
        // use this flag to start track 0 once and then clear it.
        this.initialLoad = (savedInstanceState == null);

        // While the manager is already loading or expanding, no new request is sent. On a fresh
        // start, the expandable flag and the refresh action are still worked out from the resource
        // arrays. The spinner is shown only for an expansion, not for a plain load.
        if (Audio198005_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio198005_track_types,
                                R.array.Audio198005_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio198005_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        } else {
            // Expandable lists come from the playlist manager asynchronously. Other lists are
            // built right here from resource arrays.
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio198005_track_types,
                            R.array.Audio198005_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is normally 86400000 ms, that is 24 hours. It is 0 when the track
                // info dialog was open or loading before recreation.
                loadPlaylist(((!this.showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0);
            } else {
                // The static list is built from four parallel resource arrays. Its shuffle and
                // repeat modes come from shared preferences, and its owner is this class.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same playlist id string is given to the builder in expandPlaylist, so lists
                // built either way carry one id.
                builder.playlistId = "Audio198005/playlist_671527_645423_198005";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                        R.array.Audio198005_track_files,
                        R.array.Audio198005_track_titles,
                        R.array.Audio198005_track_descriptions,
                        R.array.Audio198005_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                this.playlist = loadedBuilder.build();
                // The service is not bound yet during onCreate, so refreshList skips its
                // initial-load autoplay. onServiceConnected performs it instead.
                this.refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the contentAdLayout container.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its colours from the toolbar theme.
        // onToolbarSwatchReady later repeats the call with a real colour when one arrives.
        applyToolbarColors(-1);
    }

    /**
     * Picks the accent colour (from color, or from the toolbar theme's text colour when color is
     * -1) and derives the inactive colour from it. It then tints the controls: accent for play,
     * pause, prev, next, title and both times, and the inactive colour for the shuffle and repeat
     * indicators. Because -1 is the sentinel, a caller passing opaque white (0xFFFFFFFF, which is
     * -1 as an int) also gets the theme colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // When the theme attribute does not resolve (0), accentColor keeps its current value,
            // starting with the field's initial value.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = color;
        }

        // defaultColor starts equal to the accent, so it is still set when the theme attribute is
        // missing and getInactiveColor is skipped.
        this.defaultColor = this.accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.defaultColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive colour. updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * A swatch of -1 means no palette colour: the controls' background is left alone, but
     * contentColor is still passed on. If contentColor is also -1, the theme colours are used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contentColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(contentColor);
    }

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        String eventName = ("Audio").toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Uses audio_main, which must provide the music_controls stub, the recycler and the
     * contentAdLayout container read in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to AudioService and registers the three receivers, each only once. onStop unbinds and
     * unregisters them and sets the fields back to null, so the next onStart registers them again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bindService while the first connection is still pending.
        // Both flags are cleared together in onStop.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action with player type 0 is sent in the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.pelririx.ostspidermansongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.serviceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver handles each of them.
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelririx.ostspidermansongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService, sent after setAsSound starts that service.
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Playlist manager replies for this activity's load, save and expand requests. All
            // carry the Audio198005 prefix, so other screens' managers are not heard.
            IntentFilter filter = new IntentFilter("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // This runs before the service connects, so on a first start audioService is null and the
        // seek bar is disabled. onServiceConnected calls it again once the service is available.
        updatePlaybackControls();
    }

    /**
     * Only for expandable lists: refreshes the ad and reloads according to the manager's status.
     * EXPANDED re-runs the expansion and SAVED reloads with a max age of 86400000 ms. Any other
     * status leaves the current list in place.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio198005_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground, so
     * refreshList can scroll back to that row later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * Does nothing and does not call super, so any base-class handling of this hook is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Releases everything onStart acquired, in this order. The playlist is saved first, while
     * this.playlist is still current.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so two writes to
            // the same file do not overlap.
            if (!Audio198005_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null)
        {
            // cancel(true) interrupts the background pass, and doInBackground also stops at its
            // next isCancelled check.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            // The audioService reference is kept after unbinding. Only onDestroy clears it.
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped, so setTitleText and
        // updatePlaybackControls look them up again. A null titleView also lets
        // updatePlaybackControls set the now-playing title on the next start.
        this.titleView = null;
        this.seekBar = null;

        // Clears refreshAnimating as well, so a spinner is not carried into the next start.
        hideRefreshSpinner();
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and the service reference.
     * This stops late callbacks from acting on this activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.currentTask != null)
        {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, spinner and status state that onCreate reads back. The keys must stay
     * identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch is in progress. Otherwise the key is
        // absent and onCreate restores null.
        if (this.pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing. When the key
        // is absent, onCreate restores 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Only calls super, because all custom state is restored in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED install the manager's current
     * playlist and hand it to the service. NOT_LOADED starts an expansion. An ERROR for an
     * expansion hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old this.playlist, before it is replaced. A service with no
                // playlist (null) also counts as being on this list.
                boolean serviceIsForThisList = (Audio198005.this.audioService != null);
                if (serviceIsForThisList && (Audio198005.this.audioService.getPlaylist() != null) && !Audio198005.this.audioService.getPlaylist().isSamePlaylist(Audio198005.this.playlist))
                {
                    serviceIsForThisList = false;
                }

                // The persisted modes are read before the swap, so the loaded list takes the
                // user's current shuffle and repeat choice rather than whatever was saved in the
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through a static field. A null result leaves the
                // screen and the service untouched.
                Playlist newlyLoadedList = Audio198005_PlaylistManager.getCurrentPlaylist();
                if (newlyLoadedList != null)
                {
                    Audio198005.this.playlist = newlyLoadedList;

                    Audio198005.this.playlist.repeatMode = repeatMode;
                    Audio198005.this.playlist.shuffleMode = shuffleMode;

                    Audio198005.this.attachPlaylistToService(Audio198005.this.playlist);

                    Audio198005.this.refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load the list is written back through the manager, so the applied
                    // modes are stored in the file.
                    savePlaylist();

                    // If the service was following this activity's list, it is pointed at the new
                    // object and restarted from index 0.
                    if (serviceIsForThisList)
                    {
                        Audio198005.this.audioService.setPlaylist(Audio198005.this.playlist);
                        Audio198005.this.audioService.startIndex = 0;
                    }

                    Audio198005.this.updatePlaybackControls();

                    // When the service is paused on this list, the current-time label starts
                    // blinking, as it does when the service connects in a paused state.
                    if ((Audio198005.this.audioService != null) && isPlayingThisList())
                    {
                        AudioService.PlaybackState state = Audio198005.this.audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (Audio198005.this.blinker != null)
                            {
                                Audio198005.this.blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                // The reply comes back as EXPANDED or ERROR.
                Audio198005.this.expandPlaylist();
            }
            else if ("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as LOADED, except there is no savePlaylist call. expandPlaylist asks
                // the manager to save after expanding.
                boolean serviceIsForThisList = (Audio198005.this.audioService != null);
                if (serviceIsForThisList && (Audio198005.this.audioService.getPlaylist() != null) && !Audio198005.this.audioService.getPlaylist().isSamePlaylist(Audio198005.this.playlist))
                {
                    serviceIsForThisList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newlyLoadedList = Audio198005_PlaylistManager.getCurrentPlaylist();
                if (newlyLoadedList != null)
                {
                    Audio198005.this.playlist = newlyLoadedList;

                    Audio198005.this.playlist.repeatMode = repeatMode;
                    Audio198005.this.playlist.shuffleMode = shuffleMode;

                    Audio198005.this.attachPlaylistToService(Audio198005.this.playlist);

                    Audio198005.this.refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceIsForThisList)
                    {
                        Audio198005.this.audioService.setPlaylist(Audio198005.this.playlist);
                        Audio198005.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no list came back, so a failed expansion does
                // not leave it spinning.
                hideRefreshSpinner();
            }
            else if ("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do nothing
            }
            else if ("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must match a PlaylistStatus constant: valueOf throws
                // IllegalArgumentException otherwise. Only ERROR_EXPANDING changes the screen.
                String statusName = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pelririx.ostspidermansongs.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Mirrors playback broadcasts in the controls. Every action is ignored unless the service's
     * list is this activity's list, so playback of another screen's list never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisList())
            {
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE must hold a PlaybackState constant name. valueOf throws on any other
                // value, including null.
                String stateName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.STATE");
                intent.getIntExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Stopped resets the seek bar and time to zero and shows the play button. The
                    // seek bar is looked up again because onStop clears the field.
                    case Stopped:
                    {
                        if (Audio198005.this.seekBar == null)
                        {
                            Audio198005.this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }

                        if (Audio198005.this.seekBar != null)
                        {
                            Audio198005.this.seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        setPlayButtonsVisible(false);

                        // The blinker may have left the time hidden mid-cycle, so after stopping
                        // it the view is forced visible.
                        if ((Audio198005.this.blinker != null) && (Audio198005.this.currentTimeView != null))
                        {
                            Audio198005.this.blinker.stop();
                            Audio198005.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it shows the no_track text. For
                        // example, "Song A" becomes "" but the no_track text stays.
                        if ((Audio198005.this.statusText != null) && (!Audio198005.this.statusText.equals(getString(R.string.no_track))))
                        {
                            setTitleText("");
                        }

                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button, and
                    // starts the time from 0:00.
                    case Preparing:
                    {
                        if (Audio198005.this.audioService != null)
                        {
                            setTitleText(Audio198005.this.audioService.getNowPlayingText());
                        }

                        setPlayButtonsVisible(true);

                        if ((Audio198005.this.blinker != null) && (Audio198005.this.currentTimeView != null))
                        {
                            Audio198005.this.blinker.stop();
                            Audio198005.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Audio198005.this.seekBar != null)
                        {
                            Audio198005.this.seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }
                    // Playing re-reads duration and position through updatePlaybackControls, which
                    // also starts the once-a-second progress updates.
                    case Playing:
                    {
                        updatePlaybackControls();

                        setPlayButtonsVisible(true);

                        if ((Audio198005.this.blinker != null) && (Audio198005.this.currentTimeView != null))
                        {
                            Audio198005.this.blinker.stop();
                            Audio198005.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused shows the play button and makes the current time blink until another
                    // state stops the blinker.
                    case Paused:
                    {
                        setPlayButtonsVisible(false);

                        if (Audio198005.this.blinker != null)
                        {
                            Audio198005.this.blinker.start();
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws all rows, so each row's play marker follows the new
                // state.
                RecyclerView.Adapter adapter = Audio198005.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is null after onStop until updatePlaybackControls finds it again,
                // so updates are skipped in that gap. The position uses the same units as
                // getDuration, which sets the seek bar's max.
                if (Audio198005.this.seekBar != null)
                {
                    int progress = intent.getIntExtra("com.pelririx.ostspidermansongs.extra.SEEK_POSITION", 0);
                    Audio198005.this.seekBar.setProgress(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string instead.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (Audio198005.this.audioService != null)
                    {
                        AudioService.PlaybackState state = Audio198005.this.audioService.getPlaybackState();
                        // While stopped, new text is blanked unless the title is null or shows
                        // no_track. For example, with status "Song A", incoming "Song B" becomes
                        // "". With status no_track, "Song B" is shown.
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if ((Audio198005.this.statusText != null) && (!Audio198005.this.statusText.equals(getString(R.string.no_track))))
                            {
                                text = "";
                            }
                        }
                    }
                }

                setTitleText(text);
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelririx.ostspidermansongs.broadcast.ERROR".equals(action))
            {
                // Error text from the service replaces the title. A missing message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist inList)
    {
        // Nothing is done when the service is unbound or the list is null.
        if ((this.audioService != null) && (inList != null))
        {
            Playlist attachedList = this.audioService.getPlaylist();
            // When the service has no playlist, no index matching is needed and the list is simply
            // set below.
            if (attachedList != null)
            {
                Playlist.prepare();
                // This compares the service's list with the this.playlist field, which callers
                // have already set to inList. When they are identical, the index is kept and only
                // the playback state is copied.
                if (!attachedList.isIdenticalTo(this.playlist))
                {
                    // When the service is on a different playlist, nothing is handed over and the
                    // service keeps playing that list.
                    if (!attachedList.isSamePlaylist(inList))
                    {
                        return;
                    }

                    // The service list's own index is trusted only if the item at that index is
                    // the service's current item. Otherwise the current item is looked up in
                    // inList, first as an item and then by uri. For example, if the playing track
                    // is at row 5 of the new list, index becomes 5.
                    int index = attachedList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(attachedList.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = inList.indexOf(item);
                            if (index == -1)
                            {
                                index = inList.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            // With no current item the index is -1, and setCurrentIndex is reached
                            // only if isValidIndex accepts it.
                            index = -1;
                        }
                    }

                    if (inList.isValidIndex(index))
                    {
                        inList.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so rows show the same play or
                // pause state as before the swap.
                inList.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(inList);
            // startIndex is reset to 0 each time a list is handed to the service, as every other
            // hand-over in this class does.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild this list from the resource arrays and to save the
     * result to Audio198005_playlist.json. Before that, the manager's current playlist is seeded
     * with an empty list that carries the id, modes and owner. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner shows in the meantime.
     */
    private void expandPlaylist()
    {
        // The application context is used, so the service intent does not hold on to this
        // activity.
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio198005_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio198005/playlist_671527_645423_198005";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio198005_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198005_track_files);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198005_track_titles);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198005_track_descriptions);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198005_track_types);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio198005_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu does not exist yet, this only sets refreshAnimating, and onCreateOptionsMenu
        // shows the spinner later.
        showRefreshSpinner();
    }

    /**
     * Shows this.playlist in the recycler and scrolls back to the saved row. On an initial load
     * with a bound service, it may also start track 0.
     */
    private void refreshList()
    {
        if (this.recyclerView != null)
        {
            // The adapter is created once, with this activity as context and as the item-click and
            // context-menu listener. Later calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter (this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio198005);

                this.recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is the row that savePlaybackPosition stored. It defaults to 0 when
                // nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // initialLoad is cleared only when the service is bound, so onServiceConnected can
            // still do the first autoplay when the list arrives first.
            if (this.initialLoad && (this.playlist != null) && (this.audioService != null))
            {
                boolean currentListMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A stopped service starts track 0. A service paused on another list also starts
                // track 0. A playing service, or one paused on this list, is left alone.
                if (this.audioService.isStopped())
                {
                    playTrackAt(0);
                }
                else if (this.audioService.isPaused() && !currentListMatches)
                {
                    playTrackAt(0);
                }

                this.initialLoad = false;
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the row as current, hands this list to the service and sends a play intent carrying
     * TRACK_INDEX. If the adapter has no item at that row, no intent is sent, but the playlist's
     * current index has already moved.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The adapter must be a PlaylistAdapter, and recyclerView must be set, since neither is
        // checked.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);

                Intent intent = new Intent (this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", position);
                this.startService (intent);

                // Clearing titleView lets updatePlaybackControls write the new now-playing title,
                // because it sets the title only when that field is null.
                this.titleView = null;

                // If the service is not bound, it is bound with the same play intent, and
                // onServiceConnected updates the controls. Otherwise the controls are updated
                // right away.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and this list, redraws the icon and stores the mode's
     * name under REPEAT_MODE. A toast appears only for a non-empty message: the options menu
     * passes null, the repeat button passes text.
     */
    private void applyRepeatMode(Playlist.RepeatMode inMode, final String inMessage)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(inMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = inMode;
        }

        updateRepeatIcon(inMode);
        // The same preferences file is read by getRepeatMode and getShuffleMode, so the choice
        // outlives this activity.
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", inMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if ((inMessage != null) && (inMessage.length() > 0))
        {
            showToast(inMessage);
        }
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, redraws the icon and stores
     * the mode under PLAYLIST_MODE. Switching to SEQUENTIAL only sets the mode field and does no
     * reordering here.
     */
    private void applyShuffleMode(Playlist.ShuffleMode inMode, final String inMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = inMode;
            if (inMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = inMode;
            if (inMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only if hasSameOrder says it differs from the
                // freshly shuffled local list. This covers the case where both fields hold the
                // same object and it was just shuffled above.
                if ((this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(inMode);
        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", inMode.name());
                editor.commit();
            }
        }

        if ((inMessage != null) && (inMessage.length() > 0))
        {
            showToast(inMessage);
        }
    }

    /**
     * The stored REPEAT_MODE name is read, defaulting to OFF. A stored name that is not a
     * RepeatMode constant makes valueOf throw, so the fallbacks below run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex in this activity's own preferences, where
     * refreshList reads it. When a playlist exists, it also stores the playback state name and
     * current index.
     */
    private void savePlaybackPosition()
    {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is stored as row 0.
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (this.playlist != null) {
                        // playbackState must not be null here, because name() is called on it.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and removes the share and refresh items when they are disabled. It
     * keeps a reference to the refresh item so the spinner can be attached to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays in the toolbar rather than the overflow and uses the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            // refreshItem is kept for showRefreshSpinner and hideRefreshSpinner, and is null
            // whenever refresh is removed.
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now. For example,
            // expandPlaylist during onCreate only set refreshAnimating, and this call installs the
            // progress view and clears that flag.
            if (this.refreshAnimating) {
                showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the persisted modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on", and an unexpected repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                int radioId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(radioId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int radioId;
                switch (mode)
                {
                    case OFF:
                    {
                        radioId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        radioId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        radioId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        radioId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = subMenu.findItem(radioId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, refresh, the mode radio items and go-to-current. Items not handled fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem inItem)
    {
        boolean isHandled = false;

        int itemId = inItem.getItemId();
        switch (itemId)
        {
            case R.id.share:
            {
                AudioItem item = null;
                String message = "";

                // When the service has a track, the message is the listening_to text for its title
                // plus the uri when shareable. A title equal to no_track is left out. For example,
                // with no title and a shareable uri, the message is just the uri.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    item = this.audioService.getCurrentItem();
                    if (item != null)
                    {
                        if (item.isUriShareable()) {
                            // The space is added only when a title is already in the message, so a
                            // uri-only message has no leading space.
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item.uri;
                        }
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    item = this.playlist.getCurrentItem();
                    message = describeTrack(item);
                }

                // If nothing could be described, the message names the app through listening_to.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                isHandled = true;
                break;
            }
            case R.id.stop:
            {
                // Stop is sent as an intent to the service rather than a direct call. Nothing
                // happens when the service was never bound.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                isHandled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll row is saved before the list is rebuilt, so refreshList can return to
                // it when the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu are applied only when a playlist exists. Otherwise
                // the item is left for the base class.
                if (this.playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }
        }

        return isHandled || super.onOptionsItemSelected(inItem);
    }

    /**
     * True when the service reference and this list both exist and isSamePlaylist matches them.
     * Most controls use this to decide between sending commands to the service and changing only
     * the local list.
     */
    private boolean isPlayingThisList()
    {
        return ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Builds the row's context menu. The action is encoded as the group id and the row as the item
     * id. Menu.NONE is 0, so the groups are 1 to 4 and 6, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, and it uses group 6.
                menu.add(Menu.NONE + 6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone service, as reported by hasPhoneService.
            if (this.ringtoneEnabled && hasPhoneService())
            {
                menu.add(Menu.NONE + 1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled)
            {
                menu.add(Menu.NONE + 2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(Menu.NONE + 3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(Menu.NONE + 4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem inItem)
    {
        boolean isHandled = false;
        final int position = inItem.getItemId();
        int groupId = inItem.getGroupId();
        // Menu items carry the row position as their item id and the action as their group id.
        // This follows onCreateTrackContextMenu.
        if (position != -1)
        {
            // Groups 1 to 3 ask for a sound to be set. If the app cannot write system settings
            // yet, the system screen is requested first. Otherwise the flow goes straight to the
            // storage permission.
            switch (groupId)
            {
                // The enabled check is repeated here, so a disabled feature does nothing even if
                // an item with this group arrives.
                case Menu.NONE + 1:
                {
                    if (!this.ringtoneEnabled)
                    {
                        // do nothing
                    }
                    else
                    {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case Menu.NONE + 2:
                {
                    if (!this.notificationEnabled)
                    {
                        // do nothing
                    }
                    else
                    {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case Menu.NONE + 3:
                {
                    if (!this.alarmEnabled)
                    {
                        // do nothing
                    }
                    else
                    {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                // Shares a description of this row, not of the playing track. A toast explains
                // when the list or item is missing.
                case Menu.NONE + 4:
                {
                    if (!this.shareEnabled)
                    {
                        // do nothing
                    }
                    else
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null)
                            {
                                String message = describeTrack(item);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }
                // Stores the item and opens the loading dialog. onPrepareDialog for that dialog
                // starts the actual fetch.
                case Menu.NONE + 6:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }

                    break;
                }
                // Downloads the row's file with autoplay. If the cache service is bound the call
                // is made directly; otherwise AudioCacheService is started with a DOWNLOAD intent
                // whose AUTOPLAY extra is true.
                case Menu.NONE + 11:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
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
                // Same as the previous group but with AUTOPLAY false, so the file is only
                // downloaded.
                case Menu.NONE + 12:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service. There is no intent fallback
                // here.
                case Menu.NONE + 13:
                {
                    if ((this.playlist != null) && (this.audioCacheService != null))
                    {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null)
                        {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                }
                case Menu.NONE + 14:
                {
                    this.playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case Menu.NONE + 15:
                {
                    this.playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause is sent only when the row is the service's current track in this list.
                // Otherwise the action does nothing.
                case Menu.NONE + 16:
                {
                    if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);

                            Intent intent = new Intent (this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause: only for the current track of the list the
                // service is playing.
                case Menu.NONE + 17:
                {
                    if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);

                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                // Rewinds a track. For the service's current row it seeks to 0 and resets the
                // cached progress. For any other row it only resets the cached progress, and only
                // when the cache service is bound. The rows are redrawn when something changed.
                case Menu.NONE + 18:
                {
                    boolean shouldNotify = false;

                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(position))
                            {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);

                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                }

                                shouldNotify = true;
                            }
                            else if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                shouldNotify = true;
                            }
                        }
                        else
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                shouldNotify = true;
                            }
                        }

                        if (shouldNotify)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, either directly through the bound cache service
                // or by starting AudioCacheService with a DELETE intent.
                case Menu.NONE + 19:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelririx.ostspidermansongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(inItem);
                }
            }

            // Every handled group reaches this line. The default case returns the base class
            // result early instead.
            isHandled = true;
        }
        else
        {
            // Item id -1 carries no row, so the base class handles it.
            isHandled = super.onContextItemSelected(inItem);
        }

        return isHandled;
    }

    /**
     * Holds the group and row, then makes sure external storage can be written before calling
     * setAsSound. The permission request code is the group id (1 to 3), which
     * onRequestPermissionsResult switches on to resume the action.
     */
    private void requestSoundPermission(int inGroupId, int inPosition)
    {
        this.pendingGroup = inGroupId;
        this.pendingItemId = inPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, the dialog's OK button makes the request and
            // its cancel paths clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface inDialog, int inWhich) {
                        switch (inWhich) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio198005.this.pendingGroup = -1;
                                Audio198005.this.pendingItemId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio198005.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio198005.this.pendingGroup);
                                break;
                            }
                            default: {
                                Audio198005.this.pendingGroup = -1;
                                Audio198005.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio198005.this.pendingGroup = -1;
                        Audio198005.this.pendingItemId = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, inGroupId);
            }
        }
        else
        {
            switch (inGroupId)
            {
                case 1:
                {
                    this.setAsSound(this.pendingItemId, 1);
                    break;
                }
                case 2:
                {
                    this.setAsSound(this.pendingItemId, 2);
                    break;
                }
                case 3:
                {
                    // Group 3 maps to type 4. Types 1, 2 and 4 are the only values
                    // getSoundTypeName accepts.
                    this.setAsSound(this.pendingItemId, 4);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The pending action is cleared after use, so a later result cannot set a sound a
            // second time.
            this.pendingGroup = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument. Dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(final String inMessage, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(inMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the group ids from requestSoundPermission. An empty results array,
     * as in an interrupted request, counts as denied. The pending action is cleared after every
     * result, including codes this class does not handle.
     */
    @Override
    public void onRequestPermissionsResult(int inRequestCode, String[] inPermissions, int[] inResults)
    {
        switch (inRequestCode)
        {
            case 1:
            {
                if (inResults.length > 0 && inResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemId, 1);
                }
                break;
            }
            case 2:
            {
                if (inResults.length > 0 && inResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemId, 2);
                }
                break;
            }
            case 3:
            {
                if (inResults.length > 0 && inResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemId, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(inRequestCode, inPermissions, inResults);
                break;
            }
        }

        this.pendingGroup = -1;
        this.pendingItemId = -1;
    }

    /**
     * Explains why write-settings access is needed. OK opens the system's write-settings screen
     * for this package. The pending group and row are kept so onActivityResult can continue with
     * them, while the other buttons and cancelling clear them.
     */
    private void requestWriteSettings(final int inGroupId, final int inPosition) {
        this.pendingGroup = inGroupId;
        this.pendingItemId = inPosition;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inDialog, int inWhich) {
                switch (inWhich) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio198005.this.pendingGroup = -1;
                        Audio198005.this.pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelririx.ostspidermansongs"));
                        startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        Audio198005.this.pendingGroup = -1;
                        Audio198005.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface inDialog) {
                Audio198005.this.pendingGroup = -1;
                Audio198005.this.pendingItemId = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Before API 23 (M) this always returns true. From M on it returns Settings.System.canWrite
     * for this app.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Fills the track-info fields from the fetch result and opens the info dialog. Task callbacks
     * may call this off the main thread, so the work is posted to handler. Without the handler
     * nothing is shown.
     */
    void showTrackInfo (final AudioItem inItem, final TrackInfo2 info)
    {
        this.currentTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            final Runnable runnable = new Runnable (){
                @Override
                public void run() {
                    Audio198005.this.removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String lineSeparator = System.getProperty("line.separator");
                    // info is compared with TrackInfo2.empty() by reference. A result that is
                    // neither null nor that object counts as real stream data.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        if (info.getSongTitle().length() > 0)
                        {
                            // With a song title, the dialog title is the item title, two
                            // blank-line separators, then the song title. For example, "Radio X",
                            // a blank line, then "Song A".
                            Audio198005.this.trackInfoTitle = inItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            Audio198005.this.trackInfoTitle = inItem.title;
                        }

                        StringBuilder strBld = new StringBuilder();
                        // The summary lists one value per line: online or offline (status 0 is
                        // offline), current and unique listeners, peak, max and bitrate.
                        strBld
                                .append((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        Audio198005.this.trackInfoShoutcast = strBld.toString();
                    } else {
                        Audio198005.this.trackInfoTitle = inItem.title;
                        Audio198005.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections. Only the title, stream summary and description can show.
                    Audio198005.this.trackInfoArtist = "";
                    Audio198005.this.trackInfoAlbum = "";
                    Audio198005.this.trackInfoYear = "";
                    Audio198005.this.trackInfoDescription = inItem.description;
                    Audio198005.this.trackInfoScrollY = 0;

                    Audio198005.this.showingTrackInfo = true;
                    // showDialog reuses or creates the dialog, and onPrepareDialog then copies
                    // these fields into its views.
                    Audio198005.this.showDialog(DIALOG_TRACK_INFO_DIALOG);

                    hasNewHtml(inItem.uri);
                }
            };
            handler.post (runnable);
        }
    }

    // Hooks of the track-info callbacks: drop the finished fetch, start the filled dialog
    // at the top, and nothing to prepare before it shows.
    void resetTrackInfo()
    {
        this.currentTask = null;
        this.pendingItem = null;
    }

    void updateTrackInfoViews()
    {
        this.trackInfoScrollY = 0;
    }

    void prepareInfoDialog()
    {
    }

    /**
     * True when inHtml is non-null and differs from lastBadHtml, the last uri whose fetch failed
     * or reported status 0. For example, after a failed fetch for uri U, asking about U again
     * shows empty info without fetching.
     */
    private boolean hasNewHtml (String inHtml)
    {
        boolean isNew = (inHtml != null) && !inHtml.equals(this.lastBadHtml);
        return isNew;
    }

    /**
     * Builds the two managed dialogs: an indeterminate loading dialog and the info dialog. The
     * info dialog's inflated view is kept in trackInfoView, where onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO_LOADING:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        // Cancelling the loading dialog stops the running fetch and drops its
                        // item, so no info dialog follows.
                        if (Audio198005.this.currentTask != null)
                        {
                            Audio198005.this.currentTask.cancel(true);
                            Audio198005.this.currentTask = null;
                            Audio198005.this.pendingItem = null;

                            // removeDialog discards the managed instance, so the next showDialog
                            // builds a fresh one.
                            Audio198005.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO_DIALOG:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate (R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                Audio198005.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio198005.this.showingTrackInfo = false;
                            }
                        });

                dialog = builder
                        .create();

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, copies the saved fields into its views. Each section's heading, divider
     * and text are shown only when its text is non-empty. For the loading dialog, starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_DIALOG)
        {
            if (this.showingTrackInfo && (this.trackInfoView != null))
            {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                    {
                        textView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View bottomLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                bottomLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                bottomLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                bottomLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                bottomLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is shown,
                        // because this is where the scroll view is looked up.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out. The
                            // offset is read from the field when the post runs, not when it is
                            // queued.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    final int scrollY = Audio198005.this.trackInfoScrollY;
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (bottomLine != null)
                    {
                        bottomLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_LOADING)
        {
            // The pending item decides the fetch. Live streams use HtmlFetchTask unless their uri
            // is marked bad, assets use AssetInfoTask, and other uris use StreamInfoTask.
            final AudioItem itemToUpdate = this.pendingItem;
            if (itemToUpdate != null)
            {
                if (itemToUpdate.type.isLiveStream())
                {
                    if (hasNewHtml(itemToUpdate.uri))
                    {
                        this.pendingItem = itemToUpdate;

                        final TrackInfoTask.Listener asyncTaskCallback = new TrackInfoTask.Listener() {
                            public void onPreExecute() {
                            }

                            @Override
                            public void onCancelled() {
                                Audio198005.this.currentTask = null;
                                Audio198005.this.pendingItem = null;
                            }

                            public void onTrackInfoReady(TrackInfo2 result) {
                                TrackInfo2 info = result;
                                // A result with status 0 is still shown, but its uri is marked
                                // bad, so the next request for that stream skips the fetch.
                                if ((info != null) && (info.status == 0)) {
                                    Audio198005.this.lastBadHtml = itemToUpdate.uri;
                                }
                                showTrackInfo(itemToUpdate, info);
                            }

                            // Clears the fetch state and dismisses the loading dialog on the
                            // handler's thread. A NullPointerException shows load_failed; any
                            // other exception shows its class's simple name.
                            public void onNonResourceException(final Throwable throwable, Object[] params) {
                                Audio198005.this.currentTask = null;
                                Audio198005.this.pendingItem = null;

                                if (Audio198005.this.handler != null) {
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio198005.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                                            if (throwable instanceof NullPointerException) {
                                                Toast.makeText(Audio198005.this, R.string.metadata_error_code_load_failed, Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(Audio198005.this, Audio198005.this.getString(R.string.metadata_error_code_failure, throwable.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    };
                                    Audio198005.this.handler.post(runnable);
                                }

                                Audio198005.this.lastBadHtml = itemToUpdate.uri;
                            }

                            // Maps each ResourceReader error code to its message string. An
                            // unrecognised code shows metadata_error_code_invalid. The uri is then
                            // marked bad.
                            public void onResourceException(int resourceCode, Object[] params) {
                                int messageID;

                                Audio198005.this.currentTask = null;
                                Audio198005.this.pendingItem = null;

                                switch (resourceCode) {
                                    case ResourceReader.ERROR_NO_ERROR:
                                        messageID = R.string.metadata_error_code_no_error;
                                        break;
                                    case ResourceReader.ERROR_CONNECTION_TIMED_OUT:
                                        messageID = R.string.metadata_error_code_connection_timed_out;
                                        break;
                                    case ResourceReader.ERROR_COULD_NOT_CONNECT:
                                        messageID = R.string.metadata_error_code_could_not_connect;
                                        break;
                                    case ResourceReader.ERROR_IO_EXCEPTION:
                                        messageID = R.string.metadata_error_code_io_exception;
                                        break;
                                    case ResourceReader.ERROR_KEEP_GOING:
                                        messageID = R.string.metadata_error_code_keep_going;
                                        break;
                                    case ResourceReader.ERROR_LOAD_FAILED:
                                        messageID = R.string.metadata_error_code_load_failed;
                                        break;
                                    case ResourceReader.ERROR_MISSING_URL:
                                        messageID = R.string.metadata_error_code_missing_url;
                                        break;
                                    case ResourceReader.ERROR_PENDING:
                                        messageID = R.string.metadata_error_code_pending;
                                        break;
                                    case ResourceReader.ERROR_UNKNOWN:
                                        messageID = R.string.metadata_error_code_unknown;
                                        break;
                                    case ResourceReader.ERROR_UNKNOWN_HOST:
                                        messageID = R.string.metadata_error_code_unknown_host;
                                        break;
                                    default:
                                        messageID = R.string.metadata_error_code_invalid;
                                        break;
                                }

                                final int textID = messageID;

                                if (Audio198005.this.handler != null) {
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio198005.this.removeDialog(DIALOG_TRACK_INFO_LOADING);

                                            Toast.makeText(Audio198005.this, textID, Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    Audio198005.this.handler.post(runnable);
                                }

                                Audio198005.this.lastBadHtml = itemToUpdate.uri;
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(asyncTaskCallback);
                        this.currentTask = task;
                        task.execute(new String[]{itemToUpdate.uri});
                    }
                    else
                    {
                        // A uri already marked bad skips the network and shows the dialog with
                        // empty info: only the title and description.
                        showTrackInfo(itemToUpdate, TrackInfo2.empty());
                    }
                }
                else
                {
                    this.pendingItem = itemToUpdate;

                    final TrackInfoTask.Listener asyncTaskCallback = new TrackInfoTask.Listener() {
                        public void onPreExecute() {
                        }

                        // Unlike the live-stream callback, this cancel path also removes the
                        // loading dialog.
                        @Override
                        public void onCancelled() {
                            Audio198005.this.currentTask = null;
                            Audio198005.this.pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }

                        @Override
                        public void onTrackInfoReady(TrackInfo2 result) {
                            showTrackInfo(itemToUpdate, result);
                        }

                        @Override
                        public void onNonResourceException(final Throwable throwable, Object[] params) {
                            Audio198005.this.currentTask = null;
                            Audio198005.this.pendingItem = null;

                            if (Audio198005.this.handler != null) {
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio198005.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                                        if (throwable instanceof NullPointerException) {
                                            Toast.makeText(Audio198005.this, R.string.metadata_error_code_load_failed, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(Audio198005.this, Audio198005.this.getString(R.string.metadata_error_code_failure, throwable.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                };
                                Audio198005.this.handler.post(runnable);
                            }
                        }

                        @Override
                        public void onResourceException(int resourceCode, Object[] params) {
                            int messageID;

                            Audio198005.this.currentTask = null;
                            Audio198005.this.pendingItem = null;

                            switch (resourceCode) {
                                case ResourceReader.ERROR_NO_ERROR:
                                    messageID = R.string.metadata_error_code_no_error;
                                    break;
                                case ResourceReader.ERROR_CONNECTION_TIMED_OUT:
                                    messageID = R.string.metadata_error_code_connection_timed_out;
                                    break;
                                case ResourceReader.ERROR_COULD_NOT_CONNECT:
                                    messageID = R.string.metadata_error_code_could_not_connect;
                                    break;
                                case ResourceReader.ERROR_IO_EXCEPTION:
                                    messageID = R.string.metadata_error_code_io_exception;
                                    break;
                                case ResourceReader.ERROR_KEEP_GOING:
                                    messageID = R.string.metadata_error_code_keep_going;
                                    break;
                                case ResourceReader.ERROR_LOAD_FAILED:
                                    messageID = R.string.metadata_error_code_load_failed;
                                    break;
                                case ResourceReader.ERROR_MISSING_URL:
                                    messageID = R.string.metadata_error_code_missing_url;
                                    break;
                                case ResourceReader.ERROR_PENDING:
                                    messageID = R.string.metadata_error_code_pending;
                                    break;
                                case ResourceReader.ERROR_UNKNOWN:
                                    messageID = R.string.metadata_error_code_unknown;
                                    break;
                                case ResourceReader.ERROR_UNKNOWN_HOST:
                                    messageID = R.string.metadata_error_code_unknown_host;
                                    break;
                                default:
                                    messageID = R.string.metadata_error_code_invalid;
                                    break;
                            }

                            final int textID = messageID;

                            if (Audio198005.this.handler != null) {
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio198005.this.removeDialog(DIALOG_TRACK_INFO_LOADING);

                                        Toast.makeText(Audio198005.this, textID, Toast.LENGTH_LONG).show();
                                    }
                                };
                                Audio198005.this.handler.post(runnable);
                            }
                        }
                    };

                    // Assets are opened relative to the playlist's folder when it is set. For
                    // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (itemToUpdate.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(asyncTaskCallback);
                        this.currentTask = task;

                        try
                        {
                            String filePath = itemToUpdate.uri;
                            String folderPath = (this.playlist != null) ? this.playlist.folder : null;
                            if ((folderPath != null) && !"".equals(folderPath))
                            {
                                filePath = folderPath + "/" + filePath;
                            }

                            // openFd throws IOException for an asset it cannot open. The catch
                            // clears the fetch state and dismisses the loading dialog.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();

                            this.currentTask = null;
                            this.pendingItem = null;

                            if (this.handler != null)
                            {
                                final Runnable runnable = new Runnable (){
                                    @Override
                                    public void run()
                                    {
                                        Audio198005.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(asyncTaskCallback);
                        this.currentTask = task;
                        task.execute(new String[]{itemToUpdate.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, as after a recreation with no
                // fetch in progress. The dismissal is posted, so it runs after onPrepareDialog
                // returns.
                if (this.handler != null)
                {
                    final Runnable dialogDismisser = new Runnable (){
                        @Override
                        public void run()
                        {
                            Audio198005.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    };
                    this.handler.post(dialogDismisser);
                }

            }
        }
    }

    /**
     * On return from the write-settings screen, access is checked again rather than trusting
     * resultCode. If granted and an action is still pending, the flow continues to the storage
     * permission. Otherwise the pending action is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_CODE_CAN_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((this.pendingGroup != -1) && (this.pendingItemId != -1)) {
                        requestSoundPermission(this.pendingGroup, this.pendingItemId);
                    }
                } else {
                    this.pendingGroup = -1;
                    this.pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no TelephonyManager is returned or its phone type is not PHONE_TYPE_NONE. A device
     * without a phone radio reports false.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        hasService = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    /**
     * Starts SetRingtoneService for the row's item with the playlist folder and the sound type (1,
     * 2 or 4). It first requires mounted external storage, a playlist, a valid row and a non-live
     * item, and refuses a ringtone (type 1) when there is no phone service. Each refusal shows a
     * toast naming the reason.
     */
    private void setAsSound(int inPosition, int inType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.isValidIndex(inPosition) ? this.playlist.getItem(inPosition) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // The type name goes into the message, so inType must be 1, 2 or 4, or
                        // getSoundTypeName throws.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(inType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && (inType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", inType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(inType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1 to ringtone, 2 to notification_sound and 4 to alarm_sound. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int inType)
    {
        String typeName = null;
        switch (inType)
        {
            case 1:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + inType);
            }
        }

        return typeName;
    }

    /**
     * Builds the listening_to message for a track. With a title, it appends the present artist,
     * album and year in parentheses, then the uri if shareable. Without a title it uses the uri
     * alone, without details. A null item, or one with neither title nor uri, gives listening_to
     * with an empty string.
     */
    private String describeTrack(AudioItem inItem)
    {
        String title = "";
        if (inItem != null)
        {
            title = inItem.title;
            if ((title == null) || (title.length() <= 0))
            {
                title = inItem.uri;
                if ((title == null) || (title.length() <= 0))
                {
                    title = "";
                }
                else
                {
                    title = inItem.uri;
                }
            }
            else
            {
                String artist = inItem.artist;
                String album = inItem.album;
                String year = inItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Only the present parts are joined with ", ". For example, title "T", artist "A",
                // no album and year "Y" give "T (A, Y)". Year alone gives "T (Y)".
                if ((hasArtist || hasAlbum || hasYear))
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (inItem.isUriShareable())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += inItem.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, title);
        return message;
    }

    /**
     * Handles the control buttons. Play, pause and stop send intents to the service. Prev and next
     * go to the service only when it is on this list. Shuffle toggles, and repeat cycles through
     * its three modes.
     */
    @Override
    public void onClick(View inView)
    {
        if (inView != null)
        {
            int viewID = inView.getId();
            if (viewID == R.id.play)
            {
                // Play hands this list to the service and starts its current index, or index 0
                // when there is no list, with player type 0.
                if ((this.audioService != null))
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent intent = new Intent (this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelririx.ostspidermansongs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewID == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent (this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (viewID == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent (this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (viewID == R.id.prev)
            {
                // When the service is on another list, prev only moves this list's current row and
                // redraws. Nothing is played.
                if (isPlayingThisList())
                {
                    this.startService(new Intent (this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next)
            {
                if (isPlayingThisList())
                {
                    this.startService(new Intent (this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    // Advancing with MANUAL moves this list's current row without starting
                    // playback, because the service is not on this list.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // counts as on, so a tap turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast for
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }

    }

    /**
     * With a refresh item, installs the progress action view and clears refreshAnimating. Without
     * one, it only sets refreshAnimating, so onCreateOptionsMenu shows the spinner later. The flag
     * is also saved across recreation.
     */
    private void showRefreshSpinner()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshAnimating = false;
        }
        else
        {
            this.refreshAnimating = true;
        }
    }

    /**
     * Restores the plain refresh icon when the item exists, and always clears the pending-spinner
     * flag.
     */
    private void hideRefreshSpinner()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.refreshAnimating = false;
    }

    /**
     * Looks up the seek bar again and syncs it with the service. It is disabled unless the service
     * is playing this list. Otherwise it gets max, position, title and times from the service, and
     * while the service is playing, it schedules progressUpdater one second later.
     */
    private void updatePlaybackControls()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if ((this.audioService == null) || !isPlayingThisList())
            {
                this.seekBar.setEnabled(false);
            }
            else
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is written only when titleView is null, that is after onStop or
                    // playTrackAt cleared it. Otherwise the receiver's own title is kept.
                    if (this.titleView == null)
                    {
                        String trackTitle = this.audioService.getNowPlayingText();
                        setTitleText(trackTitle);
                    }

                    int position = this.audioService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        String time = TimeFormatter.format(duration);
                        setTotalTime(time);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only drags by the user seek, and only while
                // the service is on this list. The time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio198005.this.audioService != null) {
                                if (isPlayingThisList()) {
                                    Audio198005.this.audioService.seekTo(progress);
                                }

                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                boolean isPlaying = this.audioService.isPlaying();

                // Shows pause while playing and play otherwise, with the same this-list check
                // inside setPlayButtonsVisible.
                setPlayButtonsVisible(isPlaying);
            }
        }
    }

    /**
     * Asks the manager to read Audio198005_playlist.json if it is no older than
     * inMaxAgeMilliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long inMaxAgeMilliseconds)
    {
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.action.LOAD", null, this, Audio198005_PlaylistManager.class);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio198005_playlist.json");
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", inMaxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static field before the SAVE intent is sent.
     * The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.action.SAVE", null, this, Audio198005_PlaylistManager.class);
        intent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio198005_playlist.json");
        Audio198005_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when inPlaying is true and the
     * service is on this list. For example, playing another screen's list still shows play here.
     */
    private void setPlayButtonsVisible(boolean inPlaying)
    {
        boolean mustShowPauseButton = inPlaying && this.isPlayingThisList();

        if (this.playButton == null)
        {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (this.playButton != null)
        {
            if (mustShowPauseButton)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (this.pauseButton != null)
        {
            if (mustShowPauseButton)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int drawableResID;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    drawableResID = R.drawable.ic_shuffle_black_24dp;
                    button.setImageDrawable(getResources().getDrawable(drawableResID));
                    button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    drawableResID = R.drawable.ic_shuffle_black_24dp;
                    button.setImageDrawable(getResources().getDrawable(drawableResID));
                    button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the inactive colour. ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the
     * plain repeat drawable, both in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int drawableResID;

            switch (repeatMode)
            {
                case OFF:
                {
                    drawableResID = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(drawableResID));
                    view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    drawableResID = R.drawable.ic_repeat_one_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(drawableResID));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    drawableResID = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(drawableResID));
                    final int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    drawableResID = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(drawableResID));
                    view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One toast is reused, so quick taps on shuffle or repeat update its text rather than stacking
     * new toasts. Empty messages show nothing.
     */
    private void showToast(String inMessage)
    {
        if ((inMessage != null) && (inMessage.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(inMessage);
                this.toast.show();
            }
        }
    }

    /**
     * The total-time view is looked up once and then cached. Calls made before it exists are
     * dropped.
     */
    private void setTotalTime(String inTime)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(inTime);
        }
    }

    /**
     * The current-time view is cached too, and the blinker toggles its visibility.
     */
    private void setCurrentTime(String inTime)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(inTime);
        }
    }

    /**
     * statusText is recorded even when no title view exists. It is saved in the bundle and
     * compared with no_track by the service receiver.
     */
    private void setTitleText(String inTitle)
    {
        this.statusText = inTitle;

        if (this.titleView == null)
        {
            this.titleView = ((TextView) findViewById(R.id.track_title));
        }

        if (this.titleView != null)
        {
            this.titleView.setText(inTitle);
        }
    }

    /**
     * Request code for the write-settings screen. It differs from the permission request codes 1
     * to 3, which onRequestPermissionsResult uses.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids, shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * They must differ from each other.
     */
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    private static final int DIALOG_TRACK_INFO_DIALOG = 2;

    /**
     * -1 until onCreate resolves it through AppUtils.getSourceId.
     */
    int themeId = -1;
    private int swatchColor;

    /**
     * Sound action waiting for permission: the group id (1 to 3) and the row, with -1 meaning
     * none. They are kept across the permission dialogs and the settings screen, but not in the
     * bundle, so a recreation in between loses them.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    /**
     * Set when the service connects and cleared only in onDestroy, so it outlives unbinding in
     * onStop.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Root of the inflated info dialog, read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Text for the info dialog, built in showTrackInfo, kept across recreation through the bundle
     * and copied into the views by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Running track-info fetch, cleared by its callbacks, by cancelling the loading dialog and in
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info is being fetched. It is saved in the bundle so a recreated activity knows a
     * fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Last uri whose info fetch failed or reported status 0. It is volatile because task callbacks
     * write it while the main thread reads it.
     */
    volatile String lastBadHtml;

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Can be replaced by the service's own list object in onServiceConnected, so both then share
     * one current index and order.
     */
    private Playlist playlist;

    /**
     * Each receiver is non-null exactly while it is registered, between onStart and onStop.
     */
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private boolean retainingConfig;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheLoader;

    /**
     * Views cached lazily. The seek bar and title are reset in onStop so they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private Toast toast;
    /**
     * Initial tints, kept when the toolbar theme attribute does not resolve.
     */
    private int accentColor = 0xDFFFFFFF;
    private int defaultColor = 0xDFFFFFFF;
    private String statusText;

    /**
     * serviceBound follows the connection callbacks. bindRequested marks a bind already in
     * progress, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Switches for the context-menu entries. onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Current blink phase, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the activity's thread and used to post dialog and toast work from task callbacks
     * onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * True only after a fresh onCreate, until the first autoplay decision with a bound service.
     */
    private boolean initialLoad;
    private int lastRotation = -1;
    /**
     * Refresh menu item while it exists, or null when the menu has not been created or refresh was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before the refresh item existed.
     */
    private boolean refreshAnimating;
    /**
     * Whether the menu keeps the refresh item. It is set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the tracks come from the playlist manager rather than being built directly.
     * onRestart, onStop and onCreate branch on it.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    boolean showingTrackInfo;

    /**
     * On connect, takes the service from the binder's reference and syncs the controls, then
     * reconciles the lists. If the service holds a non-empty list with the same id, this activity
     * adopts that object. If the service has no list, it receives this one. A service on another
     * list is left alone. The initial autoplay then follows the same rule as refreshList.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        final public void onServiceConnected(ComponentName inClassName, IBinder inService)
        {
            Audio198005.this.audioService = (AudioService) ((ServiceBinder) inService).serviceRef.get();
            Audio198005.this.serviceBound = true;

            updatePlaybackControls();

            AudioService.PlaybackState state = Audio198005.this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused)
            {
                if (Audio198005.this.blinker != null)
                {
                    Audio198005.this.blinker.start();
                }
            }

            if (Audio198005.this.playlist != null)
            {
                if (Audio198005.this.audioService != null)
                {
                    Playlist attachedList = Audio198005.this.audioService.getPlaylist();
                    // An empty service list counts as no list, so the service receives this
                    // activity's list instead.
                    if ((attachedList != null) && (attachedList.size() != 0))
                    {
                        if (Audio198005.this.playlist.isSamePlaylist(attachedList))
                        {
                            Audio198005.this.playlist = attachedList;
                            Audio198005.this.audioService.startIndex = 0;
                            Audio198005.this.audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) Audio198005.this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(attachedList);
                            }
                        }
                    }
                    else
                    {
                        Audio198005.this.audioService.setPlaylist(Audio198005.this.playlist);
                        Audio198005.this.audioService.startIndex = 0;
                        Audio198005.this.audioService.setAutoPlay(false);
                    }

                    // A fresh start plays track 0 once, under the same check as refreshList.
                    if (Audio198005.this.initialLoad)
                    {
                        // A stopped service, or one paused on another list, starts track 0. This
                        // runs once, because initialLoad is cleared right after.
                        boolean currentListMatches = Audio198005.this.playlist.isSamePlaylist(Audio198005.this.audioService.getPlaylist());
                        if (Audio198005.this.audioService.isStopped() || (Audio198005.this.audioService.isPaused() && !currentListMatches))
                        {
                            playTrackAt(0);
                        }
                        Audio198005.this.initialLoad = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes. The audioService reference is kept until onDestroy.
        @Override
        final public void onServiceDisconnected(ComponentName inClassName)
        {
            Audio198005.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        final public void onServiceConnected(ComponentName inClassName, IBinder inService)
        {
            Audio198005.this.audioCacheService = (AudioCacheService) ((ServiceBinder) inService).serviceRef.get();
            Audio198005.this.cacheBound = true;

            Audio198005.this.audioCacheService.queueItem("Audio198005_cache.dat");
        }

        @Override
        final public void onServiceDisconnected(ComponentName inClassName)
        {
            Audio198005.this.cacheBound = false;
            Audio198005.this.cacheLoader = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible, making the time flash
     * while paused. The phase changes only while the view exists. Callers that stop the blinker
     * set the view visible, because a tick may leave it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then re-posts itself one second later while the
     * service is playing. The chain stops when playback stops, the service reference is null or
     * the seek bar field has been cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio198005.this.audioService != null) {
                if (Audio198005.this.seekBar != null) {
                    int position = Audio198005.this.audioService.getPosition();
                    if (position != -1) {
                        Audio198005.this.seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    } else {
                        Audio198005.this.seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean isPlaying = Audio198005.this.audioService.isPlaying();
                    if (isPlaying) {
                        Audio198005.this.seekBar.postDelayed(Audio198005.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
