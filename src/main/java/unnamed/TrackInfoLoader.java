/*
 * Reads title, artist, album and year with a MediaMetadataRetriever on a background thread, taking
 * the string form of the first parameter as the source. It passes the TrackInfo, or null on any
 * failure, to the callback on the main thread. The retriever is released whether the read succeeds
 * or throws.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/** Reads the tags of a remote (http/https) or local audio file. */
public class TrackInfoLoader extends TrackInfoTask {
	private final TrackInfoCallback callback;

	public TrackInfoLoader(TrackInfoCallback cb) {
		this.callback = cb;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// A missing or null first parameter gives null without creating a retriever.
		String url = params.length > 0 && params[0] != null ? params[0].toString() : null;
		if (url == null) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String lower = url.toLowerCase(Locale.US);
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				// The scheme test is case-insensitive. HTTP(S) sources use the overload with a
				// header map, here empty, and any other string is treated as a local path.
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback != null) {
			callback.onTrackInfo((TrackInfo) result);
		}
	}

	/** The four tags of the retriever's source, "" for an absent one. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing left to free
		}
	}

	/**
	 * extractMetadata returns null for an absent key. Turning that into "" means readTags never
	 * sets a field to null.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
