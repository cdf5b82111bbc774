/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio117450ToastRunnable implements Runnable {

    final Radio117450 radio;

    Radio117450ToastRunnable(Radio117450 owner) {
        radio = owner;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
            radio,
            R.string.unable_to_get_track_info, 1)
            .show();
    }

}
