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
		device.back();
		Playlist saved = new Playlist.PlaylistExpander(stationClass.getName(), name + "/radio_playlist_1")
				.expand(new String[] {"song.mp3"}, new String[] {"Song"}, new String[] {""}, new String[] {"ASSET"}).build();
		new Playlist.PlaylistLoader(saved).save(home, name + "_playlist.json");
		device.tap(title);
		station = device.top();
		device.longPress("Song");
		device.tap(station.getString(R.string.audio_context_menu_track_info));
		assertEquals(station.getString(R.string.error_could_not_get_selected_item), latestToast());
		assertNull(dialogText(R.id.title_text));
	}
}
