/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast and recorded as a PlaylistStatus, both in a
 * volatile field and in a private SharedPreferences file, so other components can query it through
 * readStatus and the is* helpers. Load reads a file through a PlaylistLoader, rejects copies older
 * than a maximum age, and publishes the result in the static loadedPlaylist. Expand builds a new
 * playlist from that stored one plus four string-array resources, and may then save it. Cancel is
 * handled on the main thread in onStartCommand, which flags the current loader and expander and
 * stops the service.
 */
package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

public class Radio113727_PlaylistManager extends IntentService {
	/**
	 * Request actions dispatched in onHandleIntent. CANCEL takes effect in onStartCommand, before
	 * any queued request reaches the worker thread.
	 */
	private static final String ACTION_LOAD = "com.CaldeTec.Hits.Radio113727.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.CaldeTec.Hits.Radio113727.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.CaldeTec.Hits.Radio113727.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.CaldeTec.Hits.Radio113727.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through LocalBroadcaster. ERROR and PLAYLIST_NOT_LOADED carry
	 * EXTRA_STATUS, so receivers can tell which stage ended and how.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.CaldeTec.Hits.Radio113727.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys shared by requests and broadcasts. For example, EXTRA_FILENAME is read from load,
	 * expand and save intents and written back into the result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum age used when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/**
	 * SharedPreferences file that holds the status under STATUS_KEY. readStatus reads it with any
	 * ContextWrapper and needs no service instance.
	 */
	private static final String PLAYLIST_STATUS_FILE = "com.CaldeTec.Hits.Radio113727.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives a service instance. A later expand or save request, or
	 * getLoadedPlaylist, reads what a load or expand left here.
	 */
	private static Playlist loadedPlaylist = null;

	private LocalBroadcaster broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * The most recently created loader and expander, kept so that cancel and onDestroy can reach
	 * work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no limit, so a load started from this
	 * intent never ends as STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Radio113727_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio113727_PlaylistManager() {
		super("Radio113727_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any intent is handled; every broadcast method uses it.
		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader field holds the one savePlaylist created, and it
		// is left untouched. Otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded first, so isLoadingOrExpanding reports true to other components for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						Radio113727_PlaylistManager.EXTRA_FILENAME);
				// A missing extra falls back to one day. A value of 0 or less turns the age check
				// off.
				final long maxAgeMillisecs = intent.getLongExtra(
						Radio113727_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Radio113727_PlaylistManager.ONE_DAY_IN_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loading and overrides the result: even a playlist
				// that was read successfully is dropped and never reaches loadedPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result without cancellation means loadPlaylist recorded STALE, NOT_FOUND
				// or ERROR_LOADING. That status travels in EXTRA_STATUS, so a receiver can tell a
				// stale copy from a missing file.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							Radio113727_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio113727_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(
							Radio113727_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								Radio113727_PlaylistManager.ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast is sent, so a receiver that calls
						// getLoadedPlaylist sees this playlist.
						loadedPlaylist = playlist;
						broadcastIntent
								.putExtra(Radio113727_PlaylistManager.EXTRA_FILENAME,
										filename);
						broadcastIntent.putExtra(
								Radio113727_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist already in loadedPlaylist, set by a load, an earlier
				// expand or setLoadedPlaylist. Without one the request ends with ERROR_EXPANDING
				// and an error broadcast with no extras.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion, so the failure broadcasts below can still name the
				// source playlist.
				final String playlistHash = playlist.id;
				final int destFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here. A null filename passes this check and
				// is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// A cancel flagged by onStartCommand stops the request before any resource is
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand runs, so a cancel on the main thread
						// can reach it during expansion.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.folder);
						if (expander != null) {
							final String[] files = resources.getStringArray(destFilesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] originalFiles = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expander
									.expand(files, titles, descriptions, originalFiles).build();
						}
					}
				}
				// Checked before the null test, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistHash);
				}
				else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistHash);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio113727_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the source playlist, so a later SAVE request writes the
						// expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(Radio113727_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs only after the EXPANDED status and broadcast, and writes the
					// expanded playlist.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds at this moment. savePlaylist sets SAVING
				// again and handles a null playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, so a cancel acts at once instead of
		// waiting behind queued requests. The flag belongs to this instance; a new instance starts
		// with it false.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Within this class only setStatus writes
	 * the key, always as an enum name(), which valueOf maps back to its constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sysPrefs = context.getSharedPreferences(
				PLAYLIST_STATUS_FILE, MODE_PRIVATE);
		if (sysPrefs != null) {
			if (sysPrefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sysPrefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Lets other code provide the playlist, so an EXPAND or SAVE request can work without a LOAD.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns null on cancellation, loader error, staleness, a missing file or an IOException.
	 * Each case except cancellation records its own status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Replaced before opening, so a cancel from onStartCommand targets this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				Playlist loadedPlaylist = null;
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				// A loader error records ERROR_LOADING. Cancellation returns without changing the status.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long dateSavedMillisecs = loader.timestamp;
				final long ageMillisecs =
						(currentTimeMillisecs - dateSavedMillisecs);
				// Example: with a max age of 86,400,000, a file saved 90,000,000 ms ago is stale.
				// A timestamp in the future gives a negative age and is also stale. A max age of 0
				// skips both tests.
				if (maxAgeMillisecs > 0 &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// readPlaylist can still throw IOException, which the catch below reports as
				// ERROR_LOADING.
				loadedPlaylist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
				return loadedPlaylist;
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Every ACTION_ constant starts with this string; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.CaldeTec.Hits.Radio113727.PlaylistManager.";
	}

	/**
	 * These helpers read the stored status, so they reflect the last status recorded by any
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING. Success records SAVED
	 * and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field. While the status is SAVING, onDestroy leaves this loader
		// uncancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the status first; every caller
	 * here does.
	 */
	private void broadcastError(final String filename, final String playlistHash) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Radio113727_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio113727_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio113727_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistHash != null) {
			broadcastIntent.putExtra(Radio113727_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistHash);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Radio113727_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio113727_PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new status as soon as
	 * setStatus returns.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sysPrefs = getSharedPreferences(
				PLAYLIST_STATUS_FILE, MODE_PRIVATE);
		if (sysPrefs != null) {
			final SharedPreferences.Editor editor = sysPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The single path for status changes, keeping the field and the stored copy in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, this.status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
