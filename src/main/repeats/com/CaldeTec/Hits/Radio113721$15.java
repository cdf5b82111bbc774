/*
 * Receives download results for one AudioItem on behalf of a Radio113721: a status report with
 * state -3 or -1 keeps its content in lastBadHtml, and stream info is passed to
 * Radio113721.access$4800 along with the item.
 */
package com.CaldeTec.Hits;

import unnamed.StreamInfo;
import unnamed.StreamInfoLoader;

final class Radio113721$15 implements StreamInfoLoader.DownloadCallback
{

    final com.CaldeTec.Hits.Radio113721 this$0;
    final com.CaldeTec.Hits.AudioItem val$item;

    Radio113721$15(final Radio113721 radio, final AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onStatus(final String content, final int state)
    {
        if (state == -3 || state == -1)
            this$0.lastBadHtml = content;
    }

    @Override
    public final void onStreamInfo(final StreamInfo stream)
    {
        Radio113721.access$4800(this$0, val$item, stream);
    }
}
