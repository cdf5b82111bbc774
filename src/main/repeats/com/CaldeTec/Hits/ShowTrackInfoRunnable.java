/*
 * Shows the track info dialog for one item on the Radio113711 activity without any looked-up
 * details. It closes dialog 3, clears the loading state, and fills the title and description from
 * the item, leaving the other fields empty.
 */
package com.CaldeTec.Hits;

final class ShowTrackInfoRunnable implements Runnable {

	private static final int TRACK_INFO_DIALOG = 2;
	private static final int DESCRIBE_TRACK_DIALOG = 3;

	@Override
	public final void run() {
		activity.removeDialog(DESCRIBE_TRACK_DIALOG);
		activity.dismissLoadingState();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(TRACK_INFO_DIALOG);
	}

	final Radio113711 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio113711 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

}
