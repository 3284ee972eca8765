/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome with a broadcast. A cancel intent is seen in onStartCommand on
 * the main thread, so it can flag the loader or expander while a job is still running. The current
 * status is kept in a field and also written to SharedPreferences, so other components can poll it
 * through the static getStatus helpers. The static currentPlaylist links the jobs: a load or
 * expand replaces it, and expand and save read it, so a playlist must be loaded or set before
 * either runs.
 */
package com.pelririx.ostspidermansongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelririx.ostspidermansongs.Playlist.PlaylistBuilder;
import com.pelririx.ostspidermansongs.Playlist.PlaylistFile;
import com.pelririx.ostspidermansongs.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio206403_PlaylistManager extends IntentService {

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio206403_PlaylistManager() {
		super("Audio206403_PlaylistManager");
	}

	/** This is the object that reads or writes a playlist file. You can cancel
	 * the process of loading the playlist by setting the {@link PlaylistFile#state}
	 * field to {@link LoadState#CANCELLED}
	 */
	private volatile PlaylistFile		loader;

	/** This is the object that "expands" the playlist. You can cancel the
	 * process by calling {@link PlaylistBuilder#cancel()}
	 */
	private volatile PlaylistBuilder	expander;

	/**
	 * Static, so a playlist from one service instance is still there for the next EXPAND or SAVE
	 * intent, even after the service is destroyed and created again.
	 */
	private static Playlist currentPlaylist;

	/** This setting is set to true by a cancel action and is never reset.
	 */
	private volatile boolean			cancelled;

	/**
	 * The status of the playlist load, expand or save operation.
	 */
	private volatile PlaylistStatus	status				= PlaylistStatus.UNKNOWN;

	/**
	 * Status is stored in this preferences file, so getStatus can read it from any ContextWrapper
	 * in the app.
	 */
	public static final String 			PREFS_NAME 			= "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager";
	private static final String 		PREF_KEY_STATUS 			= "STATUS";

	public static final String 			ACTION_LOAD	= "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.action.LOAD";
	public static final String 			ACTION_EXPAND	= "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.action.EXPAND";
	public static final String 			ACTION_SAVE	= "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.action.SAVE";
	public static final String 			ACTION_CANCEL	= "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.action.CANCEL";

	static final String 				EXTRA_FILENAME = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME";
	public static final String 			EXTRA_FILES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String 			EXTRA_TITLES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String 			EXTRA_DESCRIPTIONS_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String 			EXTRA_TRACK_TYPES_RES_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String 				EXTRA_PLAYLIST_ID = "com.pelririx.ostspidermansongs.PlaylistManager.extra.PLAYLIST_ID";
	static final String 				EXTRA_STATUS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.STATUS";
	/**
	 * The value is in milliseconds. onHandleIntent uses one day when it is absent, and
	 * loadPlaylist accepts any age when it is 0 or less.
	 */
	static final String 				EXTRA_MAX_AGE_MILLISECS = "com.pelririx.ostspidermansongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	static final String 				EXTRA_SAVE_AFTER_EXPANDING = "com.pelririx.ostspidermansongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each broadcast uses CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME, EXPANDED
	 * carries EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS.
	 */
	static final String 				BROADCAST_PLAYLIST_LOADED = "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String 				BROADCAST_PLAYLIST_SAVED = "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String 				BROADCAST_PLAYLIST_EXPANDED = "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String 				BROADCAST_PLAYLIST_NOT_LOADED = "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String 				BROADCAST_ERROR = "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.broadcast.ERROR";

	/**
	 * Lets a caller put a playlist in place for a later EXPAND or SAVE without loading a file.
	 */
	static void setCurrentPlaylist( Playlist p ) {
		currentPlaylist = p;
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
		// While the status is SAVING, the loader is left untouched, so stopping the service does
		// not cancel a write in progress.
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null && (loader.isLoading() || loader.isSaving() ) ) {
				loader.state = LoadState.CANCELLED;
			}
		}
		if( expander != null && (expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Allow cancellation of the thread.
		if (intent != null) {
			final String action = intent.getAction();
			// The cancelled flag lives on this instance and is never cleared, so any EXPAND still
			// queued here is rejected before its build starts.
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if( loader != null ) {
					loader.state = LoadState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				// stopSelf() asks the service to stop, and onDestroy then cancels any loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		// Passing the intent on queues it, so ACTION_CANCEL also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				setStatus( PlaylistStatus.LOADING );
				final String 	filename = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to one day.
				final long 		maxAge =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L
						);
				// A null or empty filename skips the read and reports ERROR_LOADING.
				if( filename != null && !"".equals( filename ) ) {
					final Playlist p = loadPlaylist( filename, maxAge );
					// Cancellation is checked before the result, so a cancel makes the load report
					// CANCELLED_LOADING even when a playlist came back.
					if( cancelled || (loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if( p != null ){
						if( p != null ) {
							final Intent i = new Intent();
							i.setAction( BROADCAST_PLAYLIST_LOADED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// Keep track of the current playlist.
							currentPlaylist = p;
							i.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( i );
						}
					} else {
						// EXTRA_STATUS is whatever loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent i = new Intent();
						i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						i.putExtra( EXTRA_STATUS, status.name() );
						i.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( i );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Read once into a local, so replacing the shared field during this job does not
				// change which playlist is expanded.
				final Playlist current = currentPlaylist;
				if( current != null ) {
					// Get the playlist ID for error messages.
					final String playlistID = current.id;
					// An absent ID defaults to 0, which getStringArray cannot resolve, so callers
					// need to send all four resource IDs.
					final int filesResID =
							intent.getIntExtra(
									EXTRA_FILES_RES_ID,
									0
							);
					final int titlesResID =
							intent.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0
							);
					final int descriptionsResID =
							intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0
							);
					final int typesResID =
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0
							);
					final String 	filename =
							intent.getStringExtra(
									EXTRA_FILENAME
							);
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand =
							"".equals( filename )?
									false
									:
										intent.getBooleanExtra(
												EXTRA_SAVE_AFTER_EXPANDING,
												false
										);

					Playlist p = null;
					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, current.id );
					} else {
						final Resources res = getResources();
						if( res != null ) {
							// Kept in the field rather than a local, so onStartCommand and
							// onDestroy can cancel the build while it runs.
							expander =
									new PlaylistBuilder(
											current.id,
											current.title
									);
							if( expander != null ) {
								final String[] files = res.getStringArray( filesResID );
								final String[] titles = res.getStringArray( titlesResID );
								final String[] descriptions = res.getStringArray( descriptionsResID );
								final String[] types = res.getStringArray( typesResID );
								final PlaylistBuilder builder = expander;
								// Carry the playlist's details over to the expanded playlist.
								builder.description = current.description;
								builder.version = current.version;
								builder.author = current.author;
								builder.genre = current.genre;
								// The four arrays are passed in the same order as their resource
								// IDs.
								p = builder.addTracks(
										files,
										titles,
										descriptions,
										types
								).build();
							}
						}
					}
					// A cancel during the build wins over a playlist that was built anyway.
					if( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistID );
					} else if( p != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if( p != null ) {
							final Intent i = new Intent();
							i.setAction( BROADCAST_PLAYLIST_EXPANDED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// Keep track of the current playlist.
							currentPlaylist = p;
							i.putExtra( EXTRA_PLAYLIST_ID, p.id );
							sendBroadcast( i );
						}
						// The save runs on this same worker thread, after the EXPANDED broadcast,
						// and uses the newly expanded playlist.
						if( saveAfterExpand ) {
							savePlaylist( p, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistID );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if( ACTION_SAVE.equals(action) ) {
				setStatus( PlaylistStatus.SAVING );
				final String 	filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever the last load, expand or setCurrentPlaylist left. If that is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			} else if( ACTION_CANCEL.equals( action ) ) {
				// Do nothing. Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when it was read and is fresh. A maxAge of 0 or less accepts any
	 * age. A timestamp in the future counts as stale. With a 86400000 ms limit (24 × 60 × 60 ×
	 * 1000), a file written 25 hours ago has age 90000000 and is STALE. When the read is cancelled,
	 * the status stays LOADING; when it fails, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds ) {
		Playlist p = null;
		try {
			// Each load makes a new reader and stores it in the field, so a cancel can set its
			// state while load() runs.
			loader = new PlaylistFile();
			if( loader != null ) {
				// The time is taken before the read, so a slow read does not add to the computed
				// age.
				final long now = System.currentTimeMillis();
				loader.load( this, filename );
				if( loader.isCancelled() || loader.hasFailed() ) {
					// A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
					if( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				} else {
					final long age = now - loader.timestamp;
					if( maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds ) ) {
						p = loader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return p;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sends PLAYLIST_SAVED and
	 * returns early. A rejected argument or an IOException falls through to ERROR_SAVING and an
	 * error broadcast that carries the filename.
	 */
	private void savePlaylist( Playlist p, String filename ) {
		if( p != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			// Replacing the loader lets onStartCommand reach this save. onDestroy skips it while
			// the status is SAVING.
			loader = new PlaylistFile( p );
			if( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				final Intent i = new Intent();
				i.setAction( BROADCAST_PLAYLIST_SAVED );
				i.addCategory( Intent.CATEGORY_DEFAULT );
				i.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( i );
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * commit() writes synchronously, so the stored status is current by the time the broadcast
	 * that follows a setStatus call goes out. The value is stored as the enum name.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if( prefs != null ) {
			final SharedPreferences.Editor e = prefs.edit();
			if( e != null ) {
				e.putString(PREF_KEY_STATUS, status.name() );
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus getStatus( ContextWrapper c ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if( prefs != null && prefs.contains(PREF_KEY_STATUS) ) {
			status =
					PlaylistStatus.valueOf(
							prefs.getString(
									PREF_KEY_STATUS,
									PlaylistStatus.UNKNOWN.name()
							)
					);
		}
		return status;
	}

	/**
	 * Reads the stored status, not a live field, so it works from any component.
	 */
	static boolean isExpanding( ContextWrapper c ) {
		return getStatus( c ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c ) {
		final  PlaylistStatus ps = getStatus( c );
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper c ) {
		final  PlaylistStatus ps = getStatus( c );
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Always carries the current status name. The filename is added for load and save errors and
	 * the playlist ID for expand errors, each only when it is non-null.
	 */
	private void broadcastError( String filename, String playlistID ) {
		final Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			i.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistID != null ) {
			i.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		}
		sendBroadcast( i );
	}

}
