/*
 * Sends download results for one audio item back to its Radio113730 activity: stream info goes to
 * showTrackInfo with that item, and certain errors record the failing URL on the activity.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio113730DownloadCallback
		implements
			DownloadController.DownloadCallback
{
	final AudioItem item;

	final Radio113730 activity;

	Radio113730DownloadCallback(Radio113730 radio, AudioItem audioItem)
	{
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only these two error codes store the URL; any other code leaves lastBad7Html unchanged.
		if (errorCode == DownloadController.ERROR_NOT_STATUS_PAGE || errorCode == DownloadController.ERROR_IO)
			activity.lastBad7Html = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		activity.showTrackInfo(item, streamInfo);
	}
}
