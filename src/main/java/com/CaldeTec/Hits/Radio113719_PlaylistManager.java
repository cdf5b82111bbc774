/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so the static readStatus helpers can query
 * progress from another component. The playlist itself lives in a static field: LOAD fills it,
 * EXPAND reads and replaces it, SAVE writes it out. ACTION_CANCEL is acted on in onStartCommand on
 * the main thread, where it sets the cancelled flag and cancels the current loader and expander,
 * which the worker checks after each step.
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

public class Radio113719_PlaylistManager
extends IntentService
{
	/**
	 * Action and broadcast names are built on this prefix, while extra keys are built on
	 * ACTION_BASE.
	 */
	private static final String ACTION_PREFIX =
		"com.CaldeTec.Hits.Radio113719.PlaylistManager.";
	private static final String ACTION_BASE =
		"com.CaldeTec.Hits.PlaylistManager.";
	/**
	 * SharedPreferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PRIVATE_PREFS_NAME =
		"com.CaldeTec.Hits.Radio113719.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =	ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_STATUS = ACTION_BASE + "extra.STATUS";
    private static final String EXTRA_FILENAME = ACTION_BASE + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = ACTION_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = ACTION_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		ACTION_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		ACTION_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		ACTION_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =	ACTION_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_BASE + "extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day == 24 hours = 86400000 milliseconds

	/**
	 * Mirror of the status last written by setStatus; sendError and the NOT_LOADED broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcaster broadcaster;

	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced by each load, save or expand so that a cancel and onDestroy can reach whichever one
     * is active.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives one service instance; the static accessors share it with
     * other classes.
     */
    private static volatile Playlist loadedPlaylist;

    public Radio113719_PlaylistManager()
    {
        super("Radio113719_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so the saved playlist is read
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null,
			context, Radio113719_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the open neither failed nor was cancelled and the age check
	 * passes; every other path returns null, and the caller turns that into a NOT_LOADED or
	 * cancelled broadcast.
	 */
	private Playlist loadPlaylist(final String filename,
        final long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
            try
			{
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open returns null without setting a status. The caller then sees
                // the status it set before, or the cancel flags. A failed open sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Age is measured from the time taken before opening. With the default max age
                    // of 86400000, a file stamped 90000000 ms ago becomes STALE; a timestamp in
                    // the future gives a negative age and is STALE too; a max age of 0 or less
                    // skips both tests.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the caller checks the cancel flags or
						// broadcasts anything.
						AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

		return playlist;
	}

	/**
	 * Exposes the prefix that every action and broadcast name above starts with.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, not the field, so it needs no running instance; with no stored
	 * value it returns UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
			PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS))
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS,
				PlaylistStatus.UNKNOWN.name()));

		return playlistStatus;
	}

	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename, or an IOException from save, ends in ERROR_SAVING plus
	 * an error broadcast carrying the filename; success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced so that onDestroy sees this save; it leaves the loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	private void sendPlaylistSaved(final String filename)
	{
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(loadedIntent);
	}

	/**
	 * Sends the current status name, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows, and
	 * a receiver calling readStatus sees it.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(
			PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Every status change goes through here, which keeps the field and the stored value equal.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These three helpers query the persisted status, so they answer without a reference to a
	 * running service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

	@Override
    public void onCreate()
    {
        super.onCreate();

		// Broadcasts are only sent from the worker thread, which starts handling intents after
		// onCreate, so the broadcaster is ready for them.
		broadcaster = LocalBroadcaster.getInstance(this);
    }

	@Override
    public void onDestroy()
    {
		// A loader that is saving is not cancelled, so destroying the service does not interrupt a
		// save; otherwise a pending or running load is marked CANCELLED, and a pending or running
		// expansion is cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null)
        	if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
    }

	@Override
    protected void onHandleIntent(final Intent intent)
    {
		// Runs on the worker thread; queued intents are handled one by one in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();

			// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
			// read.
			if (ACTION_LOAD.equals(action))
				{ setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else
				{
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals overrides the load result, even when a
					// playlist was read, which is then dropped and CANCELLED_LOADING is reported.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else
					{
						if (newPlaylist != null)
						{
							if (newPlaylist != null)
							{
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only after a successful,
								// uncancelled load.
								loadedPlaylist = newPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// The status name set by loadPlaylist goes out with the broadcast, so
							// receivers can tell why nothing was loaded.
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// Expansion works on the static playlist; without one it fails at once with
				// ERROR_EXPANDING and no id.
				final Playlist listToExpand = loadedPlaylist;
				if (listToExpand != null)
				{
					final String playlistId = listToExpand.id;
					// The four string-array resource IDs default to 0 when absent and are passed
					// straight to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; if the extra is true,
					// savePlaylist then reports ERROR_SAVING.
					final boolean autoSave = ! "".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, listToExpand.id);
						return;
					}
					else
					{
						if (listToExpand != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.folder);
								if (expander != null)
								{
									// The four arrays go to expand in this order, and build
									// returns the new playlist.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions =
										resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									final Playlist.PlaylistExpander playlistExpander =
										expander.expand(files, titles, descriptions, trackTypes);
									newPlaylist = playlistExpander.build();
								}
							}
						}
					}

					// A cancel during expansion discards the result and reports
					// CANCELLED_EXPANDING with the id of the list that was being expanded.
					if (expander != null && expander.isCancelled())
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else
					{
						if (newPlaylist != null)
						{
							// Status and AudioService are updated before the broadcast, and the
							// static playlist is replaced before it goes out, so a receiver
							// calling getLoadedPlaylist gets the expanded list.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null)
                            {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = newPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}

							// The save runs on this same worker thread, after the EXPANDED
							// broadcast.
							if (autoSave)
								savePlaylist(newPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
				}
				else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever is in the static playlist; when that is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The cancel work already happened in onStartCommand, so the queued copy that
				// reaches here has nothing left to do.
				return;
			}
        }
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null)
		{
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
			{
                cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
					expander.cancel();

				// The intent is still handed to super below, where it is queued like any other.
				stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
    }
}
