/*
 * Callback that turns a track-info lookup for one AudioItem into the info dialog on Radio122687:
 * it removes dialog 3, stops playback, fills the trackInfo fields and shows dialog 2.
 */
package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
  final Radio122687 outer;
  final AudioItem item;

  TrackInfoCallbackImpl(Radio122687 outerIn, AudioItem itemIn)
  {
    outer = outerIn;
    item = itemIn;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    outer.stopPlayback();
    outer.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blank.
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    outer.formatTrackInfo();
    outer.showingTrackInfo = true;
    outer.setTrackName();
    outer.showDialog(2);
  }
}
