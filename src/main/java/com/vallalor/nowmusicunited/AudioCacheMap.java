/*
 * Entries are CacheItems in an access-ordered LinkedHashMap, and every method touching them
 * synchronizes on this map. Setters create entries on demand through entry(), so setting a value
 * on a new key can evict the eldest entry. Status changes go to statusListener and evictions go to
 * deleteListener, both called with the lock held.
 */
package com.vallalor.nowmusicunited;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

// The downloads of one cache file, keyed by URL, least recently used first. Holding one entry more
// than its capacity drops the eldest and deletes its file. AudioCacheSaver, AudioCacheLoader and
// AudioCacheUpdater write and read it as a JSON array of its entries.
public class AudioCacheMap {

	public interface RemoveListener {
		void onRemoved(String url, String path, boolean success);
	}

	/**
	 * With capacity 0, any entry added is dropped again at once, because a size of 1 already
	 * exceeds the capacity.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// A download is written to its file path plus this, and renamed once it is complete
	static final String TEMP_SUFFIX = ".part";

	public AudioCacheApi.StatusListener statusListener;
	public RemoveListener deleteListener;

	private final int capacity;
	/**
	 * The true argument selects access order: get and put move a key to the tail. So isDownloaded,
	 * getItem and getFilePath count as use, while hasEntry's containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= capacity) {
				return false;
			}
			String path = eldest.getValue().path;
			File file = new File(path);
			// A file that is already missing counts as deleted, and the entry leaves the map
			// either way.
			boolean success = !file.exists() || file.delete();
			if (deleteListener != null) {
				deleteListener.onRemoved(eldest.getKey(), path, success);
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, RemoveListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	// The entry of a key, created when a value is first set on it
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A key with no entry gets a fresh CacheItem that is not stored, so changes to it never
		// reach the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public synchronized void setFilePath(String key, String path) {
		entry(key).path = path;
	}

	public synchronized String getTempPath(String key) {
		String path = getFilePath(key);
		// Example: a path ending in song.mp3 gives song.mp3.part, while a key without a path gives
		// an empty string, not a bare suffix.
		return path.length() > 0 ? path + TEMP_SUFFIX : "";
	}

	// Downloads go to the app's folder on external storage, which needs no Context to find
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.vallalor.nowmusicunited/files/audio").getAbsolutePath();
	}

	// A file in getDirectory() named after the URL's last segment, behind the URL's hash
	public String createFilePath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// Example: a URL ending in /my song.mp3 gives the hex of url.hashCode(), an underscore and
		// my_song.mp3; with no path segment the hex stands alone.
		name = Integer.toHexString(url.hashCode()) + (name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized void setFlag(String key, boolean downloaded) {
		entry(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = entry(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	// Copies in the other map's entries that this one lacks
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		// The copy is taken under the other map's lock, and that lock is released before this
		// map's lock is taken, so the two locks are never held together.
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : others.entrySet()) {
				// Keys already here keep their own values. Each new key is added in the other
				// map's order and may evict this map's eldest entry.
				if (!items.containsKey(e.getKey())) {
					CacheItem item = entry(e.getKey());
					item.path = e.getValue().path;
					item.downloaded = e.getValue().downloaded;
					item.progress = e.getValue().progress;
					item.status = e.getValue().status;
				}
			}
		}
	}

	public synchronized void writeTo(File file) throws IOException {
		// Entries are written least recently used first, so the puts in readFrom rebuild the same
		// order.
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				array.put(new JSONObject().put("url", e.getKey()).put("path", item.path).put("downloaded", item.downloaded)
					.put("progress", item.progress).put("status", item.status.name()));
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	// A missing file throws FileNotFoundException, content that isn't a map IOException
	public static AudioCacheMap readFrom(File file) throws IOException {
		// A missing file has length 0 here, and the FileInputStream then throws
		// FileNotFoundException.
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		// With no delete listener, a file listing more entries than the default capacity loses its
		// eldest entries, and deletes their files, while being read.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		try {
			JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = map.entry(json.getString("url"));
				item.path = json.getString("path");
				item.downloaded = json.getBoolean("downloaded");
				item.progress = json.getInt("progress");
				item.status = CacheItem.Status.valueOf(json.getString("status"));
			}
		}
		catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
