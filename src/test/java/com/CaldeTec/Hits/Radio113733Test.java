package com.CaldeTec.Hits;

import static org.junit.Assert.assertEquals;

public class Radio113733Test extends StationTestBase
{
	public Radio113733Test()
	{
		super(Radio113733.class, "Station 25");
	}

	/** Radio113733 shows an error dialog naming the stream instead of the info dialog. */
	@Override
	protected void checkTrackInfoFailure()
	{
		device.waitFor(() -> dialogText(android.R.id.message) != null);
		assertEquals(station.getString(R.string.track_info_error_message, streamUri()), dialogText(android.R.id.message));
	}
}
