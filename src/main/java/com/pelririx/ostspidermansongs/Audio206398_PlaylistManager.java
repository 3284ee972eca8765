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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * 
 */
public class Audio206398_PlaylistManager extends IntentService {
	/** Cancel the loading, expanding or saving of the playlist. */
	static final String	ACTION_CANCEL				= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.action.CANCEL";

	/**
	 * Load the playlist with the specified filename, which is of type
	 * {@link String}.
	 */
	static final String	ACTION_LOAD					= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.action.LOAD";

	/**
	 * Expand the incomplete playlist using the resource IDs specified by
	 * {@link Audio206398_PlaylistManager#EXTRA_FILES_RES_ID},
	 * {@link Audio206398_PlaylistManager#EXTRA_TITLES_RES_ID},
	 * {@link Audio206398_PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID},
	 * {@link Audio206398_PlaylistManager#EXTRA_TRACK_TYPES_RES_ID} and the
	 * {@link Boolean} value of
	 * {@link Audio206398_PlaylistManager#EXTRA_SAVE_AFTER_EXPANDING}.
	 */
	static final String	ACTION_EXPAND				= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.action.EXPAND";

	/**
	 * Save the current playlist using the filename specified by the
	 * {@link String} extra
	 * {@link Audio206398_PlaylistManager#EXTRA_FILENAME}.
	 */
	static final String	ACTION_SAVE					= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.action.SAVE";

	/**
	 * Broadcasted upon an error loading, expanding or saving the playlist with
	 * the playlist status and either the filename or playlist ID
	 * specified by the extras
	 * {@link Audio206398_PlaylistManager#EXTRA_STATUS},
	 * {@link Audio206398_PlaylistManager#EXTRA_FILENAME} or
	 * {@link Audio206398_PlaylistManager#EXTRA_PLAYLIST_ID} respectively.
	 */
	static final String	BROADCAST_ERROR				= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcasted upon the successful expansion of the playlist specified by the
	 * {@link String} extra
	 * {@link Audio206398_PlaylistManager#EXTRA_PLAYLIST_ID}.
	 */
	static final String	BROADCAST_PLAYLIST_EXPANDED	= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcasted upon the successful loading of the playlist specified with
	 * the extra string {@link Audio206398_PlaylistManager#EXTRA_FILENAME}.
	 */
	static final String	BROADCAST_PLAYLIST_LOADED	= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcasted when the playlist specified with the extra string
	 * {@link Audio206398_PlaylistManager#EXTRA_FILENAME} could not be loaded,
	 * with the playlist status in
	 * {@link Audio206398_PlaylistManager#EXTRA_STATUS}.
	 */
	static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcasted upon the successful saving of the playlist specified by the
	 * {@link String} extra
	 * {@link Audio206398_PlaylistManager#EXTRA_FILENAME}.
	 */
	static final String	BROADCAST_PLAYLIST_SAVED	= "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * A {@link String} extra representing the filename of the playlist to
	 * load or save.
	 */
	static final String	EXTRA_FILENAME					= "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME";
	/**
	 * A {@link String} extra representing the playlist status.
	 */
	static final String	EXTRA_STATUS					= "com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS";
	/**
	 * A {@link String} extra representing the ID of the playlist concerned.
	 */
	static final String	EXTRA_PLAYLIST_ID				= "com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A {@link Long} extra representing the maximum age in milliseconds before
	 * the playlist is deemed stale.
	 */
	static final String	EXTRA_MAX_AGE_MILLISECS			= "com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * An integer extra representing the array resource ID for the files or URLs
	 * used in expanding the playlist.
	 */
	static final String	EXTRA_FILES_RES_ID				= "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * An integer extra representing the array resource ID for the titles used
	 * in expanding the playlist.
	 */
	static final String	EXTRA_TITLES_RES_ID				= "com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * An integer extra representing the array resource ID for the descriptions
	 * or genres used in expanding the playlist.
	 */
	static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * An integer extra representing the array resource ID for the track type
	 * values used in expanding the playlist.
	 */
	static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** A boolean extra representing the desire to save after expanding. */
	static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so a playlist loaded by one intent is still there for later EXPAND and SAVE intents
	 * and for getCurrentPlaylist callers. It is replaced only by a successful load or expansion,
	 * or by setCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Once set, it is never cleared for this service instance.
	 */
	private volatile boolean	cancelled;
	/**
	 * Holds whichever file object is in use for loading or saving, so onStartCommand and onDestroy
	 * can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile		loader;

	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * In-memory copy of the last status. setStatus also persists it so that readStatus can see it
	 * from other components.
	 */
	private volatile PlaylistStatus		status					= PlaylistStatus.UNKNOWN;

	public Audio206398_PlaylistManager() {
		super("Audio206398_PlaylistManager");
	}

	/**
	 * Sends BROADCAST_ERROR with the current status. The filename and playlist ID extras are added
	 * only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(final String file, final String id) {
		final Intent intent = new Intent();
		final String action = BROADCAST_ERROR;
		intent.setAction(action);
		final String category = Intent.CATEGORY_DEFAULT;
		intent.addCategory(category);
		final String extraStatus = EXTRA_STATUS;
		intent.putExtra(extraStatus, status.name());
		if (file != null) {
			final String extraFileName = EXTRA_FILENAME;
			intent.putExtra(extraFileName, file);
		}
		if (id != null) {
			final String extraId = EXTRA_PLAYLIST_ID;
			intent.putExtra(extraId, id);
		}
		sendBroadcast(intent);
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN until one has been stored. The
	 * preference file name and key must match those used in setStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus play = PlaylistStatus.UNKNOWN;
		final String fileName = "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager";
		final int mode = Context.MODE_PRIVATE;
		final SharedPreferences preferences = context.getSharedPreferences(fileName, mode);
		if (preferences != null) {
			final String key = "STATUS";
			if (preferences.contains(key)) {
				final String state = preferences.getString(key, PlaylistStatus.UNKNOWN.name());
				play = PlaylistStatus.valueOf(state);
			}
		}
		return play;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus play = getStatus(context);
		return play == PlaylistStatus.LOADING || play == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when loading succeeded and the file is fresh enough; otherwise
	 * returns null. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, but a cancelled load
	 * leaves it unchanged.
	 */
	private Playlist loadPlaylist(final String file, final long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				final long old = System.currentTimeMillis();

				loader.load(this, file);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long age = old - loader.timestamp;
					// A maxAge of zero or less disables the age check, and a negative age
					// (timestamp ahead of the clock) counts as stale. E.g. with maxAge 86,400,000
					// and a file written 90,000,000 ms earlier, the status is STALE and null is
					// returned.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String extra = EXTRA_FILENAME;
				final String file = intent.getStringExtra(extra);
				final String maxAgeExtra = EXTRA_MAX_AGE_MILLISECS;
				// Default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long def = 24 * 60 * 60 * 1000L;
				final long maxAge = intent.getLongExtra(maxAgeExtra, def);
				if (file != null && !"".equals(file)) {
					final Playlist playlist = loadPlaylist(file, maxAge);
					// Cancellation is checked before the result, so a playlist finished just
					// before a cancel is discarded and never becomes current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loaded = new Intent();
							action = BROADCAST_PLAYLIST_LOADED;
							loaded.setAction(action);
							final String category = Intent.CATEGORY_DEFAULT;
							loaded.addCategory(category);
							currentPlaylist = playlist;
							final String loaderExtra = EXTRA_FILENAME;
							loaded.putExtra(loaderExtra, file);
							sendBroadcast(loaded);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel. The status
						// extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent intentLoader = new Intent();
						action = BROADCAST_PLAYLIST_NOT_LOADED;
						intentLoader.setAction(action);
						final String category = Intent.CATEGORY_DEFAULT;
						intentLoader.addCategory(category);
						final String extraStatus = EXTRA_STATUS;
						intentLoader.putExtra(extraStatus, status.name());
						final String extraFileName = EXTRA_FILENAME;
						intentLoader.putExtra(extraFileName, file);
						sendBroadcast(intentLoader);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the playlist made current by an earlier load or by setCurrentPlaylist.
				// With none, ERROR_EXPANDING is broadcast with no ID.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;
					String extra = EXTRA_FILES_RES_ID;
					// All four array IDs are expected. The default 0 is not a valid resource ID,
					// so getStringArray cannot resolve it.
					final int def = 0;
					final int fileId = intent.getIntExtra(extra, def);
					extra = EXTRA_TITLES_RES_ID;
					final int titlesId = intent.getIntExtra(extra, def);
					extra = EXTRA_DESCRIPTIONS_RES_ID;
					final int descriptionId = intent.getIntExtra(extra, def);
					extra = EXTRA_TRACK_TYPES_RES_ID;
					final int trackTypeId = intent.getIntExtra(extra, def);
					extra = EXTRA_FILENAME;
					final String file = intent.getStringExtra(extra);
					boolean save = false;
					// An empty filename turns saving off. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(file)) {
						extra = EXTRA_SAVE_AFTER_EXPANDING;
						save = intent.getBooleanExtra(extra, false);
					}

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(fileId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionId);
								final String[] trackTypes = resources.getStringArray(trackTypeId);
								// The builder is created with only the ID and title, so the other
								// header fields are copied over from the current playlist.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.image = playlist.image;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building, so a cancel that arrives while tracks are being
					// added wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								final Intent intentExpanded = new Intent();
								action = BROADCAST_PLAYLIST_EXPANDED;
								intentExpanded.setAction(action);
								final String category = Intent.CATEGORY_DEFAULT;
								intentExpanded.addCategory(category);
								// Made current before the broadcast so that receivers calling
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = expanded;
								final String intentExpandedExtra = EXTRA_PLAYLIST_ID;
								intentExpanded.putExtra(intentExpandedExtra, expanded.id);
								sendBroadcast(intentExpanded);
							}
							if (save) {
								// Saving runs after the EXPANDED broadcast, and the status then
								// moves on to SAVED or ERROR_SAVING.
								savePlaylist(expanded, file);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saverExtra = EXTRA_FILENAME;
				final String file = intent.getStringExtra(saverExtra);
				// Saves whatever playlist is current. With no playlist or no filename,
				// savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file is left alone. Otherwise a loader still loading or
		// saving is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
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
				// Stopping the service also drops any intents still waiting in the queue.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Any null or empty input, or an IOException, ends in ERROR_SAVING and an error broadcast.
	 * Setting loader lets a cancel reach the save in progress.
	 */
	private void savePlaylist(final Playlist playlist, final String file) {
		if (playlist != null && (file != null && !"".equals(file))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedPlaylist = new Intent();
				String action = BROADCAST_PLAYLIST_SAVED;
				savedPlaylist.setAction(action);
				final String category = Intent.CATEGORY_DEFAULT;
				savedPlaylist.addCategory(category);
				final String extra = EXTRA_FILENAME;
				savedPlaylist.putExtra(extra, file);
				sendBroadcast(savedPlaylist);
				// Returning here skips the error path below, which every other route falls through
				// to.
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus play) {
		status = play;
		final String playlistManager = "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager";
		final int mode = Context.MODE_PRIVATE;
		final SharedPreferences preferences = getSharedPreferences(playlistManager, mode);
		if (preferences != null) {

			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				final String key = "STATUS";
				editor.putString(key, play.name());
				editor.commit();
			}
		}
	}

	/**
	 * @return the current playlist for either playing, expanding or saving.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
