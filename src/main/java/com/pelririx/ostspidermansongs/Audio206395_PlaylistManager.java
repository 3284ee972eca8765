/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time, chosen by the
 * intent action: load a playlist file, expand the current playlist with tracks from string-array
 * resources, or save it. Results go out as broadcasts, and loaded or expanded playlists replace
 * the static current playlist that other components read. Every status change is kept in a field
 * and also committed to shared preferences, so the static getStatus helpers can report progress
 * from any context. A CANCEL intent is handled on the main thread in onStartCommand and marks the
 * in-flight file or builder cancelled, which the worker checks once loading or expanding returns.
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

public class Audio206395_PlaylistManager extends IntentService {
	
	/**
	 * File object of the load or save under way; each load or save replaces it, and the main
	 * thread may set its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Builder of the latest expansion; the main thread may cancel it while the worker is still
	 * adding tracks.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last value given to setStatus; broadcastError copies it into its STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by every instance; replaced after a successful load or expand, and read by EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio206395_PlaylistManager() {
		super("Audio206395_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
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
		
		// If the task was loading or expanding a playlist, force it to quit now.
		//
		if (status != PlaylistStatus.SAVING) {
			// A file under way is cancelled only when the service is not saving, so a save is left
			// to finish.
			if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive while loading, so the flag, the file state and the
					// builder are each checked before any result is reported.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Loading was cancelled by the user.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent notification = new Intent();
							notification.setAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers can read the new playlist
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							notification.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notification);
						}
					}
					else {
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent notification = new Intent();
						notification.setAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						notification.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS", status.name());
						notification.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notification);
					}
				}
			} else if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes the static playlist once, so a later change to it cannot affect this
				// expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					int filesResId = intent.getIntExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME");
					
					// An empty filename forces no save; a null filename keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded = null;
					
					if (cancelled) {
						// Expanding was cancelled by the user.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									Playlist.PlaylistBuilder builder = expander;
									// Carries the base playlist's index, repeat, shuffle and
									// position modes over to the expanded playlist.
									builder.currentIndex = basePlaylist.currentIndex;
									builder.repeatMode = basePlaylist.repeatMode;
									builder.shuffleMode = basePlaylist.shuffleMode;
									builder.position = basePlaylist.position;
									expanded = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					
					// The builder may have been cancelled from the main thread during addTracks or
					// build.
					if ((expander != null) && expander.isCancelled()) {
						// Expanding was cancelled by the user.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent notification = new Intent();
							notification.setAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							notification.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(notification);
						}
						
						// Saving follows the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// We must load a playlist into the singleton before we can do any further expanding.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh; otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING unchanged when the file was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load, so the age is measured from the moment loading started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// With the default of 86400000 ms, a timestamp 90000000 ms old gives an age
					// above the limit, so the file is STALE; a timestamp in the future gives a
					// negative age and is STALE too.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch
		} // if
		return playlist;
	} // loadPlaylist()
	
	/**
	 * Only a completed save returns early after the SAVED broadcast; a null playlist, a null or
	 * empty filename and an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(Audio206395_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent notification = new Intent();
				notification.setAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				notification.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notification);
				return; // happy ending
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // if
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return; // sad ending
	}
	
	/**
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The STATUS extra holds the current status, so callers set the status first; load and save
	 * errors pass a filename, expansion errors pass a playlist id, and a missing base playlist
	 * passes neither.
	 */
	private void broadcastError(String filename, String basePlaylistId) {
		Intent notification = new Intent();
		notification.setAction("com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.broadcast.ERROR");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notification.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (basePlaylistId != null) {
			notification.putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID", basePlaylistId);
		}
		sendBroadcast(notification);
	}
	
}
