/*
 * Each request is handled on the IntentService worker thread after onCreate has put the service in
 * the foreground. The map is looked up by name and written whole, and the outcome is broadcast
 * locally as SAVED, ERROR or CANCELLED.
 */
package com.vallalor.nowmusicunited;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the AudioCacheMap registered under FILENAME to the app's private file of that name.
// AudioCacheService starts it with startForegroundService and listens for its broadcasts.
public class AudioCacheSaver extends CacheFileService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate so that the service is in the foreground before any request is handled.
		startForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String result = "CANCELLED";
		if (!stopped) {
			// ERROR remains when no map is registered under the name or when the write fails.
			result = "ERROR";
			if (map != null) {
				try {
					map.writeTo(getFileStreamPath(filename));
					result = "SAVED";
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Intent broadcastIntent = new Intent("com.vallalor.nowmusicunited.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
