/*
 * Runs playlist requests one at a time on an IntentService worker thread: LOAD reads a playlist
 * file and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. CANCEL is intercepted in
 * onStartCommand on the main thread, where it sets the cancelled flag and marks the loader and
 * expander as cancelled. The static current playlist is the state shared between requests: LOAD
 * and EXPAND replace it, and EXPAND and SAVE read it. Each step records its status through
 * setStatus, which writes the field and the preferences together, so other components can poll it
 * through the static helpers. Results go out as local broadcasts.
 */
package com.CaldeTec.Hits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

import static unnamed.PlaylistStatus.*;

/**
 * Loads, expands, and saves {@link Playlist}s.
 * <p/>
 * The current status is kept in the shared preferences under the key <code>STATUS</code>,
 * and results are sent as local broadcasts.
 */
public class Radio113732_PlaylistManager extends IntentService {

    /** Current Playlist */
    private static Playlist currentPlaylist = null;
    /** Current status, also stored in the preferences. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Used to load a Playlist; also used to write a Playlist to a file. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** Used to expand a Playlist */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Set when a CANCEL action arrives. */
    private volatile boolean cancelled;

    /** Prefix of this service's action and broadcast names: <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.</code> */
	public static final String PREFS_KEY_PREFIX = "com.CaldeTec.Hits.Radio113732.PlaylistManager.";

	/**
	 * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast method can use it without a null check.
	 */
	private LocalBroadcaster broadcaster;

    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.action.CANCEL</code> */
    private static final String ACTION_CANCEL = PREFS_KEY_PREFIX + "action.CANCEL";
    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.action.EXPAND</code> */
    private static final String ACTION_EXPAND = PREFS_KEY_PREFIX + "action.EXPAND";
    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.action.LOAD</code> */
    private static final String ACTION_LOAD = PREFS_KEY_PREFIX + "action.LOAD";
    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.action.SAVE</code> */
    private static final String ACTION_SAVE = PREFS_KEY_PREFIX + "action.SAVE";

    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.ERROR</code> */
    public static final String BROADCAST_ERROR = PREFS_KEY_PREFIX + "broadcast.ERROR";
    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_LOADED</code> */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code> */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code> */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** <code>com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_SAVED</code> */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** <code>com.CaldeTec.Hits.PlaylistManager.extra.STATUS</code> */
    public static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
    /** <code>com.CaldeTec.Hits.PlaylistManager.extra.FILENAME</code> */
    private static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
    /** <code>com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS</code> */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** <code>com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID</code> */
	public static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
	/** <code>com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID</code> */
	private static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
    /** <code>com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID</code> */
    private static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
    /** <code>com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID</code> */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** <code>com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID</code> */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**<code>com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING</code> */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Must create a default constructor */
	public Radio113732_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio113732_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
		// Must be set here, because the broadcast helpers use it on the worker thread.
		broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, because savePlaylist also
        // stores its writer in playlistLoader.
        if (status != SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist newPlaylist;
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			String filename, playlistID;
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is one day. createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				long expires = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename sets ERROR_LOADING and sends an error broadcast with no
				// filename extra, since broadcastError omits null values.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					newPlaylist = loadPlaylist(filename, expires);
					// Cancellation is checked after loading returns, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was read. This also replaces
					// the FRESH status that loadPlaylist set.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The current playlist is replaced before the broadcast goes out, so
	                        // receivers that call getCurrentPlaylist see the new one.
	                        setCurrentPlaylist(newPlaylist);
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	            			broadcaster.sendBroadcast(broadcast);
						}
						return;
					} else {
                        // The status extra carries the reason for the failure, as set by
                        // loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
            			broadcaster.sendBroadcast(broadcast);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Work on the Playlist that is current at this moment
				final Playlist playlist = currentPlaylist;
				// Without a loaded playlist there is nothing to expand. The error broadcast then
				// carries only the status.
				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistID = playlist.id;
				int filesResID, titlesResID, descriptionResID, trackTypeResID;
				// Each ID defaults to 0 when its extra is missing. Callers must supply all four
				// array resource IDs, because each one is passed to getStringArray.
				filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename. With a null filename the check
				// still passes, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				newPlaylist = null;
                if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = this.getResources();
					if (r != null) {
                        // Stored in the field so that onStartCommand or onDestroy can cancel it
                        // while expand is running.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (playlistExpander != null) {
							String[] urls, titles, descriptions, trackTypes;
							urls = r.getStringArray(filesResID);
							titles = r.getStringArray(titlesResID);
							descriptions = r.getStringArray(descriptionResID);
							trackTypes = r.getStringArray(trackTypeResID);
							// A local copy keeps the expansion on this expander, even if the
							// volatile field is replaced meanwhile.
							final Playlist.PlaylistExpander expander = playlistExpander;
							newPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Only the expander's own state is checked here; a cancelled expander wins over
				// any result it built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else if (newPlaylist != null) {
					setStatus(EXPANDED);
					// AudioService is told before the current playlist is replaced and the
					// EXPANDED broadcast is sent.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast. It moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
					}
                    return;
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// The real work for CANCEL was already done in onStartCommand, so the queued
				// intent needs nothing more here.
				return;
			}
		}
	}
	
	/**
	 * The preferences file name must match the one in getStoredStatus. commit writes
	 * synchronously, so another component can read the new value as soon as setStatus returns.
	 */
	private void putStoredStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.CaldeTec.Hits.Radio113732.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;
		final SharedPreferences prefs = 
			(context).getSharedPreferences(
					"com.CaldeTec.Hits.Radio113732.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		}
		return result;
	}
	

	/**
	 * The broadcast helpers read the status field for EXTRA_STATUS, so callers set the status
	 * before broadcasting.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStoredStatus("STATUS", this.status);
	}

	/**
	 * Static, so the playlist lasts across service instances for as long as the process lives.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * @param filename file to load
     * @param maxAgeMillis maximum age in milliseconds, or 0 for no limit
     * @return the loaded Playlist, or <code>null</code> if unable to load
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newPlaylist = null;
        // Kept in the field so that a CANCEL or onDestroy can mark it cancelled during open.
        playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // We need to know the playlist age
                long now = System.currentTimeMillis();
                // A FileNotFoundException from here becomes NOT_FOUND, and any other IOException
                // becomes ERROR_LOADING.
                playlistLoader.open(this, filename);
                // Returns null here; a failed loader sets ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Cancelled or failed: nothing to read
                    if (playlistLoader.isFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    // For example, now = 10,000 and timestamp = 4,000 give an age of 6,000. With
                    // maxAgeMillis = 5,000 the playlist is STALE and null is returned. A negative
                    // age, meaning a timestamp in the future, is also stale.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // expired
                        setStatus(STALE);
                    } else {
                        // The status becomes FRESH only after readPlaylist returns, and
                        // AudioService is notified with the result.
                        newPlaylist = playlistLoader.readPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * @param filename file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Stored in playlistLoader, which onDestroy leaves alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
            	playlistLoader.save(this, filename);
                setStatus(SAVED);

                // Success returns here, so the ERROR_SAVING path below runs only after a failure
                // or invalid input.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) { // catches FileNotFound, "File Access is Denied", etc.
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * PLAYLIST_SAVED
     * @param filename file that was written
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcast an error.
     * Always broadcasts STATUS.
     * @param filename <code>Bundle</code> extra, not included if <code>null</code>.
     * @param playlistID <code>Bundle</code> extra, not included if <code>null</code>.
     */
    private void broadcastError(String filename, String playlistID) {
        // Sent for every failure and cancellation; receivers tell the cases apart by the STATUS
        // extra.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(broadcast);
    }
	
	public static String getPrefsKeyPrefix() { return PREFS_KEY_PREFIX; }

	/**
	 * These helpers read the preferences rather than the field, so any component can call them
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStoredStatus(context);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

    /**
     * A max age of 0 means the loaded file is never treated as stale.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113732_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, so it takes effect while a request is being processed.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				// The flag stays set for the rest of this service instance's life.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
