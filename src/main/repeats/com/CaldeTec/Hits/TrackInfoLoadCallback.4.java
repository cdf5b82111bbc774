/*
 * Callback that fills the owner's track-info fields from its AudioItem and a TrackInfo result,
 * then removes dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio113726 owner;

	final AudioItem item;

	TrackInfoLoadCallback(Radio113726 archiveorgmusicradio, AudioItem audioitem) {
		owner = archiveorgmusicradio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Radio113726.access$6900(owner);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null; title and
		// description always come from the item.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio113726.access$6700(owner);
		owner.showingTrackInfo = true;
		Radio113726.access$7200(owner);
		owner.showDialog(2);
	}
}
