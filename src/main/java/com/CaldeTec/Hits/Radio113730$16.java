package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

final class Radio113730$16
		implements
			TrackInfoCallback
{
	final AudioItem item;

	final Radio113730 this$0;

	Radio113730$16(Radio113730 radio, AudioItem audioitem)
	{
		this$0 = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Radio113730.access$6900(this$0);
		this$0.infoTitle = item.title;
		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else
		{
			// With no track info, artist, album and genre become empty strings, never null.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Radio113730.access$6700(this$0);
		// Set before showDialog(2) is called.
		this$0.trackInfoReady = true;
		Radio113730.access$7200(this$0);
		this$0.showDialog(2);
	}
}
