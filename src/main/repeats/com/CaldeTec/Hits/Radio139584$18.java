package com.CaldeTec.Hits;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast reporting track info was unavailable.
 */
final class Radio139584$18 implements Runnable {
	final Radio139584 radio;

	Radio139584$18(Radio139584 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
