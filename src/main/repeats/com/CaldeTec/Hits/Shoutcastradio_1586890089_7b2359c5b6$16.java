/*
 * Track-info callback that removes dialog 3 and fills the outer object's track-info fields from
 * the item and the result. It then marks track info as showing and opens dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Shoutcastradio_1586890089_7b2359c5b6$16 implements TrackInfoCallback {
    final Shoutcastradio_1586890089_7b2359c5b6 outer;
    final AudioItem item;

    Shoutcastradio_1586890089_7b2359c5b6$16(Shoutcastradio_1586890089_7b2359c5b6 shoutcastradio_1586890089_7b2359c5b6, AudioItem audioItem) {
        this.outer = shoutcastradio_1586890089_7b2359c5b6;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Shoutcastradio_1586890089_7b2359c5b6.access$6900(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so these fields never keep
        // values from an earlier track.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, and the title and description come from the
        // item, not from the result.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Shoutcastradio_1586890089_7b2359c5b6.access$6700(this.outer);
        this.outer.showingTrackInfo = true;
        Shoutcastradio_1586890089_7b2359c5b6.access$7200(this.outer);
        this.outer.showDialog(2);
    }
}
