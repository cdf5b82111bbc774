/*
 * Commands arrive as started intents on the main thread. PLAY for a playlist the service does not
 * hold is parked in pendingPlaylistId until that playlist's manager calls onPlaylistLoaded, which
 * posts back to the main thread. play() builds a new MediaPlayer for each track and prepares it
 * asynchronously. PlayerListener then starts it, moves to the next track or reports failure.
 * setState is the single point where the state changes: it mirrors the state into the playlist,
 * runs the stream-title poller, updates the foreground notification and broadcasts. The volatile
 * fields let other threads read a consistent snapshot through the getters.
 */
package com.CaldeTec.Hits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

import unnamed.DownloadController;
import unnamed.LocalBroadcaster;
import unnamed.ServiceBinder;
import unnamed.StreamInfo;

// Plays the items of one shared Playlist with a MediaPlayer, in the foreground while a track is
// loaded. Clients bind for the instance and send commands as started intents.

public class AudioService extends Service
{
	public enum State { Stopped, Preparing, Playing, Paused }

	public static final String ACTION_START = "com.CaldeTec.Hits.audio.action.START";
	public static final String ACTION_PLAY = "com.CaldeTec.Hits.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.CaldeTec.Hits.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.CaldeTec.Hits.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.CaldeTec.Hits.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.CaldeTec.Hits.audio.action.NEXT";

	private static final String EXTRA = "com.CaldeTec.Hits.extra.";
	private static final String BROADCAST = "com.CaldeTec.Hits.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final long TITLE_POLL_MS = 15000;

	/**
	 * The service that is running, for the playlist managers' static hooks. Weak, so a destroyed
	 * service is not kept; onDestroy clears it too.
	 */
	private static volatile WeakReference<AudioService> runningService;

	/**
	 * Each command's PLAYER_TYPE extra replaces this value, which is kept when the extra is absent
	 * and sent back with every STATE_CHANGED broadcast.
	 */
	public int playerType;

	// Read from AsyncTask threads through the getters, written on the main thread.
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile State state = State.Stopped;
	private volatile String nowPlayingText = "";
	private volatile boolean streaming;
	private volatile MediaPlayer player;
	private boolean autoResume;

	/**
	 * A PLAY for a playlist the service does not hold waits here until the manager's LOAD
	 * delivers that playlist through onPlaylistLoaded.
	 */
	private volatile String pendingPlaylistId;
	/**
	 * Any value that is not a valid index, -1 included, falls back to the playlist's current
	 * index, then to 0.
	 */
	private int pendingTrackIndex = -1;

	private Handler handler;
	private LocalBroadcaster broadcaster;
	private WifiManager.WifiLock wifiLock;
	private boolean foreground;

	/**
	 * Called on a manager's worker thread after LOAD with the loaded playlist. The work is posted
	 * to the main thread, so the manager never waits.
	 */
	public static void onPlaylistLoaded(Playlist p)
	{
		postRefresh(p, true);
	}

	/**
	 * Called on a manager's worker thread after EXPAND with the expanded playlist, before the
	 * manager's broadcast.
	 */
	public static void onPlaylistExpanded(Playlist p)
	{
		postRefresh(p, false);
	}

	private static void postRefresh(final Playlist p, final boolean loaded)
	{
		WeakReference<AudioService> ref = runningService;
		final AudioService service = ref != null ? ref.get() : null;
		// Nothing happens if no service is running or the playlist has no id.
		if (service == null || p == null || p.id == null)
			return;
		service.handler.post(new Runnable() {
			@Override
			public void run()
			{
				// Only the awaited playlist starts playing; any other loaded or expanded playlist
				// is offered to refreshPlaylist.
				if (loaded && p.id.equals(service.pendingPlaylistId))
					service.playLoadedPlaylist(p);
				else
					service.refreshPlaylist(p);
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcaster = LocalBroadcaster.getInstance(this);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
			// Not counted, so repeated acquires from play and resume are all undone by one
			// release.
			wifiLock.setReferenceCounted(false);
		}
		// Set after handler, so a hook that sees this instance can always post to it.
		runningService = new WeakReference<>(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky restart delivers a null intent: the service just stays alive.
		if (intent == null || intent.getAction() == null)
			return START_STICKY;
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
			handlePlay(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action)) {
			// The index moves first and play() then starts whatever it lands on; play() does
			// nothing if that index holds no item.
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Removing the poller keeps it from running against a destroyed service.
		handler.removeCallbacks(titlePoller);
		releasePlayer();
		if (foreground)
			stopForeground(true);
		foreground = false;
		WeakReference<AudioService> ref = runningService;
		// Cleared only if it still points to this instance.
		if (ref != null && ref.get() == this)
			runningService = null;
		super.onDestroy();
	}

	private void handlePlay(Intent intent)
	{
		// -1 means the command names no track.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		Playlist current = playlist;
		// For example, holding playlist "A" and receiving PLAY for "B": "B" becomes pending and
		// its load intent is sent. Without a load intent, the command is dropped.
		if (playlistId != null && (current == null || !playlistId.equals(current.id))) {
			// Another playlist: its manager loads it, and onPlaylistLoaded starts the track.
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (loadIntent == null)
				return;
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			try {
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				// A failed send clears the wait, so a later LOAD of that playlist is only a
				// refresh.
				pendingPlaylistId = null;
			}
			return;
		}
		// Any earlier pending request is dropped, so a late LOAD cannot override this command.
		pendingPlaylistId = null;
		if (current == null)
			return;
		// An explicit index outside the playlist is ignored.
		if (index >= 0) {
			if (current.isValidIndex(index)) {
				current.setCurrentIndex(index);
				play(index);
			}
			return;
		}
		// With no index given, a paused track continues from where it stopped instead of
		// restarting.
		if (state == State.Paused && player != null) {
			resume();
			return;
		}
		// With no valid current index (for example -1), the first track is used; an empty playlist
		// plays nothing.
		index = current.getCurrentIndex();
		if (!current.isValidIndex(index))
			index = 0;
		if (!current.isValidIndex(index))
			return;
		// A track that is already starting or playing goes on.
		if ((state == State.Playing || state == State.Preparing)
			&& AudioItem.areSame(currentItem, current.getItem(index)))
			return;
		current.setCurrentIndex(index);
		play(index);
	}

	private void playLoadedPlaylist(Playlist p)
	{
		pendingPlaylistId = null;
		setPlaylist(p);
		int index = pendingTrackIndex;
		if (!p.isValidIndex(index))
			index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
		if (!p.isValidIndex(index))
			return;
		p.setCurrentIndex(index);
		play(index);
	}

	/**
	 * Adopts a new instance of the playlist being played, keeping the current item selected. A
	 * playlist without items is not taken, because it would leave nothing to move through.
	 */
	private void refreshPlaylist(Playlist p)
	{
		Playlist old = playlist;
		// The same instance, a different playlist or an empty one is ignored.
		if (old == null || old == p || !p.id.equals(old.id) || p.size() == 0)
			return;
		AudioItem item = currentItem;
		if (item != null) {
			// If indexOf finds no match, the URI alone is tried. If neither matches, the new
			// playlist keeps its own current index.
			int index = p.indexOf(item);
			if (index == -1)
				index = p.indexOfUri(item.uri);
			if (p.isValidIndex(index))
				p.setCurrentIndex(index);
		}
		// The user's shuffle and repeat settings carry over to the new instance.
		p.shuffleMode = old.shuffleMode;
		p.repeatMode = old.repeatMode;
		setPlaylist(p);
	}

	private void play(int index)
	{
		Playlist current = playlist;
		AudioItem item = current != null ? current.getItem(index) : null;
		if (item == null)
			return;
		// Releasing first clears player, so callbacks from the old player are ignored, and frees
		// the Wi-Fi lock.
		releasePlayer();
		// TRACK_CHANGED goes out only when the URI or title differs, so a repeated track does not
		// send it.
		if (!AudioItem.areSame(item, currentItem)) {
			currentItem = item;
			sendBroadcast("TRACK_CHANGED");
		}
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mp.setOnPreparedListener(playerListener);
		mp.setOnCompletionListener(playerListener);
		mp.setOnErrorListener(playerListener);
		player = mp;
		// Decides whether the Wi-Fi lock is taken and what isStreaming reports.
		streaming = !item.isAsset() && URLUtil.isNetworkUrl(item.uri);
		try {
			if (item.isAsset()) {
				// Assets are read from the playlist's folder: folder "audio" and uri "a.mp3" open
				// "audio/a.mp3". The descriptor may be closed once setDataSource returns.
				AssetFileDescriptor fd = getAssets().openFd(current.folder + "/" + item.uri);
				try {
					mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally {
					fd.close();
				}
			}
			else
				mp.setDataSource(item.uri);
		}
		catch (IOException | RuntimeException e) {
			// player is already set, so the stop inside fail releases this new player too.
			fail("Unable to play " + item.uri + ": " + e.getMessage());
			return;
		}
		if (streaming && wifiLock != null)
			wifiLock.acquire();
		// The state becomes Preparing before prepareAsync, so a pause during preparation stops the
		// player.
		setState(State.Preparing);
		mp.prepareAsync();
	}

	private final PlayerListener playerListener = new PlayerListener();

	/** The player's callbacks, on the main thread; those of a released player are ignored. */
	private class PlayerListener implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if (mp != player)
				return;
			mp.start();
			setState(State.Playing);
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if (mp == player)
				playAfter();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if (mp == player)
				fail("Playback error (" + what + ", " + extra + ")");
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	}

	/** After a track completes: the same again, the next one, or stop (repeat and shuffle as set). */
	private void playAfter()
	{
		Playlist current = playlist;
		if (current == null) {
			stop();
			return;
		}
		int index = current.getCurrentIndex();
		// ONE_TRACK replays the same index and never advances.
		if (current.repeatMode == Playlist.RepeatMode.ONE_TRACK && current.isValidIndex(index)) {
			play(index);
			return;
		}
		// At the end of the list without ALL_TRACKS, next() leaves the index where it is.
		current.next(Playlist.AdvanceReason.AUTOMATIC);
		int nextIndex = current.getCurrentIndex();
		// With 3 items at index 2 and no repeat, the index stays at 2 and playback stops. With
		// ALL_TRACKS, an unchanged index is played again.
		if ((nextIndex != index || current.repeatMode == Playlist.RepeatMode.ALL_TRACKS)
			&& current.isValidIndex(nextIndex))
			play(nextIndex);
		else
			stop();
	}

	private void fail(String message)
	{
		stop();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private void pause()
	{
		// Only a playing track is paused; a track still preparing is stopped instead, and any
		// other state is left alone.
		if (state == State.Playing) {
			player.pause();
			releaseWifiLock();
			setState(State.Paused);
		}
		else if (state == State.Preparing)
			stop();
	}

	private void resume()
	{
		// Called only when handlePlay has checked for a paused, existing player.
		if (streaming && wifiLock != null)
			wifiLock.acquire();
		player.start();
		setState(State.Playing);
	}

	private void stop()
	{
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer()
	{
		MediaPlayer mp = player;
		// The field is cleared before release, so callbacks and getPosition stop using the old
		// player.
		player = null;
		if (mp != null)
			mp.release();
		releaseWifiLock();
	}

	private void releaseWifiLock()
	{
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}

	private void setState(State newState)
	{
		// The state is mirrored into the playlist even when unchanged, so the held playlist always
		// matches.
		Playlist current = playlist;
		if (current != null)
			current.playerState = newState;
		if (state == newState)
			return;
		state = newState;
		// Polling starts at once on Playing and stops on every other state.
		handler.removeCallbacks(titlePoller);
		if (newState == State.Playing)
			handler.post(titlePoller);
		updateNotification();
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcaster.sendBroadcast(intent);
	}

	/** While a live stream plays, its SHOUTcast status page tells the title being streamed. */
	private final Runnable titlePoller = new Runnable() {
		@Override
		public void run()
		{
			final AudioItem item = currentItem;
			// Returning without reposting ends the polling.
			if (state != State.Playing || item == null || item.type == null || !item.type.isLiveStream())
				return;
			new DownloadController(new DownloadController.DownloadCallback() {
				@Override
				public void onError(String url, int errorCode)
				{
				}

				@Override
				public void onStreamInfo(StreamInfo info)
				{
					// A title is dropped if it is empty, if the track changed since the request,
					// or if playback stopped.
					if (info != null && info.getTitle().length() > 0 && item == currentItem && state != State.Stopped)
						setNowPlayingText(info.getTitle());
				}
			}).execute(item.uri);
			// While the check above passes, polling repeats every 15 seconds.
			handler.postDelayed(this, TITLE_POLL_MS);
		}
	};

	private void setNowPlayingText(String text)
	{
		// The check handles null and skips both the notification and the broadcast when nothing
		// changed.
		if (text == null ? nowPlayingText == null : text.equals(nowPlayingText))
			return;
		nowPlayingText = text;
		// No notification is shown while stopped, so only the broadcast goes out.
		if (state != State.Stopped)
			updateNotification();
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcaster.sendBroadcast(intent);
	}

	private Intent newBroadcast(String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void sendBroadcast(String name)
	{
		broadcaster.sendBroadcast(newBroadcast(name));
	}

	/**
	 * Foreground with the media notification while a track is preparing, playing or paused;
	 * back to the background, notification removed, when stopped.
	 */
	private void updateNotification()
	{
		if (state == State.Stopped) {
			if (foreground)
				stopForeground(true);
			foreground = false;
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android 8 and later, the channel is created the first time it is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
			&& manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(nowPlayingText)
			.setContentText(state.name())
			.setOngoing(state != State.Paused)
			.setOnlyAlertOnce(true)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		PendingIntent contentIntent = createContentIntent();
		if (contentIntent != null)
			builder.setContentIntent(contentIntent);
		Notification notification = builder.build();
		// The first update puts the service in the foreground; later ones replace the notification
		// under the same id.
		if (!foreground) {
			startForeground(R.id.audio_playback_notification, notification);
			foreground = true;
		}
		else if (manager != null)
			manager.notify(R.id.audio_playback_notification, notification);
	}

	/**
	 * Opens the activity that owns the playlist; its id is the activity's class name.
	 */
	private PendingIntent createContentIntent()
	{
		Playlist current = playlist;
		if (current == null || current.id == null)
			return null;
		try {
			Intent intent = new Intent(this, Class.forName(current.id));
			intent.putExtra("fromNotification", true);
			// With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused with its
			// extras refreshed.
			return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		catch (ClassNotFoundException e) {
			// A playlist id that names no loadable class gives a notification without a tap
			// action.
			return null;
		}
	}

	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist p)
	{
		Playlist old = playlist;
		// The old playlist is marked Stopped so it no longer shows as playing; the new one takes
		// the current state.
		if (old != null && old != p)
			old.playerState = State.Stopped;
		playlist = p;
		if (p != null)
			p.playerState = state;
	}

	public AudioItem getCurrentItem() { return currentItem; }
	public String getNowPlayingText() { return nowPlayingText; }

	public int getPosition()
	{
		MediaPlayer mp = player;
		State s = state;
		// -1 while stopped, preparing or without a player.
		if (mp == null || (s != State.Playing && s != State.Paused))
			return -1;
		try {
			return mp.getCurrentPosition();
		}
		catch (IllegalStateException e) {
			// Released on the main thread meanwhile: no position.
			return -1;
		}
	}

	public State getState() { return state; }
	public boolean hasTrack() { return currentItem != null; }
	public boolean isStopped() { return state == State.Stopped; }
	public boolean isPaused() { return state == State.Paused; }
	public boolean isPlaying() { return state == State.Playing; }
	public boolean isStreaming() { return streaming && state != State.Stopped; }

	public Playlist.ShuffleMode getShuffleMode()
	{
		Playlist current = playlist;
		// With no playlist or no mode set, SEQUENTIAL is reported.
		return current != null && current.shuffleMode != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode m)
	{
		Playlist current = playlist;
		if (current != null)
			current.repeatMode = m;
	}

	/** Stored only: nothing reads it yet. */
	public void setAutoResume(boolean b) { autoResume = b; }

	/** Stops the current track; a later PLAY starts it again from the beginning. */
	public void resetPlayback()
	{
		stop();
		Intent intent = newBroadcast("POSITION_CHANGED");
		// Listeners are told the position went back to 0.
		intent.putExtra(EXTRA + "SEEK_POSITION", 0);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * These give the command actions that clients send as started intents.
	 */
	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getPreviousAction() { return ACTION_PREVIOUS; }
	public String getNextAction() { return ACTION_NEXT; }
}
