/*
 * A broadcast receiver whose onReceive does nothing, so any intent delivered to it is ignored.
 */
package com.CaldeTec.Hits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	public AudioIntentReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
