/*
 * Download callback for one AudioItem. It stores the error HTML on the activity only when
 * expiresMillis is -3 or -1, and passes stream info to Radio113718.showTrackInfo.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackDownloadCallback implements DownloadController.DownloadCallback {
	final Radio113718 activity;
	final AudioItem item;
	TrackDownloadCallback(Radio113718 activity, AudioItem which) {
		this.activity = activity;
		this.item = which;
	}
	@Override
	public final void onError(String html, int expiresMillis) {
		if (expiresMillis == -3 || expiresMillis == -1) {
			this.activity.lastFetchedHtml = html;
		}
	}
	@Override
	public final void onStreamInfo(StreamInfo shoutcastStreamInfo) {
		Radio113718.showTrackInfo(this.activity, this.item, shoutcastStreamInfo);
	}
}
