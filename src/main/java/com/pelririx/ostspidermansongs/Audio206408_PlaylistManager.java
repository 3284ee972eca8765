package com.pelririx.ostspidermansongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} manages the state and lifetime of
 * a {@link Playlist} object according to intents received through its
 * Intent queue. Requests for operations such as loading a playlist from a file,
 * expanding the current playlist, saving the playlist to a file, and cancelling
 * the execution of such operations are initiated by sending intents to the service.<p/>
 *
 * As operations on the playlist are performed, this service sends
 * broadcasts all with the following parts:
 * <ul>
 *     <li><strong>Action</strong> = <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.SOME_ACTION</code></li>
 *     <li><strong>Category</strong> = <code>android.intent.category.DEFAULT</code>.</li>
 *     <li><strong>Extras</strong> = extra data about the request the service has completed or about
 *     a {@link Playlist} object built by processing the request. For example, a
 *     <code>com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS</code> extra provides the status
 *     of the current operation.</li>
 * </ul><p/>
 *
 * For example, a newly-launched activity might send a
 * <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.LOAD</code> intent to this service
 * in order to load a playlist from a local file. On receiving the intent, this service will load the
 * playlist file and send a response, e.g. a
 * <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_LOADED</code> broadcast.
 * The activity can listen for the broadcast, and update the UI accordingly.<p/>
 *
 * It's recommended to include this service in your application as private
 * (i.e. android:exported="false" in the application manifest), so only your
 * own code can communicate with it.<p/>
 */
public class Audio206408_PlaylistManager extends IntentService {
    /**
     * This holds the currently loaded and/or expanded playlist,
     * for use by different Activities.<p/>
     *
     * Note that the service sets this in
     * {@link #onHandleIntent(android.content.Intent)} immediately before
     * broadcasting the playlist loaded/expanded message.
     */
    private static Playlist currentPlaylist;

    /**
     * Use this to make a {@link Playlist} current without loading or expanding it.
     *
     * @param p the playlist to make current
     */
    static void setCurrentPlaylist(Playlist p) {
        // This is a static field, so it is shared between the service and activities in the same
        // process without serializing the playlist.
        currentPlaylist = p;
    }

    /**
     * Get the current playlist so that it can be saved, etc.
     *
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These fields are volatile because the worker thread writes them and the main thread reads
     * them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Send this service an instance of the {@link android.content.Intent} class with one of these
     * defined actions to specify a function for it to perform.<p/>
     *
     * Broadcasts sent in response give the name of one of the
     * constants in the {@link PlaylistStatus} enum to indicate
     * what the service did as a result of the call.
     * <ul>
     * <li>If the service receives an action it doesn't handle, it silently ignores it.</li>
     * <li>If the service fails to carry out an action, it sends a broadcast with the action
     * <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.ERROR</code>.</li>
     * </ul>
     * <p/>
     *<ul>
     *<li><strong>Action</strong> = <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.LOAD</code>
     * Load a playlist from a file into memory and broadcast a response. Provide the name of the file
     * to load in the {@link #EXTRA_FILENAME} extra.
     *<br/>
     * Accepts a <code>MAX_AGE_MILLISECS</code> extra specifying the oldest allowable playlist. If a playlist file is
     * older than this, a <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code>
     * broadcast is sent. The default is one day (24 x 3600 x 1000 millisec).<br/>
     * </li>
     *<li><strong>Action</strong> = <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.SAVE</code>
     * Save the current playlist to a file. Provide the name of the file in the {@link #EXTRA_FILENAME} extra.<br/>
     *</li>
     *<li><strong>Action</strong> = <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.EXPAND</code>
     * Expand the current playlist with tracks taken from the string array resources given in the
     * {@link android.content.Intent} extras.<br/>
     *</li>
     *<li><strong>Action</strong> = <code>com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.CANCEL</code>
     * Cancel the LOAD, EXPAND or SAVE operation currently in progress.
     * Provide no extra data.<br/>
     *</li>
     *</ul>
     */
    public static final String ACTION_LOAD = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.action.CANCEL";


    /**
     * Name of the playlist file to load or save, given in the request
     * {@link android.content.Intent} and echoed in some broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME";

    /**
     * Resource id of the string array of track descriptions used by an <code>EXPAND</code> request.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource id of the string array of track titles used by an <code>EXPAND</code> request.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource id of the string array of track files used by an <code>EXPAND</code> request.
     */
    private static final String EXTRA_FILES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * If present in an <code>EXPAND</code> request to this service
     * and its value is true, then this service will save the results of a
     * successful expanding operation to the file named in {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    /**
     * Broadcast actions sent by this service.
     * <ul>
     *    <li>PLAYLIST_LOADED and PLAYLIST_SAVED carry {@link #EXTRA_FILENAME}.</li>
     *    <li>PLAYLIST_EXPANDED carries {@link #EXTRA_PLAYLIST_ID}.</li>
     *    <li>PLAYLIST_NOT_LOADED carries {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.</li>
     *    <li>ERROR carries {@link #EXTRA_STATUS} and, where known, {@link #EXTRA_FILENAME}
     *    and/or {@link #EXTRA_PLAYLIST_ID}.</li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.broadcast.ERROR";

    /**
     * The name of one of the constants in {@link PlaylistStatus},
     * included in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS";

    /**
     * ID of the playlist an expanded or error broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID";





    public Audio206408_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio206408_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel file and expanding operations still in progress, unless saving
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if(playlistExpander!=null && (playlistExpander.isRunning()|| playlistExpander.isPending())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Check for a {@link #ACTION_CANCEL} request
     */
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent runs queued intents one at
        // a time on the worker thread. A CANCEL handled only there would wait until the job it
        // should stop had finished, so it is acted on here instead.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // super still queues this intent, CANCEL included. onHandleIntent later ignores CANCEL.
        return super.onStartCommand(intent, startFlags, startId);
    }

    /**
     * Response to intents sent from Activities requesting some action
     * from this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 x 3600 x 1000 = 86,400,000 ms, which is one day.
                long maxPlaylistAge = intent.getLongExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*3600L*1000L);
                // A missing or empty filename never reaches loadPlaylist. It is reported as
                // ERROR_LOADING, and the filename extra is omitted when it is null.
                if (filename!=null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxPlaylistAge);
                    // Cancellation takes priority over a loaded result. A playlist read before the
                    // cancel arrived is dropped, and currentPlaylist is left unchanged.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled())|| (playlistExpander!=null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before sendBroadcast, so a receiver that
                            // calls getCurrentPlaylist already gets the new playlist.
                            currentPlaylist = p; // make available without Activity serializing/deserializing
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                String targetPlaylistId = null;
                Playlist expanded = null;
                if (p != null) {
                    targetPlaylistId = p.id;
                    // All four resource ids are needed. If an extra is missing, the default 0 is
                    // not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test. If the save flag is also set, savePlaylist
                    // then sends an ERROR_SAVING broadcast after PLAYLIST_EXPANDED.
                    boolean mustSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        // Expand the playlist
                        Resources r = getResources();
                        if (r != null) {
                            // The builder is kept in a field so that onStartCommand and onDestroy
                            // can cancel it from the main thread.
                            playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (playlistExpander != null) {
                                String[] ids = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The builder starts with only an id and title, so the remaining
                                // metadata is copied over from the current playlist.
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = p.description;
                                builder.genre = p.genre;
                                builder.author = p.author;
                                builder.image = p.image;
                                expanded = builder.addTracks(ids, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with LOAD, cancellation is checked after the build. A cancel that arrives
                    // mid-build wins over a non-null result, so currentPlaylist is not replaced.
                    if ((playlistExpander!=null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast for the same reason as
                            // in LOAD.
                            currentPlaylist = expanded; // make available without Activity serializing/deserializing
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast. Receivers see
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR, and the status
                        // moves on from EXPANDED.
                        if(mustSave) savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id, so the error broadcast has no
                    // playlist id extra.
                    broadcastError(null, targetPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist broadcasts ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Try to load a playlist from a local file if it exists and isn't
     * older than the given maximum age.
     *
     * @param fn name of the playlist file
     * @param maxAgeMillisec oldest allowable playlist; 0 or less accepts any age
     * @return the playlist, or null if it couldn't be loaded or is too old.
     * If status is FRESH, the playlist was loaded.
     */
    private Playlist loadPlaylist(String fn, long maxAgeMillisec) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load() runs, so time spent reading the file does not
                // count toward its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fn);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    result = null;
                    if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistFile.timestamp;
                    // A negative age, meaning the file is dated in the future, also counts as
                    // stale. A maxAgeMillisec of 0 or less skips the check. For example, with the
                    // default of 86,400,000 ms, a file modified 90,000,000 ms ago is STALE.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) setStatus(PlaylistStatus.STALE);
                    else {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException nofile) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save a playlist to a file and broadcast the result.
     *
     * @param p the playlist to save
     * @param filename name of the file to save to
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, a null or empty filename, or an IOException during the save all end in
        // ERROR_SAVING below.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // playlistFile is replaced so that a CANCEL reaches the save in progress. onDestroy
            // leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(p);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    // Returning here skips the error broadcast at the end of the method.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /////////////////////////////////////////////////////////////////////////
    /////////// STATE QUERY METHODS FOR USE BY INTENT CALLERS ///////////////
    /////////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus newStatus){
        // The status is kept in the field for this service's broadcasts and in preferences for
        // getStatus. commit() writes synchronously, so a reader sees the new value as soon as this
        // returns.
        status = newStatus;
        // This preferences name must match the one in getStatus, or callers will always read
        // UNKNOWN.
        SharedPreferences sp = getSharedPreferences("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager", Context.MODE_PRIVATE);
        if(sp!=null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor!=null){
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Get the most recent status saved by the service.
     *
     * @param cw context used to read the saved status
     *
     * @return the status or UNKNOWN
     */
    static PlaylistStatus getStatus(final ContextWrapper cw){
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.pelririx.ostspidermansongs.Audio206408.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS"))
                s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Check if the manager is expanding a playlist.
     */
    static boolean isExpanding(final ContextWrapper c) {
        // The status read here is the last one persisted. If the process ends during an operation,
        // EXPANDING or LOADING stays stored after the service is gone.
        return getStatus(c) ==  PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the manager is loading OR expanding a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        PlaylistStatus ps = getStatus(c);
        return (ps ==  PlaylistStatus.LOADING ||  ps ==  PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        PlaylistStatus ps = getStatus(c);
        return (ps ==  PlaylistStatus.SAVING ||  ps ==  PlaylistStatus.EXPANDING);
    }

    /////////////////////////////////////////////////////////////////////////
    /////////// BROADCASTS TO CALLERS ///////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    /**
     * Send a broadcast with error info about operations on the current playlist.
     *
     * @param filename the name of the file associated with the operation.
     * @param playlistId the playlist associated with the operation
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra reflects the status at the time of the call, so callers set it before
        // calling.
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null){
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }
}
