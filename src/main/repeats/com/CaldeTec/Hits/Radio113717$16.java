/*
 * Track info callback that removes dialog 3, fills the radio's trackInfo fields and then shows
 * dialog 2. Title and description come from the item; artist, album and year come from the result,
 * or are empty strings when it is null, and the Shoutcast field is always cleared.
 * showingTrackInfo is set before the dialog is shown.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio113717$16 implements TrackInfoCallback {
    final Radio113717 radio;
    final AudioItem item;

    Radio113717$16(Radio113717 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio113717.access$6900(radio);
        radio.trackInfoTitle = item.title;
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
        Radio113717.access$6700(radio);
        radio.showingTrackInfo = true;
        Radio113717.access$7200(radio);
        radio.showDialog(2);
    }
}
