/*
 * Callback for one AudioItem's stream-info download that passes a successful result to the outer
 * activity's showTrackInfo.
 */
package com.CaldeTec.Hits;

import unnamed.StreamInfo;
import unnamed.StreamInfoLoader;

final class TrackDownloadCallback implements StreamInfoLoader.DownloadCallback {
    final Radio113719 outer;
    final AudioItem item;

    TrackDownloadCallback(Radio113719 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String content, int errorCode) {
        // Only codes -3 and -1 keep the returned content in lastBadHtml; other codes are dropped.
        if (errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = content;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }
}
