/*
 * Runnable that shows dialog 2 of Radio113723 for one audio item using only its title and
 * description, after removing dialog 3, dismissing track-info progress and building the art
 * request.
 */
package com.CaldeTec.Hits;

final class Radio113723ShowInfoTask implements Runnable {
    final Radio113723 radio;
    final AudioItem item;

    Radio113723ShowInfoTask(Radio113723 radio, AudioItem item) {
       this.radio = radio;
       this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();
        radio.constructArtRequest();
        // Fill in the track info without artist, album and year
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are filled before displayTrackInfo and showDialog, so both read this item's
        // values.
        radio.displayTrackInfo();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
