/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action,
 * and every step passes through setStatus. setStatus keeps the PlaylistStatus in a volatile field
 * and also in shared preferences, so static helpers such as readStatus and isLoadingOrExpanding
 * can report progress to other components. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so one of them must be set before those actions. A
 * CANCEL intent is handled in onStartCommand, which flags the service and cancels the active
 * loader or expander.
 */
package com.CaldeTec.Hits;

import static unnamed.PlaylistStatus.*;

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

public class Radio122687_PlaylistManager extends IntentService {

	/**
	 * Serves as both the shared-preferences file name and the prefix of every broadcast action,
	 * which is why getBroadcastPrefix is built from it.
	 */
	private static final String PACKAGE_NAME = "com.CaldeTec.Hits.Radio122687.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.CaldeTec.Hits.Radio122687.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.CaldeTec.Hits.Radio122687.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.CaldeTec.Hits.Radio122687.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.CaldeTec.Hits.Radio122687.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcaster broadcaster;

	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it and the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Replaced for each load or save, and expander for each expand, so onStartCommand and
	 * onDestroy can reach the operation currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared here. After a cancel, any later load in this
	 * instance reports CANCELLED_LOADING and any later expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance and other classes can read or replace
	 * it through the accessors below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A constructor is required, and must call the super() <em>IntentService(String)</em> constructor with a name for
	 * the worker thread.
	 */
	public Radio122687_PlaylistManager() {

		super("Radio122687_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age is greater than 0. Intents built here therefore always read the file, whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio122687_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Returns null whenever no playlist was read: on a stale file, a missing file, an I/O error, a
	 * failed loader or a cancelled loader. Example: with a max age of 86400000 and a timestamp
	 * 90000000 ms old, the age exceeds the limit, so the status becomes STALE and readPlaylist is
	 * never called. A negative age, meaning a timestamp after now, is treated as stale as well.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {

		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();

				loader.open(this, filename);

				// A cancelled load returns null and leaves the status as LOADING; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAgeMilliseconds = now - loader.timestamp;

					if (maxAgeMilliseconds > 0 && (playlistAgeMilliseconds < 0 || playlistAgeMilliseconds > maxAgeMilliseconds)) {
						setStatus(STALE);
					}
					else {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(FRESH);

						// AudioService is told about the playlist here, before onHandleIntent
						// sends the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Every BROADCAST_ action constant begins with this prefix, so receivers can match on it.
	 */
	public static String getBroadcastPrefix() {

		return PACKAGE_NAME + ".";
	}

	/**
	 * Reads the status persisted by setStatus, so it works without a service instance. It returns
	 * UNKNOWN when there are no preferences or no key. valueOf expects a constant name, which is
	 * what putStatus always writes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = UNKNOWN;

		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_NAME, 0);

		if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The early return on success means the ERROR_SAVING path runs only when the playlist or
	 * filename is missing or empty, or when save throws. The playlist is wrapped in a new
	 * PlaylistLoader, which does the writing.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(SAVED);

				broadcastPlaylistSaved(filename);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(ERROR_SAVING);

		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String playlistFilename) {

		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failure status before
	 * calling this. Filename and id are added only when non-null.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {

		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so by the time setStatus returns, readStatus in another
	 * component sees the new value.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {

		final SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_NAME, 0);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				preferencesEditor.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		putStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they can be called from
	 * outside the service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {

		return (readStatus(contextWrapper) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);

		return (status == LOADING || status == EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);

		return (status == SAVING || status == EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress runs to
		// completion even when the service is destroyed.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback 86400000 ms (24 hours) applies only when the extra is absent.
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// Any of the three cancel signals wins, even if a playlist was read, so a
					// cancel that arrives after reading still reports CANCELLED_LOADING and does
					// not publish the playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is updated before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(loadedPlaylist);

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				// Expansion works on whatever currentPlaylist holds. If it is null, the request
				// ends with ERROR_EXPANDING and an error broadcast without an id.
				final Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					final String playlistId = playlist.id;

					Playlist expandedPlaylist = null;

					// A missing resource-id extra leaves 0, and getStringArray rejects 0 with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a filename other than "". A null filename still
					// takes the flag; savePlaylist then rejects it and ends with ERROR_SAVING.
					final boolean savePlaylistUponCompletion = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						// Returns before creating an expander, so the check after expansion is
						// skipped for a request cancelled in advance.
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand reports CANCELLED_EXPANDING even if expand produced a
					// playlist, which is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							// The order is: the status, then AudioService, then currentPlaylist,
							// then the broadcast. Only after all of these does the optional save
							// move the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(expandedPlaylist);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}

							if (savePlaylistUponCompletion) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. With no current playlist it goes straight to
				// ERROR_SAVING and an error broadcast.
				setStatus(SAVING);

				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called for every start request before the intent is queued, so a CANCEL takes effect while
	 * an earlier intent is still in onHandleIntent. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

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

		return super.onStartCommand(intent, flags, startId);
	}
}
