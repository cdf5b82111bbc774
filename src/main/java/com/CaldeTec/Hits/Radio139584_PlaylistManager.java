/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND builds a full playlist from string-array resources, and SAVE writes the
 * current playlist. Every step records its status through setStatus, both in a volatile field and
 * in private SharedPreferences, so the static status queries can check progress from any context.
 * Outcomes go out as local broadcasts. The loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE read, so something must fill it first. CANCEL is handled on the main thread
 * in onStartCommand by flagging the loader and expander the worker is using.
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

public class Radio139584_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is this prefix followed by action.X or broadcast.X, so
     * senders and receivers must build names the same way.
     */
    public static String getActionPrefix()
    {
        return "com.CaldeTec.Hits.Radio139584.PlaylistManager.";
    }

    /**
     * Name of the preferences file that holds the persisted status under the key STATUS.
     */
    private static final String CONFIG_NAME = "com.CaldeTec.Hits.Radio139584.PlaylistManager";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    private LocalBroadcaster broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance and is shared with the package through
     * setLoadedPlaylist and getLoadedPlaylist; here only a successful load or expansion replaces
     * it.
     */
    private static Playlist loadedPlaylist;

    public Radio139584_PlaylistManager()
    {
        super("Radio139584_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String fileName)
    {
        // Explicit intent for this class with no data URI, so the LOAD action reaches
        // onHandleIntent of this service.
        Intent result = new Intent
            (getActionPrefix() + "action.LOAD", null, context, Radio139584_PlaylistManager.class);
        result.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 disables the age check.
        result.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return result;
    }

    /**
     * Returns a playlist only if the open was neither cancelled nor failed and the file is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, also for a
     * failed open without an exception. A cancelled one leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist result = null;
        // Kept in the field so a CANCEL in onStartCommand can mark it cancelled while open runs.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        boolean errorOccurred = false;
        if(loader != null)
        {
            try
            {
                long startTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long fileAgeMillis = startTime - loader.timestamp;
                    // A limit of zero or less skips the check; otherwise a file timestamped in the
                    // future or older than the limit is STALE. Example: limit 86,400,000, start
                    // 1,000,000,000, timestamp 999,000,000 gives age 1,000,000, so the playlist is
                    // read.
                    if (!(maxAgeMillis > 0) || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
                    {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }                    
                }
                else if(loader.isFailed())
                    errorOccurred = true;
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it must be caught first to keep
                // the NOT_FOUND status.
                errorOccurred = true;
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                errorOccurred = true;
                e.printStackTrace();
            }
        }
        if(errorOccurred)
            setStatus(errorStatus);
        return result;
    }

    /**
     * Writes the playlist to fileName and reports SAVED with a PLAYLIST_SAVED broadcast; a null
     * playlist, a null or empty name, or an IOException each end in ERROR_SAVING with an error
     * broadcast carrying the name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Starts as true so invalid input and an IOException both fall through to the error report
        // below.
        boolean errorOccurred = true;
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
                try
                {
                    loader.save(this, fileName);
                    errorOccurred = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
        }
        if(errorOccurred)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction
            (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status as the reason, so callers must call setStatus with the error status
     * first; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction
            (getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Stays UNKNOWN when the preferences have no STATUS entry, as before this service has ever
        // set a status.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf
                (prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * commit writes synchronously, so the status is stored before the worker's next step runs and
     * readStatus in another context sees it.
     */
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs =
            getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        if(prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null)
            return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Each change goes to the volatile field, which broadcasts in this instance read, and to the
     * preferences, which the static queries read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /* package */ static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /* package */ static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /* package */ static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so CANCEL takes effect while the worker is still
        // busy with an earlier intent instead of waiting in the queue.
        if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left untouched so a save in progress is not
        // flagged cancelled; otherwise a pending or running loader is marked CANCELLED.
        if(status != PlaylistStatus.SAVING && loader != null)
        {
            if(loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if((getActionPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent sets 0 to
            // turn the check off.
            long maxAgeMillis =
                intent.getLongExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if(fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            else
            {
                Playlist result = loadPlaylist(fileName, maxAgeMillis);
                // A cancel from any source wins over a result, so a playlist read just before
                // cancelling is neither stored in loadedPlaylist nor announced.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if(result != null)
                {
                    if(result != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction
                            (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist see
                        // the new playlist.
                        loadedPlaylist = result;
                        intent1.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", fileName);
                        intent1.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                }
                else
                {
                    Intent intent1 = new Intent();
                    intent1.setAction
                        (getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    intent1.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(intent1);
                }
            }
        }
        else if((getActionPrefix() + "action.EXPAND").equals(action))
        {
            // EXPANDING is persisted before any check so the static queries report it at once.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist result = null;
            Playlist playlist = loadedPlaylist;
            if(playlist != null)
            {
                String playlistId = playlist.id;
                // All four ids must name string-array resources; for the default 0, getStringArray
                // throws Resources.NotFoundException.
                int streamUrlsId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", 0);
                int stationNamesId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", 0);
                int taglinesId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackExtraId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // Saving is only considered with a non-empty name; a null name passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                if(!"".equals(fileName))
                    save = intent.getBooleanExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // When cancelled, nothing is expanded and the error is reported once.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The constructor takes the id and the folder. Shuffle and repeat are
                        // set again by the activity once the playlist is expanded.
                        expander = new Playlist.PlaylistExpander
                            (playlist.id, playlist.folder);
                        if(expander != null)
                        {
                            String[] streamUrls = resources.getStringArray(streamUrlsId);
                            String[] stationNames = resources.getStringArray(stationNamesId);
                            String[] taglines = resources.getStringArray(taglinesId);
                            String[] trackExtra = resources.getStringArray(trackExtraId);
                            // Calling build on what expand returns yields the new playlist.
                            result = expander.expand(streamUrls, stationNames, taglines, trackExtra).build();
                        }
                    }
                }
                // A CANCEL arriving during expand is detected here through the expander, not
                // through the cancelled flag.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(result != null)
                {
                    // EXPANDED is set before any save, which then moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if(result != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction
                            (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist so a later SAVE writes the expanded one.
                        loadedPlaylist = result;
                        intent1.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                    if(save)
                        savePlaylist(result, fileName);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // With no loaded playlist there is nothing to expand, so neither a file name nor
                // an id is reported.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if((getActionPrefix() + "action.SAVE").equals(action))
        {
            // Saves whatever loadedPlaylist holds; if nothing was loaded or expanded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist
                (loadedPlaylist, intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME"));
        }
        else if((getActionPrefix() + "action.CANCEL").equals(action))
            ;
    }
}
