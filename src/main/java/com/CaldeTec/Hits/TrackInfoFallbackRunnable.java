/*
 * Fallback used when fuller track details are not available: it drops the pending task and item,
 * fills the radio's track-info fields from the item's own title and description with blank tags,
 * resets the scroll, and swaps dialog 3 for dialog 2.
 */
package com.CaldeTec.Hits;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio113724 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio113724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
