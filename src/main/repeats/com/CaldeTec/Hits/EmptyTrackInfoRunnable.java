/*
 * Shows the track info dialog for an item that has no looked-up details. It removes dialog 3,
 * updates failure and timing state, fills the title and description from the item with the other
 * fields empty, and then shows dialog 2.
 */
package com.CaldeTec.Hits;

final class EmptyTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1579046530_0139181201 activity;
    final AudioItem item;

    EmptyTrackInfoRunnable(Shoutcastradio_1579046530_0139181201 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        activity.removeDialog(3);
        activity.updateSpinnerFailureState();
        activity.updateLastTrackInfoTime();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.displayTrackInfo();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
