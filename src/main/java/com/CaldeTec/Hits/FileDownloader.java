/*
 * An IntentService that downloads one URL per queued intent into a file or directory, holding a
 * full Wi-Fi lock meanwhile and reporting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED
 * events as local broadcasts that carry the starting intent's extras. onHandleIntent runs on the
 * worker thread and calls downloadFile, which creates a ProgressReporter that NetworkUtils uses
 * during the transfer. Cancel intents are acted on in onStartCommand on the main thread, which
 * sets the cancelled and aborted flags; onProgress hands the aborted flag back to NetworkUtils.
 * fromUri and timestamp record the current task so a cancel intent can be matched against it.
 */
package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.LocalBroadcaster;
import unnamed.NetworkUtils;

public class FileDownloader
		extends IntentService
{
	/**
	 * Replaced on each download; onStartCommand and onDestroy set its aborted flag from the main
	 * thread.
	 */
	ProgressReporter reporter;
	LocalBroadcaster broadcastManager;
	/**
	 * Written on the main thread and read on the worker thread after downloadFile returns, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Set by onHandleIntent so onStartCommand can tell whether a cancel intent targets the running
	 * task.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/** Downloads a file unless it already exists on the device and may not be replaced.
	 * @param fromUri Url to retrieve it from.
	 * @param toPath The output location for the file. If this is a directory path, then a filename will be auto-computed.
	 * @param acceptHeader The optional Accept header.
	 * @param unacceptedMimeTypes A collection of MIME types that are undesired.
	 * @param discard Set to true to replace existing file.
	 * @param sourceIntent Intent whose extras are copied into each broadcast.
	 * @return The File instance or null if an error occurs.
	 */
	private File downloadFile(final String fromUri, String toPath, String acceptHeader, Collection<String> unacceptedMimeTypes, boolean discard, Intent sourceIntent)
	{
		File ret = null;

		if (fromUri != null && toPath != null)  //Prevent null pointer exceptions.
		{
			File file = new File(toPath);

			if (file.isDirectory())  //Check if output location is a directory.
			{
				// With no content disposition or MIME type, the name comes from the URL alone,
				// e.g. ".../files/report.pdf" gives "report.pdf".
				String filename = URLUtil.guessFileName(fromUri, null, null);  //Auto-generate a filename from the Url.

				if (filename != null)
					file = new File(file, filename);
				else
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			// With OVERWRITE false and the file present, the else branch returns it unchanged and
			// onHandleIntent still broadcasts DOWNLOADED.
			if (discard || !file.exists())  //Download unless an existing file should be kept.
			{
				WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Builder-FileDownloader");

				try
				{
					if (lock != null)
					{
						// Not reference counted, so the single release in finally fully frees the
						// lock.
						lock.setReferenceCounted(false);

						try
						{
							lock.acquire();
						}
						catch (UnsupportedOperationException ex)
						{
							// A failed acquire is only logged; the download continues without the
							// lock.
							ex.printStackTrace();
						}
					}

					broadcastDownloading(fromUri, file.getAbsolutePath(), sourceIntent);
					// The copy gives the reporter's progress broadcasts their own Intent instance.
					reporter = new ProgressReporter(fromUri, new Intent(sourceIntent));

					if (fromUri == null)
						throw (new IllegalArgumentException("spec cannot be null"));

					HttpURLConnection conn = NetworkUtils.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);

					if (conn != null)
					{
						if (unacceptedMimeTypes != null && NetworkUtils.hasContentTypeIn(conn, unacceptedMimeTypes))
						{
							conn.disconnect();
							// FileNotFoundException is an IOException, so the catch below
							// broadcasts ERROR with this message and ret stays null.
							throw (new FileNotFoundException("Unacceptable content-type."));
						}

						NetworkUtils.downloadToFile(conn, file, reporter);
					}

					ret = file;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					// ret stays null, so onHandleIntent sends no DOWNLOADED event.
					broadcastError(fromUri, ex.getMessage(), sourceIntent);
				}
				finally
				{
					// isHeld guards the case where acquire threw and nothing was taken.
					if (lock != null && lock.isHeld())
						lock.release();
				}
			}
			else
				ret = file;
		}

		return (ret);
	}

	/**
	 * Each broadcast builder copies the source extras first and puts FROM_URI afterwards, so
	 * FROM_URI wins over a same-named source extra.
	 */
	private void broadcastCancelled(final String fromUri, Intent sourceIntent)
	{
		Intent messageIntent = new Intent();

		messageIntent.setAction(FileDownloader.class.getName() + ".broadcast.CANCELLED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (sourceIntent != null)
			messageIntent.putExtras(sourceIntent.getExtras());

		messageIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastDownloading(final String fromUri, final String toPath, Intent sourceIntent)
	{
		Intent messageIntent = new Intent();

		messageIntent.setAction(FileDownloader.class.getName() + ".broadcast.DOWNLOADING");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (sourceIntent != null)
			messageIntent.putExtras(sourceIntent.getExtras());

		messageIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", fromUri);
		messageIntent.putExtra("com.CaldeTec.Hits.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastError(final String fromUri, String message, Intent sourceIntent)
	{
		Intent messageIntent = new Intent();

		messageIntent.setAction(FileDownloader.class.getName() + ".broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (sourceIntent != null)
			messageIntent.putExtras(sourceIntent.getExtras());

		messageIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", fromUri);
		messageIntent.putExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(messageIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Also stops a transfer still running when the service is torn down, for example after
		// stopSelf in onStartCommand.
		cancelled = true;  //Monitored later to determine if it was cancelled.
		if (reporter != null)
			reporter.aborted = true;  //Stop file downloader.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// super.onStartCommand queues cancel intents too; they were already handled in
		// onStartCommand, so they are dropped here.
		if ((FileDownloader.class.getName() + ".action.CANCEL").equals(intent.getAction()))
			return;

		fromUri = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.CaldeTec.Hits.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.CaldeTec.Hits.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.CaldeTec.Hits.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptedMimeTypes = intent.getStringArrayListExtra("com.CaldeTec.Hits.extra.UNACCEPTABLE_MIME_TYPES");
		// OVERWRITE defaults to true, so an intent without it always re-downloads.
		boolean discard = intent.getBooleanExtra("com.CaldeTec.Hits.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null)  //Prevent null pointer exceptions.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		else
		{
			File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptedMimeTypes, discard, intent);

			// Cancellation takes precedence: a cancelled download never reports DOWNLOADED.
			if (cancelled)  //Send cancelled event.
				broadcastCancelled(fromUri, intent);
			else if (outFile != null)
				broadcastComplete(fromUri, outFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (action != null && action.equals(FileDownloader.class.getName() + ".action.CANCEL"))
			{
				String cancelFromUri = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.CaldeTec.Hits.extra.TIMESTAMP", 0);
				// Example: task timestamp 1000, cancel timestamp 900 is ignored, while 1200 or 0
				// cancels it.
				boolean isValid = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);  //Only clear if canceling intent was not created before current download task. Timestamps are zero when not passed.

				// A null FROM_URI cancels whatever is running; an empty string never matches.
				if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && isValid))
				{
					cancelled = true;  //Monitored later to determine if it was cancelled.

					if (reporter != null)
						reporter.aborted = true;

					broadcastCancelled(fromUri, intent);
					// stopSelf() with no start id ends the service, which runs onDestroy.
					stopSelf();  //Stop specific download.
				}
			}
		}

		// Every intent, including cancels, is still passed on to IntentService and queued for
		// onHandleIntent.
		return (super.onStartCommand(intent, flags, startId));
	}

	private void broadcastComplete(final String fromUri, String toPath, Intent sourceIntent)
	{
		Intent messageIntent = new Intent();

		messageIntent.setAction(FileDownloader.class.getName() + ".broadcast.DOWNLOADED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (sourceIntent != null)
			messageIntent.putExtras(sourceIntent.getExtras());

		messageIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", fromUri);
		messageIntent.putExtra("com.CaldeTec.Hits.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Listener handed to NetworkUtils.downloadToFile; it supplies the buffer size, receives the
	 * total length and reports progress.
	 */
	final class ProgressReporter
				implements NetworkUtils.ProgressListener
	{
		volatile boolean aborted;
		private long totalBytes;
		private String fromUri;
		private Intent sourceIntent;

		ProgressReporter(String fromUri, Intent sourceIntent)
		{
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// Five percent of the total, but at least 2 MiB: 100,000,000 bytes gives 5,000,000,
			// 10,000,000 gives 2,097,152, as does 0 before setTotalBytes.
			return (Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024));
		}

		@Override
		public final boolean onProgress(long bytesLoaded)
		{
			if (!aborted)
				broadcastProgress(fromUri, bytesLoaded, totalBytes, sourceIntent);

			// Returning true tells NetworkUtils the download was aborted; progress broadcasts stop
			// once aborted is set.
			return (aborted);
		}

		@Override
		public final void setTotalBytes(long bytes)
		{
			this.totalBytes = bytes;
		}

		private void broadcastProgress(final String fromUri, long progressBytes, long totalBytes, Intent sourceIntent)
		{
			Intent messageIntent = new Intent();

			messageIntent.setAction(FileDownloader.class.getName() + ".broadcast.PROGRESS");
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (sourceIntent != null)
				messageIntent.putExtras(sourceIntent.getExtras());

			messageIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", fromUri);
			messageIntent.putExtra("com.CaldeTec.Hits.extra.PROGRESS_BYTES", progressBytes);
			messageIntent.putExtra("com.CaldeTec.Hits.extra.TOTAL_BYTES", totalBytes);
			broadcastManager.sendBroadcast(messageIntent);
		}
	}
}
