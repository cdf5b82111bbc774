package com.CaldeTec.Hits;

// show the track info of the item in the UI thread
final class ShowTrackInfoRunnable implements Runnable {
    final Radio116747 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio116747 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // stop loading
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        // And update the track info dialog
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // These fields are blanked so values from a previously shown track don't leak into this
        // dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields must be assigned before this call and before showDialog reads them.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
