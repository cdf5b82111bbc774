/*
 * Shows the track info dialog for an audio item using only the item's own data. It closes dialog
 * 3, then resets and prepares the activity's track info fields. It sets the title and description
 * from the item, leaves the other fields blank, refreshes them, and opens dialog 2.
 */
package com.CaldeTec.Hits;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final Radio113731 Radio113731;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio113731 act, AudioItem ait)
    {
        super();
        Radio113731 = act;
        item = ait;
    }

    @Override
    public final void run()
    {
        Radio113731.removeDialog(3);

        Radio113731.resetTrackInfo(Radio113731);
        Radio113731.prepareTrackInfo(Radio113731);

        Radio113731.trackInfoTitle = item.title;
        Radio113731.trackInfoArtist = "";
        Radio113731.trackInfoAlbum = "";
        Radio113731.trackInfoYear = "";
        Radio113731.trackInfoShoutcast = "";
        Radio113731.trackInfoDescription = item.description;

        Radio113731.refreshTrackInfo(Radio113731);
        Radio113731.trackInfoShowing = true;
        Radio113731.showDialog(2);
    }
}
