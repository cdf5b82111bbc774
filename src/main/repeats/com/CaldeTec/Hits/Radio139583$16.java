/*
 * Track-info callback that removes dialog 3, fills the Radio139583 trackInfo fields for one
 * AudioItem, sets showingTrackInfo and shows dialog 2. Title and description always come from the
 * item, and the shoutcast field is always cleared.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio139583$16 implements TrackInfoCallback {
   final AudioItem val$item;
   final Radio139583 this$0;

   Radio139583$16(Radio139583 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Radio139583.access$6900(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result still shows the dialog, with blank artist, album and year.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio139583.access$6700(this.this$0);
      this.this$0.showingTrackInfo = true;
      Radio139583.access$7200(this.this$0);
      this.this$0.showDialog(2);
   }
}
