/*
 * Fills the Radio113711 activity's track info fields from a looked-up result for one item, then
 * closes dialog 3 and the loading state and opens dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private static final int TRACK_INFO_DIALOG = 2;
	private static final int DESCRIBE_TRACK_DIALOG = 3;

	/**
	 * Shows the track info dialog with the loaded details about the current
	 * track.
	 * 
	 * @param result
	 *            Loaded details about the current track, or null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(DESCRIBE_TRACK_DIALOG);
		activity.dismissLoadingState();
		activity.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty, but the dialog is still shown
		// with the item's title and description.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The views are refreshed only after every field is set, and before the dialog is prepared
		// and shown.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(TRACK_INFO_DIALOG);
	}

	final Radio113711 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio113711 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
