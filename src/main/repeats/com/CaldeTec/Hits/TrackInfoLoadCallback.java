/*
 * Receives a TrackInfoCallback result for one AudioItem, fills the Radio113716 track-info fields
 * from it, and replaces dialog 3 with dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Radio113716 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio113716 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        
        Radio113716.access$6900(radio);
        
        radio.trackTitle = item.title;
        // With a null result, artist, album and year become empty strings, while title and
        // description come from the item either way.
        if (trackInfo!=null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The remaining helpers run after every field is set, and showingTrackInfo is raised
        // before the last of them and before showDialog.
        Radio113716.access$6700(radio);
        radio.showingTrackInfo = true;
        Radio113716.access$7200(radio);
        radio.showDialog(2);
    }
}
