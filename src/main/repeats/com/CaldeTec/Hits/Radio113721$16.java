/*
 * Shows track details for one AudioItem once a TrackInfo lookup returns: it removes dialog 3,
 * fills the trackInfo fields from the result, using empty strings when the result is null, and
 * shows dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio113721$16
    implements TrackInfoCallback
{

    final com.CaldeTec.Hits.Radio113721 this$0;
    final com.CaldeTec.Hits.AudioItem val$item;

    Radio113721$16(final Radio113721 radio, final AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackFromItunes)
    {
        this$0.removeDialog(3);
        Radio113721.access$6900(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackFromItunes != null)
        {
            this$0.trackInfoArtist = trackFromItunes.artist;
            this$0.trackInfoAlbum = trackFromItunes.album;
            this$0.trackInfoYear = trackFromItunes.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Title and description always come from the item, never from the lookup, and
        // showingTrackInfo is set before dialog 2 is shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio113721.access$6700(this$0);
        this$0.showingTrackInfo = true;
        Radio113721.access$7200(this$0);
        this$0.showDialog(2);
    }
}
