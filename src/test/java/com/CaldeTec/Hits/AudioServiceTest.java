/*
 * Tests AudioService by calling onStartCommand with intents and then inspecting the service, the
 * shared Playlist and the broadcasts it sends. Robolectric's ShadowMediaPlayer replaces the
 * platform player. setUp makes preparation wait for the test, and a create listener keeps the
 * newest player's shadow so tests can fire its prepared, completion and error listeners. Each
 * helper idles the main looper after acting, so posted broadcasts are in the list before
 * assertions read it.
 */
package com.CaldeTec.Hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.LocalBroadcaster;
import unnamed.ServiceBinder;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the service's broadcast actions; names such as STATE_CHANGED are appended.
	 */
	private static final String BROADCAST = "com.CaldeTec.Hits.broadcast.";
	private static final String EXTRA = "com.CaldeTec.Hits.extra.";
	/** Any loadable class name works as the owner id; the notification opens that class. */
	private static final String ID = AudioServiceTest.class.getName();

	/**
	 * Each broadcast of the five registered actions, in arrival order; received() filters them by
	 * action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Shadow of the most recently created MediaPlayer; a changed reference means the service built
	 * a new player.
	 */
	private ShadowMediaPlayer lastPlayer;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Players prepare only when the test says so.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR", "POSITION_CHANGED" })
			filter.addAction(BROADCAST + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Intent bind = new Intent(AudioService.ACTION_START, null, RuntimeEnvironment.getApplication(), AudioService.class);
		// onBind returns a ServiceBinder whose serviceRef leads back to the created service, which
		// the tests then call directly.
		service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get().onBind(bind)).serviceRef.get();
		playlist = playlist(ID, "http://localhost:8000/a.mp3", "http://localhost:8000/b.mp3", "http://localhost:8000/c.mp3");
		service.setPlaylist(playlist);
		// Matches the PLAYER_TYPE extra that send() puts on each intent.
		service.playerType = 3;
	}

	private static Playlist playlist(String id, String... uris) {
		String[] titles = new String[uris.length];
		String[] descriptions = new String[uris.length];
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			titles[i] = "Track " + uris[i].substring(uris[i].lastIndexOf('/') + 1);
			descriptions[i] = "";
			types[i] = "FILE";
		}
		return new Playlist.PlaylistExpander(id, "Station/radio_playlist_1").expand(uris, titles, descriptions, types).build();
	}

	/**
	 * A null trackIndex leaves the extra off; the tests pass -1 to resume the paused track.
	 */
	private void send(String action, Integer trackIndex) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
		intent.putExtra(EXTRA + "PLAYER_TYPE", 3);
		if (trackIndex != null)
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fires the prepared listener on the newest player only, so a call made after a new player is
	 * built prepares that one.
	 */
	private void prepared() {
		lastPlayer.invokePreparedListener();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns one string per broadcast of the action, in order. With a null extra each entry is an
	 * empty string, so only the count matters.
	 */
	private List<String> received(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts)
			if ((BROADCAST + action).equals(intent.getAction()))
				values.add(extra == null ? "" : intent.getStringExtra(EXTRA + extra));
		return values;
	}

	@Test
	public void playPauseResumeStopThroughActions() {
		// A null intent, as after a sticky restart, must be accepted without disturbing the steps
		// that follow.
		service.onStartCommand(null, 0, 1); // sticky restart
		send(AudioService.ACTION_PLAY, 1);
		assertEquals(AudioService.State.Preparing, playlist.playerState);
		// The text is broadcast as soon as track 1 is chosen, before its player is prepared.
		assertEquals(Arrays.asList("Track b.mp3"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		prepared();
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, playlist.playerState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The saved intent behind the notification's PendingIntent must open the class named by ID
		// and carry fromNotification set to true.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), ID), open.getComponent());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(AudioService.ACTION_PAUSE, null);
		assertTrue(service.isPaused());
		send(AudioService.ACTION_PLAY, -1); // resumes the paused track, no new player
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());
		send(AudioService.ACTION_STOP, null);
		assertTrue(service.isStopped());
		// END is the shadow state after release, so stopping frees the player and does not just
		// halt it.
		assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(AudioService.State.Stopped, playlist.playerState);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), received("STATE_CHANGED", "STATE"));
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aPlayingStreamShowsTheTitleOfItsStatusPage() throws Exception {
		// StreamServer's status page will report this title for the stream.
		standin.StreamServer.ensureStarted().setTitle("Artist - Song");
		service.setPlaylist(new Playlist.PlaylistExpander(ID, "Station/radio_playlist_1").expand(new String[] { "http://localhost:8000/Station" },
			new String[] { "Station" }, new String[] { "" }, new String[] { "STREAM" }).build());
		send(AudioService.ACTION_PLAY, 0);
		prepared();
		// Polls up to 300 times at 10 ms, about three seconds, idling the looper until the
		// status-page title shows up.
		for (int i = 0; i < 300 && !"Artist - Song".equals(service.getNowPlayingText()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The item title comes first, and the status-page title then replaces it.
		assertEquals(Arrays.asList("Station", "Artist - Song"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
	}

	@Test
	public void nextAndPreviousMoveTheSharedPlaylist() {
		send(AudioService.ACTION_PLAY, 0);
		prepared();
		send(AudioService.ACTION_NEXT, null);
		assertEquals(1, playlist.getCurrentIndex());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.State.Preparing, service.getState());
		send(AudioService.ACTION_PREVIOUS, null);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Track a.mp3", service.getNowPlayingText());
		// One TRACK_CHANGED each for the play, the next and the previous.
		assertEquals(3, received("TRACK_CHANGED", null).size());
	}

	@Test
	public void completionFollowsRepeatMode() {
		// Index 2 is the last of the three tracks.
		send(AudioService.ACTION_PLAY, 2);
		prepared();
		lastPlayer.invokeCompletionListener(); // last track, repeat OFF: the end
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(AudioService.ACTION_PLAY, 2);
		prepared();
		lastPlayer.invokeCompletionListener(); // wraps around
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Preparing, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Prepares the player built for the wrapped-around track 0 before its completion is fired.
		prepared();
		ShadowMediaPlayer first = lastPlayer;
		lastPlayer.invokeCompletionListener(); // the same track again, on a new player
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(first != lastPlayer && lastPlayer.getState() == ShadowMediaPlayer.State.PREPARING);
	}

	@Test
	public void playerErrorBroadcastsErrorAndStops() {
		send(AudioService.ACTION_PLAY, 0);
		prepared();
		lastPlayer.invokeErrorListener(1, -1004);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());
		// Index 2, because the states run Preparing, Playing, then Stopped.
		assertEquals("Stopped", received("STATE_CHANGED", "STATE").get(2));
		assertEquals(1, received("ERROR", "ERROR_MESSAGE").size());
		assertNotNull(received("ERROR", "ERROR_MESSAGE").get(0));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void playForAnotherPlaylistLoadsItFirstAndRefreshKeepsTheTrack() {
		Application app = RuntimeEnvironment.getApplication();
		Intent load = new Intent("com.CaldeTec.Hits.Other.PlaylistManager.action.LOAD", null, app, AudioService.class);
		Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYLIST_ID", "Other");
		// The service does not hold playlist Other, so it must fire this PendingIntent, which
		// starts the LOAD action, and stay stopped.
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		Playlist other = playlist("Other", "http://localhost:8000/x.mp3", "http://localhost:8000/y.mp3");
		// The static callback hands the loaded list to the service, which plays the remembered
		// index 1, y.mp3.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(other, service.getPlaylist());
		assertEquals("Track y.mp3", service.getNowPlayingText());
		assertEquals(AudioService.State.Preparing, other.playerState);

		// A fresh copy of the same list, in another order: the playing track stays selected.
		Playlist reloaded = playlist("Other", "http://localhost:8000/y.mp3", "http://localhost:8000/x.mp3");
		AudioService.onPlaylistLoaded(reloaded);
		// Its id differs from Other, the playlist being played, so the service keeps reloaded.
		AudioService.onPlaylistLoaded(playlist(ID, "http://localhost:8000/z.mp3")); // not played: ignored
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(reloaded, service.getPlaylist());
		// y.mp3 moved to index 0 in the reloaded copy and stays current.
		assertEquals(0, reloaded.getCurrentIndex());
	}
}
