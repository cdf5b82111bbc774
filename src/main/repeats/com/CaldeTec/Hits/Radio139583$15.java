/*
 * Download callback bound to one Radio139583 and one AudioItem. Stream info is passed with the
 * item to Radio139583.access$4800. For error codes -3 and -1 the returned HTML is stored in
 * lastBad7Html, and other codes are ignored.
 */
package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio139583$15 implements DownloadController.DownloadCallback {
   final AudioItem val$item;
   final Radio139583 this$0;

   Radio139583$15(Radio139583 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBad7Html = html;
      }
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      Radio139583.access$4800(this.this$0, this.val$item, streamInfo);
   }
}
