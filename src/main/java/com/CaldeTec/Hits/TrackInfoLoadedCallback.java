/*
 * Receives the looked-up track info for one item and fills the Radio116747 owner's track info
 * fields from it, then replaces dialog 3 with dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

/**
 * Callback called when track info is loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio116747 owner;

    final AudioItem item;

    TrackInfoLoadedCallback(Radio116747 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // we got the track info, so stop loading
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year; the title and
        // description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        // Open the track info dialog
        owner.showDialog(2);
    }
}
