/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. Each request
 * reads the named file into a map, hands it to AudioCacheService.registerMap, and ends with a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
package com.vallalor.nowmusicunited;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app's private file FILENAME into a new AudioCacheMap and registers it under that name
// (AudioCacheService.findMap). Its broadcasts carry FILENAME and MERGE_AND_DELETE as it got them.
public class AudioCacheLoader extends CacheFileService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FILENAME");
		// Stays CANCELLED when onDestroy has already set stopped, and then the file is never read.
		String result = "CANCELLED";
		if (!stopped) {
			try {
				AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
				result = "LOADED";
			}
			catch (FileNotFoundException e) {
				// A missing file is told apart from other read failures; this catch must stay
				// ahead of the IOException one, because FileNotFoundException is its subclass.
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		Intent broadcastIntent = new Intent("com.vallalor.nowmusicunited.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.vallalor.nowmusicunited.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.vallalor.nowmusicunited.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
