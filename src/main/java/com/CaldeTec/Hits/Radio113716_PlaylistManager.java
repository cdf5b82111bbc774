/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in memory and in private shared preferences, and
 * outcomes are reported through LocalBroadcaster intents. A load stores its result in the static
 * currentPlaylist, which expand and save then read, so those actions need a prior successful load
 * or a call to setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main
 * thread, which sets the cancelled flag and cancels the current loader or expander while
 * onHandleIntent may still be working. The static helpers read the persisted status so other
 * components can check progress without binding to the service.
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

public class Radio113716_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix of every action and broadcast name here, exposed by getActionPrefix so
	 * receivers can match them.
	 */
	private static final String ACTION_PREFIX =
			"com.CaldeTec.Hits.Radio113716.PlaylistManager.";
	
	/**
	 * Name of the private preferences file; only the "STATUS" key is written to it.
	 */
	private static final String PREFERENCES_NAME =
			"com.CaldeTec.Hits.Radio113716.PlaylistManager";
	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	
	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts; receivers can turn it back
	 * into the enum with PlaylistStatus.valueOf.
	 */
	static final String EXTRA_STATUS =
			"com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource IDs of the four string arrays an expand request merges; a missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID =
			"com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID =
			"com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_FILENAME =
			"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Long extra; when it is absent a load uses one day, and 0 or less turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID =
			"com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	
	
	/**
	 * Static so the loaded or expanded playlist outlives the service instance between requests;
	 * written by load, expand and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcaster broadcaster;
	
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy,
	 * on the main thread, read them to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel request in onStartCommand; nothing here clears it, so it stays set for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts read it, so the status
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	
	public static String getActionPrefix() {
		
		return ACTION_PREFIX;
		
	}
	
	
	
	/**
	 * Builds an explicit load intent for this service with the age check off, so an existing file
	 * loads whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio113716_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
		
	}
	
	
	
	/**
	 * Reads the persisted status from any context and gives UNKNOWN when the key is absent;
	 * valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
		
	}
	
	
	
	// Lets code outside the service replace the current playlist.
	static void setCurrentPlaylist(final Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success the status goes SAVING then
	 * SAVED and a saved broadcast follows; bad input or an IOException ends in ERROR_SAVING and an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		
		if ((playlist != null) && (filename != null) &&
				("".equals(filename) == false)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				
				return;
				
			}
			
			try {
				
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				sendPlaylistSavedBroadcast(filename);
				
				return;
				
			}
			
			catch (final IOException e) { e.printStackTrace(); }
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		sendErrorBroadcast(filename, null);
		
	}
	
	
	
	private void sendPlaylistSavedBroadcast(final String filename) {
		
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
		
	}
	
	
	
	/**
	 * Adds the current status and, when non-null, the filename and playlist id, so receivers can
	 * tell which request failed.
	 */
	private void sendErrorBroadcast(final String filename,
			final String playlistId) {
		
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			
			intent.putExtra(EXTRA_FILENAME, filename);
			
		}
		
		if (playlistId != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}
		
		broadcaster.sendBroadcast(intent);
		
	}
	
	
	
	/**
	 * Returns the playlist read from filename, or null with the reason left in status: NOT_FOUND,
	 * STALE, ERROR_LOADING, or unchanged after a cancel.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge) {
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader == null) {
			
			return null;
			
		}
		
		try {
			
			// The time is taken before open, so the age compares the request time with the file's
			// timestamp.
			final long timeNow = System.currentTimeMillis();
			
			// throws a FileNotFoundException if the file doesn't exist
			playlistLoader.open(this, filename);
			
			// Returns null; a failure sets ERROR_LOADING, a cancel leaves the status for the caller.
			if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed())) {
				
				if (playlistLoader.isFailed()) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
				}
				
				return null;
				
			}
			
			// Example with maxAge 86400000: a file stamped 90000000 ms ago gives a difference
			// above maxAge and is STALE; a timestamp in the future gives a negative difference and
			// is STALE as well.
			if ((maxAge > 0) && ((timeNow - playlistLoader.timestamp < 0) ||
					(timeNow - playlistLoader.timestamp) > maxAge)) {
				
				setStatus(PlaylistStatus.STALE);
				
				return null;
				
			}
			
			final Playlist playlist = playlistLoader.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told here, before onHandleIntent checks for cancellation and stores
			// currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
			
		}
		
		catch (final FileNotFoundException e) {
			
			setStatus(PlaylistStatus.NOT_FOUND);
			
		}
		
		catch (final IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
			
		}
		
		return null;
		
	}
	
	
	
	/**
	 * Keeps the field and the preferences in step; commit writes synchronously, so readStatus from
	 * another component sees the change once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		
		saveStatusPreference("STATUS", status);
		
	}
	
	
	
	private void saveStatusPreference(final String name,
			final PlaylistStatus status) {
		
		final SharedPreferences sharedPrefs =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			
			final SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
			
			if (sharedPrefsEdit != null) {
				
				sharedPrefsEdit.putString(name, status.name());
				
				sharedPrefsEdit.commit();
				
			}
			
		}
		
	}
	
	
	
	/**
	 * Also true during EXPANDING, because an expand request can end with a save.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
		
	}
	
	
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
		
	}
	
	
	
	/**
	 * Also true during EXPANDING, as isSaving is.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
		
	}
	
	
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	
	
	public Radio113716_PlaylistManager() {
		
		// The name passed to IntentService labels its worker thread.
		super("Radio113716_PlaylistManager");
		
	}
	
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Every broadcast goes through this instance, so it must exist before any intent is
		// handled; onCreate runs first.
		broadcaster = LocalBroadcaster.getInstance(this);
		
	}
	
	
	
	@Override
	public void onDestroy() {
		
		// A running load is cancelled on shutdown, but not while saving, so a save that is
		// underway is not interrupted; any pending or running expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(playlistLoader != null) && ((playlistLoader.isPending()) ||
						(playlistLoader.isRunning()))) {
			
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
		
		if ((playlistExpander != null) && ((playlistExpander.isPending()) ||
				(playlistExpander.isRunning()))) {
			
			playlistExpander.cancel();
			
		}
		
		super.onDestroy();
		
	}
	
	
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		// Runs on the worker thread, one intent at a time; a null intent is ignored.
		if (intent == null) {
			
			return;
			
		}
		
		final String action = intent.getAction();
		
		// Load: set LOADING, check the filename, load, then report cancelled, loaded or not
		// loaded.
		if (ACTION_LOAD.equals(action) == true) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Defaults to one day when the extra is absent; createLoadIntent sends 0 to skip the
			// check.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L); // one day
			
			if ((filename == null) || ("".equals(filename))) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				sendErrorBroadcast(filename, null);
				
				return;
				
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// a cancel request may have arrived while loading
			if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled()) ||
					((playlistExpander != null) && (playlistExpander.isCancelled())))) {
				
				// A cancel takes precedence even when a playlist was read, so no loaded broadcast
				// follows a cancel.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				sendErrorBroadcast(filename, null);
				
				return;
				
			}
			
			if (playlist != null) {
				
				if (playlist != null) {
					
					final Intent playlistLoadedBroadcast = new Intent();
					
					playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					
					playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before the broadcast so a receiver that calls getCurrentPlaylist gets
					// this playlist.
					currentPlaylist = playlist;
					
					playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
					
					playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(playlistLoadedBroadcast);
					
				}
				
			}
			
			else {
				
				final Intent playlistNotLoadedBroadcast = new Intent();
				
				playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				
				playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The status here explains the failure, for example NOT_FOUND or STALE.
				playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
				
				playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcaster.sendBroadcast(playlistNotLoadedBroadcast);
				
			}
			
		}
		
		else if (ACTION_EXPAND.equals(action) == true) {
			
			// Expand: builds a new playlist from the current one plus the string arrays named in
			// the extras.
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				sendErrorBroadcast(null, null);
				
				return;
				
			}
			
			final String playlistID = playlist.id;
			
			final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			
			final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			
			final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			
			final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saving needs the flag and a filename other than empty; a null filename passes this
			// test and savePlaylist then ends in ERROR_SAVING.
			final boolean saveAfterExpanding = ((("".equals(filename) == false) &&
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true)));
			
			
			
			Playlist newPlaylist = null;
			
			// A cancel that arrived before expansion starts skips the resource reads.
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				sendErrorBroadcast(null, playlist.id);
				
				return;
				
			}
			
			else if (playlist != null) {
				
				final Resources resources = getResources();
				
				if (resources != null) {
					
					// The expander takes the current playlist's id and folder; expand combines the
					// four arrays and build yields the new playlist.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					
					if (playlistExpander != null) {
						
						final String[] files = resources.getStringArray(filesID);
						
						final String[] titles = resources.getStringArray(titlesID);
						
						final String[] descriptions = resources.getStringArray(descriptionsID);
						
						final String[] trackTypes = resources.getStringArray(trackTypesID);
						
						newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						
					}
					
				}
				
			}
			
			// A cancel during expand discards any result.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				sendErrorBroadcast(null, playlistID);
				
				return;
				
			}
			
			if (newPlaylist != null) {
				
				// The order is status, then AudioService, then currentPlaylist and the broadcast,
				// then the optional save, which moves the status on to SAVING and then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(newPlaylist);
				
				if (newPlaylist != null) {
					
					final Intent playlistExpandedBroadcast = new Intent();
					
					playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					
					playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = newPlaylist;
					
					playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					
					broadcaster.sendBroadcast(playlistExpandedBroadcast);
					
				}
				
				if (saveAfterExpanding == true) {
					
					savePlaylist(newPlaylist, filename);
					
				}
				
			}
			
			else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				sendErrorBroadcast(null, playlistID);
				
			}
			
		}
		
		else if (ACTION_SAVE.equals(action) == true) {
			
			// Save writes whatever currentPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currentPlaylist, filename);
			
		}
		
		else if (ACTION_CANCEL.equals(action) == true) {
			
		}
		
	}
	
	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action) == true) {
				
				cancelled = true;
				
				if (playlistLoader != null) {
					
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				}
				
				if (playlistExpander != null) {
					
					playlistExpander.cancel();
					
				}
				
				// stopSelf stops the service, which then reaches onDestroy.
				stopSelf();
				
			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}
	
}
