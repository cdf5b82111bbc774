/*
 * Receives the results of a stream download for one audio item on behalf of Radio113723: stream
 * info is forwarded with the item to showTrackInfo, and the annotation is kept in lastBadHtml only
 * for the not-status-page and I/O error codes.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio113723DownloadCallback implements DownloadController.DownloadCallback {
    final Radio113723 radio;
    final AudioItem item;

    Radio113723DownloadCallback(Radio113723 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String annotation, int rc) {
        if ((rc == DownloadController.ERROR_NOT_STATUS_PAGE) || (rc == DownloadController.ERROR_IO)) {
            radio.lastBadHtml = annotation;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
}
