/*
 * Runnable that replaces dialog 3 with dialog 2 on the activity: it clears the pending lookup,
 * fills the track info fields from the item's title and description, leaves the other fields
 * empty, and resets the scroll.
 */
package com.CaldeTec.Hits;

final class ShowTrackDialogTask implements Runnable {

    ShowTrackDialogTask(final Radio122685 activity, final AudioItem track) {
        owner = activity;
        item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio122685 owner;
    private final AudioItem item;
}
