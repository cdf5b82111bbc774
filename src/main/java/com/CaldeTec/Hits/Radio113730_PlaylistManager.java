/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time.
 * Progress is a PlaylistStatus kept in a field and mirrored to private SharedPreferences, so other
 * code can poll it through readStatus and the is* helpers. Requests are intents whose action is
 * the prefix plus LOAD, EXPAND, SAVE or CANCEL, and results go out as local broadcasts named with
 * the same prefix. The static currentPlaylist links the steps: a load stores it, an expand reads
 * it and replaces it, and a save writes it, so EXPAND and SAVE need an earlier load or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, so it can reach work
 * running on the worker thread.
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

public class Radio113730_PlaylistManager extends IntentService {
    public Radio113730_PlaylistManager() {
        super("Radio113730_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service, with an action that onHandleIntent matches
     * against the same prefix.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio113730_PlaylistManager.class);

        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0); // Force load (ignore age)

        return i;
    }
    
    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * data is fresh enough; otherwise returns null. A cancelled load leaves the status unchanged
     * here; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
    	// The loader is kept in the field so a CANCEL in onStartCommand, or onDestroy, can mark it
    	// cancelled while open runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before open, so age is measured from when the load began.
    			long now = System.currentTimeMillis();
    			
    			loader.open(this, filename);
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				long timeSinceLoad = now - loader.timestamp; 
	    			// A maxAge of zero or less accepts any timestamp. Otherwise the file is fresh
	    			// only if its timestamp is not in the future and is at most maxAge old; with
	    			// the default 86400000 ms, a file stamped 90000000 ms ago is STALE and nothing
	    			// is read.
	    			if (maxAge <= 0 || (timeSinceLoad >= 0 && timeSinceLoad <= maxAge)) {
		    			playlist = loader.readPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);

		    			// AudioService receives the playlist before onHandleIntent sends
		    			// PLAYLIST_LOADED.
		    			AudioService.onPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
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

    	return playlist;
    }
    // Returns the action name prefix (up to and including the final dot)
    public static String getActionPrefix() {
        return "com.CaldeTec.Hits.Radio113730.PlaylistManager.";
    }


    /**
     * Returns the status last written by setStatus, or UNKNOWN when nothing is stored yet; valueOf
     * throws IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.CaldeTec.Hits.Radio113730.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
	        if (preferences.contains("STATUS")) {
	        	String exportedName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        	status = PlaylistStatus.valueOf(exportedName);
	        }
        }
        return status;
    }
    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    /**
     * Static, so it survives the service instances that IntentService creates and destroys between
     * bursts of requests.
     */
    private static Playlist currentPlaylist = null;
    
    
    /**
     * Null playlist, null filename or empty filename fails at once with ERROR_SAVING. Otherwise
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * ERROR broadcast if the save throws IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if (p == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
		// Stored in the field like a load's loader, but onDestroy skips cancelling it while status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(p);
    	if (loader == null)
    		return;
    	
    	try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
    }
    /**
     * Sends the current status field, so callers set the error status first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistIdentifier) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
		if (playlistIdentifier != null) broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows.
     */
    private void writeStatusPreference(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.CaldeTec.Hits.Radio113730.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	editor.putString(name, value.name());
	            editor.commit();
            }
        }
    }
    
    /**
     * Keeps the field, read by broadcasts, and the stored preference, read by readStatus, in step.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
    	writeStatusPreference("STATUS", value);
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    // Returns true if a playlist is being expanded.
    static boolean isExpanding(ContextWrapper context) {
    	boolean found = false;
    	
    	PlaylistStatus status = readStatus(context);
    	found = (status == PlaylistStatus.EXPANDING);

    	return found;
    }
    /**
     * These checks read the stored status rather than an instance field, so they work from static
     * code with only a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	boolean found = false;
    	
    	PlaylistStatus status = readStatus(context);
    	found = (status == PlaylistStatus.LOADING ||
    	         status == PlaylistStatus.EXPANDING);
    	
    	return found;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	boolean found = false;
    	
    	PlaylistStatus status = readStatus(context);
    	found = (status == PlaylistStatus.SAVING ||
    	         status == PlaylistStatus.EXPANDING);
    	
    	return found;
    }

    
    /**
     * The status of this instance; broadcastError and PLAYLIST_NOT_LOADED send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcaster broadcaster;
    /**
     * Set only by CANCEL and never reset, so every later request handled by this instance is
     * treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the request in progress, kept so the main thread can cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    @Override
    public void onCreate() {
        super.onCreate();

        // Get the broadcaster
        broadcaster = LocalBroadcaster.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel; a running save is left to finish.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning())
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	// The expander is cancelled whatever the status.
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning())
    			expander.cancel();
    	}
    	
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        // This method is invoked on the worker thread with a request to process.
        // Only one Intent is processed at a time, but the processing happens on a
        // worker thread that runs independently from other application logic.
        // So, if this code takes a long time, it will hold up other requests to
        // the same IntentService, but it will not hold things up elsewhere in the
        // system such as user input or rotation events.

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
        	// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
        	// true from the start.
        	setStatus(PlaylistStatus.LOADING);
        	
        	String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
        	// Without the extra the max age is 86400000 ms, one day; createLoadIntent passes 0 to
        	// skip the check.
        	long maxAgeMilliseconds = intent.getLongExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
        	
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            
            Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
            
            // Any cancel signal overrides the result, even a playlist that was loaded, and reports
            // CANCELLED_LOADING.
            if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
            	if (p != null) {
            		// Replaced only on success, so a failed load leaves the previous playlist for
            		// EXPAND and SAVE.
            		currentPlaylist = p;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcaster.sendBroadcast(broadcastIntent);
            	} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
            	}
            } else {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }
        	
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

        	boolean saveAfterExpanding;
        	String filename;
        	// Expands whatever the last load or expand left; with none, the request fails with
        	// ERROR_EXPANDING.
        	Playlist source = currentPlaylist;
        	Playlist playlist = null;

        	if (source == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = source.id;
        	
        	// Resource ids of four parallel string arrays, 0 when an extra is missing;
        	// getStringArray throws Resources.NotFoundException for an id that does not exist.
        	int filesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", 0);
        	int titlesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", 0);
        	int descriptionsResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	int trackTypesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	
            filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename leaves the extra in charge, and
            // savePlaylist then reports ERROR_SAVING.
            saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            
            // Expand the given playlist
            if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, source.id);
				playlist = null;
				return;
				
	        } else if (source != null) {
	        	Resources resources = getResources();
	        	if (resources != null) {
			        expander = new Playlist.PlaylistExpander(source.id, source.folder);
			        if (expander != null) {
				        String[] files        = resources.getStringArray(filesResId);
				        String[] titles       = resources.getStringArray(titlesResId);
				        String[] descriptions = resources.getStringArray(descriptionsResId);
				        String[] trackTypes   = resources.getStringArray(trackTypesResId);
				        
		
				        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			        }
	        	}
	        }
            
            // A cancelled expansion is reported with the id taken from the source, and any result
            // is dropped.
            if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
				return;
            }
            
            // AudioService gets the playlist before the broadcast, and currentPlaylist is replaced
            // so a later SAVE writes the expanded version.
            if (playlist != null) {
	        	setStatus(PlaylistStatus.EXPANDED);

	        	// AudioService receives the expanded playlist.
	        	AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
            	
            	// The save runs in the same request, so status moves from EXPANDED to SAVING, then
            	// to SAVED or ERROR_SAVING.
            	if (saveAfterExpanding)
            		savePlaylist(playlist, filename);
            	
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
            
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        	// Saves the current playlist; with none loaded, savePlaylist reports ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);

        	final String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
			final Playlist playlist = currentPlaylist;
			
        	savePlaylist(playlist, filename);
            
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which lets
     * CANCEL reach work already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
