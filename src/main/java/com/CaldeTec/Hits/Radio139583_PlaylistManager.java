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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio139583_PlaylistManager extends IntentService {

	/**
	 * Callers must pass these exact action strings; onHandleIntent ignores any other action.
	 */
	private static final String ACTION_LOAD = "com.CaldeTec.Hits.Radio139583.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.CaldeTec.Hits.Radio139583.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.CaldeTec.Hits.Radio139583.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.CaldeTec.Hits.Radio139583.PlaylistManager.action.CANCEL";

	/**
	 * Status is persisted under key "STATUS" in this preferences file, so readStatus can report it
	 * from any context without binding to the service.
	 */
	static final String PLAYLIST_PREFS_NAME = "com.CaldeTec.Hits.Radio139583.PlaylistManager";
	private static final String ACTION_PREFIX = "com.CaldeTec.Hits.Radio139583.PlaylistManager.";
	static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static, so the playlist outlives each service instance, which stops itself once its intent
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcaster broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio139583_PlaylistManager() {
		super("Radio139583_PlaylistManager");
	}

	/**
	 * Build an intent to start this service to load a playlist file. If the
	 * age of the loaded file exceeds the maximum specified on the intent, it
	 * is considered "STALE" and therefore not parsed.
	 * Handling this intent sends one broadcast:
	 * - If the playlist is loaded, a Broadcast is sent where
	 *   action = BROADCAST_ACTION_LOADED and the following extras are set:
	 *   - EXTRA_FILENAME: the name of the file from which the playlist was loaded
	 *   - EXTRA_PLAYLIST_ID: the id of the loaded playlist
	 * - If no playlist could be loaded (missing, stale or unreadable file),
	 *   a Broadcast is sent where action = BROADCAST_ACTION_NOT_LOADED and
	 *   the following extras are set:
	 *   - EXTRA_STATUS: the status of the playlist, which may help to describe
	 *                   the reason why it was not loaded
	 *   - EXTRA_FILENAME: the name of the file from which the playlist was loaded
	 * - If the filename is empty or loading was cancelled, a Broadcast is sent
	 *   where action = BROADCAST_ACTION_ERROR and the following extras are set:
	 *   - EXTRA_STATUS: the status of the playlist
	 *   - EXTRA_FILENAME (optional): the name of the file, if one was given
	 *
	 * @param context context used to build the intent
	 * @param filename name of the file from which the playlist should be loaded
	 * @return intent to be used to start this service with startService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio139583_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 never marks the playlist as STALE
		long maxAgeInMilliSecs = 0;
        // A max age of 0 is always set here, so the one-day default in onHandleIntent applies only
        // to intents built elsewhere.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeInMilliSecs);
        return intent;
	}

	/**
	 * Load playlist from (local) storage, unless it is stale
	 * @param filename name of file to load
	 * @param maxAgeMillis max age in milliseconds; 0 or less means no limit
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading. Example: a limit of 86400000 with a file
				// timestamp 90000000 ms before now gives STALE.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader reports cancelled, nothing is built and null is returned with
				// status still LOADING; if it reports failed, status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A negative age (timestamp in the future) also counts as stale, but only when
					// a limit is set.
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the LOADED broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must stay ahead of IOException, its superclass, or it
				// would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * If the key is absent, this returns UNKNOWN. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs =
			context.getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
		if (playlistPrefs != null
			&& playlistPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio139583_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save playlist to specified file
	 * @param playlist Playlist instance to save to file
	 * @param filename name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null
			&& filename != null
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		// create an Intent to broadcast that the playlist was saved
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		// broadcast the intent
		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		// create an Intent to broadcast the error and the current status
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so callers set it before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcast the intent
		broadcaster.sendBroadcast(i);
	}

	/**
	 * commit() writes synchronously, so readStatus elsewhere sees each transition as soon as
	 * setStatus returns.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs =
			getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// force saving of preference
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The field feeds this service's broadcasts; the preference feeds the static is...() queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so it must be set before the first intent is handled.
		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading or saving outside SAVING status is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
				&& (loader.isPending()
					|| loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
			&& (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The system calls this to perform work for each
	 * {@link Intent} that is sent to {@link #startService(Intent)}. The handling
	 * of each intent is serialized, and the worker thread stops itself
	 * when it processes the last intent that has been delivered.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before validation, so isLoadingOrExpanding is true for the whole
				// call.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if (filename != null
					&& !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel arriving during the load overrides any
					// result.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// create an Intent to broadcast the loaded playlist
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// broadcast the intent
							broadcaster.sendBroadcast(i);
						}
					} else {
						// create an Intent to broadcast that no playlist was loaded
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						// broadcast the intent
						broadcaster.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist current = currentPlaylist;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
					// Resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename  = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so the save flag still triggers
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null
						&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist;
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// create an Intent to broadcast the expanded playlist
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// broadcast the intent
							broadcaster.sendBroadcast(i);
						}
						// The save runs only after the EXPANDED broadcast. If it fails, status
						// ends as ERROR_SAVING even though expansion succeeded.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// currentPlaylist may be null here, which ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
					// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is busy. The queued CANCEL itself does nothing.
		if (intent != null
			&& ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so any later load or expand handled by this instance also ends as
			// cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops regardless of pending starts, so queued intents
			// may not be handled.
			stopSelf();
		}
		// CANCEL intents are still passed on and queued like any other.
		return super.onStartCommand(intent, flags, startId);
	}
}
