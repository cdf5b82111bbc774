/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio113733ToastRunnable implements Runnable {

    final Radio113733 radio;

    Radio113733ToastRunnable(final Radio113733 owner) {
        radio = owner;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
