/*
 * Download callback for one AudioItem: onError records the filename in radio.lastHtml for status
 * codes -3 and -1 only and ignores the rest, while onStreamInfo passes the item and stream details
 * to radio.showTrackInfo.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackDownloadCallback implements DownloadController.DownloadCallback {
	final Radio113727 radio;
	final AudioItem item;

	TrackDownloadCallback(Radio113727 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String filename, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			radio.lastHtml = filename;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo si) {
		radio.showTrackInfo(item, si);
	}
}
