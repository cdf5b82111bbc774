/*
 * Keeps one active AudioCacheMap, currentCache, plus a static registry of named maps, and drives
 * the separate downloader, loader, saver and updater services by starting them with intents and
 * handling their broadcasts in four inner receivers registered in onCreate. A download runs like
 * this: download() marks the item QUEUED, starts FileDownloader, records the URL in pendingUrls
 * and raises activeDownloads, which keeps the service in the foreground. The receivers then update
 * item status, relay local broadcasts and count down; at zero they save if needed and leave the
 * foreground. Saves and loads run one at a time per name through savingFilename and
 * loadingFilename, and lastChangeTime against lastSaveTime decides whether a save is needed. Item
 * status changes travel from the map through cacheStatusListener to a STATUS_CHANGE broadcast and
 * an optional client listener.
 */
package com.CaldeTec.Hits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CacheCallback;
import unnamed.CachePreferences;
import unnamed.ContextPermissions;
import unnamed.FileDeleteTask;
import unnamed.LocalBroadcaster;
import unnamed.ServiceBinder;
import unnamed.ThreadSafeSet;

//Manages downloading, loading, and saving AudioCacheMap and data

public class AudioCacheService extends Service implements CacheCallback {
    /**
     * Each bind builds a new ServiceBinder constructed with this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    /**
     * The four receiver fields are created and registered once in onCreate, guarded by their null
     * checks, and are unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Stamped on every item status change and after each completed load, and compared with
     * lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured when a save starts and copied into lastSaveTime only when that save reports SAVED.
     * Changes made while the save runs therefore stay newer and still count as unsaved: a save
     * starts at 1000, a change lands at 1500, and SAVED sets lastSaveTime to 1000, so 1500 > 1000
     * still needs saving.
     */
    private long saveStartTime;
    /**
     * Count of downloads holding the foreground state, raised by showForegroundNotification and by
     * DOWNLOADING events for URLs that are not pending, lowered by the receivers, and clamped at
     * zero.
     */
    private int activeDownloads;
    /**
     * Name of the save in progress, or "" when none. startSaving drops a second request for the
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the normal load in progress, or "" when none. loadCache drops repeats of it, and the
     * loader receiver clears it when a result for it arrives.
     */
    private String loadingFilename;
    /**
     * Static, so the named maps outlive any single service instance. Created lazily as a
     * ConcurrentHashMap and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URLs whose download has been started here or reported as downloading. Created lazily and set
     * back to null each time it empties.
     */
    private Set<String> pendingUrls;
    /**
     * An empty name means no named cache has been chosen yet. setCurrentCache then merges the
     * unnamed items into the first named map.
     */
    private String currentCacheName = "";
    /**
     * Read when a save ends: if it is non-empty it is passed to loadCache and then cleared.
     */
    private String queuedFilename = "";
    LocalBroadcaster broadcaster;
    /**
     * Built once and reused, so text and progress set for one notification carry into later builds
     * unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public AudioCacheService() {

    }

    /**
     * Records under "notfound_" + filename in the "AudioCacheService" preferences that this file
     * should not be loaded again. loadCacheFile reads the same key to skip the load. Empty names
     * are ignored, and apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if( filename == null || filename.length() <= 0 )
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if( prefs == null )
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if( editor == null )
            return;
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }

    /**
     * Receives the outcome of deletions done by a map. Success becomes a DELETED broadcast, and
     * failure becomes an ERROR broadcast carrying the formatted message.
     */
    private AudioCacheMap.Listener deleteListener = new AudioCacheMap.Listener() {
        @Override
        public final void onDeleted(String key, String filename, boolean success) {
            if( success ) {
                broadcastDeleted(key, filename);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename) );
            }
        }
    };

    /**
     * Created during field initialization, before onCreate. Its status listener is attached in
     * onCreate because cacheStatusListener is initialized after this field.
     */
    private AudioCacheMap currentCache = new AudioCacheMap( getDefaultCapacity(), deleteListener );

    /**
     * When set, it is told of each status change after the local broadcast has been sent.
     */
    private Listener clientListener;
    /**
     * Every status change moves lastChangeTime forward, which makes hasUnsavedChanges true until a
     * later save completes. The change is then broadcast and forwarded to the client listener.
     */
    private Listener cacheStatusListener = new Listener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if( clientListener != null )
                clientListener.onStatusChanged(key, status);
        }
    };

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024; //capacity of an AudioCacheMap
    }

    /**
     * Expects a non-null name; an empty name is ignored. With no map, it switches without merging.
     * The same name does nothing. With no named cache yet, it switches and merges the unnamed
     * items in. Otherwise the old map is registered and its save is started before switching, and
     * nothing is merged. Example: current "a", request "b": "a" is registered and saved, then "b"
     * is looked up or loaded.
     */
    public final void setCurrentCache(final String filename) {
        if( filename.length() <= 0 )
            return;
        if( currentCache == null ) {
            switchCache(filename, false); //nothing to merge
            return;
        }
        if( filename.equals(currentCacheName) ) //no change
            return;

        if( currentCacheName == null || currentCacheName.length() <= 0 ) {
            switchCache(filename, true); //no named cache yet, keep the current items
            return;
        }
        // Registering first puts the outgoing map in the registry under its name, so it stays
        // reachable by that name after currentCache is replaced.
        registerCacheMap(currentCacheName, currentCache); //make sure current map is registered
        saveCache(currentCacheName);
        switchCache(filename, false);
    }

    /**
     * When no map is registered under the name, a fresh empty map becomes current, is registered,
     * and a load is started. The loader receiver later calls back here with merge=true once LOADED
     * arrives for this name. When a map exists, the listeners are moved onto it and, if asked, the
     * current items are merged in first.
     */
    private void switchCache(String filename, boolean mergeWithCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            currentCache = new AudioCacheMap( getDefaultCapacity(), deleteListener );
            currentCache.cacheStatusListener = cacheStatusListener;
            registerCacheMap(filename, currentCache);
            loadCache(filename); //result handled by LoaderReceiver
        }
        else {
            map.deleteListener = deleteListener;
            map.cacheStatusListener = cacheStatusListener;
            if( mergeWithCurrent && currentCache != null ) {
                if( map != currentCache )
                    map.mergeFrom( currentCache ); //map has all items from current cache
            }
            currentCache = map;
        }
        // Set in both branches, so when the LOADED result for this name arrives it matches
        // currentCacheName and gets applied.
        currentCacheName = filename;
    }

    /**
     * A null map removes the entry, and an empty name is ignored. The map is created on first
     * registration.
     */
    public static void registerCacheMap(String name, AudioCacheMap cacheMap) {
        if( name == null || name.length() <= 0 )
            return;
        if( cacheMaps == null )
            cacheMaps = new ConcurrentHashMap<>();
        if( cacheMaps == null )
            return;
        if( cacheMap != null )
            cacheMaps.put(name, cacheMap);
        else
            cacheMaps.remove(name);
    }

    /**
     * Returns null for an empty name, before anything is registered, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if( name == null || name.length() <= 0 )
            return null;
        return cacheMaps != null ? cacheMaps.get(name) : null;
    }

    /**
     * This setter and the three below do nothing once onDestroy has cleared currentCache.
     */
    public final void setItemFlag(final String url, final boolean isDownloaded) {
        if( currentCache != null )
            currentCache.setDownloaded(url, isDownloaded);
    }

    public final void setItemState(final String url, int requestId, CacheItem.Status state) {
        if( currentCache != null )
            currentCache.setState(url, requestId, state);
    }

    public final void setItemStatus(final String url, final CacheItem.Status status) {
        if( currentCache != null )
            currentCache.setStatus(url, status);
    }

    public final void setItemPosition(final String url, int position) {
        if( currentCache != null ) {
            currentCache.setPosition(url, position);
        }
    }

    /**
     * Creates the notification channel, makes sure a usable map exists with the status listener
     * attached, then registers the four relay receivers on the local broadcaster.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcaster.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The shared EMPTY map is replaced by a real one so that status changes can be stored and
        // reported.
        if( currentCache == null || currentCache == AudioCacheMap.EMPTY )
            currentCache = new AudioCacheMap( getDefaultCapacity(), deleteListener );
        currentCache.cacheStatusListener = cacheStatusListener;

        // Listens for downloader events; FileDownloaderReceiver updates item status and the
        // download count from them.
        if( downloaderReceiver == null ) { //receive info from the FileDownloader, relay it to the local broadcaster
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.CaldeTec.Hits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.CaldeTec.Hits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.CaldeTec.Hits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.CaldeTec.Hits.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null )
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if( saverReceiver == null ) { //receive info from the AudioCacheSaver, relay it to the local broadcaster
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.CaldeTec.Hits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.CaldeTec.Hits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // No save is in progress when this receiver starts listening.
                savingFilename = "";
            }
        }

        if( loaderReceiver == null ) { //receive info from the AudioCacheLoader, relay it to the local broadcaster
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.CaldeTec.Hits.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.CaldeTec.Hits.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // No load is in progress when this receiver starts listening.
                loadingFilename = "";
            }
        }

        // Results from AudioCacheUpdater, which records downloads in caches other than the current
        // one.
        if( updaterReceiver == null ) { //receive info from the AudioCacheUpdater, relay it to the local broadcaster
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.CaldeTec.Hits.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.CaldeTec.Hits.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null )
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * The receivers are unregistered first, so this instance gets no further results.
     * saveIfChanged must run before currentCache is cleared, because it saves that map; its result
     * is not awaited. The listeners are detached because the map can stay in the static registry
     * after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if( downloaderReceiver != null ) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if( saverReceiver != null ) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if( loaderReceiver != null ) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if( updaterReceiver != null ) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if( currentCache != null ) {
            currentCache.cacheStatusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * The status goes out as its enum name string, with the URL in the FILE extra.
     */
    private void broadcastStatusChanged(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.STATUS", status.name() );
        intent.putExtra("com.CaldeTec.Hits.extra.FILE", url);

        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent when the downloader reports that a transfer has started, with the source URL and the
     * target path.
     */
    private void broadcastDownloading(String fileUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", fileUrl);
        intent.putExtra("com.CaldeTec.Hits.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent only when the save whose name matches savingFilename completes.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent after a normal load is applied, or after a merge-and-delete load is merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent once per finished download. The updater receiver skips it when the current map already
     * reported the URL.
     */
    final void broadcastDownloaded(String fileUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", fileUrl);
        intent.putExtra("com.CaldeTec.Hits.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Used both by the map's delete listener and by deleteCachedFile; the file path goes in
     * TO_PATH.
     */
    final void broadcastDeleted(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", url);
        intent.putExtra("com.CaldeTec.Hits.extra.TO_PATH", filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent when download() finds the item cached and its file present, so no transfer is started.
     */
    private void broadcastAlreadyInCache(String fileUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", fileUrl);
        intent.putExtra("com.CaldeTec.Hits.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Shared by cancelled loads and cancelled saves; only the filename says which one it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.CaldeTec.Hits.extra.FILE", url);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A request for the name already loading is dropped. loadingFilename is cleared by LOADED for
     * the current or loading name, FILE_NOT_FOUND, CANCELLED or ERROR. A queued request for the
     * same name is consumed here.
     */
    final void loadCache(String filename) {
        if( filename == null || filename.length() <= 0 )
            return;
        if( filename.equals(loadingFilename) )
            return; //already in progress
        Intent loadIntent = new Intent( this, AudioCacheLoader.class );
        loadIntent.putExtra("com.CaldeTec.Hits.extra.FILENAME", filename);
        // Set before the loader starts, so a repeat request that arrives in the meantime is
        // dropped by the check above.
        loadingFilename = filename;
        startService(loadIntent);
        if( filename.equals(queuedFilename) )
            queuedFilename = "";
    }
    /**
     * Asks the loader to read another cache file and merge it, then delete it. The loader receiver
     * merges the current items into the map registered under that name, makes it current under the
     * current name, and deletes the file. Expects a non-null name.
     */
    public final void loadCacheFile(String filename) {
        if( filename.length() <= 0 )
            return;
        //check if the file has already been checked and not found
        boolean fileNotFound = false;
        if( filename.length() > 0 ) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                fileNotFound = prefs.getBoolean("notfound_" + filename, false);
        }
        // A file already marked not found is skipped, so a missing file is only probed once.
        if( !fileNotFound ) {
            //do not load and merge the current cache with itself
            if (!filename.equals(currentCacheName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.CaldeTec.Hits.extra.FILENAME", filename);
                loadIntent.putExtra("com.CaldeTec.Hits.extra.MERGE_AND_DELETE", true); //add data but delete file after load
                startService(loadIntent);
            }
        }
    }

    //save but only if actually necessary
    private void saveIfChanged() {
        if( hasUnsavedChanges() ) {
            startSaving(currentCacheName, currentCache); //do not wait for result
        }
    }
    /**
     * Saves the current map under the given name even if it differs from currentCacheName, as when
     * SAVE_CACHE passes an explicit filename.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }
    /**
     * A null or empty name, or a null map, is ignored, and a save already running under the same
     * name is not restarted. The saver intent carries only the filename, so the map is placed in
     * the registry under that name first.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if( filename == null || filename.length() <= 0 || cacheMap == null )
            return;
        if( filename.equals(savingFilename) ) //save already in progress with this filename
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(filename, cacheMap);
        saverIntent.putExtra("com.CaldeTec.Hits.extra.FILENAME", filename);
        savingFilename = filename;
        // Stamps the start of the save; the saver receiver copies this into lastSaveTime on
        // success.
        saveStartTime = System.currentTimeMillis();

        ContextPermissions.startForegroundService(this, saverIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //######################################

    //check for changes to the current cache, to see if saving is necessary
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    //######################################

    private NotificationCompat.Builder getNotificationBuilder() {
        if( notificationBuilder == null )
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle( getString(R.string.status_downloading) )
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) //so when posting updates, don't notify the user each time
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Each call counts one download. The receivers, or download when nothing is fetched, count it
     * back down and stop the foreground state at zero. All downloads share one notification id,
     * so each call replaces the shown notification.
     */
    private void showForegroundNotification(Notification notification) {
        // Every download share the same notification id, so the newest notification replaces what
        // is shown.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Counts one download back down. At zero it leaves the foreground and removes the
     * notification. Unlike the receivers, it does not save.
     */
    private void releaseForegroundNotification() {
        activeDownloads--;
        if( activeDownloads <= 0 ) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Recreates the set after the receivers have nulled it on emptying.
     */
    private void addPendingUrl(final String url) {
        if( pendingUrls == null )
            pendingUrls = new ThreadSafeSet<>();
        pendingUrls.add(url);
    }

    /**
     * Dispatches on the intent action. START only ensures the service is created, which makes
     * onCreate register the receivers. DOWNLOAD passes OVERWRITE as the re-download flag.
     * SAVE_CACHE and LOAD_CACHE fall back to the current cache name when no filename is given, and
     * return quietly when neither name exists.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if( action.equals("com.CaldeTec.Hits.AudioCache.action.START") ) {

        }
        else if( action.equals("com.CaldeTec.Hits.AudioCache.action.DELETE") ) {
            final String url = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
            deleteCachedFile( url );
        }
        else if( action.equals("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD") ) {
            String url = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.CaldeTec.Hits.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoPlay, autoPlayIntent);
        }
        else if( action.equals("com.CaldeTec.Hits.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
            if( (filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName; //if filename wasn't provided, use the current cache file name
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // completed save.
            boolean ifChanged = intent.getBooleanExtra("com.CaldeTec.Hits.extra.ONLY_IF_CHANGED", false);
            if( !ifChanged || hasUnsavedChanges() ) {
                saveCache(filename);
            }
        }
        else if( action.equals("com.CaldeTec.Hits.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
            if( (filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName; //if filename wasn't provided, use the current cache file name
            loadCache(filename);
        }
        // Per Android, START_NOT_STICKY means the system does not recreate the service after
        // killing it unless new intents are pending.
        return START_NOT_STICKY; //service is started and stopped as required
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }
    /**
     * Returns true when the download is pending, already cached with its file present, or newly
     * started. It returns false without a map or URL, or when caching is disabled. The count is
     * raised before validation, so every early exit below must release it. A URL that is already
     * pending returns before counting, so it is not counted twice.
     */
    public final boolean download(String url, boolean isReDownload, boolean autoPlay, PendingIntent autoplayIntent) {
        if( isPending(url) ) { //already in progress
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        if( currentCache == null || url == null || url.length() <= 0 ) {
            releaseForegroundNotification();
            return false;
        }

        // A re-download skips the cache check. A cached entry whose file is gone also falls
        // through to a fresh download.
        if( !isReDownload ) {
            if( currentCache.isCached(url) ) {
                //already downloaded
                String filePath = currentCache.getFilePath(url);
                File file = new File(filePath);
                if( file.exists() ) {
                    currentCache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, filePath);
                    releaseForegroundNotification();
                    return true;
                }
            }
        }
        //otherwise could not find in cache, or is redownloading (overwrite)
        if( !CachePreferences.isCacheEnabled() ) {
            releaseForegroundNotification();
            return false;
        }

        // The status is set before the transfer starts, so clients see QUEUED at once.
        currentCache.setStatus(url, CacheItem.Status.QUEUED); //tell client now
        File outputDirectory = new File( currentCache.getDirectory() );
        outputDirectory.mkdirs();

        // The temporary path is stored as the item's file path, so the downloader writes there and
        // later lookups use it.
        String outputFileName = currentCache.createTempPath( url );
        currentCache.setFilePath(url, outputFileName);

        Intent getFileIntent = new Intent(this, FileDownloader.class);
        getFileIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", url);
        getFileIntent.putExtra("com.CaldeTec.Hits.extra.TO_PATH", currentCache.getFilePath(url));
        getFileIntent.putExtra("com.CaldeTec.Hits.extra.ACCEPT_HEADER", "audio/*");
        getFileIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", autoPlay);
        // Receivers compare this name with currentCacheName to tell whether the result belongs to
        // the current map or to another cache.
        getFileIntent.putExtra("com.CaldeTec.Hits.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        getFileIntent.putExtra("com.CaldeTec.Hits.extra.TIMESTAMP", System.currentTimeMillis() ); //tell downloader when intent was created
        if( autoplayIntent != null )
            getFileIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The existence check above already decided whether to fetch, so the downloader is not
        // asked to overwrite.
        getFileIntent.putExtra("com.CaldeTec.Hits.extra.OVERWRITE", false); //already checked whether file exists
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // A response of type text/html is refused, for example an error page in place of audio.
        unacceptableMimeTypes.add("text/html");
        getFileIntent.putStringArrayListExtra("com.CaldeTec.Hits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(getFileIntent);

        // Added after the downloader is started. The count raised above stays up until a receiver
        // sees this URL end.
        addPendingUrl(url);

        return true;
    }
    /**
     * Returns false for a null key or while no URLs are pending.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }
    /**
     * Only sends CANCEL while the item is QUEUED or DOWNLOADING. The status change and count-down
     * happen later, when the CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if( currentCache == null || key == null || key.length() <= 0 )
            return;
        CacheItem.Status status = currentCache.getStatus(key);
        if( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
            Intent intent = new Intent("com.CaldeTec.Hits.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", key);
            intent.putExtra("com.CaldeTec.Hits.extra.TIMESTAMP", System.currentTimeMillis() ); //tell downloader when intent was created
            intent.putExtra("com.CaldeTec.Hits.extra.AUDIO_CACHE_FILENAME", currentCacheName );
            startService(intent);
        }
    }

    /**
     * Relays downloader events for the current cache, or for URLs the current map holds. Each end
     * event (DOWNLOADED, CANCELLED, ERROR) counts a download down only when it is for the current
     * cache or still pending, and at zero saves if changed and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //forwards FileDownloader messages
            final String action = intent.getAction();

            String intentAudioCacheName = intent.getStringExtra("com.CaldeTec.Hits.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache that is current now; after a
            // cache switch, older downloads compare false.
            boolean isCurrentCache = intentAudioCacheName != null && intentAudioCacheName.equals(currentCacheName);
            if ("com.CaldeTec.Hits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
                if( url == null || url.length() <= 0 || (!isCurrentCache && !currentCache.hasItem(url)) )
                    return; //only for the current cache or items it holds
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.TO_PATH");
                currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                // A download this instance did not start through download() is counted here, so
                // its end event can count it back down.
                if( !isPending(url) )
                    activeDownloads++; //counted back down when it finishes, is cancelled or fails
                addPendingUrl(url); //this is just so canceling downloads knows to update status
                broadcastDownloading(url, filename);
            } else if ("com.CaldeTec.Hits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
                if( url == null || url.length() <= 0 )
                    return;
                if( isCurrentCache || currentCache.hasItem(url) ) { //only for the current cache or items it holds
                    String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.TO_PATH");
                    currentCache.setDownloaded(url, true);
                    currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URL is removed from pendingUrls, since isPending turns
                    // false after removal.
                    final boolean isHandled = isCurrentCache || isPending(url);
                    if( pendingUrls != null ) {
                        pendingUrls.remove(url);
                        if( pendingUrls.isEmpty() )
                            pendingUrls = null;
                    }
                    broadcastDownloaded(url, filename);
                    if( isHandled ) {
                        activeDownloads--;
                        if( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // When the result belongs to another cache, AudioCacheUpdater records it in that
                // cache's file. Its reply reaches AudioCacheUpdaterReceiver, which skips a second
                // DOWNLOADED broadcast when the current map already holds the URL.
                if( !isCurrentCache ) { //need to set status on other caches as well
                    String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.TO_PATH");
                    if( intentAudioCacheName != null && !intentAudioCacheName.isEmpty() && url != null && !url.isEmpty() && filename != null && !filename.isEmpty() ) {
                        Intent updaterIntent = new Intent("com.CaldeTec.Hits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras()); //starts with original/source intent
                        updaterIntent.putExtra("com.CaldeTec.Hits.extra.AUDIO_CACHE_FILENAME", intentAudioCacheName);
                        updaterIntent.putExtra("com.CaldeTec.Hits.extra.KEY", url);
                        updaterIntent.putExtra("com.CaldeTec.Hits.extra.PATH", filename);
                        ContextPermissions.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.CaldeTec.Hits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification's text and progress bar. It does not touch item
                // status or the download count.
                String url = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
                if( url == null || url.length() <= 0 || (!isCurrentCache && !currentCache.hasItem(url)) )
                    return; //only for the current cache or items it holds
                long dloadValue = intent.getLongExtra("com.CaldeTec.Hits.extra.PROGRESS_BYTES", 0);
                long fileSize = intent.getLongExtra("com.CaldeTec.Hits.extra.TOTAL_BYTES", 0);
                //should update entry in progress bar
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.TO_PATH");
                if( filename != null ) {
                    // Keeps only the last path segment, splitting on '/' or else '\'. For example
                    // "/data/cache/song.mp3" becomes "song.mp3".
                    int i = filename.lastIndexOf('/');
                    if( i < 0 )
                        i = filename.lastIndexOf('\\');
                    if( i >= 0 )
                        filename = filename.substring(i+1);
                }
                else
                    filename = "";
                Notification notification = getNotificationBuilder()
                        .setContentText( filename )
                        .setProgress((int) fileSize, (int) dloadValue, false)
                        .build();
                // Posts under the foreground notification's id, so the notification already shown
                // is updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.CaldeTec.Hits.FileDownloader.broadcast.CANCELLED".equals( action )) {
                String url = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
                if( url == null || url.length() <= 0 || (!isCurrentCache && !currentCache.hasItem(url)) )
                    return; //only for the current cache or items it holds
                // The status is set for any URL that passes the filter, but the count drops only
                // for the current cache or pending URLs, matching what was counted up.
                currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                if( isCurrentCache || isPending(url) ) {
                    if( pendingUrls != null ) {
                        pendingUrls.remove(url);
                        if( pendingUrls.isEmpty() )
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.CaldeTec.Hits.FileDownloader.broadcast.ERROR".equals( action )) {
                String url = intent.getStringExtra("com.CaldeTec.Hits.extra.FROM_URI");
                if( url == null || url.length() <= 0 || (!isCurrentCache && !currentCache.hasItem(url)) )
                    return; //only for the current cache or items it holds
                // The downloader's message is relayed in the FILE extra. Without one,
                // broadcastError sends an empty FILE.
                currentCache.setStatus(url, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if( errorMessage != null && errorMessage.length() > 0 ) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.CaldeTec.Hits.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.CaldeTec.Hits.extra.FILE", errorMessage);
                    broadcaster.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();
                if( isCurrentCache || isPending(url) ) {
                    if( pendingUrls != null ) {
                        pendingUrls.remove(url);
                        if( pendingUrls.isEmpty() )
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Returns false when there is no map or key, caching is disabled, or the item is not cached.
     * Otherwise it returns true at once, and the deletion runs through FileDeleteTask, whose
     * callback marks the item not downloaded and READY and broadcasts the outcome. A stale entry
     * whose file is already gone is corrected without any broadcast.
     */
    public final boolean deleteCachedFile(final String key) {

        if( currentCache == null || key == null || key.length() <= 0 || !CachePreferences.isCacheEnabled() || !currentCache.isCached(key) )
            return false;

        final String filename = currentCache.getFilePath(key);
        if( filename != null && filename.length() > 0 ) {
            File file = new File(filename);
            if( file.exists() ) {
                FileDeleteTask.Callback deleteCallback = new FileDeleteTask.Callback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, filename);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                        }
                    }
                };
                new FileDeleteTask(deleteCallback).execute(filename);
            }
            else {
                //file not found even though it is marked as cached, so cached status should be updated
                currentCache.setDownloaded(key, false);
                currentCache.setStatus(key, CacheItem.Status.READY);
            }

        }

        return true;
    }

    //used by client
    public final CacheItem getCacheItem(final String url) {
        if( currentCache != null )
            return currentCache.getItem(url);
        return CacheItem.empty();
    }
    public final boolean hasItem(final String url) {
        if( currentCache != null )
            return currentCache.hasItem(url);
        return false;
    }
    public final boolean isCached(final String url) {
        if( currentCache != null )
            return currentCache.isCached(url);
        return false;
    }
    public final String getFilePath(final String url) {
        if( currentCache != null )
            return currentCache.getFilePath(url);
        return "";
    }
    public final String getCacheDirectory() {
        if( currentCache != null )
            return currentCache.getDirectory();
        return "";
    }
    public final String getTempPath(final String url) {
        if( currentCache != null )
            return currentCache.getTempPath(url);
        return "";
    }

    /**
     * SAVED means AudioCacheUpdater recorded a download in another cache. Autoplay fires and
     * DOWNLOADED is broadcast unless the current map already reported it, and only pending URLs
     * reduce the active-download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( "com.CaldeTec.Hits.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String url = intent.getStringExtra("com.CaldeTec.Hits.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.CaldeTec.Hits.extra.PATH");
                // An item that is no longer pending but is held by the current map was already
                // reported by FileDownloaderReceiver. Computed before the pending entry is removed
                // below.
                final boolean isReported = !isPending(url) && currentCache != null && currentCache.hasItem(url);
                if( !isReported && intent.getBooleanExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false) ) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT");
                    if( autoplayIntent != null ) {
                        try {
                            autoplayIntent.send();
                        }
                        catch( PendingIntent.CanceledException e ) {
                        }
                    }
                }
                // A pending URL is finished here: it is broadcast as downloaded and counted down,
                // and at zero the service saves and leaves the foreground.
                if (isPending(url)) {
                    if( pendingUrls != null ) {
                        pendingUrls.remove(url);
                        if( pendingUrls.isEmpty() )
                            pendingUrls = null;
                    }
                    broadcastDownloaded(url, path);
                    activeDownloads--;
                    if( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else if( !isReported ) {
                    broadcastDownloaded(url, path);
                }
            }
            else if( "com.CaldeTec.Hits.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String url = intent.getStringExtra("com.CaldeTec.Hits.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if( "com.CaldeTec.Hits.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String url = intent.getStringExtra("com.CaldeTec.Hits.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles two kinds of load. Merge-and-delete loads fold another file's map into the current
     * cache. Normal loads apply the map for the current name once it arrives, and drop results for
     * names that are no longer current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.CaldeTec.Hits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
                if( filename == null || filename.length() <= 0 )
                    return;
                boolean isHandled = false;
                if( intent.getBooleanExtra("com.CaldeTec.Hits.extra.MERGE_AND_DELETE", false) ) {
                    if (filename != null && filename.length() > 0) {
                        if( !filename.equals(currentCacheName) ) {
                            // Expects the loaded map to be registered under the file's name. If it
                            // is not, nothing is merged and no LOADED is broadcast.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if( map != null ) {
                                    map.deleteListener = deleteListener;
                                    map.cacheStatusListener = cacheStatusListener;
                                    if (map != currentCache && currentCache != null)
                                        map.mergeFrom(currentCache); //map has all items from current cache
                                    currentCache = map;
                                    // The merged map now replaces the old entry under the current
                                    // name.
                                    AudioCacheService.registerCacheMap(currentCacheName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the file is deleted in the background.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if( file.exists() ) {
                                    FileDeleteTask.Callback callback = new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(boolean success) {}
                                    };
                                    //delete cacheFile after loading
                                    new FileDeleteTask(callback).execute(filePath);
                                }
                                // Marked not found so that loadCacheFile never merges this file
                                // again, and its registry entry is then dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (AudioCacheService.cacheMaps != null)
                                        AudioCacheService.cacheMaps.remove(filename);
                                }
                                isHandled = true;
                            }
                        }
                    }
                    if( isHandled ) {
                        // Stamped so the merged items count as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else {
                    // Only a load for the current name is applied. switchCache merges whatever was
                    // gathered meanwhile into the map now registered under that name. If that map
                    // is still the current one, nothing is merged.
                    if( filename.equals(currentCacheName) ) {
                        switchCache(filename, true);
                        if( filename.equals(queuedFilename) )
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if( filename.equals(loadingFilename) )
                        loadingFilename = "";
                }
            } else if ("com.CaldeTec.Hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
                if( intent.getBooleanExtra("com.CaldeTec.Hits.extra.MERGE_AND_DELETE", false) ) {
                    //can safely ignore, just record it so it won't try again
                    markNotFound(AudioCacheService.this, filename);
                }
                else if( filename != null && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = ""; //no load in progress anymore
                }
            } else if ("com.CaldeTec.Hits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { //coming from the AudioCacheLoader, forward to the local broadcaster
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
                // Ignored unless it is the load in progress, so stale cancellations leave
                // loadingFilename alone.
                if( filename != null && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = ""; //no load in progress anymore
                }
            } else if ("com.CaldeTec.Hits.AudioCacheLoader.broadcast.ERROR".equals(action)) { //coming from the AudioCacheLoader, forward to the local broadcaster
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
                if( intent.getBooleanExtra("com.CaldeTec.Hits.extra.MERGE_AND_DELETE", false) ) {
                    //can safely ignore
                }
                else if( filename != null && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = ""; //no load in progress anymore
                }
            }
        }
    }
    /**
     * Results count only when their name matches savingFilename, so only the latest started save
     * changes state. Each ending clears savingFilename and runs a queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.CaldeTec.Hits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
                if( filename == null || !filename.equals(savingFilename) )
                    return;
                // Only success moves lastSaveTime forward. After CANCELLED or ERROR, changes stay
                // unsaved and saveIfChanged will try again.
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                savingFilename = ""; //file was saved, not currently saving anything
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.CaldeTec.Hits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                // No save time is recorded, so the cancelled save's changes still count as
                // unsaved.
                broadcastCancelled(filename);
                savingFilename = ""; //file not saved, not currently saving anything
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.CaldeTec.Hits.AudioCacheSaver.broadcast.ERROR".equals(action)) { //coming from the AudioCacheSaver, forward to the local broadcaster
                String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                // Reported as a generic error with no filename; lastSaveTime is left as it was.
                broadcastError();
                savingFilename = ""; //file was (probably) not saved, not currently saving anything
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }
}
