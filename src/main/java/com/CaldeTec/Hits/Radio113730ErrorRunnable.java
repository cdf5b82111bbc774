/*
 * Posted as a Runnable, it closes the activity's dialog 3 and shows a long toast saying track info
 * is unavailable.
 */
package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio113730ErrorRunnable
		implements
			Runnable
{
	final Radio113730 activity;

	Radio113730ErrorRunnable(Radio113730 radio)
	{
		activity = radio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
