/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step also records a PlaylistStatus in a private
 * SharedPreferences file, which other components read through the static getStatus helpers. The
 * playlist in use is held in a static field: a successful load or expansion replaces it, expansion
 * builds from it, and a save writes whatever it holds. A cancel request is caught in
 * onStartCommand on the main thread, so it can flag the loader or expander while the worker is
 * still busy with them.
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

public class Audio198005_PlaylistManager extends IntentService {

	/**
	 * Action names use this prefix, while extras use EXTRA_PREFIX_PlaylistManager, which lacks the
	 * Audio198005 segment; senders must use these constants rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX
		= "com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.action.";
	
	private static final String BROADCAST_PREFIX
		= "com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.broadcast.";
	
	/**
	 * Requests handled in onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand,
	 * and its queued copy does nothing.
	 */
	static final String ACTION_LOAD                = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND              = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE                = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL              = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Outgoing broadcasts all carry CATEGORY_DEFAULT; LOADED and SAVED add EXTRA_FILENAME,
	 * EXPANDED adds EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR add EXTRA_STATUS holding a
	 * PlaylistStatus name.
	 */
	static final String PLAYLIST_LOADED            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED        = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED          = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED             = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String ERROR                      = BROADCAST_PREFIX + "ERROR";
	
	static final String EXTRA_PREFIX_PlaylistManager
		= "com.pelririx.ostspidermansongs.PlaylistManager.extra.";
	
	static final String EXTRA_FILENAME             = EXTRA_PREFIX_PlaylistManager + "FILENAME";
	static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX_PlaylistManager + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX_PlaylistManager + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX_PlaylistManager + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX_PlaylistManager + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PlaylistManager + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX_PlaylistManager + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS               = EXTRA_PREFIX_PlaylistManager + "STATUS";
	static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX_PlaylistManager + "PLAYLIST_ID";
	
	/**
	 * Static, so it outlives each service instance; it is read by EXPAND and SAVE and replaced
	 * only through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy write to these objects from the main thread
	 * while onHandleIntent uses them. loader is reused by both loadPlaylist and savePlaylist, so
	 * after a save it refers to the saving file.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset here, so it affects every later LOAD or EXPAND
	 * handled by this instance.
	 */
	private volatile boolean cancelled = false;

	public Audio198005_PlaylistManager() {
		super("Audio198005_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * On teardown, a load or save still in progress is marked CANCELLED unless the status is
	 * SAVING, so a running save is left to finish. A pending or running expansion is cancelled in
	 * every case.
	 */
	@Override
	public void onDestroy() {
		// if you stop the service, make sure to stop the download, if currently busy
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isLoading() || loader.isSaving())) {
			// cancel any active loading
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * in progress; super still queues the intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // TODO: is this OK here? (< process of shutting down)
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set before any work so isLoadingOrExpanding reports true during the load.
				setStatus(PlaylistStatus.LOADING);
				
				// save last filename requested, in case there's an error
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a playlist older than 86400000 ms (24 hours) counts as
				// stale.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename skips the loader entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation is checked before the result because a cancelled load returns
					// null. An expander left over from an earlier EXPAND in this instance counts
					// here too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// send the filename with the error
						sendError(filename, null);
					} else if (playlist != null) {
						notifyPlaylistLoaded(playlist, filename);
					} else {
						// Status was already set by loadPlaylist to STALE, NOT_FOUND or
						// ERROR_LOADING, and the broadcast carries it.
						notifyPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so the expansion works from one playlist even if
				// the field is replaced meanwhile.
				Playlist defaultPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				
				if (defaultPlaylist != null) {
					// save playlist ID in case of errors
					String playlistID = defaultPlaylist.id;
					
					// get array resources
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each ID is passed to getStringArray; the four arrays are handed to addTracks
					// together.
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// A null filename still passes the empty-string test, so with the flag set,
					// savePlaylist is called and reports ERROR_SAVING.
					String defaultFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// get other data
					saveAfterExpanding = !"".equals(defaultFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// request expansion, unless cancelled
					
					if (cancelled) {
						// A cancel that arrived before expansion starts skips building entirely.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, defaultPlaylist.id);
					} else if (defaultPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder takes the id and title here; description, notes, author
							// and source are copied next, then the tracks from the arrays are
							// appended.
							expander = new Playlist.PlaylistBuilder(defaultPlaylist.id, defaultPlaylist.title);
							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] tracks = res.getStringArray(trackTypesResID);
								expander.description = defaultPlaylist.description;
								expander.notes = defaultPlaylist.notes;
								expander.author = defaultPlaylist.author;
								expander.source = defaultPlaylist.source;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, tracks).build();
							}
						}
					}
					
					// Catches a cancel issued through onStartCommand or onDestroy while addTracks
					// or build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// TODO: better to send defaultFilename or playlistID?
						sendError(null, playlistID);
					} else if (expandedPlaylist != null) {
						// Status and broadcast come before the save, so the expanded playlist is
						// already current when saving begins; status then moves on to SAVING and
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						notifyPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, defaultFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// TODO: better to send defaultFilename or playlistID?
						sendError(null, playlistID);
					}
					
				} else {
					// Expansion needs a current playlist, normally set by an earlier successful
					// load.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// TODO: handle case where currentPlaylist != null in another thread
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at this moment; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handle in onStartCommand
			}
		}
		
	}
	
	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and is fresh; otherwise
	 * it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliseconds) {
		
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load takes does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check for "staleness"
					final long age = now - loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit and the file is STALE. A negative age, meaning a
					// timestamp in the future, is also STALE.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
		
	}
	
	/**
	 * Replaces loader with one wrapping the playlist, so a cancel or destroy during the save acts
	 * on the file being written. On success it broadcasts PLAYLIST_SAVED and returns; invalid
	 * input or an IOException falls through to ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * The current playlist is replaced before broadcasting, so receivers can read it at once via
	 * getCurrentPlaylist.
	 */
	private void notifyPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
	}

	private void notifyPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
	
	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(broadcast);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value from
	 * any component in the app.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelririx.ostspidermansongs.Audio198005.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, so they work without a reference to the service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * EXTRA_STATUS reflects the status at send time, which is why each caller sets the status
	 * first.
	 */
	private void sendError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcast);
	}

}
