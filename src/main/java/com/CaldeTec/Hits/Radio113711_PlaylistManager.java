/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in the volatile field
 * and in private SharedPreferences, so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. Each outcome is announced with a local broadcast
 * carrying the status name, file name or playlist id. A loaded or expanded playlist becomes the
 * static currentPlaylist, so EXPAND and SAVE need one placed there first by a load, an expansion
 * or setCurrentPlaylist. A cancel intent is caught in onStartCommand on the main thread and flags
 * the running loader or expander.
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

public class Radio113711_PlaylistManager extends IntentService
{
    private static final String TAG = "Radio113711_PlaylistManager";
    /**
     * Only returned by getActionPrefix; the action strings below begin with the same text but are
     * written out in full, so changing this does not change them.
     */
    private static final String ACTION_PREFIX = "com.CaldeTec.Hits.Radio113711.PlaylistManager.";
    /**
     * Receivers listen for these actions; ERROR and NOT_LOADED carry EXTRA_STATUS, so a listener
     * can tell a cancellation, missing file or stale file from a failure.
     */
    public static final String ERROR_BROADCAST = "com.CaldeTec.Hits.Radio113711.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST = "com.CaldeTec.Hits.Radio113711.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.CaldeTec.Hits.Radio113711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.CaldeTec.Hits.Radio113711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.CaldeTec.Hits.Radio113711.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Of these, LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL acts in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.CaldeTec.Hits.Radio113711.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.CaldeTec.Hits.Radio113711.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.CaldeTec.Hits.Radio113711.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.CaldeTec.Hits.Radio113711.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * constants rather than build keys from the action prefix.
     */
    private static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID"; 
    private static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Public so receivers can read the status name, which PlaylistStatus.valueOf turns back into
     * the enum.
     */
    public static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent from the intent it defaults to 86400000 ms (24 hours); zero or less turns off
     * the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Private preferences file holding the status under PREF_STATUS, so the static readers can see
     * it through any ContextWrapper of the app.
     */
    private static final String PREFS = "com.CaldeTec.Hits.Radio113711.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so it outlives the service instance; set by the loaded and expanded broadcasts and by
     * setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcaster broadcaster;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that a cancel arriving on the main thread can reach the load, save or
     * expansion running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; once set it stays set for this service instance.
     */
    private volatile boolean cancelled;

    public Radio113711_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method sends through it.
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load or expansion still pending or running is marked cancelled here; during SAVING the
        // loader field holds the save's loader, which is why that check is skipped.
        if(    (status!=PlaylistStatus.SAVING)  // disable playlist cancellation while SAVING
            && (loader!=null)
            && (loader.isPending() || loader.isRunning())    )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // can be cancelled
        }
        if(  (expander != null)
           && (expander.isPending() || expander.isRunning())    )
        {
            expander.cancel(); // can be cancelled
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits for earlier intents, so a cancel can reach the work already in progress.
        if ( (intent != null)
           && ACTION_CANCEL.equals(intent.getAction())    )
        {
            cancelled = true;
            if (loader!=null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander!=null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent pass 0 here, so only other senders get the
                // one-day default.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename!=null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING through the error broadcast even when a playlist
                    // was read.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist!=null)
                    {
                        // This also makes the playlist the static currentPlaylist.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // Null means the file was missing, unreadable or stale, or the loader was
                        // cancelled or failed. The status sent with it gives the reason.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Relies on the static 'currentPlaylist' rather than loading the playlist here.
                Playlist currentPlaylist = Radio113711_PlaylistManager.currentPlaylist;
                if (currentPlaylist!=null)
                {
                    // Kept in a local so the error broadcasts below can name the playlist.
                    String currentPlaylistId = currentPlaylist.id;

                    // get parameters
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off: a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;

                    // Checked before any work, so a cancel that arrived earlier skips the
                    // expansion.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (currentPlaylist!=null)
                    {
                        final Resources resources = getResources();
                        if (resources!=null)
                        {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.folder);
                            if (expander!=null)
                            {
                                // The four arrays are read and passed to expand in this order, and
                                // build turns the result into the new Playlist.
                                final String[] playlistFiles = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander.expand(
                                    playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }

                    // A cancel during expansion takes precedence over a built playlist, which is
                    // then discarded.
                    if (expander!=null && expander.isCancelled()) // cancelled
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist!=null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; the static is replaced by the expanded
                        // one only in broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist!=null)
                        {
                            broadcastPlaylistExpanded(playlist);
                        }
                        // What gets saved is the expanded playlist, and the static has already
                        // been replaced by the broadcast above.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // SAVE uses the static currentPlaylist; savePlaylist reports ERROR_SAVING if it is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {} // handled in onStartCommand
        }
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Reads the stored status, so it works from any component even after this service is gone;
     * UNKNOWN when no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Opens the file through a new PlaylistLoader kept in the field for cancellation, and reads it
     * only when the loader is neither cancelled nor failed and its timestamp is recent enough.
     * Records FRESH, STALE, ERROR_LOADING or NOT_FOUND, and returns a playlist only on the FRESH
     * path.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader!=null)
        {
            try
            {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, file);
                // A cancelled load returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (   (!loader.isCancelled())
                    && (!loader.isFailed())   )
                {
                    // Example: with maxAgeMilliseconds 86400000, a file stamped 3600000 ms ago is
                    // FRESH and one stamped 90000000 ms ago is STALE; a timestamp later than now
                    // gives a negative age, also STALE unless the limit is zero or less.
                    final long ageMilliseconds = (now-loader.timestamp);
                    if (maxAgeMilliseconds<=0
                       || (ageMilliseconds>=0 && ageMilliseconds<=maxAgeMilliseconds)   )
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it and reports SAVED with the saved
     * broadcast. Reports ERROR_SAVING with the error broadcast when the playlist or file is
     * missing or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String file)
    {
        if (   (playlist!=null)
            && (file!=null)
            && (!"".equals(file))   )
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy's SAVING check is what keeps the save
            // from being marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null)
            {
                return;
            }
            try
            {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(file);
                // Returning here skips the error report below, which every other path reaches.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Lets other code in the package supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

     /**
      * Stores the enum name; commit writes synchronously, so a readStatus call made after
      * setStatus returns sees the new value.
      */
     private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs!=null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field used by the broadcasts and the stored
     * copy read by readStatus agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the max age to 0, which turns off the freshness check, so such a load accepts a file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113711_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * The static currentPlaylist is updated before sending, so a receiver that calls
     * getCurrentPlaylist sees the loaded playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Replaces the static currentPlaylist with the expanded playlist before announcing it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is always included, but filename and id are added only when non-null, so
     * receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
