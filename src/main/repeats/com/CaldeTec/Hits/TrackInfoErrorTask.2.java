/*
 * Runnable that removes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio113726 owner;

	TrackInfoErrorTask(Radio113726 archiveorgmusicradio) {
		owner = archiveorgmusicradio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
