package com.CaldeTec.Hits;

import static org.junit.Assert.assertNull;

import org.robolectric.shadows.ShadowToast;

public class Radio113729Test extends StationTestBase
{
	public Radio113729Test()
	{
		super(Radio113729.class, "Station 21");
	}

	/** A failed status page only closes the progress dialog: no info dialog, no toast. */
	@Override
	protected void checkTrackInfoFailure()
	{
		assertNull(device.dialog());
		assertNull(ShadowToast.getLatestToast());
	}
}
