package com.CaldeTec.Hits;

import android.widget.Toast;

/**
 * Runnable that closes the loading dialog and tells the user
 * that the track info could not be retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    final Radio116747 owner;

    UnableToGetTrackInfoRunnable(Radio116747 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The same dialog the success paths remove is closed here, so the loading state also ends
        // on failure.
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
