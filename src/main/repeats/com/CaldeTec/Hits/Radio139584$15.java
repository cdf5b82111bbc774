/*
 * Download callback tied to one Radio139584 and one AudioItem: it keeps certain error responses on
 * the radio and hands received stream info, together with the item, to the radio.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio139584$15 implements DownloadController.DownloadCallback {
	final com.CaldeTec.Hits.Radio139584 radio;
	final com.CaldeTec.Hits.AudioItem item;

	Radio139584$15(com.CaldeTec.Hits.Radio139584 radio, com.CaldeTec.Hits.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String response, int responseCode) {
		// Only codes -3 and -1 store the response text; any other code leaves lastBadHtml as it
		// was.
		if (responseCode == -3 || responseCode == -1)
			radio.lastBadHtml = response;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio139584.access$4800(radio, item, streamInfo);
	}
}
