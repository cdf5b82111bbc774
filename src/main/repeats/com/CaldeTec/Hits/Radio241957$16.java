/*
 * Track-info callback for one AudioItem that removes dialog 3, fills the radio's track-info fields
 * and then calls showDialog(2). Title and description always come from the item; artist, album and
 * year come from the result, or become empty strings when it is null. The shoutcast field is
 * always cleared, and resetTrackInfoState runs after showingTrackInfo is set.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio241957$16 implements TrackInfoCallback
{
    final Radio241957 radio;
    final AudioItem item;
    
    Radio241957$16(final Radio241957 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            final Radio241957 radio = this.radio;
            final String s = "";
            radio.trackInfoArtist = s;
            radio.trackInfoAlbum = s;
            radio.trackInfoYear = s;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfoState();
        this.radio.showDialog(2);
    }
}
