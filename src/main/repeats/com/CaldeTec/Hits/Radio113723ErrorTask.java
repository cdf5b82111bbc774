/*
 * Runnable that removes dialog 3 of Radio113723 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio113723ErrorTask implements Runnable {
    final Radio113723 radio;

    Radio113723ErrorTask(Radio113723 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
