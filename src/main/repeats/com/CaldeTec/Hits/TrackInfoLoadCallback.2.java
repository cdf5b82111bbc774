/*
 * Callback that turns a TrackInfo lookup for one AudioItem into the outer activity's track-info
 * fields, then refreshes the view and opens the track info dialog.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio113719 outer;
    final AudioItem item;

    TrackInfoLoadCallback(Radio113719 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Close the loading dialog
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // The title always comes from the AudioItem, never from the lookup result.
        outer.trackInfoTitle = item.title;

        // trackInfo may be null; the fields are then left empty.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Shoutcast text is always blank and the description always comes from the item, whatever
        // the lookup returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;

        // The refresh runs only after the fields are filled and flagged as showing.
        outer.refreshTrackInfoView();
        // Show the track info dialog
        outer.showDialog(2);
    }
}
