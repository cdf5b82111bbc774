/*
 * Runnable that shows track info for an item without any result. It removes dialog 3, fills the
 * title and description from the item, clears the other track-info fields and opens dialog 2.
 */
package com.CaldeTec.Hits;

final class Shoutcastradio_1586890089_7b2359c5b6$17 implements Runnable {
    final Shoutcastradio_1586890089_7b2359c5b6 outer;
    final AudioItem item;

    Shoutcastradio_1586890089_7b2359c5b6$17(Shoutcastradio_1586890089_7b2359c5b6 shoutcastradio_1586890089_7b2359c5b6, AudioItem audioItem) {
        this.outer = shoutcastradio_1586890089_7b2359c5b6;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Shoutcastradio_1586890089_7b2359c5b6.access$6900(this.outer);
        // Here access$7200 is called before the fields are set, whereas the callback in $16 calls
        // it after marking track info as showing.
        Shoutcastradio_1586890089_7b2359c5b6.access$7200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Shoutcastradio_1586890089_7b2359c5b6.access$6700(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
