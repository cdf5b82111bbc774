/*
 * Cache items of audio URLs live in an access-ordered LinkedHashMap, so each get or put makes its
 * entry the most recent, and an insert past capacity drops the least recently used. Status setters
 * report to cacheStatusListener after leaving the lock, while evictions report to deleteListener
 * from inside it. File names come from createTempPath and are resolved against getDirectory when
 * relative. The whole map is saved as JSON to an app-private file with saveFile and read back into
 * a map with checkFile.
 */
package com.CaldeTec.Hits;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Cancelable;

/**
 * The cache items of downloaded audio, keyed by audio URL, bounded by an LRU capacity. Evicting a
 * downloaded item deletes its file. All access is synchronized on the map.
 */
public class AudioCacheMap
{
	/**
	 * Called during an eviction, while the map's lock is held, with the absolute path and whether
	 * the file is now gone.
	 */
	public interface Listener { void onDeleted(String key, String filename, boolean success); }

	/**
	 * Written into each saved file; checkFile does not read it.
	 */
	private static final int FILE_VERSION = 1;
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** Never written: its setters, merges and reads change nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	public Listener deleteListener;
	public unnamed.CacheCallback.Listener cacheStatusListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap()
	{
		// A default capacity of 1024 items.
		this(1024, null);
	}

	public AudioCacheMap(final int capacity, Listener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The true flag orders entries by access. With capacity 2: put a, put b, get a, put c
		// evicts b, the least recently used.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Runs after each insertion, so size() already counts the new entry.
				if (size() <= capacity)
					return false;
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/** Deletes the file of an evicted downloaded item and reports the result. */
	private void evict(String key, CacheItem item)
	{
		// Only items marked downloaded have a file to delete; others are dropped silently.
		if (!item.pinned)
			return;
		String path = resolve(item.fileName);
		if (path.length() <= 0)
			return;
		File file = new File(path);
		// A file that is already missing counts as a successful delete.
		boolean success = !file.exists() || file.delete();
		Listener listener = deleteListener;
		if (listener != null)
			listener.onDeleted(key, path, success);
	}

	/** The live item for key, created if absent; a detached item for EMPTY. */
	private CacheItem obtain(String key)
	{
		if (this == EMPTY)
			return new CacheItem();
		// Creating the entry is an insertion and can evict another item.
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setStatus(String key, CacheItem.Status s)
	{
		// The listener is called after the lock is released.
		synchronized (this)
		{
			obtain(key).status = s;
		}
		notifyStatus(key, s);
	}

	public void setState(String key, int requestId, CacheItem.Status s)
	{
		synchronized (this)
		{
			CacheItem item = obtain(key);
			item.requestId = requestId;
			item.status = s;
		}
		notifyStatus(key, s);
	}

	private void notifyStatus(String key, CacheItem.Status s)
	{
		unnamed.CacheCallback.Listener listener = cacheStatusListener;
		if (listener != null)
			listener.onStatusChanged(key, s);
	}

	/**
	 * null when the key has no item. The lookup also marks the item as recently used.
	 */
	public synchronized CacheItem.Status getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : null;
	}

	public synchronized boolean hasItem(String key)
	{
		// containsKey does not change the access order.
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		return items.get(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		// This flag is what isCached, evict and saveFile read.
		obtain(key).pinned = downloaded;
	}

	/**
	 * A file name for key inside getDirectory() that no file and no other item uses yet: a hash of
	 * the URL plus the extension of the file name the URL suggests.
	 */
	public synchronized String createTempPath(String key)
	{
		// A URL ending in song.mp3 suggests song.mp3, so the extension becomes .mp3, dot included.
		String guessed = URLUtil.guessFileName(key, null, null);
		String extension = "";
		int dot = guessed != null ? guessed.lastIndexOf('.') : -1;
		// The extension is kept only if it has 1 to 8 letters or digits; otherwise the name has
		// none.
		if (dot >= 0 && guessed.substring(dot + 1).matches("[A-Za-z0-9]{1,8}"))
			extension = guessed.substring(dot);
		String base = hash(key);
		String name = base + extension;
		// Taken names get a counter: base.mp3, then base-1.mp3, base-2.mp3, checked both on disk
		// and against other items.
		for (int i = 1; new File(getDirectory(), name).exists() || isUsed(name); i++)
			name = base + "-" + i + extension;
		return name;
	}

	private boolean isUsed(String fileName)
	{
		for (CacheItem item : items.values())
			if (fileName.equals(item.fileName))
				return true;
		return false;
	}

	private static String hash(String key)
	{
		try
		{
			// The first 10 digest bytes give a 20-character hex name. A null key is hashed as the
			// text "null".
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(key).getBytes(UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 10; i++)
				hex.append(String.format("%02x", digest[i]));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			return Integer.toHexString(String.valueOf(key).hashCode());
		}
	}

	public synchronized void setFilePath(String key, String path)
	{
		obtain(key).fileName = path;
	}

	public synchronized String getTempPath(String key)
	{
		CacheItem item = items.get(key);
		// Gives "" rather than null when there is no item or no file name.
		return item != null && item.fileName != null ? item.fileName : "";
	}

	/**
	 * The absolute path of a key's file; otherwise the argument is a file name, relative to
	 * getDirectory() or absolute. "" if unknown.
	 */
	public synchronized String getFilePath(String keyOrFileName)
	{
		if (keyOrFileName == null)
			return "";
		CacheItem item = items.get(keyOrFileName);
		if (item != null)
			return resolve(item.fileName);
		// Keys are URLs, so a URL with no item is not taken for a file name.
		if (keyOrFileName.contains("://"))
			return ""; //a URL that is not a key
		return resolve(keyOrFileName);
	}

	private String resolve(String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return "";
		File file = new File(fileName);
		// A relative name is joined to getDirectory(); an absolute one is kept.
		if (!file.isAbsolute())
			file = new File(getDirectory(), fileName);
		return file.getAbsolutePath();
	}

	/** The app-specific external directory of cached audio. */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
	}

	public synchronized void setPosition(String key, int positionMs)
	{
		obtain(key).position = positionMs;
	}

	/** Copies other's items in; other's items win on equal keys. */
	public void mergeFrom(AudioCacheMap other)
	{
		// The other map's items are copied under its own lock first, so the two maps' locks are
		// never held together.
		if (other == null || other == this || this == EMPTY)
			return;
		List<Map.Entry<String, CacheItem>> copies = other.snapshot();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : copies)
				items.put(entry.getKey(), entry.getValue());
		}
	}

	/** Copies of all items, least recently used first. */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot()
	{
		List<Map.Entry<String, CacheItem>> copies = new ArrayList<>(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			// The copies keep later changes to one map from showing in the other or in a save in
			// progress.
			CacheItem copy = new CacheItem();
			copy.status = item.status;
			copy.pinned = item.pinned;
			copy.fileName = item.fileName;
			copy.position = item.position;
			copy.requestId = item.requestId;
			copies.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy));
		}
		return copies;
	}

	/**
	 * Writes the items to the app-private file, through "filename.tmp" so that a cancelled or
	 * failed save leaves the old file in place.
	 */
	public void saveFile(Context c, String filename, Cancelable signal) throws IOException
	{
		List<Map.Entry<String, CacheItem>> copies = snapshot();
		JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String, CacheItem> entry : copies)
			{
				// A cancel before the write leaves both files untouched.
				if (signal != null && signal.isCancelled())
					return;
				CacheItem item = entry.getValue();
				JSONObject json = new JSONObject();
				json.put("key", entry.getKey());
				// JSONObject.NULL keeps the key present, so checkFile can read it back as null.
				json.put("fileName", item.fileName != null ? item.fileName : JSONObject.NULL);
				json.put("pinned", item.pinned);
				// A null status is saved as NONE. The requestId is not saved.
				json.put("status", (item.status != null ? item.status : CacheItem.Status.NONE).name());
				json.put("position", item.position);
				array.put(json);
			}
			JSONObject root = new JSONObject();
			root.put("version", FILE_VERSION);
			root.put("items", array);
			String tempName = filename + ".tmp";
			OutputStream out = c.openFileOutput(tempName, Context.MODE_PRIVATE);
			try
			{
				out.write(root.toString().getBytes(UTF_8));
			}
			finally
			{
				out.close();
			}
			// A cancel that arrives during the write deletes the temporary file and keeps the old
			// one.
			if (signal != null && signal.isCancelled())
			{
				c.deleteFile(tempName);
				return;
			}
			// If the rename fails, an IOException is thrown and the temporary file stays.
			if (!c.getFileStreamPath(tempName).renameTo(c.getFileStreamPath(filename)))
				throw new IOException("Unable to replace " + filename);
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/** Reads the app-private file into this map; FileNotFoundException if it does not exist. */
	public void checkFile(Context c, String filename, Cancelable signal) throws IOException
	{
		// openFileInput throws FileNotFoundException when the file does not exist; the caller
		// relies on that.
		InputStream in = c.openFileInput(filename);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				// A cancel at any point returns with the map unchanged.
				if (signal != null && signal.isCancelled())
					return;
				data.write(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		try
		{
			// A missing "items" array or wrong field types raise JSONException, which becomes an
			// IOException.
			JSONArray array = new JSONObject(new String(data.toByteArray(), UTF_8)).getJSONArray("items");
			List<Map.Entry<String, CacheItem>> read = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++)
			{
				if (signal != null && signal.isCancelled())
					return;
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = json.isNull("fileName") ? null : json.getString("fileName");
				item.pinned = json.getBoolean("pinned");
				// An unknown status name throws IllegalArgumentException, which is reported the
				// same way.
				item.status = CacheItem.Status.valueOf(json.getString("status"));
				item.position = json.getInt("position");
				read.add(new AbstractMap.SimpleEntry<>(json.getString("key"), item));
			}
			if (this == EMPTY)
				return;
			synchronized (this)
			{
				// Entries are put in file order. saveFile writes the least recently used first, so
				// the last entry ends up most recent. Past capacity, the earliest ones read are
				// evicted, and their files are deleted.
				for (Map.Entry<String, CacheItem> entry : read)
					items.put(entry.getKey(), entry.getValue());
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Malformed cache file " + filename, e);
		}
	}
}
