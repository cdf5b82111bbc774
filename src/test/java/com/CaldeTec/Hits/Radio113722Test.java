package com.CaldeTec.Hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Radio113722Test extends StationTestBase
{
	public Radio113722Test()
	{
		super(Radio113722.class, "Station 5");
	}

	/** An asset entry that cannot be opened: the station toasts the file type and shows no info dialog. */
	@Test
	public void trackInfoOfAMissingAssetToastsItsFileType() throws Exception
	{
		showTrackInfoOfAMissingAsset(5);
		assertEquals(station.getString(R.string.track_info_not_available, "MP3"), latestToast());
		assertNull(dialogText(R.id.title_text));
	}
}
