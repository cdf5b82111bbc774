/*
 * Holds the station tests every station shares, run under Robolectric. Before each test a new
 * Device launches the app and the station is opened by tapping its title on home; after each test
 * the Device shuts down. The tests check the playlist manager's actions taken from
 * device.serviceIntents, the AudioService state, and the station's rows, controls, menu and
 * dialogs. The track info tests read the server's status line, split at commas into seven fields
 * whose last holds the now-playing text.
 */
package com.CaldeTec.Hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StreamServer;

/**
 * The user jobs every station shares, each begun from the home screen: tap the station's title,
 * then work its screen against the stream stand-in. A station's test class only names the
 * station and its title:
 * <pre>
 * public class Radio113709Test extends StationTestBase
 * {
 * 	public Radio113709Test() { super(Radio113709.class, "Station 11"); }
 * }
 * </pre>
 * and overrides {@link #checkTrackInfoFailure()} where its track-info failure differs, using
 * {@link #dialogText(int)} and {@link #latestToast()}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationTestBase
{
	protected final Class<? extends Activity> stationClass;
	protected final String title;
	/**
	 * The station's simple class name, used to build the playlist file name, the stream path and
	 * the manager's action prefix.
	 */
	protected final String name;
	/**
	 * Set anew in openFromHome. station is reassigned whenever a test reopens the station, so the
	 * helpers always read the current instance.
	 */
	protected StreamServer server;
	protected StartApp.Device device;
	protected Activity home;
	protected Activity station;

	protected StationTestBase(Class<? extends Activity> stationClass, String title)
	{
		this.stationClass = stationClass;
		this.title = title;
		this.name = stationClass.getSimpleName();
	}

	@Before
	public void openFromHome() throws Exception
	{
		// ensureStarted lets the tests share one running server, and brings it back if an earlier
		// test stopped it.
		server = StreamServer.ensureStarted();
		// A new Device per test registers the service binders again on the fresh application.
		device = new StartApp.Device();
		home = device.launch();
		device.tap(title);
		// tap has already settled, so the top of the stack is the opened station.
		station = device.top();
	}

	@After
	public void closeApp()
	{
		device.shutdown();
	}

	@Test
	public void opensWithItsExpandedPlaylistSavedAndPlays() throws Exception
	{
		// Home lists 30 stations. The new activity must be the station class itself, with its
		// title in the action bar and a single row for its stream.
		assertEquals(30, ((ListView) home.findViewById(R.id.station_list)).getCount());
		assertSame(stationClass, station.getClass());
		assertEquals(title, ((AppCompatActivity) station).getSupportActionBar().getTitle());
		assertEquals(Collections.singletonList(title), rows());
		String managerAction = "com.CaldeTec.Hits." + name + ".PlaylistManager.action.";
		// The first two manager actions must be LOAD and then EXPAND, each prefixed
		// "com.CaldeTec.Hits.<name>.PlaylistManager.action.". The expanded list is saved as
		// <name>_playlist.json, and its first item must be the stream URI.
		assertEquals(Arrays.asList(managerAction + "LOAD", managerAction + "EXPAND"), managerActions().subList(0, 2));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.open(station, name + "_playlist.json");
		assertEquals(streamUri(), saved.readPlaylist(station).getItem(0).uri);
		assertTrue(device.audioService().isPlaying());
		assertEquals(streamUri(), device.audioService().getCurrentItem().uri);
	}

	@Test
	public void reopenedFromHomeItLoadsTheSavedPlaylist()
	{
		// back closes the station. Reopening it must send LOAD as the first new manager action and
		// send no EXPAND at all.
		device.back();
		int before = managerActions().size();
		device.tap(title);
		station = device.top();
		List<String> actions = managerActions();
		assertEquals("com.CaldeTec.Hits." + name + ".PlaylistManager.action.LOAD", actions.get(before));
		assertTrue(actions.toString(), !actions.subList(before, actions.size()).contains("com.CaldeTec.Hits." + name + ".PlaylistManager.action.EXPAND"));
		assertEquals(Collections.singletonList(title), rows());
		assertEquals(streamUri(), device.audioService().getCurrentItem().uri);
		// reopened while paused on its own playlist, the station does not start it again
		click(R.id.pause);
		device.back();
		device.tap(title);
		station = device.top();
		assertTrue(device.audioService().isPaused());
	}

	@Test
	public void playPauseAndStopReachTheServiceAndTheControlsFollow()
	{
		AudioService service = device.audioService();
		click(R.id.pause);
		assertTrue(service.isPaused());
		// assertControls(true) means Play is shown and Pause hidden. Once stopped, the elapsed
		// time reads 0:00.
		assertControls(true);
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertControls(false);
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertControls(true);
		assertEquals("0:00", ((TextView) station.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStandInStatusPage()
	{
		// The line is split into at most seven parts, so commas in the song text stay in part 6.
		// Part 1 equal to "0" means offline; parts 0 and 4 fill the current-listeners line, 2 the
		// peak, 3 the maximum and 5 the bitrate.
		String[] status = server.statusLine().split(",", 7);
		showTrackInfo();
		assertEquals(title + "\n\n" + status[6], dialogText(R.id.title_text));
		assertEquals(station.getString(status[1].equals("0") ? R.string.metadata_status_offline : R.string.metadata_status_online)
				+ "\n" + station.getString(R.string.metadata_current_listeners, Integer.valueOf(status[0]), Integer.valueOf(status[4]))
				+ "\n" + station.getString(R.string.metadata_peak_listeners, Integer.valueOf(status[2]))
				+ "\n" + station.getString(R.string.metadata_max_listeners, Integer.valueOf(status[3]))
				+ "\n" + station.getString(R.string.metadata_bitrate, Integer.valueOf(status[5])), dialogText(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoWithTheStandInDown() throws Exception
	{
		server.stop();
		try
		{
			showTrackInfo();
			checkTrackInfoFailure();
		}
		finally
		{
			// The finally block restarts the server even when the check fails, so later tests find
			// it running.
			StreamServer.ensureStarted();
		}
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception
	{
		// Metadata is registered for this exact URI in the retriever shadow, so a FILE entry with
		// it yields these tags without any real file.
		String uri = "http://localhost:" + server.getPort() + "/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		showTrackInfoOfASavedEntry(name + "/radio_playlist_1", uri, "FILE");
		// The lookup runs behind a ProgressDialog. Waiting until that dialog is gone means the
		// info dialog is the one on top.
		device.waitFor(() -> !(device.dialog() instanceof ProgressDialog));
		assertEquals("Artist", dialogText(R.id.artist_text));
		assertEquals("Album", dialogText(R.id.album_text));
		assertEquals("1999", dialogText(R.id.year_text));
	}

	@Test
	public void shareSendsListeningTo()
	{
		String nowPlaying = server.statusLine().split(",", 7)[6];
		// Share is used only once the service's now-playing text equals part 6 of the status line,
		// so the shared text is built from it.
		device.waitFor(() -> nowPlaying.equals(device.audioService().getNowPlayingText()));
		device.menu(R.id.share);
		Intent sent = device.sent.get(device.sent.size() - 1);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// Only the latest sent intent is checked. Its text must begin with the listening_to
		// string, and more text may follow.
		assertTrue(text, text.startsWith(station.getString(R.string.listening_to, nowPlaying)));
	}

	@Test
	public void shuffleAndRepeatChangeThePlaylistModesAndAreKept()
	{
		device.menu(R.id.shuffle_mode_on);
		device.menu(R.id.repeat_mode_all);
		Playlist playlist = device.audioService().getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// The modes are kept by enum name in the preferences file named after AudioActivity, under
		// PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences prefs = station.getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		// the expanded playlist keeps the chosen shuffle mode; repeat starts off again
		device.menu(R.id.refresh);
		playlist = device.audioService().getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
	}

	@Test
	public void refreshExpandsAgain()
	{
		List<String> before = managerActions();
		device.menu(R.id.refresh);
		List<String> after = managerActions();
		// refresh must send EXPAND as the next manager action, keep index 0 current and leave no
		// action view on the refresh item once it has settled.
		assertEquals("com.CaldeTec.Hits." + name + ".PlaylistManager.action.EXPAND", after.get(before.size()));
		assertEquals(Collections.singletonList(title), rows());
		assertEquals("the playing entry stays current", 0, device.audioService().getPlaylist().getCurrentIndex());
		assertNull(device.optionsMenu().findItem(R.id.refresh).getActionView());
	}

	@Test
	public void upReturnsHome()
	{
		// Up must return to the same home instance rather than a new one, and must destroy the
		// station.
		device.up();
		assertSame(home, device.top());
		assertTrue(station.isDestroyed());
	}

	/**
	 * What the station shows when the status page cannot be fetched (the stand-in is down). Most
	 * stations show the info dialog with the item alone, without the stream section.
	 */
	protected void checkTrackInfoFailure()
	{
		// A title equal to just the station title, without the blank line and song text, shows
		// that the status part is absent.
		assertEquals(title, dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}

	/** Long-press the station's row, pick "Track info" and wait for the lookup to end. */
	protected void showTrackInfo()
	{
		// Track info is an item of the row's context menu, found by its localized text.
		device.longPress(title);
		device.tap(station.getString(R.string.audio_context_menu_track_info));
		device.waitFor(() -> !(device.dialog() instanceof ProgressDialog));
	}

	/**
	 * Reopens the station on a saved playlist whose one entry is an asset that cannot be opened
	 * (folder "<station>/radio_playlist_<folderNumber>"), then asks for its track info.
	 */
	protected void showTrackInfoOfAMissingAsset(int folderNumber) throws Exception
	{
		showTrackInfoOfASavedEntry(name + "/radio_playlist_" + folderNumber, "song.mp3", "ASSET");
	}

	/** Reopens the station on a saved playlist whose one entry, "Song", is uri, then asks for its track info. */
	private void showTrackInfoOfASavedEntry(String folder, String uri, String type) throws Exception
	{
		// The station is closed first. The playlist is then written through home's context, so
		// reopening the station finds it saved.
		device.back();
		// expand takes parallel arrays of URIs, titles, an empty third value and types, with one
		// element each here.
		Playlist saved = new Playlist.PlaylistExpander(stationClass.getName(), folder)
				.expand(new String[] {uri}, new String[] {"Song"}, new String[] {""}, new String[] {type}).build();
		new Playlist.PlaylistLoader(saved).save(home, name + "_playlist.json");
		device.tap(title);
		station = device.top();
		device.longPress("Song");
		device.tap(station.getString(R.string.audio_context_menu_track_info));
	}

	/** The text of a view shown in the dialog on top, or null. */
	protected String dialogText(int id)
	{
		Dialog dialog = device.dialog();
		View view = dialog != null ? dialog.findViewById(id) : null;
		// Returns null if there is no dialog, no such view in it, or the view is hidden. A view
		// that is found is cast to TextView.
		return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
	}

	protected String latestToast()
	{
		// Waits because a toast can come from a worker result posted later.
		device.waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The titles of the station's list rows. */
	protected List<String> rows()
	{
		// Only attached children are read, so rows outside the laid-out area are not listed. Each
		// row must hold a row_title TextView.
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	protected String streamUri()
	{
		// The expected stream is the station's simple class name as a path on the local server's
		// port.
		return "http://localhost:" + server.getPort() + "/" + name;
	}

	private List<String> managerActions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : device.serviceIntents)
		{
			// Keeps the actions of intents whose component class name ends in
			// <name>_PlaylistManager, in the order they were started.
			if (intent.getComponent().getClassName().endsWith(name + "_PlaylistManager"))
			{
				actions.add(intent.getAction());
			}
		}
		return actions;
	}

	private void click(int id)
	{
		// Clicks directly by id, bypassing Device's text search, then settles so the service state
		// has changed before the asserts run.
		station.findViewById(id).performClick();
		device.settle();
	}

	private void assertControls(boolean playShown)
	{
		assertEquals(playShown, station.findViewById(R.id.play).isShown());
		assertEquals(!playShown, station.findViewById(R.id.pause).isShown());
	}
}
