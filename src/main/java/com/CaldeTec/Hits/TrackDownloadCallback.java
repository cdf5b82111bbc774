/*
 * Passes the results of a DownloadController download for one AudioItem back to its Radio116747
 * owner: stream info is shown against that item, and for two error codes the raw response text is
 * kept on the owner.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackDownloadCallback implements DownloadController.DownloadCallback {

    final Radio116747 owner;

    final AudioItem item;

    TrackDownloadCallback(Radio116747 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String unparsedXML, int code) {
        // Other error codes are ignored, and a later error of these two kinds overwrites the
        // stored text.
        if (code == DownloadController.ERROR_NOT_STATUS_PAGE ||
                code == DownloadController.ERROR_IO) {
            // keep the unparsed response for later debugging
            owner.lastBadHtml = unparsedXML;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo shoutcastInfo) {
        // Show data describing the current track
        owner.showTrackInfo(item, shoutcastInfo);
    }
}
