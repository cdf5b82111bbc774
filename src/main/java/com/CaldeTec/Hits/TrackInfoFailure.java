package com.CaldeTec.Hits;

/**
 * Posted by Radio113709 when an asset item cannot be opened: the info dialog shows the item
 * without tags.
 */
final class TrackInfoFailure implements Runnable
{
	private final Radio113709 radio;
	private final AudioItem item;

	TrackInfoFailure(Radio113709 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		new TrackInfoListener(radio, item).onTrackInfo(null);
	}
}
