/*
 * onDestroy raises stopped before the IntentService teardown. Each subclass checks the flag once
 * at the start of onHandleIntent, so work already past that check runs to its end.
 */
package com.vallalor.nowmusicunited;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

// What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each handles its intents on
// a worker thread and stops itself when they are done; work that finds it stopped ends CANCELLED.
abstract class CacheFileService extends IntentService {

	/**
	 * Volatile because onDestroy writes it on the main thread while the worker thread reads it.
	 */
	protected volatile boolean stopped;

	CacheFileService(String name) {
		super(name);
	}

	// A service started with startForegroundService must enter the foreground while it works
	protected final void startForeground() {
		startForeground(R.id.audio_cache_file_notification,
			new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
