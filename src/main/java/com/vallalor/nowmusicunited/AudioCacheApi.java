/*
 * Declares the cache calls a bound client makes, each keyed by a URL string. The per-key getters
 * and setters have the same names and signatures as AudioCacheMap's, and StatusListener is the
 * callback type that map holds.
 */
package com.vallalor.nowmusicunited;

import android.app.PendingIntent;

// The cache calls that AudioCacheService offers to a client bound to it (see ServiceBinder).
public interface AudioCacheApi {

	interface StatusListener {
		/**
		 * AudioCacheMap.setStatus calls this only when the status really changes.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean download(String queueUrl);

	boolean startDownload(String queueUrl, boolean overWriteFile, boolean autoPlay, PendingIntent autoPlayIntent);

	boolean deleteDownload(String uriKey);

	String getDirectory();

	CacheItem getItem(String key);

	boolean isDownloaded(String key);

	boolean hasEntry(String key);

	void setFlag(String key, boolean downloaded);

	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.Status status);

	void setProgressStatus(String key, int progress, CacheItem.Status status);

	String getPath(String key);

	String getTempPath(String key);
}
