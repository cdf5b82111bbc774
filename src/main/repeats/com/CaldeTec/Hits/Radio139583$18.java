/*
 * Runnable that removes dialog 3 on the Radio139583 instance and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio139583$18 implements Runnable {
   final Radio139583 this$0;

   Radio139583$18(Radio139583 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
