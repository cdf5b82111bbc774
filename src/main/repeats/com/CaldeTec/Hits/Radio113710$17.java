/*
 * Runnable that shows dialog 2 for an item with no looked-up details, using the item's title and
 * description and blanking every other track-info field.
 */
package com.CaldeTec.Hits;

final class Radio113710$17 implements Runnable {

	final Radio113710 radio;
    final AudioItem item;
	
	Radio113710$17(Radio113710 app, AudioItem audioItem) {
		this.radio = app;
		this.item = audioItem;
    }

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearLoadingState();
		// Here the dialog is reset before the fields are set, not after as in the
		// TrackInfoCallback path.
		this.radio.resetTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.fillTrackInfoFields();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
