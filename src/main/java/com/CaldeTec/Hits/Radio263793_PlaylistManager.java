/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in the status field and in SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Outcomes go out as LocalBroadcaster
 * broadcasts. A loaded or expanded playlist becomes the static currentPlaylist and is also handed
 * to AudioService. A CANCEL intent is handled in onStartCommand, before the queue, by setting
 * flags that the load and expand paths check once their work returns.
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

public class Radio263793_PlaylistManager extends IntentService {
	private LocalBroadcaster broadcastManager;

	/**
	 * Prefix for both request actions and result broadcasts, and returned by getActionPrefix;
	 * extras use the shorter EXTRA_PREFIX instead.
	 */
	private static final String PACKAGE_PREFIX =
		"com.CaldeTec.Hits.Radio263793.PlaylistManager.";

	private static final String EXTRA_PREFIX =
		"com.CaldeTec.Hits.PlaylistManager.extra.";

	public static final String ACTION_LOAD =
		PACKAGE_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND =
		PACKAGE_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE =
		PACKAGE_PREFIX + "action.SAVE";

	private static final String PLAYLIST_LOADED_ACTION =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED_ACTION =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED_ACTION =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED_ACTION =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL =
		PACKAGE_PREFIX + "action.CANCEL";

	private static final String ERROR_ACTION =
		PACKAGE_PREFIX + "broadcast.ERROR";

	public static final String STATUS_EXTRA =
		EXTRA_PREFIX + "STATUS";

	public static final String PLAYLIST_ID_EXTRA =
		EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String FILENAME_EXTRA =
		EXTRA_PREFIX + "FILENAME";

	private static final String MAX_AGE_EXTRA =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String FILES_RES_ID_EXTRA =
		EXTRA_PREFIX + "FILES_RES_ID";

	private static final String TITLES_RES_ID_EXTRA =
		EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String DESCRIPTIONS_RES_ID_EXTRA =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String TRACK_TYPES_RES_ID_EXTRA =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String SAVE_AFTER_EXPANDING_EXTRA =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREFS_NAME = "com.CaldeTec.Hits.Radio263793.PlaylistManager";

	/**
	 * setStatus stores the enum's name under this key, and getStatus parses it back with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	// max playlist staleness - in milliseconds
	public static final long DEFAULT_MAX_PLAYLIST_AGE = (long)(1000*60*60*24);

	/* The current playlist. This static field doesn't leak Contexts since it's a
	 * Playlist, not a Context.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 * broadcastError and the not-loaded broadcast send its name as STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio263793_PlaylistManager() {
		super("Radio263793_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * it is. A LOAD intent without this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio263793_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);

		return intent;
	}

	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * the worker uses it. savePlaylist also replaces it with a loader that wraps the playlist
	 * being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an
	 * error. A cancel leaves the status as whatever the caller set; an error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				// See how old the file is and load it if it's fresh enough.
				loader.open(this, filename);

				// If the loader was cancelled during open, no status is written and null is
				// returned, leaving the cancel handling to onHandleIntent.
				if (! loader.isCancelled()) {
					if (! loader.isFailed()) {
						// Example: now=10,000 and timestamp=4,000 give an age of 6,000, so a
						// maxAge of 5,000 makes the file STALE. A negative age, meaning a
						// timestamp in the future, is also treated as stale.
						long modifiedAge = now - loader.timestamp;

						if (maxAge > 0L && (modifiedAge < 0L || modifiedAge > maxAge)) {
							// The file is stale
							setStatus(PlaylistStatus.STALE);
						} else {
							newPlaylist = loader.readPlaylist(this);

							setStatus(PlaylistStatus.FRESH);

							// Update the playlist for AudioService
							AudioService.onPlaylistLoaded(newPlaylist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Reads the persisted value, so any ContextWrapper can query it without binding to the
	 * service. It returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored
	 * string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a receiver that calls getStatus after a broadcast sent later
	 * in the same step sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = null;
		prefs = this.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step. Callers must call this before
	 * broadcastError, which sends the field's value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand, and nothing here clears it. Once it is set on an instance, later
	 * LOAD and EXPAND intents handled by that instance end as cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(context);
		isExpanding = status == PlaylistStatus.EXPANDING;

		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);

		isLoadingOrExpanding = (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);

		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);

		isLoadingOrExpanding = (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);

		return isLoadingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast sent from onHandleIntent relies on
		// it.
		broadcastManager = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. Otherwise a pending or running load is marked
		// cancelled and a running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader != null &&
                    (loader.isPending() || loader.isRunning()))
                {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}}}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
            {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole time
				// the file is being read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_PLAYLIST_AGE);

				// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
				// that carries no filename if it was null.
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = null;
					newPlaylist = loadPlaylist(filename, maxAge);

					// Any one of the three cancel signals turns the result into CANCELLED_LOADING.
					// AudioService may already have received the playlist inside loadPlaylist, but
					// currentPlaylist is not updated in that case.
					if (cancelled == false &&
						(loader == null || ! loader.isCancelled()) &&
						(expander == null || ! expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(newPlaylist);

								broadcastIntent.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Stored first so that isExpanding, isLoadingOrExpanding and isSavingOrExpanding
				// report true during the expansion.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;

					// All four array ids must be supplied. The 0 defaults are not valid resource
					// ids, and getStringArray would throw.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename disables the save. A null filename passes this test, so a
					// save is still attempted, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					// A cancel that arrived before this intent was handled stops the expansion
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Specify sub-parts of the URI to copy from the original playlist.

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over a successfully built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// AudioService is given the expanded playlist, which also becomes
						// currentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);

						// Tell AudioService about the expanded playlist
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before sending, as in the load path, so receivers read the
							// expanded playlist.
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs within the same intent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is current. If there is none, or the filename is
				// missing, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The status is SAVING while the write runs, which makes onDestroy leave this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the status that was current when it is called; the filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
