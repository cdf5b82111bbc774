/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService. It records each
 * step as a PlaylistStatus, both in a volatile field and in private SharedPreferences under the
 * key "STATUS", so other components can poll it through getStatus, isLoading, isSaving and
 * isExpanding. onHandleIntent dispatches on the action. LOAD reads a file through a PlaylistLoader
 * and checks its age, EXPAND builds a new playlist from four string-array resources and the static
 * currentPlaylist, and SAVE writes currentPlaylist out. Outcomes go out as local broadcasts.
 * CANCEL is handled in onStartCommand, which flags cancellation on the in-flight loader or
 * expander; onHandleIntent checks those flags after the work returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio113717_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names, also returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.CaldeTec.Hits.Radio113717.PlaylistManager.";
    // Extras use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.CaldeTec.Hits.PlaylistManager.";
    /**
     * Name of the private preferences file whose "STATUS" key is written by saveStatusPref and
     * read by getStatus.
     */
    private static final String PREFS_NAME =
            "com.CaldeTec.Hits.Radio113717.PlaylistManager";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RESID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A long in milliseconds. Zero or less disables the age check in loadPlaylist; when the extra
     * is absent, onHandleIntent defaults to one day.
     */
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, and marked CANCELLED from the main thread by onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcaster broadcaster;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handling.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances. It is set after a successful load or
     * expand, or through setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio113717_PlaylistManager() {
        super("Radio113717_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service with a maximum age of zero, so loadPlaylist skips
     * the staleness check and accepts any readable file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113717_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // infinite
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, the file is stale, missing or unreadable.
     * Only a fresh playlist is returned. Each path except cancel records its own status.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisec) {
        PlaylistStatus errorStatus;
        Playlist playlist = null;
        // Stored in the field before open so that a CANCEL arriving during the read can mark this
        // loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the file's timestamp is compared with the time the read
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, file);
                // A cancelled read returns null without changing status, which stays LOADING; a
                // failed one sets ERROR_LOADING.
                if (!loader.isCancelled() &&
                        !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a file written two days ago,
                    // age is 172,800,000, which exceeds the limit, so the status becomes STALE and
                    // null is returned. A timestamp in the future gives a negative age and is also
                    // treated as stale.
                    if (maxAgeMillisec > 0L &&
                            (age < 0L ||
                                    age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Reached only for a fresh, uncancelled, unfailed read; AudioService is told
                    // about the playlist before the caller sees it.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                ex.printStackTrace();
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so the value reflects the last setStatus even when called from
     * outside the service. It returns UNKNOWN when nothing is stored yet, and valueOf throws if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips to ERROR_SAVING. An IOException from save
     * ends the same way, with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a CANCEL in onStartCommand targets this save; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status field as the status extra, so callers must call setStatus before
     * this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * commit writes synchronously, so the value is stored before setStatus returns.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change in this class goes through here, which keeps the field and the
     * preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so an expansion reports
     * true from both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
	public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster is ready for every
        // broadcast method.
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // A loader is cancelled only when no save is in progress, so a pending or running save is
        // left to finish; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (
                        loader.isPending() ||
                                loader.isRunning()
                )) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (
                        expander.isPending() ||
                                expander.isRunning()
                )) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * 
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        Playlist playlist = null;
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so even an invalid request passes
            // through LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // Any cancellation signal overrides the result: a playlist read just before a
                // CANCEL is not made current, and CANCELLED_LOADING is reported instead.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // Reached when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Get the current playlist:
            Playlist current = currentPlaylist;
            if (current != null) {
                String playlistId = current.id;
                int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist = false;
                // A null filename passes this test, so a request to save after expanding with no
                // filename ends in ERROR_SAVING inside savePlaylist.
                if (!"".equals(filename)) {
                    savePlaylist =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // The flag is checked only once, before expansion starts; a cancel during
                // expansion is caught through the expander instead.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // instantiate the playlist-expansion engine (PlaylistExpander):
                        expander =
                                new Playlist.PlaylistExpander(current.id, current.folder);
                        if (expander != null) {
                            String[] fileNames =
                                    res.getStringArray(fileNamesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            playlist = expander.expand(fileNames,
                                    titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled expander wins over any result, so a playlist built before cancel
                // took effect is dropped.
                if (expander != null &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Order: status becomes EXPANDED, AudioService is notified, currentPlaylist is
                    // replaced and broadcast, and only then the optional save runs, moving the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // EXPAND needs an earlier successful load, expand or setCurrentPlaylist; otherwise
                // there is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Get the current playlist:
            playlist = currentPlaylist;
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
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
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
