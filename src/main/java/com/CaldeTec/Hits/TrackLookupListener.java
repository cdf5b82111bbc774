/*
 * Download callback for one track: stream info goes to the activity's showTrackInfo together with
 * the track, while some errors keep the returned HTML on the activity.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackLookupListener implements DownloadController.DownloadCallback {

    TrackLookupListener(Radio122685 activity, AudioItem track) {
        owner = activity;
        item = track;
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only the not-a-status-page and IO codes store the HTML in lastBadHtml; all other codes
        // are ignored.
        switch (status) {
            case DownloadController.ERROR_NOT_STATUS_PAGE:
            case DownloadController.ERROR_IO:
                owner.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    private final Radio122685 owner;
    private final AudioItem item;
}
