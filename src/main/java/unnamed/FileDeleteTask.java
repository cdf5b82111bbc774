/*
 * Deletes the given paths on a background thread, then passes one boolean to the callback, if
 * there is one, on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; success = every file deleted or already gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that no longer exists counts as success. A failed delete makes the result
			// false, but the loop still tries every remaining path. With no paths, the result is
			// true.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
