/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once from onStartCommand on the main thread. LOAD reads a file
 * through Playlist.PlaylistFile and rejects it if too old. EXPAND rebuilds the static current
 * playlist from four string-array resources through Playlist.PlaylistBuilder and can then save it.
 * SAVE writes the current playlist. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, which the static helpers read for other components. Results and failures go
 * out as broadcasts in the default category.
 */
package com.pelririx.ostspidermansongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio206407_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into each ERROR broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it only on success;
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the file object of the running load or save so the main thread can flag it cancelled;
     * volatile for that cross-thread access.
     */
    private volatile Playlist.PlaylistFile loader ;
    /**
     * Holds the builder of the running EXPAND so CANCEL and onDestroy can stop it from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and never cleared, so later LOAD and EXPAND intents handled by this
     * instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio206407_PlaylistManager() {
        super("Audio206407_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save is left to finish, while a load or save that is still running under another
        // status is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so CANCEL can reach a loader
        // or builder that onHandleIntent is still using for an earlier intent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;

        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours.
                final long maxAge = intent.getLongExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty name skips the read and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist read before a late
                    // CANCEL is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers get only the filename and fetch the playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The STATUS extra tells receivers the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local so a concurrent setCurrentPlaylist cannot change the input
                // partway through.
                final Playlist compacted = currentPlaylist;

                if (compacted != null)
                {
                    final String playlistId = compacted.id;

                    // All four IDs must name string-array resources; the 0 default names none, and
                    // getStringArray throws Resources.NotFoundException for an unknown ID.
                    final int fileResID = intent.getIntExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResID = intent.getIntExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResID = intent.getIntExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeResID = intent.getIntExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the flag set savePlaylist runs and
                    // rejects it, giving ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // With CANCEL already received, no builder is made and the compacted
                    // playlist's id is reported.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compacted.id);
                    }
                    else
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder keeps the compacted id and title, and the next lines
                            // copy index, position, shuffle and repeat so the expanded playlist
                            // keeps the same place and modes.
                            expander = new Playlist.PlaylistBuilder(compacted.id, compacted.title);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(fileResID);
                                final String[] titles = resources.getStringArray(titleResID);
                                final String[] descriptions = resources.getStringArray(descrResID);
                                final String[] trackTypes = resources.getStringArray(typeResID);
                                expander.currentIndex = compacted.currentIndex;
                                expander.position = compacted.position;
                                expander.shuffleMode = compacted.shuffleMode;
                                expander.repeatMode = compacted.repeatMode;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else playlist = null;
                        }
                        else playlist = null;
                    }

                    // Only the builder's own flag is checked here; the cancelled field was handled
                    // before building.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving happens after the EXPANDED broadcast, so the status goes
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the ERROR broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Whatever is current when this intent is handled gets saved; savePlaylist reports
                // a null playlist as ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, filename);
            }
            else if ("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file loads and is fresh. The status set here tells callers why:
     * STALE, NOT_FOUND, ERROR_LOADING, or LOADING left unchanged when cancelled.
     */
    private Playlist loadPlaylist(final String        filename,
                                  final long          maxAgeMilliSecs)
    {
        Playlist result = null;

        // Stored in the field before reading so CANCEL can flag it during the load.
        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                // The time is taken before the read so the age is measured from when the request
                // started.
                final long time = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null and leaves the status at LOADING; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = time - loader.timestamp;

                    // A maxAge of zero or less turns the check off. With 86400000 and a file saved
                    // 90000000 ms earlier, age 90000000 exceeds it and the result is STALE; a
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfe)
            {
                // Caught ahead of IOException because it is a subclass; a missing file becomes
                // NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every path that does not finish the write, whether a null playlist, a null or empty name or
     * an IOException, ends in ERROR_SAVING plus an ERROR broadcast carrying the name it got.
     */
    private void savePlaylist(final Playlist playlistToSave,
                              final String   saveFilename)

    {
        boolean saved = false;

        if (playlistToSave != null && saveFilename != null && !"".equals(saveFilename))
        {
            // Set again here because the EXPAND path arrives with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so CANCEL can reach it, while onDestroy leaves it alone
            // during SAVING.
            loader = new Playlist.PlaylistFile(playlistToSave);

            if (loader == null)
                return;

            try
            {
                loader.save(this, saveFilename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", saveFilename);
                sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * The status is also persisted so other components can read it through getStatus. commit()
     * blocks, which is acceptable on the worker thread and makes the value visible at once.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        // The field is updated before the preferences write so broadcastError on this thread reads
        // the new value.
        status = newStatus;
        final SharedPreferences preferences =
                getSharedPreferences("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager", MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it works from any component and outlives the service instance;
     * UNKNOWN is returned until a status has been written. Only setStatus writes the key, using
     * name(), so valueOf gets a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * True only while an EXPAND is between its start and its result.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        final boolean result = playlistStatus == PlaylistStatus.EXPANDING;

        return result;
    }

    /**
     * Covers both steps that replace the current playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        final boolean result = (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * During EXPAND with saving, the status passes through EXPANDED before SAVING, so this is
     * briefly false between the two.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        final boolean result = (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * The STATUS extra is taken from the field, so callers set the failure status first; the
     * filename and id extras are added only when not null.
     */
    private void broadcastError(final String filename,
            final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcast.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcast);
    }
}
