/*
 * Tests how Playlist is built, saved and navigated. PlaylistExpander turns parallel resource
 * arrays of files, titles, descriptions and types into a Playlist, fetching over HTTP from
 * StreamServer where an entry needs it. PlaylistLoader saves a playlist to an app file and reads
 * it back. Further tests cover a missing or malformed file, a failed fetch, M3U parsing, an
 * unknown type string, and how next() and previous() move under the repeat and shuffle modes.
 */
package com.CaldeTec.Hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.List;

import standin.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Id and folder of the Radio113709 station, whose resource arrays the first test expands.
	 */
	private static final String ID = "com.CaldeTec.Hits.Radio113709", FOLDER = "Radio113709/radio_playlist_11";

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void expandsTheStationPlaylistSavesAndLoadsItBack() throws Exception
	{
		StreamServer.ensureStarted();
		Resources res = app.getResources();
		assertTrue(Playlist.isExpandable(app, R.array.Radio113709_track_types, R.array.Radio113709_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, FOLDER);
		assertTrue(expander.isPending());
		Playlist playlist = expander.expand(res.getStringArray(R.array.Radio113709_track_files), res.getStringArray(R.array.Radio113709_track_titles),
				res.getStringArray(R.array.Radio113709_track_descriptions), res.getStringArray(R.array.Radio113709_track_types)).build();
		assertEquals(1, playlist.size());
		// Building leaves no track selected, so the current index starts at -1.
		assertEquals(-1, playlist.getCurrentIndex());
		AudioItem item = playlist.getItem(0);
		assertEquals("http://localhost:8000/Radio113709", item.uri);
		assertEquals("Station 11", item.title);
		assertTrue(item.type.isLiveStream());

		// Selected before saving, so the load can prove the index is written to the file.
		playlist.setCurrentIndex(0);
		new Playlist.PlaylistLoader(playlist).save(app, "Radio113709_playlist.json");
		// save() writes through a .tmp file that must be gone once it returns.
		assertFalse(app.getFileStreamPath("Radio113709_playlist.json.tmp").exists());
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(ID, FOLDER).build());
		// A loader in the CANCELLED state must not overwrite the file; the equality check after
		// loading would fail if its unexpanded playlist were saved.
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.save(app, "Radio113709_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "Radio113709_playlist.json");
		assertFalse(loader.isFailed());
		// The timestamp is in milliseconds and must fall within a minute of now.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
		Playlist loaded = loader.readPlaylist(app);
		assertTrue(loaded.isEqualTo(playlist));
		assertEquals(FOLDER, loaded.folder);
		assertEquals(0, loaded.getCurrentIndex());
		assertTrue(loaded.getItem(0).isSameAs(item));
		assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(0).type);
	}

	@Test(expected = FileNotFoundException.class)
	public void openingAMissingFileThrows() throws Exception
	{
		// open() reports a missing file by throwing, unlike a malformed one.
		new Playlist.PlaylistLoader().open(app, "missing.json");
	}

	@Test
	public void aMalformedFileFailsWithoutThrowing() throws Exception
	{
		OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		// A JSON array left open, so parsing cannot finish.
		out.write("{\"version\":1,\"items\":[".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "bad.json");
		assertTrue(loader.isFailed());
	}

	@Test
	public void aFailedFetchBuildsNoPlaylist() throws Exception
	{
		StreamServer.ensureStarted();
		// A PLAYLIST entry must be fetched; with nothing served at this path, build() returns null
		// and the expander stops running.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, FOLDER)
				.expand(new String[] {"http://localhost:8000/no/such"}, new String[] {"T"}, new String[] {""}, new String[] {"PLAYLIST"});
		assertNull(expander.build());
		assertFalse(expander.isRunning());
	}

	@Test
	public void m3uEntriesTakeTheirExtinfTitleElseTheArrayTitle()
	{
		// The header line is skipped, the EXTINF title goes to the next URL, and the CRLF line
		// ending still splits the entries.
		List<AudioItem> items = Playlist.PlaylistExpander.parse("#EXTM3U\n#EXTINF:-1,Live\nhttp://h/a\r\nhttp://h/b\n", "Array", "d");
		assertEquals(2, items.size());
		assertEquals("Live", items.get(0).title);
		assertEquals("http://h/b", items.get(1).uri);
		assertEquals("Array", items.get(1).title);
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownTrackTypeIsAResourceError()
	{
		// Type names are matched exactly, so lowercase stream is rejected.
		new Playlist.PlaylistExpander(ID, FOLDER).expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"stream"});
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle()
	{
		Playlist p = new Playlist.PlaylistExpander(ID, FOLDER).expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).build();
		// With no current track, next moves to the first. With repeat off, previous at 0 and next
		// at the last index both stay put.
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the current index on an automatic advance.
		p.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(-1);
		// With no current track, previous goes to the last one, index 2.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Twenty shuffled steps must each land on a valid index other than the one before.
		for (int i = 0; i < 20; i++)
		{
			int before = p.getCurrentIndex();
			p.next(Playlist.AdvanceReason.MANUAL);
			assertTrue(p.isValidIndex(p.getCurrentIndex()) && p.getCurrentIndex() != before);
		}
	}
}
