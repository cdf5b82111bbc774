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
 * Runs one intent at a time on the IntentService worker thread. Status is kept both in a field and
 * in SharedPreferences, so the static getters can read it from other components without a
 * reference to this instance.
 */
public class Radio113729_PlaylistManager extends IntentService
{
	//+++++ ACTIONS +++++
	private static final String
	ACTION_LOAD   = "com.CaldeTec.Hits.Radio113729.PlaylistManager.action.LOAD",
	ACTION_EXPAND = "com.CaldeTec.Hits.Radio113729.PlaylistManager.action.EXPAND",
	ACTION_SAVE   = "com.CaldeTec.Hits.Radio113729.PlaylistManager.action.SAVE",
	ACTION_CANCEL = "com.CaldeTec.Hits.Radio113729.PlaylistManager.action.CANCEL",
	
	//+++++ BROADCASTS +++++
	BROADCAST_PLAYLIST_LOADED      = "com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED  = "com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED    = "com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED       = "com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR                = "com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.ERROR",
	
	//+++++ PREFERENCES +++++
	
	// Name of the SharedPreferences file
	PREFS_NAME = "com.CaldeTec.Hits.Radio113729.PlaylistManager",
	
	// Key for saving/retrieving current PlaylistStatus to/from SharedPreferences
	PREFS_KEY_STATUS = "STATUS";
	
	public static String getPrefix()
	{
		return "com.CaldeTec.Hits.Radio113729.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context packageContext, String playlistFilename)
	{
		Intent load = new Intent(ACTION_LOAD, null, packageContext, Radio113729_PlaylistManager.class);
		
		//Required: name of the playlist file
		load.putExtra(EXTRA_FILENAME, playlistFilename);
		
		//Max age of 0 means the playlist's age is not checked
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio113729_PlaylistManager.getStoredStatus(context);
		boolean expanding = (status == PlaylistStatus.EXPANDING);
		
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio113729_PlaylistManager.getStoredStatus(context);
		boolean loadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio113729_PlaylistManager.getStoredStatus(context);
		boolean savingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		
		return savingOrExpanding;
	}
	
	// Extras for intent that launches this service
	private static final String
	
	// Required extra for ACTION_SAVE, ACTION_LOAD
	EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
	
	// Required extra for ACTION_EXPAND
	EXTRA_FILES_RES_ID          = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID         = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID   = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID    = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	
	// Optional extra for ACTION_EXPAND
	EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	
	// Optional extra for ACTION_LOAD: max age of playlist file in msecs
	EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS",
	
	// Extra for BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
	EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS",            
	
	EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";

	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;

	// Run status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The PlaylistLoader that loads & saves playlists
	private volatile Playlist.PlaylistLoader loader;

	// The PlaylistExpander that fills in files, titles, descriptions
	// & track types from resources
	private volatile Playlist.PlaylistExpander expander;

	// Local broadcast manager
	private LocalBroadcaster localBroadcastManager;

	public Radio113729_PlaylistManager()
	{
		super("Radio113729_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file or throws. The status
	 * field is left unchanged on cancel, so it stays LOADING; a failure stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;

		// Instantiate loader
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			final PlaylistStatus loadError;

			try
			{
				// Get "now"
				long now = System.currentTimeMillis();

				// Load playlist
				loader.open(this, filename);
				
				// Check if LOAD has been cancelled
				if (loader.isCancelled() || loader.isFailed())
				{
					// Don't bother with broadcasting; only a failure stores its status
					if (loader.isFailed())
						updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Check age, if necessary
					boolean stale = false;
					
					// "now" is taken before load(), so time spent loading is not counted in the
					// age. A timestamp later than now gives a negative age, which also counts as
					// stale. Example: with maxAge 86400000, a playlist stamped 90000000 ms ago is
					// stale.
					if (maxAgeMillis > 0L)
					{
						// Compute age of playlist
						long playlistAge = now - loader.timestamp;
						
						// Check to see if playlist is too old
						stale = (playlistAge < 0L) || (playlistAge > maxAgeMillis);
					}

					if (!stale)
					{
						// Build playlist from loaded data
						loadedPlaylist = loader.readPlaylist(this);

						// Store FRESH status
						updateStatus(PlaylistStatus.FRESH);
						
						// Notify the audio service ...
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						// Store STALE status
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay above the IOException catch: FileNotFoundException is a
				// subclass, and Java rejects the reverse order.
				loadError = PlaylistStatus.NOT_FOUND;
				
				// Store LOAD_ERROR status
				updateStatus(loadError);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				loadError = PlaylistStatus.ERROR_LOADING;
				
				// Store LOAD_ERROR status
				updateStatus(loadError);				
			}
		}

		return loadedPlaylist;
	}
	
	/**
	 * Save a playlist.
	 * 
	 * @param playlist   the current playlist
	 * @param playlistFilename the name of the file in which this playlist is to
	 *                be saved
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		boolean error = false;
		
		// A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
		// broadcast, without touching the loader.
		if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename))
		{
			error = true;
		}
		
		if (error)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null); ////////// null is playlist ID
			
			return;
		}
		
		// Store SAVING status
		updateStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so onDestroy and onStartCommand now see the saving loader.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null)
		{
			try
			{
				loader.save(this, playlistFilename);

				// Store SAVED status
				updateStatus(PlaylistStatus.SAVED);

				// Broadcast PLAYLIST_SAVED
				broadcastPlaylistSaved(playlistFilename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				error = true;
			}
		}

		if (error)
		{
			// Store ERROR_SAVING status
			updateStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast ERROR
			broadcastError(playlistFilename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast PLAYLIST_SAVED
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports the status field, so callers must call updateStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast ERROR
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String prefsKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString(prefsKey, status.name());
				// commit() writes synchronously, so the static status getters see the new value
				// once this returns.
				edit.commit();
			}
		}
	}

	/**
	 * The field is set first so that a broadcastError that follows reports this status.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		// Remember current status
		this.status = status;
		
		// Save status in SharedPreferences ...
		saveStatusPref(PREFS_KEY_STATUS, status);
	}

	/**
	 * Static, so the playlist is shared by every service instance and outlives onDestroy while the
	 * process lives.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Process only non-null intents
		if (intent != null)
		{
			// Get Intent action
			String action = intent.getAction();

			Playlist playlist = null;

			if (ACTION_LOAD.equals(action))
			{
				// Stored first, so isLoadingOrExpanding is true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day
				long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				boolean error = (filename == null) || "".equals(filename);
				
				if (error)
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}

				// Attempt to load playlist ...
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancelled if the service, the playlist loader or the
				// expander was cancelled
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);

					return;
				}
				else if (playlist != null)
				{
					// Broadcast PLAYLIST_LOADED
					
					Playlist newPlaylist = playlist;
					
					if (newPlaylist != null)
					{
						Intent broadcast = new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						Radio113729_PlaylistManager.currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
							Radio113729_PlaylistManager.currentPlaylist.id);
						
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Broadcast PLAYLIST_NOT_LOADED
					
					Intent broadcast = new Intent();
					
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Holds whatever loadPlaylist stored: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					
					// Broadcast PLAYLIST_NOT_LOADED
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = Radio113729_PlaylistManager.getCurrentPlaylist();
				
				if (currentPlaylist != null)
				{
					String currentPlaylistId = currentPlaylist.id;
					
					// Missing extras default to 0, which is never a valid resource ID, so
					// getStringArray needs all four.
					int
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					boolean saveIfExpandedSuccessfully = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Attempt to expand playlist
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);

						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// Instantiate expander
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							
							if (expander != null)
							{
								// Fetch files, titles, descriptions & track types
								// from supplied resource IDs ...
								
								String[]
									files         = resources.getStringArray(filesResId),
									titles        = resources.getStringArray(titlesResId),
									descriptions  = resources.getStringArray(descriptionsResId),
									trackTypes    = resources.getStringArray(trackTypesResId);
								
								// Expand playlist
								playlist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// Cancelled if the expander ended in its cancelled state
					if ((expander != null) && expander.isCancelled())
					{
						// Store CANCELLED status
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast CANCELLED
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						// Store EXPANDED status
						updateStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast PLAYLIST_EXPANDED

						Playlist newPlaylist = playlist;
						
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Update playlist
							Radio113729_PlaylistManager.currentPlaylist = newPlaylist;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id); 
							
							// Broadcast PLAYLIST_EXPANDED
							localBroadcastManager.sendBroadcast(broadcast);
						}

						// Now save playlist, if requested
						
						if (saveIfExpandedSuccessfully && (newPlaylist != null))
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						// Store ERROR_EXPANDING status
						updateStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast ERROR
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// No playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
				updateStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(Radio113729_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// CANCEL is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get local broadcast manager
		this.localBroadcastManager = LocalBroadcaster.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so a save already under way can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			( (loader.isPending()) || (loader.isRunning()) ))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) &&
			( (expander.isPending()) || (expander.isRunning()) ))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	//Use this in order to initiate CANCEL
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
		// interrupt the work in progress. The intent is still passed to super and queued, and
		// onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
