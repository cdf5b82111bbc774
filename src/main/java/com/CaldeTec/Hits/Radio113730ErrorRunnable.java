package com.CaldeTec.Hits;

import android.widget.Toast;

final class Radio113730ErrorRunnable
		implements
			Runnable
{
	final Radio113730 this$0;

	Radio113730ErrorRunnable(Radio113730 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
