/*
 * Shows track info using only the item itself. It closes dialog 3, resets the track-info state,
 * fills the title and description from the item with the other fields empty, refreshes the fields
 * and opens dialog 2.
 */
package com.CaldeTec.Hits;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio113729 outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio113729 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio113729.resetTrackInfoState(outer);
		Radio113729.updateTrackInfoVisibility(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio113729.refreshTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
