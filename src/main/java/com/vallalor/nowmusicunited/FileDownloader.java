/*
 * Runs one download at a time on the IntentService worker thread. It broadcasts DOWNLOADING, then
 * PROGRESS while bytes arrive, then DOWNLOADED, CANCELLED or ERROR. onDestroy sets cancelled on
 * the main thread, and the copy loop checks it before each read, so stopping the service ends the
 * current download and deletes its partial file.
 */
package com.vallalor.nowmusicunited;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Fetches FROM_URI over HTTP into TO_PATH, writing AudioCacheMap's temp path until it is complete.
// Each broadcast carries the extras the download was started with, for AudioCacheService's
// FileDownloaderReceiver and, through it, AudioCacheUpdater.
public class FileDownloader extends IntentService {

	private volatile boolean cancelled;		// set when the service is stopped during a download
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String fromUri = intent.getStringExtra("com.vallalor.nowmusicunited.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.vallalor.nowmusicunited.extra.TO_PATH");
		// Entries are compared with the lower-cased type stripped of its parameters, so they must
		// be bare lower-case types.
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.vallalor.nowmusicunited.extra.UNACCEPTABLE_MIME_TYPES");
		File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.vallalor.nowmusicunited.extra.ACCEPT_HEADER"));
			int responseCode = connection.getResponseCode();
			// Only 200 is accepted; a 206 or a 304, for example, ends in ERROR.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + ": " + fromUri);
			}
			String type = connection.getContentType();
			// Example: a Content-Type of Text/HTML; charset=utf-8 is compared as text/html.
			if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type + ": " + fromUri);
			}

			// getContentLength gives -1 when the length is unknown, and that -1 is passed on as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long bytes = 0;
			// Starting at 0 makes the first chunk send a report at once.
			long lastProgressMillis = 0;
			// Both streams close before the rename below, and FileOutputStream replaces any temp
			// file left from an earlier attempt.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[8192];
				for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					bytes += count;
					// At most two progress reports a second
					if (System.currentTimeMillis() - lastProgressMillis >= 500) {
						lastProgressMillis = System.currentTimeMillis();
						Intent progress = result(intent, "PROGRESS");
						progress.putExtra("com.vallalor.nowmusicunited.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.vallalor.nowmusicunited.extra.TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(progress);
					}
				}
			}

			if (cancelled) {
				tempFile.delete();
				broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
			}
			else if (tempFile.renameTo(new File(toPath))) {
				// The target path is written only by the rename just done, after the read loop has
				// ended without cancellation.
				broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
			}
			else {
				throw new IOException("Unable to write " + toPath);
			}
		}
		catch (IOException e) {
			// The temp file may not exist yet, for example after an HTTP error; delete then just
			// returns false.
			tempFile.delete();
			Intent error = result(intent, "ERROR");
			error.putExtra("com.vallalor.nowmusicunited.extra.ERROR_MESSAGE", e.getMessage());
			broadcastManager.sendBroadcast(error);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent result(Intent startIntent, String broadcast) {
		// Copying the start intent's extras lets receivers match each broadcast to its FROM_URI
		// and TO_PATH.
		Intent intent = new Intent("com.vallalor.nowmusicunited.FileDownloader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(startIntent);
		return intent;
	}
}
