/*
 * Shows one radio playlist with play, pause and stop controls and drives playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or loaded, expanded and
 * saved by Radio113717_PlaylistManager, whose results arrive as local broadcasts and reach the
 * service through updateServicePlaylist and refreshList. The playlist field is shared with the
 * service: when both name the same playlist the activity adopts the service's instance, and
 * isPlaylistActive gates the UI updates driven by service broadcasts. onStart binds the service
 * and registers the receivers, and onStop undoes both. A pending autoplay runs in whichever of
 * onServiceConnected or refreshList first sees both a playlist and a service. Context menu entries
 * and options menu items set sounds, share text, control the audio cache and open a track info
 * dialog that fetches stream status or file tags in the background.
 */
package com.CaldeTec.Hits;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio113717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

	private static boolean debug = true;
	/**
	 * Shared by every instance; isParentReachable delegates to it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Toolbar color info
	int themeColor = -1;
	/**
	 * Text and icon tint defaults that applyToolbarColor replaces; the play, pause and stop icons
	 * and the title and time text are all painted with textColor.
	 */
	private int textColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	// View elements
	private boolean playlistExpandable;
	/**
	 * Vibrant swatch colour last applied as the background of the music controls bar.
	 */
	private int swatchColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action found in the inflated options menu. It is null when needRefreshAction is
	 * false or before the menu exists, in which case startRefreshSpinner records the request in
	 * startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;

	// Track info display
	boolean showingTrackInfo;
	/**
	 * Root view of track info dialog 2, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's scroll view; saved across recreation, applied after layout
	 * in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and shown again after recreation; several branches compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * Set when the refresh spinner was asked to start while refreshItem was still null;
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	// Progress/time display
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily and cached; onStop and playTrack null some of them so the next
	 * lookup, and for the title the next syncPlayerState, writes fresh values.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Playlist info
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Other stuff
	private Toast toast = null;
	/**
	 * One day as 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age when loading the
	 * saved playlist file.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000L;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheCallback pendingLoader;

	// Service binder
	private AudioService audioService;
	/**
	 * bindRequested turns true as soon as bindService is called, serviceBound only in the
	 * connection callback; together they stop onStart and playTrack from binding twice and tell
	 * onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Audio cache service binder
	private AudioCacheService cacheService;
	/**
	 * Tracks the cache service connection; cacheConnection sets and clears it.
	 */
	private boolean cacheBound;

	// Local broadcast receivers
	private LocalBroadcaster localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers those that are null, onStop unregisters and clears them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Track info request state
	AudioItem pendingItem;
	/**
	 * Background fetch for pendingItem, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Last live stream URL whose status page came back with status 0; isNewHtml compares URLs
	 * against it, and it survives recreation through the saved state. volatile makes a write on
	 * one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Reconciliation task, cancelled and dropped in onStop.
	 */
	private CacheSyncTask loadTask;

	// Startup helpers
	private int autoPlayTrack = -1;
	/**
	 * True only for a fresh launch that did not come from a notification. It is consumed once by
	 * onServiceConnected or refreshList, together with the track index read from the AutoPlayTrack
	 * extra.
	 */
	private boolean shouldAutoStart;

	// Context menu tracking and helpers
	private int pendingRequestCode = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index remembered while the
	 * write-settings screen or a permission prompt is open; -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * These flags decide which context-menu entries are added and whether their actions run; with
	 * the values set here only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Keeps the share action in the options menu, shown as an action with its own icon.
	 */
	private boolean shareVisible = true;

	// Handler and timers
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; the track info code posts its dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time view between visible and invisible, so the time blinks while
	 * paused. Every caller that stops it also sets the view visible again, since a stop can leave
	 * it hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(
			new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	// Progress updater
	private Runnable progressUpdater = new Runnable() {

		// Shows the player position on the seek bar and time view, where a position of -1 shows
		// 0:00. It reposts itself every 1000 ms only while the service reports playing, so the
		// chain ends on its own after a pause or stop.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Service connection classes
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder wraps a reference to the service; audioService is checked for null after
		// get() because every later block depends on it.
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs first so the title, time and play/pause buttons match the service before any
			// autoplay starts.
			syncPlayerState();

			// Start progress blinker if needed
			if (audioService != null && Radio113717.this.isPlaylistActive() &&
					audioService.getState() == AudioService.State.Paused
					) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Update playlist and check for autoplay
			if (playlist != null && audioService != null) {
				// A service with no playlist or an empty one simply receives ours. When both name
				// the same playlist, the activity switches to the service's instance so the
				// current index and state are shared, and points the adapter at it. A different
				// non-empty playlist is left playing untouched.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} 
				else {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// An explicit AutoPlayTrack extra wins over plain autostart. Both are cleared
				// afterwards so a later reconnect does not start playback again. Either plays only
				// when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioPlaylist));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoStart = false;
				} 
				else if (shouldAutoStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					shouldAutoStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The current cache name is set before the station's cache file is loaded into it.
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.loadCacheFile("Radio113717_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Pending cache callbacks are dropped with the connection.
			pendingLoader = null;
		}
	};

	// Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless this activity's playlist is the one the service plays, so
		 * playback started from another screen does not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!Radio113717.this.isPlaylistActive()) {
				return;
			}

			if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
				intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a State, and
				// NullPointerException when the extra is missing.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Stopped:
						// The seek bar is looked up again because onStop clears the cached field.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updateControls(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A real track title is cleared on stop, while the no_track placeholder is
						// left in place.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))
								) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						// Preparing shows the new title at once and resets the position, with the
						// pause button visible.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Playing resynchronises title, time and the progress updater from the
						// service.
						Radio113717.this.syncPlayerState();
						updateControls(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused shows the play button and starts the blinking time.
						updateControls(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;

				}
				// Rows are redrawn after every state change so each row can reflect the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} 
			else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED carries the position in SEEK_POSITION, which defaults to 0 when
				// absent.
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} 
				else {
					position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} 
			else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. Text that arrives while
				// the service is stopped and a real title is displayed blanks the title instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.State.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))
							) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} 
			else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
			} 
			else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
				// Only a non-null error message replaces the title.
				String text = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Brings the cache service's per-item states in line with the playlist, the cache settings and
	 * the player, then redraws the list when anything changed. owner must be set before execute,
	 * since doInBackground dereferences it at once; the result is always a Boolean.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio113717 owner;

		@Override
		protected final Object doInBackground(Object... params) {

			// Reconcile cache item states with the playlist and the player
			if (owner.playlist != null && owner.cacheService != null) {

				boolean updated = false;

				// Cache settings are read once per run: needToKeep decides whether downloaded
				// files may stay pinned, and needToDownload whether queued items are fetched.
				boolean needToKeep = CachePreferences.isCacheEnabled();
				boolean needToDownload = CachePreferences.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isActivePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another playlist is active, AudioItem.empty() stands in for the current
					// item, and the later current-item branch also requires isActivePlaylist.
					AudioItem currentItem = isActivePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();

					// The loop checks isCancelled before each item, so cancel(true) in onStop ends
					// it between items.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (owner.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
							// A pinned item loses its pin when caching is off or its file is gone.
							// An unpinned DOWNLOADED item is pinned if caching is on and its file
							// exists, and is otherwise set back to NONE.
							if (cacheItem.pinned) {
								boolean valid = needToKeep && owner.cachedFileExists(cacheItem.fileName);
								if (!valid) {
									owner.cacheService.setItemFlag(fromUri, false);
									updated = true;
								}
							} 
							else {
								if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean valid = needToKeep && owner.cachedFileExists(cacheItem.fileName);

									if (valid) {
										owner.cacheService.setItemFlag(fromUri, true);
									} 
									else {
										owner.cacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
									}
									updated = true;
								}
							}

							CacheItem.Status status = cacheItem.status;
							// Queued items are downloaded only when auto-download is on and the
							// item is downloadable and not a live stream. Items marked PLAYING or
							// STREAMING that are not the current item of the active playlist are
							// set to STOPPED.
							if (needToDownload && status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.cacheService.downloadFile(item.uri);
								}
							} 
							else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
								if (!isActivePlaylist || !isCurrentItem) {
									owner.cacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
						}

						// The current item of the active playlist takes its status from the
						// player: STREAMING or PLAYING while playing, PAUSED while paused; a
						// stopped player leaves it unchanged.
						if (isActivePlaylist && isCurrentItem) {

							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
								} 
								else {
									owner.cacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
								}
								updated = true;
							} 
							else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
								updated = true;
							}
						}
					}
				} 
				else {
					// Without a bound player only the pin and DOWNLOADED checks run; continue
					// skips the updated flag for items that needed no change.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;

						if (owner.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
							if (cacheItem.pinned) {
								boolean valid = needToKeep && owner.cachedFileExists(cacheItem.fileName);
								if (!valid) {
									owner.cacheService.setItemFlag(fromUri, false);
								} 
								else {
									continue;
								}
							} 
							else {
								if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean valid = needToKeep && owner.cachedFileExists(cacheItem.fileName);

									if (valid) {
										owner.cacheService.setItemFlag(fromUri, true);
									} 
									else {
										owner.cacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
									}
								} 
								else {
									continue;
								}
							}
							updated = true;
						}
					}
				}

				// Autoboxed to Boolean for onPostExecute.
				return updated;
			} 

			else if (owner.playlist != null) {
				if (owner.cacheService != null) {
				}
			}

			// Reached when no playlist or no cache service is available.
			return Boolean.FALSE;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The cast holds because doInBackground returns a Boolean on every path; a cancelled
			// task never refreshes the list.
			Boolean updated = (Boolean) o;
			if (!isCancelled()) {
				if (updated) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks for
	 * the file at the path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private static String getEventName() {
		// Gives "radio_event": "Radio".toLowerCase() is "radio", and "_event" is appended.
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Type and title reported to the base class for analytics.
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113717_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from a string array resource and returned to the base class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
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
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		// -1 means no vibrant swatch and leaves the controls background unchanged. The muted
		// colour, or -1, always goes on to applyToolbarColor, which then falls back to the toolbar
		// theme.
		if (vibrantColor != -1) {
			swatchColor = vibrantColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Methods
	private void applyToolbarColor(int color) {
		// For -1 the colour comes from the contrast colour of the toolbar theme; if the theme
		// attribute resolves to 0, textColor keeps its previous value. iconColor starts as
		// textColor and is replaced by a themed tint when a theme exists.
		if (color == -1) {
			int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeId));
				textColor = color;
			}
		} 
		else {
			textColor = color;
		}
		iconColor = textColor;

		int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeId), textColor);
		}

		// Each control is looked up and tinted only if present, since the controls stub may not
		// have inflated.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView nameView = (TextView) findViewById(R.id.track_title);
		if (nameView != null) {
			nameView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		// Layout used when the base class sets the content.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receivers registered in onStart go through this broadcaster.
		localBroadcastManager = LocalBroadcaster.getInstance(this);

		setToolbarTitle(R.string.Radio113717_activity_title);

		// The controls stub is replaced with the radio controls layout; when inflation gives
		// nothing, the stub is hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id from its own layout.
			controls.setInflatedId(View.NO_ID);
			View v = controls.inflate();
			if (v == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The activity is the click listener for play, pause and stop; onClick also handles prev,
		// next, shuffle and repeat ids.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler: it is used here without a null check, and
		// playTrack and the broadcast receivers rely on it as well.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			// Stored once and later passed to StationNameHelper.getStationName for the share
			// fallback text.
			themeColor = StationNameHelper.getStationId(this);
		}

		boolean trackInfoPending = false;
		// Restores the track info dialog fields, status text and menu flags saved in
		// onSaveInstanceState. trackInfoPending is true when the dialog was showing or a fetch was
		// under way, which makes the playlist load below pass a maximum age of 0 instead of one
		// day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh create, so recreation after
			// rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		shouldAutoStart = savedInstanceState == null && !fromNotification;

		// When the playlist manager is idle, an expandable playlist is requested from it and
		// arrives later by broadcast, while a fixed one is built here from the resource arrays and
		// shown at once. When the manager is busy, the activity waits for its broadcast,
		// recomputing the flags only on a fresh start and starting the spinner if an expansion is
		// running.
		if (!Radio113717_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113717_track_types, R.array.Radio113717_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : ONE_DAY_IN_MILLISECONDS);
			} 
			else {
				// The expander combines the station's file, title, description and type arrays;
				// the class name becomes the playlist id, shuffle comes from the saved preference,
				// and repeat is off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio113717/radio_playlist_8";
				expander = expander.fromResources(this,
						R.array.Radio113717_track_files,
						R.array.Radio113717_track_titles,
						R.array.Radio113717_track_descriptions,
						R.array.Radio113717_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} 
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113717_track_types, R.array.Radio113717_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio113717_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			// The rotation at creation is recorded in lastRotation.
			lastRotation = d.getRotation();
		}

		// Runs last so every control view exists when it is tinted.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same container used in onCreate.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. If the service is already bound, a pending autoplay runs here;
	 * otherwise onServiceConnected runs it later.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio113717
			);
			recyclerView.setAdapter(adapter);
		} 
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position comes from the listIndex preference written by saveListState.
		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay only runs when the service is stopped, or paused on another playlist,
				// so it never interrupts other playback. The request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				shouldAutoStart = false;
			} 
			else if (shouldAutoStart) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				shouldAutoStart = false;
			}
		}
	}

	/**
	 * Receives the ringtone service's success and error actions; neither changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Results from the ringtone service
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} 
			else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Results from loading, expanding and saving the playlist
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// resetPlaylist works out to: the service is bound and either has no playlist or
				// has the same playlist as the current field. It is computed before the field is
				// replaced, so it compares against the previous playlist.
				boolean resetPlaylist = !(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist)
						));
				// Loaded playlists always start with repeat off and take shuffle from the saved
				// preference.
				Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffle = getPlaylistMode();

				// The manager hands over its result through a static current playlist.
				Playlist newPlaylist = Radio113717_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistShuffle;
					// Order matters: the service gets the playlist first, the list is redrawn, the
					// manager writes it back to the file, and only then is the player state
					// synced.
					updateServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					if (resetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerState();

					if (audioService != null && isPlaylistActive() &&
							audioService.getState() == AudioService.State.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} 
			else if ("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			} 
			else if ("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded playlist but without saving, since expandPlaylist asks
				// the manager to save after expanding; the spinner stops whether or not a playlist
				// arrived.
				boolean resetPlaylist = !(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist)
						));
				Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffle = getPlaylistMode();

				Playlist newPlaylist = Radio113717_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistShuffle;
					updateServicePlaylist(playlist);
					
					refreshList();
					
					if (resetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} 
			else if ("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} 
			else if ("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING stops the spinner.
				String s = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	// Hand a new playlist to the service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service plays a different playlist, the new one is not handed over. For the same
		// playlist in another form, the index comes from the service's playlist while its item
		// there still matches the service's current item, else from the new list by item, then by
		// uri. Example: the playing track moved from 5 to 3 after expansion, so indexOf returns 3.
		// The equality check reads the field, which both callers set to newPlaylist beforehand.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(audioPlaylist.getItem(index),
									audioService.getCurrentItem())
							) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} 
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the player's state before the service receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Audio cache service broadcast receiver
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Menus
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int index) {
		// Build the track context menu
		if (playlist != null && playlist.isValidIndex(index)) {
			// Each entry's item id is the track index and its group the action, and
			// onContextItemSelected decodes both: group 6 track info, 1 ringtone, 2 notification,
			// 3 alarm, 4 share.
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a telephony radio.
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// A track index of -1, or an unknown group, falls through to the base class.
		int index = item.getItemId();
		boolean error = false;
		if (index != -1) {
			switch (item.getGroupId()) {
				// Sound groups first need permission to write system settings; without it,
				// requestWriteSettings remembers group and index, and onActivityResult retries
				// setAsSound.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAsSound(1, index);
						} 
						else {
							requestWriteSettings(1, index);
						}
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsSound(2, index);
						} 
						else {
							requestWriteSettings(2, index);
						}
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsSound(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;

				// Shares the track's listening-to text, or the station-name version when the track
				// yields no text.
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audio = playlist.getItem(index);
							if (audio != null) {
								String title = buildNowPlayingText(audio);
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											StationNameHelper.getStationName(Radio113717.this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Shows progress dialog 3; onPrepareDialog reads pendingItem and starts the fetch.
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							pendingItem = trackItem;
							showDialog(3);
						}
					}
					break;

				// Group 11 downloads a track and plays it when done. The play request is packed
				// into a PendingIntent with index, player type, playlist id, manager prefix, title
				// and a pending load intent for the playlist file. An unbound cache service
				// receives it through a DOWNLOAD start intent, a bound one through download().
				case 11:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null && audio.isDownloadable()) {
							if (!audio.type.isLiveStream()) {
								if (cacheService == null) {
									Intent serviceIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audio.uri);
									serviceIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
									PendingIntent service = null;
									// IdGenerator.next() gives each PendingIntent its own request
									// code, so the play and load intents do not match and replace
									// each other.
									int requestCode = IdGenerator.next();
									Playlist temp = playlist;
									String nextTitle = audio.title;
									Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
									playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
									if (temp != null) {
										playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", temp.id);
									}
									playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113717_PlaylistManager.getActionPrefix());
									if (nextTitle != null && !nextTitle.isEmpty()) {
										playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", nextTitle);
									}
									Intent loadIntent = Radio113717_PlaylistManager.createLoadIntent(Radio113717.this,
											"Radio113717_playlist.json");
									PendingIntent loadPending = PendingIntent.getService(Radio113717.this,
											IdGenerator.next(),
											loadIntent,
											0
									);
									playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
											loadPending);
									service = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (service != null) {
										serviceIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", service);
										// The download starts only when the play PendingIntent
										// exists; otherwise a toast reports the failure.
										startService(serviceIntent);
										getEventName();
										getActivityTitleForAnalytics();
									} 
									else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								} 
								else {
									int requestCode = IdGenerator.next();
									Playlist temp = playlist;
									String nextTitle = audio.title;
									Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
									playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
									if (temp != null) {
										playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", temp.id);
									}
									playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113717_PlaylistManager.getActionPrefix());
									if (nextTitle != null && !nextTitle.isEmpty()) {
										playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", nextTitle);
									}
									Intent loadIntent = Radio113717_PlaylistManager.createLoadIntent(Radio113717.this,
											"Radio113717_playlist.json");
									PendingIntent loadPending = PendingIntent.getService(Radio113717.this,
											IdGenerator.next(),
											loadIntent,
											0
									);
									playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
											loadPending);
									PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (service != null) {
										cacheService.download(audio.uri, false, true, service);
										getEventName();
										getActivityTitleForAnalytics();
									} 
									else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;

				// Group 12 downloads without autoplay, by start intent or directly depending on
				// whether the cache service is bound.
				case 12:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null && audio.isDownloadable()) {
							if (!audio.type.isLiveStream()) {
								Intent serviceIntent;
								if (cacheService == null) {
									serviceIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audio.uri);
									serviceIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
									startService(serviceIntent);
								} else {
									cacheService.downloadFile(audio.uri);
								}
							}
						}
					}
					break;

				// Group 13 cancels a download, only through a bound cache service.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audio = playlist.getItem(index);
							if (audio != null) {
								cacheService.cancelDownload(audio.uri);
							}
						}
					}
					break;

				// Groups 14 and 15 both play the track.
				case 14:
				case 15:
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the chosen track is the current one of the playlist
				// the service plays.
				case 16:
					if (audioService != null) {
						boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
						if (active) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					if (audioService != null) {
						boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
						if (active) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// Group 18 rewinds: the current track of the active playlist also has playback
				// reset, and the cached position goes to 0 whenever the cache service is bound;
				// the list is redrawn when anything changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
						if (active) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.resetPlayback();
						}
						boolean needsRefresh = false;
						if (active) {
							if (cacheService != null) {
								cacheService.setItemPosition(playlist.getItemUri(index), 0);
							}
							needsRefresh = true;
						} 
						else if (cacheService != null) {
							cacheService.setItemPosition(playlist.getItemUri(index), 0);
							needsRefresh = true;
						}
						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Group 19 deletes the cached file, by start intent when the cache service is
				// unbound.
				case 19:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null) {
							if (cacheService == null) {
								Intent serviceIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audio.uri);
								startService(serviceIntent);
							} 
							else {
								cacheService.deleteCachedFile(audio.uri);
							}
						}
					}
					break;

				default:
					error = true;
					break;

			}

		} 
		else {
			error = true;
		}

		if (error) {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The share item is always shown as an action with its icon, the refresh item is kept only
	 * when needRefreshAction is set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Without a refresh item the request is remembered: startProgressWhenReady becomes true and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			ActionViewAnimator.start(refreshItem);
		}
		startProgressWhenReady = refreshItem == null;
	}

	/**
	 * Stops the animation if present and always clears a deferred start.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			ActionViewAnimator.stop(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Refresh records the scroll position first, then re-expands the playlist from
			// resources.
			case R.id.refresh: {
				Radio113717.this.saveListState();
				Radio113717.this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle items leave handled false, so the base class also receives them after
			// the mode is set.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			// Repeat items need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Share text is the service's now-playing text wrapped in listening_to, followed by a
			// space and the current item's uri; otherwise the text for the playlist's current
			// item; otherwise listening_to with the station name. A now-playing text equal to
			// no_track is ignored.
			case R.id.share: {
				String nowPlaying = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} 
				else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(audioItem);
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							StationNameHelper.getStationName(Radio113717.this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			case R.id.stop: {
				// Stop is sent to the service, and the item counts as handled even when no service
				// is bound.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio113717.this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Custom event handlers
	@Override
	public void onClick(View v) {
		// Play hands the playlist to the service and plays its current index, or 0 without a
		// playlist. Previous and next go to the service when this playlist is active; otherwise
		// they only move the local current index and redraw the rows.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio113717.this,
							audioService.getClass());
					intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio113717.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio113717.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio113717.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio113717.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode.
				Playlist.ShuffleMode playlistShuffle = getPlaylistMode();
				if (playlistShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onTrackClick(final int index) {
		// Play selected track
		if (index < 0) {
			// Negative indexes such as RecyclerView.NO_POSITION are ignored.
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist to the index even without a service, then plays only if the adapter has
	 * an item there and the service exists. startService keeps playback going after unbinding; if
	 * not yet bound, the same intent is used to bind, otherwise syncPlayerState updates the
	 * controls. trackTitleView is cleared so syncPlayerState writes the new title.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;


		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio113717.this,
					audioService.getClass());
			intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerState();
			}
		}
	}

	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the first row when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * A -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as
	 * 0. The player state and current track are stored alongside, and commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The service and this activity must refer to the same playlist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds listening_to text for a track. With title "Song", artist "Band", no album and year
	 * "1999", the core is "Song (Band, 1999)", and the uri follows after a space when the item has
	 * one. A track without a title uses its uri alone; with neither the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		StringBuilder nowPlaying = new StringBuilder("");
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String mediaTitle = item.artist;
				String mediaArtist = item.album;
				String mediaYear = item.year;
				boolean hasTitle = mediaTitle != null && mediaTitle.length() > 0;
				boolean hasArtist = mediaArtist != null && mediaArtist.length() > 0;
				boolean hasYear = mediaYear != null && mediaYear.length() > 0;
				boolean hasAny = hasTitle || hasArtist || hasYear;
				if (hasAny) {
					title += " (";
					if (hasTitle) {
						title += mediaTitle;
						if (hasArtist) {
							title += ", " + mediaArtist;
						}
						if (hasYear) {
							title += ", " + mediaYear;
						}
					} 
					else {
						if (hasArtist) {
							title += mediaArtist;
							if (hasYear) {
								title += ", " + mediaYear;
							}
						} 
						else {
							if (hasYear) {
								title += mediaYear;
							}
						}
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = new StringBuilder(title);
			} 
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = new StringBuilder(item.uri);
				}
			}
		}
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying.toString());
	}

	private void loadPlaylist(long milliSeconds) {
		// Asks the manager service to load the saved playlist file, passing milliSeconds as its
		// maximum age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113717.PlaylistManager.action.LOAD", null, Radio113717.this,
				Radio113717_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113717_playlist.json");
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSeconds);
		startService(intent);
	}

	// Expand and save playlist
	private void expandPlaylist() {
		// A playlist built with this station's name, modes and id is set as the manager's current
		// playlist before the manager is started with the resource ids to expand from and asked to
		// save after expanding.
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113717.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio113717_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio113717/radio_playlist_8";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist p = expander.build();
		Radio113717_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113717_track_files);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113717_track_titles);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113717_track_descriptions);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113717_track_types);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113717_playlist.json");
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void savePlaylist() {
		// The playlist is published through the manager's static field before the SAVE intent
		// starts, since the intent carries only the file name.
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113717.PlaylistManager.action.SAVE", null, Radio113717.this,
				Radio113717_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113717_playlist.json");
		Radio113717_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads
		// with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio113717_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} 
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_IN_MILLISECONDS);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is refreshed on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		IntentFilter intentFilter;

		// Binds with a START intent unless a bind is already in place or pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.CaldeTec.Hits.audio.action.START", null, Radio113717.this,
					AudioService.class);
			audioIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113717.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Syncs now in case the service is already connected.
		syncPlayerState();
	}

	private boolean isPhone() {
		// Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
		// telephony service also counts as a phone.
		boolean phone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			phone = false;
		}
		return phone;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio113717_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding only when a bind was requested avoids the IllegalArgumentException thrown for
		// a connection that is not registered.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Also clears any deferred spinner start.
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancels the track info fetch, stops the blinker and the progress chain, and drops the
		// service reference.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Acts only for the active playlist: writes the title when the title view is not cached, shows
	 * the position or 0:00, restarts the progress chain while playing, and sets play/pause.
	 * removeCallbacks before postDelayed keeps a single updater chain running.
	 */
	private void syncPlayerState() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTime(TimeFormatter.format(progress));
				} 
				else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} 
			else {
				setCurrentTime("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored before the view lookup so it is saved even if the view is absent.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void updateControls(boolean started) {

		// The pause button shows only while the active playlist is playing; otherwise play shows.
		started = started && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (started) {
				playButton.setVisibility(View.GONE);
			} 
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (started) {
				pauseButton.setVisibility(View.VISIBLE);
			} 
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private int lastRotation = -1;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys mirror the reads in onCreate. The scroll offset is written only while the dialog is
	 * showing; otherwise the key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	// Helper methods
	private static boolean isStorageMounted() {
		// External storage must be mounted before a track can be set as a sound.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. With permission granted and a
		// request pending, the remembered sound type and track are retried; without permission the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSound(pendingRequestCode, pendingTrackIndex);
				}
			} 
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Codes 1, 2 and 3 come from setAsSound and stand for ringtone, notification and alarm;
		// other codes go to the base class. An empty grant array, as when the prompt is cancelled,
		// does nothing, and the pending request is cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettings(int requestCode, final int index) {
		// Remembers the request and asks the user; OK opens the system screen for changing this
		// app's system settings with request code 50, while cancel or dismiss clear the request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String text = getString(R.string.write_settings_permission_request);
		showConfirmDialog(text, new DialogInterface.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.M)
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package Uri limits the settings screen to this application.
						intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Without storage permission, either explains first and then requests it or requests it
	 * directly, using the sound type code as the permission request code so
	 * onRequestPermissionsResult can map it back. With permission the sound is set now and the
	 * pending values are cleared.
	 */
	private void setAsSound(final int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					) {
				String text = getString(R.string.file_save_permission_request);
				showConfirmDialog(text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode at click time, which still holds the
								// requested type.
								ActivityCompat.requestPermissions(Radio113717.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} 
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} 
		else {
			switch (requestCode) {
				case 1: {
					setAsSoundType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSoundType(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setAsSoundType(int index, int type) {
		// Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
		// phone for ringtones, each failure showing a toast. Otherwise SetRingtoneService receives
		// the item, the playlist folder and the type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audio = null;
				if (playlist.isValidIndex(index)) {
					audio = playlist.getItem(index);
				}
				if (audio != null) {
					if (audio.type.isLiveStream()) {
						String s = getString(R.string.unable_to_set_live_stream,
								soundTypeName(type));
						Toast.makeText(Radio113717.this, s, Toast.LENGTH_LONG).show();
					} 
					else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio113717.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} 
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", audio);
						intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} 
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} 
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else {
			String s = getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(type));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int type) {
		int resId;
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void showToast(String text) {
		// One Toast is reused, so a new message replaces the text of the one on screen instead of
		// queueing; null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The mode goes to the local playlist, the service's playlist and the PLAYLIST_MODE
		// preference, which getPlaylistMode reads back first.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Repeat goes through the service's setter, onto the local playlist and into the
		// REPEAT_MODE preference.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private SharedPreferences getAudioPrefs() {
		// Preference file shared by the shuffle and repeat settings.
		return Radio113717.this.getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Order: saved preference, then the local playlist, then the service, then SEQUENTIAL. A
		// stored name that is not a ShuffleMode constant makes valueOf throw.
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} 
			else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} 
				else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playlistMode;
	}

	// Show alert dialog with callbacks
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument;
		// back or a touch outside runs the cancel listener.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M); earlier versions report true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// Show track info dialog
	String trackInfoTitle;
	/**
	 * Content of track info dialog 2, filled by showTrackInfo or the tag callback and saved across
	 * recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Clears the pending fetch, then posts to the handler so the dialog work runs on the
	 * activity's thread. With stream info, the title gains two line separators and the stream
	 * title, and the status block lists online (non-zero status) or offline, listeners, peak,
	 * maximum and bitrate. Without it only title and description are shown.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (streamInfo.getTitle().length() > 0) {
							trackInfoTitle += newline + newline + streamInfo.getTitle();
						}
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						shoutcastInfo = Radio113717.this.getString(streamInfo.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline
						);
						shoutcastInfo += newline + Radio113717.this.getString(
								R.string.metadata_current_listeners,
								streamInfo.currentListeners,
								streamInfo.uniqueListeners
						);
						shoutcastInfo += newline + Radio113717.this.getString(
								R.string.metadata_peak_listeners,
								streamInfo.peakListeners
						);
						shoutcastInfo += newline + Radio113717.this.getString(
								R.string.metadata_max_listeners,
								streamInfo.maxListeners
						);
						shoutcastInfo += newline + Radio113717.this.getString(
								R.string.metadata_bitrate,
								streamInfo.bitrate
						);
						trackInfoShoutcast = shoutcastInfo;
						trackInfoDescription = item.description;
					} 
					else {
						trackInfoTitle = item.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = shoutcastInfo;
						trackInfoDescription = item.description;
					}
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the URL is non-null and differs from the last stream URL stored as bad. A stream
	 * stored as bad is then not asked again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo; dialog 3
	 * is an indeterminate progress dialog whose cancel stops the fetch. Other ids go to the base
	 * class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				final LayoutInflater inflater = LayoutInflater.from(Radio113717.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Radio113717.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling with a fetch running also removes the dialog, so a fresh one
						// is created next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs each time a dialog is shown. For 2 it fills each section and hides its heading, line
	 * and text when the value is empty; for 3 it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final View view = trackInfoView;
				TextView t;
				View heading;
				View line;

				t = (TextView) view.findViewById(R.id.title_text);
				if (t != null) {
					// A missing title shows the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					} 
					else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}

				// The artist, album, year, status and description sections follow the same
				// show-or-hide pattern.
				heading = view.findViewById(R.id.artist_heading);
				line = view.findViewById(R.id.artist_line);
				t = (TextView) view.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} 
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				t = (TextView) view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} 
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				t = (TextView) view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} 
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				t = (TextView) view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} 
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				t = (TextView) view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after layout, when the saved offset can
						// take effect.
						final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} 
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} 
		else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch and parse their HTML status page. A status of 0 stores the
				// stream URL as bad. A bad response for a URL already stored closes the progress
				// dialog without showing anything.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						DownloadController.DownloadCallback callback = new DownloadController.DownloadCallback() {
							@Override
							public void onError(String url, int errorCode) {
							}

							@Override
							public void onStreamInfo(StreamInfo info) {
								onHtml(info, item);
							}

							private void onHtml(final StreamInfo html, final AudioItem audioItem) {
								if (html != null) {

									// On a response the progress dialog closes; a non-zero status
									// clears the bad mark and shows the info.
									removeDialog(3);

									StreamInfo streamInfo = html;

									if (streamInfo.status != 0) {
										lastBadHtml = null;
										showTrackInfo(audioItem, streamInfo);
									} 
									else {
										if (isNewHtml(audioItem.uri)) {
											lastBadHtml = audioItem.uri;
											showTrackInfo(audioItem, StreamInfo.empty());
										}
									}
								} 
								else {
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
												showToast(getString(R.string.problem_getting_metadata));
											}
										});
									}
								}
								// The fetch counts as finished whatever the outcome.
								pendingItem = null;
								pendingTask = null;
							}
						};
						DownloadController task = new DownloadController(callback);
						pendingTask = task;
						task.execute(item.uri);
					} 
					else {
						// A URL already marked bad is not fetched again; the dialog shows title
						// and description only.
						showTrackInfo(item, StreamInfo.empty());
					}
				} 
				else {
					pendingItem = item;
					// Files read their tags; the callback clears pending state and posts the
					// dialog update.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// A file shows its tags; without them, artist, album and
										// year stay empty.
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened through the playlist folder: folder "music" and uri
					// "a.mp3" open "music/a.mp3". openFd fails for compressed assets, and any
					// IOException shows a toast instead of the dialog.
					if (item.isAsset()) {
						AssetDescriptorTask task = new AssetDescriptorTask(callback);
						pendingTask = task;
						try {
							String assetFilename = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFilename = assetFolder + "/" + assetFilename;
							}
							AssetFileDescriptor assetInfo = getAssets().openFd(assetFilename);
							task.execute(assetInfo);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.problem_getting_local_file_track_info));
									}
								});
							}
						}
					} 
					else {
						// Other files load their tags from the uri.
						TrackInfoLoader task = new TrackInfoLoader(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} 
			else {
				// Without a pending item only a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showToast(getString(R.string.metadata_not_available));
						}
					});
				}
			}
		}
	}
}
