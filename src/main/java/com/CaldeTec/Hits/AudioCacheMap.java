package com.CaldeTec.Hits;

import android.content.Context;

import java.io.IOException;

public class AudioCacheMap
{
	public interface Listener { void onDeleted(String key, String filename, boolean success); }

	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	public Listener deleteListener;
	public unnamed.CacheCallback.Listener cacheStatusListener;

	public AudioCacheMap() { }
	public AudioCacheMap(int capacity, Listener deleteListener) { }
	public void setStatus(String key, CacheItem.Status s) { throw new UnsupportedOperationException("TODO"); }
	public void setState(String key, int requestId, CacheItem.Status s) { throw new UnsupportedOperationException("TODO"); }
	public CacheItem.Status getStatus(String key) { throw new UnsupportedOperationException("TODO"); }
	public boolean hasItem(String key) { throw new UnsupportedOperationException("TODO"); }
	public CacheItem getItem(String key) { throw new UnsupportedOperationException("TODO"); }
	public boolean isCached(String key) { throw new UnsupportedOperationException("TODO"); }
	public void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException("TODO"); }
	public String createTempPath(String key) { throw new UnsupportedOperationException("TODO"); }
	public void setFilePath(String key, String path) { throw new UnsupportedOperationException("TODO"); }
	public String getTempPath(String key) { throw new UnsupportedOperationException("TODO"); }
	public String getFilePath(String keyOrFileName) { throw new UnsupportedOperationException("TODO"); }
	public String getDirectory() { throw new UnsupportedOperationException("TODO"); }
	public void setPosition(String key, int positionMs) { throw new UnsupportedOperationException("TODO"); }
	public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
	public void saveFile(Context c, String filename, unnamed.Cancelable signal) throws IOException { throw new UnsupportedOperationException("TODO"); }
	public void checkFile(Context c, String filename, unnamed.Cancelable signal) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
