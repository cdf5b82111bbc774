/*
 * Forwards one track's download events to its radio: stream info goes to Radio117450.showTrackInfo
 * with the track, and some errors store their text.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio117450DownloadCallback implements DownloadController.DownloadCallback {

    final Radio117450 radio;
    final AudioItem track;

    Radio117450DownloadCallback(Radio117450 owner, AudioItem item) {
        radio = owner;
        track = item;
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only codes -1 and -3 record the message; all other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.errorMessage = result;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Radio117450.showTrackInfo(radio, track, streamInfo);
    }

}
