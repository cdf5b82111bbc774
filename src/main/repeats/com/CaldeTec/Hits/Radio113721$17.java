/*
 * Runnable that removes dialog 3, keeps only the item's title and description, blanks the other
 * trackInfo fields and shows dialog 2.
 */
package com.CaldeTec.Hits;

final class Radio113721$17
    implements Runnable
{

    final com.CaldeTec.Hits.Radio113721 this$0;
    final com.CaldeTec.Hits.AudioItem val$item;

    Radio113721$17(final Radio113721 radio, final AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio113721.access$6900(this$0);
        // Unlike the TrackInfo callback, this calls access$7200 before the fields are filled and
        // before showingTrackInfo is set.
        Radio113721.access$7200(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio113721.access$6700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
