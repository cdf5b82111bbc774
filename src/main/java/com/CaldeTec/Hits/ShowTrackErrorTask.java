/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {

    ShowTrackErrorTask(final Radio122685 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio122685 owner;
}
