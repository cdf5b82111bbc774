/*
 * Fills the radio's track-info fields for one item from a TrackInfo result, keeping the title and
 * description from the item, then refreshes the view, clears the loading state and swaps dialog 3
 * for dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio113727 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio113727 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty instead of
		// null.
		if (ti != null) {
			radio.infoArtist = ti.artist;
			radio.infoAlbum =ti.album;
			radio.infoYear = ti.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.dismissLoadingState();
		radio.showDialog(2);
	}
}
