/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step records its progress with setStatus, both in the volatile status field and in
 * private SharedPreferences, so the static helpers such as isLoading can ask about it from any
 * context. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. A loaded or expanded playlist becomes the static currentPlaylist, which EXPAND and
 * SAVE read, so one of those needs a prior successful LOAD or a setCurrentPlaylist call. CANCEL is
 * acted on in onStartCommand, on the calling thread, so it can flag and stop a loader or expander
 * while another intent is still being handled.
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

/**
 * Loads and expands Playlist objects in the background.
 */
public class Radio113726_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; it holds the last playlist that was loaded
	 * or expanded, and it is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcaster broadcaster;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent assigns it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared here; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	public Radio113726_PlaylistManager() {
		super("Radio113726_PlaylistManager");
	}
	
	/**
	 * Creates a Service Intent with the action set to LOAD with the typical
	 * "extra" values required.
	 * @param context the context in which the Intent is created
	 * @param filename the filename of the playlist on the app's file system
	 * @return The configured Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio113726_PlaylistManager.ACTION_LOAD, null, context, Radio113726_PlaylistManager.class);
		intent.putExtra(Radio113726_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
		// is read.
		intent.putExtra(Radio113726_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*
	 * Broadcasts sent locally
	 */
	static public final String
		ACTION_PREFIX = "com.CaldeTec.Hits.Radio113726.PlaylistManager.",
		ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/*
	 * Intent actions that determine what the service does
	 */
	static public final String
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/*
	 * These extra constants pertain to an Intent constructed with Intent.putExtra()
	 */
	static public final String
		EXTRA_PREFIX = "com.CaldeTec.Hits.PlaylistManager.",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final public String 
		PLAYLIST_PREFS = "com.CaldeTec.Hits.Radio113726.PlaylistManager",
	 	PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string is an enum name written
	 * by writeStatus, which valueOf maps back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Static method for setting the current Playlist
	 * @param playlist the new current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static method for getting the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so CANCEL takes effect at once even while
		// onHandleIntent is busy; the intent is still passed to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio113726_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that savePlaylist is writing with, so it
		// is left alone; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
				// always sets it to 0.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxage);
				// Any one of the three cancel signals wins over the load result, even if a
				// playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Radio113726_PlaylistManager.EXTRA_STATUS, status.name());
					broadcast.putExtra(Radio113726_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						// Broadcast the result of the loading
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(Radio113726_PlaylistManager.EXTRA_FILENAME, filename);
						broadcast.putExtra(Radio113726_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the rest of this branch uses one playlist even if the static is
				// replaced meanwhile.
				Playlist current = currentPlaylist;
				String filename = null;
				if (current != null) {
					String playlistId = current.id;
					boolean saveAfterExpanding = false;
					Resources res = getResources();
					// Each of the four array resource ids defaults to 0 when its extra is missing.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING for
					// it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null && res != null) {
						expander = new Playlist.PlaylistExpander(current.id, current.folder);
						if (expander != null) {
							// Four parallel string arrays, one entry per track, that are passed in
							// this order to expand.
							String[] files = res.getStringArray(filesResourceId), titles = res.getStringArray(titlesResourceId), descriptions = res.getStringArray(descriptionsResourceId), trackTypes = res.getStringArray(trackTypesResourceId);
							Playlist.PlaylistExpander playlistExpander = expander;
							playlist = playlistExpander.expand(files,titles,descriptions,trackTypes)
									.build();
						}
					}
					// Cancellation is checked before success, so a playlist built by a cancelled
					// expander is dropped.
					if (expander != null && expander.isCancelled()) {
						// Was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This is called with the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast the result of the expansion
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService has seen the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(Radio113726_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing is loaded this is null, and savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Stores a new loader in the field so that cancel and onDestroy can reach it; returns null for
	 * stale, missing, failed or cancelled loads and sets the status to match, except for a cancel,
	 * which leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled loader returns null without changing the status. A failed loader
				// returns null with the status set to ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with maxage 86400000 and a file stamped 90000000 ms before
					// startTime, age is 90000000 and the playlist is STALE; a negative age means a
					// stamp later than the start, which is also treated as stale.
					long age = startTime - loader.timestamp;
					// Compares the age of the saved file with the maximum age;
					// a maximum age of zero or less disables the check
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// It is not too old
						playlist = loader.readPlaylist(this);
						// FRESH is set only after readPlaylist returns, so a failing read ends in
						// the IOException handler with ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The file has not been saved to this location
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Some other exception
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist; because the status is SAVING
	 * from here on, onDestroy does not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// A successful save returns here; only an IOException falls through to the error
				// path below.
				return;
			} catch (IOException e) {
				// Some other exception
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the status before calling this.
		broadcast.putExtra(Radio113726_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field and the preference are updated together, so in-process broadcasts and
		// cross-context readStatus calls agree.
		this.status = status;
		writeStatus(PLAYLIST_STATUS, status);
	}
}
