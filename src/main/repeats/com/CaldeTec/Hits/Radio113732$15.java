/*
 * Download callback tied to one Radio113732 and one audio item. It stores the returned HTML on the
 * radio for two failure codes and passes stream info, together with the item, to showTrackInfo.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio113732$15 implements DownloadController.DownloadCallback {
	final Radio113732 radio;
	final AudioItem item;

	Radio113732$15(final Radio113732 radio,
			final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int chunkCount) {
		// keep the returned page for the failure codes -3 and -1
		if (chunkCount == -3 || chunkCount == -1) {
			this.radio.lastBadHtml = html;
		} 
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}
}
