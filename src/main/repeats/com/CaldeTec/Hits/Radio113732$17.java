/*
 * Runnable that shows track info for one item without a lookup. It closes dialog 3 and fills the
 * title and description from the item, leaving the other fields empty. Then it refreshes and opens
 * dialog 2.
 */
package com.CaldeTec.Hits;

final class Radio113732$17 implements Runnable {
	final Radio113732 radio;
	final AudioItem item;

	Radio113732$17(final Radio113732 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.updatePlaybackUi();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
