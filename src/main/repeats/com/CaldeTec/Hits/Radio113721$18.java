/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast, the
 * literal 1 being Toast.LENGTH_LONG.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio113721$18
    implements Runnable
{

    final com.CaldeTec.Hits.Radio113721 this$0;

    Radio113721$18(final Radio113721 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
