/*
 * Runs a radio-style screen that shows a playlist in a RecyclerView through PlaylistAdapter and
 * sends play, pause, stop, skip and per-track context actions to a bound AudioService as start
 * intents. Radio113719_PlaylistManager does the loading, expanding and saving, hands lists over
 * through its static loaded-playlist slot, and reports back by local broadcast;
 * PlaylistManagerReceiver then runs applyPlaylist, refreshList and savePlaylist.
 * AudioServiceReceiver and progressTicker copy the service's state, text and position into the
 * controls, but only while isPlayingThisPlaylist holds. onStart binds the service and registers
 * the receivers, and onStop undoes both. autoPlayIndex and autoPlayPending hold a start request
 * until both a playlist and a bound service exist, whichever of refreshList or onServiceConnected
 * comes last.
 */
package com.CaldeTec.Hits;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.ActionViewAnimator;
import unnamed.AdLoader;
import unnamed.AssetDescriptorTask;
import unnamed.BlinkTimer;
import unnamed.CacheCallback;
import unnamed.CachePreferences;
import unnamed.ContextPermissions;
import unnamed.DisplayUtils;
import unnamed.IdGenerator;
import unnamed.LocalBroadcaster;
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.DownloadController;
import unnamed.TimeFormatter;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * The activity is its own click listener for the transport buttons, and its own row-click and
 * context-menu listener for the adapter that refreshList creates with this three times over.
 */
public class Radio113719 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Brings each playlist item's cache entry back in line with the files on disk and with the
     * player, off the UI thread. doInBackground reads radio's fields without a null check, so
     * radio must be assigned before execute. It returns true when any entry changed, so
     * onPostExecute redraws the list once rather than once per item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio113719 radio;
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Set by any step that changes a flag or status, and read by onPostExecute to decide
            // whether to redraw.
            Boolean refresh = false;
            
            // With no playlist or no bound cache service nothing is checked, and the result stays
            // false.
            if ((radio.playlist != null) && (radio.cacheService != null)) {
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean useDownloads = CachePreferences.isAutoDownloadEnabled();
                
                if (radio.audioService != null) {
                    // isPlaying only means the service holds this same list, not that audio is
                    // sounding. When it doesn't, AudioItem.empty() stands in for the current item,
                    // so isSameAs below has a non-null value to compare with.
                    boolean isPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem playingItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    // Checking isCancelled on each pass lets cancel(true) from onStop end the loop
                    // between items; entries already changed stay changed.
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                CacheItem.Status status = cacheItem.status;
                                // A pinned entry stays pinned only while caching is on and its
                                // file still exists; turning caching off unpins every pinned item
                                // on the next pass.
                                if (cacheItem.pinned) {
                                    // Unpin the item if its file is no longer cached
                                    if (!useCache || !radio.isCachedFile(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                }
                                else {
                                    // An unpinned entry marked DOWNLOADED is re-pinned when its
                                    // file is still present, or put back to NONE when it isn't;
                                    // both cases count as a change.
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        // If the file is still cached, re-pin it; otherwise return to NONE
                                        if (useCache && radio.isCachedFile(cacheItem.fileName)) {
                                            radio.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            radio.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                                // Reads the status field again rather than reusing the earlier
                                // local, so the QUEUED and PLAYING checks see the entry as it
                                // stands after the pin step.
                                status = cacheItem.status;
                                // Queued items start downloading only when auto-download is on;
                                // live streams and items that aren't downloadable stay queued.
                                // Starting a download doesn't set refresh.
                                if (useDownloads && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING
                                         || status == CacheItem.Status.STREAMING) {
                                    // If not current or player is not running
                                    if (!isPlaying || !isCurrent) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // Mirror the player state on the current item
                            if (isPlaying && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(uri,
                                                CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(uri,
                                                CacheItem.Status.PLAYING);
                                    }
                                    refresh = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(
                                            uri, CacheItem.Status.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound only the pin and DOWNLOADED checks run; queued
                    // downloads and play states are left alone because there is no player to
                    // compare with.
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!useCache || !radio.isCachedFile(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (useCache && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return refresh;
        }
        
        @Override
        protected void onPostExecute(Boolean refreshList) {
            // onPostExecute runs on the UI thread, so touching the adapter here is allowed; a
            // cancelled task or an unchanged list skips the redraw.
            if (!isCancelled() && refreshList) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        // Data changed, but not the order
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113719_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * The reachability check goes through the static themeHelper, with the theme name "material"
     * as its argument.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    
    /**
     * Gives "radio_event"; the callers around the play and refresh actions use it with the
     * analytics title.
     */
    static private String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    static private AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    
    private String getListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Without artist, album or year the bare title is used, with no empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    // Build: title (artist, album, year)
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                else {
                    listeningText = title;
                }
                // The URI is added after the title only when hasUrl is true, with one space
                // between them.
                if (audioItem.hasUrl()) {
                    String uri = audioItem.uri;
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += uri;
                }
            }
            else {
                // With no title the URI alone is used; an item with neither title nor URI yields
                // an empty result.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    listeningText = audioItem.uri;
                }
            }
        }
        // Empty text is returned as is, so callers can fall back to the station name.
        return (listeningText.length() > 0) ? getString(R.string.listening_to, listeningText) : "";
    }
    
    /**
     * Receives the audio service's local broadcasts for state, position, now-playing text and
     * errors. onStart registers it and onStop removes it, so it only updates the screen while the
     * activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts about any other list are dropped, so a service busy with another screen's
            // list never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or names no State, so the
                // service must always send a valid state name.
                switch (AudioService.State.valueOf(stateValue)) {
                    // On Preparing the pause button shows at once, and the seek bar and clock
                    // restart at zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                        
                    // On Stopped the title is cleared, unless it already shows the no_track
                    // message, which stays so the user still sees why nothing plays.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                        
                    // A pause leaves the clock blinking until Playing, Preparing or Stopped calls
                    // stopBlink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, because they show per-item play status;
                // recyclerView is assumed set here, as onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // If the service is stopped, clear the text unless an informational message is shown
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)
                    && "com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the current one,
     * is pushed to the service when the service plays the same list, and refreshes the screen.
     * NOT_LOADED starts an expand, and an ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isRefresh is worked out before playlist is replaced below, because isSamePlaylist
                // must compare the service's list with the old one. After the swap it would
                // compare against the new list. The service counts as a refresh target when it
                // holds no list at all or holds the same list.
                boolean isRefresh = (audioService != null)
                                    && ((audioService.getPlaylist() == null) || audioService
                                            .getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before playlist is replaced. Repeat always restarts at OFF
                // on a new load, while getShuffleMode prefers the saved preference and only then
                // falls back on the old list.
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static slot rather than in the intent; a
                // null there leaves the current list in place.
                Playlist newPlaylist = Radio113719_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshList so the current index taken from the
                    // service is set before the adapter draws. savePlaylist then writes the merged
                    // list back through the manager.
                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // Make sure the service is playing from the latest list
                    if (isRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws the clock and buttons from the service, and starts blinking again if
                    // the service is paused on this list.
                    updateNowPlaying();
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.State.Paused)) {
                        startBlink();
                    }
                }
            }
            else if ("com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as a load, but nothing is saved here, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean isRefresh = (audioService != null)
                                    && ((audioService.getPlaylist() == null) || audioService
                                            .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio113719_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    // Make sure the service is playing from the latest list
                    if (isRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Update the refresh icon
                stopRefreshProgress();
            }
            else if (!"com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses only ERROR_EXPANDING changes anything. valueOf throws on a
                // status name that PlaylistStatus doesn't define.
                String statusValue = intent
                        .getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected leaves it in
     * place, so code that uses it checks for null, not for serviceBound.
     */
    private AudioService audioService;
    
    // Indicates the activity is bound to the audio service
    private boolean serviceBound = false;
    
    // Indicates bindService() was requested
    private boolean bindRequested = false;
    
    /**
     * Handles the audio service binding. On connect it syncs the title, buttons and blink, then
     * reconciles the two playlists, then runs any pending auto-play; the order matters because
     * canAutoPlay depends on which list the service ends up holding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; if that reference is empty,
            // audioService is null and the playlist and auto-play steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Set the status text based on any current song state
            updateNowPlaying();
            
            // If paused, start blinking the indicator
            if (audioService != null) {
                if (isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                    startBlink();
                }
            }
            
            // Without a playlist yet, reconciling and auto-play wait for refreshList, which checks
            // the same flags once the list arrives.
            if ((playlist != null) && (audioService != null)) {
                // Get the list the service is using
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service takes this list, and auto-resume is turned off so the service
                // doesn't restart a track on its own.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    // Brand new service, so set the service's list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Take over the service's playlist and its player state
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // If requested, play specified track, but only when the service is stopped, or is
                // paused on a different list, as in refreshList
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist));
                // An explicit index from the launch intent wins over the default start at track 0.
                // Both markers are cleared even when canAutoPlay is false, so a later reconnect
                // doesn't start playback again.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    
    private boolean cacheBound;
    
    private AudioCacheService cacheService;
    
    /**
     * Handles the cache service binding. The current cache is named before the screen's own cache
     * file is loaded; that order is kept on every connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadCacheFile("Radio113719_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the callback along with the flag, so nothing is kept for a cache service that
            // is gone.
            cacheCallback = null;
        }
    };
    
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    private LocalBroadcaster broadcastManager;
    
    private CacheCallback cacheCallback;
    /**
     * Cancelled and dropped in onStop; doInBackground returns false until a playlist and the cache
     * service are both present.
     */
    private CacheSyncTask cacheSyncTask;
    
    protected LinearLayoutManager layoutManager;
    /**
     * Found once in onCreate and then used without null checks in several places, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    
    /**
     * The list the screen shows. It can be replaced by a loaded or expanded list, by the service's
     * own instance in onServiceConnected, or by one built from resources in onCreate.
     */
    private Playlist playlist;
    
    /**
     * Both colours are replaced by applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch text colour.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;
    
    private int swatchColor;
    
    /**
     * -1 means the station id isn't known yet; onCreate fills it from StationNameHelper, and the
     * share actions use it for the station-name fallback.
     */
    int iconRes = -1;
    
    /**
     * True when the track resource arrays need the manager to expand them; onStart, onStop and
     * onRestart only load, save or expand in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that didn't come from the notification; it asks refreshList or
     * onServiceConnected to start track 0 once both a list and the service exist.
     */
    private boolean autoPlayPending;
    private MenuItem refreshItem;
    /**
     * Records that the spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it then, and it is saved in the instance state.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the menu; set whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    
    /**
     * -1 means no request is pending. The pair survives the trip to the system settings screen or
     * permission dialog, and every exit path sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;
    
    /**
     * Replaced in onStart by the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private static boolean enabled = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is up. It is saved in the bundle, and the dialog's OK and
     * cancel handlers clear it, so a restore only brings the info back when the user hadn't closed
     * it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved under
     * "GettingTrackInfo", and onCreate treats a restored one as a reason to skip the cached
     * playlist load.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml with a stream URI; volatile so a write on another thread is seen by
     * the next read on the UI thread.
     */
    volatile String lastBadHtml;
    
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    
    private int displayRotation = -1;

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state (removed,
     * read-only, shared) counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Each run flips blinkOn and the clock's visibility, so two runs make one on-off cycle; with
     * no clock view found yet a run does nothing.
     */
    private class TimeIntervalRunnable implements Runnable {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkOn) {
                    timeText.setVisibility(View.VISIBLE);
                }
                else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    }
    
    private BlinkTimer blinker = new BlinkTimer(new TimeIntervalRunnable());
    
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent, or -1 for none; only read from the intent on a fresh
     * start, not when restoring.
     */
    private int autoPlayIndex = -1;
    private TextView timeText;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    /**
     * Kept in step with the title view by setTrackTitle. It is saved and restored, and compared
     * with no_track to keep that message on screen.
     */
    private String statusText;
    private TextView titleText;
    private ImageButton stopButton;
    private ImageButton playButton;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    
    private Toast toast = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.Radio113719_activity_title);
        // Swaps the controls stub for radio_controls; setting NO_ID means the inflated root keeps
        // its own id, which findViewById(R.id.music_controls) then finds in onToolbarSwatchReady.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id declared in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if still unset and wired only if found, so a layout
        // without one of them still works.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (iconRes == -1) {
            iconRes = StationNameHelper.getStationId(this);
        }
        boolean trackInfoWanted;
        // Restoring after recreation: track info, status text, spinner state and expandability all
        // come back from onSaveInstanceState under the same keys.
        if (bundle != null) {
            trackInfoWanted = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWanted;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as wanted info, so the playlist load below
            // uses a max age of 0 instead of a day.
            if (pendingTrack != null) {
                trackInfoWanted = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoWanted = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch intent's track index and the pending auto-play only apply to a fresh
            // start; a recreated activity never starts playback on its own.
            autoPlayIndex = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        autoPlayPending = (bundle == null) && !fromNotification;
        // The list is only loaded or built here when the manager is idle; otherwise the manager's
        // broadcast will deliver it.
        if (!Radio113719_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113719_track_types,
                    R.array.Radio113719_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is one day. The max age drops to 0 when a track-info dialog is
                // shown or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoWanted ? 86400000L : 0L);
            }
            else {
                // A list that needs no expanding is built straight from the resource arrays, with
                // no manager round trip. refreshList may run before the service binds; auto-play
                // then waits for onServiceConnected.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio113719/radio_playlist_17";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Radio113719_track_files,
                        R.array.Radio113719_track_titles,
                        R.array.Radio113719_track_descriptions,
                        R.array.Radio113719_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, the flags are worked out only on a fresh start, since a
            // restore already brought them back; an ongoing expand shows the spinner, or marks it
            // pending until the menu exists.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113719_track_types, R.array.Radio113719_track_files);
            }
            if (Radio113719_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor for the theme's default colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item shows as an icon in the toolbar, or is removed entirely when shareVisible
        // is false.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // The refresh item is kept only for expandable lists; a spinner asked for before this
        // point starts now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // The toast is shown for every tap on this item, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat choice is handled only with a playlist; without one the selection goes
            // on to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatModeSelected(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatModeSelected(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatModeSelected(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        string = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasUrl())) {
                        if (string.length() > 0)
                            string = string + " ";
                        string = string + audioItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    string = getListeningText(this.playlist.getCurrentItem());
                }
                if (string.length() == 0)
                    string = getString(R.string.listening_to, StationNameHelper.getStationName(this, this.iconRes));
                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", string);
                startActivity(localIntent);
                handled = true;
                break;
            // Both shuffle choices leave handled false, so the superclass also gets the selection
            // after the mode changes.
            case R.id.shuffle_mode_off:
                shuffleModeSelected(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleModeSelected(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass only sees items this switch left unhandled.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View paramView)
    {
        if (paramView == null) {
            return;
        }
        int id = paramView.getId();
        // Play always hands the service this list again and sends its current index, or 0 without
        // a list, so pressing play after browsing starts the row the user moved to.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // Skipping goes through the service only when it plays this list; otherwise only the
            // list's own current index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator switches between the two modes and shows the matching message
            // as a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                shuffleModeSelected(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                shuffleModeSelected(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
            // playlist it starts as if OFF.
            Playlist.RepeatMode nextMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (nextMode)
            {
                case OFF:
                    repeatModeSelected(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatModeSelected(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatModeSelected(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position, player state and current track each time the screen goes to
        // the background.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int paramInt)
    {
        Dialog localObject;
        switch (paramInt)
        {
            // Dialog 2 shows the track info. The view is kept in trackInfoView so onPrepareDialog
            // can fill it and onSaveInstanceState can read its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later restore doesn't reopen a
                // dialog the user closed.
                localObject = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int which)
                    {
                        Radio113719.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface paramDialogInterface) {
                        Radio113719.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is the progress spinner; the fetch itself starts in onPrepareDialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                localObject = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface paramDialogInterface)
                    {
                        // Cancelling stops the fetch task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and starts a new fetch. With no task
                        // running the cancel only closes the dialog.
                        if (Radio113719.this.trackInfoTask != null)
                        {
                            Radio113719.this.trackInfoTask.cancel(true);
                            Radio113719.this.trackInfoTask = null;
                            Radio113719.this.pendingTrack = null;
                            Radio113719.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                localObject = super.onCreateDialog(paramInt);
                break;
        }
        return localObject;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the kept view on each showing. Every section hides its heading, line and text
            // together when its value is null or empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; scrolling before the text is
                            // measured would have no height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio113719.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Showing the progress dialog starts the fetch for pendingTrack; the path depends on
            // the item's type.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                // For a live stream whose URI differs from lastBadHtml the stream info is
                // downloaded; a URI equal to lastBadHtml shows the item's own fields at once with
                // an empty header.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrack = item;
                        DownloadController.DownloadCallback streamListener = new DownloadController.DownloadCallback() {
                            public void onError(String url, int errorCode) { }
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        DownloadController streamTask = new DownloadController(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingTrack = item;
                // The callback may arrive off the UI thread, so it clears the task fields and
                // posts the dialog swap to handler.
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A file shows its tags over the cleared fields.
                                    removeDialog(3);
                                    applyTrackInfo(item, null);
                                    if (info != null) {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items are opened from the APK assets under the playlist folder. Example:
                // folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder opens
                // "a.mp3" directly.
                if (item.isAsset()) {
                    AssetDescriptorTask assetTask = new AssetDescriptorTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset can't be opened, the dialog still shows title and
                        // description, with artist, album and year left empty.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    applyTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by URI with TrackInfoLoader.
                TrackInfoLoader loader = new TrackInfoLoader(fileListener);
                trackInfoTask = loader;
                loader.execute(new String[] {item.uri});
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog is just
            // removed, in a post so it doesn't happen inside the prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Stores the pending action before asking, because the answer comes back in onActivityResult
     * with request code 50, which resumes the action when the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingSoundType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this app's package.
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        startActivityForResult(localIntent, 50);
                        break;
                    // Any button other than OK, including negative, drops the pending request.
                    default:
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface paramDialogInterface) {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Needs storage write permission before setting a sound. Menu types 1, 2 and 3 map to sound
     * types 1, 2 and 4, the codes getSoundTypeLabel and setSoundForItem expect.
     */
    private void setSoundWithPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingSoundType = position;

        // Any result other than PERMISSION_GRANTED means the permission is not
        // held yet.
        if (ContextPermissions.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, matching the direct
                                        // request below.
                                        ActivityCompat.requestPermissions(Radio113719.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        } else {
            // Example: menu type 3, set alarm, for row 5 calls setSoundForItem(5, 4).
            switch (type) {
                default:
                    break;

                case 1:
                    setSoundForItem(position, 1);
                    break;

                case 2:
                    setSoundForItem(position, 2);
                    break;

                case 3:
                    setSoundForItem(position, 4);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are this activity's storage requests and use the same type mapping
        // as setSoundWithPermission. An empty results array, when the request was interrupted,
        // counts as denied.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundForItem(pendingSoundType, 1);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundForItem(pendingSoundType, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundForItem(pendingSoundType, 4);
                break;
        }

        // Cleared for every result, including codes passed to the superclass, so a stale pending
        // pair can never be replayed.
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    private boolean canWriteSettings() {
        boolean bool;

        // Before API 23 there is no runtime write-settings grant, so writing is always allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            bool = Settings.System.canWrite(this);
        } else {
            bool = true;
        }

        return bool;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. A grant resumes the pending action through
        // setSoundWithPermission, which then checks storage permission too.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            } else if ((pendingPermissionRequest != -1) && (pendingSoundType != -1)) {
                setSoundWithPermission(pendingPermissionRequest, pendingSoundType);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlayingThisPlaylist() {
        boolean bool;

        // False whenever either side is missing.
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
            bool = true;
        } else {
            bool = false;
        }

        return bool;
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops its callback from acting on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    protected void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
            // as an empty list, so 0 is saved instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // getPreferences is private to this activity; commit writes at once, so the values are
            // on disk before the activity can be killed.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    protected void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Without a saved value the list starts at row 0.
            int itemIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int swatchText) {
        // -1 means no palette colour was found; the controls then keep their background, and only
        // the tint is reapplied.
        if (paletteColor != -1) {
            swatchColor = paletteColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(swatchText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands newList to a bound service while keeping the track the service is on. If the service
     * holds no list, it just receives newList. If it holds a list that isSamePlaylist rejects, the
     * method returns early and the service keeps its own list. Otherwise the current index is
     * looked up by item, then by URI. Example: the service is on item "b.mp3" at index 4 and
     * newList holds it at index 6, so newList's current index becomes 6.
     */
    private void applyPlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            // Get the playlist that the AudioService is using
            Playlist listInService = audioService.getPlaylist();
            if (listInService != null) {
                // The service's index is only searched for when the service holds a list other
                // than the current playlist.
                Playlist.prepare();
                if (!listInService.isEqualTo(playlist)) {
                    if (!listInService.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentTrack = listInService.getCurrentIndex();
                    // The stored index is trusted only while it still points at the item the
                    // service is playing; otherwise it is searched again by item and then by URI.
                    if ((currentTrack == -1)
                            || !AudioItem.areSame(listInService.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Look up the service's current item in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Fall back on the media URI
                                currentTrack = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // If the position is valid, set it as the current track
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied whenever the service holds a list, so the rows show
                // the right play status after the swap.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later lists are swapped into it so the RecyclerView
        // keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio113719));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position from saveListState is applied on every refresh, including after an
        // expand.
        restoreScrollPosition();
        // Auto-play follows the same rule as onServiceConnected. Without a service both markers
        // are kept for the connection; with one, the index is cleared and autoPlayPending always
        // ends false.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The menu item id carries the playlist position and the group id the action, as
     * onCreateTrackContextMenu adds them. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            AudioItem sharedAudioItem = null;
            switch (item.getGroupId()) {
            // Each sound action is offered only when allowed. It asks for write-settings access
            // first, then storage permission inside setSoundWithPermission, before setSoundForItem
            // runs.
            case 1: // Set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1/*type*/, position);
                    }
                    else {
                        requestWriteSettingsPermission(1/*type*/, position);
                    }
                }
                break;
            case 2: // Set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Set alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // The share text falls back on the station name when the item has neither title nor
            // URI.
            case 4: // Send as text
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        sharedAudioItem = playlist.getItem(position);
                        if (sharedAudioItem != null) {
                            String listeningMessage = getListeningText(sharedAudioItem);
                            if (listeningMessage.length() == 0) {
                                listeningMessage = getString(R.string.listening_to, StationNameHelper.getStationName(this, iconRes));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", listeningMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Showing dialog 3 is what starts the info fetch, through onPrepareDialog.
            case 6: // Get info
                if (playlist != null) {
                    sharedAudioItem = playlist.getItem(position);
                    if (sharedAudioItem != null) {
                        pendingTrack = sharedAudioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the item and plays it when done. The play intent carries the row, the
            // playlist id, the manager's action prefix and a load intent, so the service can
            // rebuild the list itself. Each PendingIntent gets a fresh IdGenerator request code,
            // because PendingIntents that differ only in extras would otherwise share one entry.
            case 11: // Download a single item and play it when done
                if (playlist != null) {
                    sharedAudioItem = playlist.getItem(position);
                    if (sharedAudioItem != null) {
                        if (sharedAudioItem.isDownloadable() && !sharedAudioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist resumePlaylist = playlist;
                            String title = sharedAudioItem.title;
                            Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                            if (resumePlaylist != null) {
                                playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID",
                                        resumePlaylist.id);
                            }
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio113719_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio113719_PlaylistManager.createLoadIntent(this,
                                    "Radio113719_playlist.json");
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the same
                                // autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(sharedAudioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI",
                                            sharedAudioItem.uri);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without autoplay, by direct call or by DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: // Queue download of a single item
                if (playlist != null) {
                    sharedAudioItem = playlist.getItem(position);
                    if (sharedAudioItem != null) {
                        if (sharedAudioItem.isDownloadable() && !sharedAudioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(sharedAudioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI",
                                        sharedAudioItem.uri);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without one the selection is dropped.
                if ((playlist != null) && (cacheService != null)) {
                    sharedAudioItem = playlist.getItem(position);
                    if (sharedAudioItem != null) {
                        cacheService.cancelDownload(sharedAudioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is playing from this list; on any
            // other row the selection does nothing.
            case 16: // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Example: resetting row 2 while the service plays row 2 of this list restarts
            // playback and zeroes the cached position. On any other row only the cached position
            // is zeroed, and only with the cache service bound.
            case 18: // Reset position
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist())
                                              && playlist.isCurrentIndex(position);
                    boolean requestRefresh = false;
                    if (isPlaylistMatch) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        // Reset the cached position to 0
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getItemUri(position), 0);
                        }
                        requestRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getItemUri(position), 0);
                        requestRefresh = true;
                    }
                    if (requestRefresh) {
                        // Force UI to update progress indicator
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // isn't bound.
            case 19: // Delete single cache item
                if (playlist != null) {
                    sharedAudioItem = playlist.getItem(position);
                    if (sharedAudioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(sharedAudioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI",
                                    sharedAudioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Asks the manager to load the saved JSON list; its reply comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.CaldeTec.Hits.Radio113719.PlaylistManager.action.LOAD",
                null,
                this,
                Radio113719_PlaylistManager.class);
        loadIntent.putExtra(
                "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", 
                "Radio113719_playlist.json");
        loadIntent.putExtra(
                "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Accepts sound types 1, 2 and 4 only and throws for any other, so callers must map menu type
     * 3 to 4 first.
     */
    private String getSoundTypeLabel(int type) {
     int strId = -1;
     String localized = null;
     switch (type) {
         case 1/*Ringtone*/:
             strId = R.string.ringtone;
             break;
         case 2/*Notification*/:
             strId = R.string.notification_sound;
             break;
         case 4/*Alarm*/:
             strId = R.string.alarm_sound;
             break;
         default:
             throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
     }
     localized = getString(strId);
     return localized;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone device for ringtones. Example: a tablet with no telephony asking for type 1 gets the
     * wifi toast and nothing is set.
     */
    private void setSoundForItem(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem originalItem = null;
                if (playlist.isValidIndex(position)) {
                    originalItem = playlist.getItem(position);
                }
                AudioItem soundItem = originalItem;
                if (soundItem != null) {
                    // Disallow live streams
                    if (soundItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, 
                                                 getSoundTypeLabel(type)), 
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    else if (!isPhoneDevice() 
                             && (type == 1/*Ringtone*/)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi, 
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM",
                                        soundItem);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, 
                                     getSoundTypeLabel(type)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused, so quick toggles replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
     }

    private void showConfirmDialog(String text, 
                        DialogInterface.OnClickListener listener,
                        DialogInterface.OnCancelListener cancelListener) {
     
     // Both buttons share one listener, which tells them apart by the which argument.
     AlertDialog builder = new AlertDialog.Builder(this)
              .setMessage(text)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create();
     
        builder.show();
     
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view isn't found, so the text is still saved and
        // restored.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setTimeText(String formatted) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(formatted);
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared before the post so a cancel arriving meanwhile finds no task to cancel.
        trackInfoTask = null;
        pendingTrack = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(3/*InProgress*/);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2/*TrackInfo*/);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String inNewHtml) {
        String newHtml = inNewHtml;
        // A null lastBadHtml counts any non-null URI as new; a null URI is never new.
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    private boolean isCachedFile(String fromUri) {
        boolean found = false;
        // Null, empty or no cache service all give false; otherwise the cache service gives the
        // path and the file's presence decides.
        if ((cacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
            String toPath = cacheService.getFilePath(fromUri);
            File outputFile = new File(toPath);
            found = outputFile.exists();
        }
        return found;
    }

    /**
     * Fills the track info fields that onPrepareDialog displays. Only the exact StreamInfo.empty()
     * instance counts as "no header", because the comparison is by identity. Artist, album and
     * year are cleared; a file's tags are filled in after this.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo infoHeader) {
        String shoutcastHtml;
        if ((infoHeader != null) && (infoHeader != StreamInfo.empty())) {
            String br = System.getProperty("line.separator");
            // Example: item title "Hits" and header title "Song X" give "Hits", two line breaks,
            // then "Song X"; an empty header title leaves "Hits" alone.
            trackInfoTitle = (infoHeader.getTitle().length() > 0) ? item.title + br + br + infoHeader.getTitle() : item.title;
            // A non-zero header status shows as online, zero as offline; listener counts and
            // bitrate follow, one per line.
            shoutcastHtml = getString((infoHeader.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + br + getString(R.string.metadata_current_listeners, infoHeader.currentListeners, infoHeader.uniqueListeners)
                    + br + getString(R.string.metadata_peak_listeners, infoHeader.peakListeners)
                    + br + getString(R.string.metadata_max_listeners, infoHeader.maxListeners)
                    + br + getString(R.string.metadata_bitrate, infoHeader.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastHtml = "";
        }

        trackInfoShoutcast = shoutcastHtml;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    private void resetProgress() {
        if (progressBar == null) {
            // The seek bar field is only set here and cleared in onStop, so other code treats it
            // as optional.
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startRefreshProgress() {
        // Before the menu is built the spinner can't start; the pending flag lets
        // onCreateOptionsMenu start it later.
        if (refreshItem != null) {
            ActionViewAnimator.start(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
     }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
     }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.CaldeTec.Hits.Radio113719.PlaylistManager.action.EXPAND",
                                           null, 
                                           getApplicationContext(), 
                                           Radio113719_PlaylistManager.class);
        // The manager gets a playlist carrying only name, modes and id through its static slot;
        // the resource array ids and the save-after-expanding flag go as extras.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio113719/radio_playlist_17";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio113719_PlaylistManager.setLoadedPlaylist(
                         playlistExpander.build());
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", 
                                R.array.Radio113719_track_files);
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", 
                                R.array.Radio113719_track_titles);
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                                R.array.Radio113719_track_descriptions);
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                                R.array.Radio113719_track_types);
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
                                "Radio113719_playlist.json");
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true);
        startService(playlistIntent);
        startRefreshProgress();
    }

    private void stopBlink() {
        if (blinker != null) {
            // Only stops when the clock view exists, and makes it visible again so a stop
            // mid-blink never leaves the clock hidden.
            if (timeText != null) {
                blinker.stop();
                timeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateNowPlaying() {
        if (audioService != null) {
            // Set the status text based on any current song state
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is read from the service only when the view was released, as
                    // playTrackAt and onStop do; otherwise broadcasts keep it current.
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = -1;
                    position = audioService.getPosition();
                    String formattedTimeText = "0:00";
                    if (position != -1) {
                        formattedTimeText = TimeFormatter.format(position);
                    }
                    setTimeText(formattedTimeText);
                    // Keep the progress display updated while playing
                    if (audioService.isPlaying()) {
                        if (timeText != null) {
                            // Removing first keeps a single ticker queued, however often this
                            // method runs.
                            timeText.removeCallbacks(progressTicker);
                            timeText.postDelayed(
                                    progressTicker,
                                    1000/*OneSecondTimerDelay*/);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                // Refresh play indicators based on current state
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and clock once a second and posts itself again only while the service
     * is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position = -1;
                if (progressBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 is passed on as is; the SeekBar clamps it to its
                        // minimum while the clock shows 0:00.
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker,
                                                1000/*OneSecondTimerDelay*/);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressTicker,
                                             1000/*OneSecondTimerDelay*/);
                    }
                }
            }
        }
    };

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            ActionViewAnimator.stop(refreshItem);
        }
        // Cleared even when the menu item doesn't exist, so a later menu build doesn't start a
        // finished spinner.
        refreshPending = false;
     }

    private void applyToolbarColor(int themeColor) {
        // -1 means no colour was given. The contrast colour of the toolbar theme is used, and if
        // the theme attribute can't be resolved accentColor keeps its previous value.
        if (themeColor == -1) {
            // Get a default from the theme
            int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeId));
                accentColor = themeColor;
            }
        }
        else {
            accentColor = themeColor;
        }
        toolbarColor = accentColor;
        int toolbarThemeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The toolbar tint is derived from the accent inside the toolbar theme; without that
            // theme it equals the accent.
            toolbarColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }
        // These locals shadow the fields of the same names, so the cached views stay as they were.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView)findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index moves first, so the list the service receives already points at the chosen
            // track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; no adapter or no service means nothing is sent.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex)
                : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra(
                    "com.CaldeTec.Hits.extra.TRACK_INDEX",
                    trackIndex);
            startService(startIntent);
            // Dropping the title view makes the next updateNowPlaying read the new title from the
            // service.
            titleText = null;
            // When not yet bound, the start intent is also used to bind, and updating waits for
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.CaldeTec.Hits.Radio113719.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Radio113719_PlaylistManager.class);
        saveIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
                            "Radio113719_playlist.json");
        // The save intent carries only the file name, so the list itself goes through the
        // manager's static slot, set before the service starts.
        Radio113719_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void shuffleModeSelected(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Both the screen's list and the service's list get the mode, so it holds whichever
            // one drives playback; getShuffleMode reads the stored name back.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void repeatModeSelected(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service takes the mode through its own setter, while the screen's list gets the
            // field set directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public void onTrackClick(int itemPosition) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (itemPosition < 0)
            return;

        playTrackAt(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt) {
        // Menu items use the action as group id and the row as item id, which is how
        // onContextItemSelected reads them back.
        if ((this.playlist == null) || !this.playlist.isValidIndex(paramInt))
            return;

        AudioItem paramAudioItem = this.playlist.getItem(paramInt);
        if (paramAudioItem != null) {
            paramContextMenu.setHeaderTitle(paramAudioItem.title);
            paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
        } else {
            paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item is offered only on phone devices, matching the check in
        // setSoundForItem.
        if ((this.ringtoneAllowed) && (isPhoneDevice()))
            paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
        if (this.notificationAllowed)
            paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmAllowed) {
            paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareAllowed)
            paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of choice: stored preference, then the current list, then the service, then
        // SEQUENTIAL. valueOf throws on a stored name that ShuffleMode doesn't define.
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode itemShuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (itemShuffleMode == null) {
            if (playlist != null) {
                itemShuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    itemShuffleMode = audioService.getShuffleMode();
                }
                else {
                    itemShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return itemShuffleMode;
    }

    private SharedPreferences getAudioPrefs() {
        // A named file shared by the shuffle and repeat preferences, separate from the
        // activity-private file used for list state.
        return getSharedPreferences(
                "com.CaldeTec.Hits.AudioActivity",
                MODE_PRIVATE);
     }

    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here. An EXPANDED status expands again, SAVED
        // reloads when the saved file is over a day old, and any other status changes nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio113719_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if the saved file is more than one day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys here must match the ones onCreate reads.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken only while the info dialog is up, and the key is written
        // only then; otherwise onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the stored player type into the field.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; the START intent tells the service this screen's player type.
        if ((serviceBound != true) && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.CaldeTec.Hits.audio.action.START", 
                                            null, 
                                            this, 
                                            AudioService.class);
            startIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when absent, so a second onStart without onStop doesn't
        // register it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter temp = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            temp.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            temp.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, temp);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter temp = new IntentFilter("com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            temp.addAction("com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            temp.addAction("com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            temp.addAction("com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            temp.addAction("com.CaldeTec.Hits.Radio113719.PlaylistManager.broadcast.ERROR");
            temp.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, temp);
            }
        }
     
        // Set the state based on any current song state
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Save the playlist unless it is still being saved or expanded
        if (playlistExpandable && 
            !Radio113719_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, and clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The view references are released and looked up again when next needed.
        titleText = null;
        progressBar = null;
        stopRefreshProgress();
        // Both restart from onServiceConnected after the next onStart.
        stopBlink();
        // Removes a queued progressTicker; updateNowPlaying posts a new one when playback shows
        // again.
        if (timeText != null) {
            timeText.removeCallbacks(progressTicker);
        }
    }
}
