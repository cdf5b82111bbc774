package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

/**
 * Stream status callback of Radio113709's track info: a failed address is remembered in
 * lastBadHtml so it is not fetched again, and the dialog shows whatever info arrived.
 */
final class StreamInfoListener implements DownloadController.DownloadCallback
{
	private final Radio113709 radio;
	private final AudioItem item;

	StreamInfoListener(Radio113709 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onError(String url, int errorCode)
	{
		if (errorCode == DownloadController.ERROR_IO || errorCode == DownloadController.ERROR_NOT_STATUS_PAGE)
		{
			radio.lastBadHtml = url;
		}
	}

	// A null info (after a failure) shows the item without stream info.
	@Override
	public void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}
}
