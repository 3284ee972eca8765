/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. Results are published as broadcasts, and the static
 * currentPlaylist holds the latest loaded or expanded playlist for other code in the package. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * query methods can report progress from any context. CANCEL requests are handled at once in
 * onStartCommand, which flags the loader and expander that the worker thread is using.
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

/**
 * Background handler for playlist loading, expansion and saving.
 */
public class Audio206397_PlaylistManager
  extends IntentService {

// operation constants
private static final String ACTION_LOAD = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.action.SAVE";
private static final String ACTION_CANCEL = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.action.CANCEL";

/**
 * Preferences file and key under which setStatus persists the status name and getStatus reads it
 * back.
 */
private static final String PREFS_FILE = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager";
private static final String PREFS_STATUS = "STATUS";
/**
 * Intent extra keys shared by requests and broadcasts; the resource-id extras are read with a
 * default of 0 when absent.
 */
private static final String EXTRA_FILENAME = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_PLAYLIST_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_FILES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
private static final String EXTRA_STATUS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS";

/** 
 * Broadcast that a playlist has been loaded.
 * 
 * Carries EXTRA_FILENAME, the file the playlist was loaded from.
 */
public static final String BROADCAST_PLAYLIST_LOADED = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_LOADED";
/**
 * Broadcast that no playlist could be loaded, e.g. because none was found,
 * it was too old (if EXTRA_MAX_AGE_MILLISECS is set) or it could not be read.
 * 
 * Carries EXTRA_STATUS and EXTRA_FILENAME.
 */
public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
/**
 * Broadcast that a playlist has been expanded.
 * 
 * Carries EXTRA_PLAYLIST_ID, the id of the playlist that has been expanded.
 */
public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
/**
 * Broadcast that a playlist has been saved.
 * 
 * Carries EXTRA_FILENAME, the file that was written.
 */
public static final String BROADCAST_PLAYLIST_SAVED = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.PLAYLIST_SAVED";
/**
 * Broadcast that loading, expanding or saving a playlist failed or was cancelled.
 * 
 * Carries EXTRA_STATUS, the name of the current status.
 */
public static final String BROADCAST_ERROR = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.broadcast.ERROR";

/**
 * Static, so it is shared across service instances and with package code; LOAD and EXPAND replace
 * it on success, while EXPAND and SAVE read it.
 */
private static Playlist currentPlaylist;

/**
 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them on
 * the main thread; loader is reused for both loading and saving.
 */
private volatile Playlist.PlaylistFile loader;
private volatile Playlist.PlaylistBuilder expander;
/**
 * Also used as the EXTRA_STATUS value in broadcasts, so it must be set before any broadcast is
 * sent.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Set only by a CANCEL request; nothing in this class clears it again.
 */
private volatile boolean cancelled;

static void setCurrentPlaylist(Playlist playlist) {
  currentPlaylist = playlist;
}

/**
 * Returns the playlist that was last loaded or expanded by this service,
 * or null if there is none.
 */
static Playlist getCurrentPlaylist() {
  return currentPlaylist;
}

public Audio206397_PlaylistManager() {
  super("Audio206397_PlaylistManager");
}

@Override
public void onCreate() {
  super.onCreate();
}

@Override
public void onDestroy() {
  // A save in progress is left alone here; only a pending load or save outside the SAVING status
  // is marked cancelled.
  if (status != PlaylistStatus.SAVING && 
      loader != null && (loader.isLoading() || loader.isSaving())) {
    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
  }
  // Cancels an expansion that is still running or waiting, so its result is reported as
  // CANCELLED_EXPANDING.
  if (expander != null && (expander.isRunning() || expander.isPending())) {
    expander.cancel();
  }
  super.onDestroy();
}

/**
 * All processing uses onHandleIntent(), so only one request runs at a
 * time (IntentService guarantees this).
 * 
 * This onStartCommand() method handles a cancellation request at once,
 * rather than waiting for the load/expand requests ahead of it to finish.
 * The running request keeps going in onHandleIntent() but sees the
 * cancelled state on completion.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
  if (intent != null) {
    final String action = intent.getAction();
    if (ACTION_CANCEL.equals(action)) {
      // Runs on the main thread while onHandleIntent may be busy; the worker checks this flag and
      // the cancelled states after its call returns.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
  }
  // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
  return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent) {
  if (intent != null) {
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default of 86400000 ms is 24 hours; a value of 0 or less turns the age check off in
      // loadPlaylist.
      final long maxAgeMillisecs = intent.getLongExtra(
        EXTRA_MAX_AGE_MILLISECS, 86400000L
      );
      // A missing or empty filename is rejected before any file access, with status ERROR_LOADING.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked after the load returns, so a cancelled load reports
        // CANCELLED_LOADING even if a playlist was read.
        if (cancelled || (loader != null && loader.isCancelled()) || 
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          // tell clients whether a playlist could be loaded
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast is sent, so receivers calling getCurrentPlaylist
              // see the new playlist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status holds whatever loadPlaylist last set, for example STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING if the loader stopped without failing.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion always starts from the playlist held in the static field, so a LOAD or expansion
      // must have succeeded first.
      final Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else {
        final String playlistId = playlist.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent
          .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
          0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename passes this test, so saving may be requested and then fail in
        // savePlaylist with ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
            false);
        }
        Playlist expanded = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // A new builder is created for each request, and onStartCommand or onDestroy can
            // cancel it while addTracks runs.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (expander != null) {
              String[] filenames = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies the source playlist's metadata so the expanded playlist differs only in its
              // tracks.
              expander.source = playlist.source;
              expander.version = playlist.version;
              expander.info = playlist.info;
              expander.extras = playlist.extras;
              expanded = expander.addTracks(
                filenames, titles, descriptions, trackTypes
              ).build();
            }
          }
        }
        // Cancellation takes priority over a null result, so an interrupted build is reported as
        // cancelled, not as an error.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expanded == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          setStatus(PlaylistStatus.EXPANDED);
          if (expanded != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast, and any
            // following SAVE writes this expanded version.
            currentPlaylist = expanded;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            sendBroadcast(broadcast);
          }
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
          }
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever currentPlaylist holds at this moment; a null playlist leads to
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // no-op, see onStartCommand()
    }
  }
}

private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  // Stays -1 only if the load throws before the clock is read.
  long now = -1;
  Playlist retVal = null;
  loader = new Playlist.PlaylistFile();
  if (loader != null) {
    try {
      // The time is taken before load runs, so the age is measured from when the request started.
      now = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now, the
        // elapsed time is larger than the limit, so the status becomes STALE and null is returned.
        long elapsedMillisecs = now - loader.timestamp;
        // reject a playlist that is too old or whose fetch time lies
        // in the future
        if (maxAgeMillisecs > 0 && 
            (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          retVal = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } else if (loader.hasFailed()) {
        // A cancelled but not failed load sets no status here, which leaves LOADING in place.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is caught before IOException because it is a subclass and needs its
      // own NOT_FOUND status.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
  }
  return retVal;
}

private void savePlaylist(Playlist playlist, String filename) {
  // Rejects a missing playlist or filename before creating any file object.
  if (playlist == null || filename == null || "".equals(filename)) {
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  } else {
    setStatus(PlaylistStatus.SAVING);
    // Wraps the playlist in a new file object and stores it in loader, so onDestroy and CANCEL can
    // reach it while it is saving.
    loader = new Playlist.PlaylistFile(playlist);
    if (loader != null) {
      try {
        // SAVED is set and broadcast only if save returns without throwing.
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
}

private void setStatus(PlaylistStatus status) {
  this.status = status;
  SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
  if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putString(PREFS_STATUS, status.name());
      // commit writes synchronously, so the stored status is current before any broadcast that
      // follows.
      editor.commit();
    }
  }
}

static PlaylistStatus getStatus(ContextWrapper ctx) {
  PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
  if (prefs != null) {
    // Without a stored key the result is UNKNOWN; a stored name must match a PlaylistStatus
    // constant, because valueOf throws for any other string.
    if (prefs.contains(PREFS_STATUS)) {
      retVal = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
        PlaylistStatus.UNKNOWN.name()));
    }
  }
  return retVal;
}

static boolean isExpanding(ContextWrapper ctx) {
  return (getStatus(ctx) == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper ctx) {
  PlaylistStatus status = getStatus(ctx);
  return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper ctx) {
  PlaylistStatus status = getStatus(ctx);
  return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

private void broadcastError(String filename, String playlistId) {
  Intent broadcast = new Intent();
  broadcast.setAction(BROADCAST_ERROR);
  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  // Reads the status field, which is why every caller sets the status before calling this method.
  broadcast.putExtra(EXTRA_STATUS, status.name());
  if (filename != null) {
    broadcast.putExtra(EXTRA_FILENAME, filename);
  }
  if (playlistId != null) {
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  }
  sendBroadcast(broadcast);
}

}
