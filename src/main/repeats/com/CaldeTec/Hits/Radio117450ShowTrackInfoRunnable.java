/*
 * Shows track info built from the track alone: title and description come from the track, every
 * other field is blank, dialog 3 is removed and dialog 2 shown.
 */
package com.CaldeTec.Hits;

final class Radio117450ShowTrackInfoRunnable implements Runnable {

    final Radio117450 radio;
    final AudioItem track;

    Radio117450ShowTrackInfoRunnable(Radio117450 owner, AudioItem item) {
        radio = owner;
        track = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio117450.clearTrackInfo(radio);
        Radio117450.prepareTrackInfoDialog(radio);
        radio.infoTitle = track.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoGenre = "";
        radio.infoComment = "";
        radio.infoDescription = track.description;
        // Views are refreshed only after all fields are set, so they show the new values.
        Radio117450.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
