/*
 * Runs the radio screen: a RecyclerView list of playlist items with play, pause and stop controls,
 * driven by a bound AudioService and kept current through local broadcasts. The playlist is either
 * built at once from resource arrays or, when those arrays need expanding, loaded, expanded and
 * saved by the playlist manager service, whose broadcasts reach PlaylistManagerReceiver and then
 * refreshPlaylistAdapter. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so the two must stay paired. Context-menu actions
 * cover track info dialogs, sharing, caching, and setting a track as a sound once permissions are
 * granted.
 */
package com.CaldeTec.Hits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.ActionViewAnimator;
import unnamed.AdLoader;
import unnamed.AssetDescriptorTask;
import unnamed.BlinkTimer;
import unnamed.LocalBroadcaster;
import unnamed.CachePreferences;
import unnamed.CacheCallback;
import unnamed.ContextPermissions;
import unnamed.DisplayUtils;
import unnamed.DownloadController;
import unnamed.IdGenerator;
import unnamed.PlaylistAdapter;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.TimeFormatter;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

public class Radio113716 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Extra keys read by the audio service: the index of the track to start and the player type,
	 * which the intents built in this activity set to RADIO_PLAYER_TYPE.
	 */
	private static final String TRACK_INDEX = "com.CaldeTec.Hits.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.CaldeTec.Hits.extra.PLAYER_TYPE";
	/**
	 * Extra keys for the SetRingtoneService intent built in startSetSound: the AudioItem, the
	 * playlist folder it lives in, and the ringtone type, which is 1, 2 or 4 there.
	 */
	private static final String AUDIO_ITEM = "com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Bundle key for statusText, the text last put in the track title view, so onCreate can show
	 * it again after the activity is recreated.
	 */
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * File name handed to the playlist manager for every load, save and expand request;
	 * PLAYLIST_PATH is the name given to the playlists built in onCreate and expandPlaylist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Radio113716_playlist.json";
	private static final String PLAYLIST_PATH = "Radio113716/radio_playlist_6";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; sent as the maximum playlist age on a normal
	 * start and from onRestart when the manager reports SAVED.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/** Player type handed to the audio service for this radio activity. */
	private static final int RADIO_PLAYER_TYPE = 3;

	/**
	 * Request code for the system write-settings screen opened in requestWriteSettingsPermission;
	 * onActivityResult matches it and finishes the pending sound action if permission was granted.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Managed dialog ids. Showing DIALOG_WAITING_FOR_TRACK_INFO is what starts a lookup, in
	 * onPrepareDialog, and the lookup callbacks then replace it with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

	/**
	 * Id given to the inflated controls layout in place of the stub's own id.
	 */
	private static final int CONTROLS_VIEW_STUB_ID = -1;

	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; player actions check it
	 * for null because they can arrive before the binding has completed.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBound and audioCacheService are set by cacheConnection; while audioCacheService is
	 * null, the cache actions fall back to start intents sent to AudioCacheService.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcaster on which the three receivers are registered in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcaster broadcastSender;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * View of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * These trackInfo fields hold the text shown in the track info dialog; each is saved in
	 * onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same content
	 * and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the waiting dialog is in use, and it is
	 * saved as a Parcelable so the lookup can be started again after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup; it is cancelled when the waiting dialog is cancelled and in onDestroy,
	 * and set to null as soon as a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose metadata query reported an error, written by the download
	 * callback; isNewHtml uses it to skip querying that stream again. volatile makes a write from
	 * another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand;
	 * then loading, saving on stop and reloading on restart all go through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to play track 0 once both the playlist and the service exist; set on a
	 * fresh launch that does not come from a notification, and consumed by onServiceConnected or
	 * refreshPlaylistAdapter, whichever sees both first.
	 */
	private boolean autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item captured in onCreateOptionsMenu, or null when the menu has no refresh entry.
	 * refreshAnimating records an animation requested before the item existed, and needRefresh
	 * decides whether the item is kept in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefresh;
	/**
	 * True while the track info dialog is open; its OK button and its cancel set it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list; when the service already holds the same playlist,
	 * onServiceConnected swaps in the service's instance so both share the current index and
	 * player state.
	 */
	private Playlist playlist;
	private CacheCallback cacheCallback;

	/**
	 * Control views are looked up lazily; seekBar and trackTitleView are reset to null in onStop.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Resolved in onCreate and used to name the station in share text when no track text is
	 * available.
	 */
	int stationId = -1;
	/**
	 * Sound action waiting for a permission: pendingType is the context menu group (1 ringtone, 2
	 * notification, 3 alarm) and pendingTrack the track index; -1 means nothing pending, and each
	 * permission outcome resets both.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	/**
	 * Read from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarTheme, which onCreate calls and onToolbarSwatchReady
	 * calls again.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * audioBinding is set when bindService is called and, like audioBound, is cleared only in
	 * onStop; onStart binds only when both are false and onStop unbinds when either is true, so
	 * each bind is matched by one unbind.
	 */
	private boolean audioBound = false, audioBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick to alternate the time view between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display when the activity was created; stays -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It wins over autoPlayFirst and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding to the audio service: on connect it reconciles this activity's playlist with the
	 * service's and may run the one-shot auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			audioBound = true;

			// Runs before the playlists are reconciled so the title, time and buttons reflect what
			// the service is already doing.
			syncPlayerState();

			/* Blink the time display if this playlist is paused in the service. */
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Three cases: the service holds a non-empty playlist that is this one, so its
				// instance is adopted; it holds a non-empty other playlist, so nothing changes and
				// that playback continues; or it holds none or an empty one, so this playlist is
				// handed over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's playlist instance
						playlist = servicePlaylist;
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoResume(false);

						// The playlist adapter has a reference to the old Playlist instance too
						PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						// Without this the adapter would keep drawing the old instance, whose
						// current index no longer follows the service.
						if (audioListAdapter != null)
							audioListAdapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoResume(false);
				}

				// A track requested by the launching intent wins over auto-playing the first
				// track. Both are one-shot and are cleared here so a later rebind does not start
				// playback again. Either plays only when the service is stopped, or paused on
				// another playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// Example: with the service paused on another playlist and autoPlayTrack 4,
				// canAutoPlay is true and track 4 starts; if it is paused on this playlist nothing
				// plays, but both one-shot flags are still cleared.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy,
		// and audioBinding stays set, so onStart will not bind again before onStop has run.
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * Binding to the cache service; on connect it selects the shared audio cache and loads this
	 * radio's cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			audioCacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadCacheFile("Radio113716_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheCallback = null;
		}
	};

	/**
	 * Blinks the elapsed-time view while playback is paused: each tick shows or hides it and flips
	 * titleBlinkVisible. The service receiver starts it on Paused and stops it on Preparing,
	 * Playing and Stopped, then forces the view visible so it cannot be left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position about once a second. A position of -1 means none is known and
	 * shows 0:00; the runnable reposts itself only while the service reports playing, so it ends
	 * by itself after pause or stop and syncPlayerState restarts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setTimeText(TimeFormatter.format(currentPosition));
					else
						setTimeText("0:00");

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Row tap from the adapter; a negative index means no row and is ignored before any playback
	 * starts.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0)
			return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry's item id is the track index and its group id the
	 * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
	 * reads back. Info appears only for a non-null item, ringtone only on devices with telephony,
	 * and invalid indexes get no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Return from the write-settings screen opened by requestWriteSettingsPermission: a granted
	 * permission continues the pending action, anything else drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		/* Take care of set sound */
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				/* We have permission to set ringtones -- go finish selected action. */
				if (pendingType != -1 && pendingTrack != -1) {
					// The storage permission check inside may still defer the action to
					// onRequestPermissionsResult.
					setSoundWithPermission(pendingType, pendingTrack);	// note clears pendingType and pendingTrack
				}
			} else {
				// No WRITE_SETTINGS permission: cancel
				pendingType = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	* Event handler for button clicks.
	*/
	@Override
	public void onClick(View v) {
		// Handles the control buttons. Play, pause and stop go to the service as start intents, so
		// they do nothing before the service is bound; previous and next move the service when it
		// holds this playlist and otherwise only the local current index.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over first so the start intent's index refers to it;
					// the index is the playlist's current one, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;

					Intent startIntent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
					startIntent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra(PLAYER_TYPE, RADIO_PLAYER_TYPE);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return;
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
					startService(stopIntent);
				}
				return;
			} else if (id == R.id.prev) {
				// Local move only: the service is not told, and the list is redrawn so the new
				// current row is marked.
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), (Uri)null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SHUFFLE and SEQUENTIAL; any mode other than SEQUENTIAL
				// counts as on and switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				}
			}
		}
	}

	/**
	 * Runs a context menu action. The item id is the track index and -1 goes to super; handled
	 * groups return true and unknown ones go to super. Groups 11 to 19 cover download-and-play,
	 * caching, cancelling a download, play, pause, stop, position reset and deleting the cached
	 * copy of the chosen row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId(), groupId;

		if (index != -1) {
			groupId = item.getGroupId();

			switch (groupId) {
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						// Showing the waiting dialog triggers onPrepareDialog, which starts the
						// actual lookup for gettingTrackInfoItem.
						showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				}
				break;
			}

			case 1:
				// Two permissions are involved: WRITE_SETTINGS here, requested through the system
				// screen if missing, and then external storage inside setSoundWithPermission.
				if (ringtoneEnabled) {
					/* If the user granted permission to set the ringtone, we can do it now. */
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						/* Request WRITE_SETTINGS permission. */
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;
					String s;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Share text comes from the item; when that yields nothing, the
							// station name is shared instead.
							s = getListeningToText(audioItem);
							if (s.length() == 0)
								s = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			case 11: {
				/* Download the track and play it when the download completes. */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items qualify. The play intent is wrapped in a
					// PendingIntent given to the cache service and carries the playlist id, the
					// manager prefix, the title and a PendingIntent that reloads the saved
					// playlist file, so playback can start without this activity. Separate
					// IdGenerator request codes keep the two PendingIntents from matching each
					// other.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", (Uri)null, this, AudioService.class);
						playIntent.putExtra(TRACK_INDEX, index);
						playIntent.putExtra(PLAYER_TYPE, RADIO_PLAYER_TYPE);
						if (currentPlaylist != null)
							playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113716_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
						Intent playlistLoadIntent = Radio113716_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null) {
							// Calls the bound cache service directly when available; otherwise
							// sends the same request as a DOWNLOAD start intent with autoplay on.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							else {
								Intent intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", (Uri)null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
								intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12:
				/* Cache it */
				if (playlist != null) {
					// Downloads without autoplay, through the start intent when the cache service
					// is not bound.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", (Uri)null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
							startService(intent);
						} else
							audioCacheService.downloadFile(audioItem.uri);
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it this action does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			// Both groups simply play the row, like a tap.
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop apply only when the service's playlist is this one and the row is
				// its current track; otherwise nothing is sent.
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingThisTrack) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingThisTrack) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 18:
				// Reset: for the current track the service's playback is reset and the cached
				// position set to 0; for other rows only the cached position is cleared, which
				// needs the cache service. The list is redrawn only when something was reset.
				boolean reset = false;
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingThisTrack) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoResume(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				// Deletes the cached copy, through the bound service or a DELETE start intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else {
							Intent intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", (Uri)null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return(super.onContextItemSelected(item));
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up views and decides how the playlist is obtained. Saved state restores the track info
	 * fields and refresh flags, and the launching intent supplies the one-shot auto-play request.
	 * The playlist is then requested from the playlist manager, built from the resource arrays at
	 * once, or left to a load already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastSender = LocalBroadcaster.getInstance(this);

		setToolbarTitle(R.string.Radio113716_activity_title);

		boolean gettingTrackInfoState = false;

		/* Create control views. */
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// If inflation returns no view the stub is hidden instead.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(CONTROLS_VIEW_STUB_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// A button may already have been found, so each is looked up only while still null before
		// its click listener is set.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Create recycler view and its layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		/* Get ID of station, so we can share the station name if audio is not playing. */
		if (stationId == -1)
			stationId = StationNameHelper.getStationId(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// gettingTrackInfoState is true when the info dialog was open or a lookup was pending;
			// it selects a maximum age of 0 for the playlist load below.
			gettingTrackInfoState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				gettingTrackInfoState = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Read only on a fresh start, so recreation after a rotation does not start the track
			// again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		/* On the first start of this activity, auto-play the first track once the playlist is ready. */
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// With no load running, an expandable playlist is requested from the manager and arrives
		// through PlaylistManagerReceiver, while a plain one is built from the resource arrays and
		// shown at once. With a load running, only the flags are recomputed on a fresh start and
		// the refresh animation resumed.
		if (!Radio113716_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113716_track_types, R.array.Radio113716_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// The one-day limit normally; 0 while the track info dialog is open or its lookup
				// is pending.
				startLoadPlaylist(!showingTrackInfo && !gettingTrackInfoState ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				/* Playlist isn't expandable, set it up for display */
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = PLAYLIST_PATH;
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio113716_track_files, R.array.Radio113716_track_titles, R.array.Radio113716_track_descriptions, R.array.Radio113716_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The playlist id is the activity class name; expandPlaylist builds its template
				// with the same name, id and modes.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113716_track_types, R.array.Radio113716_track_files);
			}

			/* Show the refresh animation if the playlist manager is still working. */
			if (Radio113716_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the display's current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyToolbarTheme take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Cancelling the waiting dialog while a lookup runs
	 * aborts it and removes the dialog, so the next showDialog builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;

		case DIALOG_WAITING_FOR_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return(dialog);
	}

	/**
	 * Share is forced into the action bar when enabled and removed otherwise. The refresh entry
	 * stays only when needRefresh; its item is kept so a pending animation can start now and later
	 * calls can stop it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		/* Save a reference to the refresh item, so we can set/clear it later. */
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Reloads the content ad after the base class has handled the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup, stops the blink and drops the service reference before the base class
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options menu. Handled items return true; the shuffle items return false after acting, so
	 * super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		boolean result;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.refresh:
			/* Save the current list position before the playlist is expanded again. */
			saveListState();
			// Expanding rebuilds the playlist from the resources; the scroll position saved first
			// is restored by refreshPlaylistAdapter when the result arrives.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;

				setRepeatMode(repeatMode, null);
				result = true;
			} else
				result = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;

				setRepeatMode(repeatMode, null);
				result = true;
			} else
				result = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;

				setRepeatMode(repeatMode, null);
				result = true;
			} else
				result = false;
			break;

		case R.id.share:
			/* Use Intent.ACTION_SEND. */
			String s = "";

			/* Add info about current track, if any. Even if there's no current track,
			 * we can still share the station name.
			 */
			if (audioService != null && audioService.hasTrack()) {
				// Example: now-playing text A and a current item with URL U give listening_to
				// formatted with A, then a space and U. Text equal to the no_track placeholder is
				// skipped, leaving U alone.
				String songText = audioService.getNowPlayingText();
				if (songText != null && songText.length() > 0 && !songText.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, songText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (s.length() > 0)
						s += " ";
					s += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a service track, the playlist's current item is described instead.
				s = getListeningToText(playlist.getCurrentItem());
			}

			if (s.length() == 0)
				s = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, s);

			startActivity(intent);
			result = true;
			break;

		case R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
			result = false;
			break;

		case R.id.shuffle_mode_on:
			mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
			result = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;

		default:
			result = false;
			break;
		}

		return(result || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the list scroll and player state whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	/**
	 * Fills a dialog just before it is shown. For the info dialog each optional section (artist,
	 * album, year, stream status, description) shows its heading, divider and text only when
	 * non-empty and is GONE otherwise. For the waiting dialog it starts the lookup that later
	 * replaces it.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View labelView, lineView;
		String text;

		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo) {
				return;
			}

			if (trackInfoView == null)
				return;

			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty or missing title shows the track_has_no_title text instead.
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					text = trackInfoTitle;
				else
					text = getString(R.string.track_has_no_title);
				textView.setText(text);
			}

			labelView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (labelView != null)
					labelView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null)
					labelView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			labelView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (labelView != null)
					labelView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null)
					labelView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			labelView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (labelView != null)
					labelView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null)
					labelView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (labelView != null)
					labelView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null)
					labelView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			labelView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (labelView != null)
					labelView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved offset is applied after the dialog has laid out its
						// text; a trackInfoScrollY of 240 restored from the bundle returns the
						// description to where it was being read.
						scrollView.post(new Runnable() {
							final public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (labelView != null)
					labelView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
			final AudioItem audioItem = gettingTrackInfoItem;
			// With no item to look up, the dialog removal and error toast are posted to run after
			// this preparation has finished rather than inside it.
			if (audioItem == null) {
				if (handler != null) {
					Runnable r = new Runnable() {
						public final void run() {
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
							Toast.makeText(Radio113716.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					};
					handler.post(r);
				}
			} else if (audioItem.type.isLiveStream()) {
				/* Only query the stream metadata if the stream's HTML is not known to be bad. */
				if (isNewHtml(audioItem.uri)) {
					// Stream info is fetched by DownloadController; its error callback records the
					// URL in lastBadHtml, and received stream info goes to showTrackInfo.
					gettingTrackInfoItem = audioItem;
					DownloadController.DownloadCallback listener = new DownloadController.DownloadCallback() {
						public final void onError(String url, int errorCode) {
							lastBadHtml = url;
						}
						public final void onStreamInfo(StreamInfo info) {
							showTrackInfo(audioItem, info);
						}
					};

					DownloadController task = new DownloadController(listener);
					trackInfoTask = task;
					task.execute(new String[] {audioItem.uri});
					return;
				}
				// A stream whose URL failed last time is shown without a query, with empty stream
				// info.
				showTrackInfo(audioItem, StreamInfo.empty());
			} else {
				gettingTrackInfoItem = audioItem;
				// One callback serves both file readers. It clears the lookup state at once and
				// posts the UI work: the title falls back to the item's title when the tags have
				// none, missing info leaves artist, album and year empty, and the description
				// always comes from the item.
				TrackInfoCallback listener = new TrackInfoCallback() {
					public final void onTrackInfo(final TrackInfo info) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public final void run() {
									removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

									trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (audioItem.isAsset()) {
					/* Read the tags from the bundled asset file. */
					AssetDescriptorTask task = new AssetDescriptorTask(listener);
					trackInfoTask = task;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
						// folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup state is cleared and the
						// dialog removal and error toast are posted.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public final void run() {
									removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
									Toast.makeText(Radio113716.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					/* Read the tags from the start of the remote file. */
					TrackInfoLoader loader = new TrackInfoLoader(listener);
					trackInfoTask = loader;
					loader.execute(new String[] {audioItem.uri});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Result of the storage request made in setSoundWithPermission, whose request code is the
	 * sound type. Groups 1, 2 and 3 map to ringtone types 1, 2 and 4 as there; pendingTrack must
	 * still hold the index, and both pending fields are reset for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
				startSetSound(pendingTrack, 1);
			break;

		case 2:
			if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
				startSetSound(pendingTrack, 2);
			break;

		case 3:
			if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
				startSetSound(pendingTrack, 4);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Only expandable playlists are reloaded: EXPANDED re-runs the expansion, SAVED reloads the
	 * file with the one-day limit, and any other status does nothing. The ad loader is reset
	 * first.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Radio113716_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				/* Reload the saved playlist if it is old enough. */
				startLoadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Saves the track info and refresh state under the keys onCreate reads back, so the keys must
	 * match exactly in both places. The description scroll offset is read from the live dialog
	 * only while it is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service and registers the three local receivers, each only when not already
	 * done, then syncs the controls with any service already bound. onStop undoes each of these
	 * steps.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service
		if (audioBound == false && audioBinding == false) {
			// Set before bindService so onStop unbinds even when the connection callback has not
			// run yet.
			audioBinding = true;
			Uri data = null;
			String action = "com.CaldeTec.Hits.audio.action.START";
			Intent startIntent = new Intent(action, data, this, AudioService.class);
			startIntent.putExtra(PLAYER_TYPE, RADIO_PLAYER_TYPE);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		/* Register broadcast receivers. */
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
			filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
			filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
			filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastSender.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastSender.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastSender.registerReceiver(playlistManagerReceiver, filter);
		}

		// Before the connection exists this does nothing; onServiceConnected runs it again.
		syncPlayerState();
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds, unregisters the receivers and forgets cached views so later calls look them up
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio113716_PlaylistManager.isSaving(this))
			savePlaylistState();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastSender.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastSender.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastSender.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		/* Stop refresh animation, if it's running. */
		stopRefreshAnimation();
	}

	/**
	 * A swatch color of -1 leaves the controls' background unchanged; the text color is applied in
	 * either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * Analytics type and title; getActivityTitleForAnalytics is also called after user playback
	 * actions.
	 */
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio113716_activity_title); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * Builds share text for an item. Example: title T, artist A, no album, year Y and URL U give
	 * listening_to formatted with "T (A, Y) U". An item without a title falls back to its uri
	 * alone; a null item or one with neither yields an empty string.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String title, artist, album, year;
				boolean artistExists, albumExists, yearExists;

				title = audioItem.title;
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				artistExists = artist != null && artist.length() > 0;
				albumExists = album != null && album.length() > 0;
				yearExists = year != null && year.length() > 0;
				/* Append artist, album and year in parentheses. */
				if (artistExists || albumExists || yearExists) {
					title += " (";
					if (artistExists) {
						title += artist;
						if (albumExists)
							title += ", " + album;
						if (yearExists)
							title += ", " + year;
					} else if (albumExists) {
						title += album;
						if (yearExists)
							title += ", " + year;
					} else {
						title += year;
					}
					title += ")";
				}

				if (audioItem.hasUrl())
					text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				else
					text = title;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}

		// A non-empty text is wrapped in the listening_to string; an empty one is returned as is.
		return(text.length() == 0 ? "" : getString(R.string.listening_to, text));
	}

	/**
	 * Sets the chosen sound once WRITE_SETTINGS is held; it also needs external storage
	 * permission. Without it, the request is made directly or after a rationale dialog, with the
	 * type as request code, and onRequestPermissionsResult finishes the job. With it, group 3
	 * becomes ringtone type 4 and the pending fields are cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingType = type;
		pendingTrack = index;

		if (ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted; show an explanation first if needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from pendingType, which this method set
								// before showing the dialog.
								ActivityCompat.requestPermissions(Radio113716.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrack = -1;
								break;

							default:
								// Cancel
								pendingType = -1;
								pendingTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							pendingType = -1;
							pendingTrack = -1;
						}
					});
			} else {
				// The request code is the sound type, checked again in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		switch (type) {
		case 1:
			startSetSound(index, 1);
			break;

		case 2:
			startSetSound(index, 2);
			break;

		case 3:
			startSetSound(index, 4);
			break;
		}

		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved file, passing maxAgeMs as the age limit; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expansion.
	 */
	private void startLoadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113716.PlaylistManager.action.LOAD", (Uri)null, this, Radio113716_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Shows info for a live stream. Lookup state is cleared at once and the UI work posted: with
	 * real metadata the title becomes the item title, two line breaks and the stream title, and
	 * the status field lists online or offline (nonzero status means online), current and unique
	 * listeners, peak, maximum and bitrate, one per line. Metadata that is the StreamInfo.empty()
	 * instance, compared by reference, leaves only the item title.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			Runnable r = new Runnable() {
				public final void run() {
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

					String quality;
					/* Set shoutcast (stream status) field. */
					if (metadata != null && metadata != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getTitle().length() > 0)
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getTitle();
						else
							trackInfoTitle = audioItem.title;
						quality = getString(metadata.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineSeparator + getString
							(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString
							(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString
							(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString
							(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						quality = "";
					}

					trackInfoShoutcast = quality;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			};
			handler.post(r);
		}
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's, and stores its name under
	 * PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Applies the repeat mode through the service and on this playlist, and stores its name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Example: show true while the service holds this playlist shows pause and hides play; show
	 * false, or another playlist in the service, shows play.
	 */
	private void updatePlayButtons(boolean show) {
		/* The pause button replaces the play button while this playlist is playing. */
		boolean showPauseButton = show && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
	}

	/**
	 * WRITE_SETTINGS is a special grant from API 23 on; earlier versions report it as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * False for a null URL or for the URL whose query last failed.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the pending action and asks the user; OK opens the system write-settings screen for
	 * this package, whose result returns through onActivityResult, and any other button or a
	 * cancel drops the action.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingTrack = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					pendingType = -1;
					pendingTrack = -1;
				}
			});
	}

	/**
	 * Reuses one Toast so a new message replaces the one on screen instead of queuing behind it.
	 */
	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	/**
	 * Colors the control icons and texts. -1 derives a contrasting color from the toolbar theme
	 * when one is set; any other value is used as given. The tint color is recomputed from the
	 * same theme.
	 */
	private void applyToolbarTheme(int toolbarTextColor) {
		/* Without an explicit color, take the text color from the toolbar theme. */
		if (toolbarTextColor == -1) {
			int theme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, theme));
			}
		} else {
			textColor = toolbarTextColor;
		}

		tintColor = textColor;
		int theme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, theme), textColor);
		}

		ImageView imageView;
		TextView textView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present and index valid, not a live
	 * stream, and ringtone type 1 only on a phone; then SetRingtoneService is started.
	 * ringtoneType must be 1, 2 or 4, since getSoundTypeName throws for any other value.
	 */
	private void startSetSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			// Set the sound
			Intent intent;
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(AUDIO_ITEM, audioItem);
						intent.putExtra(AUDIO_FOLDER, playlist.folder);
						intent.putExtra(RINGTONE_TYPE, ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finds the time view on first use and writes to it only if the layout has one.
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Plays a row: the local current index moves first, then the item is fetched from the adapter,
	 * and without an item or a service nothing is sent. trackTitleView is reset so
	 * syncPlayerState, which sets the title only when that view is null, shows the new title. When
	 * not bound, the play intent is also used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = RADIO_PLAYER_TYPE;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX, index);
			startService(intent);
			trackTitleView = null;

			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerState();
			}
		}
	}

	/* Hands the given playlist to the audio service, carrying over the current track and player state. */
	private void syncPlaylistStates(Playlist newPlaylist) {
		// Example: the service's current index 3 no longer points at its current item, which sits
		// at 5 in the new playlist, so index 5 is set. The lookup tries the item, then its uri,
		// and a miss leaves the index unchanged. A service playlist belonging to another playlist
		// returns early, leaving the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// Carries the service's player state onto the new playlist before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}

	/**
	 * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE settings.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order: stored PLAYLIST_MODE, then this playlist's mode, then the service's, then SEQUENTIAL.
	 * The stored value is written by setPlaylistMode with mode.name(); valueOf throws
	 * IllegalArgumentException on any other name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return(mode);
	}

	/**
	 * Scrolls to the row stored by saveListState in the activity's private preferences, or to row
	 * 0.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot before the SAVE intent, since the intent
	 * carries only the file name.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113716.PlaylistManager.action.SAVE", (Uri)null, this, Radio113716_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio113716_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True whenever the service holds this playlist, whatever its player state; paused and stopped
	 * count too.
	 */
	private boolean isPlaylistPlaying() {
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		boolean result = audioService != null && playlist != null &&
			playlist.isSamePlaylist(servicePlaylist);
		return result;
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to display names for toasts; other values throw.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;

		switch (ringtoneType) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return(typeName);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	/**
	 * When the menu has no refresh item yet, only the request is recorded; onCreateOptionsMenu
	 * starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			ActionViewAnimator.start(refreshMenuItem);
			refreshAnimating = false;
		} else
			refreshAnimating = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			ActionViewAnimator.stop(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A template with the same
	 * name, id and modes as onCreate's goes through the manager's static slot, the array ids and
	 * file name go in the intent, and the result is saved after expanding. PLAYLIST_EXPANDED then
	 * stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113716.PlaylistManager.action.EXPAND", (Uri)null, getApplicationContext(), Radio113716_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = PLAYLIST_PATH;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio113716_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113716_track_files);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113716_track_titles);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113716_track_descriptions);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113716_track_types);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Points the adapter at the current playlist, restores the scroll, then runs the one-shot
	 * auto-play. A requested track beats autoPlayFirst, and either plays only when the service is
	 * stopped or paused on another playlist. Without the service both flags survive for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		/* Relink adapter to updated playlist. */
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113716));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			// Play a requested track (or the first one) unless the service is already busy with this playlist.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayFirst) {
				return;
			} else {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}

			/* Flag is now consumed. */
			autoPlayFirst = false;
		}
	}

	/*
	 * PlaylistManagerReceiver handles the broadcasts from the playlist manager
	 * and updates the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED syncs the loaded playlist and saves it; NOT_LOADED expands from the resources;
		 * EXPANDED syncs and stops the animation; an ERROR carrying ERROR_EXPANDING also stops it.
		 * PLAYLIST_SAVED needs no action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				syncPlaylist(true);
			} else if ("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/* No saved playlist -- expand it from the resources. */
				expandPlaylist();
			} else if ("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncPlaylist(false);

				stopRefreshAnimation();
			} else if ("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.CaldeTec.Hits.Radio113716.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(errorString);

					switch (error) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}

		/**
		 * Replaces this playlist with the manager's, forcing repeat OFF and the saved shuffle
		 * mode, syncs it with the service and redraws. mustPlayCurrentTrack is false when there is
		 * no service or it holds another playlist, and then this method does not hand the playlist
		 * over itself. loaded true also saves the playlist again and refreshes the controls and
		 * blink.
		 */
		public void syncPlaylist(boolean loaded) {
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode modeAtStart;
			boolean mustPlayCurrentTrack = true;

			/* Only give the new playlist to the service if it has none or is using the old one. */
			if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				mustPlayCurrentTrack = false;

			modeAtStart = getPlaylistMode();

			loadedPlaylist = Radio113716_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = modeAtStart;

				syncPlaylistStates(playlist);

				refreshPlaylistAdapter();

				if (loaded)
					savePlaylistState();

				if (mustPlayCurrentTrack) {
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
				}

				if (loaded) {
					syncPlayerState();

					/* Blink the time display if this playlist is paused in the service. */
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls, but only while the service holds this playlist.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			/* If our current playlist is not playing, ignore the change. */
			if (!isPlaylistPlaying())
				return;

			if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);

				AudioService.State audioState = AudioService.State.valueOf(state);

				// Preparing and Playing show the pause button and stop the blink; Stopped resets
				// the time and clears a real title; Paused shows play and starts the blink. Every
				// state change redraws the list.
				switch (audioState) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// After a stop the title is cleared unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					syncPlayerState();
					updatePlayButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar when there is one and update the time text in
				// both cases.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track placeholder; while stopped, a new
				// text is blanked if a real title is showing.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					/* Once stopped, keep the title cleared. */
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist off the main thread and reports whether any
	 * changed. Pinned entries are unpinned when keeping is off or the file is gone; DOWNLOADED
	 * ones are pinned if the file exists and reset to NONE otherwise. With a service, queued items
	 * download when auto-download is on, PLAYING or STREAMING entries not current become STOPPED,
	 * and the current track mirrors the player state.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio113716 radio;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			boolean keepFlag = false;
			boolean cacheFlag = false;
			boolean srcFileExists = false;

			if (radio.playlist == null || radio.audioCacheService == null) {
				return changed;
			}

			keepFlag = CachePreferences.isCacheEnabled();
			cacheFlag = CachePreferences.isAutoDownloadEnabled();

			if (radio.audioService != null) {
				boolean isPlayingFromPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				AudioItem playedItem = isPlayingFromPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int count = radio.playlist.size();

				boolean validItem;
				boolean validCacheItem;
				boolean isTrackPlaying;
				String streamURI;
				CacheItem cacheItem;

				// The loop checks isCancelled for each item, so the cancel in onStop takes effect
				// between items.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = radio.playlist.getItem(i);
					if (audioItem != null) {
						streamURI = audioItem.uri;

						isTrackPlaying = audioItem.isSameAs(playedItem);

						if (radio.audioCacheService.hasItem(streamURI)) {
							cacheItem = radio.audioCacheService.getCacheItem(streamURI);
							if (cacheItem.pinned) {
								// srcFileExists requires keeping to be enabled, a non-empty file
								// name and the file present on disk.
								srcFileExists = keepFlag &&
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
								if (!srcFileExists) {
									radio.audioCacheService.setItemFlag(streamURI, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								srcFileExists = keepFlag &&
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
								if (srcFileExists) {
									radio.audioCacheService.setItemFlag(streamURI, true);
								} else {
									radio.audioCacheService.setItemStatus(streamURI, CacheItem.Status.NONE);
								}
								changed = true;
							}

							CacheItem.Status status = cacheItem.status;

							if (cacheFlag && status == CacheItem.Status.QUEUED) {
								validItem = audioItem.isDownloadable();
								validCacheItem = validItem && !audioItem.type.isLiveStream();
								if (validCacheItem) {
									radio.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
								(!isPlayingFromPlaylist || !isTrackPlaying)) {
								/* This track is no longer playing, so mark it as stopped. */
								radio.audioCacheService.setItemStatus(streamURI, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						if (isPlayingFromPlaylist && isTrackPlaying) {
							/* Reflect the player state of the current track in the cache. */
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									radio.audioCacheService.setItemStatus(streamURI, CacheItem.Status.STREAMING);
								else
									radio.audioCacheService.setItemStatus(streamURI, CacheItem.Status.PLAYING);
								changed = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(streamURI, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a service only pin and download states are fixed; continue skips
				// counting entries left unchanged.
				String streamURI;
				CacheItem cacheItem;

				int count = radio.playlist.size();

				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = radio.playlist.getItem(i);
					if (audioItem != null) {
						streamURI = audioItem.uri;

						if (radio.audioCacheService.hasItem(streamURI)) {
							cacheItem = radio.audioCacheService.getCacheItem(streamURI);

							if (cacheItem.pinned) {
								srcFileExists = keepFlag &&
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
								if (!srcFileExists) {
									radio.audioCacheService.setItemFlag(streamURI, false);
								} else
									continue;
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								srcFileExists = keepFlag &&
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									(new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
								if (srcFileExists) {
									radio.audioCacheService.setItemFlag(streamURI, true);
								} else {
									radio.audioCacheService.setItemStatus(streamURI, CacheItem.Status.NONE);
								}
							} else
								continue;

							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A changed cache redraws the list so the rows show the new cache states.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (isCancelled())
				return;

			if (changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Also records the text in statusText, which is saved with the instance and compared with
	 * no_track when playback stops.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Restores title, time and buttons when the service holds this playlist. The title is set only
	 * when trackTitleView is null, which playTrack and onStop arrange; the progress poll is
	 * removed before reposting so only one runs.
	 */
	private void syncPlayerState() {
		if (audioService != null) {
			/* Restore the title, time and play/pause buttons if this playlist is playing. */
			if (isPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.removeCallbacks(progressRunnable);
							timeCurrentView.postDelayed(progressRunnable, 1000L);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}
}
