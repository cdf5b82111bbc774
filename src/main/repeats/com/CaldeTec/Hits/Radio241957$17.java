/*
 * Runnable that fills the track-info fields as the callback does for a null result, with only the
 * item's title and description. Unlike the callback, it calls resetTrackInfoState before filling
 * the fields, then calls removeDialog(3) and showDialog(2) in the same way.
 */
package com.CaldeTec.Hits;

final class Radio241957$17 implements Runnable
{
    final Radio241957 radio;
    final AudioItem item;
    
    Radio241957$17(final Radio241957 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
