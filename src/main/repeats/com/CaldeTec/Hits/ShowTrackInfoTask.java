/*
 * Runnable that fills the outer activity's track-info fields from the AudioItem alone, with only
 * title and description set and the rest blank, then flags the info as showing and opens dialog 2.
 */
package com.CaldeTec.Hits;

final class ShowTrackInfoTask implements Runnable {
    final Radio113719 outer;
    final AudioItem item;

    ShowTrackInfoTask(Radio113719 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Close the loading dialog
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.refreshTrackInfoView();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Unlike TrackInfoLoadCallback, the view refresh here runs before these fields are filled.
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        // Show the track info dialog
        outer.showDialog(2);
    }
}
