/*
 * Download callback bound to one AudioItem: it forwards stream info to owner.showTrackInfo, and
 * for error codes -3 and -1 only it stores the message in owner.lastBad7Html; other codes are
 * ignored.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackDownloadCallback implements DownloadController.DownloadCallback {
	final Radio113726 owner;

	final AudioItem item;

	TrackDownloadCallback(Radio113726 archiveorgmusicradio, AudioItem audioitem) {
		owner = archiveorgmusicradio;
		item = audioitem;
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			owner.lastBad7Html = message;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		owner.showTrackInfo(item, streaminfo);
	}
}
