/*
 * Fallback that clears the radio's track info and its loading state, fills the fields from the
 * item's title and description alone with blank artist, album, year and shoutcast, refreshes the
 * view, and then shows dialog 2.
 */
package com.CaldeTec.Hits;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio113727 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio113727 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.dismissLoadingState();
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
