/*
 * Runs a screen that lists radio tracks and controls their playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle and repeat controls and a long-press menu per
 * track. The playlist is either built straight from resource arrays or loaded, expanded and saved
 * by the Radio113727_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The playlist and audioService fields are the shared state: most UI
 * updates act only when the service is playing this screen's own playlist. onStart binds the
 * service and registers the receivers, and onStop undoes both and saves an expandable playlist.
 * Track info flows from a context menu entry to a progress dialog, then a background fetch, then
 * an info dialog filled from the info fields.
 */
package com.CaldeTec.Hits;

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

import unnamed.ContextPermissions;
import unnamed.LocalBroadcaster;
import unnamed.ActionViewAnimator;
import unnamed.StationNameHelper;
import unnamed.AdLoader;
import unnamed.AssetDescriptorTask;
import unnamed.PlaylistAdapter;
import unnamed.CacheCallback;
import unnamed.BlinkTimer;
import unnamed.TrackInfoTask;
import unnamed.CachePreferences;
import unnamed.ServiceBinder;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.IdGenerator;
import unnamed.StreamInfo;
import unnamed.DownloadController;
import unnamed.DisplayUtils;

public class Radio113727 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	private int toolbarColor;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle; it is saved as "StatusText" across recreation and
	 * compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private LocalBroadcaster broadcastManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private View trackInfoView;
	/**
	 * -1 means not yet resolved; onCreate fills it from StationNameHelper, and share actions use
	 * it for the station name when a track gives no label.
	 */
	int fallbackTextId = -1;
	/**
	 * Together with pendingRequestType this carries a ringtone request across the confirmation
	 * dialog, the permission prompt and the system settings screen; -1 in either means nothing is
	 * pending. The code is the context menu group (1 ringtone, 2 notification, 3 alarm).
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index of the chosen track, because callers pass the menu item id here;
	 * every exit path resets it to -1.
	 */
	private int pendingRequestType = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences before any other use.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop;
	 * bindRequested stops a second bindService while a bind is already pending, and onStop unbinds
	 * if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The ringtone, notification and alarm menu flags start false, so those context menu entries
	 * stay hidden and their handlers do nothing unless a flag is turned on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private boolean controlsBlinkOn = false;
	/**
	 * Created with the activity on the main thread; background callbacks post dialog changes
	 * through it so they run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch only;
	 * -1 means none. It is used once, by whichever of onServiceConnected and refreshPlaylistView
	 * first finds both the playlist and the service present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Playback connection: on connect it shares this screen's playlist with the service and may
	 * start the first or requested track.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Called first so the controls reflect the service's current state; updatePlaybackUi
			// does nothing unless the service is playing this playlist.
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				// A paused track of this playlist makes the time display blink, matching what the
				// Paused broadcast does later.
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist tempPlaylist = audioService.getPlaylist();
				// If the service has no playlist it takes this one; if it already holds the same
				// playlist, this screen adopts the service's instance so the current index and
				// state shown match the service. A service busy with another playlist is left
				// alone.
				if (tempPlaylist == null || tempPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(tempPlaylist)) {
					playlist = tempPlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(tempPlaylist);
					}
				}
				// Playback may start only when the service is stopped, or paused on a different
				// playlist. Example: the service is paused on this playlist, so canStart is false
				// and the paused track is not restarted.
				boolean canStart = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSamePlaylist(tempPlaylist);
				// A requested track wins over the generic first-track start; both flags are
				// cleared after one attempt whether or not it played, so a later reconnect does
				// not start playback again.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					if (canStart) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheCallback loader;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Selects the cache index file before loading this screen's own cache records into the
			// service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadCacheFile("Radio113727_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the loader reference along with the binding.
			loader = null;
		}
	};
	/**
	 * Each tick flips the time view between visible and invisible, producing the blink used while
	 * paused; stopBlinking stops the timer and forces the view visible again.
	 */
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(controlsBlinkOn ? View.VISIBLE : View.INVISIBLE);
				controlsBlinkOn = !controlsBlinkOn;
			}
		}
	});
	private SeekBar seekBar;
	/**
	 * Refreshes the seek bar and time once and reposts itself every 1000 ms only while the service
	 * reports playing, so the loop ends by itself on pause or stop. A position of -1 means none
	 * and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private CacheSyncTask cacheTask;

	/**
	 * Reconciles the cache record of each playlist item with the files on disk and with the live
	 * playback state, returning true if any record changed so onPostExecute can redraw the list.
	 * It reads the activity's fields from a background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read everything through it.
		 */
		Radio113727 radio;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean cacheUpdated = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// Both cache preferences are read once per run, so a change made during the loop
				// applies on the next run.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service is on another playlist, items are compared against an empty
					// item, so none is treated as currently playing.
					AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					// The loop checks isCancelled on each pass so a cancel from onStop ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentlyPlaying = audioItem.isSameAs(currentItem);
						if (radio.audioCacheService.hasItem(uri)) {
							CacheItem item = radio.audioCacheService.getCacheItem(uri);
							// A pinned item loses its pin when caching is off or its file is gone.
							if (item.pinned) {
								if (!(cacheEnabled && radio.cachedFileExists(item.fileName))) {
									radio.audioCacheService.setItemFlag(uri, false);
									cacheUpdated = true;
								}
							} else if (item.status == CacheItem.Status.DOWNLOADED) {
								if (cacheEnabled && radio.cachedFileExists(item.fileName)) {
									radio.audioCacheService.setItemFlag(uri, true);
								} else {
									radio.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								cacheUpdated = true;
							}
							CacheItem.Status status = item.status;
							// Queued items are downloaded only with auto-download on, and only
							// when the item is downloadable and not a live stream.
							if (autoDownload && status == CacheItem.Status.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									radio.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentlyPlaying)) {
								radio.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
								cacheUpdated = true;
							}
						}
						// The current item's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other state the item is
						// skipped. This runs whether or not the item already had a cache record.
						if (isCurrentPlaylist && isCurrentlyPlaying) {
							CacheItem.Status playbackStatus;
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									playbackStatus = CacheItem.Status.STREAMING;
								} else {
									playbackStatus = CacheItem.Status.PLAYING;
								}
							} else {
								if (!radio.audioService.isPaused()) {
									continue;
								}
								playbackStatus = CacheItem.Status.PAUSED;
							}
							radio.audioCacheService.setItemStatus(uri, playbackStatus);
							cacheUpdated = true;
						}
					}
				} else {
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (radio.audioCacheService.hasItem(uri)) {
							CacheItem item = radio.audioCacheService.getCacheItem(uri);
							// Pinned items whose file is present with caching on are left
							// unchanged; any other pinned item is unpinned.
							if (item.pinned) {
								if (cacheEnabled && radio.cachedFileExists(item.fileName)) {
									continue;
								}
								radio.audioCacheService.setItemFlag(uri, false);
							} else {
								if (item.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && radio.cachedFileExists(item.fileName)) {
									radio.audioCacheService.setItemFlag(uri, true);
								} else {
									radio.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
							}
							cacheUpdated = true;
						}
					}
				}
			}
			return cacheUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled run or a run that changed nothing does not redraw the list.
			if (!this.isCancelled() && result && radio.recyclerView != null) {
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Background fetch for the info dialog; cancelled from the progress dialog or in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; saved across recreation so onCreate can tell a fetch was
	 * in progress.
	 */
	AudioItem pendingInfoItem;
	/**
	 * URI of the last stream whose server info came back null; isNewHtml compares against it so
	 * that stream is not queried again. volatile makes a write from another thread visible to the
	 * UI thread.
	 */
	volatile String lastHtml;
	/**
	 * The info strings fill the sections of dialog 2 in onPrepareDialog and are saved across
	 * recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int trackInfoScrollY;
	/**
	 * True while the info dialog is meant to be open; saved so a recreated screen restores it.
	 */
	boolean showingTrackInfo;
	/**
	 * True on a fresh launch not opened from a notification; makes the first track play once both
	 * the playlist and the service are ready.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Records a refresh spinner requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * True when the track arrays need expanding through the playlist manager; it decides how
	 * onCreate and onRestart load the playlist and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Worked example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", and album "B"
	 * alone gives "Song (B)". Without a title the URI is used. A non-empty result is wrapped in
	 * the listening_to text.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// With a URL the URI is appended after a space, so title "Song" with URI "u" gives
				// "Song u"; with an empty title the result is just the URI.
				label = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		// An empty label returns "" so callers can fall back to the station name.
		return label.length() > 0 ? getString(R.string.listening_to, label) : "";
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		int menuId = menuItem.getItemId();
		if (menuId != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				default: {
					return super.onContextItemSelected(menuItem);
				}
				case 1: {
					if (ringtoneMenuEnabled) {
						// On API 23 and up, setting a system sound needs write-settings access
						// first; without it the user is sent to the system screen and
						// onActivityResult resumes the request.
						if (this.canWriteSettings()) {
							startSetRingtone(1, menuId);
						} else {
							requestWriteSettingsPermission(1, menuId);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							startSetRingtone(2, menuId);
						} else {
							requestWriteSettingsPermission(2, menuId);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							startSetRingtone(3, menuId);
						} else {
							requestWriteSettingsPermission(3, menuId);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						// Share text comes from buildTrackLabel, falling back to the station name;
						// a missing playlist or item shows an error toast and nothing is shared.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuId);
							if (audioItem != null) {
								String info = buildTrackLabel(audioItem);
								if (info.length() == 0) {
									info = getString(R.string.listening_to,
											StationNameHelper.getStationName(this, fallbackTextId));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", info);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem temp = playlist.getItem(menuId);
						if (temp != null) {
							pendingInfoItem = temp;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem temp = playlist.getItem(menuId);
						if (temp != null && temp.isDownloadable() && !temp.type.isLiveStream()) {
							// Two distinct request codes keep the system from treating the play
							// and load pending intents as the same intent and reusing one for the
							// other.
							int playTrackIntoCacheRequestCode = IdGenerator.next();
							Playlist playlistCopy = playlist;
							String name = temp.title;
							// Builds the play command the cache service fires once the download is
							// ready; it carries the track index, player type 3, the playlist id
							// and manager prefix, an optional title, and a pending load intent for
							// the saved playlist file.
							final Intent intent = new Intent("com.CaldeTec.Hits.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", menuId);
							intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
							if (playlistCopy != null) {
								intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID",
										playlistCopy.id);
							}
							intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
									Radio113727_PlaylistManager.getActionPrefix());
							if (name != null && !name.isEmpty()) {
								intent.putExtra("com.CaldeTec.Hits.extra.TITLE", name);
							}
							Intent loadIntent = Radio113727_PlaylistManager.createLoadIntent(this,
									"Radio113727_playlist.json");
							intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent playIntoCacheIntent = PendingIntent.getService(
									this, playTrackIntoCacheRequestCode, intent, 0);
							if (playIntoCacheIntent != null) {
								// With a bound cache service the download is requested directly;
								// otherwise the same request is sent as a DOWNLOAD intent with
								// autoplay on and the play intent attached.
								if (this.audioCacheService != null) {
									this.audioCacheService.download(temp.uri, false, true,
											playIntoCacheIntent);
								} else {
									Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", temp.uri);
									downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT",
											playIntoCacheIntent);
									this.startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem temp = playlist.getItem(menuId);
						if (temp != null && temp.isDownloadable() && !temp.type.isLiveStream()) {
							// Plain download without autoplay; like group 11 it uses the bound
							// service when present and a DOWNLOAD intent otherwise.
							if (audioCacheService == null) {
								final Intent intent = new Intent(
										"com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", temp.uri);
								intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(temp.uri);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs a bound cache service; otherwise the entry does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(menuId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						// Pause acts only when the service is on this playlist and the chosen row
						// is its current index; any other row is ignored.
						boolean isPlaylistItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuId);
						if (isPlaylistItemPlaying) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean isPlaylistItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuId);
						if (isPlaylistItemPlaying) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					// Rewind: a current track has its playback reset, and in both cases the cached
					// position for that URI is zeroed, then the list is redrawn so the row
					// reflects it. Without a cache service a non-current row changes nothing.
					boolean updateCache = false;
					if (audioService != null && playlist != null) {
						boolean isPlaylistItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuId);
						if (isPlaylistItemPlaying) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(menuId), 0);
							}
							updateCache = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getItemUri(menuId), 0);
							updateCache = true;
						}
						if (updateCache) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem temp = playlist.getItem(menuId);
						if (temp != null) {
							// Without a bound cache service the delete is sent as an intent
							// instead of a direct call.
							if (audioCacheService == null) {
								final Intent intent = new Intent(
										"com.CaldeTec.Hits.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", temp.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(temp.uri);
							}
						}
					}
					break;
				}
			}
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result array, which comes from an
				// interrupted request, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(pendingRequestType, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(pendingRequestType, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(pendingRequestType, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	/**
	 * Second step of setting a sound: checks external storage write permission (0 is
	 * PERMISSION_GRANTED). If granted it acts at once; otherwise it shows a rationale dialog or
	 * asks directly, and the answer arrives in onRequestPermissionsResult with the group as
	 * request code.
	 */
	private void startSetRingtone(final int code, final int type) {
		pendingRequestCode = code;
		pendingRequestType = type;
		if (ContextPermissions.checkSelfPermission(this,
					"android.permission.WRITE_EXTERNAL_STORAGE") !=
					0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
						this,
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int which) {
								// Any button other than OK, like cancelling the dialog, clears the
								// pending request.
								switch (which) {
									default: {
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									}
									// The request code is
									// the stored group, which onRequestPermissionsResult maps back
									// to a ringtone type.
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio113727.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
			}
		} else {
			// Same group-to-type mapping as onRequestPermissionsResult; pending state is cleared
			// because the request finishes here.
			switch (code) {
				case 1:{
					setAsRingtoneOrSound(type, 1);
					break;
				}
				case 2:{
					setAsRingtoneOrSound(type, 2);
					break;
				}
				case 3:{
					setAsRingtoneOrSound(type, 4);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age it
	 * accepts; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113727.PlaylistManager.action.LOAD", null, this,
				Radio113727_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113727_playlist.json");
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * May be reached from a download callback, so the task fields are cleared at once and the
	 * dialog swap is posted to the main thread: remove progress dialog 3, fill the info fields,
	 * show dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio113727.this.removeDialog(3);
					Radio113727.this.setTrackInfo(item, streamInfo);
					Radio113727.this.trackInfoScrollY = 0;
					Radio113727.this.showingTrackInfo = true;
					Radio113727.this.showDialog(2);
					Radio113727.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, then stores its name
	 * under "PLAYLIST_MODE", which getPlaylistOrder reads back; commit writes synchronously. The
	 * toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and it
	 * is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * With stream info the server title follows the item title after a blank line, e.g. "Radio"
	 * and "Live" give "Radio", two separators, "Live". The server block lists status (online when
	 * status is non-zero), current and unique listeners, peak, max and bitrate, one per line;
	 * artist, album and year are cleared.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			infoTitle = streamInfo.getTitle().length() > 0
					? item.title + separator + separator + streamInfo.getTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			infoTitle = item.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Pause is shown only when playing and the service is on this playlist, otherwise play is
	 * shown; buttons are looked up lazily because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False for a missing cache service or an empty name; the full path comes from the cache
	 * service.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URI that differs from lastHtml, so while lastHtml is null every
	 * non-null URI counts as new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	private boolean canWriteSettings() {
		// Below API 23 write-settings access comes with installation, so the check passes.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the group and track index, then asks to open the system write-settings screen for
	 * this package; the result returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(final int code, final int type) {
		this.pendingRequestCode = code;
		this.pendingRequestType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Radio113727.this.pendingRequestCode = -1;
						Radio113727.this.pendingRequestType = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
						Radio113727.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Radio113727.this.pendingRequestCode = -1;
						Radio113727.this.pendingRequestType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				Radio113727.this.pendingRequestCode = -1;
				Radio113727.this.pendingRequestType = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track selected when the
	 * service was playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare runs before the playlists are compared.
				Playlist.prepare();
				// The field playlist is already set to newPlaylist by the callers, so this asks
				// whether the service holds an equal playlist; if so no index is recomputed. A
				// service on an unrelated playlist returns early without a handover.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at its current item;
					// otherwise the item is searched for in the new list, first as an item, then
					// by URI. Example: the service index says 2 but its current item sits at 5 in
					// the new list, so 5 is selected.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist inherits the service's player state; when the service had no
				// playlist this step and the index logic are skipped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means derive it from the toolbar theme's contrast color; if no theme is found
	 * the previous themeColor stays. The accent is a tint of that color, and the play, pause and
	 * stop icons are tinted with SRC_IN while the title and time text take the same color.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeRes = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				themeColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeRes));
			}
		} else {
			themeColor = color;
		}
		accentColor = themeColor;
		int themeRes = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeRes), themeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
	 * type 1 a telephony device. Each failure shows its own toast; success hands the item, folder
	 * and type to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The index is set first so the adapter and service see the new current track. Nothing is sent
	 * unless the adapter has an item at that index and the service is connected; recyclerView must
	 * already exist.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the service's
			// now-playing text again, since it only sets the title when this view is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding here lets onServiceConnected refresh
				// the controls once the started service is reachable.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String text) {
		// Recorded so the text survives recreation and can be compared with no_track.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Valid types are 1, 2 and 4; any other value throws, e.g. 3 gives "Invalid type: 3".
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Hands the manager a playlist template (name, id, stored order, repeat off) through its
	 * static slot, then asks it to expand the resource arrays and save the result;
	 * PLAYLIST_EXPANDED or an expand error stops the spinner started here.
	 */
	private void loadExpandedPlaylist() {
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113727.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio113727_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio113727/radio_playlist_19";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113727_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio113727_track_files);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio113727_track_titles);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio113727_track_descriptions);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio113727_track_types);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113727_playlist.json");
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
	 * scroll position. With both playlist and service present it applies the same start rule as
	 * onServiceConnected and clears the pending start.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113727));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlaybackPending) {
					// Nothing was requested, so there is nothing to clear.
					return;
				}
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Private shared preferences shared by the shuffle and repeat settings.
		return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getPlaylistOrder() {
		String storedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the stored name matches no constant. Without
		// a stored value the order comes from the playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode order = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	private void restoreListPosition() {
		// Reads "listIndex", written by saveListPosition, from this activity's own preferences; 0
		// when never saved.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Runs in onPause and before a refresh. When no row is fully visible the -1 is stored as 0;
	 * the player state and current track are stored alongside.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		if (blinkAnimator != null && currentTimeView != null) {
			blinkAnimator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Identity check that gates most UI updates and every AudioServiceReceiver broadcast.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager is treated as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// PHONE_TYPE_NONE means no telephony radio; such devices get no ringtone menu entry and
		// are refused ringtone type 1.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item does not exist yet the request is remembered in startProgressWhenReady
	 * and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshItem != null) {
			ActionViewAnimator.start(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			ActionViewAnimator.stop(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkAnimator != null) {
			blinkAnimator.start();
		}
	}

	/**
	 * Acts only when the service is on this playlist. The time shows "0:00" when there is no track
	 * or no position, and the progress loop is removed before reposting so only one chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Passes the current playlist to the manager through its static slot before the SAVE request
	 * reads it; the PLAYLIST_SAVED reply takes no action here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113727.PlaylistManager.action.SAVE", null, this,
				Radio113727_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113727_playlist.json");
		Radio113727_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113727_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 50 is the request code used by requestWriteSettingsPermission. If access is now granted
		// the request continues to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
					this.startSetRingtone(this.pendingRequestCode, this.pendingRequestType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Play hands this playlist to the service and starts its current index, or 0 with no
		// playlist; before the service connects, play, pause and stop do nothing.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX",
						(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist the command goes to it; otherwise only the
			// local current index moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
						this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles based on the stored order, so the first tap with nothing stored and a
			// sequential playlist turns shuffle on.
			if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist counts as
			// OFF.
			switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcaster.getInstance(this);
		this.setToolbarTitle(R.string.Radio113727_activity_title);
		// The stub is replaced by the radio controls layout before the buttons are looked up.
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			final View inflate = viewStub.inflate();
			if (inflate == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The layout must contain the recycler view; it is used without a null check here and in
		// later methods.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.fallbackTextId == -1) {
			this.fallbackTextId = StationNameHelper.getStationId(this);
		}
		boolean isArtInvisible = false;
		// Restores the info dialog and title state saved by onSaveInstanceState; a restored
		// pending info item marks a fetch as in progress.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastHtml = bundle.getString("LastBad7Html");
			this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null) {
				isArtInvisible = true;
			}
			this.infoTitle = bundle.getString("TrackInfoTitle");
			this.infoAlbum = bundle.getString("TrackInfoAlbum");
			this.infoArtist = bundle.getString("TrackInfoArtist");
			this.infoYear = bundle.getString("TrackInfoYear");
			this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.infoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			// The auto-play extra counts only on a fresh launch, not after recreation.
			this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launch from a notification gives false, so opening the screen there does not
		// start playback.
		this.startPlaybackPending = (bundle == null && !fromNotification);
		// While the manager is already loading or expanding, the screen waits for its broadcast;
		// the spinner shows only for an expansion.
		if (Radio113727_PlaylistManager.isLoadingOrExpanding(this)) {
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio113727_track_types, R.array.Radio113727_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio113727_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio113727_track_types, R.array.Radio113727_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A maximum age of 0 is passed when track info is showing or being fetched,
				// otherwise 86400000 ms, one day.
				final long maxAge = (this.showingTrackInfo || isArtInvisible) ? 0L :
						86400000L;
				this.loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built straight from the resource arrays and shown
				// without the manager service.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio113727/radio_playlist_19";
				final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Radio113727_track_files, R.array.Radio113727_track_titles,
						R.array.Radio113727_track_descriptions, R.array.Radio113727_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getPlaylistOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistView();
			}
		}
		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// Records the display rotation at creation.
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 derives colors from the theme until onToolbarSwatchReady supplies real ones.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			case 2: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int which) {
								// Both OK and cancel clear the flag so the dialog is not reopened
								// after recreation.
								Radio113727.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								Radio113727.this.showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the running fetch and discards the
						// dialog.
						if (Radio113727.this.infoTask != null) {
							Radio113727.this.infoTask.cancel(true);
							Radio113727.this.infoTask = null;
							Radio113727.this.pendingInfoItem = null;
							Radio113727.this.removeDialog(3);
						}
					}
				});
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned as an always-visible action with its icon; otherwise it is removed.
		if (this.showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and a spinner requested earlier starts now
		// that the item exists.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the blink timer stopped before the service reference is
		// dropped.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingInfoItem = null;
		if (this.blinkAnimator != null) {
			this.blinkAnimator.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Handle item selection
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (menuItem.getItemId()) {
			default: {
				break;
			}
			// Always shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
			// Share text, in order of preference: the service's now-playing text (unless it is
			// no_track) plus the current item's URL, the local current item's label, then the
			// station name.
			case R.id.share: {
				String info = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						info = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem temp = audioService.getCurrentItem();
					if (temp != null && temp.hasUrl()) {
						if (info.length() > 0) {
							info += " ";
						}
						info += temp.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					info = this.buildTrackLabel(this.playlist.getCurrentItem());
				}
				if (info.length() == 0) {
					info = getString(R.string.listening_to,
							StationNameHelper.getStationName(this, fallbackTextId));
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", info);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			// The shuffle items do not set handled, so the return value then comes from the
			// superclass.
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				break;
			}
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			// Saves the scroll position before the list is replaced by the re-expanded playlist.
			case R.id.refresh: {
				this.saveListPosition();
				this.loadExpandedPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Radio113727.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so the list reopens at the same row.
		saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 from the info fields; each section (artist, album, year, server stats,
		// description) is hidden when its text is empty, and a missing title shows
		// track_has_no_title.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String infoTitle = this.infoTitle;
					if (infoTitle == null || infoTitle.length() <= 0) {
						infoTitle = this.getString(R.string.track_has_no_title);
					}
					titleView.setText(infoTitle);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.infoYear != null && this.infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll lets it run after the dialog's layout, restoring
							// the saved offset instead of the top.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio113727.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem pendingInfoItem = this.pendingInfoItem;
			if (pendingInfoItem != null) {
				if (pendingInfoItem.type.isLiveStream()) {
					if (this.isNewHtml(pendingInfoItem.uri)) {
						this.pendingInfoItem = pendingInfoItem;
						final DownloadController downloadController = new DownloadController(
								new DownloadController.DownloadCallback() {
							public void onError(String url, int errorCode) { }
							@Override
							public void onStreamInfo(final StreamInfo streamInfo) {
								if (streamInfo == null) {
									// remember the stream so its server info is not requested again
									Radio113727.this.lastHtml = pendingInfoItem.uri;
								}
								Radio113727.this.showTrackInfo(pendingInfoItem,
										streamInfo != null ? streamInfo : StreamInfo.empty());
							}
						});
						this.infoTask = downloadController;
						downloadController.execute(new String[]{pendingInfoItem.uri});
						return;
					}
					// A stream already recorded in lastHtml skips the network and shows the dialog
					// with empty server info.
					this.showTrackInfo(pendingInfoItem, StreamInfo.empty());
					return;
				}
				this.pendingInfoItem = pendingInfoItem;
				final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result leaves every field null, and the title then falls back to
						// the item's own title.
						final String title = info != null ? info.title : null;
						final String album = info != null ? info.album : null;
						final String artist = info != null ? info.artist : null;
						final String year = info != null ? info.year : null;
						Radio113727.this.infoTask = null;
						Radio113727.this.pendingInfoItem = null;
						if (Radio113727.this.handler != null) {
							Radio113727.this.handler.post(new Runnable() {
								@Override
								public void run() {
									Radio113727.this.removeDialog(3);
									Radio113727.this.infoTitle = title != null && title.length() > 0
											? title : pendingInfoItem.title;
									Radio113727.this.infoAlbum = album;
									Radio113727.this.infoArtist = artist;
									Radio113727.this.infoYear = year;
									Radio113727.this.infoShoutcast = "";
									Radio113727.this.infoDescription = pendingInfoItem.description;
									Radio113727.this.trackInfoScrollY = 0;
									Radio113727.this.showingTrackInfo = true;
									Radio113727.this.showDialog(2);
								}
							});
						}
					}
				};
				if (pendingInfoItem.isAsset()) {
					final AssetDescriptorTask assetTask = new AssetDescriptorTask(trackInfoCallback);
					this.infoTask = assetTask;
					try {
						String from_uri = pendingInfoItem.uri;
						String audioFolder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + from_uri
								: from_uri;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						this.infoTask = null;
						this.pendingInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Radio113727.this.removeDialog(3);
									Toast.makeText(Radio113727.this, R.string.track_info_error, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				final TrackInfoLoader trackInfoLoader = new TrackInfoLoader(trackInfoCallback);
				this.infoTask = trackInfoLoader;
				trackInfoLoader.execute(new String[]{pendingInfoItem.uri});
				return;
			}
			// No pending item means nothing to fetch, so the progress dialog is removed with an
			// error toast.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Radio113727.this.removeDialog(3);
						Toast.makeText(Radio113727.this, R.string.track_info_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload on restart: EXPANDED status re-expands, SAVED reloads
		// with a one-day maximum age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdLoader.reset();
			final PlaylistStatus playlistStatus = Radio113727_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.loadExpandedPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Keys written here match those read in onCreate; the scroll offset is read from the live
		// dialog only while it is showing.
		if (this.pendingInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.infoTitle);
		bundle.putString("TrackInfoAlbum", this.infoAlbum);
		bundle.putString("TrackInfoArtist", this.infoArtist);
		bundle.putString("TrackInfoYear", this.infoYear);
		bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
		bundle.putString("TrackInfoDescription", this.infoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the player type before binding and registering.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless already bound or a bind is pending; the connection
		// callback does the rest.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, and onStop unregisters and
		// clears it, so repeated starts never register twice.
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.CaldeTec.Hits.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast"
					+ ".PLAYLIST_EXPANDED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// Has no effect until the service connects, since updatePlaybackUi needs audioService.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Radio113727_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinding covers a bind that is still pending, and both flags are reset so onStart binds
		// again.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again, and the title is rewritten on the
		// next updatePlaybackUi.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
		// A background of -1 means no swatch color, so the controls background stays unchanged;
		// the text color goes to applyToolbarTheme, where -1 again means derive from the theme.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(com.CaldeTec.Hits.R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// playItemPending is worked out before the playlist is replaced: true when the service
			// exists and either has no playlist or holds the same one as this screen. Example: no
			// service gives false; a service playing another screen's playlist also gives false.
			if ("com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playItemPending = !(Radio113727.this.audioService == null
						|| Radio113727.this.audioService.getPlaylist() != null
						&& !Radio113727.this.audioService.getPlaylist().isSamePlaylist(Radio113727.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio113727.this.getPlaylistOrder();
				Playlist myPlaylist = Radio113727_PlaylistManager.getLoadedPlaylist();
				if (myPlaylist != null) {
					// The loaded playlist is installed with repeat OFF and the stored order,
					// synced to the service, shown, saved back, and the paused state blinks if it
					// applies.
					Radio113727.this.playlist = myPlaylist;
					Radio113727.this.playlist.repeatMode = repeatMode;
					Radio113727.this.playlist.shuffleMode = shuffleMode;
					Radio113727.this.syncServicePlaylist(Radio113727.this.playlist);
					Radio113727.this.refreshPlaylistView();
					Radio113727.this.savePlaylist();
					if (playItemPending) {
						Radio113727.this.audioService.setPlaylist(Radio113727.this.playlist);
						Radio113727.this.audioService.playerType = 3;
					}
					Radio113727.this.updatePlaybackUi();
					if (Radio113727.this.audioService != null && Radio113727.this.isPlayingCurrentPlaylist()
							&& Radio113727.this.audioService.getState() == AudioService.State.Paused) {
						Radio113727.this.startBlinking();
					}
				}
			} else if ("com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expanding the resource
				// arrays.
				Radio113727.this.loadExpandedPlaylist();
			} else if ("com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case but without saving; the manager was asked to save after
				// expanding. The spinner stops even if no playlist came back.
				boolean isPlayingCurrentPlaylist = !(Radio113727.this.audioService == null
						|| Radio113727.this.audioService.getPlaylist() != null
						&& !Radio113727.this.audioService.getPlaylist().isSamePlaylist(Radio113727.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio113727.this.getPlaylistOrder();
				Playlist myPlaylist = Radio113727_PlaylistManager.getLoadedPlaylist();
				if (myPlaylist != null) {
					Radio113727.this.playlist = myPlaylist;
					Radio113727.this.playlist.repeatMode = repeatMode;
					Radio113727.this.playlist.shuffleMode = shuffleMode;
					Radio113727.this.syncServicePlaylist(Radio113727.this.playlist);
					Radio113727.this.refreshPlaylistView();
					if (isPlayingCurrentPlaylist) {
						Radio113727.this.audioService.setPlaylist(Radio113727.this.playlist);
						Radio113727.this.audioService.playerType = 3;
					}
				}
				Radio113727.this.stopRefreshSpinner();
			} else if (!"com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the spinner; valueOf throws if the status name
				// matches no constant.
				final String status = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							Radio113727.this.stopRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if (!Radio113727.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
				intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
				// The state extra must be present and name a State constant, otherwise valueOf
				// throws. Preparing shows the title, pause button and zero progress; Stopped
				// resets progress and clears the title unless it shows no_track; Playing
				// refreshes; Paused starts the blink.
				switch (AudioService.State.valueOf(state)) {
					case Preparing: {
						if (Radio113727.this.audioService != null) {
							Radio113727.this.setTrackTitle(Radio113727.this.audioService.getNowPlayingText());
						}
						Radio113727.this.updatePlayPauseButtons(true);
						Radio113727.this.stopBlinking();
						if (Radio113727.this.seekBar != null) {
							Radio113727.this.seekBar.setProgress(0);
						}
						Radio113727.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						Radio113727.this.resetProgress();
						Radio113727.this.updatePlayPauseButtons(false);
						Radio113727.this.stopBlinking();
						if (Radio113727.this.statusText != null
								&& !Radio113727.this.statusText.equals(Radio113727.this.getString(R.string.no_track))) {
							Radio113727.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Radio113727.this.updatePlaybackUi();
						Radio113727.this.updatePlayPauseButtons(true);
						Radio113727.this.stopBlinking();
						break;
					}
					case Paused: {
						Radio113727.this.updatePlayPauseButtons(false);
						Radio113727.this.startBlinking();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the list so the rows reflect the new playback state.
				final RecyclerView.Adapter adapter = Radio113727.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio113727.this.seekBar != null) {
					// A missing position extra reads as 0 and shows "0:00".
					final int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					Radio113727.this.seekBar.setProgress(position);
					Radio113727.this.setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				final int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
				Radio113727.this.setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, a non-empty text blanks the title
				// unless it already shows no_track; e.g. title "Song" with state Stopped becomes
				// "".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Radio113727.this.getString(R.string.no_track);
				} else if (Radio113727.this.audioService != null
						&& Radio113727.this.audioService.getState() == AudioService.State.Stopped
						&& Radio113727.this.statusText != null
						&& !Radio113727.this.statusText.equals(Radio113727.this.getString(R.string.no_track))) {
					nowPlaying = "";
				}
				Radio113727.this.setTrackTitle(nowPlaying);
				return;
			}
			// Only ERROR broadcasts reach this step; a non-null message replaces the title.
			if (!"com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)
					&& "com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio113727.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
