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
		device.back();
		Playlist saved = new Playlist.PlaylistExpander(stationClass.getName(), name + "/radio_playlist_5")
				.expand(new String[] {"song.mp3"}, new String[] {"Song"}, new String[] {""}, new String[] {"ASSET"}).build();
		new Playlist.PlaylistLoader(saved).save(home, name + "_playlist.json");
		device.tap(title);
		station = device.top();
		device.longPress("Song");
		device.tap(station.getString(R.string.audio_context_menu_track_info));
		assertEquals(station.getString(R.string.track_info_not_available, "MP3"), latestToast());
		assertNull(dialogText(R.id.title_text));
	}
}
