/*
 * Runs on Radio113716 to show dialog 2 for an AudioItem with only its title and description,
 * leaving the artist, album, year and stream fields empty, after removing dialog 3.
 */
package com.CaldeTec.Hits;

final class TrackInfoDialogRunnable implements Runnable
{
    final Radio113716 radio;
    final AudioItem item;

    TrackInfoDialogRunnable(Radio113716 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        
        // These two calls come before the fields are assigned and the third after, so the first
        // two see the earlier values and the third sees the new ones.
        Radio113716.access$6900(radio);
        Radio113716.access$7200(radio);
        
        radio.trackTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio113716.access$6700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
