/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time:
 * onHandleIntent loads a playlist file, expands the currently loaded playlist from string-array
 * resources, or saves it. Every step goes through setStatus, which updates the volatile status
 * field and also commits it to SharedPreferences, so the static helpers can report progress from
 * any context without a service instance. Outcomes are sent as local broadcasts carrying the
 * filename, playlist id or status name. The latest loaded or expanded playlist is kept in a static
 * field shared across service instances. Cancel requests are caught in onStartCommand so they
 * reach the loader or expander already running.
 */
package com.CaldeTec.Hits;

import static unnamed.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;
import unnamed.PlaylistStatus;

public class Radio113722_PlaylistManager extends IntentService {
    /** Broadcaster for sending messages to other components within the application */
    private LocalBroadcaster broadcaster;

    /** Current status of the playlist */
    private volatile PlaylistStatus status = UNKNOWN;

    /** Reference to playlist loader (null when no playlist is being loaded) */
    private volatile Playlist.PlaylistLoader loader;

    /** Reference to playlist expander (null when no playlist is being expanded) */
    private volatile Playlist.PlaylistExpander expander;

    /** boolean to signal that playlist loading/expanding/saving has been cancelled */
    private volatile boolean cancelled;

    /** Playlist most recently loaded by the service */
    private static Playlist loadedPlaylist;

    /**
     * Returned by getPrefix so other components can build or match names that share this prefix.
     */
    private static final String PREFIX = "com.CaldeTec.Hits.Radio113722.PlaylistManager.";

    /**
     * Intent actions that onHandleIntent and onStartCommand dispatch on; only ACTION_CANCEL is
     * also intercepted before queuing.
     */
    private static final String ACTION_LOAD = "com.CaldeTec.Hits.Radio113722.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.CaldeTec.Hits.Radio113722.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.CaldeTec.Hits.Radio113722.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.CaldeTec.Hits.Radio113722.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent to listeners; every one is sent with CATEGORY_DEFAULT
     * added.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, without the Radio113722 segment, so
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private SharedPreferences file; STATUS_KEY holds the enum name written by
     * setStatus.
     */
    private static final String PlaylistManager_KEY = "com.CaldeTec.Hits.Radio113722.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms; used as the maximum playlist age when a LOAD intent
     * carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISEC = 86400000L;

    public Radio113722_PlaylistManager() {
        super(Radio113722_PlaylistManager.class.getSimpleName());
    }

    /*************************************************************************************
     * Static methods
     ************************************************************************************/
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as "no limit", so the file is read whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, (Uri)null, context, Radio113722_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a running service;
     * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
     * stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PlaylistManager_KEY, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the most recently loaded playlist.
     *
     * @return the {@code Playlist} most recently loaded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Indicates whether playlist is expanding or not.
     *
     * @return {@code true} if playlist is expanding, otherwise {@code false}
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == EXPANDING);
    }

    /**
     * Indicates whether playlist is loading or expanding.
     *
     * @return {@code true} if playlist is loading or expanding, otherwise {@code false}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING) || (status == EXPANDING);
    }

    /**
     * Indicates whether playlist is saving or expanding.
     *
     * @return {@code true} if playlist is saving or expanding, otherwise {@code false}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING) || (status == EXPANDING);
    }

    /*************************************************************************************
     * PRIVATE methods
     ************************************************************************************/
    /**
     * Loads a playlist from a file. Must not be run on the UI thread!
     *
     * @param fileUrl the file to load the playlist from
     * @param maxPlaylistAge maximum age in milliseconds
     *
     * @return The Playlist object retrieved.  NULL if an error occurred or the
     *         current playlist is older than {@code maxPlaylistAge}.
     */
    private Playlist loadPlaylist(String fileUrl, long maxPlaylistAge) {
        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while open is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment loading starts. Example: maxPlaylistAge
                // 86400000 and a timestamp 90000000 ms before start gives age 90000000 > max, so
                // STALE and null. A negative age (timestamp in the future) is also stale, and a
                // max of 0 or less skips the check.
                long start = System.currentTimeMillis();
                loader.open(this, fileUrl);
                // On cancel no status is set here and null is returned; on failure the status
                // becomes ERROR_LOADING. The caller decides what to report.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = start - loader.timestamp;
                    if ((maxPlaylistAge > 0) &&
                        ((playlistAge < 0) || (playlistAge > maxPlaylistAge))) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told about the new playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the given playlist to a file.  Must not be run on the UI thread!
     */
    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if ((playlist != null) && (file != null) && !"".equals(file)) {
            setStatus(SAVING);
            // Replaces the load loader with one wrapping the playlist; onDestroy leaves it
            // uncancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(SAVED);
                broadcastSaved(file);
                // Returning here skips the error path below; an IOException from save falls
                // through to it.
                return;
            } catch (IOException iox) { iox.printStackTrace(); }
        }

        setStatus(ERROR_SAVING);
        broadcastError(file, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Notify listeners of the error
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name current at send time, so callers set the failure status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PlaylistManager_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /*************************************************************************************
     * IntentService methods
     ************************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every handler path broadcasts through it.
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown, a pending or running load or expansion is marked cancelled, but a loader in
        // use for saving is left to finish.
        if ((status != SAVING) &&
            (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty request still
                // moves the status to ERROR_LOADING.
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is absent; createLoadIntent always supplies
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISEC);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: the flag set by onStartCommand or a cancelled
                // loader or expander reports CANCELLED_LOADING through the error broadcast, even
                // if a playlist was read.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Notify listeners that the playlist was loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is stored before broadcasting, so receivers that
                        // call getLoadedPlaylist see the new one.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Notify listeners that the playlist was not loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Works on a local copy, so the static field can be swapped without affecting this
                // expansion.
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Resource ids default to 0, which never names a resource, so all four extras
                    // must be supplied or getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving; a null filename with the save flag
                    // set still calls savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began stops here without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create PlaylistExpander for expanding the playlist
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracks = res.getStringArray(trackTypesResId);
                                // Expand the playlist
                				expandedPlaylist = expander.expand(files, titles, descriptions, tracks).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist before the static field is
                        // replaced and PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Notify listeners that the playlist was expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs inside this same intent, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancelling takes
        // effect at once instead of waiting behind the work in progress.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
