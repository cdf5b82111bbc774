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
 * IntentService that loads, expands and saves the cached playlist on its worker thread, one
 * request at a time, and reports each outcome by local broadcast. Every status is also persisted,
 * so the static is* helpers can read it from other components.
 */
public class Radio113721_PlaylistManager extends IntentService
{
    /*
     * Application's wide distinguishing action prefix.
     */
    private static final String APP_PREFIX =
        "com.CaldeTec.Hits.";
    /*
     * Prefix for any action suitable to notify listeners about activities
     * performed by this service.
     */
    private static final String BROADCAST_PREFIX = 
        getActionPrefix() + "broadcast.";
    /*
     * Prefix for any action suitable as command to this service.
     */
    private static final String ACTION_PREFIX =
        getActionPrefix() + "action.";
    /*
     * Used by listeners to be notified when a playlist is loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /*
     * Used by listeners to be notified when a loading request has been
     * refused.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /*
     * Used by listeners to be notified when a playlist is expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /*
     * Used by listeners to be notified when loading, expanding or saving
     * fails or is cancelled.
     */
    private static final String ACTION_ERROR =
        BROADCAST_PREFIX + "ERROR";
    /*
     * Used by listeners to be notified when the playlist is saved.
     */
    private static final String ACTION_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /*
     * Used by listeners to rquest a playlist to be loaded.
     */
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "LOAD";
    /*
     * Used by listeners to request a playlist to be expanded.
     */
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "EXPAND";
    /*
     * Used by listeners to rquest a playlist to be saved.
     */
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "SAVE";
    /*
     * Used by listeners to request any running work to be cancelled.
     */
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "CANCEL";
    /*
     * Extra associated with ACTION_LOAD defining the name of the file
     * where the playlist is stored.
     */
    private static final String EXTRA_FILENAME =
        APP_PREFIX + "PlaylistManager.extra.FILENAME";
    /*
     * Extra associated with ACTION_LOAD defining the expiration interval in
     * milliseconds where an old copy of a playlist is considered still good
     * enough to be used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /*
     * Extra carried by broadcasts defining a playlist's unique identifier.
     */
    private static final String EXTRA_PLAYLIST_ID =
        APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /*
     * Extra carried by broadcasts defining the current processing status.
     */
    private static final String EXTRA_STATUS =
        APP_PREFIX + "PlaylistManager.extra.STATUS";
    /*
     * Extras associated with ACTION_EXPAND defining the resource ids of
     * the string arrays used to expand the playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
        APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /*
     * Extra associated with ACTION_EXPAND telling whether the expanded
     * playlist has to be saved afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/*
     * Key used to access the playlist manager's shared preferences.
     */
    private static final String PREFS_NAME = 
        "com.CaldeTec.Hits.Radio113721.PlaylistManager"; 
	/*
     * Key used to access the current playlist's state in shared preferences.
     */
    private static final String STATUS_KEY = "STATUS";
	/*
     * Handle to currently cached playlist.
     */
    private static Playlist currentPlaylist = null;
    /*
     * Holds the last status of playlist processing.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /*
     * Playlist's loader utility.
     */
    private volatile Playlist.PlaylistLoader loader;
    /*
     * Playlist's expander utility.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Used to send local broadcasts to listeners.
     */	
    private LocalBroadcaster broadcaster;
    /*
     * Set by onStartCommand on a cancel request so that onHandleIntent
     * can notice it.
     */
    private volatile boolean cancelled = false;

    /**
     * The name is handed to IntentService for its worker thread.
     */
    public Radio113721_PlaylistManager(){
        super("Radio113721_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request with a max age of 0, which turns the age check in loadPlaylist off, so
     * any existing copy is accepted.
     */
    static Intent createLoadIntent (Context context, 
            String targetFilename) {
        // This literal must stay equal to ACTION_LOAD (getActionPrefix() + "action.LOAD"), or
        // onHandleIntent matches no branch and ignores the request.
        Intent result = new Intent(
                "com.CaldeTec.Hits.Radio113721.PlaylistManager.action.LOAD",
                null, context, Radio113721_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, targetFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return result;
    }
    
    /**
     * Returns null when open was cancelled or failed, the copy is stale, the file is missing or
     * reading throws. After a cancelled open no status is set, so the caller's LOADING stays; a
     * failed open sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Check if external resource may be expired. 
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed() )
                    return result;
                // Example: maxAgeMillis 86,400,000 (one day) and a copy 90,000,000 ms old gives
                // STALE. A negative age, from a timestamp in the future, is STALE too;
                // maxAgeMillis <= 0 skips the check.
                long lastUpdateAge = currentTimeMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (lastUpdateAge < 0 || lastUpdateAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result  = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // can receive a playlist whose load is then reported as cancelled.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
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
     * The static prefixes call this during class initialisation, so changing it renames every
     * broadcast and command action.
     */
    public static String getActionPrefix ()
    {
        return "com.CaldeTec.Hits.Radio113721.PlaylistManager.";
    }
    
    /**
     * Reads the last persisted status, so it reflects the latest run even after the service has
     * stopped. UNKNOWN when nothing was stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result =	PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE // Visible by this application only.
        );
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String persistedValue =  prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(persistedValue);
            }
        }
        return result;
    }
    
    static void setCurrentPlaylist (Playlist playlist) {
        Radio113721_PlaylistManager.currentPlaylist = playlist;
    }    
    
    /**
     * Null or empty arguments report ERROR_SAVING without writing anything. Every outcome
     * broadcasts: SAVED with the file name, or ERROR.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || ("").equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field so that onDestroy and a cancel request act on this
        // write.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this,filename);
            setStatus (PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent sender = new Intent();
        sender.setAction(ACTION_PLAYLIST_SAVED);
        sender.addCategory(Intent.CATEGORY_DEFAULT);
        sender.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(sender);
    }
    
    /**
     * The current status name is attached so listeners can tell which step failed or was
     * cancelled; null arguments are left out of the intent.
     */
    private void broadcastError (String filename, String playlistId) {
        // Notify listeners by means of local broadcast.
        Intent sender = new Intent();
        sender.setAction(ACTION_ERROR);
        sender.addCategory(Intent.CATEGORY_DEFAULT);
        sender.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sender.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sender.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(sender);
    }


    private void saveStatusPref (String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE // Visible by this application only.
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    /**
     * Each change is kept in memory for broadcasts and onDestroy, and persisted for readStatus.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return Radio113721_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding (ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING 
               || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING 
               || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Get handle to LocalBroadcaster utility.
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop any expanding in progress as soon as possible.
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time. CANCEL intents reach here as well but match
     * no branch.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and wins over a loaded playlist, which is
                // then neither cached nor broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent sender = new Intent();
                        sender.setAction(ACTION_PLAYLIST_LOADED);
                        sender.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is set before the broadcast goes out, so listeners calling
                        // getCurrentPlaylist get the new playlist.
                        Radio113721_PlaylistManager.setCurrentPlaylist(playlist);
                        sender.putExtra(EXTRA_FILENAME, filename);
                        sender.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(sender);
                    }

                } else {
                    Intent sender = new Intent();
                    sender.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    sender.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells listeners why nothing loaded, e.g. NOT_FOUND or STALE.
                    sender.putExtra(EXTRA_STATUS, status.name());
                    sender.putExtra(EXTRA_FILENAME, filename);
                     broadcaster.sendBroadcast(sender);
                }                
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist defaultPlaylist 
                    = Radio113721_PlaylistManager.getCurrentPlaylist();
                // Expansion builds on the cached playlist; without one it ends in ERROR_EXPANDING
                // with no id.
                if (defaultPlaylist != null) {
                    String playlistId = defaultPlaylist.id;
                    // Each id defaults to 0, which is never a valid resource id, so getStringArray
                    // throws Resources.NotFoundException if an extra is left out.
                    int remoteFilesArrayResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int remoteTitlesArrayResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int remoteDescriptionsArrayResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int remoteTypesArrayResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off; a null name does not, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!("").equals(filename))
                         && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                             false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,defaultPlaylist.id); 
                        return;
                    }
                    else if (defaultPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    defaultPlaylist.id, 
                                    defaultPlaylist.folder);
                            if (expander != null) {
                                String[] urls = res.getStringArray(
                                    remoteFilesArrayResId);
                                String[] titles = res.getStringArray(
                                    remoteTitlesArrayResId);
                                String[] descriptions = res.getStringArray(
                                    remoteDescriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(
                                    remoteTypesArrayResId);



                                playlist = expander.expand(
                                    urls, titles, descriptions, trackTypes)
                                    .build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                    // A cancel that reached the expander wins over a built playlist, which is then
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);  
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent sender = new Intent();
                            sender.setAction(ACTION_PLAYLIST_EXPANDED);
                            sender.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio113721_PlaylistManager.setCurrentPlaylist(playlist);
                            sender.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(sender);
                        }
                        // Saving runs on this thread after the EXPANDED broadcast, so listeners
                        // get that before SAVED or ERROR.
                        if (saveAfterExpanding)
                           savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId); 
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null); 
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is cached; with none cached, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Radio113721_PlaylistManager.getCurrentPlaylist(), 
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    
    /**
     * Runs on the main thread, so a cancel reaches the loader and expander while onHandleIntent is
     * still busy; hence the volatile fields. cancelled stays set for the rest of this instance.
     */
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
                this.stopSelf();
            }
        }
        // The superclass queues every intent, the cancel one included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
	}
}
