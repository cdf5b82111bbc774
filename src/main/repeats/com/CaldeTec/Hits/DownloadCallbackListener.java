/*
 * Forwards download callbacks for one AudioItem to the activity: stream info goes to
 * checkForTrackInfo, and an error with code -3 or -1 stores the failing address in lastBadHtml.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class DownloadCallbackListener implements DownloadController.DownloadCallback {

    final Shoutcastradio_1579046530_0139181201 activity;
    final AudioItem item;

    DownloadCallbackListener(Shoutcastradio_1579046530_0139181201 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String address, int httpResponseCode) {

        // Any other response code is ignored.
        if (httpResponseCode == -3 || httpResponseCode == -1)
            activity.lastBadHtml = address;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {

        activity.checkForTrackInfo(item, result);
    }
}
