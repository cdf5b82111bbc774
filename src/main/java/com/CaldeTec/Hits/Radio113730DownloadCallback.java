package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio113730DownloadCallback
		implements
			DownloadController.DownloadCallback
{
	final AudioItem item;

	final Radio113730 this$0;

	Radio113730DownloadCallback(Radio113730 radio113730, AudioItem audioitem)
	{
		this$0 = radio113730;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL; any other code is ignored.
		if (errorCode == -3 || errorCode == -1)
			this$0.lastBad7Html = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// Forwards the stream info together with the item this callback was created for.
		this$0.showTrackInfo(item, streamInfo);
	}
}
