/*
 * Shows a radio playlist with play, pause, stop, previous and next controls, and drives playback
 * through AudioService, mostly by sending it action intents with startService while also bound to
 * it for direct calls. The playlist is either built straight from resource arrays in onCreate or
 * loaded and expanded by Radio113726_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist handed to the service. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them. Context
 * menu actions cover track info dialogs, caching, and setting a track as ringtone, notification or
 * alarm sound. Setting a sound goes through write-settings and storage permission steps, with
 * pendingRingtoneType and pendingTrackIndex carrying the request across those callbacks.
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
import android.media.RingtoneManager;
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
import unnamed.CacheCallback;
import unnamed.CachePreferences;
import unnamed.ContextPermissions;
import unnamed.DisplayUtils;
import unnamed.DownloadController;
import unnamed.IdGenerator;
import unnamed.LocalBroadcaster;
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.TimeFormatter;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

public class Radio113726 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Lowercases the activity type, so the event name is "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113726_activity_title);
	}

	/**
	 * One static instance serves every instance of this activity; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static ParentChecker parentLookup = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Assigned in onCreateOptionsMenu only while needRefreshAction is true and null otherwise;
	 * startRefreshAnimation reads null as "no menu yet" and defers the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
	 * starts it once the item is found, and it is saved across configuration changes.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the resource arrays describe a playlist that can be expanded; onStop saves the
	 * playlist and onRestart reloads or re-expands it only when this is set.
	 */
	private boolean playlistExpandable;

	/**
	 * True only for a fresh launch that did not come from a notification; consumed by whichever of
	 * onServiceConnected or refreshPlaylistView first has both a service and a playlist.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable and saved across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created on the thread that builds the activity and used to post dialog changes so they run
	 * after the current callback finishes.
	 */
	private final Handler handler = new Handler();


	/**
	 * Applies the repeat mode to the service and to the local playlist, which may be the same
	 * object after onServiceConnected adopts the service's instance, then stores the mode name
	 * under "REPEAT_MODE" and shows the optional message. A null or empty message shows nothing,
	 * which the options menu path relies on.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode, String userMessage) {

		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * Writes the mode to the local playlist and to the service's playlist, then stores its name
	 * under "PLAYLIST_MODE", which getPlaylistMode reads first on every later call. For example,
	 * choosing SHUFFLE here makes the next playlist load or expansion also use SHUFFLE, because
	 * both read getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage) {

		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist playerPlaylist = null;
		if (this.audioService != null) {
			playerPlaylist = this.audioService.getPlaylist();
		}

		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}


	/**
	 * Obtained once in onCreate; all three receivers below register with it in onStart and
	 * unregister in onStop, and each is null while not registered so onStart never registers
	 * twice.
	 */
	private LocalBroadcaster broadcaster;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// AudioService
	private AudioService audioService;
	/**
	 * Runs when the bind from onStart or playTrack completes. It gives the service this playlist
	 * when the service has none, or adopts the service's own instance when both describe the same
	 * playlist so that index and state match the player. It then performs any pending autoplay,
	 * clearing both autoplay flags so refreshPlaylistView will not start the track a second time.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName name, IBinder service) {

			// The binder returned by the service exposes it through serviceRef.
			audioService = (AudioService) (
					(ServiceBinder) service).serviceRef.get();

			serviceBound = true;
			// Draws the current title, time and buttons as soon as the service is reachable,
			// before the playlist hand-off below.
			updateNowPlaying();

			if (audioService != null
					&& isPlayingThisPlaylist()) {

				// A paused player starts the blink so the elapsed time flashes.
				if (audioService.getState() == AudioService.State.Paused
						&& blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null
					&& audioService != null) {
				Playlist playerPlaylist =
						audioService.getPlaylist();
				if (playerPlaylist == null
						|| playerPlaylist.size() == 0) {
					// The player doesn't have a Playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(playerPlaylist)) {

					// Replacing the reference makes the activity and the service share one
					// Playlist object, so later index changes on either side are seen by both.
					playlist = playerPlaylist;

					audioService.playerType = 3;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerPlaylist);
					}
				}

				// Playback may start only when the player is idle, or when it is paused on a
				// different playlist; a pause on this playlist is left alone so the user can
				// resume it.
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(playerPlaylist));
				// An explicit track from the launching intent wins over the generic
				// start-at-first-track rule. For example, AutoPlayTrack=2 with a stopped service
				// plays index 2, then both flags are cleared.
				if (Radio113726.this.autoPlayTrack >= 0) {
					if (canStart) {
						Radio113726.this.playTrack(
								Radio113726.this.autoPlayTrack);
					}
					Radio113726.this.autoPlayTrack = -1;
					Radio113726.this.autoPlayOnStart = false;
				} else if (Radio113726.this.autoPlayOnStart) {
					if (canStart) {
						Radio113726.this.playTrack(0);
					}
					Radio113726.this.autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};



	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Once bound, the cache service is pointed at the shared "audio_cache.dat" and loads this
	 * activity's "Radio113726_cache.dat"; cacheBound tracks whether the connection is live.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService) (
					(ServiceBinder) service).serviceRef.get();

			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadCacheFile("Radio113726_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any callback queued for the cache is dropped because the service that would answer
			// it is gone.
			pendingTask = null;
		}
	};

	private CacheCallback pendingTask;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Off the main thread, reconciles each playlist track's cache entry with the files on disk and
	 * with the player, then refreshes the list when anything changed. Without a bound player it
	 * only checks pinned and downloaded entries; with one it also starts queued downloads and
	 * rewrites playing, streaming and paused statuses.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The activity whose playlist and services are read; it has to be assigned before execute.
		 */
		Radio113726 radio;

		@Override
		protected void onCancelled() {}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Either the playlist or the cache service is missing, so there is nothing to
			// reconcile and no change is reported.
			if (this.radio.playlist == null
					|| this.radio.audioCacheService == null) {
				if (this.radio.playlist != null) {
					if (this.radio.audioCacheService == null) {
						return false;
					}
				}
				return false;
			}

			boolean cacheJustChanged = false;
			// Both settings are read once so every track in this run is judged by the same values.
			boolean allowCacheFiles = CachePreferences.isCacheEnabled();
			boolean startCaching = CachePreferences.isAutoDownloadEnabled();
			if (this.radio.audioService == null) {
				int numTracks = this.radio.playlist.size();
				for (int trackIndex = 0;
				     trackIndex < numTracks
						     && !isCancelled();
				     trackIndex++) {

					AudioItem audioItem =
							this.radio.playlist.getItem(trackIndex);
					if (audioItem == null) {
						continue;
					}

					String filename = audioItem.uri;
					if (this.radio.audioCacheService.hasItem(filename)) {
						CacheItem cacheItem =
								this.radio.audioCacheService
										.getCacheItem(filename);
						// A pinned entry stays flagged only if caching is allowed and its cached
						// file still exists; otherwise the flag is cleared. For example, with
						// caching disabled every pinned entry is unflagged, even when its file is
						// present.
						if (cacheItem.pinned) {
							boolean isCached = false;
							if (allowCacheFiles) {

								if (this.radio.audioCacheService != null) {

									if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {

										String cachePath = this.radio.audioCacheService
												.getFilePath(cacheItem.fileName);
										File target = new File(cachePath);
										isCached = target.exists();
									}
								}
							}

							if (!isCached) {
								this.radio.audioCacheService
										.setItemFlag(
												filename, false);
								cacheJustChanged = true;
							}

						} else {
							// An unpinned entry marked DOWNLOADED is flagged when its file exists
							// and reset to NONE when the file is missing or caching is off; either
							// way the list must be redrawn.
							if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

								boolean isDownloaded = false;
								if (allowCacheFiles) {

									if (this.radio.audioCacheService != null) {

										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {

											String cachePath = this.radio.audioCacheService
													.getFilePath(cacheItem.fileName);
											File target = new File(cachePath);
											isDownloaded = target.exists();
										}
									}
								}

								if (isDownloaded) {
									this.radio.audioCacheService
											.setItemFlag(
													filename, true);
								} else {
									this.radio.audioCacheService
											.setItemStatus(
													filename,
													CacheItem.Status.NONE);
								}
								cacheJustChanged = true;
							}
						}
					}
				}

			} else {
				// When another playlist is playing, nowPlaying is the empty item, so isSameAs is
				// false for every track here and no status below is rewritten as current.
				boolean
						playlistPlaying =
						this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
				AudioItem nowPlaying = playlistPlaying
						? this.radio.audioService.getCurrentItem()
						: AudioItem.empty();

				int numTracks = this.radio.playlist.size();
				for (int trackIndex = 0;
				     trackIndex < numTracks
						     && !isCancelled();
				     trackIndex++) {

					AudioItem audioItem =
							this.radio.playlist.getItem(trackIndex);
					if (audioItem == null) {
						continue;
					}

					String filename = audioItem.uri;
					boolean
							isSelected =
							audioItem.isSameAs(nowPlaying);

					if (this.radio.audioCacheService.hasItem(filename)) {
						CacheItem cacheItem =
								this.radio.audioCacheService
										.getCacheItem(filename);

						if (cacheItem.pinned) {

							boolean isCached = false;
							if (allowCacheFiles) {

								if (this.radio.audioCacheService != null) {

									if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {

										String cachePath = this.radio.audioCacheService
												.getFilePath(cacheItem.fileName);
										File target =
												new File(cachePath);
										isCached = target.exists();
									}
								}
							}

							if (!isCached) {
								this.radio.audioCacheService
										.setItemFlag(
												filename, false);
								cacheJustChanged = true;
							}

						} else {
							if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

								boolean isDownloaded = false;
								if (allowCacheFiles) {

									if (this.radio.audioCacheService != null) {

										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {

											String cachePath = this.radio.audioCacheService
													.getFilePath(cacheItem.fileName);
											File target =
													new File(cachePath);
											isDownloaded = target.exists();
										}
									}
								}

								if (isDownloaded) {
									this.radio.audioCacheService
											.setItemFlag(
													filename, true);
								} else {
									this.radio.audioCacheService
											.setItemStatus(
													filename,
													CacheItem.Status.NONE);
								}
								cacheJustChanged = true;
							}
						}
						CacheItem.Status
								filter = cacheItem.status;
						// With auto download on, a queued track starts downloading, except live
						// streams and items that are not downloadable.
						if (startCaching && filter == CacheItem.Status.QUEUED) {

							if (audioItem.isDownloadable()
									&& !audioItem.type.isLiveStream()) {

								this.radio.audioCacheService
										.downloadFile(audioItem.uri);
							}

						} else if (filter == CacheItem.Status.PLAYING
								|| filter == CacheItem.Status.STREAMING) {

							// A PLAYING or STREAMING status left on a track the player is no
							// longer on is downgraded to STOPPED.
							if (!playlistPlaying || !isSelected) {

								CacheItem.Status
										newStatus = CacheItem.Status.STOPPED;

								this.radio.audioCacheService
										.setItemStatus(
												filename, newStatus);
								cacheJustChanged = true;
							}
						}
					}

					// The current track's status mirrors the player: playing becomes STREAMING or
					// PLAYING, paused becomes PAUSED, and any other player state skips the track
					// without marking a change.
					if (playlistPlaying && isSelected) {

						CacheItem.Status
								newStatus;
						if (this.radio.audioService.isPlaying()) {
							if (this.radio.audioService.isStreaming()) {
								newStatus = CacheItem.Status.STREAMING;
							} else {
								newStatus = CacheItem.Status.PLAYING;
							}
						} else if (this.radio.audioService.isPaused()) {
							newStatus = CacheItem.Status.PAUSED;
						} else {
							continue;
						}

						this.radio.audioCacheService
								.setItemStatus(filename, newStatus);
						cacheJustChanged = true;
					}
				}
			}

			return cacheJustChanged;
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			if (isCancelled()) {
				return;
			}

			// Refresh the playlist rows, if necessary
			if (cacheChanged) {

				if (this.radio.recyclerView != null) {
					RecyclerView.Adapter adapter =
							this.radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * serviceStarting is set before bindService and stays set until onStop, so onStart does not
	 * bind a second time while a connection is pending; onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;


	/**
	 * These switches decide which context menu items onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private Playlist playlist;

	/**
	 * Hold a ringtone request across permission dialogs and the settings screen; -1 in either
	 * means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * These codes equal the context menu group ids 1 to 3, so requestSaveAs can pass its type
	 * directly as the permission request code and onRequestPermissionsResult maps it back.
	 */
	private static final int REQUEST_PERMISSION_TO_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_TO_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_TO_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids of the two managed dialogs: the info display and the progress dialog shown while info is
	 * fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;


	/**
	 * The track info fields below are what DIALOG_TRACK_INFO displays; they are saved in
	 * onSaveInstanceState so the dialog can be redrawn after rotation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written from the stream download callback when it returns no info; isDifferentHtml compares
	 * against it so that URL is not fetched again.
	 */
	volatile String lastBad7Html;


	/**
	 * Handles the control bar. Play hands this playlist to the service and starts at the
	 * playlist's current index, pause and stop send the matching action, and previous and next go
	 * to the service only when it is playing this playlist. Otherwise they move the local cursor
	 * and redraw the list so the highlighted row follows. Taps do nothing when the service is not
	 * bound.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int vId = v.getId();
		if (vId == R.id.play) {

			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				Intent playerIntent = new Intent(
						this.audioService.getPlayAction(),
						null, this,
						this.audioService.getClass());
				int startTrackIndex = 0;
				if (this.playlist != null) {

					startTrackIndex = this.playlist.getCurrentIndex();
				}
				playerIntent.putExtra(
						"com.CaldeTec.Hits.extra.TRACK_INDEX",
						startTrackIndex);

				int activePlayerType = 3;
				playerIntent.putExtra(
						"com.CaldeTec.Hits.extra.PLAYER_TYPE",
						activePlayerType);
				startService(playerIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}

		} else if (vId == R.id.pause) {

			if (this.audioService != null) {
				Intent playerIntent = new Intent(
						this.audioService.getPauseAction(),
						null, this,
						this.audioService.getClass());
				startService(playerIntent);
			}

		} else if (vId == R.id.stop) {

			if (this.audioService != null) {
				Intent playerIntent = new Intent(
						this.audioService.getStopAction(),
						null, this,
						this.audioService.getClass());
				startService(playerIntent);
			}

		} else if (vId == R.id.prev) {

			if (isPlayingThisPlaylist()) {
				Intent playerIntent = new Intent(
						this.audioService.getPreviousAction(),
						null, this,
						this.audioService.getClass());
				startService(playerIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();

					RecyclerView.Adapter adapter =
							this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

		} else if (vId == R.id.next) {

			if (isPlayingThisPlaylist()) {
				Intent playerIntent = new Intent(
						this.audioService.getNextAction(),
						null, this,
						this.audioService.getClass());
				startService(playerIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter =
							this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

		} else if (vId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL; only SEQUENTIAL switches to
			// SHUFFLE.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String userMessage = getString(
						R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, userMessage);

			} else {

				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String userMessage = getString(
						R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, userMessage);
			}

		} else if (vId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat mode
			// counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			if (this.playlist != null && this.playlist.repeatMode != null) {
				repeatMode = this.playlist.repeatMode;
			}

			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String userMessage = getString(
							R.string.repeating_current_song);
					setRepeatMode(repeatMode, userMessage);
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					userMessage = getString(
							R.string.repeating_all_songs);
					setRepeatMode(repeatMode, userMessage);
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					userMessage = getString(
							R.string.repeat_is_off);
					setRepeatMode(repeatMode, userMessage);
					break;

				default:
					break;
			}

		}
	}

	/**
	 * Starting value, kept when applyToolbarColors is given -1 and no toolbar theme attribute
	 * resolves.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTintColor = -536870913;
	private int toolbarBackground;

	/**
	 * Chooses the foreground color for the control bar: -1 means derive a contrast color from the
	 * toolbar theme, any other value is used as given. The play, pause and stop icons are tinted
	 * with it through SRC_IN, which keeps each icon's shape and replaces its color, and the title
	 * and time text take the same color.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeRes = DisplayUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				swatchColor = DisplayUtils.getContrastColor(
						DisplayUtils.createThemedContext(this, toolbarThemeRes));
				this.toolbarColor = swatchColor;
			}

		} else {
			this.toolbarColor = swatchColor;
		}

		this.toolbarTintColor = this.toolbarColor;
		int toolbarThemeRes = DisplayUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {

			Context toolbarThemeTintColor =
					DisplayUtils.createThemedContext(this,
							toolbarThemeRes);

			this.toolbarTintColor =
					DisplayUtils.getTintColor(toolbarThemeTintColor,
							this.toolbarColor);
		}


		ImageView buttonIcon = (ImageView) findViewById(R.id.play);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView) findViewById(R.id.pause);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}


		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}

		buttonIcon = (ImageView) findViewById(R.id.stop);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Display rotation recorded at creation; stays -1 if no default display is returned.
	 */
	private int rotation = -1;

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
		if (backgroundColor != -1) {

			this.toolbarBackground = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(
					R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(
						this.toolbarBackground);
			}
		}

		applyToolbarColors(tintColor);
	}


	/**
	 * A named preferences file holding the shuffle and repeat modes; list position uses
	 * getPreferences instead, which is a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.CaldeTec.Hits.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Lookup order is the saved preference, then the local playlist, then the service, then
	 * SEQUENTIAL. For example, a saved "SHUFFLE" wins even if the playlist is sequential. valueOf
	 * throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences =
				getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {

			int listIndex =
					preferences.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	/**
	 * Stores the first fully visible row, which is NO_POSITION when the list is empty or no row
	 * fits entirely on screen; that case is saved as 0. The player state and current track are
	 * stored alongside it.
	 */
	private void saveListState() {
		if (this.layoutManager == null) {
			return;
		}
		int listIndex =
				this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences preferences =
				getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor =
					preferences.edit();
			if (editor != null) {

				editor.putInt("listIndex", listIndex);

				if (this.playlist != null) {
					String playerState =
							this.playlist.playerState.name();
					editor.putString("playerState",
							playerState);

					int currentTrack =
							this.playlist.getCurrentIndex();
					editor.putInt("currentTrack",
							currentTrack);
				}

				editor.commit();
			}
		}
	}


	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType =
			PlayerType.STREAM;

	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null
				&& this.playlist.isValidIndex(position)) {

			AudioItem audioObject =
					this.playlist.getItem(position);
			if (audioObject != null) {
				menu.setHeaderTitle(audioObject.title);

				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled
					&& hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Set from StationNameHelper.getStationId in onCreate when still -1, and passed to
	 * getStationName when building share text.
	 */
	int accentColor = -1;
	private String statusText;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int playlistId = item.getGroupId();
		switch (playlistId) {

			case 1: {

				if (!this.ringtoneEnabled) {
					break;
				}

				// Sound types need write-settings access first, and requestSaveAs then deals with
				// storage permission.
				if (canWriteSettings()) {
					requestSaveAs(1, position);
				} else {
					requestWriteSettings(1, position);
				}
				break;
			}

			case 2: {

				if (!this.notificationEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestSaveAs(2, position);
				} else {
					requestWriteSettings(2, position);
				}
				break;
			}

			case 3: {

				if (!this.alarmEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestSaveAs(3, position);
				} else {
					requestWriteSettings(3, position);
				}
				break;
			}

			case 4: {
				if (!this.shareEnabled) {
					break;
				}

				// Shares describeTrack's text, or a "listening to" line naming the station when
				// the track has neither title nor URI.
				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem audioObject =
							this.playlist.getItem(position);
					if (audioObject != null) {
						String title = describeTrack(audioObject);
						if (title.length() == 0) {
							title = getString(
									R.string.listening_to,
									StationNameHelper.getStationName(this, this.accentColor));
						}

						shareIntent = new Intent(
								Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(
								Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}

			// Downloads the track and then plays it. The play request is wrapped in a
			// PendingIntent handed to the cache service, together with a second PendingIntent that
			// reloads this playlist file in case the player has no playlist when it fires.
			case 11: {

				if (this.playlist == null) {
					break;
				}
				AudioItem audioItem =
						this.playlist.getItem(position);
				if (audioItem == null) {
					break;
				}
				if (!audioItem.isDownloadable()) {
					break;
				}
				if (audioItem.type.isLiveStream()) {
					break;
				}

				// Separate codes from IdGenerator keep the two PendingIntents distinct;
				// PendingIntents whose intents match and share a request code would be merged by
				// the system.
				int startAudioRequestCode =
						IdGenerator.next();

				Playlist targetPlaylist = this.playlist;
				String title = audioItem.title;

				int startPlayerType = 3;

				Intent playerIntent = new Intent(
						"com.CaldeTec.Hits.audio.action.PLAY",
						null, this, AudioService.class);
				playerIntent.putExtra(
						"com.CaldeTec.Hits.extra.TRACK_INDEX", position);
				playerIntent.putExtra(
						"com.CaldeTec.Hits.extra.PLAYER_TYPE",
						startPlayerType);
				if (targetPlaylist != null) {
					playerIntent.putExtra(
							"com.CaldeTec.Hits.extra.PLAYLIST_ID",
							targetPlaylist.id);
				}

				playerIntent.putExtra(
						"com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
						Radio113726_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty()) {
					playerIntent.putExtra(
							"com.CaldeTec.Hits.extra.TITLE", title);
				}

				// Pass a load intent for the service to use
				//	if no playlist is loaded
				Intent loadIntent =
						Radio113726_PlaylistManager
								.createLoadIntent(this,
										"Radio113726_playlist.json");
				PendingIntent loadPlaylistIntent =
						PendingIntent.getService(
								this,
								IdGenerator.next(),
								loadIntent, 0);
				playerIntent.putExtra(
						"com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
						loadPlaylistIntent);

				PendingIntent startAudioIntent =
						PendingIntent.getService(this,
								startAudioRequestCode,
								playerIntent, 0);

				if (startAudioIntent != null) {

					// A bound cache service is called directly; otherwise a DOWNLOAD intent starts
					// it with the same URI and autoplay request as extras.
					if (this.audioCacheService != null) {

						this.audioCacheService.download(
								audioItem.uri, false, true, startAudioIntent);

					} else {

						Intent intent = new Intent(
								"com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
								"com.CaldeTec.Hits.extra.FROM_URI",
								audioItem.uri);

						intent.putExtra(
								"com.CaldeTec.Hits.extra.AUTOPLAY", true);
						intent.putExtra(
								"com.CaldeTec.Hits.extra.AUTOPLAY_INTENT",
								startAudioIntent);

						startService(intent);
					}

					getAnalyticsEvent();
					getActivityTitleForAnalytics();

				} else {
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
				break;
			}

			// Same as the download-and-play case but with AUTOPLAY false, so the track is only
			// cached.
			case 12: {

				if (this.playlist == null) {
					break;
				}
				AudioItem audioItem =
						this.playlist.getItem(position);
				if (audioItem == null) {
					break;
				}
				if (!audioItem.isDownloadable()) {
					break;
				}
				if (audioItem.type.isLiveStream()) {
					break;
				}

				if (this.audioCacheService != null) {

					this.audioCacheService.downloadFile(audioItem.uri);

				} else {

					Intent intent = new Intent(
							"com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(
							"com.CaldeTec.Hits.extra.FROM_URI",
							audioItem.uri);

					intent.putExtra(
							"com.CaldeTec.Hits.extra.AUTOPLAY", false);

					startService(intent);
				}
				break;
			}

			// Cancelling needs the bound cache service; with none bound this does nothing.
			case 13: {

				if (this.playlist == null
						|| this.audioCacheService == null) {
					break;
				}
				AudioItem audioItem =
						this.playlist.getItem(position);
				if (audioItem == null) {
					break;
				}

				this.audioCacheService.cancelDownload(audioItem.uri);
				break;
			}

			// Resets the saved playback position to 0. If the row is the player's current track,
			// playback itself is reset as well, and the list is redrawn whenever a position
			// changed.
			case 18: {
				boolean listNeedsUpdate = false;

				if (this.audioService == null) {
					break;
				}
				if (this.playlist == null) {
					break;
				}

				boolean isPlayingThisTrack =
						this.playlist.isSamePlaylist(
								this.audioService.getPlaylist());
				if (isPlayingThisTrack) {
					isPlayingThisTrack =
							this.playlist.isCurrentIndex(position);
				}
				if (isPlayingThisTrack) {

					this.audioService.playerType = 3;
					this.audioService.setAutoResume(false);
					this.audioService.resetPlayback();

					if (this.audioCacheService != null) {
						this.audioCacheService
								.setItemPosition(this.playlist.getItemUri(position), 0);
					}

					listNeedsUpdate = true;

				} else if (this.audioCacheService != null) {

					this.audioCacheService
							.setItemPosition(this.playlist.getItemUri(position), 0);

					listNeedsUpdate = true;
				}

				if (listNeedsUpdate) {
					RecyclerView.Adapter adapter =
							this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Deletes the cached file, directly when the cache service is bound or through a
			// DELETE intent otherwise.
			case 19: {

				if (this.playlist == null) {
					break;
				}
				AudioItem audioItem =
						this.playlist.getItem(position);
				if (audioItem == null) {
					break;
				}

				if (this.audioCacheService != null) {
					this.audioCacheService
							.deleteCachedFile(audioItem.uri);

				} else {

					Intent deleteIntent = new Intent(
							"com.CaldeTec.Hits.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra(
							"com.CaldeTec.Hits.extra.FROM_URI",
							audioItem.uri);
					startService(deleteIntent);
				}
				break;
			}

			// Both groups play the selected track.
			case 14:

			case 15: {
				playTrack(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop apply only when the row is the track the player is currently on in
			// this playlist.
			case 16: {

				if (this.audioService == null) {
					break;
				}
				if (this.playlist == null) {
					break;
				}

				boolean isPlayingThisTrack =
						this.playlist.isSamePlaylist(
								this.audioService.getPlaylist());
				if (isPlayingThisTrack) {
					isPlayingThisTrack =
							this.playlist.isCurrentIndex(position);
				}
				if (!isPlayingThisTrack) {
					break;
				}

				this.audioService.playerType = 3;
				this.audioService.setAutoResume(false);

				Intent playerIntent = new Intent(
						this.audioService.getPauseAction(),
						null, this,
						this.audioService.getClass());
				startService(playerIntent);
				break;
			}

			case 17: {

				if (this.audioService == null) {
					break;
				}
				if (this.playlist == null) {
					break;
				}

				boolean isPlayingThisTrack =
						this.playlist.isSamePlaylist(
								this.audioService.getPlaylist());
				if (isPlayingThisTrack) {
					isPlayingThisTrack =
							this.playlist.isCurrentIndex(position);
				}
				if (!isPlayingThisTrack) {
					break;
				}

				this.audioService.playerType = 3;
				this.audioService.setAutoResume(false);

				Intent playerIntent = new Intent(
						this.audioService.getStopAction(),
						null, this,
						this.audioService.getClass());
				startService(playerIntent);
				break;
			}

			// Remembers the item and shows the progress dialog; onPrepareDialog starts the lookup
			// for trackInfoItem.
			case 6: {
				if (this.playlist == null) {
					break;
				}
				AudioItem audioItem =
						this.playlist.getItem(position);
				if (audioItem != null) {
					this.trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick applies blinkVisible to the time view and then flips it, so the time alternates
	 * between shown and hidden while the player is paused.
	 */
	private BlinkTimer blinkTimer =
			new BlinkTimer(
					new Runnable() {
						@Override
						public void run() {
							if (Radio113726.this.currentTimeView != null) {
								Radio113726.this.currentTimeView.setVisibility(
										Radio113726.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
								Radio113726.this.blinkVisible = !Radio113726.this.blinkVisible;
							}
						}
					});

	/**
	 * Builds the controls and list, restores saved dialog and refresh state, decides on autoplay,
	 * and chooses where the playlist comes from: an already running manager load, a saved playlist
	 * file, or the resource arrays directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcaster = LocalBroadcaster
				.getInstance(this);

		setToolbarTitle(R.string.Radio113726_activity_title);

		ViewStub viewStub =
				(ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {

			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking one from the
			// stub.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}


		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip a layout pass.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.accentColor == -1) {
			this.accentColor = StationNameHelper.getStationId(this);
		}


		boolean isConfigChanged = false;
		Intent intent;
		if (savedInstanceState != null) {

			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");


			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");

			this.trackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				isConfigChanged = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");


			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);


			this.statusText = savedInstanceState.getString(
					"StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}


			this.startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");

		}

		boolean playlistWasLoaded = false;

		boolean fromNotification = false;

		intent = getIntent();
		if (intent != null) {

			// Read only on a fresh creation, so a rotation never replays the launching track.
			this.autoPlayTrack = savedInstanceState == null
					? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}

		this.autoPlayOnStart = (
				savedInstanceState == null
						&& !fromNotification);



		// When the manager is idle, an expandable playlist is loaded from its saved file, and any
		// other playlist is built at once from the resource arrays and shown.
		if (!Radio113726_PlaylistManager.isLoading(
				this)) {

			playlistWasLoaded = Playlist.isExpandable(this,
					R.array.Radio113726_track_types,
					R.array.Radio113726_track_files);

			// 86400000 ms is one day; a value of 0 is passed instead while track info is shown or
			// was being fetched.
			long maxAge = 86400000;
			if (this.showingTrackInfo || isConfigChanged) {
				maxAge = 0;
			}

			this.playlistExpandable = playlistWasLoaded;

			if (playlistWasLoaded) {

				this.needRefreshAction = true;
				loadPlaylist(maxAge);

			} else {

				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);

				playlistExpander.name =
						"Radio113726/radio_playlist_18";

				playlistExpander = playlistExpander.fromResources(this,
						R.array.Radio113726_track_files,
						R.array.Radio113726_track_titles,
						R.array.Radio113726_track_descriptions,
						R.array.Radio113726_track_types);


				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;


				Playlist.ShuffleMode targetMode = getPlaylistMode();
				playlistExpander.shuffleMode = targetMode;


				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.repeatMode = repeatMode;


				String targetClass = getClass().getName();
				playlistExpander.id = targetClass;

				this.playlist = playlistExpander.build();
				refreshPlaylistView();
			}

		} else {

			// A load is already running and will broadcast its result; on a fresh creation the
			// expandable flags still need computing for the menu.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio113726_track_types,
						R.array.Radio113726_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio113726_PlaylistManager.isExpanding(
					this)) {
				// If the menu does not exist yet, startRefreshAnimation only records the request.
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout view = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdLoader.loadAd(this, view);


		WindowManager windowManager =
				(WindowManager) getSystemService(
						Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}


		// -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
		// supplies a swatch.
		applyToolbarColors(-1);
	}

	private boolean showShareAction = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInfalter = getMenuInflater();
		menuInfalter.inflate(R.menu.radio_list_options_menu, menu);


		if (this.showShareAction) {

			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {

				menuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {

			menu.removeItem(R.id.share);
		}


		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(menuInfalter, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListState();
				requestPlaylistExpand();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share: {
				String shareText = "";
				// Prefers the player's now-playing text plus the current item's URI. For example,
				// text "Song A" with a URI gives the listening_to string for "Song A", a space,
				// then the URI. Without a player track it uses the local current item, and with no
				// text at all it names the station.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(this.playlist.getCurrentItem());
				}
				String title = shareText.length() == 0
						? getString(R.string.listening_to,
						StationNameHelper.getStationName(this, this.accentColor))
						: shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(
							this.audioService.getStopAction(),
							null, this,
							this.audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		super.onPause();

		saveListState();

		this.configRetained = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();


		if (this.playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus playlistStatus =
					Radio113726_PlaylistManager.readStatus(this);
			if (playlistStatus
					== PlaylistStatus.EXPANDED) {

				requestPlaylistExpand();

			} else if (playlistStatus
					== PlaylistStatus.SAVED) {

				loadPlaylist(86400000);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (this.trackInfoItem != null) {
			savedInstanceState.putParcelable(
					"GettingTrackInfo", this.trackInfoItem);
		}


		savedInstanceState.putString("LastBad7Html", this.lastBad7Html);


		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {

				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				this.needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);

		savedInstanceState.putString("StatusText",
				this.statusText);
	}

	private SeekBar progressBar;
	private TextView currentTimeView;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Keeps the text in statusText so it survives rotation and so the Stopped handling can compare
	 * it with the no_track string.
	 */
	private void setTrackTitle(String status) {
		this.statusText = status;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(status);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}


	/**
	 * Needs storage permission. When granted, the sound is saved now and the pending request
	 * cleared. Otherwise the type becomes the permission request code, so 1, 2 and 3 reach
	 * onRequestPermissionsResult as the ringtone, notification and alarm codes. The rationale
	 * dialog is shown first when the platform asks for it.
	 */
	private void requestSaveAs(int type, int position) {
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;

		int permissionCheck = ContextPermissions.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String dialogMessage = getString(
						R.string.file_save_permission_request);
				showConfirmDialog(dialogMessage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The cancel button shares this listener, so any button other than
								// OK clears the pending request.
								switch (whichButton) {

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio113726.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Radio113726.this.pendingRingtoneType);
										break;

									default:
										Radio113726.this.pendingRingtoneType = -1;
										Radio113726.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface dialog) {
								Radio113726.this.pendingRingtoneType = -1;
								Radio113726.this.pendingTrackIndex = -1;
							}
						}
				);

			} else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}

		} else {

			switch (type) {
				case 1:
					saveRingtone(position,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					saveRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					saveRingtone(position,
							RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by whichButton; dismissing with back
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order that external storage is mounted, the playlist exists, the index is valid,
	 * the track is not a live stream, and a ringtone is set only on a telephony device, showing a
	 * toast and stopping at the first failure. SetRingtoneService then receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void saveRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (this.playlist.isValidIndex(position)) {
			audioItem = this.playlist.getItem(position);
		}

		if (audioItem == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER",
				this.playlist.folder);
		intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		startService(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {

		switch (requestCode) {
			case REQUEST_PERMISSION_TO_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED)) {
					saveRingtone(this.pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_PERMISSION_TO_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED)) {
					saveRingtone(this.pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_PERMISSION_TO_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED)) {
					saveRingtone(this.pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode,
	                             int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
				boolean canWriteSettings =
						canWriteSettings();
				if (canWriteSettings) {
					if (this.pendingRingtoneType != -1
							&& this.pendingTrackIndex != -1) {

						requestSaveAs(this.pendingRingtoneType,
								this.pendingTrackIndex);
					}
				} else {
					this.pendingRingtoneType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();


		if (this.playlistExpandable
				&& !Radio113726_PlaylistManager.isSavingOrExpanding(this)) {

			savePlaylist();
		}


		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}


		// Unbind from services
		if (this.serviceBound || this.serviceStarting) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcaster.unregisterReceiver(
					this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcaster.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcaster.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}


		this.trackTitleView = null;
		this.progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onStart() {

		super.onStart();


		this.playerType =
				PodcastPreferences.getPlayerType(this);


		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;

			Intent intent = new Intent(
					"com.CaldeTec.Hits.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.CaldeTec.Hits.extra.PLAYER_TYPE",
					3);
			bindService(intent,
					this.audioConnection, Context.BIND_AUTO_CREATE);
		}


		// These receive broadcasts from their services to update the UI
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.CaldeTec.Hits.broadcast.STATE_CHANGED");

			filter.addAction(
					"com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction(
					"com.CaldeTec.Hits.broadcast.POSITION_CHANGED");

			filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");

			filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				this.broadcaster.registerReceiver(
						this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null) {
				this.broadcaster.registerReceiver(
						this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null) {
				this.broadcaster.registerReceiver(
						this.playlistReceiver, filter);
			}
		}


		updateNowPlaying();
	}

	/**
	 * True only when both exist and the player's playlist is the same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		if (this.audioService == null
				|| this.playlist == null) {
			return false;
		}
		return this.playlist.isSamePlaylist(
				this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 system settings need no runtime grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Opens the system screen that grants this package write-settings access; the outcome comes
	 * back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettings(int type, int position) {
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;



		String dialogMessage = getString(
				R.string.write_settings_permission_request);
		showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
								Radio113726.this.startActivityForResult(intent,
										REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;

							default:
								Radio113726.this.pendingRingtoneType = -1;
								Radio113726.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
							DialogInterface dialog) {
						Radio113726.this.pendingRingtoneType = -1;
						Radio113726.this.pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Takes a RingtoneManager type constant, whose ringtone, notification and alarm values are 1,
	 * 2 and 4, and returns its display name; any other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int typeResId;
		switch (type) {
			case 1: {
				typeResId = R.string.ringtone;
				break;
			}

			case 2: {
				typeResId = R.string.notification_sound;
				break;
			}

			case 4: {
				typeResId = R.string.alarm_sound;
				break;
			}

			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}

		return getString(typeResId);
	}


	/**
	 * The playlist is published through the manager's static setter before the SAVE intent starts
	 * it, so the service saves this playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.CaldeTec.Hits.Radio113726.PlaylistManager.action.SAVE",
				null, this, Radio113726_PlaylistManager.class);

		String filename = "Radio113726_playlist.json";
		intent.putExtra(
				"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
				filename);

		Radio113726_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}


	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver request an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.CaldeTec.Hits.Radio113726.PlaylistManager.action.LOAD",
				null, this, Radio113726_PlaylistManager.class);

		String filename = "Radio113726_playlist.json";
		intent.putExtra(
				"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
				filename);

		intent.putExtra(
				"com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		startService(intent);
	}


	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Moves the local cursor, then sends PLAY for that index only when the adapter has an item
	 * there and the service is bound; otherwise only the cursor moves. Clearing trackTitleView
	 * makes updateNowPlaying re-read the title, and an unbound service is bound here because the
	 * PLAY intent may have just created it.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem =
				adapter != null
						? (AudioItem) adapter.getItem(index)
						: null;

		if (audioItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(
						this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoResume(false);

				Intent playerIntent = new Intent(
						this.audioService.getPlayAction(),
						null, this,
						this.audioService.getClass());
				playerIntent.putExtra(
						"com.CaldeTec.Hits.extra.TRACK_INDEX", index);

				startService(playerIntent);

				this.trackTitleView = null;

				// This could have started the service for the first time
				if (!this.serviceBound) {
					this.serviceStarting = true;
					bindService(playerIntent,
							this.audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Builds the share text from title, artist, album and year, appends the URI when the item has
	 * one, and wraps the result in listening_to. For example, title "T", artist "A" and year "Y"
	 * give "T (A, Y)" followed by the URI. With no title the URI alone is used, and with neither
	 * the result is empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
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
				text = audioItem.hasUrl()
						? (title.length() > 0 ? title + " " : title) + audioItem.uri
						: title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Gives a newly loaded playlist to the service while keeping playback on the same track. If
	 * the service is playing some other playlist, it is left untouched. Otherwise the player's
	 * index is kept when its item is the one playing, or the playing item is looked up in the new
	 * list by item and then by URI.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService == null || newPlaylist == null) {
			return;
		}
		Playlist playerPlaylist = this.audioService.getPlaylist();
		if (playerPlaylist != null) {
			Playlist.prepare();
			if (!playerPlaylist.isEqualTo(this.playlist)) {
				if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int playerIndex = playerPlaylist.getCurrentIndex();
				if (playerIndex == -1
						|| !AudioItem.areSame(
						playerPlaylist.getItem(playerIndex),
						this.audioService.getCurrentItem())) {
					AudioItem playerTrack = this.audioService.getCurrentItem();
					if (playerTrack != null) {
						playerIndex = newPlaylist.indexOf(playerTrack);
						if (playerIndex == -1) {
							playerIndex = newPlaylist.indexOfUri(playerTrack.uri);
						}
					} else {
						playerIndex = -1;
					}
				}
				// An index that is not found, -1, leaves the new playlist's current index
				// unchanged.
				if (newPlaylist.isValidIndex(playerIndex)) {
					newPlaylist.setCurrentIndex(playerIndex);
				}
			}
			newPlaylist.playerState = this.audioService.getState();
		}
		this.audioService.setPlaylist(newPlaylist);
		this.audioService.playerType = 3;
	}


	/**
	 * Updates the control bar from player broadcasts, ignoring every broadcast while the player is
	 * on another playlist. State changes set buttons, time and blinking and redraw the list;
	 * position updates move the seek bar and time; now-playing text changes the title; errors
	 * replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		// Receiver for the player status changes
		@Override
		public void onReceive(Context context,
		                      Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts if the current list
			//	isn't playing
			if (!
					Radio113726.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED"
					.equals(action)) {

				String stateName =
						intent.getStringExtra(
								"com.CaldeTec.Hits.extra.STATE");
				intent.getIntExtra(
						"com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a State name.
				AudioService
						.State
						playerState = AudioService.State
						.valueOf(stateName);

				switch (playerState) {

					case Preparing: {
						if (Radio113726.this.audioService
								!= null) {
							String title = Radio113726.this.audioService.getNowPlayingText();
							Radio113726.this.setTrackTitle(title);
						}

						Radio113726.this.updatePlayPauseButtons(true);

						if (Radio113726.this.blinkTimer != null
								&& Radio113726.this.currentTimeView != null) {
							Radio113726.this.blinkTimer.stop();
							Radio113726.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (Radio113726.this.progressBar != null) {
							Radio113726.this.progressBar.setProgress(0);
						}

						String time = "0:00";
						Radio113726.this.setCurrentTime(time);

						break;
					}

					case Stopped:

						if (Radio113726.this.progressBar == null) {
							Radio113726.this.progressBar =
									(SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio113726.this.progressBar != null) {
							Radio113726.this.progressBar.setProgress(0);
						}

						String time = "0:00";
						Radio113726.this.setCurrentTime(time);

						Radio113726.this.updatePlayPauseButtons(false);

						if (Radio113726.this.blinkTimer != null
								&& Radio113726.this.currentTimeView != null) {
							Radio113726.this.blinkTimer.stop();
							Radio113726.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						// Stopping blanks the title, unless it already shows the no_track text.
						if (Radio113726.this.statusText != null
								&&
								!Radio113726.this.statusText.equals(
										getString(R.string.no_track))) {

							Radio113726.this.setTrackTitle("");
						}

						break;

					case Playing: {
						Radio113726.this.updateNowPlaying();


						Radio113726.this.updatePlayPauseButtons(true);


						if (Radio113726.this.blinkTimer != null
								&& Radio113726.this.currentTimeView != null) {
							Radio113726.this.blinkTimer.stop();
							Radio113726.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}


					case Paused:
						Radio113726.this.updatePlayPauseButtons(false);

						if (Radio113726.this.blinkTimer != null) {
							Radio113726.this.blinkTimer.start();
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter =
						Radio113726.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}


			} else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED"
					.equals(action)) {

				// Send progress updates to the SeekBar
				if (Radio113726.this.progressBar != null) {
					int currentPosition = intent.getIntExtra(
							"com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					Radio113726.this.progressBar.setProgress(
							currentPosition);
					Radio113726.this.setCurrentTime(
							TimeFormatter.format(currentPosition));
				} else {
					int currentPosition = intent.getIntExtra(
							"com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					Radio113726.this.setCurrentTime(
							TimeFormatter.format(currentPosition));
				}

			} else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				String text = intent.getStringExtra(
						"com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the player is stopped, new text is blanked
				// instead, unless no_track is what is currently shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (Radio113726.this.audioService != null
							&& Radio113726.this.audioService.getState()
							== AudioService.State.Stopped) {
						if (Radio113726.this.statusText != null
								&&
								!Radio113726.this.statusText.equals(
										getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				Radio113726.this.setTrackTitle(text);

			} else if ("com.CaldeTec.Hits.broadcast.ERROR"
					.equals(action)) {

				String errorMessage =
						intent.getStringExtra(
								"com.CaldeTec.Hits.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio113726.this.setTrackTitle(errorMessage);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Without a refresh menu item the request is only recorded, and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshAnimation() {

		if (this.refreshMenuItem != null) {

			ActionViewAnimator.start(
					this.refreshMenuItem);
			this.startProgressWhenReady =
					false;
		} else {
			this.startProgressWhenReady =
					true;
		}
	}

	/**
	 * Clears the deferred request as well, so a menu created later does not start a spinner for
	 * work that has already finished.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {

			ActionViewAnimator.stop(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the local one with
	 * repeat OFF and the saved shuffle mode, is synced to the service and shown; a playlist that
	 * did not load triggers an expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
		                      Intent intent) {
			String action = intent.getAction();

			if ("com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Hand the new playlist to the service only if it is
				//	using this activity's playlist or none at all
				boolean rebindService = true;
				// The && binds tighter than ||, so the service receives the new playlist directly
				// only when it exists and either has no playlist or already has this one.
				if (Radio113726.this.audioService == null
						|| Radio113726.this.audioService.getPlaylist() != null
						&& !Radio113726.this.audioService.getPlaylist().isSamePlaylist(Radio113726.this.playlist)) {
					rebindService = false;
				}

				Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
						getPlaylistMode();

				Playlist targetPlaylist =
						Radio113726_PlaylistManager.getCurrentPlaylist();

				if (targetPlaylist != null) {

					Radio113726.this.playlist =
							targetPlaylist;

					Radio113726.this.playlist.repeatMode =
							repeatMode;
					Radio113726.this.playlist.shuffleMode =
							shuffleMode;

					Radio113726.this.syncServicePlaylist(Radio113726.this.playlist);

					Radio113726.this.refreshPlaylistView();
					// The loaded playlist is saved again so the file reflects the shuffle and
					// repeat modes just applied.
					Radio113726.this.savePlaylist();

					if (rebindService) {

						Radio113726.this.audioService.setPlaylist(Radio113726.this.playlist);
						Radio113726.this.audioService.playerType = 3;
					}

					Radio113726.this.updateNowPlaying();

					if (Radio113726.this.audioService != null
							&& Radio113726.this.isPlayingThisPlaylist()) {

						if (Radio113726.this.audioService.getState() == AudioService.State.Paused
								&& Radio113726.this.blinkTimer != null) {
							Radio113726.this.blinkTimer.start();
						}
					}
				}


			} else if ("com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				requestPlaylistExpand();


			} else if ("com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same hand-off as for a loaded playlist, without saving here because the EXPAND
				// request asked the manager to save after expanding.
				boolean rebindService = true;
				if (Radio113726.this.audioService == null
						|| Radio113726.this.audioService.getPlaylist() != null
						&& !Radio113726.this.audioService.getPlaylist().isSamePlaylist(Radio113726.this.playlist)) {
					rebindService = false;
				}

				Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
						getPlaylistMode();

				Playlist targetPlaylist =
						Radio113726_PlaylistManager.getCurrentPlaylist();

				if (targetPlaylist != null) {

					Radio113726.this.playlist =
							targetPlaylist;

					Radio113726.this.playlist.repeatMode =
							repeatMode;
					Radio113726.this.playlist.shuffleMode =
							shuffleMode;

					Radio113726.this.syncServicePlaylist(Radio113726.this.playlist);

					Radio113726.this.refreshPlaylistView();

					if (rebindService) {

						Radio113726.this.audioService.setPlaylist(Radio113726.this.playlist);
						Radio113726.this.audioService.playerType = 3;
					}
				}

				Radio113726.this.stopRefreshAnimation();


			} else if ("com.CaldeTec.Hits.Radio113726.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				String statusText = intent.getStringExtra(
						"com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
				if (statusText != null) {

					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus statusCode =
							PlaylistStatus.valueOf(statusText);

					switch (statusCode) {

						case ERROR_EXPANDING:

							Radio113726.this.stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
		                      Intent intent) {
			String action = intent.getAction();

			if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

			} else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR"
					.equals(action)) {

			}
		}
	}

	/**
	 * Only runs while the player is on this playlist. The title is re-read only after
	 * trackTitleView was cleared, a position of -1 shows "0:00", and a playing track starts the
	 * one-second progress updates. removeCallbacks first stops a second update chain from running
	 * alongside the first.
	 */
	private void updateNowPlaying() {
		if (this.audioService == null
				|| !isPlayingThisPlaylist()) {
			return;
		}

		if (this.audioService.hasTrack()) {

			if (this.trackTitleView == null) {
				String title =
						this.audioService.getNowPlayingText();
				setTrackTitle(title);
			}

			int currentPosition = this.audioService.getPosition();
			String time =
					currentPosition != -1
							? TimeFormatter.format(
							currentPosition)
							: "0:00";
			setCurrentTime(time);

			if (this.audioService.isPlaying()) {
				if (this.currentTimeView != null) {
					this.currentTimeView.removeCallbacks(this.progressRunnable);
					this.currentTimeView.postDelayed(
							this.progressRunnable, 1000);
				}
			}
		} else {
			String time = "0:00";
			setCurrentTime(time);
		}

		updatePlayPauseButtons(
				this.audioService.isPlaying());
	}

	/**
	 * Reposts itself every 1000 ms while the player plays, on the seek bar when there is one and
	 * on the time view otherwise, so updates stop on their own once playback stops.
	 */
	private Runnable progressRunnable =
			new Runnable() {
				@Override
				public void run() {
					if (Radio113726.this.audioService != null) {
						if (Radio113726.this.progressBar != null) {
							int currentPosition =
									Radio113726.this.audioService.getPosition();
							if (currentPosition != -1) {
								Radio113726.this.progressBar.setProgress(currentPosition);
								Radio113726.this.setCurrentTime(
										TimeFormatter.format(
												currentPosition));
							} else {
								Radio113726.this.progressBar.setProgress(currentPosition);
								Radio113726.this.setCurrentTime("0:00");
							}

							if (Radio113726.this.audioService.isPlaying()) {

								Radio113726.this.progressBar.postDelayed(
										Radio113726.this.progressRunnable, 1000);
							}
						} else {
							int currentPosition =
									Radio113726.this.audioService.getPosition();
							if (currentPosition != -1) {
								Radio113726.this.setCurrentTime(TimeFormatter.format(
										currentPosition));
							} else {
								Radio113726.this.setCurrentTime("0:00");
							}

							if (Radio113726.this.audioService.isPlaying()) {
								Radio113726.this.currentTimeView.postDelayed(
										Radio113726.this.progressRunnable, 1000);
							}
						}
					}
				}
			};

	/**
	 * Shows pause instead of play only when the player is audible on this playlist; for example,
	 * audible playback of another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean audible) {

		boolean showPause = (audible && isPlayingThisPlaylist());

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Track index to play once the service and playlist are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_TRACK_INFO: {

				this.trackInfoView =
						LayoutInflater.from(this).inflate(
								R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dialog = builder.setTitle(
						R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										Radio113726.this.showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Radio113726.this.showingTrackInfo = false;
									}
								})
						.create();

				return dialog;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(
						getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface dialogInterface) {
								if (Radio113726.this.trackInfoTask != null) {

									Radio113726.this.trackInfoTask.cancel(true);
									Radio113726.this.trackInfoTask = null;
									Radio113726.this.trackInfoItem = null;
									removeDialog(
											DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (this.showingTrackInfo) {
					if (this.trackInfoView != null) {

						TextView textView;
						View heading;
						View line;


						textView = (TextView)
								this.trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String title = this.trackInfoTitle;
							if (title == null || title.length() == 0) {
								title =
										getString(R.string.track_has_no_title);
							}

							textView.setText(title);
						}


						heading = this.trackInfoView
								.findViewById(R.id.artist_heading);
						line = this.trackInfoView
								.findViewById(R.id.artist_line);
						textView = (TextView)
								this.trackInfoView.findViewById(R.id.artist_text);

						if (this.trackInfoArtist != null
								&& this.trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(
										this.trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}


						heading = this.trackInfoView
								.findViewById(R.id.album_heading);
						line = this.trackInfoView
								.findViewById(R.id.album_line);
						textView = (TextView)
								this.trackInfoView.findViewById(R.id.album_text);

						if (this.trackInfoAlbum != null
								&& this.trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(this.trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}


						heading = this.trackInfoView
								.findViewById(R.id.year_heading);
						line = this.trackInfoView
								.findViewById(R.id.year_line);
						textView = (TextView)
								this.trackInfoView.findViewById(R.id.year_text);

						if (this.trackInfoYear != null
								&& this.trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(this.trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}


						heading = this.trackInfoView
								.findViewById(R.id.shoutcast_heading);
						line = this.trackInfoView
								.findViewById(R.id.shoutcast_line);
						textView = (TextView)
								this.trackInfoView.findViewById(R.id.shoutcast_text);

						if (this.trackInfoShoutcast != null
								&& this.trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(this.trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}


						heading = this.trackInfoView
								.findViewById(R.id.description_heading);
						line = this.trackInfoView
								.findViewById(R.id.description_line);
						textView = (TextView)
								this.trackInfoView.findViewById(R.id.description_text);

						if (this.trackInfoDescription != null
								&& this.trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(this.trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								// The saved scroll position is applied in a posted runnable so it
								// takes effect after the dialog has laid out its content.
								final ScrollView scrollView = (ScrollView) this.trackInfoView
										.findViewById(R.id.scrollview);
								if (scrollView != null) {

									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, Radio113726.this.trackInfoScrollY);
										}
									});
								}

								return;
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioObject =
						this.trackInfoItem;
				// No item to look up, so the dialog is removed in a posted runnable that runs
				// after this preparation finishes.
				if (audioObject == null) {
					if (this.handler != null) {
						this.handler.post(
								new Runnable() {
									@Override
									public void run() {
										Radio113726.this.removeDialog(
												DIALOG_GETTING_TRACK_INFO);
									}
								});
					}
					break;
				}

				// A live stream's info is fetched from its URL, unless that URL returned no info
				// before, in which case the dialog opens at once with empty stream info.
				if (audioObject.type.isLiveStream()) {

					if (isDifferentHtml(
							audioObject.uri)) {

						this.trackInfoItem = audioObject;

						DownloadController.DownloadCallback callback =
								new DownloadController.DownloadCallback() {
									public void onError(String url, int errorCode) { }
									@Override
									public void onStreamInfo(StreamInfo streamInfo) {
										if (streamInfo == null) {
											Radio113726.this.lastBad7Html = audioObject.uri;
										}
										showTrackInfo(audioObject, streamInfo);
									}
								};
						DownloadController downloader =
								new DownloadController(callback);
						this.trackInfoTask = downloader;
						downloader.execute(new String[]{
								audioObject.uri});

					} else {
						showTrackInfo(audioObject,
								StreamInfo.empty());
					}

				} else {

					// Other tracks read their tags through TrackInfoCallback; a missing or empty
					// tag title falls back to the item's title, and the stream section is left
					// empty.
					this.trackInfoItem = audioObject;

					TrackInfoCallback callback =
							new TrackInfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									final String title = info != null ? info.title : null;
									final String album = info != null ? info.album : null;
									final String artist = info != null ? info.artist : null;
									final String year = info != null ? info.year : null;
									Radio113726.this.trackInfoTask = null;
									Radio113726.this.trackInfoItem = null;
									Radio113726.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

									Radio113726.this.trackInfoTitle =
											title != null && title.length() > 0
													? title
													: audioObject.title;
									Radio113726.this.trackInfoAlbum = album;
									Radio113726.this.trackInfoArtist = artist;
									Radio113726.this.trackInfoYear = year;
									Radio113726.this.trackInfoShoutcast = "";
									Radio113726.this.trackInfoDescription = audioObject.description;

									Radio113726.this.trackInfoScrollY = 0;
									Radio113726.this.showingTrackInfo = true;
									Radio113726.this.showDialog(DIALOG_TRACK_INFO);
								}
							};

					// Asset tracks are opened inside the playlist folder when one is set, for
					// example folder "music" and file "a.mp3" gives "music/a.mp3". If opening
					// fails, the dialog still opens with the item's own data.
					if (audioObject.isAsset()) {

						AssetDescriptorTask task =
								new AssetDescriptorTask(callback);
						this.trackInfoTask = task;

						try {
							String loadUrl = audioObject.uri;
							String filePrefix = this.playlist.folder;
							if (filePrefix != null
									&& !"".equals(filePrefix)) {
								loadUrl = filePrefix + "/" + loadUrl;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(loadUrl);
							task.execute(new AssetFileDescriptor[]{assetFd});

						} catch (IOException e) {
							e.printStackTrace();

							this.trackInfoTask = null;
							this.trackInfoItem = null;

							if (this.handler != null) {
								this.handler.post(
										new Runnable() {
											@Override
											public void run() {
												showTrackInfo(audioObject, null);
											}
										});
							}
						}

					} else {
						TrackInfoLoader task =
								new TrackInfoLoader(callback);
						this.trackInfoTask = task;

						task.execute(new String[]{audioObject.uri});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Clears the lookup state, then on the handler's queue replaces the progress dialog with the
	 * info dialog. Stream info is shown only when it is present and is not the StreamInfo.empty()
	 * instance. For example, item title "Station" with stream title "Song" gives "Station", two
	 * line separators, then "Song", followed by online or offline status, listener counts and
	 * bitrate.
	 */
	private void showTrackInfo(final AudioItem trackItem,
	                           final StreamInfo streamInfo) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;


		if (this.handler != null) {
			this.handler.post(
					new Runnable() {
						@Override
						public void run() {
							Radio113726.this.removeDialog(
									DIALOG_GETTING_TRACK_INFO);

							String dialogMessage;
							if (streamInfo != null
									&& streamInfo
									!= StreamInfo.empty()) {
								String newLine =
										System.getProperty("line.separator");
								String title;
								if (streamInfo.getTitle().length()
										> 0) {
									title = trackItem.title
											+ newLine + newLine
											+ streamInfo.getTitle();
								} else {
									title = trackItem.title;
								}
								Radio113726.this.trackInfoTitle = title;

								dialogMessage = (
										getString(
												streamInfo.status != 0
														? R.string.metadata_status_online
														: R.string.metadata_status_offline))
										+ newLine
										+ getString(
										R.string.metadata_current_listeners,
										streamInfo.currentListeners,
										streamInfo.uniqueListeners)
										+ newLine
										+ getString(
										R.string.metadata_peak_listeners,
										streamInfo.peakListeners)
										+ newLine
										+ getString(
										R.string.metadata_max_listeners,
										streamInfo.maxListeners)
										+ newLine
										+ getString(
										R.string.metadata_bitrate,
										streamInfo.bitrate);

							} else {
								Radio113726.this.trackInfoTitle =
										trackItem.title;
								dialogMessage = "";
							}

							Radio113726.this.trackInfoShoutcast = dialogMessage;
							Radio113726.this.trackInfoArtist = "";
							Radio113726.this.trackInfoAlbum = "";
							Radio113726.this.trackInfoYear = "";

							Radio113726.this.trackInfoDescription =
									trackItem.description;

							Radio113726.this.trackInfoScrollY = 0;
							Radio113726.this.showingTrackInfo = true;
							Radio113726.this.showDialog(
									DIALOG_TRACK_INFO);

							isDifferentHtml(
									trackItem.uri);
						}
					});
		}
	}

	/**
	 * True only for a non-null URL other than lastBad7Html.
	 */
	private boolean isDifferentHtml(String targetUrl) {
		if (targetUrl != null) {
			if (!targetUrl.equals(this.lastBad7Html)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Creates the adapter on first use, with this activity as its click and context menu listener,
	 * and afterwards only swaps the playlist. It then restores the list position and, when the
	 * service is bound, performs pending autoplay by the same rules as onServiceConnected.
	 * autoPlayOnStart stays set when neither autoplay applies.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {

			PlaylistAdapter adapter
					= new PlaylistAdapter(
					this,
					this,
					this,
					this.playlist, R.layout.audio_list_row_radio113726);

			this.recyclerView.setAdapter(adapter);

		} else {

			PlaylistAdapter adapter =
					(PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		if (this.playlist != null) {
			if (this.audioService != null) {

				if (this.autoPlayTrack >= 0) {
					boolean
							isPlayingThisPlaylist =
							this.playlist.isSamePlaylist(
									this.audioService.getPlaylist());
					if (this.audioService.isStopped()) {
						playTrack(this.autoPlayTrack);
					} else if (this.audioService.isPaused()) {
						if (!isPlayingThisPlaylist) {
							playTrack(this.autoPlayTrack);
						}
					}
					this.autoPlayTrack = -1;
				} else if (this.autoPlayOnStart) {
					boolean
							isPlayingThisPlaylist =
							this.playlist.isSamePlaylist(
									this.audioService.getPlaylist());
					if (this.audioService.isStopped()) {
						playTrack(0);
					} else if (this.audioService.isPaused()) {
						if (!isPlayingThisPlaylist) {
							playTrack(0);
						}
					}
				} else {
					return;
				}

				this.autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Builds a placeholder playlist with the same name, id and modes as onCreate, publishes it to
	 * the manager, and asks the manager to expand it from the resource arrays and save it to the
	 * playlist file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
	 * then.
	 */
	private void requestPlaylistExpand() {

		Intent intent = new Intent(
				"com.CaldeTec.Hits.Radio113726.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio113726_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);


		playlistExpander.name =
				"Radio113726/radio_playlist_18";


		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;


		Playlist.ShuffleMode targetMode = getPlaylistMode();
		playlistExpander.shuffleMode = targetMode;


		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.repeatMode = repeatMode;


		String targetClass = getClass().getName();
		playlistExpander.id = targetClass;

		Playlist expandablePlaylist =
				playlistExpander.build();
		Radio113726_PlaylistManager.setCurrentPlaylist(expandablePlaylist);


		intent.putExtra(
				"com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio113726_track_files);

		intent.putExtra(
				"com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio113726_track_titles);

		intent.putExtra(
				"com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio113726_track_descriptions);

		intent.putExtra(
				"com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio113726_track_types);


		intent.putExtra(
				"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
				"Radio113726_playlist.json");

		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

}
