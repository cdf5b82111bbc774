/*
 * Opens dialog 2 with only the item's title and description, setting artist, album, year and the
 * shoutcast field to empty strings.
 */
package com.CaldeTec.Hits;

final class TrackInfoRunnable implements Runnable {
	final Radio113718 activity;
	final AudioItem item;
	TrackInfoRunnable(Radio113718 activity, AudioItem which) {
		this.activity = activity;
		this.item = which;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// updateTrackInfoState runs here before the fields are filled and before showingTrackInfo
		// becomes true, the reverse of TrackInfoLoadedCallback.
		this.activity.updateTrackInfoState();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
