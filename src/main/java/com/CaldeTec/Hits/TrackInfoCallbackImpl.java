/*
 * Receives the result of a track info lookup for one AudioItem and hands it to the Radio116745
 * activity: it closes dialog 3, clears the pending task and item, fills the activity's track info
 * fields, resets their scroll position and opens dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo still shows dialog 2, with artist, album and year blanked. Title and
        // description always come from the item.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, whether or not track info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    TrackInfoCallbackImpl(Radio116745 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    final Radio116745 radio;
    final AudioItem item;
}
