/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Shoutcastradio_1586890089_7b2359c5b6$18 implements Runnable {
    final Shoutcastradio_1586890089_7b2359c5b6 outer;

    Shoutcastradio_1586890089_7b2359c5b6$18(Shoutcastradio_1586890089_7b2359c5b6 shoutcastradio_1586890089_7b2359c5b6) {
        this.outer = shoutcastradio_1586890089_7b2359c5b6;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
