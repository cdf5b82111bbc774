/*
 * Closes dialog 3 and fills the activity's track-info fields from the item's title and
 * description, plus the artist, album and year of the received TrackInfo. It then refreshes the
 * views, marks the info as showing, updates the state and opens dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio113718 activity;
	final AudioItem item;
	TrackInfoLoadedCallback(Radio113718 activity, AudioItem which) {
		this.activity = activity;
		this.item = which;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.updateTrackInfoState();
		this.activity.showDialog(2);
	}
}
