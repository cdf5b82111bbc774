/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, blanking artist,
 * album, year and shoutcast. Unlike Radio139583$16, it calls access$7200 before filling the fields
 * rather than after.
 */
package com.CaldeTec.Hits;

final class Radio139583$17 implements Runnable {
   final AudioItem val$item;
   final Radio139583 this$0;

   Radio139583$17(Radio139583 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio139583.access$6900(this.this$0);
      Radio139583.access$7200(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio139583.access$6700(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
