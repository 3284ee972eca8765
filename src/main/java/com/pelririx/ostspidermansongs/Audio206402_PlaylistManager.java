/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeping the
 * working playlist in a static field that other code can read or replace. A LOAD intent reads a
 * playlist file and keeps it only if its timestamp is within a maximum age. An EXPAND intent
 * rebuilds the current playlist with tracks from four string-array resources and may then save it,
 * and a SAVE intent writes the current playlist to a file. Each step records its status in a
 * private preferences file, which other components poll through the static query methods, and
 * results go out as broadcasts. A CANCEL intent is handled on the main thread in onStartCommand,
 * flagging the running file or builder task so the worker drops its result.
 */
package com.pelririx.ostspidermansongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio206402_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile. broadcastError and the NOT_LOADED broadcast send whatever value it holds at
     * that moment, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after a load and before
     * an expansion; nothing in this class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Shared across service instances and callers: set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the file task of the latest load or save so the main thread can flag it cancelled;
     * savePlaylist reuses this field, so a save replaces any earlier load task.
     */
    private volatile Playlist.PlaylistFile loadTask = null;
    /**
     * Builder of the latest expansion, kept so onStartCommand and onDestroy can cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder expandTask = null;

    public Audio206402_PlaylistManager() {
        super("Audio206402_PlaylistManager");
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio206402_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file task is not cancelled, so a save in progress can finish
        // writing; otherwise a running load or save is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loadTask != null) && (loadTask.isSaving() || loadTask.isLoading())) {
                loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a CANCEL reaches the flags while the worker is still busy in
        // onHandleIntent; the intent is still passed to super and queued, where onHandleIntent
        // ignores it.
        if ((intent != null)
                && "com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final Playlist playlist;
            if ("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day, 86400000 ms; a value of zero or less accepts
                // a file of any age in loadPlaylist.
                final long cacheExpiredMs = intent.getLongExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((playlistFilename == null) || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    playlist = loadPlaylist(playlistFilename, cacheExpiredMs);
                    // Any of the three cancel marks turns the result into CANCELLED_LOADING, even
                    // when a playlist was read, and currentPlaylist is left as it was.
                    if (this.cancelled
                            || ((loadTask != null) && loadTask.isCancelled())
                            || ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", playlistFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result without a cancel reaches here; the STATUS extra
                            // carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with none, it
                // fails at once with ERROR_EXPANDING and an error broadcast without filename or
                // id.
                final Playlist unexpandedPlaylist = currentPlaylist;
                playlist = (unexpandedPlaylist != null)
                        ? unexpandedPlaylist
                        : null;
                if (playlist != null) {
                    final Resources resources = getResources();
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // resource, and the default here is 0, so callers must supply all four array
                    // ids.
                    final int filenamesResId = intent.getIntExtra(
                            "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since only the empty string is excluded;
                    // savePlaylist then rejects it with ERROR_SAVING and sends an error broadcast
                    // after the expansion broadcast.
                    final boolean shouldSavePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(
                            "com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist builtPlaylist;
                    if (this.cancelled) {
                        builtPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a cancel from the
                            // main thread can reach the builder while tracks are being added.
                            expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expandTask != null) {
                                final String[] fileNames = resources.getStringArray(filenamesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expandTask;
                                // The new builder starts from id and title only, so the remaining
                                // metadata is copied from the current playlist to keep it through
                                // the rebuild.
                                builder.author = playlist.author;
                                builder.info = playlist.info;
                                builder.description = playlist.description;
                                builder.image = playlist.image;
                                builtPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                builtPlaylist = null;
                            }
                        } else {
                            builtPlaylist = null;
                        }
                    } else {
                        builtPlaylist = null;
                    }
                    // A cancel during building wins over a built result, which is then dropped
                    // without replacing currentPlaylist.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (builtPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (builtPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = builtPlaylist;
                            broadcastIntent.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then SAVED or an error.
                        if (shouldSavePlaylist) {
                            savePlaylist(builtPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME");
                // Because intents are handled one at a time, a SAVE queued after an EXPAND writes
                // the expanded playlist.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist. This method is called using a service intent.
     *
     * @see IntentService
     */
    private Playlist loadPlaylist(final String filename,
                                  final long cacheExpiredMs) {
        // Returns a playlist only if it loaded without cancel or error and is within the max age.
        // Otherwise it returns null, and status gives the reason. After a cancel, status stays
        // LOADING.
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            try {
                // Load a playlist
                final long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    final long loadedAt = loadTask.timestamp;
                    final long age = now
                            - loadedAt;
                    // Example with the one-day default: a file stamped 3600000 ms before now has
                    // age 3600000, within 86400000, so it is FRESH; a timestamp later than now
                    // gives a negative age and counts as STALE.
                    if ((cacheExpiredMs <= 0)
                            || ((age >= 0) && (age <= cacheExpiredMs))) {
                        // Set the status to fresh
                        playlist = loadTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loadTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a playlist. This method is called using a service intent.
     *
     * @see IntentService
     */
    private void savePlaylist(final Playlist myPlaylist,
                              final String filename) {
        // A null playlist, as with SAVE before anything was loaded, or a null or empty filename
        // ends with ERROR_SAVING and an error broadcast before any file task is made.
        if (((myPlaylist == null) || ((filename == null) || "".equals(filename)))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in loadTask so onStartCommand can flag the save cancelled; onDestroy leaves it
        // alone while status is SAVING.
        loadTask = new Playlist.PlaylistFile(myPlaylist);
        if (loadTask != null) {
            try {
                // Save the playlist
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (final FileNotFoundException fnf) {
                fnf.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the calling thread, so once setStatus returns, getStatus
        // in another component reads the new value.
        final SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS",
                        status.name());
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name, so only setStatus should write this key; with no key stored the result stays
            // UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Carries the current status as the reason; filename and playlist id are added only when
     * non-null, so EXPAND errors carry the id and LOAD and SAVE errors carry the filename.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
