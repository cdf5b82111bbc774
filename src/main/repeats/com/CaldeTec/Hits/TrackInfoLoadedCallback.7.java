/*
 * Fills the radio's track-info fields once track info arrives for an item, then refreshes the
 * views, marks info as showing, resets the dialog state and opens dialog 2; dialog 3 is removed
 * first.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio263793 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio263793 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override public final void onTrackInfo (TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio263793.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the title and description kept and artist,
        // album and year left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio263793.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, which resets before filling the fields, the dialog state
        // is reset here after the views are refreshed.
        Radio263793.resetDialogState(radio);
        radio.showDialog(2);
    }
}
