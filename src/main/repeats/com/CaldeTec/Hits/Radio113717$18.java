/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio113717$18 implements Runnable {
    final Radio113717 radio;

    Radio113717$18(Radio113717 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
