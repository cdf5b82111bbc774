package com.CaldeTec.Hits;

final class Radio113730$17
		implements
			Runnable
{
	final AudioItem item;

	final Radio113730 this$0;

	Radio113730$17(Radio113730 radio113730, AudioItem audioitem)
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
		Radio113730.access$6900(this$0);
		// Unlike Radio113730$16, this runs before the info fields are set.
		Radio113730.access$7200(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Radio113730.access$6700(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
