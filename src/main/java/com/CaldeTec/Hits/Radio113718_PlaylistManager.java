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
 * Handles load, expand and save requests one at a time on the IntentService worker thread, while
 * cancel requests are acted on in onStartCommand. The status is kept in a field and also persisted
 * to SharedPreferences, so the static is...() checks can read it without a running instance.
 */
public class Radio113718_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.CaldeTec.Hits.Radio113718.PlaylistManager.";

    /**
     * This intent asks the {@link Radio113718_PlaylistManager} to load the playlist.
     * The caller can optionally specify the maximum age of the playlist, in milliseconds,
     * by putting it into the intent under the key EXTRA_MAX_AGE_MILLISECS. A playlist older
     * than that is not loaded. If not specified then the default is the number of
     * milliseconds in a day.
     *
     * The intent MUST contain the name of the file to load, put into the intent with the key
     * EXTRA_FILENAME.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     * This intent asks the {@link Radio113718_PlaylistManager} to "expand" the current playlist.
     * <p/>
     * The intent MUST contain the resource IDs for the arrays of files, titles, descriptions
     * and track types. The resource IDs must be placed in the intent with the keys
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
     * EXTRA_TRACK_TYPES_RES_ID.
     * <p/>
     * The intent may also contain a boolean flag with key SAVE_AFTER_EXPANDING that indicates
     * whether the expanded playlist is to be saved to the filename given with key EXTRA_FILENAME.
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * This intent asks the {@link Radio113718_PlaylistManager} to "save" the current playlist.
     * The intent must include a filename with key EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * This intent asks the {@link Radio113718_PlaylistManager} to cancel the attempt to load, expand,
     * or save the playlist.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * This is the intent that is broadcast when the playlist has been loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * This is the intent that is broadcast when the playlist has been saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * This is the intent that is broadcast when the playlist has been expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * This is the intent that is broadcast when the playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * This is the intent that is broadcast when any other playlist error occurs.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The key for an extra in the intent used to send the filename to the {@link
     * #ACTION_LOAD} and {@link #ACTION_SAVE} handlers.
     */
    public static final String EXTRA_FILENAME =
            "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";

    /**
     * The key for an extra in the intent used to send the resource ID of the array
     * resource containing the filenames to the {@link #ACTION_EXPAND} handler.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The key for an extra in the intent used to send the resource ID of the array
     * resource containing the titles to the {@link #ACTION_EXPAND} handler.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The key for an extra in the intent used to send the resource ID of the array
     * resource containing the descriptions to the {@link #ACTION_EXPAND} handler.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The key for an extra in the intent used to send the resource ID of the array
     * resource containing the track types to the {@link #ACTION_EXPAND} handler.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The key for an extra in the intent used to indicate that the playlist should be saved
     * after expanding, and passed to the {@link #ACTION_EXPAND} handler.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The key for an extra holding the "current" {@link PlaylistStatus} value
     */
    private static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";

    /**
     * The key for an extra holding the Playlist ID value
     */
    private static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The key for an extra holding the maximum age of the playlist to load.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * SharedPreferences file holding persistent values
     */
    private static final String PREFS_FILE = "com.CaldeTec.Hits.Radio113718.PlaylistManager";

    /**
     * This holds the current playlist. It is set after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy change these tasks' state while onHandleIntent
     * may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    private LocalBroadcaster broadcaster;
    /**
     * Only ACTION_CANCEL sets this, and nothing here clears it. Once set, it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio113718_PlaylistManager() {
        super("Radio113718_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file,
     * whatever its age.
     *
     * @param context Context
     * @param filename name of playlist file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept a playlist of any age. An intent without the
        // extra gets the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113718_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Tries to load the playlist from the given filename.
     *
     * @param filename          Filename of playlist to load
     * @param maxValidAgeMillis Maximum age in milliseconds for a playlist creation date to be
     *                          considered valid. If the playlist's creation date is not
     *                          within this window then the {@code loadPlaylist} method returns null without
     *                          loading the playlist. Specify zero or a negative value to allow
     *                          any age.
     * @return Playlist object, or null if none found.
     */
    private Playlist loadPlaylist(String filename, long maxValidAgeMillis) {
        // Stays null on every failure path, and onHandleIntent treats null as "not loaded".
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null)
            return playlist;

        try {
            // Taken before the load, so time spent loading does not add to the playlist's age.
            final long now = System.currentTimeMillis();
            loadTask.open(this, filename);
            if (loadTask.isCancelled() || loadTask.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with a max of 86400000 and a file created 90000000 ms before now, the age
            // exceeds the max and the result is STALE. A creation time after now gives a negative
            // age, which is STALE too. The check only applies when the max is positive.
            final long ageOfPlaylist = now - loadTask.timestamp;
            if (maxValidAgeMillis > 0 && (ageOfPlaylist < 0L || ageOfPlaylist > maxValidAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // FRESH is set and AudioService is told only after the playlist object is built. The
            // caller publishes it to currentPlaylist afterwards.
            playlist = loadTask.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Other components use this to read the last status written. valueOf throws if the stored
     * string is not a PlaylistStatus name, but writeStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp =
                context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given Playlist to the given filename.
     *
     * @param playlist Playlist to save
     * @param filename Filename to which to save playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename counts as missing. The status is set before broadcastError because the
        // broadcast reads the status field.
        if (playlist == null || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in loadTask so a cancel can mark it CANCELLED. onDestroy skips it while the
        // status is SAVING, so a save is not cut off there.
        loadTask = new Playlist.PlaylistLoader(playlist);

        if (loadTask == null)
            return;

        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra is this.status at call time, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp =
                getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a later readStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the persisted value in step. Use this rather than assigning the field
     * alone.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted value, so they report the last status written even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any processing if we're being destroyed
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            // Only a pending or running load is cancelled. An expansion is cancelled regardless of
            // status.
            if (loadTask.isPending() || loadTask.isRunning())
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning())
                expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * ACTION_CANCEL also arrives here after onStartCommand has handled it, and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Persisted before the filename is checked, so isLoadingOrExpanding is true as soon as
            // handling starts.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxValidAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxValidAgeMillis);
            // Checked after loadPlaylist returns. A cancel during loading reports
            // CANCELLED_LOADING even when the playlist was null, and no loaded or not-loaded
            // broadcast is sent.
            if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(outIntent);
                }

            } else {
                Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. A loader that failed without throwing also leaves ERROR_LOADING.
                outIntent.putExtra(EXTRA_STATUS, status.name());
                outIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(outIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Works on a snapshot, because the static field can be replaced by a later load or
            // expand.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so error broadcasts after expanding still name the source playlist.
            final String playlistId = playlist.id;

            // A missing extra gives 0, which is not a valid resource ID, so getStringArray throws.
            final int filenamesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int TrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving. A null filename still leads to savePlaylist,
            // which rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expandTask != null) {
                        final String[] filenames = resources.getStringArray(filenamesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descriptions = resources.getStringArray(descsResID);
                        final String[] trackTypeNames = resources.getStringArray(TrackTypesResID);
                        Playlist.PlaylistExpander expander = expandTask;
                        newPlaylist = expander.expand(filenames, titles, descriptions, trackTypeNames).build();
                    }
                }
            }
            // A cancel during expansion discards the result even if a new playlist was built.
            if ((expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = newPlaylist;
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(outIntent);
                }
                // Runs after the EXPANDED broadcast. savePlaylist then moves the status on to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, filename);

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches tasks that the
     * worker thread is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers the case where no task object exists yet. Loads and expansions
                // check it after they return.
                cancelled = true;
                if (loadTask != null) {
                    // Stop any load in progress.
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf() with no start ID stops the service even if intents are still queued,
                // and onDestroy then cancels any remaining tasks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
