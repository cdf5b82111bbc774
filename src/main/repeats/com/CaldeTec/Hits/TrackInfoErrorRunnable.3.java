/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio113718 activity;
	TrackInfoErrorRunnable(Radio113718 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
