/*
 * Opens the radio's track-info dialog for one item with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.CaldeTec.Hits;

//----------------------------------------
// CLASS TrackInfoReadyRunnable
//----------------------------------------
final class TrackInfoReadyRunnable implements Runnable {

    final AudioItem item;
    
    final Radio113722 radio;
    
    TrackInfoReadyRunnable (Radio113722 instance, AudioItem item) {
        this.radio = instance;
        this.item = item;
    }
    
    @Override
    public final void run() {        
        radio.removeDialog(3);
        radio.detachTrackInfoTarget();
        // Unlike TrackInfoLoadCallback, the timer is updated here before the fields are set and
        // before showingTrackInfo becomes true.
        radio.updateTimer();
        // Show dialog box.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.attachTrackInfoTarget();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
    
}
