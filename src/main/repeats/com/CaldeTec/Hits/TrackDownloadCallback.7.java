/*
 * Tied to one AudioItem: stream info is passed to outer.showTrackInfo for that item, and for error
 * codes -3 and -1 the raw response is stored in outer.lastBadHtml. Other error codes are ignored
 * here.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackDownloadCallback implements DownloadController.DownloadCallback {
	final Radio113729 outer;
	final AudioItem item;

	TrackDownloadCallback(final Radio113729 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(final String rawData, final int errorCode) {
		// Keep the raw response for these error codes
		if (errorCode == -3 ||
				errorCode == -1) {
			outer.lastBadHtml = rawData;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}
}
