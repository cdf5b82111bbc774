/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem, showing only its title and
 * description with artist, album, year and shoutcast blanked; accessor calls on the activity run
 * before and after the fields are filled.
 */
package com.CaldeTec.Hits;

final class Radio116745$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio116745.access$6900(radio);
        Radio116745.access$7200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio116745.access$6700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio116745$17(Radio116745 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    final Radio116745 radio;
    final AudioItem item;
}
