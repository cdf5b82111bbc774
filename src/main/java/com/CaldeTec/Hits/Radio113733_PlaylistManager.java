/*
 * Runs as an IntentService that loads, expands and saves one shared playlist, handling queued
 * intents one at a time on a worker thread and reporting each outcome as a local broadcast. LOAD,
 * EXPAND and SAVE record their progress through setStatus, which writes a PlaylistStatus both to a
 * field and to private SharedPreferences, so the static readStatus and is* helpers can check
 * progress from any context. The static currentPlaylist is set when a load or expansion succeeds,
 * and EXPAND and SAVE work on it, so EXPAND reports ERROR_EXPANDING until a playlist has been
 * loaded, expanded or set through setCurrentPlaylist. Cancellation arrives in onStartCommand on
 * the main thread and reaches the worker through volatile fields.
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

public class Radio113733_PlaylistManager extends IntentService {

	/**
	 * Prefix for every action and broadcast name below; the static field initializers call it, so
	 * it must not depend on instance state.
	 */
	public static String getActionPrefix() {
		return "com.CaldeTec.Hits.Radio113733.PlaylistManager.";
	}

    // Playlist prefs constants
    private static final String PREFS_PLAYLIST_MANAGER = "com.CaldeTec.Hits.Radio113733.PlaylistManager";
    /**
     * The status enum's name() is stored under this key and parsed back with valueOf, which throws
     * IllegalArgumentException for a stored name that no longer matches a constant.
     */
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    // service actions and extras for intents received
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Milliseconds; zero or negative accepts a playlist of any age, and when absent LOAD uses one
     * day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // playlist manager broadcast actions and extras
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static so that an EXPAND or SAVE handled by a later service instance still finds the
	 * playlist an earlier instance loaded.
	 */
	private static Playlist currentPlaylist;

	// used for loading/saving and expanding
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so after a cancel every later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcaster broadcaster;

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			        context.getSharedPreferences(
					PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(
					PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error; the status
	 * recorded on each path is what tells the caller which one happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancel without a failure leaves the status at LOADING; onHandleIntent then
				// records CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds maxAge and the result is STALE; a timestamp after now gives a negative
				// age and is also STALE.
				long age = now - playlistLoader.timestamp;
				// a non-positive maxAge accepts a playlist of any age
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
                playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	public Radio113733_PlaylistManager() {
		super("Radio113733_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcaster.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, possibly while onHandleIntent is busy; the cancel intent is
		// still passed to super and queued, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader used for a save is not marked cancelled, so a save in progress is left to
		// finish; the expander is cancelled whenever it is pending or running.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isPending()) || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Must run before broadcastError, which copies the current status into the broadcast.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(PREFS_PLAYLIST_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
		        getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value before the
				// following broadcast is sent.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// 1000*60*60*24 = 86,400,000 ms, one day, which fits in an int before widening to long.
		long maxAge = 1000*60*60*24;
		String filename = null;
		int filesRes = 0;
		int stringsRes = 0;
		int subStringsRes = 0;
		int infoRes = 0;
		boolean saveAfterExpanding = false;
		Resources res = null;
		String playlistId = null;

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
		
			// Recorded before the read so isLoadingOrExpanding reports true while the file is
			// being opened.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
		    if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Besides the flag, the loader state set by onStartCommand and an expander left over
			// from an earlier EXPAND in this instance also count as a cancel.
			if (cancelled
					|| ((playlistLoader != null) && playlistLoader.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null playlist here means stale, not found or load error, and the not-loaded
			// broadcast carries the status that says which.
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			}
			else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;

            Playlist pl = getCurrentPlaylist();
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the error broadcasts below can name the playlist.
            playlistId = pl.id;
			// Each resource id defaults to 0 when its extra is absent.
			filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			stringsRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			subStringsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			infoRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// An empty filename disables saving; a null filename passes this check and
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}

			Playlist oldPlaylist = pl;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if ((oldPlaylist != null)
					&& ((res = this.getResources()) != null)
					&& ((playlistExpander =
					        new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder)) != null)) {
                String[] filenames = res.getStringArray(filesRes);
                String[] titles = res.getStringArray(stringsRes);
                String[] descriptions = res.getStringArray(subStringsRes);
                String[] types = res.getStringArray(infoRes);
                Playlist.PlaylistExpander expander =
                        playlistExpander.expand(filenames, titles, descriptions, types);
                playlist = expander.build();
			}

			// A cancel during expansion wins over a playlist that was built anyway.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
			}

			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the new playlist. The broadcast makes it current before
                // any save.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }

			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
		}

	}

	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it, where the SAVING status keeps it from
			// being cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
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

	private void broadcastPlaylistSaved(String filename) {
		Intent j = new Intent();
		j.setAction(BROADCAST_PLAYLIST_SAVED);
		j.addCategory(Intent.CATEGORY_DEFAULT);
		j.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(j);
	}

	/**
	 * The status is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent j = new Intent();
		j.setAction(BROADCAST_ERROR);
		j.addCategory(Intent.CATEGORY_DEFAULT);
		j.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			j.putExtra(EXTRA_FILENAME, filename);
		}

        if (playlistId != null) {
            j.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(j);

	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist get
		// the new playlist.
		setCurrentPlaylist(playlist);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as for a load: currentPlaylist changes before receivers hear of the
        // expansion.
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(i);
    }

    /**
     * These read the stored status, so they work from any ContextWrapper even when no service
     * instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113733_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes this load accept a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

}
