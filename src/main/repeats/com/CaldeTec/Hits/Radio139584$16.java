/*
 * Track-info callback that closes dialog 3, fills the radio's trackInfo fields from the item and
 * the returned TrackInfo, then opens dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio139584$16 implements TrackInfoCallback {
	final Radio139584 radio;
	final AudioItem item;

	Radio139584$16(Radio139584 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio139584.access$6900(radio);
		radio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year rather than keeping values from an
		// earlier track.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio139584.access$6700(radio);
		// Set before showDialog(2) so the flag is already true when the dialog opens.
		radio.showingTrackInfo = true;
		Radio139584.access$7200(radio);
		radio.showDialog(2);
	}
}
