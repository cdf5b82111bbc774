package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

// Receives the track info fetched for an AudioItem and hands it to the activity.
final class Radio263795_DownloadCallback implements DownloadController.DownloadCallback {
	final Radio263795 radio;
	final AudioItem audioItem;

	Radio263795_DownloadCallback(Radio263795 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String fullHtml, int responseCode) {
		// Only codes -3 and -1 keep their HTML on the activity; every other response code is
		// ignored here.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = fullHtml;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		radio.showTrackInfo(audioItem, trackInfo);
	}

}
