/*
 * Shows a radio station's track list, plays its entries through the bound AudioService and mirrors
 * the player's state in the controls, title line and list rows. The playlist comes either straight
 * from resource arrays or from the playlist manager service, whose load, expand and save results
 * come back as local broadcasts. The `playlist` field is shared with the audio service:
 * syncPlaylist, onServiceConnected and the broadcast receivers keep both sides pointing at the
 * same list, current index and modes. onStart binds the service and registers the receivers, and
 * onStop undoes both and saves an expandable playlist, so UI updates only flow between those two
 * calls. Context menu entries and two managed dialogs add sharing, sound settings, caching actions
 * and a track info view that loads its data in the background.
 */
package com.CaldeTec.Hits;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import unnamed.DownloadController;
import unnamed.IdGenerator;
import unnamed.LocalBroadcaster;
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

/**
 * Acts as its own click listener for the player buttons and as the list adapter's row-click and
 * context-menu listener, so the adapter is constructed with this activity for all three roles.
 */
public class Radio263793 extends AndromoActivity
                           implements View.OnClickListener, 
                                      PlaylistAdapter.TrackClickListener,
                                      PlaylistAdapter.ContextMenuListener {

    private static boolean sessionEnabled = true;

    // Name of the file the playlist manager keeps the playlist in.
	private static final String sPlaylistFileName = "Radio263793_playlist.json";

    // Player type passed to the audio service.
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Keys put on intents sent to AudioService, the cache service and the playlist manager;
     * changing a value changes what those services receive with the intent.
     */
    private static final String EXTRA_TRACK_INDEX = "com.CaldeTec.Hits.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.CaldeTec.Hits.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.CaldeTec.Hits.extra.FROM_URI";
    private static final String EXTRA_SEEK_POSITION = "com.CaldeTec.Hits.extra.SEEK_POSITION";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";

    /**
     * Actions the audio service broadcasts; onStart registers exactly these five on
     * AudioServiceReceiver, which tells them apart with equals.
     */
    private static final String ACTION_STATE_CHANGED = "com.CaldeTec.Hits.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.CaldeTec.Hits.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.CaldeTec.Hits.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.CaldeTec.Hits.broadcast.ERROR";
    /**
     * Result actions of the ringtone service, registered on SetRingtoneReceiver in onStart.
     */
    private static final String ACTION_RINGTONE_SET = "com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.CaldeTec.Hits.SetRingtoneService.ERROR";
    /**
     * Result actions of this activity's playlist manager; onStart registers all five on
     * PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.CaldeTec.Hits.Radio263793.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.CaldeTec.Hits.Radio263793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.CaldeTec.Hits.Radio263793.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.CaldeTec.Hits.Radio263793.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.CaldeTec.Hits.Radio263793.PlaylistManager.broadcast.ERROR";

    // Index of the last display rotation.
    private int lastRotation = -1;

    // Track to start playing, passed in the launching intent.
    private int autoPlayTrack = -1;
    /**
     * Extra name for the launch-time track index; onCreate reads it only when there is no saved
     * state, so a recreated activity does not start the same track a second time.
     */
    private static final String sAutoPlayTrack = "AutoPlayTrack";

    // Track info dialog state.
    boolean showingTrackInfo = false;
    /**
     * Item whose info is being loaded behind progress dialog 3; null when no load runs. It is
     * saved as a parcelable so a recreated activity shows dialog 3 for it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background loader for the info of pendingTrackInfoItem; cancelled by the progress dialog's
     * cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata download reported an error; isNewMetadataHtml
     * compares against it so the same stream is not fetched again and gets an info dialog without
     * stream data instead.
     */
    volatile String lastMetadataHtml;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState,
     * reapplied in onPrepareDialog and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Values rendered by onPrepareDialog for dialog 2; a null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Bundle keys for the track info state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String sShowingTrackInfo = "ShowingTrackInfo";
    private static final String sGettingTrackInfo = "GettingTrackInfo";
    private static final String sLastBad7Html = "LastBad7Html";
    private static final String sTrackInfoTitle = "TrackInfoTitle";
    private static final String sTrackInfoAlbum = "TrackInfoAlbum";
    private static final String sTrackInfoArtist = "TrackInfoArtist";
    private static final String sTrackInfoYear = "TrackInfoYear";
    private static final String sTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String sTrackInfoDescription = "TrackInfoDescription";
    private static final String sTrackInfoScrollY = "TrackInfoScrollY";

    // Context menu group IDs.
    private static final int MENU_GROUP_IS_RINGTONE = 1;
    /**
     * The group id tells onContextItemSelected which action an entry stands for, while the item id
     * carries the row position.
     */
    private static final int MENU_GROUP_IS_NOTIFICATION = 2;
    private static final int MENU_GROUP_IS_ALARM = 3;
    private static final int MENU_GROUP_IS_SHARE = 4;
    /**
     * onCreateTrackContextMenu adds entries only for the ringtone, notification, alarm, share and
     * track info groups; the other groups are only handled in onContextItemSelected.
     */
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_AUDIO_ITEM = 11;
    private static final int MENU_GROUP_DOWNLOAD_AUDIO_ITEM = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CONTEXT_CLICK_AUDIO_ITEM = 14;
    private static final int MENU_GROUP_CONTEXT_LONG_CLICK_AUDIO_ITEM = 15;
    private static final int MENU_GROUP_CONTEXT_PAUSE_PLAYING = 16;
    private static final int MENU_GROUP_CONTEXT_STOP_PLAYING = 17;
    private static final int MENU_GROUP_CONTEXT_RESTART_ITEM = 18;
    private static final int MENU_GROUP_DELETE_AUDIO_ITEM = 19;

    // Permission request codes.
    private static final int REQUEST_CODE_RINGTONE = 1;
    /**
     * These codes serve twice: as runtime permission request codes and, in handleSoundPermission
     * and onRequestPermissionsResult, as the selector of the ringtone type.
     * REQUEST_CODE_WRITE_SETTINGS goes to startActivityForResult and must stay different from the
     * other three.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * A sound request waiting on a permission step, kept across the dialogs and system screens; -1
     * means none. Every grant, denial or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Bundle keys for the refresh-menu and expandable-playlist flags, so a recreated activity
     * keeps them while the playlist manager is still busy.
     */
    private static final String sPlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String sStartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String sNeedRefreshAction = "NeedRefreshAction";

    // Shuffle/Repeat preference keys.
    private static final String sShuffleMode = "PLAYLIST_MODE";
    /**
     * Keys in the player preference file; the shuffle mode is stored under the name
     * "PLAYLIST_MODE".
     */
    private static final String sRepeatMode = "REPEAT_MODE";

    // This is the text shown in the status line from the broadcast receiver.
    private static final String sStatusText = "StatusText";
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
     * bundle, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so repeated messages replace the shown text instead of
     * queuing.
     */
    private Toast toast = null;

    // Background color of the music controls.
    private int toolbarColor;

    // This is the text color for buttons, sliders, etc.
    private int themeColor = 0xDFFFFFFF;

    /**
     * Derived in applyThemeColors from themeColor through the toolbar theme's tint, and equal to
     * themeColor when the theme attribute is missing.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Station id from StationNameHelper, looked up once in onCreate; used to name the station when
     * there is no track text to share.
     */
    int sourceId = -1;

    /**
     * serviceBound is set in onServiceConnected. serviceStarting marks a bind already requested,
     * so onStart does not bind twice and onStop unbinds even if the connection has not arrived
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide both which context menu entries are added and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * A refresh spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * The menu's refresh item, or null before the menu is created or when refresh is removed; the
     * spinner methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown in the RecyclerView. onServiceConnected may swap it for the service's own
     * instance of the same playlist, so index and mode changes on either side affect both.
     */
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand rather than one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh, non-notification start; whichever of refreshAdapter or onServiceConnected
     * first has both a playlist and a service starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Blink phase of the time text, flipped on every BlinkTimer tick.
     */
    private boolean timeVisible = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager on which every receiver of this activity is registered and
     * unregistered.
     */
    private LocalBroadcaster broadcastManager;

    /**
     * Target of the ringtone service's success and error broadcasts while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. isPlayingThisPlaylist is false while
     * the service is unbound, so nothing is updated before the connection arrives.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action that was broadcast.
            String action = intent.getAction();

            // Ignore broadcasts for other playlists.
            if (!isPlayingThisPlaylist()) {
                 return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                // Enum valueOf throws on a missing or unknown state name, so the service must send
                // one of AudioService.State's constant names.
                String playerState = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.State state =
                    AudioService.State.valueOf(playerState);
                switch (state) {
                    // Preparing already shows the pause button and clears progress to 0:00 so the
                    // previous track's position is not left on screen.
                    case Preparing:
                         if (audioService != null) {
                             setTrackTitle(audioService.getNowPlayingText());
                         }
                         updatePlayPauseButtons(true);
                         stopBlinking();
                         if (seekBar != null) {
                             seekBar.setProgress(0);
                         }
                         setTimeText("0:00");
                         break;

                    // The title is cleared unless it currently shows the no_track text, which is
                    // left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateNowPlaying also restarts the once-per-second progress updater.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused player makes the time text blink until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows draw play state from the playlist, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The same position value drives the seek bar and, after formatting, the time
                    // text; without a seek bar only the text changes.
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }

                // No seek bar, only update the time text.
                else {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String s = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text becomes the no_track string.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }

                // Clear the text when the service is stopped.
                else if (audioService != null && 
                    audioService.getState() == AudioService.State.Stopped &&
                    statusText != null && 
                    !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            }
            else if (ACTION_TRACK_CHANGED.equals(action)) {
            }
            else if (ACTION_ERROR.equals(action)) {
                // Error messages replace the title line; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results to this activity and the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action that was broadcast.
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {

                // Hand the new playlist to the service unless it plays another one.
                boolean alreadyPlaying = true;
                // alreadyPlaying ends false when the service is unbound or holds a different
                // playlist, and true when the service holds this playlist or none at all. For
                // example, a service with a null playlist gives true, so the loaded list is handed
                // over below.
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    alreadyPlaying = false;
                }

                // A loaded playlist always starts with repeat OFF, while shuffle follows the saved
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the loaded list through a static; null means nothing
                // usable was loaded, and then the current list stays.
                final Playlist loaded = Radio263793_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's active track into the new list before the
                    // adapter redraws, so the playing row stays marked.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Writes the playlist back through the manager right after loading, with the
                    // repeat and shuffle modes just set.
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    // Refreshes the title and time and, for a paused player on this list, restarts
                    // the blinking that onStop turned off.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be used, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {

                // Same hand-over as the loaded case, but without savePlaylist: expandPlaylist asks
                // the manager to save after expanding.
                boolean alreadyPlaying = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    alreadyPlaying = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loaded = Radio263793_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshSpinner();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws on
                // any other string.
                String errMsg = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (errMsg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errMsg);
                    switch(status) {
                        // Only a failed expansion stops the spinner; other error statuses are
                        // ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    // Checks the cache status of every playlist item against the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist, services and list view the task reads; it must be assigned
         * before execute, since doInBackground dereferences it at once.
         */
        Radio263793 activity;

        /**
         * Runs on a background thread and returns TRUE when any cache entry was changed, which
         * makes onPostExecute redraw the list. Without a playlist and a cache service it changes
         * nothing and returns FALSE.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop applies only to
                // the next run.
                final boolean cachingEnabled = CachePreferences.isCacheEnabled();
                final boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean activeList = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // When the service plays another list the active item is the empty item;
                    // activeList is checked again below, so no row of this list is treated as
                    // active.
                    AudioItem activeItem = (activeList) ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also stops when the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem status = 
                                    activity.audioCacheService.getCacheItem(url);
                                // A flagged entry keeps its flag only while caching is on and its
                                // file is still on disk; otherwise the flag is dropped and the
                                // change counted.
                                if (status.pinned) {

                                    // Drop the flag when the cached file is gone.
                                    if (!(cachingEnabled && activity.cachedFileExists(status.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (status.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(status.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.Status statusCode = status.status;
                                // With auto-download on, queued entries are restarted, skipping
                                // items that cannot be downloaded and live streams.
                                if (resumeQueued &&
                                    statusCode == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }

                                // A cache item marked as playing that the player
                                // is not playing is set to stopped.
                                else if ((statusCode == CacheItem.Status.PLAYING ||
                                          statusCode == CacheItem.Status.STREAMING) &&
                                         (!activeList || !isActiveItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }

                            // Set the active item's status from the player state.
                            if (activeList && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                   // A streaming player marks the item STREAMING and a player on a
                                   // local file marks it PLAYING, so the row can tell the two
                                   // apart.
                                   if (activity.audioService.isStreaming()) {
                                       activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                   } 
                                   else {
                                       activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                   } 
                                   result = true;
                                } 
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    result = true;
                                } 
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the flag and downloaded-file checks run; no
                    // entry is given a player status.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem status = 
                                    activity.audioCacheService.getCacheItem(url);
                                // A flagged entry with its file present is left alone; any other
                                // flagged entry loses the flag.
                                if (status.pinned) {
                                    if (cachingEnabled && activity.cachedFileExists(status.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    // Entries that are neither flagged nor downloaded are skipped
                                    // and do not count as a change.
                                    if (status.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(status.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && 
                ((Boolean)result).booleanValue() && 
                 activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the player is playing and stops once it is not. It
     * posts on the seek bar when there is one and otherwise on the time view; updateNowPlaying
     * removes a pending run before posting so only one chain runs.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seconds = audioService.getPosition();
                // A position of -1 means the player has none, and the time then reads 0:00.
                if (seconds != -1) {
                    seekBar.setProgress(seconds);
                    setTimeText(TimeFormatter.format(seconds));
                }
                else {
                    seekBar.setProgress(seconds);
                    setTimeText("0:00");
                }

                // Schedule next update.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // No seek bar, only update the time text.
            else {
                int seconds = audioService.getPosition();
                if (seconds != -1) {
                    setTimeText(TimeFormatter.format(seconds));
                }
                else {
                    setTimeText("0:00");
                }

                // Schedule next update.
                if(audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, giving the paused blink;
     * stopBlinking stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                    (timeVisible) ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Receives the bound audio service, settles which playlist object both sides share and starts
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceObj) {
            ServiceBinder binder = (ServiceBinder) serviceObj;
            // audioService may still be null after this, and each use below checks it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI can be filled only now that the service's state is readable, including the
            // blink for a player paused on this list.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == 
                    AudioService.State.Paused) {
                    startBlinking();
                }
            }

            // Share the playlist with the service, or take over the service's
            // copy when it holds the same playlist.
            if (playlist != null && audioService != null) {
                Playlist bgPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes this one, with auto-resume off.
                if (bgPlaylist == null || bgPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already holds the same playlist its instance replaces ours
                    // and the adapter is rebound to it, so both sides share one current index.
                    if (playlist.isSamePlaylist(bgPlaylist)) {
                        playlist = bgPlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(bgPlaylist);
                        }
                    }
                }

                // A track index from the launching intent takes priority over the first-track
                // auto-play. Both flags are cleared so the track plays only once, and the return
                // skips the first-track case. Auto-play starts only when the service is stopped,
                // or is paused on a different playlist.
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this very playlist gives mayAutoPlay false, so
                // the user's paused track is not restarted by a recreated activity.
                boolean mayAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // On a fresh start play the first track.
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect selects the shared cache file and loads this activity's own cache file into the
     * cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceObj) {
            ServiceBinder binder = (ServiceBinder) serviceObj;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio263793_cache.dat");
        }
    
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A disconnect also drops the pending cache callback.
            pendingLoader = null;
        }
    };

    /**
     * Makes the service use the given playlist without losing its place. When the service holds a
     * list that is not equal to the current field but is the same playlist as the argument, its
     * active track is looked up in the new list by item and then by uri. For example, a service
     * playing item X at index 3 against a new list with X at index 5 sets the new current index to
     * 5, then the player state is copied and the list handed over.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist bgPlaylist = audioService.getPlaylist();
        if (bgPlaylist != null) {
            Playlist.prepare();

            // When the service holds a different but matching playlist,
            // carry its active track over to the new playlist.
            if (!bgPlaylist.isEqualTo(this.playlist)) {
                // A service playing a different playlist keeps it: the method returns before
                // setPlaylist.
                if (!bgPlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                int activeTrack = bgPlaylist.getCurrentIndex();
                // The service's index is trusted only when it points at the item the service is
                // actually playing; otherwise the playing item is searched for, and with no
                // playing item the index becomes -1 and is not applied.
                if (activeTrack == -1 ||
                    !AudioItem.areSame(bgPlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
                    AudioItem bgItem = 
                        audioService.getCurrentItem();
                    if (bgItem != null) {
                        activeTrack = playlist.indexOf(bgItem);
                        if (activeTrack == -1) {
                            activeTrack = 
                              playlist.indexOfUri(bgItem.uri);
                        }
                    }
                    else {
                        activeTrack = -1;
                    }
                }

                if (playlist.isValidIndex(activeTrack)) {
                    playlist.setCurrentIndex(activeTrack);
                }
            }
            // The copied state lets the adapter draw the playing row correctly.
            playlist.playerState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;
    }

    // Sets the color of the player controls.
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeRes = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                swatchColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeRes));
                themeColor = swatchColor;
            }
        }
        else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        int themeRes = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = DisplayUtils.getTintColor(
                DisplayUtils.createThemedContext(this, themeRes), themeColor);
        }

        // Tints the play, pause and stop icons and colors the title and time text; each view
        // lookup may return null when the controls layout lacks it.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(
                themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(
                themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(
                themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only rebinds it, then restores the scroll
     * position. With a playlist and a service it also runs pending auto-play under the same rules
     * as onServiceConnected; without a service the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                Radio263793.this, Radio263793.this, 
                Radio263793.this, playlist, 
                R.layout.audio_list_row_radio263793));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play there is nothing to do, and autoPlayPending stays
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * For example, title "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)",
     * and only an artist gives "Song (B)". The uri is added after a space when the item asks for
     * it. Without a title the uri alone is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null &&
                item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null &&
                item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * The controls must be inflated before the buttons are looked up, and the RecyclerView
     * configured before any path that calls refreshAdapter. Saved state is read before the
     * playlist is loaded, because the track info flags choose the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcaster.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Radio263793_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, which applyThemeColors and
            // onToolbarSwatchReady look up.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are usually still null here; updatePlayPauseButtons looks them up again later
        // if needed.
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

        // Initialize the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView, so it can skip relayouts when the adapter is
        // notified.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = StationNameHelper.getStationId(this);
        }

        // True when the track info dialog was showing or being loaded.
        boolean entriesAreTrackInfo;
        if (savedInstanceState != null) {
            entriesAreTrackInfo = savedInstanceState.getBoolean(sShowingTrackInfo);
            showingTrackInfo = entriesAreTrackInfo;
            lastMetadataHtml = savedInstanceState.getString(sLastBad7Html);
            pendingTrackInfoItem = 
                (AudioItem)savedInstanceState.getParcelable(sGettingTrackInfo);
            // A load that was still running counts as track info state too, so the playlist load
            // below uses a maximum age of 0.
            if (pendingTrackInfoItem != null) {
                entriesAreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(sTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(sTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(sTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(sTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(sTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(sTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(sTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(sStatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(sStartProgressWhenActionReady);
            needRefresh = savedInstanceState.getBoolean(sNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(sPlaylistIsExpandable);
        }
        else {
            entriesAreTrackInfo = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The launch track index is honoured only on a fresh start, never after recreation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(sAutoPlayTrack, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play only on a fresh start that did not come from the notification.
        autoPlayPending = (savedInstanceState == null && 
                           !fromNotification);
        // With the manager idle: an expandable playlist is loaded from its saved file, which is
        // accepted if younger than 86,400,000 ms (24 h), or with a maximum age of 0 when track
        // info was showing or loading. A non-expandable playlist is built directly from the
        // resource arrays.
        if (!Radio263793_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                R.array.Radio263793_track_types,
                R.array.Radio263793_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !entriesAreTrackInfo ? 
                    MILLIS_IN_24_HOURS : 0L);
            }
            else {
                // The non-expandable path builds the full list here, with no playlist manager
                // involved.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.name = "Radio263793/radio_playlist_2";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Radio263793_track_files,
                    R.array.Radio263793_track_titles,
                    R.array.Radio263793_track_descriptions,
                    R.array.Radio263793_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylist gives the same name and id, so both ways produce playlists with
                // one id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else {
            // With the manager already busy only the flags are set, from the resources on a fresh
            // start or from the bundle on recreation; its broadcast delivers the playlist later.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Radio263793_track_types,
                    R.array.Radio263793_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio263793_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay(); 
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the default theme color.
        applyThemeColors(-1);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263793_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns true when the telephony service reports a phone type other than NONE, and also when
     * there is no telephony service. For example, a GSM phone gives true and a device reporting
     * NONE gives false, which blocks ringtones.
     */
    private boolean isNotCellularPhone() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = 
               (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Before Android M the write-settings permission comes with installation, so this is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the pause button while this playlist is playing, else the play button.
     * @param isPlaying
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; in every
        // other case the play button shows.
        boolean isPlayingThisList = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the long suffix keeps the product in long arithmetic.
     */
    private final static long MILLIS_IN_24_HOURS = 24 * 60 * 60 * 1000L;

    /**
     * The playlist is handed over through the manager's static before the service starts, so the
     * manager finds it when it handles the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio263793.PlaylistManager.action.SAVE",
            null, this, Radio263793_PlaylistManager.class);
        intent.putExtra(
            EXTRA_PLAYLIST_FILENAME, sPlaylistFileName);
        Radio263793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; an age of 0 is passed when
     * track info was showing.
     */
    private void loadPlaylist(long expirationTimeInMillis) {
        Intent intent = new Intent(
            "com.CaldeTec.Hits.Radio263793.PlaylistManager.action.LOAD",
            null, this, Radio263793_PlaylistManager.class);
        intent.putExtra(
            EXTRA_PLAYLIST_FILENAME, sPlaylistFileName);
        intent.putExtra(
            "com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeInMillis);
        startService(intent);
    }

    /**
     * Hands the manager a playlist with no tracks but with the name, modes and id, then the
     * resource ids to fill it from. The manager answers with PLAYLIST_EXPANDED or an error, and
     * the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.CaldeTec.Hits.Radio263793.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(), Radio263793_PlaylistManager.class);

        // Build the stub playlist that the playlist manager expands.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.name = "Radio263793/radio_playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio263793_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263793_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263793_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263793_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263793_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, sPlaylistFileName);
        // The manager saves after expanding, which is why the expanded handler does not call
        // savePlaylist.
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * May be called from a loader's callback; the loading state is cleared at once, and the dialog
     * swap from progress dialog 3 to info dialog 2 is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Close the progress dialog and show the track info.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
					showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadataHtml(item.uri);
                }
            });
        }
    }

    // Fills the track info fields from the item and the stream metadata.
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String description;
        if (info != null && info != StreamInfo.empty()) {
            String lineEnd = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0) ? 
                item.title + lineEnd + lineEnd + info.getTitle() : item.title;
            description = getString((info.status != 0) ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + lineEnd +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineEnd +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineEnd +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineEnd +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from the last stream whose metadata failed; for
     * example, after a failure on uri U, U gives false and any other uri gives true.
     */
    private boolean isNewMetadataHtml(String uri) {
        return uri != null && !uri.equals(lastMetadataHtml);
    }

    /**
     * Called on return from the system write-settings screen. With the permission now granted the
     * stored sound request is retried, and without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {

            // If the permission is granted, retry the pending request.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    handleSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request first because the rationale dialog and the permission result both
     * complete it later. Without storage permission it asks for it, using the sound request code
     * so onRequestPermissionsResult knows which sound type to set; with the permission it sets the
     * sound now and clears the pending request.
     */
    private void handleSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextPermissions.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Show an explanation to the user before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio263793.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // The request code picks the sound type; an unknown code does nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickHandler,
        DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(cancelHandler)
            .create().show();
    }

    /**
     * Explains why writing system settings is needed, then opens the system screen for this
     * package; the answer comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the settings screen to grant the permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.CaldeTec.Hits");
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            }
        );
    }
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {

            // Reuse one toast and change its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the current index. Pause and stop
     * are sent only to a bound service. Previous and next go through the service when it plays
     * this list, and otherwise only move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Radio263793.this, audioService.getClass());

                    // Start playing the current item from the current list.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        Radio263793.this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        Radio263793.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                // Without a service on this list only the local current index moves, and the list
                // redraws to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        Radio263793.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        Radio263793.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // The toggle reads the saved preference, so it flips the mode that playback will
                // use.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Each press moves OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist it starts
                // from OFF and switches to ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                             getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Every entry's item id is the row position, which onContextItemSelected reads back. Rows
     * outside the list get no menu, and the ringtone entry also needs a device with a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, 
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isNotCellularPhone()) {
                menu.add(MENU_GROUP_IS_RINGTONE, position, 0, 
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_IS_NOTIFICATION, position, 0, 
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_IS_ALARM, position, 0, 
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_IS_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no position and goes to the superclass. Every handled group returns
     * true, even when its checks lead to no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position.
        int thisPosition = item.getItemId();
        if (thisPosition == -1) {
            return super.onContextItemSelected(item);
        }

        boolean isChanged = false;
        switch (item.getGroupId()) {
            // Each sound entry first needs the write-settings permission and then storage
            // permission before the sound is set.
            case MENU_GROUP_IS_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleSoundPermission(REQUEST_CODE_RINGTONE, thisPosition);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, thisPosition);
                    }
                }
                break;
            }
    
            case MENU_GROUP_IS_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleSoundPermission(REQUEST_CODE_NOTIFICATION, thisPosition);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, thisPosition);
                    }
                }
                break;
            }
    
            case MENU_GROUP_IS_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleSoundPermission(REQUEST_CODE_ALARM, thisPosition);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, thisPosition);
                    }
                }
                break;
            }
    
            case MENU_GROUP_IS_SHARE: {
                if (shareAllowed) {

                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(thisPosition);
                        if (audioItem != null) {
                            // The text comes from the row's item, and the station name is used
                            // when the item gives no text.
                            String shareText = buildNowPlayingText(audioItem);

                            // Default to the station name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNameHelper.getStationName(this, sourceId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }

            // Only opens progress dialog 3; onPrepareDialog starts the info load for
            // pendingTrackInfoItem.
            case MENU_GROUP_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(thisPosition);
                    if (item2 != null) {
                        pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }

            case MENU_GROUP_CONTEXT_CLICK_AUDIO_ITEM:
            case MENU_GROUP_CONTEXT_LONG_CLICK_AUDIO_ITEM: {
                playTrackAt(thisPosition);

                // Analytics
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item3 = playlist.getItem(thisPosition);
                    if (item3 != null) {
                        audioCacheService.cancelDownload(item3.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_CONTEXT_PAUSE_PLAYING: {
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(thisPosition)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        Radio263793.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_CONTEXT_STOP_PLAYING: {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(thisPosition)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        Radio263793.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Restart the item from the beginning.
            case MENU_GROUP_CONTEXT_RESTART_ITEM: {
                // Restarting the current row rewinds the player and clears the saved position; for
                // any other row only the saved position is cleared, and only while the cache
                // service is bound.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(thisPosition)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.
                                setItemPosition(
                                    playlist.getItemUri(thisPosition), 0);
                        }
                        isChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getItemUri(thisPosition), 0);
                        isChanged = true;
                    }

                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Downloads a file-based item and plays it when done: a pending play intent for the
            // audio service is attached to the download, with a second pending intent that reloads
            // the saved playlist.
            case MENU_GROUP_PLAY_AUDIO_ITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(thisPosition);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // Download the item and start playing it when done.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String description = trackItem.title;
                        Intent intent = new Intent("com.CaldeTec.Hits.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, thisPosition);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio263793_PlaylistManager.getActionPrefix());
                        if (description != null && !description.isEmpty()) {
                            intent.putExtra("com.CaldeTec.Hits.extra.TITLE", description);
                        }

                        Intent loaderIntent = Radio263793_PlaylistManager.createLoadIntent(this, sPlaylistFileName);
                        intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download and
                            // auto-play intent go to the cache service as a started service.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            // Analytics
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same routing as the play entry, but with auto-play off and no play intent.
            case MENU_GROUP_DOWNLOAD_AUDIO_ITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(thisPosition);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                "com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file, directly or through a started cache service.
            case MENU_GROUP_DELETE_AUDIO_ITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(thisPosition);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                "com.CaldeTec.Hits.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item is kept always visible in the toolbar or removed entirely. The refresh item
     * is kept only when needRefresh is set, and a spinner requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share action in the toolbar.
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                 item.setShowAsAction(
                     MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    /**
     * Handled items return true; the shuffle cases leave isChanged false, so those clicks also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isChanged = false;
        switch (item.getItemId()) {

            case R.id.refresh:

                // Save the list position and reload the playlist.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                isChanged = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        Radio263793.this, audioService.getClass());
                    startService(intent);
                }
                isChanged = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isChanged = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isChanged = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isChanged = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isChanged = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share: {

                // Build the text to share.
                String trackName = "";
                // With a track in the service, the text is its now-playing text in the
                // listening_to string, plus the item's uri when it has one. Otherwise the current
                // playlist item goes through buildNowPlayingText, and the station name is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && 
                        nowPlayingText.length() > 0 && 
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Get the current item from the current list.
                    AudioItem item2 = playlist.getCurrentItem();
                    trackName = buildNowPlayingText(item2);
                }

                // Default to the station name.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, StationNameHelper.getStationName(this, sourceId));
                }
                String shareText = trackName;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                isChanged = true;
                break;
            }
        }

        // Pass on the unused clicks to the superclass.
        if (isChanged) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False when either the service or the playlist is missing; otherwise the playlist's own
     * isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {

                // True when the service plays this playlist.
                isPlaying = playlist.isSamePlaylist(
                    audioService.getPlaylist());
            }
        }
        return isPlaying;
    }

    /**
     * Maps the RingtoneManager type to its display name and throws IllegalArgumentException for
     * any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int messageId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and for
     * ringtones a device with a phone. Each failure shows a toast; on success the item, playlist
     * folder and type go to the ringtone service, which reports back to SetRingtoneReceiver.
     */
    private void setAsRingtoneType(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                // Get the audio item from the collection.
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {

                    // A live stream cannot be set as a sound.
                    if (item.type.isLiveStream()) {
                        String errorMessage =
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone cannot have a ringtone.
                    if (!isNotCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(
                        this, SetRingtoneService.class);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM",
                                    item);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", 
                                    playlist.folder);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", 
                        ringtoneType);
                    startService(intent);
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
            String errorMessage =
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the activity's own preferences; with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the player
     * state and current index; commit writes synchronously, so the values are on disk when onPause
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastLetterIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastLetterIndex == -1) {
                lastLetterIndex = 0;
            }

            // Persist the list position, player state and current track.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", lastLetterIndex);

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
     * Shuffle and repeat modes live in this named preference file instead of the activity's own
     * preferences, so any code opening the same name sees them.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Updates both the local and the service's playlist, which may be one object, then stores the
     * mode so getPlaylistMode returns it for later loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        // Also update the playlist held by the service.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(sShuffleMode, shuffle.name());
                prefsEditor.commit();
            }
        }

        // Show toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Precedence: stored preference, then the current playlist, then the service, then SEQUENTIAL.
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String name = preferences.getString(sShuffleMode, null);
            if (name != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(name);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The service and the local playlist both get the mode, and the name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Save the app setting.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(sRepeatMode, repeat.name());
                prefsEditor.commit();
            }
        }

        // Show toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    // Starts the refresh animation, or remembers to start it once the menu item exists.
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.start(refreshMenuItem);
            // The flag is cleared once the animation runs, so onCreateOptionsMenu does not start
            // it again.
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
        // Also cancels a spinner still waiting for the menu.
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blinking stops only when the time view exists; the text is then left visible, not in
     * whatever phase the timer left it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again because onStop drops the reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Acts only when the service holds this playlist. The title is rewritten only when the title
     * view reference was dropped, as after playTrackAt or onStop, and the time and buttons follow
     * the player.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    String time = null;
                    int milliSeconds = audioService.getPosition();
                    if (milliSeconds != -1) {
                       time = TimeFormatter.format(milliSeconds);
                    }
                    else {
                       time = "0:00";
                    }
                    setTimeText(time);

                    // Keep the time updated while playing.
                    if(audioService.isPlaying() && timeCurrentView != null) {
                       // Removing first keeps a single update chain running, since this method is
                       // reached from several callbacks.
                       timeCurrentView.removeCallbacks(progressUpdater);
                       timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

     /**
      * statusText is recorded even when no title view is found, so it can still be saved and
      * restored.
      */
     private void setTrackTitle(String title) {
         statusText = title;
         if (trackTitleView == null) {
             trackTitleView = (TextView)findViewById(R.id.track_title);
         }
         if (trackTitleView != null) {
             trackTitleView.setText(title);
         }
     }

     private void setTimeText(String time) {
         if (timeCurrentView == null) {
             timeCurrentView = (TextView)findViewById(R.id.time_current);
         }
         if (timeCurrentView != null) {
             timeCurrentView.setText(time);
         }
     }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves everything needed to reopen the track info dialog, its scroll position, the title line
     * and the refresh flags; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(sGettingTrackInfo, pendingTrackInfoItem);
        }

        outState.putString(sLastBad7Html, lastMetadataHtml);
        outState.putBoolean(sShowingTrackInfo, showingTrackInfo);

        // Save the scroll position of the track info dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(sTrackInfoScrollY, trackInfoScrollY);
            }
        }

        outState.putString(sTrackInfoTitle, trackInfoTitle);
        outState.putString(sTrackInfoAlbum, trackInfoAlbum);
        outState.putString(sTrackInfoArtist, trackInfoArtist);
        outState.putString(sTrackInfoYear, trackInfoYear);
        outState.putString(sTrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(sTrackInfoDescription, trackInfoDescription);

        outState.putBoolean(sStartProgressWhenActionReady, progressWhenReady);
        outState.putBoolean(sNeedRefreshAction, needRefresh);
        outState.putBoolean(sPlaylistIsExpandable, playlistExpandable);
        outState.putString(sStatusText, statusText);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background an expanded playlist is expanded again and a saved one is
     * reloaded with the 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio263793_PlaylistManager.getStatus(
                this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLIS_IN_24_HOURS);
            }
        }
    }

    /**
     * Binds the audio service once; its connection arrives asynchronously in onServiceConnected.
     * Each receiver is registered only when its field is null, matching onStop, which unregisters
     * and clears them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceStarting stays true after the connection arrives; onStop resets both flags.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", 
                null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Colors the controls' background with the toolbar color and passes the text color on to
     * applyThemeColors; -1 for the background leaves it unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorId, int textColorId) {
        if (swatchColorId != -1) {
            toolbarColor = swatchColorId;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColorId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static AndromoActivity.ParentChecker parentLookup =
        new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * An expandable playlist is saved unless the manager is busy. The cache task is cancelled, the
     * service unbound and the receivers unregistered, then view references, spinner, blinking and
     * the progress updater are reset for the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && 
            !Radio263793_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service, also while the bind is still pending.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister the receivers.
        if (audioServiceReceiver!= null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the view references makes setTrackTitle, updateNowPlaying and resetProgress
        // look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // onStart's updateNowPlaying and onServiceConnected start both again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress spinner while info loads. These are
     * managed dialogs, built once and reused, so removeDialog(3) must be called to make the next
     * showDialog(3) build it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog pd;
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = 
                    factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag keeps onSaveInstanceState from reopening a
                                // dialog the user closed.
                                showingTrackInfo = false;
                            }
                         })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                         })
                    .create();
                break;
            }

            case 3:  // Getting track info.
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling while a load runs stops the task, forgets the item and discards the
                // dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the views; for
     * dialog 3 it starts the background load that later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:

                // Skipped when no info is meant to be shown, such as after the dialog was closed.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String title = (trackInfoTitle != null && 
                        trackInfoTitle.length() > 0) ? 
                        trackInfoTitle : 
                        getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist heading and underline.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Every section follows the same rule: heading, line and text become visible only
                // for a non-empty value, and all three are GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album heading and underline.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = 
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year heading and underline.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // ShoutCast heading and underline.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = 
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description heading and underline.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll state.
                        final ScrollView scrollView = 
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, when the text's height
                            // is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
            {
                // Live streams get server metadata downloaded from their own uri, a stream that
                // failed before gets the dialog without it, and other items have their tags read
                // from an asset or their uri.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    // Streams get their info from the stream metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewMetadataHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            DownloadController task = new DownloadController(
                                new DownloadController.DownloadCallback() {
                                    @Override
                                    public void onError(String url, int errorCode) {
                                        // The failed uri is remembered so the next request for it
                                        // skips the download.
                                        lastMetadataHtml = item.uri;
                                    }

                                    @Override
                                    public void onStreamInfo(StreamInfo info) {
                                        showTrackInfo(item, info);
                                    }
                                });
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                            break;
                        }
                        // A stream whose metadata failed before is shown at once with the empty
                        // stream info.
                        showTrackInfo(item, StreamInfo.empty());
                        break;
                    }

                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result leaves every field null, and the title then falls back
                            // to the item's title.
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (title != null && title.length() > 0) ?
                                            title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read through a file descriptor.
                    if (item.isAsset()) {
                        AssetDescriptorTask task = new AssetDescriptorTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFileName = item.uri;
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            String assetsFolder = (playlist != null) ? playlist.folder : null;
                            String assetPath = (assetsFolder != null &&
                                !"".equals(assetsFolder)) ?
                                assetsFolder + "/" + assetFileName : assetFileName;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    TrackInfoLoader task = new TrackInfoLoader(listener);
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * A grant completes the stored sound request for pendingTrackIndex; any result, granted or
     * not, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted from
     * loader callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancels a running info load and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Analytics. 
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index, takes the item from the adapter and, only with a service, starts
     * playing from that index. Without a bound connection it binds with the play intent and lets
     * onServiceConnected update the UI; otherwise it updates at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist); 
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoResume(false);

            // Start the player.
            Intent intent = new Intent(
                audioService.getPlayAction(), null,
                Radio263793.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, 
                position);
            startService(intent);

            // Dropping the reference makes updateNowPlaying rewrite the title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * View references are looked up lazily and cleared in onStop, so code using them checks for
     * null first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    private CacheCallback pendingLoader;
    /**
     * Set by cacheConnection; each use checks it for null and falls back to intents for the cache
     * service.
     */
    private AudioCacheService audioCacheService;

    private boolean configChanging;
    private boolean cacheServiceBound;

}
