/*
 * Download callback tied to one Radio113717 and one AudioItem: an error with status code -3 or -1
 * stores the body text in radio.lastBadHtml, and other codes are ignored, while stream info is
 * passed on to the radio together with the item.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio113717$15 implements DownloadController.DownloadCallback {
    final Radio113717 radio;
    final AudioItem item;

    Radio113717$15(Radio113717 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String bodyText, int statusCode) {
        if (statusCode == -3) {
            radio.lastBadHtml = bodyText;
        } else if (statusCode == -1) {
            radio.lastBadHtml = bodyText;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio113717.access$4800(radio, item, streamInfo);
    }
}
