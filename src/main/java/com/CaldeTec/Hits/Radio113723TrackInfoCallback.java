/*
 * Fills the Radio113723 track-info fields for one audio item once track info arrives, then
 * replaces dialog 3 with dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio113723TrackInfoCallback implements TrackInfoCallback {
    final Radio113723 radio;
    final AudioItem item;

    Radio113723TrackInfoCallback(Radio113723 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        // Clearing the task reference marks the lookup as finished.
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with empty artist, album and year; the title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
