/*
 * Fills the track-info fields once a lookup returns, then opens dialog 2. Title and description
 * always come from the item; artist, album and year come from the TrackInfo.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio113729 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio113729 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio113729.resetTrackInfoState(outer);
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, showing the item's title and description with
		// the other fields empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio113729.refreshTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		Radio113729.updateTrackInfoVisibility(outer);
		outer.showDialog(2);
	}
}
