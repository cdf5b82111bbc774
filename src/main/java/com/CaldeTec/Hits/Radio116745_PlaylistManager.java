/*
 * Runs playlist work requested by Intents on the IntentService worker thread. There are four
 * actions: load a playlist from storage, expand the current playlist from string-array resources,
 * save it, or cancel. Progress goes into the volatile status field and is also persisted to shared
 * preferences. That lets the static readStatus, isLoading, isExpanding and isSaving calls answer
 * from any ContextWrapper. Results go to AudioService, into the static currentPlaylist and out as
 * local broadcasts. Cancel is caught in onStartCommand on the main thread, which sets flags that
 * onHandleIntent checks after the slow steps. Expand and save act on whatever currentPlaylist
 * holds, so a load or setCurrentPlaylist must come first.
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

/**
 * The Playlist Manager manages loading, expanding and saving of
 * playlists. Requests are sent to it via Intents; the static
 * method createLoadIntent creates a correctly formatted Intent requesting that
 * a given playlist be loaded.
 * <p/>
 * The Playlist Manager processes such intents on its worker thread. When finished,
 * it broadcasts a status announcement and makes the loaded playlist available via
 * a static accessor.
 */
public class Radio116745_PlaylistManager extends IntentService {

    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.CaldeTec.Hits.Radio116745.PlaylistManager.action.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.CaldeTec.Hits.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read by onHandleIntent with a default of one day. A value of zero or below turns the age
     * check in loadPlaylist off.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Only read when the filename extra is not the empty string; see the expand branch.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    /**
     * Name of the private preferences file that holds the persisted status, so the status outlives
     * this service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.CaldeTec.Hits.Radio116745.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name and turned back into a
     * PlaylistStatus with valueOf.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCE_STATUS = "STATUS";


    /**
     * The Playlist Manager keeps the last loaded
     * playlist here, for public (static) access.
     * Every new playlist replaces the old one.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader of the current load or save. It is volatile because onStartCommand and
     * onDestroy run on the main thread and change its state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The expander of the latest expand request. A later load request still checks it for
     * cancellation.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, in onStartCommand. Once set, every later load or expand handled by
     * this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcaster broadcaster;
    /**
     * Mirrors the persisted status. sendError and the not-loaded broadcast copy its name into
     * their extras, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio116745_PlaylistManager() {
        super("Radio116745_PlaylistManager");
    }

    /**
     * Utility method that creates an Intent that can be sent to the Playlist Manager
     * and will result in a playlist being loaded by the Playlist Manager.
     *
     * @param context       The calling context.
     * @param fileSourceUrl The file name of the playlist to load.
     * @return A correctly formatted Intent that can be sent to a running Playlist Manager.
     */
    static Intent createLoadIntent(Context context, String fileSourceUrl) {
        // Gives both the load action and this class as an explicit component, so the Intent
        // reaches this service and onHandleIntent picks the load branch.
        Intent playlistLoadIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD,
                null, context, Radio116745_PlaylistManager.class);
        playlistLoadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileSourceUrl);
        // A max age of 0 turns off the age check, so the stored playlist is read however old it
        // is. Without this extra, onHandleIntent would apply its default of 86,400,000 ms.
        playlistLoadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoadIntent;
    }

    /**
     * Returns null when the loader was cancelled (status left unchanged), when the playlist is
     * stale (STALE), when it is missing (NOT_FOUND), or when the loader failed or on an I/O error
     * (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String fileSourceUrl, long maxAgeMilliSecs) {
        // Load a given playlist using a PlaylistLoader. The playlistLoader instance
        // variable keeps track of the loader while it is busy loading.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The start time is taken before open so the age is measured against the moment
                // loading began.
                long startTimeMilliSecs = System.currentTimeMillis();
                playlistLoader.open(this, fileSourceUrl);
                // If the loader was cancelled, no branch here sets a status, so it stays LOADING
                // and onHandleIntent reports the cancellation itself.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.isFailed()) {
                    // Age is the start time minus the loader's timestamp. Example: start
                    // 90,000,000 and timestamp 10,000,000 give 80,000,000 ms, which is within a
                    // one-day maximum of 86,400,000, so the playlist is read. A timestamp later
                    // than the start gives a negative age, which counts as stale unless the
                    // maximum is 0 or below.
                    long loadTimeToMilliSecs = startTimeMilliSecs - playlistLoader.timestamp;
                    if (maxAgeMilliSecs <= 0 ||
                            loadTimeToMilliSecs >= 0 && loadTimeToMilliSecs <= maxAgeMilliSecs) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // the available playlist is older than the allowed maximum age
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Gives UNKNOWN when the preferences are unavailable or the key was never written. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null &&
                sharedPref.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS)) {
            String statusName = sharedPref.getString(PLAYLIST_MANAGER_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets other code set the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio116745_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, skips the save and goes straight to ERROR_SAVING.
     * A successful save returns early, so the error lines at the end run only on failure.
     */
    private void savePlaylist(Playlist playlist, String fileSourceUrl) {
        // Save a given playlist under the given name, using a playlistLoader.
        if (playlist != null &&
                fileSourceUrl != null &&
                !"".equals(fileSourceUrl)) {
            // SAVING is set before the loader starts, and onDestroy checks it to leave a running
            // save alone.
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces any load loader in the field, so a cancel that arrives now
            // targets this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileSourceUrl);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileSourceUrl);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The status is set before sendError because sendError reads the status field into the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileSourceUrl, null);
    }

    private void sendPlaylistSaved(String fileSourceUrl) {
        Intent playlistSavedAnnouncement = new Intent();
        playlistSavedAnnouncement.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        playlistSavedAnnouncement.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedAnnouncement.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileSourceUrl);
        // broadcaster is assigned in onCreate, which the service lifecycle runs before any intent
        // is handled.
        broadcaster.sendBroadcast(playlistSavedAnnouncement);
    }

    /**
     * The broadcast carries the current status name so receivers can tell which step failed.
     * Filename and playlist id are added only when not null.
     */
    private void sendError(String fileSourceUrl, String playlistId) {
        Intent errorAnnouncement = new Intent();
        errorAnnouncement.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        errorAnnouncement.addCategory(Intent.CATEGORY_DEFAULT);
        errorAnnouncement.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (fileSourceUrl != null) {
            errorAnnouncement.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileSourceUrl);
        }
        if (playlistId != null) {
            errorAnnouncement.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorAnnouncement);
    }

    private void writeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on and static readers see it.
                editor.commit();
            }
        }
    }

    /**
     * Both copies must agree. The field feeds broadcasts and the preference feeds the static
     * status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_MANAGER_PREFERENCE_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        expanding = status == PlaylistStatus.EXPANDING;
        return expanding;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        loading = (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
        return loading;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving here.
        saving = (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is never cancelled on destroy. An expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // playlist saves are not interrupted
            if (playlistLoader != null &&
                    (playlistLoader.isRunning() ||
                            playlistLoader.isPending())) {
                // The loader is cancelled by writing its state directly. The worker sees this
                // through isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() == true ||
                        playlistExpander.isPending() == true)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // A load request has arrived at the Playlist Manager's filter.
                setStatus(PlaylistStatus.LOADING);
                final String fileSourceUrl = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The default of 24*60*60*1000 = 86,400,000 ms (one day) is computed as an int and
                // widened to long, so it applies when a sender leaves the extra out.
                final long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                // A missing or empty name ends with the ERROR broadcast, not PLAYLIST_NOT_LOADED.
                if (fileSourceUrl == null || "".equals(fileSourceUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileSourceUrl, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileSourceUrl, maxAgeMilliSecs);
                // Checked once loading returns: the service flag, the loader or an expander left
                // from an earlier expand. Any of these discards the result, even though
                // loadPlaylist may already have given it to AudioService.
                if (cancelled ||
                        playlistLoader != null &&
                                playlistLoader.isCancelled() == true ||
                        playlistExpander != null &&
                                playlistExpander.isCancelled() == true) {
                    // the request was cancelled while we were working on it; discard the results
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileSourceUrl, null);
                    return;
                }
                if (playlist != null) {
                    // Create the PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED announcement.
                    if (playlist != null) {
                        // announce the new playlist
                        Intent playlistLoadedBroadcastIntent = new Intent();
                        playlistLoadedBroadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist; // make it available for retrieval by other activities
                        playlistLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileSourceUrl);
                        playlistLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedBroadcastIntent);
                    }
                } else {
                    // Announce that the given playlist could not be loaded.
                    Intent playlistNotLoadedBroadcastIntent = new Intent();
                    playlistNotLoadedBroadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    playlistNotLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileSourceUrl);
                    broadcaster.sendBroadcast(playlistNotLoadedBroadcastIntent);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                // An expansion request has arrived at the Playlist Manager's filter.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the last loaded playlist. With none, the request fails as
                // ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // retrieve Bundle contents
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileSourceUrl = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    boolean savePlaylistFlag = false;
                    // A null filename passes this check, because "".equals(null) is false. The
                    // flag is then read, and savePlaylist later rejects the null name as
                    // ERROR_SAVING.
                    if (!"".equals(fileSourceUrl)) {
                        savePlaylistFlag = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Build the expanded playlist from the resource arrays named in the request.
                    Resources resources;
                    // A cancel that came in earlier stops the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if ((playlist != null) &&
                            ((resources = getResources()) != null)) {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it mid-run.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The four arrays are passed in files, titles, descriptions, track
                            // types order, and build produces the new playlist.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expand discards the built playlist, and the old
                    // currentPlaylist stays.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                    // If the playlist was successfully expanded, then
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Announce that the expanded playlist is available
                            Intent playlistLoadedBroadcastIntent = new Intent();
                            playlistLoadedBroadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist; // make it available for retrieval by other activities
                            playlistLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(playlistLoadedBroadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylistFlag) {
                            // Save the expanded playlist under the given name
                            savePlaylist(expandedPlaylist, fileSourceUrl);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. With nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileSourceUrl = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, fileSourceUrl);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel therefore takes
        // effect at once instead of waiting behind queued work. The queued copy later reaches
        // onHandleIntent, which ignores it.
        if (intent != null &&
                PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop. onDestroy then cancels any loader or expander still
            // running, except a loader that is saving.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
