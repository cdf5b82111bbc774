/*
 * Download callback for one audio item: it forwards stream info to the owner's track-info display,
 * and keeps the error HTML in lastBadHtml only for codes -1 and -3.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio113733DownloadCallback implements DownloadController.DownloadCallback {

    final Radio113733 radio;
    final AudioItem audioItem;

    Radio113733DownloadCallback(final Radio113733 owner, final AudioItem audioItem) {
        radio = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        radio.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }

}
