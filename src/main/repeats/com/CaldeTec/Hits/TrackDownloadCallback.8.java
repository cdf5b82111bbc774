/*
 * Receives the results of a stream info fetch for one audio item. Some raw responses are stored in
 * the activity's lastHtml, and parsed stream info is passed with the item to showTrackInfo.
 */
package com.CaldeTec.Hits;

import unnamed.StreamInfo;
import unnamed.StreamInfoFetcher;

final class TrackDownloadCallback implements StreamInfoFetcher.DownloadCallback
{

    final Radio113731 Radio113731;
    final AudioItem item;

    TrackDownloadCallback(Radio113731 act, AudioItem ait)
    {
        super();
        Radio113731 = act;
        item = ait;
    }

	@Override
	public final void onResponse(String resXMLOrHTML, int responseCodeOrMinus1) {
		  // Keep the raw response for the result codes -3 and -1
		  if(responseCodeOrMinus1 == -3 || responseCodeOrMinus1 == -1) {
			  Radio113731.lastHtml = resXMLOrHTML;
		  }
	}

	@Override
	public final void onStreamInfo(StreamInfo si) {
		Radio113731.showTrackInfo(item, si);
	}
}
