/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Shoutcastradio_1579046530_0139181201 activity;

    TrackInfoFailureRunnable(Shoutcastradio_1579046530_0139181201 activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {

        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
