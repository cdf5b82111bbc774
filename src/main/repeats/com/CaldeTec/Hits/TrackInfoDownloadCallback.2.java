/*
 * Passes a download's outcome for one item back to the radio: stream info goes to showTrackInfo
 * for that item, and an error's url is kept as lastMetadataHtml.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackInfoDownloadCallback implements DownloadController.DownloadCallback
{
    final Radio263793 radio;
    final AudioItem item;

    TrackInfoDownloadCallback (Radio263793 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override public final void onError (String url, int index)
    {
        // Only index -3 or -1 keeps the url; errors with any other index are ignored.
        if (index == -3 || index == -1) {
            radio.lastMetadataHtml = url;
        }
    }

    @Override public final void onStreamInfo (StreamInfo info)
    {
        radio.showTrackInfo (item, info);
    }
}
