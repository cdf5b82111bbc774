/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio113710$18 implements Runnable {
	
	final Radio113710 radio;
	
	Radio113710$18(Radio113710 app) {
		this.radio = app;
	}
	
    @Override
    public final void run() {
    	this.radio.removeDialog(3);
    	Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
	
}
