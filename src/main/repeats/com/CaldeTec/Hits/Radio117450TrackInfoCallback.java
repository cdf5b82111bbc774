/*
 * Fills the radio's track-info fields once a track info lookup answers, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the track; artist, album and genre come
 * from the result when there is one, and the comment is always blank.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio117450TrackInfoCallback implements TrackInfoCallback {

    final Radio117450 radio;
    final AudioItem track;

    Radio117450TrackInfoCallback(Radio117450 owner, AudioItem item) {
        radio = owner;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio117450.clearTrackInfo(radio);
        radio.infoTitle = track.title;
        // A null result still shows the dialog, with blank artist, album and genre rather than an
        // error.
        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoGenre = trackInfo.genre;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoGenre = "";
        }
        radio.infoComment = "";
        radio.infoDescription = track.description;
        Radio117450.refreshTrackInfoViews(
            radio);
        radio.showingTrackInfo = true;
        Radio117450.prepareTrackInfoDialog(
            radio);
        radio.showDialog(2);
    }

}
