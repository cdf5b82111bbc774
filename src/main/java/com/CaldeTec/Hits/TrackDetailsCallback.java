/*
 * Callback for a finished track lookup: it removes dialog 3, clears the activity's pending task
 * and item, and fills the track info fields before showing dialog 2, so the dialog is built from
 * the new values.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackDetailsCallback implements TrackInfoCallback {

    TrackDetailsCallback(final Radio122685 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // With null info, dialog 2 still opens, with empty artist, album and year and only the
        // title and description.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are filled first, so dialog 2 sees the new values.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

    private final Radio122685 owner;
    private final AudioItem item;
}
