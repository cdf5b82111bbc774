/*
 * When run, removes dialog 3 from the stored radio object and shows a long toast saying track info
 * could not be fetched.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
    final Radio113724 radio;

    NoTrackInfoRunnable(Radio113724 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
