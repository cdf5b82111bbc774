/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained; Toast
 * needs a Looper thread, so this runs on the UI thread.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio113727 radio;

	TrackInfoErrorRunnable(Radio113727 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
