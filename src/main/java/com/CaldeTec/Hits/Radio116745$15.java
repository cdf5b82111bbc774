package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio116745$15
    implements DownloadController.DownloadCallback
{

    @Override
    public final void onResponse(String s, int i)
    {
        // Keeps the response text only for codes -3 and -1. Any other code leaves lastHtml
        // unchanged.
        if(i == -3 || i == -1)
            radio.lastHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Radio116745.access$4800(radio, item, streaminfo);
    }

    Radio116745$15(Radio116745 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    final Radio116745 radio;
    final AudioItem item;
}
