package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.Intent;

public class SetRingtoneService extends IntentService
{
	public static final String EXTRA_AUDIO_ITEM = "com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.CaldeTec.Hits.SetRingtoneService.ERROR";

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
