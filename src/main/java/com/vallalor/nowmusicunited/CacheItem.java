/*
 * A plain mutable record with no locking of its own; AudioCacheMap guards its entries and stores
 * the status by its enum name.
 */
package com.vallalor.nowmusicunited;

// One entry of an AudioCacheMap: where the file of a URL is kept, and how far its download is.
public class CacheItem {

	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String path = "";
	public boolean downloaded;
	public int progress;
	public Status status = Status.READY;

	// What a key without an entry gives
	public static CacheItem empty() {
		return new CacheItem();
	}
}
