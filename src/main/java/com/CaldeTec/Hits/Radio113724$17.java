package com.CaldeTec.Hits;

final class Radio113724$17 implements Runnable {
    final Radio113724 radio;
    final AudioItem item;

    Radio113724$17(Radio113724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
     * fields are cleared first.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio113724.access$6900(radio);
        Radio113724.access$7200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio113724.access$6700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
