package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class DownloadCallbackImpl
    implements DownloadController.DownloadCallback
{

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the response text only for codes -3 and -1. Any other code leaves lastHtml
        // unchanged.
        if(i == -3 || i == -1)
            radio.lastHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    DownloadCallbackImpl(Radio116745 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    final Radio116745 radio;
    final AudioItem item;
}
