/*
 * An IntentService that loads a stored playlist, expands the current playlist from string-array
 * resources, or saves it to a file, handling one intent at a time on its worker thread. A cancel
 * intent is acted on early, in onStartCommand on the main thread, while an earlier intent may
 * still be running. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus and the is* helpers.
 * Results go out as local broadcasts. Load and expand results also become the static current
 * playlist, which is the input for later expand and save requests, so one of those must come first
 * or they report an error.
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

public class Radio263795_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on the first three actions; CANCEL does its work in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.CaldeTec.Hits.Radio263795.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.CaldeTec.Hits.Radio263795.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.CaldeTec.Hits.Radio263795.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.CaldeTec.Hits.Radio263795.PlaylistManager.action.CANCEL";
    /**
     * Error and not-loaded broadcasts carry the status name in EXTRA_STATUS so receivers can tell
     * why the playlist did not arrive.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
    /**
     * Given in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource IDs of the four string arrays that the expand step reads; each defaults to 0 when
     * missing.
     */
    public static final String FILES_RES_ID_ = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_ = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_ = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_ = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file where setStatus persists the status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.CaldeTec.Hits.Radio263795.PlaylistManager";
    /**
     * Static, so it outlives any one service instance; broadcastPlaylist and setCurrentPlaylist
     * write it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; once set it
     * stays set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the latest load or save, kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which must run before any broadcast method.
     */
    private LocalBroadcaster broadcaster;

    public Radio263795_PlaylistManager() {
        super("Radio263795_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The common start of the action and broadcast names and of PREFS_NAME.
     */
    public static String getPrefix() { return "com.CaldeTec.Hits.Radio263795.PlaylistManager."; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so destroying the service does not
        // stop a save in progress.
        if ( status != PlaylistStatus.SAVING
                && store != null
                && (store.isPending() || store.isRunning() ) ) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null
                && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as each intent arrives, before it is queued, so a cancel reaches a load or
        // expand that is already running. The cancel intent still reaches onHandleIntent through
        // super, where it is ignored.
        if ( intent != null
                && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if ( store != null ) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever is still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the max age has not been specified we default to 24 hrs
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
            Playlist playlist = null;
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loadPlaylist returns and overrides its result, so
                // even a playlist that was read is not broadcast.
                if (  cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist leaves the reason in status, for example STALE or NOT_FOUND, and
                // that goes out with the not-loaded broadcast.
                if (playlist != null) {
                    broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(BROADCAST_PLAYLIST_NOT_LOADED, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static current playlist, not on anything carried in the
            // intent.
            final Playlist playlist = getCurrentPlaylist();
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(FILES_RES_ID_, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_, 0);
                final int descrResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_, 0);
                final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test; the later save then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so it can be cancelled, and expand
                        // then runs on a local copy of that reference.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descrResId);
                            final String[] trackTypes = resources.getStringArray(typesResId);
                            final Playlist.PlaylistExpander current = expander;
                            // build may return null, which leads to the ERROR_EXPANDING branch
                            // below.
                            expandedPlaylist = current.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // onStartCommand can cancel the expander while expand runs, so this is checked
                // again after the build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // AudioService is told first; the broadcast then makes the expanded playlist
                    // current, and the optional save runs last on that same object.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
                    if ( saveAfterExpanding ) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist exists, so the error carries neither filename nor playlist
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Reads the status that setStatus persisted, so callers need no link to a running service. A
     * missing key gives UNKNOWN. Values written by setStatus are enum names, so valueOf can parse
     * them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void writePreference(final String id, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            final SharedPreferences.Editor edits = prefs.edit();
            if ( edits != null ) {
                edits.putString(id, status.name());
                // commit writes synchronously, so a receiver of the broadcast that follows
                // setStatus reads the new status.
                edits.commit();
            }
        }
    }

    /**
     * The loader is stored before opening so a cancel can reach it. The current time is taken
     * before open, so time spent opening does not count toward age. For example, with maxAge
     * 86400000, a timestamp 2 hours old gives age 7200000 and loads, while 25 hours old gives
     * 90000000 and returns null as STALE. A timestamp in the future (negative age) is also STALE,
     * and maxAge 0 always loads. A cancelled open leaves the status at LOADING and returns null
     * for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long currentTime = System.currentTimeMillis();
                store.open(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    final long loadTime = store.timestamp;
                    final long age = currentTime - loadTime;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Needs a playlist and a non-empty filename; otherwise ERROR_SAVING is broadcast and
        // nothing is written.
        if ( playlist != null
                && filename != null
                && !"".equals(filename) ) {
            // SAVING is set before the new loader is stored, so onDestroy's status check already
            // skips this loader.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if ( store != null ) {
                try {
                    store.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Max age 0 turns off the staleness check, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent load = new Intent( ACTION_LOAD, null, context, Radio263795_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE, 0L);
        return load;
    }

    /**
     * The status checks read the persisted value, which stays in preferences after the service is
     * destroyed.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must expect either to be
     * absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    private void broadcastPlaylistNotLoaded(final String action, final String filename) {
        final Intent notLoaded = new Intent();
        notLoaded.setAction(action);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_STATUS, status.name());
        notLoaded.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notLoaded);
    }

    /**
     * A null playlist sends nothing and leaves the current playlist unchanged.
     */
    private void broadcastPlaylist(final String action, final Playlist playlist, final String filename) {
        if ( playlist != null ) {
            final Intent load = new Intent();
            load.setAction(action);
            load.addCategory(Intent.CATEGORY_DEFAULT);
            // The broadcast playlist becomes the current playlist
            setCurrentPlaylist(playlist);
            if ( filename != null ) {
                load.putExtra(EXTRA_FILENAME, filename);
            }
            load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(load);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts; the stored copy serves readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writePreference("STATUS", status);
    }

    /**
     * Lets other classes install the playlist that expand and save work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio263795_PlaylistManager.currentPlaylist = playlist;
    }
}
