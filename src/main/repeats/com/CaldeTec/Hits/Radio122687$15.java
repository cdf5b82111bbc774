/*
 * Relays a download's outcome back to the owning Radio122687: stream info is passed on together
 * with the audio item captured at construction, and some errors leave their HTML in lastBadHtml.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class TrackInfoDownloadCallback implements DownloadController.DownloadCallback
{
   final Radio122687 outer;
   final AudioItem item;

TrackInfoDownloadCallback(Radio122687 outerIn, AudioItem itemIn)
{
   outer = outerIn;
   item = itemIn;
}

@Override
public final void onError(String html, int err)
{
   // Only codes -3 and -1 keep the returned HTML; other codes are dropped here.
   if ((err == -3) || (err == -1))
   {
      outer.lastBadHtml = html;
   }
}

@Override
public final void onStreamInfo(StreamInfo stream) {
  // The item stored at construction tells the owner which track this stream belongs to.
  outer.onTrackInfoDownload(item, stream);
  return;
}
}
