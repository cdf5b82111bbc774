/*
 * Download callback bound to one item. Errors with code -3 or -1 keep the returned HTML on the
 * outer object, and stream info is passed to the outer object together with the item.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Shoutcastradio_1586890089_7b2359c5b6$15 implements DownloadController.DownloadCallback {
    final Shoutcastradio_1586890089_7b2359c5b6 outer;
    final AudioItem item;

    Shoutcastradio_1586890089_7b2359c5b6$15(Shoutcastradio_1586890089_7b2359c5b6 shoutcastradio_1586890089_7b2359c5b6, AudioItem audioItem) {
        this.outer = shoutcastradio_1586890089_7b2359c5b6;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Shoutcastradio_1586890089_7b2359c5b6.access$4800(this.outer, this.item, streamInfo);
    }
}
