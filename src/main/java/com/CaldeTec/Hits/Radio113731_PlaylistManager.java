/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a volatile
 * field and also in private SharedPreferences under "STATUS", so static helpers can read it
 * without a service instance. LOAD reads a file through PlaylistLoader and publishes it as the
 * static current playlist. EXPAND rebuilds that playlist from four resource string arrays and can
 * then save it. SAVE writes the current playlist. A CANCEL intent is intercepted in onStartCommand
 * on the main thread, so it can flag the active loader or expander while the worker is still busy.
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

public class Radio113731_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; replaced after a successful LOAD or EXPAND and
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because loader, expander and cancelled are written on the worker thread and read on
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcaster broadcaster;
    /**
     * Holds the last value given to setStatus; starts as UNKNOWN, the same value readStatus
     * returns when nothing has been persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Builds an explicit LOAD intent with a maximum age of 0, so a saved playlist is accepted
	 * whatever its timestamp; the one-day default in onHandleIntent applies only when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(
				"com.CaldeTec.Hits.Radio113731.PlaylistManager.action.LOAD", null,
				context, Radio113731_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of zero disables the staleness check
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	     
    /**
     * Returns a playlist only when the file opens without failure or cancel and passes the age
     * check; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. When the
     * loader is cancelled, no status is set here and the caller reports it. Example: with maxAgeMs
     * 86,400,000 and a timestamp 90,000,000 ms before start, age exceeds the limit, so the result
     * is STALE and nothing is read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL handled on the main thread can mark this loader cancelled
		// while open is running.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before open, so age is measured from when the load began.
				final long start = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long age = start - this.loader.timestamp;					
					// A maxAgeMs of 0 or less skips the check; a negative age, meaning a timestamp
					// later than start, counts as stale.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
    
    public static String getPrefix() {
		return "com.CaldeTec.Hits.Radio113731.PlaylistManager.";
	}	

	/**
	 * Reads the same preferences file that writeStatus writes, and returns UNKNOWN when the
	 * preferences or the key are missing. A stored string that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusStr;
		
		final SharedPreferences sharedPrefs = cw.getSharedPreferences(
				"com.CaldeTec.Hits.Radio113731.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				statusStr = sharedPrefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. The early return after a successful save
     * skips the error steps, so any other path, including an IOException, ends in ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename); 
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}	
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 	
    }	

	private void broadcastPlaylistSaved(final String filename) {
		final Intent local = new Intent();
		local.setAction("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_SAVED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(local);		
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus first, as each call site
	 * does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent local = new Intent();
		local.setAction("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			local.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			local.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(local);		
	}
	
	private void writeStatus(final String key, final PlaylistStatus s) {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		
		sharedPreferences = this.getSharedPreferences(
				"com.CaldeTec.Hits.Radio113731.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}	
	
	/**
	 * The only place that updates both the field and the persisted copy, keeping the two in step.
	 */
	private void setStatus(final PlaylistStatus s) {
		this.status = s;
		writeStatus("STATUS", s);
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio113731_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * These checks read the persisted copy, not the field, so they work from any context wrapper.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
		
	public Radio113731_PlaylistManager() {
		super("Radio113731_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast path uses it.
		this.broadcaster = LocalBroadcaster.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while a save is in progress, so shutting down does not cancel a
		// running write. A running or pending expander is cancelled either way.
		if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
		if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
            	this.expander.cancel();
            }
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first, so status readers see activity even when the
				// filename check fails at once.
				setStatus(PlaylistStatus.LOADING);
				PlaylistStatus status;
				final String filename = i.getStringExtra(
						"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
				final long maxAgeMs = i
						.getLongExtra(
								"com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS",
								(long) (24 * 60 * 60 * 1000));
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(
							filename, maxAgeMs);
					// A loader cancelled during loadPlaylist is reported as a cancel, like the
					// cancelled flag.
					if (this.cancelled
							|| (this.loader != null && this.loader
									.isCancelled())
							|| (this.expander != null && this.expander
									.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent local = new Intent();
								local.setAction(
										"com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_LOADED");
								local.addCategory(
										Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so a receiver calling
								// getCurrentPlaylist gets the playlist just loaded.
								Radio113731_PlaylistManager.currentPlaylist = playlist;
								local.putExtra(
										"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
										filename);
								local.putExtra(
										"com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								this.broadcaster.sendBroadcast(local);
							}
						} else {
							// Reached when nothing was loaded and nothing was cancelled; the
							// status name tells receivers whether the cause was STALE, NOT_FOUND
							// or ERROR_LOADING.
							final Intent local = new Intent();
							local.setAction(
									"com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							local.addCategory(
									Intent.CATEGORY_DEFAULT);
							local.putExtra(
									"com.CaldeTec.Hits.PlaylistManager.extra.STATUS",
									this.status.name());
							local.putExtra(
									"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
									filename);
							this.broadcaster.sendBroadcast(local);
						}
					}
				}				
			} else if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.action.EXPAND".equals(action)) {
				PlaylistStatus status;
				this.setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the current playlist; without one, the result is
				// ERROR_EXPANDING with no id in the broadcast.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = i.getIntExtra(
							"com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = i.getIntExtra(
							"com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = i
							.getIntExtra(
									"com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = i
							.getIntExtra(
									"com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = i.getStringExtra(
							"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
					// The save runs only when the flag is set and the filename is not the empty
					// string; a null filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !""
							.equals(filename)
							&& i.getBooleanExtra(
									"com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					final Playlist expandedPlaylist;
					// The cancelled flag is checked before any resources are read, and the method
					// returns right away.
					if (this.cancelled) {
						expandedPlaylist = null;
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources r = this.getResources();
						if (r != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel it
							// during expand.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (this.expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								// The four arrays are passed in this order to expand, and build
								// then yields the new playlist.
								expandedPlaylist = this.expander
										.expand(files,
												titles,
												descriptions,
												trackTypes)
										.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Cancellation is checked before the result, so a cancelled expander is
					// reported as CANCELLED_EXPANDING even if it returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						// AudioService is told first, then the current playlist is replaced and
						// announced. A following save moves the status on from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent local = new Intent();
							local.setAction("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							local.addCategory(
									Intent.CATEGORY_DEFAULT);
							Radio113731_PlaylistManager.currentPlaylist = expandedPlaylist;
							local.putExtra(
									"com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							this.broadcaster.sendBroadcast(local);
						}
						
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist,
									filename);
						}							
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						this.broadcastError(null, playlistId);
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					this.broadcastError(null, null);
				}
				
			} else if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = i.getStringExtra(
						"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			} else if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. CANCEL therefore acts
	 * at once instead of waiting behind running work. The intent is still passed to super, so it
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent i, final int flags,
			final int startId) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

}
