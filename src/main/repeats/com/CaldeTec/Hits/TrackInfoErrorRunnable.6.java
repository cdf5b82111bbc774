/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Radio113731 Radio113731;

    TrackInfoErrorRunnable(Radio113731 act)
    {
        super();
        Radio113731 = act;
    }

    @Override
    public final void run()
    {
        Radio113731.removeDialog(3);
        Toast.makeText(Radio113731, R.string.unable_to_get_track_info, 1).show();
    }
}
