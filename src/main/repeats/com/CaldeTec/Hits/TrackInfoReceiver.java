/*
 * Receives a TrackInfo for one AudioItem and shows it on the activity. Dialog 3 is removed.
 * Artist, album and year come from the result, or are empty when it is null. Title and description
 * always come from the item, and dialog 2 is shown.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Shoutcastradio_1579046530_0139181201 activity;
    final AudioItem item;

    TrackInfoReceiver(Shoutcastradio_1579046530_0139181201 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        activity.removeDialog(3);

        activity.updateSpinnerFailureState();

        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.displayTrackInfo();

        activity.showingTrackInfo = true;
        // Unlike EmptyTrackInfoRunnable, the time is recorded after displayTrackInfo rather than
        // before it.
        activity.updateLastTrackInfoTime();
        activity.showDialog(2);
    }
}
