package com.CaldeTec.Hits;

final class Radio113730TrackInfoRunnable
		implements
			Runnable
{
	final AudioItem item;

	final Radio113730 this$0;

	Radio113730TrackInfoRunnable(Radio113730 radio113730, AudioItem audioitem)
	{
		this$0 = radio113730;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback that fills only title and description from the item and leaves the other fields
		// empty.
		this$0.removeDialog(3);
		this$0.infoLoadTask = null;
		// Unlike Radio113730TrackInfoCallback, this runs before the info fields are set.
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
