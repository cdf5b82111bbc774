/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents that onHandleIntent dispatches one at a time. Each stage records
 * progress through setStatus, which keeps the status in a field and also writes it to private
 * shared preferences, so the static helpers such as isLoading can read it from any ContextWrapper.
 * Results leave as local broadcasts. A successful load or expansion is kept in the static
 * currentPlaylist, which EXPAND expands and SAVE writes out, so those two actions need an earlier
 * LOAD or a call to setCurrentPlaylist. CANCEL is acted on in onStartCommand, on the calling
 * thread, by flagging the loader and expander that the worker checks.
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

public class Radio241957_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance within the process; it is replaced only after a
     * successful, uncancelled LOAD or a successful EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy reach into the loader and expander to cancel
     * them while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcaster broadcaster;

    /**
     * Mirrors the last setStatus call; the ERROR and PLAYLIST_NOT_LOADED broadcasts send its name
     * so receivers can tell which stage ended the work.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio241957_PlaylistManager() {
        super("Radio241957_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as accepting a
     * saved playlist of any age; without that extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent createIntent = new Intent("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.LOAD", null, context, Radio241957_PlaylistManager.class);
        createIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
        createIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return createIntent;
    }

    /**
     * Opens the file through a PlaylistLoader and reads the playlist only when its saved timestamp
     * is young enough, returning null otherwise. Failure sets STALE, NOT_FOUND or ERROR_LOADING.
     * If the loader ends up cancelled, no status is set, so LOADING from the caller remains until
     * onHandleIntent replaces it with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so the age is measured from when loading
                // started rather than after the open call returns.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example with the one-day default of 86,400,000 ms: a timestamp two hours old
                    // gives 7,200,000 and is read; one 25 hours old gives 90,000,000 and is STALE.
                    // A timestamp later than now gives a negative age and is also STALE unless the
                    // max age is 0 or less.
                    final long ageMillis = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it receives the playlist even when the LOAD is then
                        // reported as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught ahead of the general IOException, which it extends, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Both the action strings and the broadcast strings used here begin with this prefix; the
     * extra keys use a different prefix without the Radio241957 part.
     */
    public static String getActionPrefix() {
        return "com.CaldeTec.Hits.Radio241957.PlaylistManager.";
    }

    /**
     * Reads the status persisted by writeStatus, returning UNKNOWN when none has been stored.
     * Because valueOf throws IllegalArgumentException for an unknown name, the stored string must
     * be a PlaylistStatus constant name, which is what writeStatus stores.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.CaldeTec.Hits.Radio241957.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE acts on, without going
     * through LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an ERROR broadcast.
     * Otherwise the status goes to SAVING and the playlist is written through a new loader, then
     * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING when an IOException occurs. This
     * loader replaces playlistLoader, and onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name, so the status must be set before the call, as each caller in
     * this class does. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus from another component right afterwards sees
     * the new value.
     */
    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.CaldeTec.Hits.Radio241957.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step: the field feeds broadcasts, and the stored
     * copy feeds the static is* helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service has
     * stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here; SAVED does not.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods depend on this; the service lifecycle runs onCreate before any
        // intent reaches onHandleIntent.
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight load is cancelled when the service is destroyed, but the loader is left
        // running while the status is SAVING so that a save already under way is not cut off.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the single IntentService worker thread, so queued intents are processed one after
     * another and never overlap.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
                // Falls back to one day, 1,000 × 60 × 60 × 24 = 86,400,000 ms, when the extra is
                // absent; createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 1_000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation can come from the flag, from the loader, or from an expander left
                // over from an earlier EXPAND; any one of them turns this LOAD into
                // CANCELLED_LOADING, even when a playlist was read.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null playlist without cancellation ends here; the status carried is
                        // the one loadPlaylist set, typically STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on whatever currentPlaylist holds, so it fails with ERROR_EXPANDING
                // when no playlist has been loaded or set.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                final String folder = playlist.folder;
                final int filesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
                // Saving follows only when the extra is true and the filename is not empty; a
                // missing filename still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // The flag is checked once before expansion starts; a cancel that arrives during
                // expansion is seen through the expander instead.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    expandedPlaylist = null;
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistId, folder);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The four arrays are handed to expand together in files, titles,
                            // descriptions, track types order.
                            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
                // Expander cancellation is checked first, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if it still produced a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast goes out and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on the same worker thread after the EXPANDED broadcast, moving
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.SAVE".equals(action)) {
                // Writes out currentPlaylist; savePlaylist sets SAVING again, or ERROR_SAVING when
                // there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can flag work that the worker
     * is already running, rather than waiting in line behind it. The CANCEL intent is still passed
     * on to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
