/*
 * Runs playlist work on a background queue: it loads a playlist file, builds an expanded playlist
 * from four string-array resources, and saves a playlist to a file. Requests are handled one at a
 * time in onHandleIntent, but a cancel request is caught in onStartCommand on the main thread,
 * which sets a flag and cancels the active loader or expander. Each step's status is kept in a
 * field, written to a private preferences file, and sent as a local broadcast. The loaded or
 * expanded playlist is stored in a static field that outlives the service and is also handed to
 * AudioService.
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

public class Radio117450_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, where they cancel
     * these objects, while the worker thread creates and reads them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Its name goes into every not-loaded and error broadcast; setStatus keeps it equal to the
     * value in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by the loaded and expanded broadcast helpers or setCurrentPlaylist; while it is
     * null, expand and save both fail.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcaster localBroadcaster;

    /**
     * Handles the load, expand and save actions. A loaded playlist is only
     * used when it is not older than maxAgeMillis; a value of 0 or less
     * accepts a playlist of any age.
     * @see com.CaldeTec.Hits.Playlist
     * @param intent
     *          the intent that started the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist older than 24 hours is rejected; createLoadIntent
            // passes 0 so that any age is accepted.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // A cancel that arrives during loading wins, even if a playlist was read; it is then
            // not stored as the current playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(fileName, playlist);
            }
            else {
                // The receiver learns the reason from the status loadPlaylist set: STALE,
                // NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
                broadcastPlaylistNotLoaded(fileName);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist initial = getCurrentPlaylist();
            if (initial == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            final String playlistId = initial.id;
            // Each id must name a string array resource; the four arrays are handed to the
            // expander together.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initial.id);
                return;
            }
            else {
                final Resources res = this.getResources();
                if (res != null) {
                    // The new expander reuses the current playlist's id and folder and is stored
                    // in the field so that a cancel can reach it.
                    expander = new Playlist.PlaylistExpander(initial.id, initial.folder);
                    if (expander != null) {
                        final String[] paths = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlist = expander.expand(paths, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order matters: the expanded broadcast makes this the current playlist before it is
            // saved.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again once its inputs are valid, or sets ERROR_SAVING
            // instead.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), fileName);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Rejects a null playlist or an empty name with ERROR_SAVING. Otherwise it writes through a
     * loader kept in the field, so a cancel can mark it, and an IOException becomes ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status persisted by setStatus, so any context can check progress without a service
     * instance; UNKNOWN if no status was ever written. The stored text always comes from name(),
     * so valueOf maps it back.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Loading and expanding both count as busy; other states, including the cancelled and error
     * ones, do not.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio117450_PlaylistManager() {
        super("Radio117450_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must be caught here, because onHandleIntent only sees it after the current
        // request has finished. The flag stays set for the life of this instance.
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
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is marked cancelled.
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

    /**
     * commit writes synchronously, so a readStatus call right after sees the new value.
     */
    private void putStatusPref(final String key, PlaylistStatus value) {
        final SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_KEY, status);
    }

    /**
     * Returns a playlist only when the file opens and is young enough; the status set here
     * explains every null return.
     */
    private Playlist loadPlaylist(final String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so slow I/O does not make the file look older.
                final long sysTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86,400,000 and a file stamped 2 hours ago, diff is
                    // 7,200,000, so it is FRESH; a timestamp in the future gives a negative diff,
                    // which is STALE unless maxAge is 0 or less.
                    final long diff = (sysTime - loader.timestamp);
                    if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else setStatus(PlaylistStatus.STALE);
                } else setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before the broadcast is sent, so receivers that call
        // getCurrentPlaylist see it.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends a single action for every failure and cancel in load, expand and save; receivers tell
     * them apart by the status extra. The file name and id are added only when they are known.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_EXPANSION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio117450_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * NAME prefixes the extra keys, and ACTION_PREFIX prefixes the request actions and the
     * broadcasts.
     */
    private static final String NAME = "com.CaldeTec.Hits.PlaylistManager";
    private static final String ACTION_PREFIX = "com.CaldeTec.Hits.Radio117450.PlaylistManager.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms (one day); it is computed as an int, which holds it,
     * then widened.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_EXPANSION_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = NAME + ".extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = NAME + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = NAME + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = NAME + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = NAME + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = NAME + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = NAME + ".extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = NAME + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = NAME + ".extra.PLAYLIST_ID";

    private static final String PREF_FILE_NAME = "com.CaldeTec.Hits.Radio117450.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(final Context context, final String path) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio117450_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
