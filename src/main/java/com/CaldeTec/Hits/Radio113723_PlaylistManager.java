/*
 * IntentService that loads, expands and saves playlists on its worker thread in response to action
 * intents, and reports each result as a local broadcast. Every status change goes through
 * setStatus, which also persists it to private SharedPreferences, so the static helpers can query
 * progress from other components without binding. The current playlist is a static field: a
 * successful load or expand replaces it, SAVE writes it out, and EXPAND needs it set first, either
 * by a load or by setCurrentPlaylist. CANCEL is handled in onStartCommand, which sets a flag,
 * cancels the active loader and expander, and stops the service.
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

public class Radio113723_PlaylistManager extends IntentService {
  /**
   * CANCEL takes effect in onStartCommand, not in onHandleIntent, and createLoadIntent is the only
   * builder for these actions in this class.
   */
  private static final String ACTION_LOAD =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.action.CANCEL";

  /**
   * Every broadcast is sent through the LocalBroadcaster with CATEGORY_DEFAULT; ERROR carries
   * EXTRA_STATUS plus the file name or playlist id when they are known.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.ERROR";

  /**
   * The extras use a shorter prefix without the Radio113723 segment, so getActionPrefix does not
   * match them.
   */
  private static final String EXTRA_FILENAME =
    "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
    "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * 86,400,000 ms is 24 hours; it is the age limit only when a LOAD intent has no max-age extra,
   * because createLoadIntent always puts 0.
   */
  private static final long MAX_EXPANDED_PLAYLIST_AGE_MILLISECS = 86400000L;

  private static final String PREFERENCES_NAME =
    "com.CaldeTec.Hits.Radio113723.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared by every service instance and by the getCurrentPlaylist and
   * setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared in this class, so once set it stays true for the
   * rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; the broadcast helpers rely on it being set before any intent is handled.
   */
  private LocalBroadcaster broadcaster;


  public Radio113723_PlaylistManager() {
    super("Radio113723_PlaylistManager");
  }

  /**
   * Builds an intent that loads the named playlist file without any age limit.
   * The result is sent as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   *
   * @param context          caller context
   * @param playlistFileName name of the playlist file to load
   * @return intent that can be used with Context#startService(Intent)
   */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    // A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
    // timestamp.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio113723_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
   * Loads a playlist from the given file.
   *
   * @return the loaded playlist, or null if loading failed, was cancelled or the file is
   * older than maxAgeMillis
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    // The loader is kept in a field so onStartCommand and onDestroy can cancel it while open or
    // readPlaylist runs.
    loader = new Playlist.PlaylistLoader();
    // Replaced by NOT_FOUND only when open throws FileNotFoundException; any other IOException
    // keeps ERROR_LOADING.
    PlaylistStatus statusIfFailed = PlaylistStatus.ERROR_LOADING;
    if (loader != null) {
      try {
        // The time is taken before open, so time spent opening is not counted in the age.
        final long now = System.currentTimeMillis();
        loader.open(this, fileName);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long lastModified = loader.timestamp;
          // A file written 2 hours ago gives an age of 7,200,000, which is within 86,400,000, so
          // it is read; a timestamp in the future makes the age negative, so the result is STALE
          // unless the check is turned off.
          long age = now - lastModified;
          // A non-positive maximum age disables the age check
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent stores the playlist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(statusIfFailed);
        }
        // A cancelled loader returns null here without changing status, so status stays
        // LOADING; a failed one sets ERROR_LOADING. The setStatus below is reached only after an
        // exception.
        return playlist;
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException one because FileNotFoundException is a
        // subclass of it.
        statusIfFailed = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
      }
      setStatus(statusIfFailed);
    }
    return playlist;
  }


  /**
   * @return prefix to use for this class's actions
   */
  public static String getActionPrefix() {
    // Both the action and broadcast strings start with this prefix.
    return "com.CaldeTec.Hits.Radio113723.PlaylistManager.";
  }


  /**
   * Returns the last persisted status, or UNKNOWN if none was ever written; valueOf matches the
   * name() strings that writeStatus stores.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
      PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains(KEY_STATUS)) {
      final String s = sharedPreferences.getString(
        KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(s);
    }
    return status;
  }


  /**
   * Gives EXPAND and SAVE a base playlist without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  /**
   * Saves the playlist to the given file and broadcasts the result.
   *
   * @param playlist the playlist to save
   * @param filename name of the file to save to; null or empty is an error
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean errorSaving = false;
    // A null playlist, or a null or empty file name, skips saving and goes straight to
    // ERROR_SAVING.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now wraps this playlist, so a CANCEL during the save targets it, while
      // onDestroy leaves it alone as long as status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          // SAVED is set and broadcast only when save returns without throwing.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          errorSaving = true;
        }
      }
    } else {
      errorSaving = true;
    }
    if (errorSaving) {
      // Must come before broadcastError, which copies the status field into the broadcast.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }


  /**
   * The status extra comes from the field, so callers set the status first; a null file name or id
   * is left out of the intent.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }


  private void writeStatus(final String KEY, PlaylistStatus status) {
    SharedPreferences sharedPreferences =
      getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(KEY, status.name());
        // commit writes synchronously, so once setStatus returns, readStatus from any thread sees
        // the new value.
        editor.commit();
      }
    }
  }


  /**
   * The field feeds the broadcasts and the preference feeds the static queries; updating both here
   * keeps them in step.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    writeStatus(KEY_STATUS, status);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  /**
   * These queries read the persisted value, so they report the last status written even after the
   * service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }


  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }


  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained before any intent reaches onHandleIntent, which needs it for every result.
    broadcaster = LocalBroadcaster.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // Leave saving running
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
      (loader.isPending() || loader.isRunning())) {
      // Cancellation sets the loader's state field directly; the loader has no cancel method in
      // use here.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {

    // IntentService calls this on its single worker thread, one intent at a time in arrival order.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Persisted before the work starts, so isLoadingOrExpanding is true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, MAX_EXPANDED_PLAYLIST_AGE_MILLISECS);
        if ((playlistFileName == null) || "".equals(playlistFileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        } else {
          Playlist playlist = null;
          playlist = loadPlaylist(playlistFileName, maxAgeMillis);
          // If the flag, the loader or the expander is marked cancelled, the result is dropped and
          // CANCELLED_LOADING replaces whatever status loadPlaylist set.
          if (!cancelled &&
            (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              // Send back the loaded Playlist
              if (playlist != null) {
                Intent intentOut = new Intent();
                intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
                intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                intentOut.putExtra(EXTRA_FILENAME, playlistFileName);
                intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intentOut);
              }
            } else {
              Intent intentOut = new Intent();
              intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intentOut.addCategory(Intent.CATEGORY_DEFAULT);
              // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
              intentOut.putExtra(EXTRA_STATUS, status.name());
              intentOut.putExtra(EXTRA_FILENAME, playlistFileName);
              broadcaster.sendBroadcast(intentOut);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion builds on the static current playlist; if there is none, the result is
        // ERROR_EXPANDING with no file name or id in the error broadcast.
        Playlist base = currentPlaylist;
        if (base != null) {
          String basePlaylistId = base.id;
          // Each extra names a string-array resource, and the arrays go to expand in this order:
          // files, titles, descriptions, track types.
          final int OUT_OF_HEAD_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // "".equals(null) is false, so a null file name still lets the flag through;
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(fileName) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A CANCEL that arrived before expansion started returns here without building anything.
          if (!cancelled) {
            if (base != null) {
              final Resources res = getResources();
              if (res != null) {
                // The expander gets the base playlist's id and folder.
                expander = new Playlist.PlaylistExpander(base.id, base.folder);
                if (expander != null) {
                  String[] files = res.getStringArray(OUT_OF_HEAD_RES_ID);
                  String[] titles = res.getStringArray(TITLES_RES_ID);
                  String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
                  String[] trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);
                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
            return;
          }
          // This is checked after expand returns, so a cancel during expansion discards the result
          // and leaves the current playlist unchanged.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          } else if (playlist != null) {
            // The order is EXPANDED, then AudioService, then the static field and broadcast, then
            // the optional save, which moves the status on to SAVING and then SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is passed the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent intentOut = new Intent();
              intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intentOut.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(intentOut);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // This saves the static current playlist; if none is set, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing here - see onStartCommand
      }
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy; super is still called, so the CANCEL intent is queued as
        // well, and onHandleIntent ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
