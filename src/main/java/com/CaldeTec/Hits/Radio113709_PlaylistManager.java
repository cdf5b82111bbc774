/*
 * An IntentService that loads, expands and saves a playlist one queued intent at a time on its
 * worker thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so the static query helpers can read
 * progress from any ContextWrapper without a service instance. The static currentPlaylist is
 * shared state: a successful load or expansion publishes into it just before broadcasting, and
 * EXPAND and SAVE read from it, so they need an earlier LOAD or setCurrentPlaylist call. CANCEL is
 * caught in onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent is still working.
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

public class Radio113709_PlaylistManager extends IntentService {
	
	private LocalBroadcaster broadcaster;
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; also reused by savePlaylist for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL intent; nothing here clears it, so every later intent handled by this
	 * instance sees it as true.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Radio113709_PlaylistManager() {
		super("Radio113709_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcaster.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// savePlaylist stores its writer in the same loader field, so while SAVING the loader is
		// left alone and the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns without touching the status or sending anything.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAge = intent.getLongExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 
													86400000L);
			
			Playlist playlist = null;
			
			// A null or empty filename fails at once; with null the error broadcast carries no
			// FILENAME extra, with "" it carries the empty string.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, null);
	        	return;
			}
			
			// Any of the three cancellation signals wins, even if a playlist was already read, so
			// receivers get CANCELLED_LOADING rather than PLAYLIST_LOADED.
			if (cancelled || 
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
			
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					 // A null result covers STALE, NOT_FOUND and ERROR_LOADING;
					 // broadcastPlaylistNotLoaded sends the status set inside loadPlaylist so
					 // receivers can tell which.
					 broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist newPlaylist = null;
			// Snapshot of the shared static, so a concurrent setCurrentPlaylist cannot swap the
			// playlist halfway through expansion.
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept so every failure broadcast below can still name the playlist that was being
			// expanded.
			String oldPlaylistId = playlist.id;
			// Each id defaults to 0 and is passed straight to getStringArray, so the caller must
			// supply ids of existing string-array resources.
			int filesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
			
			boolean saveAfterExpanding = false;
			// A null filename also passes this test, so the flag is read; savePlaylist then
			// rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
															false);
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				
				if (res != null) { 
					// Stored in the field before expanding so onStartCommand and onDestroy can
					// cancel it while expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] tracks = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descriptionsResId);
			        	String[] types = res.getStringArray(trackTypesResId);
						
						newPlaylist = expander.expand(files, tracks, descs, types).build();
					}
				}
			}
			
			// Cancellation is checked before the result, so a cancelled expansion is reported even
			// if build returned a playlist.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService, the broadcast and the current playlist all receive the new one.
				AudioService.onPlaylistExpanded(newPlaylist);
				
				if (newPlaylist != null) {
					broadcastPlaylistExpanded(newPlaylist);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is in the shared static; a null playlist or a null or empty filename
			// ends in ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME"));
			
		} else if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is why CANCEL can reach a
		// loader or expander that onHandleIntent is using.
		if (intent != null) {
			if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
		// CANCEL is still handed to super and so queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit writes synchronously, so readStatus called right after this returns sees the new
		// value.
		writeStatusPref("STATUS", status);
	}
	
	private Playlist loadPlaylist(String f, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

        if (loader != null) {
        	try {
				// Time is taken before open, so the time open takes does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				loader.open(this, f);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;

					// With maxAge 0 any age is accepted; with 86400000 and a timestamp two hours
					// old, age is 7200000, which gives FRESH; a timestamp in the future makes age
					// negative, which gives STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}  catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
	}
	
	private void broadcastPlaylistLoaded(String file, Playlist p) {
		// The shared playlist is replaced before sending, so receivers that call
		// getCurrentPlaylist get this one.
		if (p != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p);
			broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", file);
			broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", p.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", file);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p);
			broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", p.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String f) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", f);
		broadcaster.sendBroadcast(broadcastIntent);
	
	}
	
	private void broadcastError(String f, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
		if (f != null) {
			broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", f);
		}
		
		if (id != null) {
			broadcastIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist p, String f) {
		// Checked here so every caller gets the same ERROR_SAVING handling for a missing playlist
		// or filename.
		if (p != null && f != null && !"".equals(f)) {
			
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(p);

	        if (loader == null) {
	        	return;
	        }
	        
	        try {
	        	
				loader.save(this, f);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(f);
				
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(f, null);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(f, null);
	}
	
	
	static Intent createLoadIntent(Context context, String f) {

		final Intent intent = new Intent("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.LOAD", null, context, Radio113709_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", f);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 = no maximum age

		return intent;
	}
	
	
	private void writeStatusPref(String key, PlaylistStatus value) {

		final SharedPreferences prefs = getSharedPreferences("com.CaldeTec.Hits.Radio113709.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				
				editor.putString(key, value.name());

				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return "com.CaldeTec.Hits.Radio113709.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = cw.getSharedPreferences("com.CaldeTec.Hits.Radio113709.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		// These helpers read the persisted status rather than the field, so they work without a
		// running instance and keep reporting the last status written even after the service is
		// destroyed.
		return (Radio113709_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio113709_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio113709_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
}
