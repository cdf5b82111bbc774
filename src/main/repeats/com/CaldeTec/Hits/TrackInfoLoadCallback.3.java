/*
 * Takes loaded track info for one item, copies it into the radio's track-info fields and opens
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * TrackInfo.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

//----------------------------------------
// CLASS TrackInfoLoadCallback
//----------------------------------------
final class TrackInfoLoadCallback implements TrackInfoCallback {

    final AudioItem item;
    
    final Radio113722 radio;
    
    TrackInfoLoadCallback (Radio113722 instance, AudioItem item) {
        this.radio = instance;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        radio.removeDialog(3);
        // The target stays detached while the fields below are rewritten, and
        // attachTrackInfoTarget re-attaches it before the timer update and the dialog.
        radio.detachTrackInfoTarget();
        
        // Show dialog box.
        radio.trackInfoTitle = this.item.title;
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
        radio.trackInfoDescription = this.item.description;
        radio.attachTrackInfoTarget();
        radio.showingTrackInfo = true;
        radio.updateTimer();
        radio.showDialog(2);
    }    
    
}
