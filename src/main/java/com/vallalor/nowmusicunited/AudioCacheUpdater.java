/*
 * When AudioCacheService has a map registered for the file, the change is made to that map, so it
 * shows in memory too. Otherwise the file is read into a map that is changed and written back but
 * not registered. The outcome is broadcast locally as SAVED, ERROR or CANCELLED.
 */
package com.vallalor.nowmusicunited;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME (the registered
// map, else the one in the file) and writes the file. Its broadcasts carry the extras it got,
// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
public class AudioCacheUpdater extends CacheFileService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.vallalor.nowmusicunited.extra.KEY");
		String result = "CANCELLED";
		if (!stopped) {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.findMap(filename);
				if (map == null) {
					// A missing file throws FileNotFoundException here, and the catch below turns
					// it into ERROR.
					map = AudioCacheMap.readFrom(file);
				}
				map.setFilePath(key, intent.getStringExtra("com.vallalor.nowmusicunited.extra.PATH"));
				map.setFlag(key, true);
				// The map's statusListener, if there is one, is called only when the entry was not
				// already DOWNLOADED.
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.writeTo(file);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		Intent broadcastIntent = new Intent("com.vallalor.nowmusicunited.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
