/*
 * Closes dialog 3 on the given radio and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

//----------------------------------------
// CLASS TrackInfoFailedRunnable
//----------------------------------------
final class TrackInfoFailedRunnable implements Runnable {

    final Radio113722 radio;
    
    TrackInfoFailedRunnable (Radio113722 instance) {
        this.radio = instance;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // The radio instance serves as the Toast's Context.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
