/*
 * Runs as an Android service that owns the current AudioCacheMap and takes download, delete, save
 * and load commands through onStartCommand or the AudioCacheApi methods. The actual work is handed
 * to the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their
 * local broadcasts come back to four receivers, which update the map and re-broadcast under the
 * AudioCache actions. saverFilename and loaderFilename mark the single save and load in flight,
 * and pendingUrls and activeDownloads track started downloads and the foreground notification.
 * Comparing lastChangeMillis with lastSaveMillis decides whether a save is due, and the static
 * maps registry lets maps be shared by filename.
 */
package com.vallalor.nowmusicunited;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the current AudioCacheMap, starts downloads, loads and saves of cache maps,
// and re-broadcasts their results through the local broadcast manager.
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Raised by startForegroundNotification and lowered when a counted download ends, never going
	 * below zero. For example, two started downloads give 2; the first DOWNLOADED gives 1 and the
	 * notification stays; the second gives 0, which saves if changed and calls
	 * stopForeground(true).
	 */
	private int activeDownloads;		// used to track when to show/hide the download service notification

	/**
	 * Dispatches on the action string. Each branch only starts asynchronous work, and results come
	 * back later through the registered receivers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		if (action.equals("com.vallalor.nowmusicunited.AudioCache.action.START")) {
			// Nothing to do beyond starting the service
		}

		// Save changes to an AudioCacheMap file
		else if (action.equals("com.vallalor.nowmusicunited.AudioCache.action.SAVE_CACHE")) {

			// A missing or empty FILENAME falls back to currentFilename. If both are empty, the
			// value stays empty and startSave ignores it.
			String cacheFilename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
			if (cacheFilename == null || cacheFilename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					cacheFilename = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
			// the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(cacheFilename);
			}
		}

		// Load contents of an AudioCacheMap file
		else if (action.equals("com.vallalor.nowmusicunited.AudioCache.action.LOAD_CACHE")) {

			// Uses the same fallback as SAVE_CACHE. startLoad ignores an empty name and a name
			// whose load is already running.
			String cacheFilename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
			if (cacheFilename == null || cacheFilename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					cacheFilename = currentFilename;
				}
			}
			startLoad(cacheFilename);
		}

		else if (action.equals("com.vallalor.nowmusicunited.AudioCache.action.SET_ITEM")) {
			// Not handled
		}

		else if (action.equals("com.vallalor.nowmusicunited.AudioCache.action.DOWNLOAD")) {

			// Absent boolean extras read as false. The boolean returned by startDownload, which is
			// false when offline or given an empty URI, is dropped here.
			String queueUrl = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FROM_URI");
			boolean autoPlay = intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.vallalor.nowmusicunited.extra.AUTOPLAY_INTENT");
			boolean overWriteFile = intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.OVERWRITE", false);
			startDownload(queueUrl, overWriteFile, autoPlay, autoPlayIntent);
		}
		// Remove the downloaded copy of a file from storage
		else if (action.equals("com.vallalor.nowmusicunited.AudioCache.action.DELETE")) {

			String queueUrl = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FROM_URI");
			deleteDownload(queueUrl);
		}

		// START_NOT_STICKY tells the system not to recreate the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}

	// maps kept in memory, keyed by cache filename
	private static Map<String, AudioCacheMap> maps = null;

	/**
	 * Value passed as the first constructor argument to every AudioCacheMap this class creates.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// The broadcast manager must be set before any receiver is registered, and all broadcast
		// helpers use it, so no broadcast can be sent before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. The id "audio_cache" must match
		// the one used by notificationBuilder(). Low importance, with no badge, lights or
		// vibration, keeps download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the field-initialised map only if it is null or the EMPTY sentinel. Attaching
		// mapStatusListener makes every status change mark the map unsaved and broadcast
		// STATUS_CHANGE.
		if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
			audioCacheMap = new AudioCacheMap(defaultCapacity(), mapDeleteListener);
		}
		audioCacheMap.statusListener = mapStatusListener;

		// Each receiver is created and registered only while its field is null, and onDestroy
		// nulls the fields again, so a receiver is never registered twice.
		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.vallalor.nowmusicunited.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.vallalor.nowmusicunited.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.vallalor.nowmusicunited.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.vallalor.nowmusicunited.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.vallalor.nowmusicunited.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.vallalor.nowmusicunited.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.vallalor.nowmusicunited.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.vallalor.nowmusicunited.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// An empty saverFilename means no save is in flight. startSave compares requests
				// against it.
				saverFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// An empty loaderFilename means no load is in flight. startLoad compares requests
				// against it.
				loaderFilename = "";
			}
		}

		// Receives the results for downloads that FileDownloaderReceiver handed to
		// AudioCacheUpdater because they belonged to another cache map.
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.vallalor.nowmusicunited.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.vallalor.nowmusicunited.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.vallalor.nowmusicunited.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	@Override
	public void onDestroy() {

		// Receivers are removed before saveIfChanged. The AudioCacheSaver started there therefore
		// reports to no receiver of this instance, and lastSaveMillis is not updated by it.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Detaches the listeners because the map may still sit in the static registry and must not
		// call back into the destroyed service.
		if (audioCacheMap != null) {
			audioCacheMap.statusListener = null;
			audioCacheMap.deleteListener = null;
		}
		audioCacheMap = null;
		super.onDestroy();
	}

	private void startForegroundNotification(Notification notification) {
		// Each call counts one more download and re-posts the same notification id, keeping the
		// service in the foreground.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves only under currentFilename. startSave ignores an empty name or one whose save is
	 * already running.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFilename, audioCacheMap);
		}
	}

	/**
	 * Empty until setCurrentFile runs. It is the fallback target for SAVE_CACHE and LOAD_CACHE,
	 * and it tags each started download as AUDIO_CACHE_FILENAME.
	 */
	String currentFilename = "";
	/**
	 * File of the save in flight, or empty. Saver results for any other filename are ignored.
	 */
	private String saverFilename;
	/**
	 * File of the load in flight, or empty. CANCELLED, FILE_NOT_FOUND and ERROR results for other
	 * names are ignored.
	 */
	private String loaderFilename;
	private String queuedFilename = "";			// load to start once the running save has finished

	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Called by an AudioCacheMap when it removes an entry. Success sends DELETED with the URL and
	 * path; failure sends ERROR with a localised message naming the path.
	 */
	private AudioCacheMap.RemoveListener mapDeleteListener = new AudioCacheMap.RemoveListener() {
		@Override
		public void onRemoved(String url, String path, boolean success) {
			if (success) {
				broadcastDeleted(url, path);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created at construction so the service has a map before onCreate, which only replaces it
	 * when null or EMPTY.
	 */
	AudioCacheMap audioCacheMap = new AudioCacheMap(defaultCapacity(), mapDeleteListener);					// current map
	/**
	 * Optional extra observer that mapStatusListener notifies after its own work.
	 */
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Set when a SAVED broadcast for the pending save arrives. hasUnsavedChanges compares it with
	 * lastChangeMillis.
	 */
	private long lastSaveMillis;
	/**
	 * Set on every status change, every load and every merge, so a later saveIfChanged writes the
	 * map.
	 */
	private long lastChangeMillis;

	/**
	 * Sent for completed downloads of both the current map and other maps, carrying the source URI
	 * and the local path.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent instead of downloading when the entry exists and its file is still on disk.
	 */
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.vallalor.nowmusicunited.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.vallalor.nowmusicunited.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic error carrying an empty FILE and no message. Listeners can tell it apart from
	 * broadcastErrorMessage by the missing ERROR_MESSAGE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.vallalor.nowmusicunited.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Acts only on results whose filename equals saverFilename. All three outcomes clear
	 * saverFilename and start any queued load. Only SAVED moves lastSaveMillis, so a cancelled or
	 * failed save leaves the changes counted as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.vallalor.nowmusicunited.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
				if (filename != null && filename.equals(saverFilename)) {
					// Receipt time is used as the save time. Any change stamped before this
					// instant counts as saved.
					lastSaveMillis = System.currentTimeMillis();
					broadcastSaved(filename);
					saverFilename = "";

					// There's a queued load, so start it
					if (queuedFilename != null && queuedFilename.length() > 0) {
						// startLoad clears queuedFilename itself when the names match. The
						// explicit reset also covers a load that startLoad refused because the
						// same file was already loading.
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.vallalor.nowmusicunited.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
				if (filename != null && filename.equals(saverFilename)) {
					broadcastCancelled(filename);
					saverFilename = "";

					// There's a queued load, so start it
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.vallalor.nowmusicunited.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
				if (filename != null && filename.equals(saverFilename)) {
					broadcastError();
					saverFilename = "";

					// There's a queued load, so start it
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED covers two cases, a merge-and-delete of another map file and a normal load of the
	 * current file. The remaining actions report failures only for the load in flight.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {			// merge the loaded map into the current one and drop its file
						// A merge needs a file other than the current one. If no map is registered
						// under that name, nothing changes and no LOADED broadcast is sent.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap bkpmap = findMap(filename);
							if (bkpmap != null) {

								if (bkpmap != null) {
									bkpmap.deleteListener = mapDeleteListener;
									bkpmap.statusListener = mapStatusListener;
									if (bkpmap != audioCacheMap && audioCacheMap != null) {
										// The entries of the current map are merged into the
										// loaded map. The loaded map then becomes current and is
										// registered under currentFilename, which registerMap
										// ignores while currentFilename is empty.
										bkpmap.mergeFrom(audioCacheMap);
									}
									audioCacheMap = bkpmap;
									registerMap(currentFilename, audioCacheMap);
								}

								// Remove the original file
								File backupFile = getFileStreamPath(filename);
								String oldPath = backupFile.getAbsolutePath();
								if (backupFile.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
										@Override
										public void onDeleted(boolean success) {
											// The result is ignored
										}
									});
									deleter.execute(oldPath);
								}

								// Remember that this file has been merged away
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && maps != null) {
									maps.remove(filename);
								}
								// Marking a change makes the next saveIfChanged write the merged
								// map under currentFilename.
								lastChangeMillis = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					// Normal load cases
					else if (filename.equals(currentFilename)) {
						// Passing true merges the previous current map into the registered one
						// when they differ, so entries created while loading are kept.
						setCurrentFile(filename, true);
						// remove this filename from the queued filename
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(filename);
						loaderFilename = "";
					}
				}
			}
			else if ("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
				if (filename != null && filename.equals(loaderFilename)) {
					broadcastCancelled(filename);
					loaderFilename = "";
				}
			}
			else if ("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loaderFilename)) {
						broadcastError();
						loaderFilename = "";
					}
				}
			}
			else if ("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.MERGE_AND_DELETE", false);
				// Errors of merge loads are not reported to listeners.
				if (!mergeAndDelete && filename != null && filename.equals(loaderFilename)) {
					broadcastError();
					loaderFilename = "";
				}
			}
		}
	}

	/**
	 * Results of AudioCacheUpdater are keyed by KEY. SAVED always broadcasts DOWNLOADED, but only
	 * a key still pending lowers activeDownloads. CANCELLED and ERROR change state only for
	 * pending keys and broadcast nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.vallalor.nowmusicunited.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.vallalor.nowmusicunited.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.vallalor.nowmusicunited.extra.PATH");

					// Autoplay the media, if the AutoplayIntent was passed in
					boolean autoplay = intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.AUTOPLAY", false);
					if (autoplay) {
						// A CanceledException from the play intent is swallowed, so a stale
						// PendingIntent never stops the download bookkeeping.
						PendingIntent playIntent = intent.getParcelableExtra("com.vallalor.nowmusicunited.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// The pending key is removed before the count drops, and the set is set to
					// null when it empties, which the rest of the class expects.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(key, path);

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.vallalor.nowmusicunited.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.vallalor.nowmusicunited.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.vallalor.nowmusicunited.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.vallalor.nowmusicunited.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Built lazily by notificationBuilder() and shared by the start notification and the progress
	 * updates.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Handles FileDownloader results. A broadcast is applied to the current map only if its
	 * download was started for currentFilename, or if the current map already marks the URL
	 * downloaded. Otherwise DOWNLOADED is passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Cache map file the download was started for
			String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentMap = filename != null && filename.equals(currentFilename);

			if ("com.vallalor.nowmusicunited.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String queueUrl = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FROM_URI");
				if (queueUrl != null && queueUrl.length() > 0 && (isCurrentMap || audioCacheMap.isDownloaded(queueUrl))) {

					String path = intent.getStringExtra("com.vallalor.nowmusicunited.extra.TO_PATH");
					audioCacheMap.setStatus(queueUrl, CacheItem.Status.DOWNLOADING);
					// Adding to the set is idempotent, so the pending entry already made by
					// startDownload is not duplicated.
					addPending(queueUrl);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.vallalor.nowmusicunited.extra.FROM_URI", queueUrl);
					downloadingIntent.putExtra("com.vallalor.nowmusicunited.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			// The actions are distinct, so this plain if still runs for at most one of the action
			// branches.
			if ("com.vallalor.nowmusicunited.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String queueUrl = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FROM_URI");
				if (queueUrl != null && queueUrl.length() > 0) {

					if (isCurrentMap || audioCacheMap.isDownloaded(queueUrl)) {
						String path = intent.getStringExtra("com.vallalor.nowmusicunited.extra.TO_PATH");
						// Setting the status fires mapStatusListener, which stamps
						// lastChangeMillis. The map is then saved once the active count reaches
						// zero.
						audioCacheMap.setFlag(queueUrl, true);
						audioCacheMap.setStatus(queueUrl, CacheItem.Status.DOWNLOADED);

						// Autoplay the media, if the AutoplayIntent was passed in
						boolean autoplay = intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent playIntent = intent.getParcelableExtra("com.vallalor.nowmusicunited.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}

						boolean isPending = isPending(queueUrl);

						// Downloads of the current map always count against the active downloads
						boolean updateDownloadedCount = isCurrentMap || isPending;

						if (isPending) {
							if (pendingUrls != null) {
								pendingUrls.remove(queueUrl);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
						}

						broadcastDownloaded(queueUrl, path);

						// For example, with activeDownloads at 1, a finished download of the
						// current map gives 0, so the map is saved if changed and the notification
						// is removed.
						if (updateDownloadedCount) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}

					// Downloads for another cache map are handed to the updater
					if (!isCurrentMap) {

						String path = intent.getStringExtra("com.vallalor.nowmusicunited.extra.TO_PATH");
						// The updater is started only with a non-empty map file, URL and path. It
						// gets all original extras, including any autoplay ones, plus the map
						// filename, KEY and PATH.
						if (filename != null && !filename.isEmpty() && queueUrl != null && !queueUrl.isEmpty() && path != null && !path.isEmpty()) {

							Intent updaterIntent = new Intent("com.vallalor.nowmusicunited.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.vallalor.nowmusicunited.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.vallalor.nowmusicunited.extra.KEY", queueUrl);
							updaterIntent.putExtra("com.vallalor.nowmusicunited.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}

					}
				}
			}
			else if ("com.vallalor.nowmusicunited.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String queueUrl = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FROM_URI");
				if (queueUrl != null && queueUrl.length() > 0 && (isCurrentMap || audioCacheMap.isDownloaded(queueUrl))) {

					long progress = intent.getLongExtra("com.vallalor.nowmusicunited.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.vallalor.nowmusicunited.extra.TOTAL_BYTES", 0L);

					// Show only the file name part of the target path
					String path = intent.getStringExtra("com.vallalor.nowmusicunited.extra.TO_PATH");
					// For example, "/music/a/song.mp3" gives "song.mp3", "a\\b.mp3" with no slash
					// gives "b.mp3", and a path with neither separator is shown whole.
					String displayName = "";
					if (path != null) {
						int pathIndex = path.lastIndexOf('/');
						if (pathIndex < 0) {
							pathIndex = path.lastIndexOf('\\');
						}
						if (pathIndex >= 0) {
							displayName = path.substring(pathIndex + 1);
						}
						else {
							displayName = path;
						}
					}

					// Byte counts are cast to int for setProgress as maximum and current value.
					// Posting under the foreground notification id replaces its content.
					Notification notification = notificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.vallalor.nowmusicunited.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String queueUrl = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FROM_URI");
				if (queueUrl != null && queueUrl.length() > 0 && (isCurrentMap || audioCacheMap.isDownloaded(queueUrl))) {

					audioCacheMap.setStatus(queueUrl, CacheItem.Status.CANCELLED);

					// Downloads of the current map lower the count even when their URL is no
					// longer in pendingUrls.
					boolean isPending = isCurrentMap || isPending(queueUrl);
					if (isPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(queueUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.vallalor.nowmusicunited.FileDownloader.broadcast.ERROR".equals(action)) {

				String queueUrl = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FROM_URI");
				if (queueUrl != null && queueUrl.length() > 0 && (isCurrentMap || audioCacheMap.isDownloaded(queueUrl))) {

					audioCacheMap.setStatus(queueUrl, CacheItem.Status.ERROR);
					// A non-empty downloader message is forwarded with the URL. Otherwise the
					// generic error without a message is sent.
					String errorString = intent.getStringExtra("com.vallalor.nowmusicunited.extra.ERROR_MESSAGE");
					if (errorString != null && errorString.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.vallalor.nowmusicunited.extra.ERROR_MESSAGE", errorString);
						errorIntent.putExtra("com.vallalor.nowmusicunited.extra.FILE", queueUrl);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}

					boolean isPending = isCurrentMap || isPending(queueUrl);
					if (isPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(queueUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.vallalor.nowmusicunited.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The registry is static, so every instance of the service sees it. It is created on first
	 * use, a null map removes the entry, and an empty filename is ignored, which keeps nulls out
	 * of the ConcurrentHashMap.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (maps == null) {
				maps = new ConcurrentHashMap<>();
			}
			if (maps != null) {
				if (map != null) {
					maps.put(filename, map);
				}
				else {
					maps.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap findMap(String filename) {
		// Returns null for an empty name, for an unused registry and for unknown names alike.
		return (filename != null && filename.length() > 0 && maps != null) ? maps.get(filename) : null;
	}

	/**
	 * If no map is registered for the file, a fresh empty one becomes current, is registered, and
	 * a load is started. Because currentFilename is set before the loader answers, the LOADED
	 * broadcast returns here and then finds the registered map.
	 */
	final void setCurrentFile(String filename, boolean addZombies) {

		AudioCacheMap map = findMap(filename);
		if (map == null) {
			audioCacheMap = new AudioCacheMap(defaultCapacity(), mapDeleteListener);
			audioCacheMap.statusListener = mapStatusListener;
			registerMap(filename, audioCacheMap);

			// Load the stored file; the results arrive asynchronously
			startLoad(filename);
		}
		else {
			// Start keeping track of this map as the current one
			map.deleteListener = mapDeleteListener;
			map.statusListener = mapStatusListener;

			// Carry over the entries of the previous current map
			if (addZombies && audioCacheMap != null && map != audioCacheMap) {
				map.mergeFrom(audioCacheMap);
			}

			audioCacheMap = map;
		}

		currentFilename = filename;

	}

	private void startSave(String filename, AudioCacheMap localMap) {
		// The intent carries only the filename, so the map is put into the static registry under
		// that name first. A request for a file already being saved is dropped. A save for a
		// different file replaces saverFilename, after which results of the earlier save are
		// ignored.
		if (filename != null && filename.length() > 0 && localMap != null && !filename.equals(saverFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(filename, localMap);
			intent.putExtra("com.vallalor.nowmusicunited.extra.FILENAME", filename);
			saverFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void saveCache(String filename) {
		startSave(filename, audioCacheMap);
	}


	private static void markNotFound(Context context, String filename) {
		// Stores "notfound_" plus the filename as true in the private "AudioCacheService"
		// preferences. apply() writes to disk asynchronously.
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	final void startLoad(String filename) {
		// The same file is not loaded twice at once. Starting a load also drops it from the queued
		// slot.
		if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.vallalor.nowmusicunited.extra.FILENAME", filename);
			loaderFilename = filename;
			startService(intent);
			// remove this filename from the queued filename
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * Null whenever empty. It is created by addPending, and every removal site resets it to null
	 * once the last URL is gone.
	 */
	private Set<String> pendingUrls;

	private void addPending(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	final boolean isPending(String key) {
		return pendingUrls != null && key != null && pendingUrls.contains(key);
	}

	private boolean hasUnsavedChanges() {
		// For example, a change at 1300 after a save at 1200 counts as unsaved, while a change at
		// 1000 does not.
		return lastChangeMillis > lastSaveMillis;
	}

	public final boolean download(String queueUrl) {
		// Starts a download without overwrite or autoplay.
		return startDownload(queueUrl, false, false, null);
	}

	private NotificationCompat.Builder notificationBuilder() {
		// Created once against the "audio_cache" channel. It is ongoing and alerts only once, so
		// repeated progress updates do not sound again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);

		}
		return notificationBuilder;
	}

	// Starts the FileDownloader for the given URI, unless it is already pending or already in the cache
	public final boolean startDownload(String queueUrl, boolean overWriteFile, boolean autoPlay, PendingIntent autoPlayIntent) {

		// A URL that is already pending reports success without a second download.
		if (isPending(queueUrl)) {
			return true;
		}

		if (audioCacheMap != null && queueUrl != null && queueUrl.length() > 0) {

			// Unless overWriteFile is set, an entry whose stored file still exists is marked READY
			// and announced as already cached. An entry whose file has vanished falls through and
			// is downloaded again.
			if (!overWriteFile && audioCacheMap.hasEntry(queueUrl)) {
				String currentPath = audioCacheMap.getFilePath(queueUrl);
				File file = new File(currentPath);
				if (file.exists()) {
					audioCacheMap.setStatus(queueUrl, CacheItem.Status.READY);
					broadcastAlreadyInCache(queueUrl, currentPath);
					return true;
				}
			}

			// When offline, nothing is changed or counted and false is returned.
			if (ConnectivityUtils.isConnected()) {

				// Raises the active-download count and shows the notification only for a download
				// that is started, since only its end lowers the count again.
				startForegroundNotification(notificationBuilder().setContentText("").build());
				audioCacheMap.setStatus(queueUrl, CacheItem.Status.QUEUED);
				// Creates the cache directory before the path is chosen. The mkdirs result is not
				// checked.
				new File(audioCacheMap.getDirectory()).mkdirs();
				String path = audioCacheMap.createFilePath(queueUrl);
				audioCacheMap.setFilePath(queueUrl, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.vallalor.nowmusicunited.extra.FROM_URI", queueUrl);
				intent.putExtra("com.vallalor.nowmusicunited.extra.TO_PATH", audioCacheMap.getFilePath(queueUrl));
				intent.putExtra("com.vallalor.nowmusicunited.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.vallalor.nowmusicunited.extra.AUTOPLAY", autoPlay);
				// Tags the download with the current file, which FileDownloaderReceiver later
				// compares with currentFilename.
				intent.putExtra("com.vallalor.nowmusicunited.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.vallalor.nowmusicunited.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.vallalor.nowmusicunited.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}

				intent.putExtra("com.vallalor.nowmusicunited.extra.OVERWRITE", false);

				// HTML responses are rejected by the downloader
				ArrayList<String> invalidMimeTypes = new ArrayList<>();
				invalidMimeTypes.add("text/html");

				intent.putStringArrayListExtra("com.vallalor.nowmusicunited.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

				startService(intent);
				// Marked pending only after the downloader service has been started.
				addPending(queueUrl);
				return true;
			}
		}
		return false;
	}


	public final boolean deleteDownload(String uriKey) {
		// Requires connectivity and an existing entry with a path. It returns true once deletion
		// is started or the flag is cleared, before the outcome of a background delete is known.
		if (audioCacheMap != null && uriKey != null && uriKey.length() > 0 && ConnectivityUtils.isConnected() && audioCacheMap.hasEntry(uriKey)) {
			String path = audioCacheMap.getFilePath(uriKey);
			if (path != null && path.length() > 0) {

				File file = new File(path);
				if (file.exists()) {
					// The background delete clears the flag and sets READY only on success;
					// failure broadcasts an error message naming the path.
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
						@Override
						public void onDeleted(boolean success) {
							if (success) {
								audioCacheMap.setFlag(uriKey, false);
								audioCacheMap.setStatus(uriKey, CacheItem.Status.READY);
								broadcastDeleted(uriKey, path);
							}
							else {
								broadcastErrorMessage(uriKey, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleter.execute(path);
				}
				else {
					// A file already missing on disk only clears the flag and resets the status,
					// with no DELETED broadcast from here.
					audioCacheMap.setFlag(uriKey, false);
					audioCacheMap.setStatus(uriKey, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final String getDirectory() {
		// After onDestroy sets the map to null, these accessors return "", false or
		// CacheItem.empty() instead of touching a map.
		return audioCacheMap != null ? audioCacheMap.getDirectory() : "";
	}

	public final CacheItem getItem(String key) {
		return audioCacheMap != null ? audioCacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isDownloaded(String key) {
		return audioCacheMap != null ? audioCacheMap.isDownloaded(key) : false;
	}

	public final boolean hasEntry(String key) {
		return audioCacheMap != null ? audioCacheMap.hasEntry(key) : false;
	}

	public final void setFlag(String key, boolean downloaded) {
		if (audioCacheMap != null) {
			audioCacheMap.setFlag(key, downloaded);
		}
	}

	public final void setProgress(String key, int progress) {
		if (audioCacheMap != null) {
			audioCacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.Status status) {
		if (audioCacheMap != null) {
			audioCacheMap.setStatus(key, status);
		}
	}

	public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
		if (audioCacheMap != null) {
			audioCacheMap.setProgressStatus(key, progress, status);
		}
	}

	public final String getPath(String key) {
		return audioCacheMap != null ? audioCacheMap.getFilePath(key) : "";
	}

	public final String getTempPath(String key) {
		return audioCacheMap != null ? audioCacheMap.getTempPath(key) : "";
	}

	/**
	 * Every status change of the current map stamps lastChangeMillis, broadcasts STATUS_CHANGE and
	 * then informs statusListener if one is set.
	 */
	private StatusListener mapStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {

			lastChangeMillis = System.currentTimeMillis();
			broadcastUpdate(key, status);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	void broadcastUpdate(String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.vallalor.nowmusicunited.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum constant name, so receivers must turn the string back
		// into CacheItem.Status.
		intent.putExtra("com.vallalor.nowmusicunited.extra.STATUS", status.name());
		intent.putExtra("com.vallalor.nowmusicunited.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
}
