/*
 * Fills the owner's track-info fields from a TrackInfo result and the audio item, then updates the
 * views, marks the info as showing, refreshes the menu and shows dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio113733TrackInfoCallback implements TrackInfoCallback {

    final Radio113733 radio;
    final AudioItem audioItem;

    Radio113733TrackInfoCallback(final Radio113733 owner, final AudioItem audioItem) {
        this.radio = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = audioItem.title;
        // Title and description always come from the audio item; only artist, album and year come
        // from info. A null info clears those three fields.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            // If there was no track info, don't display leftover values from a previous track
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;

        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Here the menu is refreshed after showingTrackInfo is set, whereas
        // Radio113733ShowInfoRunnable refreshes it before.
        radio.refreshTrackInfoMenu();
        radio.showDialog(2);
    }
}
