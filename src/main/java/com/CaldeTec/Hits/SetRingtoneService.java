/*
 * Each intent runs on the IntentService worker thread. onHandleIntent reads the item, asset folder
 * and sound type, and setSound stages the audio in a cache temp file. setSound then passes that
 * file to insertAsMedia on Android 10 and later, or to insertAsFile before that, and sets the
 * returned content URI as the default for the type. Both insert paths reuse a MediaStore row that
 * findMedia locates before they insert a new one. One local broadcast reports the outcome:
 * RINGTONE_SET on success, ERROR on any IOException or RuntimeException.
 */
package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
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

	/**
	 * Used as both the connect and the read timeout of the download.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent sends no broadcast at all, unlike every other failure.
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as the error action and is switched only after setSound returns, so any caught
		// exception leaves ERROR.
		String result = BROADCAST_ERROR;
		try {
			setSound(item, folder, type);
			result = BROADCAST_RINGTONE_SET;
		}
		catch (IOException | RuntimeException e) {
			// reported as ERROR below
		}
		// The action string alone carries the outcome; the broadcast has no extras, only the
		// default category.
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcaster.getInstance(this).sendBroadcast(broadcast);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException
	{
		// A null or empty item is turned into an IOException, so it is reported through the same
		// ERROR broadcast.
		if (item == null || item.uri == null || item.uri.length() == 0)
			throw new IOException("no audio item");
		String name;
		// The name sets the MIME type and the MediaStore display name: an asset uri tones/bell.ogg
		// gives bell.ogg, and a URL ending in /a/b.mp3 gives b.mp3.
		if (item.isAsset())
			name = new File(item.uri).getName();
		else if (item.isDownloadable())
			name = URLUtil.guessFileName(item.uri, null, null);
		else
			throw new IOException("a live stream cannot be a sound: " + item.uri);

		// The audio is fetched completely before anything is registered.
		File temp = File.createTempFile("sound", null, getCacheDir());
		try {
			if (item.isAsset()) {
				// Assets are looked up under the folder, so uri tones/bell.ogg in folder sounds
				// opens sounds/tones/bell.ogg.
				InputStream in = getAssets().open(folder + "/" + item.uri);
				try {
					copy(in, temp);
				}
				finally {
					in.close();
				}
			}
			else
				download(item.uri, temp);

			// An unknown extension falls back to audio/mpeg, and a missing or empty title falls
			// back to the file name.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			if (item.artist != null && item.artist.length() > 0)
				values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			// For the three known types exactly one flag is true; any other type sets all three
			// false while the file still goes to Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// Both paths add their own columns to values before writing it.
			Uri soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? insertAsMedia(temp, name, getDirectoryType(type), values)
				: insertAsFile(temp, name, getDirectoryType(type), values);
			// Reached only once a row exists; an exception from either path skips it.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		}
		finally {
			// The temp copy is removed on success and on failure alike.
			temp.delete();
		}
	}

	/**
	 * Up to Android 9: the file goes into the public directory and its path is registered. A file
	 * set before under the same name keeps its entry, which gets the new flags.
	 */
	private Uri insertAsFile(File temp, String name, String directoryType, ContentValues values) throws IOException
	{
		// The directory is created on demand; failing to create it is reported at once as an
		// IOException.
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("cannot create " + directory);
		File file = new File(directory, name);
		// The public file is written before the lookup so its length can fill SIZE; an earlier
		// file with the same name is overwritten.
		InputStream in = new FileInputStream(temp);
		try {
			copy(in, file);
		}
		finally {
			in.close();
		}
		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// The match is on the absolute path, so setting a sound again under the same name updates
		// that row instead of adding a second one.
		Uri existing = findMedia(MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		if (existing != null) {
			getContentResolver().update(existing, values, null, null);
			return existing;
		}
		// DATA is put only for a new row; an update keeps the stored path.
		values.put(MediaStore.MediaColumns.DATA, path);
		return insert(values);
	}

	/**
	 * From Android 10 the MediaStore names the file itself: the entry is made first (pending, so
	 * hidden) in the public directory, then the audio is written to the file it names.
	 */
	private Uri insertAsMedia(File temp, String name, String directoryType, ContentValues values) throws IOException
	{
		// Environment directory names become the relative path, for example Ringtones/; the lookup
		// below needs this exact string.
		String relativePath = directoryType + "/";
		ContentResolver resolver = getContentResolver();
		// IS_PENDING 1 goes into both the update and the insert, and the final update clears it.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri soundUri = findMedia(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
			new String[] { relativePath, name });
		if (soundUri != null)
			resolver.update(soundUri, values, null, null);
		else {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
			soundUri = insert(values);
		}
		String path = null;
		// The row's DATA column gives the file path; with no path there is nowhere to write the
		// audio.
		Cursor cursor = resolver.query(soundUri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					path = cursor.getString(0);
			}
			finally {
				cursor.close();
			}
		}
		if (path == null)
			throw new IOException("no file for " + soundUri);
		File file = new File(path);
		// The mkdirs result is not checked; a missing directory shows up as a failed copy instead.
		file.getParentFile().mkdirs();
		InputStream in = new FileInputStream(temp);
		try {
			copy(in, file);
		}
		finally {
			in.close();
		}
		// A fresh values object, so only the pending flag and the size change in the last update.
		ContentValues done = new ContentValues();
		done.put(MediaStore.MediaColumns.IS_PENDING, 0);
		done.put(MediaStore.MediaColumns.SIZE, file.length());
		resolver.update(soundUri, done, null, null);
		return soundUri;
	}

	private Uri findMedia(String selection, String[] selectionArgs)
	{
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Only _ID is fetched, and the first matching row wins; a null cursor or an empty result
		// gives null.
		Cursor cursor = getContentResolver().query(contentUri, new String[] { BaseColumns._ID }, selection, selectionArgs, null);
		if (cursor == null)
			return null;
		try {
			// For example, id 42 becomes the Audio external content URI with /42 appended.
			return cursor.moveToFirst() ? ContentUris.withAppendedId(contentUri, cursor.getLong(0)) : null;
		}
		finally {
			cursor.close();
		}
	}

	private Uri insert(ContentValues values) throws IOException
	{
		// A null URI from the provider becomes an IOException and so an ERROR broadcast.
		Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (soundUri == null)
			throw new IOException("MediaStore refused " + values);
		return soundUri;
	}

	private static void download(String url, File file) throws IOException
	{
		HttpURLConnection conn = NetworkUtils.openConnection(url, "audio/*", null, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
		if (conn == null)
			throw new IOException("not an http URL: " + url);
		// The listener only sets a 64 KiB buffer; progress and total size are ignored.
		NetworkUtils.downloadToFile(conn, file, new NetworkUtils.ProgressListener() {
			@Override
			public int getBufferSize() { return 64 * 1024; }

			@Override
			public boolean onProgress(long bytesLoaded) { return false; }

			@Override
			public void setTotalBytes(long bytes) { }
		});
	}

	private static String getDirectoryType(int type)
	{
		// Any type other than notification or alarm, unknown values included, maps to Ringtones.
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			return Environment.DIRECTORY_NOTIFICATIONS;
		if (type == RingtoneManager.TYPE_ALARM)
			return Environment.DIRECTORY_ALARMS;
		return Environment.DIRECTORY_RINGTONES;
	}

	private static void copy(InputStream in, File file) throws IOException
	{
		// Creates or truncates the file; the output is closed here, and the caller closes the
		// input.
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		}
		finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 8 KiB chunks until read returns -1; neither stream is closed here.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}
}
