/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist from string-array resources, and saving it to a file. Each job
 * records its progress through setStatus, which sets the volatile status field and also persists
 * the status name in shared preferences so the static helpers can read it from other components.
 * Each result is then sent as a local broadcast whose action is ACTION_PREFIX plus a suffix. The
 * static currentPlaylist is shared between jobs: loading and expanding replace it, and expanding
 * and saving read it. A cancel intent is caught in onStartCommand on the main thread, so it can
 * flag the loader and expander while a job is still running.
 */
package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

public class Radio113710_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file that holds the persisted status name under STATUS_KEY.
	 */
	private static final String PLAYLIST_MANAGER_PREF = "com.CaldeTec.Hits.Radio113710.PlaylistManager";

	private static final String ACTION_PREFIX = "com.CaldeTec.Hits.Radio113710.PlaylistManager.";
	private static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_PLAYLIST_MANAGER_ACTION = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_SUFFIX_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_SUFFIX_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SUFFIX_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SUFFIX_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_SUFFIX_ERROR = "broadcast.ERROR";

	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	private static final String EXTRA_PREFIX = "com.CaldeTec.Hits.PlaylistManager.extra.";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	/**
	 * Age limit in milliseconds for a saved playlist; zero or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives any one service instance and callers can read or replace it
	 * between jobs.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this instance, so any load or expand job
	 * still queued behind it reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcaster broadcaster;

	public Radio113710_PlaylistManager() {
		super("Radio113710_PlaylistManager");
	}

	/**
	 * Same text as ACTION_PREFIX, so receivers can build the broadcast actions, such as this
	 * prefix plus broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix() {
		return "com.CaldeTec.Hits.Radio113710.PlaylistManager.";
	}

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Reads the status last persisted by setStatus, so it works from any component without a
	 * running service, and gives UNKNOWN if nothing was stored yet. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				PLAYLIST_MANAGER_PREF, 0);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String name = prefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(name);
			}
		}
		return s;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		switch (readStatus(c)) {
		case LOADING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		switch (readStatus(c)) {
		case SAVING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through loader, so while the status is SAVING the loader is not marked
		// cancelled. An expander that is pending or running is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches a job already running in onHandleIntent instead of waiting behind it.
			if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf ends the service, onDestroy cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra the limit is 86,400,000 ms, which is one day; createLoadIntent
				// passes 0, which turns the limit off.
				long maxAgeMilliseconds = intent.getLongExtra(
						"com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist p = loadPlaylist(fileName, maxAgeMilliseconds);
					// A cancel can arrive while loadPlaylist runs, so all three flags are checked
					// after it returns and before any success broadcast is sent.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent bi = new Intent();
								String broadcastAction = ACTION_PREFIX + ACTION_SUFFIX_LOADED;
								bi.setAction(broadcastAction);
								bi.addCategory(CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast goes out, so
								// receivers calling getCurrentPlaylist see the new playlist.
								Radio113710_PlaylistManager.currentPlaylist = p;
								bi.putExtra(FILENAME_EXTRA, fileName);
								bi.putExtra(PLAYLIST_ID_EXTRA, p.id);
								broadcaster.sendBroadcast(bi);
							}
						} else {
							// p is null here when the file was stale, missing or unreadable, and
							// the status extra tells receivers which. For example, a limit of
							// 86,400,000 ms and a file saved 90,000,000 ms ago leave the status at
							// STALE.
							Intent bi = new Intent();
							String broadcastAction = ACTION_PREFIX + ACTION_SUFFIX_NOT_LOADED;
							bi.setAction(broadcastAction);
							bi.addCategory(CATEGORY_DEFAULT);
							bi.putExtra(STATUS_EXTRA, status.name());
							bi.putExtra(FILENAME_EXTRA, fileName);
							broadcaster.sendBroadcast(bi);
						}
					}
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load or expansion left in currentPlaylist.
				Playlist p = currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = p.id;

				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID_EXTRA, 0);
				int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				String saveFileName = intent.getStringExtra(FILENAME_EXTRA);
				// A missing file name is null, which passes this test; savePlaylist then reports
				// ERROR_SAVING.
				boolean expandAndSave = !"".equals(saveFileName)
						&& intent.getBooleanExtra(
								SAVE_AFTER_EXPANDING_EXTRA, false);
				Playlist r = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is kept in the field so onStartCommand and onDestroy can
						// cancel it while expand runs.
						expander = new Playlist.PlaylistExpander(p.id,
								p.folder);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							r = expander.expand(files, titles,
									descriptions, types).build();
						}
					}
				}
				// This is checked after expand returns, because a cancel from the main thread can
				// land mid-expansion; a cancelled expansion takes precedence over a built result.
				boolean wasCancelled = expander != null
						&& expander.isCancelled();
				if (wasCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (r != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist r. currentPlaylist is replaced by
					// r just before the broadcast.
					AudioService.onPlaylistExpanded(r);
					if (r != null) {
						Intent bi = new Intent();
						String broadcastAction = ACTION_PREFIX + ACTION_SUFFIX_EXPANDED;
						bi.setAction(broadcastAction);
						bi.addCategory(CATEGORY_DEFAULT);
						Radio113710_PlaylistManager.currentPlaylist = r;
						bi.putExtra(PLAYLIST_ID_EXTRA, r.id);
						broadcaster.sendBroadcast(bi);
					}
					// Saving comes after the expanded broadcast, so receivers learn of the new
					// playlist before they get the save result.
					if (expandAndSave) {
						savePlaylist(r, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
				// file name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Opens the file through a new loader kept in the field, so a cancel can reach it, then
	 * compares the loader's timestamp with the age limit before reading. The playlist is returned
	 * only when it is fresh enough; otherwise the status records why and null is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long age = now - loader.timestamp;
						// A negative age means a timestamp in the future, which is also treated as
						// stale. With a limit of 0 neither test applies and the file is always
						// read.
						if (maxAgeMilliseconds > 0
								&& (age < 0 || age > maxAgeMilliseconds)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							p = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(p);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, and
				// it gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Writes p through a loader built from it and kept in the field, so onDestroy can see that a
	 * save is in progress. Any path that does not reach a successful save (a null playlist, an
	 * empty name or an IOException) falls through to the error broadcast at the end.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		boolean succeeded = false;
		if (p != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(p);
				if (loader == null) {
					succeeded = true;
				} else {
					try {
						loader.save(this, fileName);
						succeeded = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!succeeded) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Call this after setStatus: all errors share one action, so the status extra is what tells
	 * receivers which load, expand or save failed or was cancelled.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bi = new Intent();
		String broadcastAction = ACTION_PREFIX + ACTION_SUFFIX_ERROR;
		bi.setAction(broadcastAction);
		bi.addCategory(CATEGORY_DEFAULT);
		bi.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
			bi.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
			bi.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(bi);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent bi = new Intent();
		String broadcastAction = ACTION_PREFIX + ACTION_SUFFIX_SAVED;
		bi.setAction(broadcastAction);
		bi.addCategory(CATEGORY_DEFAULT);
		bi.putExtra(FILENAME_EXTRA, fileName);
		broadcaster.sendBroadcast(bi);
	}

	/**
	 * Updates the field read on the main thread and persists the same name for readStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatus(STATUS_KEY, s);
	}

	private void writeStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF,
				0);
		if (prefs != null) {
			Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, s.name());
				// commit writes synchronously, so readStatus elsewhere sees the new status before
				// the broadcast that follows is sent.
				edit.commit();
			}
		}
	}

	/**
	 * Builds an explicit intent for this service; a max age of 0 loads a saved playlist whatever
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent();
		i.setAction(LOAD_PLAYLIST_ACTION);
		i.putExtra(FILENAME_EXTRA, fileName);
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		i.setClass(context, Radio113710_PlaylistManager.class);
		return i;
	}

}
