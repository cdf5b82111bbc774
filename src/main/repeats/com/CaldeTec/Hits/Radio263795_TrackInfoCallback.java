/*
 * Fills the activity's track-info fields when a lookup returns, then shows dialog 2 after removing
 * the waiting dialog 3. Title and description always come from the AudioItem. Artist, album and
 * year come from the TrackInfo, or are empty when it is null. The shoutcast field is always
 * cleared.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio263795_TrackInfoCallback implements TrackInfoCallback {
	final Radio263795 radio;
	final AudioItem audioItem;

	Radio263795_TrackInfoCallback(Radio263795 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Close the waiting dialog
		radio.removeDialog(3);
		radio.resetTrackInfoViews();

		radio.trackInfoTitle = audioItem.title;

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

		// Always use the description provided in the audioItem
		radio.trackInfoDescription = audioItem.description;

		// The views are refreshed only after every field has been assigned, so they show the new
		// values.
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateNowPlayingUi();

		// Now display the track info dialog
		radio.showDialog(2);
	}

}
