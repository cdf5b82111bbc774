/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once in onStartCommand on the main thread by flagging the service
 * and cancelling the current loader or expander. Each status change is kept both in a volatile
 * field and in a private shared preferences file, so other components can query it through
 * readStatus and the helpers built on it without the service instance. The static currentPlaylist
 * links the steps: a load or expand replaces it, an expand reads it as its source, and a save
 * writes it out, so an expand needs a loaded playlist first. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name.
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
 * Loads, expands and saves playlists on a background thread and reports the results through local broadcasts.
 */
public class Radio116747_PlaylistManager extends IntentService {
    
    // Action prefix:
    protected static final String ACTION_PREFIX = "com.CaldeTec.Hits.Radio116747.PlaylistManager.";

    // Local broadcast action prefix:
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Actions:
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions:
    // For use with LocalBroadcaster.
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extra keys:
    public static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Shared preferences file that holds the current status.
     */
    public static final String SP_NAME = "com.CaldeTec.Hits.Radio116747.PlaylistManager";
    // Status keys:
    public static final String SPK_STATUS = "STATUS";

    /**
     * Shared by every instance and by outside callers through setCurrentPlaylist and
     * getCurrentPlaylist; it stays null until a load succeeds or a caller sets it, and an expand
     * started while it is null ends with ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; its
     * value is also what broadcastError and the not-loaded broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the most recent loader and expander so onStartCommand and onDestroy can cancel them
     * from the main thread while the worker thread uses them; saves also replace the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a cancel intent and never cleared, so for the rest of this instance's life every
     * queued load and expand ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcaster broadcaster;
    
    public Radio116747_PlaylistManager() {
        super("Radio116747_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent for this service; without the age extra, onHandleIntent would fall
     * back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio116747_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a playlist of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from writePreference as
     * enum names, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if(sp != null && sp.contains(SPK_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(SPK_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they report the last
     * status written even when no service instance exists; EXPANDING counts as both loading and
     * saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus sts = readStatus(context);
        return (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus sts = readStatus(context);
        return (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus sts = readStatus(context);
        return (sts == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
        // The loader is cancelled only when status is not SAVING, so a running save is left to
        // finish; a pending or running expander is cancelled in any case.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one after another, so a cancel handled in
        // onHandleIntent would only run after the job it should stop; it is acted on here instead,
        // then still queued by the super call and ignored there.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails before any loader is made; a null name is left
                // out of the error broadcast.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist pl = loadPlaylist(filename, maxAgeMS);
                // Any cancellation turns the outcome into CANCELLED_LOADING even if a playlist was
                // read; the expander field is not cleared after an expand, so its state from an
                // earlier request also counts here.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (pl != null) {
                        if (pl != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = pl;
                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(bIntent);
                        }
                    } else {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING. It is FRESH if read returned null.
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                Playlist pl;
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist so the whole expand works on the same
                // source even if setCurrentPlaylist runs meanwhile.
                final Playlist source = currentPlaylist;
                String plId = null;
                if(source != null) { 
                    plId = source.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Missing extras read as 0, which names no resource, so getStringArray below would
                // throw; callers supply all four ids.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null name still sets save, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, source.id);
                   return;
                } else if (source != null) {
                    Resources res = this.getResources();
                    if(res != null) {
                        // The expander is stored in its field before expand runs so a cancel from
                        // the main thread can reach it midway.
                        expander = new Playlist.PlaylistExpander(source.id, source.folder);
                        if(expander != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);
                            pl = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            pl = null;
                        }
                    } else {
                        pl = null;
                    }
                } else {
                    pl = null;
                }
                // Checked after expand returns, so a playlist finished after a cancel is dropped
                // and currentPlaylist keeps the source.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                    return;
                }
                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, and runs before currentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                    // The save runs after the expanded broadcast, so status moves EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING.
                    if(save) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist or an empty filename ends in
                // ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * commit writes synchronously, so once setStatus returns, readStatus in other components sees
     * the new value; this runs on the worker thread for every status change.
     */
    private void writePreference(final String key, final PlaylistStatus value) {
        SharedPreferences sp = this.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writePreference(SPK_STATUS, status);
    }
    
    /**
     * Returns a playlist only when the file opens and is fresh enough; otherwise null with status
     * STALE, ERROR_LOADING or NOT_FOUND, or still LOADING if the loader was cancelled while
     * opening.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) { 
            try {
                final long currentTS = System.currentTimeMillis();
                loader.open(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long plAgeMS = currentTS - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped 25 hours
                    // earlier has age 90,000,000 and is STALE; a stamp later than the current time
                    // gives a negative age and is STALE too. A max age of 0 skips this test.
                    if(maxAgeMS > 0 && (plAgeMS < 0 || plAgeMS > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the result before onHandleIntent stores it or
                        // checks for cancellation, so it is told even of a load later reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the load loader, and while status is SAVING onDestroy does
            // not cancel it; a cancel intent still marks it cancelled.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bIntent);
    }

    /**
     * The status extra is always included; filename and playlist id only when non-null, so
     * receivers must handle their absence.
     */
    private void broadcastError(final String filename, final String plId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(plId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        broadcaster.sendBroadcast(bIntent);
    }
    
}
