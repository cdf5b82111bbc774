/*
 * Handles a completed track info lookup. It fills the activity's track info fields, taking title
 * and description from the audio item and artist, album and year from the result. It then clears
 * the shoutcast field and opens dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Radio113731 Radio113731;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio113731 act, AudioItem ait)
    {
        super();
        Radio113731 = act;
        item = ait;
    }

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.Radio113731.removeDialog(3);

		Radio113731.resetTrackInfo(this.Radio113731);

		this.Radio113731.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if(trackInfo != null) {
			this.Radio113731.trackInfoArtist = trackInfo.artist;
			this.Radio113731.trackInfoAlbum = trackInfo.album;
			this.Radio113731.trackInfoYear = trackInfo.year;
		} else {
			this.Radio113731.trackInfoArtist = "";
			this.Radio113731.trackInfoAlbum = "";
			this.Radio113731.trackInfoYear = "";
		}
		this.Radio113731.trackInfoShoutcast = "";
		this.Radio113731.trackInfoDescription = item.description;
		this.Radio113731.refreshTrackInfo(this.Radio113731);
		this.Radio113731.trackInfoShowing = true;
		// Unlike ShowTrackInfoRunnable, this calls prepareTrackInfo after the fields are filled
		// and refreshed.
		this.Radio113731.prepareTrackInfo(this.Radio113731);
		this.Radio113731.showDialog(2);
	}
}
