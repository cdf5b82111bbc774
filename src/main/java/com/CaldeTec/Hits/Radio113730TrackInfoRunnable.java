/*
 * Shows an item's info without tags on Radio113730: it closes dialog 3, clears the running lookup,
 * fills the info fields from the item with empty tags, then opens dialog 2.
 */
package com.CaldeTec.Hits;

final class Radio113730TrackInfoRunnable
		implements
			Runnable
{
	final AudioItem item;

	final Radio113730 activity;

	Radio113730TrackInfoRunnable(Radio113730 radio, AudioItem audioItem)
	{
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoLoadTask = null;
		// Unlike Radio113730TrackInfoCallback, this runs before the info fields are set.
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// No tags are read here, so artist, album, year and Shoutcast stay empty strings.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
