/*
 * Shows dialog 2 with only the AudioItem's title and description after removing dialog 3. Artist,
 * album, year and shoutcast are left empty, and here the now-playing UI is updated before the
 * fields are set.
 */
package com.CaldeTec.Hits;

final class Radio263795_TrackInfoRunnable implements Runnable {
	final Radio263795 radio;
	final AudioItem audioItem;

	

	Radio263795_TrackInfoRunnable(Radio263795 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the data held by the audioItem
		radio.removeDialog(3);
		radio.resetTrackInfoViews();
		radio.updateNowPlayingUi();

		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;

		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);

	}

}
