/*
 * Runnable that removes dialog 3 from the radio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio241957$18 implements Runnable
{
    final Radio241957 radio;
    
    Radio241957$18(final Radio241957 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
