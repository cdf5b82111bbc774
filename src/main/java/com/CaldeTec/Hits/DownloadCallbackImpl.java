/*
 * Passes one audio item's download callbacks to a Radio116745 activity: stream info goes to its
 * showTrackInfo for that item, and an error may record the failing url in its lastHtml.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class DownloadCallbackImpl
    implements DownloadController.DownloadCallback
{

    @Override
    public final void onError(String url, int errorCode)
    {
        // Keeps the url only for codes -3 and -1. Any other code leaves lastHtml
        // unchanged.
        if(errorCode == DownloadController.ERROR_NOT_STATUS_PAGE || errorCode == DownloadController.ERROR_IO)
            radio.lastHtml = url;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    DownloadCallbackImpl(Radio116745 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    final Radio116745 radio;
    final AudioItem item;
}
