/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome through local broadcasts. Each step
 * records its progress as a PlaylistStatus, which setStatus keeps both in a field and in private
 * shared preferences, so the static isLoading, isExpanding and isSaving checks can read it from
 * any context. The loaded or expanded playlist lives in a static field shared with callers. An
 * expand request works on whatever playlist a prior load or setCurrentPlaylist left there. A
 * cancel intent is handled in onStartCommand on the main thread, flagging the running loader or
 * expander so the worker notices it once the current step returns.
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

public class Radio122685_PlaylistManager extends IntentService
{
   /**
    * Shared namespace for the action, broadcast and preference-file names below; the trailing dot
    * lets each constant append its own suffix.
    */
   public static String getPrefix() { return "com.CaldeTec.Hits.Radio122685.PlaylistManager."; }
   
   private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
   private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
   private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
   private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
   /**
    * Extra keys use a namespace without the Radio122685 segment, so senders and receivers must use
    * these exact strings rather than getPrefix().
    */
   private static final String EXTRA_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = "com.CaldeTec.Hits.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.CaldeTec.Hits.PlaylistManager.extra.STATUS";
   /**
    * The prefix with its trailing dot cut off, so the preferences file is named
    * "...Radio122685.PlaylistManager".
    */
   private static final String SHARED_PREFS_FILENAME = getPrefix().substring(0, getPrefix().length() - 1);
   private static final String SHARED_PREF_STATUS_KEY = "STATUS";
   private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
   /**
    * One day in milliseconds: 24*60*60*1000 = 86,400,000, small enough to compute in int before
    * widening to long; used when a load intent has no max-age extra.
    */
   private static final long DEFAULT_MAX_AGE = 24*60*60*1000;
   /**
    * These fields are written on the worker thread and read or flagged from onStartCommand and
    * onDestroy on the main thread, hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status; broadcasts read it for their STATUS extra, while other
    * components read the persisted copy through readStatus.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcaster broadcaster;
   /**
    * Static, so the playlist outlives each service instance; callers read it with
    * getCurrentPlaylist after a LOADED or EXPANDED broadcast.
    */
   private static Playlist currentPlaylist;
   
   public Radio122685_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super(Radio122685_PlaylistManager.class.getSimpleName());
   }
   
   /**
    * Builds an explicit LOAD intent for this service; max age 0 turns off the age check in
    * loadPlaylist, so a stored copy is accepted however old.
    */
   static Intent createLoadIntent(Context ctx, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio122685_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum name,
    * so the stored value must match a PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx)
   {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(SHARED_PREF_STATUS_KEY))
         {
            ret = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
         }
      }
      return ret;
   }
   
   /**
    * commit writes synchronously, so the status is stored before this returns and a later
    * readStatus from another component sees it.
    */
   private void writeStatus(String key, PlaylistStatus s)
   {
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, s.name());
            editor.commit();
         }
      }
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist p)
   {
      currentPlaylist = p;
   }
   
   /**
    * Keeps the field and the persisted status in step; every status change in this class goes
    * through here.
    */
   private void setStatus(PlaylistStatus s)
   {
      status = s;
      writeStatus(SHARED_PREF_STATUS_KEY, s);
   }
   
   /**
    * EXPANDING counts as loading here and as saving in isSaving, so a caller sees an expand in
    * progress as both.
    */
   static boolean isLoading(ContextWrapper ctx)
   {
      PlaylistStatus s = readStatus(ctx);
      return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
   }
   
   static boolean isExpanding(ContextWrapper ctx)
   {
      PlaylistStatus s = readStatus(ctx);
      return (s == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSaving(ContextWrapper ctx)
   {
      PlaylistStatus s = readStatus(ctx);
      return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Must be set before any onHandleIntent call, because every request path ends in a
      // broadcast.
      broadcaster = LocalBroadcaster.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While SAVING, the loader field holds the save's loader, so it is not marked cancelled;
      // otherwise an unfinished loader or expander is cancelled as the service goes away.
      if ((status != PlaylistStatus.SAVING) && (loader != null))
      {
         if (loader.isPending() || loader.isRunning())
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
            expander.cancel();
      }
      super.onDestroy();
   }
   
   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead
    * of waiting behind the request it is meant to stop. The cancel intent still goes to super and
    * reaches onHandleIntent, where it does nothing. Once set, cancelled stays true, so later LOAD
    * and EXPAND requests handled by this instance end as cancelled.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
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
   
   /**
    * Called on the single worker thread, one intent at a time, so load, expand and save never
    * overlap within one service instance.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is set before the filename is checked, so an empty filename moves the status
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the age limit is one day; createLoadIntent always passes 0, which
            // turns the check off.
            long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            Playlist pl;
            if ((filename != null) && (!"".equals(filename)))
            {
               pl = loadPlaylist(filename, maxAgeMs);
               // Cancellation is checked only after the load returns, so a playlist read before
               // the cancel arrived is dropped and the FRESH status from loadPlaylist is
               // overwritten, though AudioService has already been told of it.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }
            }
            else
            {
               // A null or empty filename ends the request with ERROR_LOADING without touching any
               // file.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
            if (pl == null)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcaster.sendBroadcast(broadcastIntent);
               return;
            }
            if (pl != null)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before broadcasting, so a receiver that calls getCurrentPlaylist sees the
               // new playlist.
               currentPlaylist = pl;
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
               broadcaster.sendBroadcast(broadcastIntent);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion needs the playlist from a previous load or setCurrentPlaylist; with none,
            // the request ends as ERROR_EXPANDING with neither filename nor id in the broadcast.
            Playlist pl = currentPlaylist;
            if (pl != null)
            {
               String playlistId = pl.id;
               // A missing id defaults to 0, which getStringArray cannot resolve, so callers must
               // supply all four array resource ids.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving is skipped for an empty filename; a null filename passes this test and is
               // later turned away by savePlaylist with ERROR_SAVING.
               boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               Playlist exp;
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, pl.id);
                  exp = null;
                  return;
               }
               else if (pl != null)
               {
                  Resources res = getResources();
                  if (res != null)
                  {
                     // Assigned to the field before expanding, so a cancel from onStartCommand or
                     // onDestroy can reach it while expand runs.
                     expander = new Playlist.PlaylistExpander(pl.id, pl.folder);
                     if (expander != null)
                     {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        exp = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                     else
                     {
                        exp = null;
                     }
                  }
                  else
                  {
                     exp = null;
                  }
               }
               else
               {
                  exp = null;
               }
               // Checked after expand returns, so a cancelled expansion is discarded even if it
               // produced a playlist.
               if ((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               if (exp != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // Notified with the expanded playlist; currentPlaylist becomes exp just below.
                  AudioService.onPlaylistExpanded(exp);
                  if (exp != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = exp;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, exp.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  // Runs in the same worker call, so the status goes EXPANDED, then SAVING, then
                  // SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(exp, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
               return;
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            return;
         }
         else if (ACTION_SAVE.equals(action))
         {
            // SAVING is set here as well as in savePlaylist, so the status shows SAVING even when
            // the checks there end it as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds now, which may be an expanded playlist; a null
            // playlist gives ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            return;
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Returns the playlist only when the file opens and its timestamp is within maxAgeMs. Otherwise
    * it returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or still
    * LOADING if the loader was cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMs)
   {
      Playlist ret = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The current time is taken before opening, so time spent in open does not count
            // towards the file's age.
            long currTimeMs = System.currentTimeMillis();
            loader.open(this, filename);
            if (!(loader.isCancelled() || loader.isFailed()))
            {
               long loadedAge = currTimeMs - loader.timestamp;
               // maxAgeMs <= 0 accepts any age; otherwise the age must lie in 0..maxAgeMs, so a
               // future timestamp (negative age) counts as stale. Example: with a limit of
               // 86,400,000 and a file written 25 hours ago, the age is 90,000,000, giving STALE.
               if ((maxAgeMs <= 0) || ((loadedAge >= 0) && (loadedAge <= maxAgeMs)))
               {
                  // FRESH is set only after readPlaylist returns, so if reading throws, the
                  // IOException handler sets ERROR_LOADING instead.
                  ret = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  
                  AudioService.onPlaylistLoaded(ret);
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
         catch (FileNotFoundException ex)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return ret;
   }
   
   /**
    * Each path ends in one broadcast: PLAYLIST_SAVED on success, or ERROR with status ERROR_SAVING
    * when the playlist or filename is missing or save throws.
    */
   private void savePlaylist(Playlist pl, String filename)
   {
      if ((pl != null) && (filename != null) && (!"".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);
         // The save's loader goes into the shared field, which onDestroy leaves uncancelled while
         // status is SAVING.
         loader = new Playlist.PlaylistLoader(pl);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               
               broadcastPlaylistSaved(filename);
               
               return;
            }
            catch (IOException ex)
            {
               ex.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }
   
   /**
    * Carries the current status name so receivers can tell which step failed or was cancelled;
    * filename and playlist id are added only when known.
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
      broadcaster.sendBroadcast(intent);
   }
}
