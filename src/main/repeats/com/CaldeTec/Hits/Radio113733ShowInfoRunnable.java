/*
 * Shows the track-info dialog using only the audio item's title and description. It removes dialog
 * 3, clears artist, album, year and shoutcast, updates the views, sets showingTrackInfo, then
 * shows dialog 2.
 */
package com.CaldeTec.Hits;

final class Radio113733ShowInfoRunnable implements Runnable {

    final Radio113733 radio;
    final AudioItem audioItem;

    Radio113733ShowInfoRunnable(final Radio113733 owner, final AudioItem audioItem) {
        radio = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.refreshTrackInfoMenu();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;

        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
