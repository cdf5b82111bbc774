/*
 * Runnable that fills the owner's track-info fields from an AudioItem alone, blanking artist,
 * album, year and shoutcast, then removes dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.CaldeTec.Hits;

final class ShowTrackInfoTask implements Runnable {
	final Radio113726 owner;

	final AudioItem item;

	ShowTrackInfoTask(Radio113726 archiveorgmusicradio, AudioItem audioitem) {
		owner = archiveorgmusicradio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio113726.access$6900(owner);
		Radio113726.access$7200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio113726.access$6700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
