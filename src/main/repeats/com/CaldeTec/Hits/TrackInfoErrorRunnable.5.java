/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio113729 outer;

	TrackInfoErrorRunnable(final Radio113729 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
