/*
 * Track-info callback for one AudioItem: it closes dialog 3, clears the loading state, fills the
 * radio's track-info fields and then shows dialog 2. Title and description always come from the
 * item.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio113710$16 implements TrackInfoCallback {

	final Radio113710 radio;
    final AudioItem item;
	
	Radio113710$16(Radio113710 app, AudioItem audioItem) {
		this.radio = app;
		this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearLoadingState();
		this.radio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Cleared on both paths, so no shoutcast text from an earlier track stays.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.fillTrackInfoFields();
		this.radio.showingTrackInfo = true;
		this.radio.resetTrackInfoDialog();
		this.radio.showDialog(2);
	}

}
