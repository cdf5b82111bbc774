/*
 * Download callback tied to one Radio113710 and one AudioItem: it passes stream info for that item
 * to showTrackInfo and may keep an error page's content.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio113710$15 implements DownloadController.DownloadCallback {

	final Radio113710 radio;
    final AudioItem item;
	
	Radio113710$15(Radio113710 app, AudioItem audioItem) {
		this.radio = app;
		this.item = audioItem;
    }

	@Override
	public final void onError(String pageContent, int errorCode) {
		// Only codes -3 and -1 store the page content; any other code leaves lastBadPageHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastBadPageHtml = pageContent;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

}
