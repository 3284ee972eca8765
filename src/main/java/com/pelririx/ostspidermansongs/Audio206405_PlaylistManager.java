/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a file and checks its age,
 * EXPAND builds a new playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Results are kept in a static current playlist and
 * reported through broadcasts in the default category. Every step records a PlaylistStatus both in
 * a volatile field and in shared preferences, where the static helpers read it. CANCEL is caught
 * in onStartCommand on the main thread and sets flags the worker checks, and EXPAND and SAVE need
 * an earlier LOAD or setCurrentPlaylist to have set the current playlist.
 */
package com.pelririx.ostspidermansongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * outcome through broadcasts.
 */
public class Audio206405_PlaylistManager extends IntentService {

    /**
     * Action strings callers put on the start intent; onHandleIntent picks a branch by comparing
     * against them, except CANCEL, which onStartCommand acts on before the intent is queued.
     */
    private static final String action_LOAD = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.action.LOAD";
    private static final String action_EXPAND = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.action.EXPAND";
    private static final String action_SAVE = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.action.SAVE";
    private static final String action_CANCEL = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back to receivers; every result broadcast also carries
     * CATEGORY_DEFAULT, and the error one always carries the status name.
     */
    private static final String broadcast_PLAYLIST_LOADED = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_PLAYLIST_EXPANDED = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcast_PLAYLIST_SAVED = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcast_ERROR = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.broadcast.ERROR";

    private static final String extra_SAVE_AFTER_EXPANDING =
            "com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private shared-preferences file holding the persisted status under the key
     * "STATUS"; setStatus writes it and getStatus reads it.
     */
    private static final String prefs_name =
            "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager";

    private static final String
            extra_FILENAME = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME";
    private static final String
            extra_MAX_AGE_MILLISECS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String
            extra_FILES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String
            extra_TITLES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String
            extra_DESCRIPTIONS_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String
            extra_TRACK_TYPES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String
            extra_PLAYLIST_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String
            extra_STATUS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread; broadcasts copy its name, so it must be set before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and is shared with any caller in the
     * process; LOAD and EXPAND replace it only on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in flight; each job replaces them, so they point at the most recent loader or
     * builder.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and checked by LOAD after loading and by EXPAND before building;
     * nothing shown here sets it back to false.
     */
    private volatile boolean cancelled;


    // *** INTRINSIC SERVICE METHODS ***

    public Audio206405_PlaylistManager() {
        super("Audio206405_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file is still written; only an unfinished
        // load, or a save started while the status is not SAVING, is marked cancelled.
        if (
                status != PlaylistStatus.SAVING
                        && loader != null
                        && (loader.isLoading() || loader.isSaving())
                ) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (
                expander != null
                        && (expander.isPending() || expander.isRunning())
                ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy with an earlier
        // job, so CANCEL must be handled here; if it were queued it would only run after the job
        // it should stop.
        if (intent != null) {
            String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asking the service to stop leads to onDestroy, which cancels the loader and
                // builder again under its own conditions.
                stopSelf();
            }
        }
        // The super call still queues the intent, so the CANCEL branch in onHandleIntent receives
        // it afterwards and does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(extra_FILENAME);
                // Default maximum age is 86400000 ms, i.e. 24 × 60 × 60 × 1000, one day; a value
                // of zero or less turns the age check off in loadPlaylist.
                final long checkAgeMillisecs =
                        intent.getLongExtra(
                                extra_MAX_AGE_MILLISECS,
                                86400000L
                        );

                Playlist newPlaylist;
                // if invalid filename,
                if (
                        filename == null
                                || "".equals(filename)
                        ) {
                    // A null or empty name is rejected before any file access; the error broadcast
                    // leaves out the filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // broadcast error;
                    broadcastError(filename, null);

                    // and return.
                    return;
                } else {
                    // else
                    // attempt to load the playlist;
                    newPlaylist = loadPlaylist(filename, checkAgeMillisecs);
                }

                // if the request was cancelled,
                // do not set the playlist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ) {
                    // The expander check can also react to a builder left over from an earlier
                    // EXPAND in this same instance, because that field is not cleared between
                    // jobs.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // broadcast error;
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(broadcast_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on this path; status was already
                        // set to FRESH inside loadPlaylist.
                        setCurrentPlaylist(newPlaylist);

                        loadedIntent.putExtra(
                                extra_FILENAME,
                                filename
                        );
                        sendBroadcast(loadedIntent);
                    }
                } else {

                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra(extra_STATUS, status.name());
                    notLoadedIntent.putExtra(extra_FILENAME, filename);

                    sendBroadcast(notLoadedIntent);
                }

            } else if (action_EXPAND.equals(action)) {

                // The status is persisted before the empty check, so isExpanding reports true for
                // the whole job.
                setStatus(PlaylistStatus.EXPANDING);

                // if there is no current playlist, broadcast error;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast error;
                    broadcastError(null, null);
                } else {
                    // else
                    // in all other cases:
                    // expand the current Playlist.

                    String currentPlaylistId = currentPlaylist.id;

                    // retrieve resource IDs;
                    final int items_RES_ID =
                            intent.getIntExtra(
                                    extra_FILES_RES_ID,
                                    0
                            );
                    final int titles_RES_ID =
                            intent.getIntExtra(
                                    extra_TITLES_RES_ID,
                                    0
                            );
                    final int description_RES_ID =
                            intent.getIntExtra(
                                    extra_DESCRIPTIONS_RES_ID,
                                    0
                            );
                    final int trackTypes_RES_ID =
                            intent.getIntExtra(
                                    extra_TRACK_TYPES_RES_ID,
                                    0
                            );

                    // check if expanded playlist is to be saved;
                    String savingFilename =
                            intent.getStringExtra(
                                    extra_FILENAME
                            );
                    // The save flag must be true and the filename not empty. A null filename still
                    // passes here, e.g. flag true and no filename gives saving true, then
                    // savePlaylist rejects the null name and reports ERROR_SAVING.
                    boolean saving =
                            (!"".equals(savingFilename))
                                    && intent.getBooleanExtra(
                                    extra_SAVE_AFTER_EXPANDING,
                                    false
                            );

                    // expand the current Playlist.
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error;
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            if (
                                    getResources()
                                            != null
                                    ) {
                                // The builder starts from the current playlist's id and title, and
                                // the lines after copy info, version, notes and extras, so the
                                // expanded playlist keeps its identity and metadata.
                                expander = new Playlist.PlaylistBuilder(
                                        currentPlaylist.id,
                                        currentPlaylist.title
                                );
                                if (expander != null) {
                                    // extract playlist items from resource;
                                    String[] newItems =
                                            getResources().getStringArray(items_RES_ID);
                                    String[] newItemTitles =
                                            getResources().getStringArray(titles_RES_ID);
                                    String[] newItemDescriptions =
                                            getResources().getStringArray(description_RES_ID);
                                    String[] newItemTypes =
                                            getResources().getStringArray(trackTypes_RES_ID);

                                    // expand pre-existing playlist.
                                    expander.info =
                                            currentPlaylist.info;
                                    expander.version =
                                            currentPlaylist.version;
                                    expander.notes =
                                            currentPlaylist.notes;
                                    expander.extras =
                                            currentPlaylist.extras;
                                    // The four arrays are passed to addTracks in the order files,
                                    // titles, descriptions, types, and build produces the
                                    // replacement playlist.
                                    newPlaylist = expander
                                            .addTracks(newItems,
                                                    newItemTitles,
                                                    newItemDescriptions,
                                                    newItemTypes
                                            )
                                            .build();
                                }
                            }
                        }
                    }

                    // if thread was cancelled,
                    // broadcast error.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error;
                        broadcastError(null, currentPlaylistId);
                    } else {
                        // else
                        // if managed to expand Playlist,
                        if (newPlaylist != null) {

                            // The new id in the broadcast equals the old one, since the builder
                            // was created with currentPlaylist.id.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (newPlaylist != null) {
                                Intent expandedIntent =
                                        new Intent();
                                expandedIntent.setAction(
                                        broadcast_PLAYLIST_EXPANDED
                                );
                                expandedIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT
                                );
                                setCurrentPlaylist(newPlaylist);

                                expandedIntent.putExtra(
                                        extra_PLAYLIST_ID,
                                        newPlaylist.id
                                );
                                sendBroadcast(expandedIntent);
                            }

                            // Saving runs after the expanded broadcast, so receivers may see
                            // EXPANDED followed by SAVED or an error for the same job, and the
                            // status ends as SAVED or ERROR_SAVING instead of EXPANDED.
                            if (saving) {
                                // save file;
                                savePlaylist(newPlaylist, savingFilename);
                            }
                        } else {
                            // else in all other cases,
                            // broadcast an error;

                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            // broadcast error;
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
            } else if (action_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String
                        filename = intent.getStringExtra(extra_FILENAME);
                // Uses whatever playlist is current; a null playlist or an empty or missing
                // filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (action_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when the file loaded, was not cancelled and is young
     * enough; every other outcome returns null and leaves the reason in status, which the caller
     * puts in the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long checkAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // load the playlist from file;
                long currentMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // check the age of the playlist file;
                    long millisecsOld = currentMillisecs
                            - loader.timestamp;
                    // Example: a file stamped two hours earlier gives millisecsOld 7,200,000,
                    // which is within the default 86,400,000, so FRESH; a timestamp in the future
                    // gives a negative age and counts as STALE unless the check is off.
                    if (
                            checkAgeMillisecs <= 0
                                    || (
                                    millisecsOld >= 0
                                            && millisecsOld <= checkAgeMillisecs
                            )
                            ) {
                        newPlaylist = loader
                                .toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // The flag starts true and is cleared only after save returns without throwing, so an
        // invalid argument and an IOException both end in the single error branch at the bottom.
        boolean error = true;
        if (
        // if the current Playlist exists,
                playlist != null
                        // and if a filename has been passed,
                        && filename != null
                        && !"".equals(filename)
                ) {
            // Setting SAVING before creating the new loader makes onDestroy leave this save alone
            // if the service is destroyed mid-write.
            setStatus(PlaylistStatus.SAVING);

            // store the Playlist into a file;
            loader = new Playlist.PlaylistFile(
                    playlist
            );
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                error = false;

                setStatus(PlaylistStatus.SAVED);

                Intent intent =
                        new Intent();
                intent.setAction(
                        broadcast_PLAYLIST_SAVED
                );
                intent.addCategory(
                        Intent.CATEGORY_DEFAULT
                );
                intent.putExtra(
                        extra_FILENAME,
                        filename
                );
                // The SAVED broadcast names the file written but not the playlist id.
                sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // This branch covers a null playlist, a null or empty filename and a failed write; the
        // error broadcast carries ERROR_SAVING and the filename when it is not null.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Each status change is written both to the field and to shared preferences, so the static
     * helpers can read it from any component without holding this service.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // persist the status in shared preferences;
        SharedPreferences sp =
                getSharedPreferences(
                        prefs_name,
                        Context.MODE_PRIVATE
                );
        if (sp != null) {

            // get editing mode for shared preferences;

            SharedPreferences.Editor editor =
                    sp.edit();
            if (editor != null) {

                // store new status;
                editor.putString("STATUS", newStatus.name());

                // commit writes synchronously on the worker thread, so the stored value is in
                // place before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Takes any ContextWrapper, such as an Activity or this service. It returns UNKNOWN when
     * nothing was stored yet, and valueOf throws if the stored text is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;

        // read the persisted status, if any;
        SharedPreferences sp =
                context.getSharedPreferences(
                        prefs_name,
                        Context.MODE_PRIVATE
                );
        if (sp != null) {
            if (sp.contains("STATUS")) {
                myStatus = PlaylistStatus.valueOf(
                        sp.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name())
                );
            }
        }

        return myStatus;
    }

    /**
     * These checks use the persisted status rather than a running instance, so they report the
     * last status written even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus myStatus = getStatus(context);
        return (
                myStatus == PlaylistStatus.LOADING
                        || myStatus == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus myStatus = getStatus(context);
        return (
                myStatus == PlaylistStatus.SAVING
                        || myStatus == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Common error broadcast: always carries the current status name, and adds the filename or
     * playlist id only when given, so receivers must allow either extra to be absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent errorIntent =
                new Intent();
        errorIntent.setAction(
                broadcast_ERROR
        );
        errorIntent.addCategory(
                Intent.CATEGORY_DEFAULT
        );
        errorIntent.putExtra(
                extra_STATUS,
                status.name()
        );
        if (filename != null) {
            errorIntent.putExtra(
                    extra_FILENAME,
                    filename
            );
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    extra_PLAYLIST_ID,
                    playlistId
            );
        }

        sendBroadcast(errorIntent);
    }
}
