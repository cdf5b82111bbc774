/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields blank; formatTrackInfo runs after all fields are set.
 */
package com.CaldeTec.Hits;

final class ShowTrackInfoRunnable implements Runnable
{
  final Radio122687 outer;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio122687 outerIn, AudioItem itemIn)
  {
    outer = outerIn;
    item = itemIn;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.stopPlayback();
    outer.setTrackName();
    outer.trackInfoTitle = this.item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    outer.formatTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
