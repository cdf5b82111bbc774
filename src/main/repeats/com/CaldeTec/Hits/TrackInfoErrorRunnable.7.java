/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio263793 radio;

    TrackInfoErrorRunnable(Radio263793 radio)
    {
        this.radio = radio;
    }

    @Override public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
