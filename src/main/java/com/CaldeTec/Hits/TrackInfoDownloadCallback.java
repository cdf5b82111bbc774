/*
 * Passes download results for one audio item to the Radio113724 activity: stream info goes to
 * showTrackInfo together with that item, and for two error codes the path is kept in lastBadHtml.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackInfoDownloadCallback implements DownloadController.DownloadCallback {
    final Radio113724 radio;
    final AudioItem item;

    TrackInfoDownloadCallback(Radio113724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String path, int httpResult) {
        if (httpResult == DownloadController.ERROR_NOT_STATUS_PAGE || httpResult == DownloadController.ERROR_IO) {
            radio.lastBadHtml = path;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
}
