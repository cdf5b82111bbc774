/*
 * Runnable for a failed track-info lookup: it drops dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio113719 outer;

    TrackInfoErrorTask(Radio113719 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Close the loading dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
