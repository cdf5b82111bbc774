package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import unnamed.LocalBroadcaster;
import unnamed.NetworkUtils;

// Copies an asset or downloads a remote file into the public Ringtones, Notifications or Alarms
// directory, registers it in the MediaStore and makes it the default sound of the requested type.

public class SetRingtoneService extends IntentService
{
	public static final String EXTRA_AUDIO_ITEM = "com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.CaldeTec.Hits.SetRingtoneService.ERROR";

	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try {
			setSound(item, folder, type);
			result = BROADCAST_RINGTONE_SET;
		}
		catch (IOException | RuntimeException e) {
			// reported as ERROR below
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcaster.getInstance(this).sendBroadcast(broadcast);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException
	{
		if (item == null || item.uri == null || item.uri.length() == 0)
			throw new IOException("no audio item");
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("cannot create " + directory);

		File file;
		if (item.isAsset()) {
			file = new File(directory, new File(item.uri).getName());
			InputStream in = getAssets().open(folder + "/" + item.uri);
			try {
				copy(in, file);
			}
			finally {
				in.close();
			}
		}
		else if (item.isDownloadable()) {
			file = new File(directory, URLUtil.guessFileName(item.uri, null, null));
			HttpURLConnection conn = NetworkUtils.openConnection(item.uri, "audio/*", null, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
			if (conn == null)
				throw new IOException("not an http URL: " + item.uri);
			try {
				NetworkUtils.downloadToFile(conn, file, new NetworkUtils.ProgressListener() {
					@Override
					public int getBufferSize() { return 64 * 1024; }

					@Override
					public boolean onProgress(long bytesLoaded) { return false; }

					@Override
					public void setTotalBytes(long bytes) { }
				});
			}
			catch (IOException e) {
				file.delete(); // no half-written sound
				throw e;
			}
		}
		else
			throw new IOException("a live stream cannot be a sound: " + item.uri);

		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if (item.artist != null && item.artist.length() > 0)
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A file set before under the same name is registered once, with the new flags.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri soundUri = getContentResolver().insert(contentUri, values);
		if (soundUri == null)
			throw new IOException("MediaStore refused " + path);
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
	}

	private static String getDirectoryType(int type)
	{
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			return Environment.DIRECTORY_NOTIFICATIONS;
		if (type == RingtoneManager.TYPE_ALARM)
			return Environment.DIRECTORY_ALARMS;
		return Environment.DIRECTORY_RINGTONES;
	}

	private static void copy(InputStream in, File file) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
		finally {
			out.close();
		}
	}
}
