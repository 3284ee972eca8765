/*
 * Keeps a map of audio URIs to cached files in an Android service that is both started and bound,
 * and coordinates three helper services that download files, save the map and load it. Commands
 * arrive as start intents or as direct calls through the binder. Work is handed off with
 * startService, and the helpers' results come back as broadcasts. The inner receivers match each
 * broadcast against the file name or URI in flight, apply it to the map and re-broadcast it under
 * the AudioCache action prefix. Switching cache files is sequenced through pendingFileName: the
 * current map is saved first, and the next file is loaded only after the saver reports back. Every
 * CacheLoadTask method delegates to the current map and falls back to a neutral value once
 * onDestroy has cleared it.
 */
package com.pelririx.ostspidermansongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelririx.ostspidermansongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the command endpoint and also as a CacheLoadTask, so bound clients query and update
 * entries through the service, while the map behind it is replaced wholesale on each load.
 */
public class AudioCacheService extends Service implements CacheLoadTask {
	
	/**
	 * Turns the downloader's broadcasts into map status changes and matching AudioCache
	 * broadcasts; events for URIs not in the map are dropped, so only entries this map knows are
	 * tracked.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelririx.ostspidermansongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FROM_URI");
				if (null != uri && uri.length() > 0) {
					if (cache.contains(uri)) {
						String path = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.TO_PATH");
						// The status is set before the re-broadcast, so anything reacting to
						// DOWNLOADING already finds the new state in the map.
						cache.setStatus(uri, CacheState.DOWNLOADING);
						broadcastFileDownloading(uri, path);
					}
				}
			}
			if ("com.pelririx.ostspidermansongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FROM_URI");
				if (null != uri && uri.length() > 0) {
					if (cache.contains(uri)) {
						String path = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.TO_PATH");
						// Availability is set before the status, so anything triggered by the
						// DOWNLOADED status sees the entry already flagged available.
						cache.setAvailable(uri, true);
						cache.setStatus(uri, CacheState.DOWNLOADED);
						// The autoplay flag sent to the downloader in download() is read back
						// here, defaulting to false, and forwarded unchanged.
						boolean autoPlay = intent.getBooleanExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
						broadcastFileDownloaded(uri, path, autoPlay);
					}
				}
			} else if ("com.pelririx.ostspidermansongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FROM_URI");
				if (null != uri && uri.length() > 0) {
					if (cache.contains(uri)) {
						// A cancelled download only changes the status; no AudioCache broadcast is
						// sent, and the path stored by download() is kept.
						cache.setStatus(uri, CacheState.CANCELLED);
					}
				}
			} else if ("com.pelririx.ostspidermansongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FROM_URI");
				if (null != uri && uri.length() > 0) {
					if (cache.contains(uri)) {
						cache.setStatus(uri, CacheState.ERROR);
						String error = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE");
						// A missing or empty message falls back to the generic error broadcast,
						// whose FILE extra is empty.
						if (error != null && error.length() > 0) {
							broadcastError(error);
						} else {
							broadcastError();
						}
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Completes a save started by saveCache. A reply is honoured only when its file name equals
	 * savingFileName, so a late reply for an earlier file is ignored. Saved, cancelled and error
	 * outcomes all clear the saving state and then run any load queued by queueItem, so a failed
	 * save does not block the switch.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelririx.ostspidermansongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName)) {
					broadcastSaved(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						
						// Example: with a.dat loaded, queueItem("b.dat") saves a.dat; the SAVED
						// reply for a.dat lands here and starts loading b.dat.
						loadCache(pendingFileName);
						// Cleared here as well because loadCache only clears it when it actually
						// starts the load, not when b.dat is already loading.
						pendingFileName = "";
					}
				}
			} else if ("com.pelririx.ostspidermansongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.pelririx.ostspidermansongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Completes a load started by loadCache, ignoring replies for any file other than
	 * loadingFileName. Only LOADED changes the map; after a cancelled or failed load, the previous
	 * map and cacheFileName stay in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelririx.ostspidermansongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FILENAME");
				if (null != fileName && fileName.equals(loadingFileName)) {
					// From here on, queueItem and onDestroy save back to this file.
					cacheFileName = fileName;
					// The map from the intent replaces the old one wholesale, and the cast
					// requires the extra to hold an AudioCacheMap.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.pelririx.ostspidermansongs.extra.AUDIO_CACHE");
					if (fileName.equals(pendingFileName)) {
						
						pendingFileName = "";
					}
					// The listener set in onCreate belongs to the replaced map, so the same
					// forwarding is installed here. Without it, status changes would reach neither
					// the STATUS_CHANGE broadcast nor the external listener.
					cache.setListener(new StatusListener() {

						@Override
						public void onStatusChanged(String uri, CacheState status) {
							
							broadcastStatus(uri, status);
							if (null != listener) {
								listener.onStatusChanged(uri, status);
							}
						}

					});
					// Announced only after the new map and its listener are in place, so clients
					// reacting to LOADED see the new map through the service.
					broadcastLoaded(fileName);
					loading = false;
					loadingFileName = "";
					
					
				}
			} else if ("com.pelririx.ostspidermansongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FILENAME");
				if (null != fileName && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.pelririx.ostspidermansongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FILENAME");
				if (null != fileName && fileName.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
			
		}
		
	}
	
	/**
	 * The status is sent as the enum's name() string, and the URI goes in the FILE extra rather
	 * than FROM_URI.
	 */
	final void broadcastStatus(String uri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.STATUS", status.name());
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	
	/**
	 * Repeats the downloader's FROM_URI, TO_PATH and AUTOPLAY extras under the service's own
	 * DOWNLOADED action.
	 */
	protected void broadcastFileDownloaded(String from, String to, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", from);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.TO_PATH", to);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	
	protected void broadcastFileDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", from);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
	
	protected void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * A generic error carrying an empty FILE extra; broadcastDeletionError uses the same action
	 * with the URI filled in.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	protected void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Name of the file the current map was loaded from. It stays empty until a LOADED reply
	 * arrives, and while it is empty queueItem loads directly instead of saving first.
	 */
	private String cacheFileName = "";
	/**
	 * File to load once the save started by queueItem completes; empty means no switch is waiting.
	 */
	private String pendingFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Starts as an empty in-memory map and is replaced by each successful load. It is set to null
	 * in onDestroy, after which the delegating methods return defaults.
	 */
	private CacheLoadTask cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private boolean saving;
	/**
	 * File name of the save in flight, used both to drop a repeated saveCache for the same file
	 * and to match saver replies. It is null until onCreate sets it to empty.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * Plays the same role for the loader, matching LOADED, CANCELLED and ERROR replies and
	 * dropping repeated loads of the same file.
	 */
	private String loadingFileName;
	/**
	 * External observer given through setListener. It is not passed to the map; the map's
	 * forwarding listener calls it after each STATUS_CHANGE broadcast.
	 */
	private StatusListener listener;

	@Override
	public void onCreate() {

		// The field initializer already created a map, so this only rebuilds it when it was
		// cleared or is the shared EMPTY instance, compared by identity.
		if (null == cache || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Each status change in the map is broadcast as STATUS_CHANGE and then passed to the
		// external listener if one is set.
		cache.setListener(new StatusListener() {

			@Override
			public void onStatusChanged(String uri, CacheState status) {
				broadcastStatus(uri, status);
				if (null != listener) {
					listener.onStatusChanged(uri, status);
				}
			}

		});
		// Each receiver is registered only while its field is null, and onDestroy unregisters and
		// nulls all three.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.pelririx.ostspidermansongs.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.pelririx.ostspidermansongs.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.pelririx.ostspidermansongs.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.pelririx.ostspidermansongs.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.pelririx.ostspidermansongs.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.pelririx.ostspidermansongs.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.pelririx.ostspidermansongs.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
				registerAppReceiver(saverReceiver, saverFilter);
				// The in-flight save state is reset together with registration, so no stale name
				// can match a reply.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.pelririx.ostspidermansongs.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.pelririx.ostspidermansongs.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.pelririx.ostspidermansongs.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}

	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
		// from other apps are not delivered to it; older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.pelririx.ostspidermansongs.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE fall back to the same default file when no name is
				// given, so an unnamed save and an unnamed load use one file.
				filename = "com.pelririx.ostspidermansongs_cache.dat";
			}
			saveCache(filename);
		} else  if (action.equals("com.pelririx.ostspidermansongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.pelririx.ostspidermansongs_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.pelririx.ostspidermansongs.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.pelririx.ostspidermansongs.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FROM_URI");
			// Missing OVERWRITE and AUTOPLAY extras default to false, so a plain DOWNLOAD reuses
			// an existing cached file and does not ask for autoplay.
			boolean overwrite = intent.getBooleanExtra("com.pelririx.ostspidermansongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
		} else if (action.equals("com.pelririx.ostspidermansongs.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.pelririx.ostspidermansongs.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		
		// Not sticky: after the process is killed, the service is recreated only if start intents
		// are still pending, and onCreate then begins with an empty map.
		return START_NOT_STICKY;
	}
	
	/**
	 * Sends the whole map to the saver service; the result comes back later through
	 * AudioCacheSaverReceiver. A request for the file already being saved is dropped, while one
	 * for another file replaces savingFileName, so only the newer save's reply is then matched.
	 */
	private void saveCache(String filename) {
		if (null != filename && filename.length() > 0 
			&& null != cache 
			&& !filename.equals(savingFileName)) {
			
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The cast requires cache to be an AudioCacheMap, the type put into the intent as the
			// map extra.
			saveIntent.putExtra("com.pelririx.ostspidermansongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra("com.pelririx.ostspidermansongs.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(saveIntent);
		}
	}

	/**
	 * Asks the loader service to read filename, and the map is replaced only when LOADED comes
	 * back. A non-null map is required even though it is not sent, so no load starts after
	 * onDestroy. A request for the file already loading is ignored.
	 */
	final void loadCache(String filename) {
		if (null != filename && filename.length() > 0 
			&& null != cache 
			&& !filename.equals(loadingFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.pelririx.ostspidermansongs.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(loadIntent);
			// A direct load of the queued file fulfils the pending switch, so it is cleared and
			// the saver receiver does not load the file a second time.
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
			
		}
	}

	// Switches to another cache file; the current one is saved first and the new one loaded afterwards.
	public final void queueItem(String filename) {
		// There are three cases. The same file as the one loaded cancels any queued switch and
		// does nothing else. Another file is queued while the current map is saved, and the saver
		// receiver then loads it. With no file loaded yet, the file is loaded at once. If a save
		// of the current file is already in flight, saveCache drops the repeat, but that save's
		// reply still starts the queued load.
		if (filename.length() > 0) {
			if (null != cacheFileName && cacheFileName.length() != 0) {
				if (filename.equals(cacheFileName)) {
					pendingFileName = "";
				} else {
					pendingFileName = filename;
					saveCache(cacheFileName);
				}
			} else {
				loadCache(filename);
			}
		}
	}

	/**
	 * Returns true when the request is handled, either from the cache or by starting the
	 * downloader. It returns false for a null map, an empty URI or caching turned off.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
		boolean enabled = true;
		if (null != cache && null != uri && uri.length() > 0) {
			
			// A cached entry is reused only while its file still exists; if the entry says cached
			// but the file is gone, control falls through to a fresh download.
			if (!overwrite && cache.isCached(uri)) {
				String path = cache.getPath(uri);
				File file = new File(path);
				if (file.exists()) {
					// The status returns to READY, and ALREADY_IN_CACHE carries the existing path
					// and the autoplay flag, so no downloader is started.
					cache.setStatus(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", uri);
					intent.putExtra("com.pelririx.ostspidermansongs.extra.TO_PATH", path);
					intent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);
					return enabled;
				}
			}
			
			// With caching off, nothing changes in the map and false is returned.
			if (CacheSettings.isEnabled()) {
				cache.setStatus(uri, CacheState.QUEUED);
				File cacheDir = new File(cache.getDirectory());
				// Creates the cache directory before a path inside it is handed to the downloader.
				cacheDir.mkdirs();
				// A new path is created and stored even if an old one exists, and TO_PATH is then
				// read back from the map, so the downloader and the map name the same target.
				String dest = cache.createPath(uri);
				cache.setPath(uri, dest);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.TO_PATH", cache.getPath(uri));
				downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.AUTOPLAY", autoPlay);
				// The caller's overwrite flag only decides whether the cached copy above is
				// reused; the downloader itself is always sent false.
				downloadIntent.putExtra("com.pelririx.ostspidermansongs.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = 
					new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.pelririx.ostspidermansongs.extra.UNACCEPTABLE_MIME_TYPES", 
					unacceptableMimeTypes);
				startService(downloadIntent);
			} else {
				enabled = false;
			}
		} else {
			enabled = false;
		}
		return enabled;
	}
	
	/**
	 * Only a download in the DOWNLOADING state is cancelled, by sending the downloader its CANCEL
	 * action; QUEUED and every other state are left untouched. The entry reaches CANCELLED only
	 * when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String uri) {
		if (null != cache && null != uri && uri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(uri);
			if (status != CacheItem.CacheState.QUEUED) {
				if (status == CacheItem.CacheState.DOWNLOADING) {
					Intent cancelIntent = new Intent("com.pelririx.ostspidermansongs.FileDownloader.action.CANCEL",
															 null,
															 this.getApplicationContext(),
															 FileDownloader.class);
					cancelIntent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", uri);
					this.startService(cancelIntent);
				}
				
			}
		}
	}
	
	/**
	 * Returns true when the request is accepted, not when the file is gone: the deletion runs in
	 * DeleteTask, and its outcome arrives as a DELETED or ERROR broadcast. It returns false for a
	 * null map, an empty URI, caching turned off or an entry not marked cached.
	 */
	public final boolean deleteCachedFile(final String uri) {
		boolean enabled = true;
		if (null != cache && null != uri && uri.length() > 0) {
			if (CacheSettings.isEnabled()) {
				if (cache.isCached(uri)) {
					final String path = cache.getPath(uri);
					// An entry marked cached but with an empty path is left as it is, and the
					// method still returns true.
					if (null != path && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {

								@Override
								public void onResult(boolean deleted) {
									// On success the entry stays in the map, marked unavailable
									// and READY, and DELETED reports the path that was removed.
									if (deleted) {
										cache.setAvailable(uri, false);
										cache.setStatus(uri, CacheState.READY);
										broadcastFileDeleted(uri, path);
									} else {
										// The error text is the localized unable_to_delete_file
										// string formatted with the path.
										broadcastDeletionError(uri, getString(R.string.unable_to_delete_file, path));
									}
									
								}

							});
							deleteTask.execute(new String[] {
								path
							});
						} else {
							// A file already missing from disk counts as deleted without any
							// broadcast; the entry is only marked unavailable and READY.
							cache.setAvailable(uri, false);
							cache.setStatus(uri, CacheState.READY);
						}
					}
				} else {
					enabled = false;
				}
			} else {
				enabled = false;
			}
		} else {
			enabled = false;
		}
		return enabled;
	}
	
	/**
	 * Uses the same ERROR action as broadcastError but fills FILE with the URI, so receivers can
	 * tell a deletion failure from a generic error.
	 */
	protected void broadcastDeletionError(String fromUri, String error) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	protected void broadcastFileDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends ERROR with a message and an empty FILE; it is used for downloader errors that carry
	 * text.
	 */
	protected void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction("com.pelririx.ostspidermansongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.pelririx.ostspidermansongs.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * These CacheLoadTask methods forward to the current map. Once onDestroy has nulled it,
	 * getters return an empty string, CacheItem.empty(), false or NONE, and setters do nothing.
	 */
	@Override
	public final String getDirectory() {
		return null != cache ? cache.getDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String uri) {
		return null != cache ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final boolean contains(String uri) {
		return null != cache ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return null != cache ? cache.isCached(uri) : false;
	}

	@Override
	public final void setAvailable(String uri, boolean available) {
		if (null != cache) {
			cache.setAvailable(uri, available);
		}
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (null != cache) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final CacheState getStatus(String uri) {
		return null != cache ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if (null != cache) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setProgressStatus(String uri, int progress,
			CacheState status) {
		if (null != cache) {
			cache.setProgressStatus(uri, progress, status);
		}
	}
	
	@Override
	public final void setPath(String uri, String path) {
		if (null != cache) {
			cache.setPath(uri, path);
		}
	}
	
	@Override
	public final String getPath(String uri) {
		return null != cache ? cache.getPath(uri) : "";
	}
	
	@Override
	public final String getFileName(String uri) {
		return null != cache ? cache.getFileName(uri) : "";
	}
	
	@Override
	public final String createPath(String uri) {
		return null != cache ? cache.createPath(uri) : ""; 
	}

	/**
	 * Stores the observer in the service only; the map keeps the service's forwarding listener,
	 * which calls this one after each STATUS_CHANGE broadcast.
	 */
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Receivers are unregistered and in-flight state reset before the final save, so that save is
	 * not dropped as a duplicate, though its reply is no longer received here. Nothing is saved if
	 * no file was ever loaded, because cacheFileName is still empty.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Must run before cache is nulled, because saveCache needs the map to put into the intent.
		saveCache(cacheFileName);
		if (cache != null) {
			// Detaching the listener stops the map from calling back into the destroyed service.
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder holding this service, through which clients call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }


}
