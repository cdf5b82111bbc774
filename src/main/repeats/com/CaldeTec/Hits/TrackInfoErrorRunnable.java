/*
 * Closes dialog 3 on the Radio113711 activity and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private static final int DESCRIBE_TRACK_DIALOG = 3;

	@Override
	public final void run() {
		activity.removeDialog(DESCRIBE_TRACK_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Radio113711 activity;

	TrackInfoErrorRunnable(Radio113711 activity) {
		this.activity = activity;
	}

}
