/*
 * Runs against the activity to remove dialog 3 and show a long toast saying track info could not
 * be fetched.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio263795_ErrorRunnable implements Runnable {
	final Radio263795 radio;

	Radio263795_ErrorRunnable(Radio263795 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
