/*
 * Shows the track-info dialog for an item using only its title and description: it removes dialog
 * 3, clears and resets the radio's track-info state, blanks the other fields, refreshes the views,
 * marks info as showing and opens dialog 2.
 */
package com.CaldeTec.Hits;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio263793 radio;
    final AudioItem item;

    ShowTrackInfoRunnable (Radio263793 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override public final void run()
    {
        radio.removeDialog (3);
        Radio263793.clearTrackInfo (radio);
        Radio263793.resetDialogState (radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio263793.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
