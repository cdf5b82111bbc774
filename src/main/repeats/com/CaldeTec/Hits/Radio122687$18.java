/*
 * Runnable that closes dialog 3 on Radio122687 and shows a toast with the unable_to_get_track_info
 * message.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   final Radio122687 outer;

   TrackInfoErrorRunnable(Radio122687 outerIn)
   {
      outer = outerIn;
   }

@Override
public final void run()
{
  outer.removeDialog(3);
  Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
}
}
