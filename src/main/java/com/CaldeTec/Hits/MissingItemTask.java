package com.CaldeTec.Hits;

import android.widget.Toast;

/**
 * Posted by Radio113709 when the progress dialog has no item to look up: it is closed and a
 * toast says so.
 */
final class MissingItemTask implements Runnable
{
	private final Radio113709 radio;

	MissingItemTask(Radio113709 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
