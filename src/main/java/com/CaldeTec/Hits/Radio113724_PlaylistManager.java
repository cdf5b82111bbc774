/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the action of each incoming intent, and reports every outcome as a local broadcast
 * carrying a filename, playlist id or status name. Each status change goes through setStatus,
 * which keeps it in a volatile field and also persists it to shared preferences, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can query it from other components
 * without a service instance. A successful load or expand stores the result in the static
 * currentPlaylist, which EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist call must come
 * first. Cancellation is taken in onStartCommand on the main thread, which flags the service,
 * cancels the active loader or expander and stops the service, while onHandleIntent checks those
 * flags once the work returns.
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

public class Radio113724_PlaylistManager extends IntentService {

	/**
	 * These four actions select the branch in onHandleIntent; CANCEL is acted on in
	 * onStartCommand, and onHandleIntent ignores it.
	 */
	private static final String ACTION_LOAD = "com.CaldeTec.Hits.Radio113724.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.CaldeTec.Hits.Radio113724.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.CaldeTec.Hits.Radio113724.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.CaldeTec.Hits.Radio113724.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.ERROR";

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
	 * Set only by onStartCommand on a CANCEL intent and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it to report why the work ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * setStatus persists the status in this preferences file under the STATUS key, and readStatus
	 * reads the same file.
	 */
	private static final String SHARED_PREFS_NAME = "com.CaldeTec.Hits.Radio113724.PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives a single intent or service instance within the process; a successful
	 * LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcaster broadcaster;

	/**
	 * Replaced by each load or save on the worker thread and read from the main thread by
	 * onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio113724_PlaylistManager() {
		super("Radio113724_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as accepting a stored playlist of any
	 * age; without the extra, onHandleIntent would apply its 24-hour default.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio113724_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or when the loader was cancelled
	 * or failed. When cancelled, the status stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist localPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before open, so the age compares the stored timestamp
				// with the moment loading began. Example: start 1,000,000 and timestamp 940,000
				// give t = 60,000, fresh under a 86,400,000 limit; a timestamp later than the
				// start gives a negative t, which counts as stale when a positive limit is set.
				long startTime = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long t = startTime - loader.timestamp;

					// A non-positive maximum age accepts any stored playlist
					if ((maxAgeMillisecs <= 0) || (t >= 0 && t <= maxAgeMillisecs)) {
						localPlaylist = loader.readPlaylist(this);

						// FRESH is persisted and AudioService is notified here, before
						// onHandleIntent broadcasts PLAYLIST_LOADED and sets currentPlaylist.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(localPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return localPlaylist;
	}

	/**
	 * Matches the start of every action and broadcast string, but not the extra keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.CaldeTec.Hits.Radio113724.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored; otherwise valueOf maps back the name that
	 * writeStatus saved with name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				SHARED_PREFS_NAME, 0);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Installs the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is sent; an IOException
	 * falls through to the same error path. While the status is SAVING, onDestroy leaves this
	 * loader uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(
					playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * The broadcast carries the current status name, so callers set the status before calling;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after it returns
	 * sees the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences.Editor editor;

		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
				0);
		if (sharedPrefs != null) {
			editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Single point for status changes, keeping the volatile field and the persisted copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		writeStatus(STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True during EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcaster is set before any onHandleIntent call, and every broadcast path uses it.
		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is left running; in any other status a running or pending
		// loader is marked cancelled, and a running or pending expander is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// for the whole job.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A missing or empty filename ends with ERROR_LOADING and an error broadcast; the
				// 24-hour default above applies only to intents not built by createLoadIntent.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilli);

					// Checked in order: the service-wide flag, the loader, then any expander left
					// from an earlier EXPAND in this instance; each reports CANCELLED_LOADING even
					// when a playlist was read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (loader != null && loader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentCastParam = new Intent();

							intentCastParam
									.setAction(BROADCAST_PLAYLIST_LOADED);
							intentCastParam.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist changes only on this success path, so a failed or
							// cancelled load keeps the previous playlist for EXPAND and SAVE.
							currentPlaylist = playlist;

							intentCastParam.putExtra(EXTRA_FILENAME,
									filename);
							intentCastParam.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcaster.sendBroadcast(intentCastParam);
						}
					} else {
						Intent intentCastParam = new Intent();

						intentCastParam.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentCastParam.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status loadPlaylist left behind (STALE, NOT_FOUND or
						// ERROR_LOADING), so receivers can tell why nothing loaded.
						intentCastParam.putExtra(EXTRA_STATUS, status.name());
						intentCastParam.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(intentCastParam);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Works on a snapshot taken once, so a setCurrentPlaylist call from elsewhere does
				// not switch playlists mid-expand.
				Playlist currentPlaylist_ = currentPlaylist;
				if (currentPlaylist_ != null) {
					String orgPlaylistId = currentPlaylist_.id;

					// Each id names a string-array resource; the four arrays are read and passed
					// to expand together.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// The save flag is read only when the filename is not empty; savePlaylist
					// rejects a null or empty filename with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}

					// A cancel seen before building returns early and reports the original
					// playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null,
								currentPlaylist_.id);
						return;
					} else if (currentPlaylist_ != null) {

						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist_.id,
									currentPlaylist_.folder);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander pe = expander;

								Playlist.PlaylistExpander pe2 = pe.expand(
												files, titles, descriptions,
												trackTypes);
								Playlist playlist2 = pe2.build();

								playlist = playlist2;
							}
						}
					}

					// A cancelled expander wins over any built result; the original id lets
					// receivers match the error to the playlist they asked to expand.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, orgPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent intentCastParam = new Intent();

							intentCastParam
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentCastParam
									.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced before the broadcast and before the
							// optional save, so listeners and savePlaylist both see the expanded
							// playlist.
							currentPlaylist = playlist;

							intentCastParam.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcaster.sendBroadcast(intentCastParam);
						}

						// The save runs within the same intent, moving the status from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, orgPlaylistId);
					}
				} else {
					// With no current playlist the error carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again before writing, or ERROR_SAVING if there is no
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running on the worker thread instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// super still queues the intent, including CANCEL, which then reaches onHandleIntent and
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
