/*
 * Routes download results for one item to the Radio113711 activity: stream info goes to
 * showTrackInfo, codes -3 and -1 keep the returned text in lastBadHtml, and other codes are
 * ignored.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackInfoDownloadCallback implements DownloadController.DownloadCallback {
	final Radio113711 activity;
	final AudioItem item;

	TrackInfoDownloadCallback(Radio113711 radio, AudioItem audioItem) {
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int code) {
		// Keep the response text for these two result codes.
		switch (code) {
		case -3:
			activity.lastBadHtml = html;
			break;
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

}
