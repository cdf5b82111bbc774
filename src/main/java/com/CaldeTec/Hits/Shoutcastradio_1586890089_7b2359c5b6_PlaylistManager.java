/*
 * Runs playlist jobs on an IntentService worker thread and reports outcomes as local broadcasts.
 * There are three jobs: loading a saved playlist from a file, expanding the current playlist from
 * four string-array resources, and saving the current playlist to a file. Callers build intents
 * such as createLoadIntent. onStartCommand intercepts cancel requests on the main thread, and
 * onHandleIntent handles the other actions one at a time. The static currentPlaylist carries a
 * loaded or expanded playlist into later jobs, so expand and save need an earlier successful load,
 * expansion or setCurrentPlaylist call. Each status change is also written to SharedPreferences,
 * so static readers such as isLoading see it from other components.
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

public class Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this prefix, which getActionPrefix
     * returns.
     */
    private static final String ACTION_PREFIX = "com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Static, so it is shared by every service instance and the static accessors; expand and save
     * jobs read it, and successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;
    private static final String extraFilename = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
    private static final String extraMaxAgeMillisecs = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraPlaylistId = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraStatus = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
    private static final String extraFilesResId = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the preferences file that holds the persisted status under the STATUS key, so
     * getStatus can read it without a service instance.
     */
    private static final String prefPlaylistManager = "com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager";
    private static final String prefPlaylistStatus = "STATUS";
    private LocalBroadcaster broadcaster;
    /**
     * Set only by a cancel intent and never cleared, so later loads and expansions handled by this
     * same instance report cancellation once they reach the check.
     */
    private volatile boolean cancelled;
    /**
     * The current tasks are kept in volatile fields so onStartCommand and onDestroy on the main
     * thread can stop work running on the worker thread; savePlaylist also reuses loadTask.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * In-memory copy of the last status set; broadcastError copies it into its status extra.
     */
    private volatile PlaylistStatus status;

    public Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager() {
        // The name labels the worker thread; status stays UNKNOWN until the first job sets it.
        super("Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error. A
     * cancel after open leaves the status the caller set; a failure after open sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loadTask = new Playlist.PlaylistLoader();
        if (this.loadTask != null) {
            try {
                // The start time is taken before open, so time spent opening does not add to the
                // playlist's age.
                long started = System.currentTimeMillis();
                this.loadTask.open(this, filename);
                if (!this.loadTask.isCancelled() && !this.loadTask.isFailed()) {
                    // Example: started 10,000 and timestamp 4,000 give age 6,000, which is FRESH
                    // with a max of 6,000 or more and STALE with a max of 5,000; a timestamp later
                    // than started gives a negative age, which is STALE unless the max is
                    // non-positive.
                    long age = started - this.loadTask.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // The playlist is read only after the age check passes, and AudioService
                        // learns of it before onHandleIntent broadcasts the result.
                        playlist = this.loadTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loadTask.isFailed()) {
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

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the last persisted status, so the result can reflect a job from an earlier run;
     * UNKNOWN when nothing is stored. The value round-trips through name() and valueOf, and a
     * stored string that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefPlaylistManager, 0);
        if (prefs != null && prefs.contains(prefPlaylistStatus)) {
            return PlaylistStatus.valueOf(prefs.getString(prefPlaylistStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Replaces the playlist that later expand and save jobs work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a blank filename fails at once with ERROR_SAVING and an error broadcast.
     * The save goes through a loader built around the playlist and stored in loadTask, which is
     * why onDestroy leaves loadTask alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loadTask = new Playlist.PlaylistLoader(playlist);
        if (this.loadTask != null) {
            try {
                this.loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        LocalBroadcaster lb = this.broadcaster;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(extraFilename, filename);
        lb.sendBroadcast(intent);
    }

    /**
     * A null filename or id is left out rather than added as an extra. The status extra comes from
     * this.status, so each caller sets the status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        LocalBroadcaster lb = this.broadcaster;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(extraStatus, this.status.name());
        if (filename != null) {
            intent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        lb.sendBroadcast(intent);
    }

    /**
     * Mode 0 is private to the app; commit writes synchronously, so a getStatus call right after
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(prefPlaylistManager, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Status changes in the job paths go through here, which keeps the in-memory copy and the
     * stored preference equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(prefPlaylistStatus, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both isLoading and isSaving count EXPANDING, so an expansion (which may end in a save) reads
     * as loading and saving at once.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any job runs, because all the broadcast code sends
        // through it.
        this.broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not touched, so a file write is not cut short; a load or
        // expansion still running or pending is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isRunning() || this.loadTask.isPending())) {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent i) {
        Playlist playlist;
        Playlist p;
        if (i != null) {
            String action = i.getAction();
            LocalBroadcaster lb;
            Intent intent;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = i.getStringExtra(extraFilename);
                // Without the extra, the age limit is 86,400,000 ms, which is one day.
                long maxAgeMillisecs = i.getLongExtra(extraMaxAgeMillisecs, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The result is only reported when no cancel arrived during loading.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel is seen through the flag or through either task. A cancelled load
                    // reports CANCELLED_LOADING even if loadPlaylist returned a playlist, and that
                    // playlist is then not stored in currentPlaylist.
                    if (this.cancelled || ((this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        lb = this.broadcaster;
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra(extraStatus, this.status.name());
                        intent.putExtra(extraFilename, filename);
                        lb.sendBroadcast(intent);
                    } else if (playlist != null) {
                        lb = this.broadcaster;
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory("android.intent.category.DEFAULT");
                        // Storing the playlist here makes it the input of later expand and save
                        // intents.
                        currentPlaylist = playlist;
                        intent.putExtra(extraFilename, filename);
                        intent.putExtra(extraPlaylistId, playlist.id);
                        lb.sendBroadcast(intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                // Expansion needs a current playlist; without one, control falls through to
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                p = getCurrentPlaylist();
                if (p != null) {
                    String playlistId = p.id;
                    // Missing id extras default to 0, which is not a valid resource id, so callers
                    // must supply all four array ids.
                    int filesId = i.getIntExtra(extraFilesResId, 0);
                    int titlesId = i.getIntExtra(extraTitlesResId, 0);
                    int descriptionsId = i.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesId = i.getIntExtra(extraTrackTypesResId, 0);
                    String filename = i.getStringExtra(extraFilename);
                    // A null filename also passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && i.getBooleanExtra(extraSaveAfterExpanding, false)) {
                        saveAfterExpanding = true;
                    }
                    // The cancel flag is checked only before expansion starts; a cancel that
                    // arrives during expansion is seen through expandTask at the later check.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        playlist = null;
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expandTask = new Playlist.PlaylistExpander(p.id, p.folder);
                            if (this.expandTask != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander expander = this.expandTask;
                                // The four arrays are passed exactly as read from resources, and
                                // the result of expand is built into the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // An expander cancelled during expansion wins over its result: the playlist is
                    // dropped and CANCELLED_EXPANDING is reported.
                    if (this.expandTask == null || !this.expandTask.isCancelled()) {
                        if (playlist != null) {
                            // On success AudioService is told first, then currentPlaylist is
                            // replaced and broadcast, and only after that does the optional save
                            // run on the new playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                lb = this.broadcaster;
                                intent = new Intent();
                                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                intent.putExtra(extraPlaylistId, playlist.id);
                                lb.sendBroadcast(intent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then replaces this SAVING with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), i.getStringExtra(extraFilename));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers a job that has not yet created its task, while the task fields
                // stop a task that is already under way.
                this.cancelled = true;
                if (this.loadTask != null) {
                    this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any task still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(i, flags, startId);
    }
}
