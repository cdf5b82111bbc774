/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio116745$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio116745$18(Radio116745 radio1)
    {
        radio = radio1;
    }

    final Radio116745 radio;
}
