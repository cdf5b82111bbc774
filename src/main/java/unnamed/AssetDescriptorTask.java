/*
 * Reads tags from an asset descriptor on the background thread and passes the TrackInfo, or null,
 * to the callback. The task owns the descriptor and closes it whether reading succeeds or fails.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an APK asset and closes its descriptor. */
public class AssetDescriptorTask extends TrackInfoTask {
	private final TrackInfoCallback callback;

	public AssetDescriptorTask(TrackInfoCallback cb) {
		this.callback = cb;
	}

	@Override
	protected Object doInBackground(Object... params) {
		AssetFileDescriptor fd = params.length > 0 ? (AssetFileDescriptor) params[0] : null;
		if (fd == null) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfoLoader.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			TrackInfoLoader.release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback != null) {
			callback.onTrackInfo((TrackInfo) result);
		}
	}
}
