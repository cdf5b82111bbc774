/*
 * Download callback bound to one Radio241957 and AudioItem: stream info goes to showTrackInfo for
 * that item, and an error with code -3 or -1 stores its message in lastBad7Html, while other codes
 * are ignored.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio241957$15 implements DownloadController.DownloadCallback
{
    final Radio241957 radio;
    final AudioItem item;
    
    Radio241957$15(final Radio241957 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.radio.lastBad7Html = s;
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
