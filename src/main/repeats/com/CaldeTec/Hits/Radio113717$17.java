/*
 * Shows the same track info dialog without a lookup result: it removes dialog 3, fills only the
 * item's title and description, empties artist, album, year and Shoutcast, sets showingTrackInfo,
 * then shows dialog 2.
 */
package com.CaldeTec.Hits;

final class Radio113717$17 implements Runnable {
    final Radio113717 radio;
    final AudioItem item;

    Radio113717$17(Radio113717 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio113717.access$6900(radio);
        Radio113717.access$7200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio113717.access$6700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
