/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast whose action starts with getPackagePrefix(). Every step goes
 * through setStatus, which stores the status field and commits its name under STATUS in
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. The static currentPlaylist is the hand-off point: the loaded and expanded broadcasts
 * store their result there, and expand and save read from it. CANCEL is acted on in onStartCommand
 * by setting volatile flags that the worker checks after loading or expanding.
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

public class Shoutcastradio_1579046530_0139181201_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance; it is set through setCurrentPlaylist and by the
     * loaded and expanded broadcast helpers.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcaster broadcaster;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The same field serves loading and saving; each loadPlaylist or savePlaylist call replaces
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The in-memory copy of the persisted status; its name is sent with the not-loaded and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1579046530_0139181201_PlaylistManager() {

        super("Shoutcastradio_1579046530_0139181201_PlaylistManager");
    }

    /**
     * Prefix shared by the incoming actions (action.LOAD, EXPAND, SAVE, CANCEL) and by the
     * outgoing broadcast actions.
     */
    public static String getPackagePrefix() {

        return "com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * > 0, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Shoutcastradio_1579046530_0139181201_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when STATUS was never written; valueOf throws IllegalArgumentException if
     * the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {

        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can finish by
     * saving its result.
     */
    static boolean isLoading(ContextWrapper wrapper) {

        PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {

        PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so shutting down does not mark a save as
        // cancelled; otherwise a pending or running loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents are handled one at a time on the worker thread; an action that matches none of
        // the four is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if ((getPackagePrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, and the broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation noticed after the load overrides the result: nothing is reported as
                // loaded and CANCELLED_LOADING is broadcast.
                boolean mustCancel = cancelled;

                if (loader != null && loader.isCancelled())
                    mustCancel = true;

                if (expander != null && expander.isCancelled())
                    mustCancel = true;

                if (mustCancel) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On null, the not-loaded broadcast carries whatever status loadPlaylist left,
                // such as STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
                else
                    broadcastPlaylistNotLoaded(filename);

                return;
            }

            if ((getPackagePrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId;
                // Read into a local once, so a later setCurrentPlaylist cannot change the source
                // partway through.
                Playlist source = currentPlaylist;

                if (source != null) {

                    playlistId = source.id;

                    // A missing extra leaves 0, which is not a valid resource id, so callers must
                    // supply all four arrays for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String savedPlaylistFilename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");

                    // True only when the flag is set and the filename is not empty; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(savedPlaylistFilename) && intent.getBooleanExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any work starts, so a CANCEL received earlier skips the
                    // expansion.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(source.id, source.folder);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The four resource arrays are handed to the expander together,
                                // and build() yields the expanded Playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion discards its result even when build() returned
                    // one.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }

                    // Order on success: EXPANDED is stored, AudioService is told, the broadcast
                    // sets currentPlaylist, then an optional save moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveExpandedPlaylist)
                            savePlaylist(playlist, savedPlaylistFilename);
                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {

                    // No current playlist to expand, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if ((getPackagePrefix() + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds now; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

                return;
            }

            if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, which lets
            // CANCEL reach work already running on the worker thread.
            if ((getPackagePrefix() + "action.CANCEL").equals(action)) {

                // Nothing shown clears this flag, so later intents handled by this same instance
                // also see it set.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // super.onStartCommand still runs afterwards and queues the CANCEL intent, which
                // onHandleIntent then ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only after a successful read; every other path returns null and leaves
     * STALE, ERROR_LOADING, NOT_FOUND or the caller's status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {

                // Taken before open(), so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                // On cancel the status stays as the caller set it, a read error sets
                // ERROR_LOADING, and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Example with maxAge 86400000: a timestamp 25 hours old gives 90000000 >
                    // maxAge, so STALE. A timestamp in the future gives a negative age, which is
                    // also STALE.
                    long loaderAge = now - loader.timestamp;
                    if (maxAge > 0L && (loaderAge < 0L || loaderAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    // FRESH is set and AudioService is told before the caller checks for
                    // cancellation.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; in the
                // other order this clause could never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every path that does not reach SAVED ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist source, String saveAsFileName) {

        if (source != null && saveAsFileName != null && !"".equals(saveAsFileName)) {

            setStatus(PlaylistStatus.SAVING);

            // A loader wrapping the source replaces the current one, so onDestroy and CANCEL now
            // act on the saver.
            loader = new Playlist.PlaylistLoader(source);
            if (loader != null) {
                try {

                    loader.save(this, saveAsFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveAsFileName);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAsFileName, null);
    }

    /**
     * Sending this also makes the playlist the static currentPlaylist, so receivers calling
     * getCurrentPlaylist see the new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {

            Intent intent = new Intent();
            intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {

            Intent intent = new Intent();
            intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when not null, so receivers must allow
     * for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as setStatus returns.
     */
    private void saveStatus(String tag, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }
}
