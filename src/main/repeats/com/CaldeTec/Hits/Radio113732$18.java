/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio113732$18 implements Runnable {
	final Radio113732 radio;

	Radio113732$18(final Radio113732 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
