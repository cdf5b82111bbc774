/*
 * Each load request runs on the IntentService's single worker thread. The request's FILENAME extra
 * names an app-private file, which a fresh AudioCacheMap reads with a CancelSignal kept in
 * loadSignal. A CANCEL command or onDestroy can trip that signal from the main thread while the
 * worker is still reading. Every non-null request ends in one local broadcast whose action tells
 * how the load ended.
 */
package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancelSignal;
import unnamed.LocalBroadcaster;

/**
 * Reads a saved cache map on the worker thread and registers it with AudioCacheService under its
 * filename before broadcasting LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public static final String ACTION_CANCEL = "com.CaldeTec.Hits.AudioCacheLoader.action.CANCEL";
	public static final String BROADCAST_LOADED = "com.CaldeTec.Hits.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.CaldeTec.Hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.CaldeTec.Hits.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.CaldeTec.Hits.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Written by the worker and read on the main thread, hence volatile; null while no load is
	 * running.
	 */
	private volatile CancelSignal loadSignal;

	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Acted on here, on the main thread, because the worker is busy with the load to cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			CancelSignal signal = loadSignal;
			if (signal != null)
				signal.cancel();
			// The CANCEL intent is answered here and never queued for onHandleIntent.
			stopSelf();
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		CancelSignal signal = loadSignal;
		if (signal != null)
			signal.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
		String result;
		// A missing or empty filename reports ERROR without opening any file.
		if (filename == null || filename.length() <= 0)
			result = BROADCAST_ERROR;
		else
		{
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			CancelSignal signal = new CancelSignal();
			loadSignal = signal;
			try
			{
				map.checkFile(this, filename, signal);
				// checkFile returns normally when cancelled, leaving the map unfilled, so the
				// signal must be checked before the map is registered.
				if (signal.isCancelled())
					result = BROADCAST_CANCELLED;
				else
				{
					AudioCacheService.registerCacheMap(filename, map);
					result = BROADCAST_LOADED;
				}
			}
			catch (FileNotFoundException e)
			{
				result = BROADCAST_FILE_NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = BROADCAST_ERROR;
			}
			finally
			{
				// Cleared in every outcome, so a later cancel finds no signal to trip.
				loadSignal = null;
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied, so a receiver can match the answer to its request, for
		// example by FILENAME.
		if (intent.getExtras() != null)
			broadcast.putExtras(intent.getExtras());
		LocalBroadcaster.getInstance(this).sendBroadcast(broadcast);
	}
}
