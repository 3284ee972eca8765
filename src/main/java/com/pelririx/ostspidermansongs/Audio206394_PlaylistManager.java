/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * to other components by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through Playlist.PlaylistFile and rejects it when it is too old, EXPAND rebuilds the
 * current playlist with tracks taken from string-array resources, and SAVE writes the current
 * playlist out. A successful load or expand replaces the static current playlist, which package
 * code reads and sets through the static accessors. Each setStatus call also stores the status in
 * private preferences, so getStatus can poll progress from outside. ACTION_CANCEL takes effect in
 * onStartCommand on the main thread, by marking the active loader and builder as cancelled.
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

public class Audio206394_PlaylistManager extends IntentService {
	
	private static final String AUDIO206394_PLAYLIST_MANAGER_PACKAGE = "com.pelririx.ostspidermansongs.Audio206394.PlaylistManager";
	
	public static final String ACTION_LOAD = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".action.LOAD";
	public static final String ACTION_SAVE = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".action.SAVE";
	public static final String ACTION_EXPAND = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".action.EXPAND";
	public static final String ACTION_CANCEL = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MSECS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = AUDIO206394_PLAYLIST_MANAGER_PACKAGE+".broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it is shared by every instance of the service within the process. It is replaced
	 * only after a successful load or expand, and it is the input to both EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Nothing here resets this flag. Once a cancel arrives, any later LOAD or EXPAND handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	public Audio206394_PlaylistManager() {
		super("Audio206394_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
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
		// While status is SAVING the loader is left alone, so a save already under way is not cut
		// off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			// onStartCommand runs before the intent is queued for the worker, so a cancel reaches
			// a job that is still running. The cancel intent is still passed to super, and
			// onHandleIntent later ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the caller gives no max age, the default is 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 1000L*60L*60L*24L); // 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The result is thrown away if cancellation was signalled by any of three
					// routes: the service flag, the loader, or a builder left over from an earlier
					// expand.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent doneIntent = new Intent();
								doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								doneIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(doneIntent);
							}
						}
						else {
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND, or ERROR_LOADING if the loader failed.
							doneIntent.putExtra(EXTRA_STATUS, status.name());
							doneIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(doneIntent);
						}
					}
					else {
						// A cancelled load reports through the error broadcast with status
						// CANCELLED_LOADING, not through NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				// The id is captured now so that the error broadcasts below can still name the
				// playlist after the local variable is set to null.
				final String id = (playlist != null? playlist.id : null);
				if (playlist != null) {
					// The four extras must name string-array resources. These arrays are passed
					// together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after the expand. A null filename does
					// not turn it off, and savePlaylist then rejects the null and broadcasts
					// ERROR_SAVING.
					final boolean saveAfter = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so that a cancel or onDestroy on the
							// main thread can reach it while addTracks runs.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrsResId);
								String[] types = resources.getStringArray(typesResId);
								Playlist.PlaylistBuilder expander = playlistExpander;
								// The source, version, author and extras of the old playlist are
								// carried into the rebuilt one, so expanding changes only its
								// tracks.
								expander.source = playlist.source;
								expander.version = playlist.version;
								expander.author = playlist.author;
								expander.extras = playlist.extras;
								playlist = expander.addTracks(files, titles, descrs, types).build();
							}
							else playlist = null;
						}
						else playlist = null;
					}
					// Cancellation is checked after build, so a cancel that arrives during
					// addTracks discards the result instead of publishing it.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(doneIntent);
						}
						if (saveAfter) {
							// The save runs only after the EXPANDED broadcast and the update of
							// currentPlaylist, so listeners see the expanded playlist before any
							// SAVED or ERROR_SAVING broadcast.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded or expanded yet, currentPlaylist is null, and
				// savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when it is fresh. A stale, missing or failed file returns null and
	 * sets the matching status. A cancelled load returns null without changing the status, and the
	 * caller then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is read before load, so time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now-playlistLoader.timestamp;
					// A max age of zero or less turns the check off. For example, with the default
					// max age of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
					// is greater than the limit, so the file is STALE. A timestamp in the future
					// gives a negative age and is also treated as stale.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a successful save returns early. A null playlist, a missing filename or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new PlaylistFile replaces the loader field, so a cancel or onDestroy now targets
			// the save rather than any earlier load.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(doneIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		// The in-memory copy is what broadcasts put in EXTRA_STATUS. The preference copy serves
		// getStatus.
		status = newStatus;
		// commit() writes synchronously, so getStatus sees the new value right away. The
		// preference file name and key must match getStatus.
		SharedPreferences prefs = this.getSharedPreferences("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored. A stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelririx.ostspidermansongs.Audio206394.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// This check and the two below read the stored status once each. They are only snapshots
		// and can be out of date as soon as the worker moves on.
		PlaylistStatus readStatus = Audio206394_PlaylistManager.getStatus(context);
		return readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = Audio206394_PlaylistManager.getStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = Audio206394_PlaylistManager.getStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Every error broadcast carries the current status name, which tells which step failed or was
	 * cancelled. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
}
