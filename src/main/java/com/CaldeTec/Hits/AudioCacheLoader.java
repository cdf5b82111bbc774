package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheLoader extends IntentService
{
	public static final String ACTION_CANCEL = "com.CaldeTec.Hits.AudioCacheLoader.action.CANCEL";
	public static final String BROADCAST_LOADED = "com.CaldeTec.Hits.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.CaldeTec.Hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.CaldeTec.Hits.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.CaldeTec.Hits.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
