/*
 * Runnable that shows track info using only the item's title and description, with artist, album,
 * year and shoutcast fields blanked, then opens dialog 2.
 */
package com.CaldeTec.Hits;

final class Radio139584$17 implements Runnable {
	final Radio139584 radio;
	final AudioItem item;

	Radio139584$17(Radio139584 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio139584.access$6900(radio);
		Radio139584.access$7200(radio);
		radio.trackInfoTitle = item.title;
		// Blanked here so nothing from a previously shown track is carried over.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio139584.access$6700(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
