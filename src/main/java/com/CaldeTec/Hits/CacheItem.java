package com.CaldeTec.Hits;

public class CacheItem
{
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public Status status = Status.NONE;
	/** A completed download (local copy) exists for this key. */
	public boolean pinned;
	/** Name relative to AudioCacheMap.getDirectory(), or an absolute path. */
	public String fileName;
	/** Saved playback position in ms. */
	public int position;
	public int requestId;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
