package com.CaldeTec.Hits;

import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

/**
 * Tag callback of Radio113709's track info: replaces the progress dialog with the info dialog,
 * filled from the item and its tags (empty when no tags could be read).
 */
final class TrackInfoListener implements TrackInfoCallback
{
	private final Radio113709 radio;
	private final AudioItem item;

	TrackInfoListener(Radio113709 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = info != null ? info.artist : "";
		radio.trackInfoAlbum = info != null ? info.album : "";
		radio.trackInfoYear = info != null ? info.year : "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
