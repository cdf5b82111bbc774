/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending intents to a bound AudioService. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio113711_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * audio service and registers the broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service callbacks and broadcasts reach the screen only between those two
 * calls. Long-pressing a track opens a context menu whose group ids select sharing, a track info
 * dialog, setting a system sound behind storage and write-settings permission prompts, or cache
 * downloads through AudioCacheService. Shuffle and repeat choices are stored in shared preferences
 * and pushed both to the screen's list and to the service's list.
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
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

/**
 * The activity is its own click listener for the transport buttons and its own track click and
 * context menu listener, so the adapter created in refreshAdapter calls straight back into
 * onTrackClick and onCreateTrackContextMenu with a track index.
 */
public class Radio113711 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // Static Fields
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Intent extra holding a track index to start playing. onCreate reads it only when there is no
     * saved state, and -1, its default, means no track was requested.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Id of the managed track-details dialog. onCreateDialog, onPrepareDialog and showDialog calls
     * all switch on it. It has the same value as REQUEST_PERMISSION_NOTIFICATION, but dialog ids
     * and request codes are separate number spaces.
     */
    private static final int INFO_DIALOG_ID = 2;
    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate. Each key string has to
     * be the same on both sides, or that value is lost when the activity is recreated.
     */
    private static final String PENDING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    /**
     * Name of the shared preferences file that stores the shuffle mode under PLAYBACK_MODE_KEY and
     * the repeat mode under REPEAT_MODE_KEY. The list scroll position is kept separately, in
     * getPreferences(0).
     */
    private static final String PREFS_NAME = "com.CaldeTec.Hits.AudioActivity";
    /**
     * Stores refreshPending, meaning a refresh animation was requested before the menu item
     * existed.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Stores needRefresh, which decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private static final String EXPAND_PLAYLIST_KEY = "NeedRefreshAction";
    /**
     * Name given to every expander built in onCreate and expandPlaylist, so both paths produce
     * playlists with the same name.
     */
    private static final String PLAYLIST_DEFAULT_LOADER_NAME = "Radio113711/radio_playlist_3";
    /**
     * Prefix of the playlist manager's broadcast actions. The filter in onStart and the
     * comparisons in PlaylistManagerReceiver both append the same suffixes to it, so the two must
     * stay in step.
     */
    private static final String LOADER_CLASS_NAME = "com.CaldeTec.Hits.Radio113711.PlaylistManager";
    /**
     * File the playlist manager loads from and saves to. It is also the file named in the load
     * intent attached to an auto-play download.
     */
    private static final String PLAYLIST_FILENAME = "Radio113711_playlist.json";
    private static final String PLAYBACK_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These three codes serve as permission request codes and also as context menu group ids 1 to
     * 3. onContextItemSelected and onCreateTrackContextMenu must stay in step with them.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the codes 1 to 3,
     * so onActivityResult never confuses a return from that screen with a storage permission
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Id of the managed "getting track info" progress dialog. onPrepareDialog starts the fetch for
     * pendingItem when this dialog is shown.
     */
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms. This is the maximum age passed to loadPlaylistFile,
     * except when onCreate restores an open track dialog, which passes 0 instead.
     */
    private static final int ONE_DAY_IN_MILLISECS = 86400000;
    /**
     * Player type value this screen writes into audioService.playerType and into the extras of its
     * start and play intents.
     */
    private static final int MUSIC = 3;

    // Instance Fields
    int stationId = -1;
    /**
     * Notice type (1 to 3) of the system sound request waiting on a permission. Both this field
     * and pendingPermissionType go back to -1 when the attempt completes, is refused or is
     * cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the track index whose sound should be set once permission
     * arrives. onActivityResult retries only when both pending fields are set.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int barColor;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Set from the binder in audioConnection. It is cleared in onDestroy but not on disconnect, so
     * serviceBound, not this field, tells whether a binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called, so that a second onStart before the connection
     * arrives does not bind again. onStop unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. While it is null, the cache actions fall back to starting
     * AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcaster broadcastManager;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The list this screen shows. When the service already holds the same playlist, this is
     * replaced by the service's own instance, so index and state changes made by either side are
     * seen by both.
     */
    private Playlist playlist;
    private CacheCallback cacheOperation;
    private Radio113711.CacheSyncTask syncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Which visibility the next blink tick applies to the time label; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted to it can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index requested through EXTRA_AUTOPLAY_TRACK, or -1. Whichever of refreshAdapter and
     * onServiceConnected first finds both a playlist and a service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or by the track-info
     * callback, read by onPrepareDialog, and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched and the task fetching it. A restored non-null pendingItem
     * makes onCreate load the playlist file with a maximum age of 0 instead of one day.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Last live-stream url whose metadata download reported an error; isNewHtml makes the next
     * info request for that same url skip the download. It is volatile, so a write from any thread
     * is seen by the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. It decides
     * whether onRestart and onStop talk to the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the list and the service are available. It is set only
     * on a fresh start that was not launched from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title line survives
     * recreation, and it is compared with the no_track text to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Set when the activity is about to be recreated for a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * The refresh menu item, kept only while needRefresh is true, so showRefreshAction and
     * hideRefreshAction can start and stop its animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while refreshMenuItem was still null.
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
     * when this is set.
     */
    boolean showingTrackInfo;

    /**
     * Once the service connects, this adopts the service's playlist or installs this one,
     * refreshes the controls, and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only carries a reference to the service. The null checks on audioService
            // below cover the case where get() returns null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist checks, so the title, time and buttons reflect the service
            // before any auto-play starts.
            updatePlaybackUi();
            if((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }
            if((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list, with
                // auto-resume turned off.
                if((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = MUSIC;
                    audioService.setAutoResume(false);
                }
                else if(playlist.isSamePlaylist(audioServicePlaylist)) {
                    // When both describe the same playlist, the screen switches to the service's
                    // instance, so it shows the service's current index and state, and points the
                    // adapter at that instance.
                    playlist = audioServicePlaylist;
                    audioService.playerType = MUSIC;
                    audioService.setAutoResume(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(listAdapter != null) {
                        listAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Auto-play never interrupts the user's own playback. A stopped service may start,
                // and a paused service may start only if it is paused on another playlist. For
                // example, a service paused on this very list gives canAutoPlay false, and the
                // paused track stays as it is.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = (audioService.isStopped()) || (audioService.isPaused() && !isSame);
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is cleared even when playing was not allowed, so it cannot fire
                    // later by surprise.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService still points at the old object until
            // onDestroy, so playTrack sees !serviceBound and binds again.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service. After connecting it selects the audio cache and loads this screen's
     * own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadCacheFile("Radio113711_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any in-progress cache callback is dropped together with the binding.
            cacheOperation = null;
        }
    };
    /**
     * Each tick flips the time label between visible and invisible, so the time of a paused track
     * flashes. stopBlinking and onStop set the label back to visible when they stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the current position once, in the seek bar when there is one and always in the time
     * label, then posts itself again after 1000 ms, but only while the service is playing. The
     * loop therefore ends by itself on pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // With no seek bar, the next tick is posted through currentTimeView, so this
                    // branch relies on setCurrentTime having already found that label.
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs through the playlist off the main thread and brings each track's cache entry in line
     * with the offline and auto-download preferences and with what the service is playing. It
     * returns whether any entry changed, so onPostExecute redraws the list only once, and only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * doInBackground dereferences this field without a check, so it has to be set before
         * execute().
         */
        Radio113711 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean flagsChanged = false;
            if((activity.playlist != null) && (activity.cacheService != null)) {
                boolean keepOffline = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // When the service is on another playlist, currentItem is the empty item, so
                    // no row of this list counts as now playing.
                    boolean currentIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so the cancel(true) in onStop
                    // stops the sync between two tracks.
                    for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if(item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean nowPlaying = item.isSameAs(currentItem);
                        if(activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A pinned entry stays pinned only while keepOffline is on and its
                            // file still exists; otherwise the pin is cleared.
                            if(cacheItem.pinned) {
                                if(!(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    flagsChanged = true;
                                }
                            }
                            else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // An unpinned entry that is downloaded is either pinned (offline
                                // kept and file present) or reset to NONE. Both outcomes count as
                                // a change.
                                if(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                flagsChanged = true;
                            }
                            // Queued tracks are downloaded only when auto-download is on and the
                            // track is downloadable and not a live stream.
                            CacheItem.Status status = cacheItem.status;
                            if(autoDownload && (status == CacheItem.Status.QUEUED)) {
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if(((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && (!currentIsPlaying || !nowPlaying)) {
                                // An entry still marked playing or streaming that is no longer the
                                // service's current track is set to STOPPED.
                                activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                flagsChanged = true;
                            }
                        }
                        // The current track's entry follows the live service state: STREAMING or
                        // PLAYING while it plays, PAUSED while it is paused, and unchanged
                        // otherwise.
                        if(currentIsPlaying && nowPlaying) {
                            if(activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                flagsChanged = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                flagsChanged = true;
                            }
                        }
                    }
                }
                else {
                    // With no bound service, no track is current, so only the pin and downloaded
                    // states are brought in line.
                    int trackCount = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if(item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if(activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if(cacheItem.pinned) {
                                if(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // Pinned with its file present means nothing needs to change,
                                    // so flagsChanged is not raised for this track.
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            }
                            else {
                                // Unpinned entries in any state other than DOWNLOADED are left as
                                // they are.
                                if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            flagsChanged = true;
                        }
                    }
                }
            }
            return flagsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean flagsChanged) {
            // Nothing is redrawn after a cancellation or when no entry changed.
            if(!isCancelled() && flagsChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter anAdapter = activity.recyclerView.getAdapter();
                if(anAdapter != null) {
                    anAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls and the list. Every broadcast is ignored
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of an AudioService.State constant. An unknown
                // name throws IllegalArgumentException and a missing one throws
                // NullPointerException.
                AudioService.State newState = AudioService.State.valueOf(stateName);
                switch(newState) {
                    // While a track is preparing, the title is taken from the service, the pause
                    // button is shown, blinking stops, and the time goes back to 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A stop clears the title, unless the title already shows the no_track text or
                    // has never been set.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the one-second progress loop, so the time keeps
                    // moving after playback resumes.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused player shows the play button and a flashing time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row indicators follow the player.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position extra is in the same units that TimeFormatter.format takes, and
            // the seek bar, when there is one, is set to it directly.
            if("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int newPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                    return;
                }
                int newPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(newPosition));
                return;
            }
            // A missing or empty text becomes no_track. A non-empty text is blanked while the
            // service is stopped, unless the title already reads no_track, so a stopped player
            // does not keep showing a stale title.
            if("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                if((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only an ERROR broadcast reaches this body. Its message, when present, replaces the
            // title line.
            if(!"com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)
                    && "com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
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
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this screen's
     * list, a failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playNow ends up false when no service is bound or the service holds a different
            // playlist, so a reload never takes over another list's playback. A service with no
            // playlist at all leaves it true.
            boolean playNow = true;
            if((LOADER_CLASS_NAME + ".broadcast.PLAYLIST_LOADED").equals(action)) {
                if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playNow = false;
                }
                // Repeat is always reset to OFF when a playlist arrives, while shuffle comes from
                // the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113711_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is handed the new list first. Then the adapter is refreshed,
                    // which may start a pending auto-play, and then the list is written back to
                    // its file.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylistFile();
                    // audioService cannot be null here, because playNow is forced to false
                    // whenever it is.
                    if(playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = MUSIC;
                    }
                    updatePlaybackUi();
                    if((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            // When no usable saved file could be loaded, the playlist is rebuilt from the resource
            // arrays, and the expand request also asks for the result to be saved.
            if((LOADER_CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, except that this path neither saves the file nor refreshes the
            // controls, and it always ends the refresh animation, even when no playlist is
            // returned.
            if((LOADER_CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playNow = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113711_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = MUSIC;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts get through this test. The status extra must be the exact name
            // of a PlaylistStatus constant, or valueOf throws.
            if(!(LOADER_CLASS_NAME + ".broadcast.PLAYLIST_SAVED").equals(action)
                    && (LOADER_CLASS_NAME + ".broadcast.ERROR").equals(action)) {
                String statusStr = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * On return from the write-settings screen, the pending sound request is retried only when the
     * permission is now granted and both pending fields are still set. A refusal drops the
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    requestPermissionThenSet(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar by view id. Play, pause and stop do nothing until the service is
     * bound. Previous and next move the service when it is playing this list, and otherwise only
     * move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        else {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // The service is given this list and told to play its current index, or index
                    // 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = MUSIC;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if(playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", MUSIC);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else {
                    return;
                }
            }
            if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    return;
                }
            }
            if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    return;
                }
            }
            // If no service holds this list, the selection moves locally, so the next play starts
            // from the new index.
            if(id == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved preference
            // rather than the list's own field, and a toast confirms the new mode.
            if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode counts
            // as OFF, so the first tap then selects ONE_TRACK.
            if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track index. Group 6 opens track
     * info, 1 to 3 set a ringtone, notification or alarm sound, 4 shares, and 11 to 19 cover
     * cached play, download, cancel, play, pause, stop, position reset and delete. An id of -1 or
     * an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean showInfo = false;
        int groupId = item.getGroupId();
        int id = item.getItemId();
        if (id != -1) {
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (ringtoneEnabled) {
                            // From API 23 on, the write-settings grant is needed first. Without it
                            // the user is sent to the system screen, and onActivityResult picks
                            // the request up again.
                            if (canWriteSettings()) {
                                requestPermissionThenSet(Radio113711.REQUEST_PERMISSION_RINGTONE, id);
                            } else {
                                requestWriteSettingsPermission(Radio113711.REQUEST_PERMISSION_RINGTONE, id);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionThenSet(Radio113711.REQUEST_PERMISSION_NOTIFICATION, id);
                            } else {
                                requestWriteSettingsPermission(Radio113711.REQUEST_PERMISSION_NOTIFICATION, id);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionThenSet(REQUEST_PERMISSION_ALARM, id);
                            } else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, id);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (shareEnabled) {
                            Intent shareIntent;
                            shareIntent = null;
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(id);
                                if (shareItem != null) {
                                    // When the item has neither a title nor a url, the text falls
                                    // back to the station name.
                                    String shareUrl = buildTrackText(shareItem);
                                    if (shareUrl.length() == 0) {
                                        shareUrl = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareUrl);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Downloads the track with auto-play. The play intent, wrapped in a
                            // PendingIntent, is handed to the cache service together with the
                            // download, and a second PendingIntent that loads PLAYLIST_FILENAME is
                            // attached to the play intent.
                            case 11: {
                                if (playlist != null) {
                                    AudioItem playItem = playlist.getItem(id);
                                    if ((playItem != null) && playItem.isDownloadable()) {
                                        if (!playItem.type.isLiveStream()) {
                                            // Fresh request codes from IdGenerator keep each
                                            // PendingIntent distinct. Android treats
                                            // PendingIntents with the same request code and an
                                            // equal intent as the same one, and with flags 0 it
                                            // would keep the older extras.
                                            int requestCode = IdGenerator.next();
                                            Playlist playlistCopy = playlist;
                                            String title = playItem.title;
                                            Intent serviceIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                                            serviceIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", id);
                                            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", MUSIC);
                                            if (playlistCopy != null) {
                                                serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", playlistCopy.id);
                                            }
                                            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113711_PlaylistManager.getActionPrefix());
                                            if ((title != null) && !title.isEmpty()) {
                                                serviceIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio113711_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                            if (pendingIntent != null) {
                                                // With the cache service unbound, the same auto-play
                                                // download is requested through an explicit intent.
                                                if (cacheService != null) {
                                                    cacheService.download(playItem.uri, false, true, pendingIntent);
                                                } else {
                                                    Intent cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", playItem.uri);
                                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", pendingIntent);
                                                    startService(cacheIntent);
                                                }
                                                getEventName();
                                                getActivityTitleForAnalytics();
                                            } else {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 12: {
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(id);
                                    if ((downloadItem != null) && downloadItem.isDownloadable()) {
                                        if (!downloadItem.type.isLiveStream()) {
                                            // A plain download without auto-play, again either
                                            // through the bound service or through an intent.
                                            if (cacheService == null) {
                                                Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", downloadItem.uri);
                                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                                                startService(downloadIntent);
                                            } else {
                                                cacheService.downloadFile(downloadItem.uri);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // Cancelling needs the bound cache service; with no service bound,
                            // nothing happens.
                            case 13: {
                                if ((playlist != null) && (cacheService != null)) {
                                    AudioItem cancelItem = playlist.getItem(id);
                                    if (cancelItem != null) {
                                        cacheService.cancelDownload(cancelItem.uri);
                                    }
                                }
                                break;
                            }
                            case 14:
                            case 15: {
                                playTrack(id);
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            // Pause and stop act only when this list is the service's list and the
                            // chosen row is its current track.
                            case 16: {
                                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(id)) {
                                        audioService.playerType = MUSIC;
                                        audioService.setAutoResume(false);
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(pauseIntent);
                                    }
                                }
                                break;
                            }
                            case 17: {
                                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(id)) {
                                        audioService.playerType = MUSIC;
                                        audioService.setAutoResume(false);
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                    }
                                }
                                break;
                            }
                            // Sets the saved position of a track back to 0. For the current track
                            // of the playing list, the service's playback is reset as well.
                            // showInfo records that something changed, so the rows are redrawn.
                            case 18: {
                                if ((audioService != null) && (playlist != null)) {
                                    boolean canModify = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                                    if (canModify) {
                                        audioService.playerType = MUSIC;
                                        audioService.setAutoResume(false);
                                        audioService.resetPlayback();
                                        if (cacheService != null) {
                                            cacheService.setItemPosition(playlist.getItemUri(id), 0);
                                        }
                                        showInfo = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemPosition(playlist.getItemUri(id), 0);
                                        showInfo = true;
                                    }
                                    if (showInfo) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            // Deletes the cached file of the track, through the bound cache
                            // service or through a DELETE intent.
                            case 19: {
                                if (playlist != null) {
                                    AudioItem deleteItem = playlist.getItem(id);
                                    if (deleteItem != null) {
                                        if (cacheService == null) {
                                            Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", deleteItem.uri);
                                            startService(deleteIntent);
                                        } else {
                                            cacheService.deleteCachedFile(deleteItem.uri);
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                return super.onContextItemSelected(item);
                            }
                        }
                        break;
                    }
                }
            } else if (playlist != null) {
                // Keeps the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for pendingItem.
                AudioItem dialogItem = playlist.getItem(id);
                if (dialogItem != null) {
                    pendingItem = dialogItem;
                    showDialog(Radio113711.PROGRESS_DIALOG_ID);
                }
            }

            // Any item with an id other than -1 counts as handled, even when its action was
            // disabled or found nothing to do.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls, restores the dialog and refresh state, then either asks the playlist
     * manager to load an expandable playlist or builds a fixed playlist from resource arrays at
     * once. The audio service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcaster.getInstance(this);
        boolean showingDetails = false;
        setToolbarTitle(R.string.Radio113711_activity_title);
        // The control bar layout is inflated into the stub. NO_ID makes the inflated view keep its
        // own id instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because recyclerView is used without null checks
        // in several methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(stationId == -1) {
            stationId = StationNameHelper.getStationId(this);
        }
        // Restores the fields saved in onSaveInstanceState. A restored pendingItem means a
        // progress dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO_KEY);
            showingDetails = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(EXPAND_PLAYLIST_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, not on recreation. A
            // first-track auto-play is also skipped when the screen is opened from a notification
            // or restored.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // If the manager is already loading, its broadcast will deliver the playlist. On a fresh
        // start the flags are derived again, and the refresh animation is shown if an expansion is
        // under way.
        if (!Radio113711_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113711_track_types, R.array.Radio113711_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 while a track info or progress dialog is being restored,
                // and one day otherwise.
                long maxAge = showingTrackInfo || showingDetails ? 0 : ONE_DAY_IN_MILLISECS;
                loadPlaylistFile(maxAge);
            }
            else {
                // A fixed playlist is built right away. Because audioService is still null,
                // refreshAdapter leaves the auto-play flags for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_DEFAULT_LOADER_NAME;
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio113711_track_files, R.array.Radio113711_track_titles, R.array.Radio113711_track_descriptions, R.array.Radio113711_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113711_track_types, R.array.Radio113711_track_files);
                needRefresh = playlistExpandable;
            }
            if(Radio113711_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys then control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        // The current rotation is stored for later comparison.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means the text colour is taken from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. Their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == INFO_DIALOG_ID) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState no longer records
            // the dialog as open.
            dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            return dialog;
        }
        if (id != PROGRESS_DIALOG_ID)  {
            dialog = super.onCreateDialog(id);
            return dialog;
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and forgets the item.
        // removeDialog discards the dialog instead of only hiding it, and this happens only when a
        // task is pending.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(Radio113711.PROGRESS_DIALOG_ID);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Inflates the options menu, shows share as an icon or removes it, and keeps or removes the
     * refresh item according to needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh may be needed. An animation requested
        // before the menu existed is started now.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any info fetch still running and drops the service reference. Unbinding itself
     * happens earlier, in onStop.
     */
    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that are not handled here, or that leave handled false, are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Share text comes first from the service: its now-playing title wrapped in
            // listening_to, followed by a space and the current item's url. Otherwise it comes
            // from the current list item, and as a last resort from the station name.
            case R.id.share: {
                String shareUrl = "";
                if((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareUrl = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.hasUrl()) {
                        if(shareUrl.length() > 0) {
                            shareUrl = shareUrl + " ";
                        }
                        shareUrl = shareUrl + currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareUrl = buildTrackText(playlist.getCurrentItem());
                }
                if(shareUrl.length() == 0) {
                    shareUrl = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareUrl);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The scroll position and index are saved before the playlist is expanded again.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This item always just shows the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so after the mode is set the superclass also
            // receives the item. They pass a null message, so no toast appears.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            default: {
                break;
            }
        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the list scroll position and the current track whenever the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, this fills each section from the trackInfo fields and hides its
     * heading, divider and text together when the value is empty. For the progress dialog, it
     * starts the fetch that will later replace the dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG_ID) {
            // Nothing is filled while showingTrackInfo is false, so an info dialog restored after
            // its flag was cleared keeps its previous contents.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                String title;
                if (titleTextView != null) {
                    title = trackInfoTitle;
                    if ((title != null) && (title.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                final ScrollView scrollView;
                // The saved scroll offset is applied in a posted runnable, so it runs after the
                // new description text has been laid out.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // The item is captured in a final local, so the callbacks below use it even after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams, metadata is downloaded with DownloadController, unless the
                // same url failed last time; in that case the info dialog opens at once with empty
                // stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        DownloadController streamTask = new DownloadController(new DownloadController.DownloadCallback() {
                            @Override
                            public void onError(String url, int errorCode) {
                                // A failure only records the url, so the next request for the same
                                // stream skips the download.
                                lastBadHtml = url;
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // Fills the dialog fields from the fetched tags. A missing title falls back to the
                // playlist title and other missing fields become empty strings; then the progress
                // dialog is swapped for the info dialog.
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null;
                        final String year = info != null ? info.year : null;
                        pendingTask = null;
                        pendingItem = null;
                        if ((title != null) && (title.length() > 0)) {
                            trackInfoTitle = title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        if (artist != null) {
                            trackInfoArtist = artist;
                        } else {
                            trackInfoArtist = "";
                        }
                        if (album != null) {
                            trackInfoAlbum = album;
                        } else {
                            trackInfoAlbum = "";
                        }
                        if (year != null) {
                            trackInfoYear = year;
                        } else {
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        removeDialog(Radio113711.PROGRESS_DIALOG_ID);
                        showDialog(INFO_DIALOG_ID);
                    }
                };
                // Assets are opened relative to the playlist folder when one is set. For example,
                // folder "music" and uri "a.mp3" open "music/a.mp3", while an empty folder opens
                // "a.mp3".
                if (item.isAsset()) {
                    AssetDescriptorTask assetTask = new AssetDescriptorTask(trackInfoListener);
                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the info dialog still opens with the
                        // playlist's own title and description, posted so it runs after this
                        // prepare call has returned.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other uri is handed to TrackInfoLoader, which reports back through the same
                // callback.
                TrackInfoLoader loaderTask = new TrackInfoLoader(trackInfoListener);
                pendingTask = loaderTask;
                loaderTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted runnable after this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Radio113711.PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1, 2 and 3 to the sound types 1, 2 and 4, and when the first permission
     * is granted sets the sound for the track index kept in pendingPermissionType. Whatever the
     * result, both pending fields go back to -1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType = -1;
        switch (requestCode)  {
            case REQUEST_PERMISSION_RINGTONE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 1);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 2);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = ringtoneType;
    }

    /**
     * On return to an expandable playlist, the manager's saved status decides what happens:
     * EXPANDED expands the list again, and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio113711_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = ONE_DAY_IN_MILLISECS;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the restore in onCreate. The scroll offset is read from the dialog's scroll view
     * only while the info dialog shows; otherwise no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable(PENDING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, refreshPending);
        outState.putBoolean(EXPAND_PLAYLIST_KEY, needRefresh);
        outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers. Each guard keeps a second
     * onStart without an onStop in between from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running, and the connection result
            // arrives in audioConnection.
            Intent serviceIntent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", MUSIC);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(LOADER_CLASS_NAME + ".broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(LOADER_CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(LOADER_CLASS_NAME + ".broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(LOADER_CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(LOADER_CLASS_NAME + ".broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls at once, in case the service was already bound before this start.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds, unregisters the receivers and stops both timers. After this, no broadcasts or
     * progress ticks reach the activity until the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if(Radio113711_PlaylistManager.isSaving(this) == false) {
                savePlaylistFile();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        // The label is made visible again in case the blinker stopped while it was hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The cleared views are looked up again on next use, and a null trackTitleView also makes
        // updatePlaybackUi load the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 keeps the current bar colour. The foreground colour is always passed on
     * to applyToolbarColors, where -1 means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            barColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(barColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113711_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The text colour comes from the argument, or from the toolbar theme when the argument is -1;
     * if there is no theme, the current colour is kept. toolbarTextColor is then derived through
     * the theme's tint. Only the play, pause and stop icons and the title and time labels are
     * recoloured, all with textColor.
     */
    private void applyToolbarColors(int textcolor) {
        if (textcolor == -1) {
            int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = textcolor;
        }
        toolbarTextColor = textColor;
        int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, toolbarTheme), textColor);
        }

        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView ivStop = (ImageView) findViewById(R.id.stop);
        if (ivStop != null) {
            ivStop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999) <url>". Without a title
     * the url alone is used. A null item, or one with neither, gives an empty string.
     */
    private String buildTrackText(AudioItem item) {
        // Without a title or url the result stays empty, and callers then fall back to the station
        // name.
        String items = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = false;
                boolean gotAlbum = false;
                boolean gotYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    gotArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    gotAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    gotYear = true;
                }
                // The part in parentheses lists only the fields that are present, joined by ", ".
                // For example, album "B" and year "2001" with no artist give "Song (B, 2001)".
                if (gotArtist || gotAlbum || gotYear) {
                    title = title + " (";
                    if (gotArtist) {
                        title = title + artist;
                        if (gotAlbum) {
                            title = title + ", " + album;
                        }
                        if (gotYear) {
                            title = title + ", " + year;
                        }
                    } else if (gotAlbum) {
                        title = title + album;
                        if (gotYear) {
                            title = title + ", " + year;
                        }
                    } else if (gotYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                items = title;
                if (item.hasUrl()) {
                    if (items.length() > 0) {
                        items = items + " ";
                    }
                    items = items + item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                items = item.uri;
            }
        }
        // The joined text is finally wrapped in the listening_to string; only an empty result is
        // returned unwrapped.
        return items.length() == 0 ? "" : getString(R.string.listening_to, items);
    }

    /**
     * Setting a sound needs permission to write to external storage. Without it, the system prompt
     * is shown, preceded by an explanation dialog when Android suggests one, and
     * onRequestPermissionsResult completes the request from the pending fields. With the
     * permission, the sound is set at once and the pending fields are cleared.
     */
    private void requestPermissionThenSet(final int noticeType, final int trackIndex) {
        pendingPermissionRequest = noticeType;
        pendingPermissionType = trackIndex;
        int permissionCheck = ContextPermissions.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending notice type, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio113711.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, noticeType);
            return;
        }
        switch (noticeType)  {
            case REQUEST_PERMISSION_RINGTONE: {
                setRingtoneFromItem(trackIndex, 1);
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                setRingtoneFromItem(trackIndex, 2);
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                setRingtoneFromItem(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the user before opening the system write-settings screen for this package. The result
     * comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int noticeType, int trackIndex) {
        pendingPermissionRequest = noticeType;
        pendingPermissionType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                switch (option) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE reports none,
     * which blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * "mounted" is the value Environment uses for mounted external storage.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty; otherwise it
     * checks that the file exists at the service's path for that name.
     */
    private boolean isCachedFileAvailable(String cacheName) {
        return (cacheService != null) && (cacheName != null) && (cacheName.length() > 0)
                && new File(cacheService.getFilePath(cacheName)).exists();
    }

    /**
     * Asks the manager to load the saved playlist file, giving the file name and the maximum age
     * in milliseconds. PlaylistManagerReceiver listens for the LOADED and NOT_LOADED broadcasts
     * that answer this request.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113711.PlaylistManager.action.LOAD", null, this, Radio113711_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not through the
     * intent, so it is set before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113711.PlaylistManager.action.SAVE", null, this, Radio113711_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio113711_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Finds the time label on first use, and does nothing when the layout has none.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and to the list, stores its name with commit(), which writes
     * synchronously, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPlaybackPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream, and that a phone exists for a ringtone. Each failure
     * shows its own message; if all checks pass, SetRingtoneService gets the item, its folder and
     * the sound type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if(!isStorageMounted()) {
            String rtName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, rtName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if(playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if(item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.type.isLiveStream()) {
            String rtName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, rtName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        boolean hasPhone = hasPhoneService();
        // Only type 1 needs a phone; notification and alarm sounds are allowed on devices without
        // one.
        if(!hasPhone && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Updates this list and the service's list, which may be two different objects, then stores
     * the mode name with commit().
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getPlaybackPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(PLAYBACK_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if(message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * statusText is updated even when the label is not found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A single Toast is reused, so quick taps replace the message instead of queuing one toast per
     * tap.
     */
    private void showToast(String msg) {
        if((msg != null) && (msg.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The pause button is shown only when the caller says the track is active and the service is
     * on this list; in every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isCurrent) {
        boolean isPlaying = false;
        if(isCurrent && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the flashing time label used while playback is paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and restores visibility only once the time label has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets both the seek bar and the time label back to the start, finding the seek bar on first
     * use.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the reloaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // If the service's list equals the screen's current list, the index is left as it
                // is. If it is a different playlist altogether, the method returns and the service
                // keeps its own list.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the track actually
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // item and then by uri; for example, a track moved from position 2 to position
                    // 5 gets index 5.
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's player state, so the rows show it
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service has no playlist yet, and the new list is
            // simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = MUSIC;
        }
    }

    /**
     * Seeds the manager with a playlist built from an expander that has only its name, modes and
     * id set, then asks it to expand the four resource arrays and save the result. The refresh
     * animation runs until an EXPANDED broadcast or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.CaldeTec.Hits.Radio113711.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio113711_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_DEFAULT_LOADER_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio113711_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113711_track_files);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113711_track_titles);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113711_track_descriptions);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113711_track_types);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Accepts only 1, 2 and 4, and any other type throws, so callers must pass one of the values
     * that requestPermissionThenSet and onRequestPermissionsResult use.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int slot;
        switch (ringtoneType) {
            case 4: {
                slot = R.string.alarm_sound;
                break;
            }
            case 1: {
                slot = R.string.ringtone;
                break;
            }
            case 2: {
                slot = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(slot);
    }

    /**
     * Creates the adapter on first use or gives it the new list, restores the scroll position,
     * then runs any pending auto-play under the same rules as onServiceConnected. Auto-play waits
     * while the list or the service is missing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio113711));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSame)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track requested, only autoPlayPending can start track 0.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the index, then looks the row up through the adapter. Nothing plays when the adapter
     * has no item there or no service reference exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = ((AudioItem) adapter.getItem(trackIndex));
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = MUSIC;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the label makes updatePlaybackUi load the new track's title.
                trackTitleView = null;
                // If the binding is gone, binding again with the play intent restores it, and the
                // connection callback then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index plays that track.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids used here must match the cases in onContextItemSelected, and the item id is always
     * the track index. The info entry appears only for a real item, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(REQUEST_PERMISSION_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(REQUEST_PERMISSION_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(REQUEST_PERMISSION_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Opens the private preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and it must be the exact name of a ShuffleMode constant or
     * valueOf throws. Without a saved value, the mode falls back to the list's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPlaybackPrefs().getString(PLAYBACK_MODE_KEY, null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row stored by savePlaylistState, or to row 0 when nothing has been
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and also the list's
     * player state and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstTrack == -1) {
                firstTrack = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstTrack);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Starts the animation when the menu item exists; otherwise it records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.start(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Stops any running animation and clears any request that is still waiting.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Acts only when the service is playing this list. The title is fetched only when the label
     * has not been found yet, and any queued progress tick is removed before a new one is posted,
     * so only one loop runs at a time.
     */
    private void updatePlaybackUi() {
        if((audioService != null) && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if(position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying()) {
                    if(currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when a service is bound, a list exists and the two describe the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for any non-null url other than the last one that failed; a null url is never new.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * The same listener serves both OK and Cancel and tells them apart by the button argument.
     * Dismissing the dialog any other way goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the pending fetch at once, then does the rest through the handler, so the dialog work
     * runs on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Radio113711.PROGRESS_DIALOG_ID);
                    String shoutcast = "";
                    // This is an identity comparison, so only null or the very instance returned
                    // by StreamInfo.empty() counts as having no data.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            // For example, item title "Radio X" and stream title "Song" give
                            // "Radio X", two line separators, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows as online. The other lines give current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
