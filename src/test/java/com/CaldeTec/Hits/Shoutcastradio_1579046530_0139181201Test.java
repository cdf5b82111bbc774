package com.CaldeTec.Hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Shoutcastradio_1579046530_0139181201Test extends StationTestBase
{
	public Shoutcastradio_1579046530_0139181201Test()
	{
		super(Shoutcastradio_1579046530_0139181201.class, "Station 1");
	}

	/** An asset entry that cannot be opened: the station toasts instead of showing the info dialog. */
	@Test
	public void trackInfoOfAMissingAssetToasts() throws Exception
	{
		showTrackInfoOfAMissingAsset(1);
		assertEquals(station.getString(R.string.error_could_not_get_selected_item), latestToast());
		assertNull(dialogText(R.id.title_text));
	}
}
