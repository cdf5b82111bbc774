/*
 * Receives download results for one AudioItem on behalf of a Radio113716. An error may keep the
 * returned page on the radio, and stream info is handed with the item to Radio113716.access$4800.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackDownloadCallback implements DownloadController.DownloadCallback
{
    final Radio113716 radio;
    final AudioItem item;

    TrackDownloadCallback(Radio113716 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // only these two error codes keep the returned page
        if (errorCode==-3 || errorCode==-1)
        {
            // Only error codes -3 and -1 replace lastBadHtml. For other codes the page is dropped.
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Radio113716.access$4800(radio, item, streamInfo);
    }
}
