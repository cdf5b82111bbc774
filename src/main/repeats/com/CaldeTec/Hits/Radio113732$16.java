/*
 * Track-info callback for one audio item. It closes dialog 3 and rebuilds the radio's track-info
 * fields from the item's title and description plus the artist, album and year of the lookup. Then
 * it refreshes and opens dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio113732$16 implements TrackInfoCallback {
	final Radio113732 radio;
	final AudioItem item;

	Radio113732$16(final Radio113732 radio,
			final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null lookup result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.updatePlaybackUi();
		// Called last, so the dialog opens only after every field holds this item's values.
		this.radio.showDialog(2);
	}
}
