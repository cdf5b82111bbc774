/*
 * A broadcast receiver whose onReceive body is empty, so delivered intents cause no work.
 */
package com.CaldeTec.Hits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
