/*
 * Forwards download events for one audio item to a Radio113722 instance: stream info is shown as
 * that item's track info, and some error pages are kept on the radio.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

//----------------------------------------
// CLASS TrackDownloadCallback
//----------------------------------------
final class TrackDownloadCallback implements DownloadController.DownloadCallback {

    final AudioItem item;
    
    final Radio113722 radio;
    
    TrackDownloadCallback (Radio113722 instance, AudioItem item) {
        this.radio = instance;
        this.item = item;
    }
    
    @Override
    public final void onError(String html, int errType) {
        // Only error types -3 and -1 store the HTML; any other type leaves lastBadHtml as it was.
        if (errType == -3 
                || errType == -1)
            this.radio.lastBadHtml = html;
    }
    
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(item, streamInfo);
    }
}
