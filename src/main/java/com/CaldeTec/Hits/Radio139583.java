/*
 * Runs a radio playlist screen: a RecyclerView of tracks, transport buttons and a time display
 * driven by a bound AudioService. The track list comes either from Radio139583_PlaylistManager,
 * which answers load or expand requests with local broadcasts, or is built directly from resource
 * arrays. The activity's playlist field is the shared state: onServiceConnected, the playlist
 * receiver and syncServicePlaylist decide whether the service adopts it or the screen adopts the
 * service's copy, and refreshList redraws it and fires a one-time auto-play. onStart binds the
 * service and registers the receivers; onStop saves the list, unbinds and unregisters, so the next
 * onStart can repeat this. Context menu actions add track info dialogs, cache downloads, sharing
 * and setting a track as ringtone, notification or alarm sound behind permission prompts.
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

import unnamed.BlinkTimer;
import unnamed.ActionViewAnimator;
import unnamed.AdLoader;
import unnamed.AssetDescriptorTask;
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
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * Serves as click listener for the control buttons wired in onCreate. Through the PlaylistAdapter
 * built in refreshList, which gets this activity for all three listener roles, it also receives
 * row taps in onTrackClick and builds row context menus in onCreateTrackContextMenu.
 */
public class Radio139583 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reconciles the audio cache service's records for every playlist item with what is on disk
     * and with the player's state, off the main thread. doInBackground reads the activity's
     * playlist, audioService and audioCacheService fields directly and returns whether any record
     * was rewritten, so onPostExecute can redraw the list once instead of once per item. The task
     * object is held in cacheTask and cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        CacheSyncTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... paramVarArgs)
        {
            // Becomes true after any setItemFlag or setItemStatus call below; starting a queued
            // download alone leaves it false, so that case causes no redraw.
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare against, so
            // the task returns false and onPostExecute leaves the list alone.
            if ((Radio139583.this.playlist != null) && (Radio139583.this.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                // With the player bound, the loop also syncs playing, streaming, paused and
                // stopped statuses; the else branch further down only repairs pinned and
                // downloaded records.
                if (Radio139583.this.audioService != null)
                {
                    // When the service plays another list, audioItem is AudioItem.empty(), so
                    // isSameAs below is compared against that placeholder and the isThisList
                    // checks keep every row from being treated as current.
                    boolean isThisList = Radio139583.this.playlist.isSamePlaylist(Radio139583.this.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isThisList) {
                        audioItem = Radio139583.this.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int playlistCount = Radio139583.this.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the scan between items instead of only at the end.
                    for (int i = 0; (i < playlistCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = Radio139583.this.playlist.getItem(i);
                        if (item != null)
                        {
                            String currentUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            if (Radio139583.this.audioCacheService.hasItem(currentUri))
                            {
                                CacheItem cachedItem = Radio139583.this.audioCacheService.getCacheItem(currentUri);
                                // A pinned record keeps its pin only while caching is enabled and
                                // its file exists. For example, a pinned item whose file was
                                // deleted gets setItemFlag(uri, false) and marks the pass as
                                // changed.
                                if (cachedItem.pinned)
                                {
                                    if (!(cacheEnabled && Radio139583.this.cachedFileExists(cachedItem.fileName)))
                                    {
                                        Radio139583.this.audioCacheService.setItemFlag(currentUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // An unpinned record in DOWNLOADED state gets pinned when
                                    // caching is on and its file is present, and otherwise falls
                                    // back to NONE; both outcomes count as a change.
                                    if (cacheEnabled && Radio139583.this.cachedFileExists(cachedItem.fileName)) {
                                        Radio139583.this.audioCacheService.setItemFlag(currentUri, true);
                                    } else {
                                        Radio139583.this.audioCacheService.setItemStatus(currentUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued records are started only when auto download is enabled,
                                // and only for items that are downloadable and not live streams.
                                CacheItem.Status curState = cachedItem.status;
                                if ((queueEnabled) && (curState == CacheItem.Status.QUEUED))
                                {
                                    boolean shouldQueue = (item.isDownloadable()) && (!item.type.isLiveStream());
                                    if (shouldQueue) {
                                        Radio139583.this.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((curState == CacheItem.Status.PLAYING) || (curState == CacheItem.Status.STREAMING)) && ((!isThisList) || (!isCurrentItem)))
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item on this list belongs to an earlier
                                    // track. For example, after the service moves from item 2 to
                                    // item 3, item 2 is set to STOPPED.
                                    Radio139583.this.audioCacheService.setItemStatus(currentUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, chosen by isStreaming, and PAUSED while paused. A
                            // stopped player leaves the record as it is.
                            if ((isThisList) && (isCurrentItem))
                            {
                                if (Radio139583.this.audioService.isPlaying())
                                {
                                    if (Radio139583.this.audioService.isStreaming()) {
                                        Radio139583.this.audioCacheService.setItemStatus(currentUri, CacheItem.Status.STREAMING);
                                    } else {
                                        Radio139583.this.audioCacheService.setItemStatus(currentUri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (Radio139583.this.audioService.isPaused())
                                {
                                    Radio139583.this.audioCacheService.setItemStatus(currentUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player bound, playback statuses cannot be checked, so only the
                    // pin and DOWNLOADED repairs from the branch above are repeated.
                    int playlistCount = Radio139583.this.playlist.size();
                    for (int i = 0; (i < playlistCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = Radio139583.this.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (Radio139583.this.audioCacheService.hasItem(uri))
                            {
                                CacheItem cachedItem = Radio139583.this.audioCacheService.getCacheItem(uri);
                                if (cachedItem.pinned)
                                {
                                    if (!(cacheEnabled && Radio139583.this.cachedFileExists(cachedItem.fileName)))
                                    {
                                        Radio139583.this.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (cacheEnabled && Radio139583.this.cachedFileExists(cachedItem.fileName)) {
                                        Radio139583.this.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        Radio139583.this.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread. Nothing is redrawn when the task was cancelled, nothing
            // changed or the RecyclerView is missing. A full notifyDataSetChanged is used because
            // any number of rows may have changed.
            if ((!isCancelled()) && (result.booleanValue()) && (Radio139583.this.recyclerView != null))
            {
                RecyclerView.Adapter adapter = Radio139583.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the local broadcasts sent by Radio139583_PlaylistManager after the LOAD, EXPAND and
     * SAVE intents from loadPlaylist, expandPlaylist and savePlaylist. The resulting list is read
     * from the manager's static getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // followsPlaylist ends up false when the service is unbound or holds a different list.
            // Only a service with no list, or with this same list, is given the new one; this also
            // keeps the setPlaylist call below from running on a null service.
            boolean followsPlaylist = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playOrder;
            if ("com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if ((Radio139583.this.audioService == null)
                        || ((Radio139583.this.audioService.getPlaylist() != null) && (!Radio139583.this.audioService.getPlaylist().isSamePlaylist(Radio139583.this.playlist)))) {
                    followsPlaylist = false;
                }
                // Every loaded list starts with repeat OFF and with the shuffle mode from
                // getPlaylistMode, which prefers the stored PLAYLIST_MODE preference.
                repeatMode = Playlist.RepeatMode.OFF;
                playOrder = Radio139583.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio139583_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The manager's list object becomes this screen's list, replacing whatever was
                    // shown before.
                    Radio139583.this.playlist = loadedPlaylist;
                    Radio139583.this.playlist.repeatMode = repeatMode;
                    Radio139583.this.playlist.shuffleMode = playOrder;
                    // Order matters here. syncServicePlaylist first copies the service's current
                    // track into the new list, refreshList then shows it and may start the pending
                    // auto-play, and savePlaylist hands the updated list back to the manager for
                    // writing.
                    Radio139583.this.syncServicePlaylist(Radio139583.this.playlist);
                    Radio139583.this.refreshList();
                    Radio139583.this.savePlaylist();
                    if (followsPlaylist)
                    {
                        Radio139583.this.audioService.setPlaylist(Radio139583.this.playlist);
                        Radio139583.this.audioService.playerType = 3;
                    }
                    Radio139583.this.updateProgress();
                    // If the service is already paused on this list, the time text starts blinking
                    // right away, just as it would on a Paused broadcast.
                    if ((Radio139583.this.audioService != null) && (Radio139583.this.isPlayingThisPlaylist()) && (Radio139583.this.audioService.getState() == AudioService.State.Paused)) {
                        if (Radio139583.this.blinkTimer != null) {
                            Radio139583.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager could not load a saved list, so the list is rebuilt from the
                // resource arrays; the answer comes back later as PLAYLIST_EXPANDED.
                Radio139583.this.expandPlaylist();
                return;
            }
            // Same handover as PLAYLIST_LOADED except for savePlaylist, since expandPlaylist
            // already asks the manager to save after expanding. The refresh spinner is stopped
            // even when no list came back.
            if ("com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((Radio139583.this.audioService == null)
                        || ((Radio139583.this.audioService.getPlaylist() != null) && (!Radio139583.this.audioService.getPlaylist().isSamePlaylist(Radio139583.this.playlist)))) {
                    followsPlaylist = false;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                playOrder = Radio139583.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio139583_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    Radio139583.this.playlist = expandedPlaylist;
                    Radio139583.this.playlist.repeatMode = repeatMode;
                    Radio139583.this.playlist.shuffleMode = playOrder;
                    Radio139583.this.syncServicePlaylist(Radio139583.this.playlist);
                    Radio139583.this.refreshList();
                    if (followsPlaylist)
                    {
                        Radio139583.this.audioService.setPlaylist(Radio139583.this.playlist);
                        Radio139583.this.audioService.playerType = 3;
                    }
                }
                Radio139583.this.stopRefreshAnimation();
                return;
            }
            // Only the ERROR action reaches this block. A STATUS extra naming ERROR_EXPANDING
            // stops the spinner started by expandPlaylist, and other statuses are ignored.
            // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not one of
            // its constants.
            if (!"com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Radio139583.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every action is ignored unless the
     * service is bound and playing this screen's playlist, so another list's progress never shows
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();
            if (isPlayingThisPlaylist()) {

                if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must be the exact name of an AudioService.State constant.
                    // valueOf throws on any other string, and a missing extra leaves stateStr
                    // null, for which valueOf throws as well.
                    String stateStr = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                    intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                    AudioService.State state = AudioService.State.valueOf(stateStr);
                    switch (state)
                    {
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // ends any blinking; the time is made visible because the blink may have
                        // left it hidden. The seek bar is looked up again here because onStop
                        // clears the reference.
                        case Stopped:
                            if (Radio139583.this.seekBar == null) {
                                Radio139583.this.seekBar = ((SeekBar)Radio139583.this.findViewById(R.id.seekbar));
                            }
                            if (Radio139583.this.seekBar != null) {
                                Radio139583.this.seekBar.setProgress(0);
                            }
                            Radio139583.this.setTimeText("0:00");
                            Radio139583.this.updatePlayButtons(false);
                            if ((Radio139583.this.blinkTimer != null) && (Radio139583.this.timeText != null)) {
                                Radio139583.this.blinkTimer.stop();
                                Radio139583.this.timeText.setVisibility(View.VISIBLE);
                            }
                            // Clear the status text unless it shows the no-track message.
                            if ((Radio139583.this.statusText != null) && (!Radio139583.this.statusText.equals(getString(R.string.no_track))))  {
                                Radio139583.this.setTitleText("");
                            }
                            break;
                        // Playing restarts the once-a-second progress loop through updateProgress
                        // and makes the time text steady again after a pause.
                        case Playing:
                            Radio139583.this.updateProgress();
                            Radio139583.this.updatePlayButtons(true);
                            if ((Radio139583.this.blinkTimer != null) && (Radio139583.this.timeText != null)) {
                                Radio139583.this.blinkTimer.stop();
                                Radio139583.this.timeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets the position to 0:00 for the new track.
                        case Preparing:
                            if (Radio139583.this.audioService != null) {
                                Radio139583.this.setTitleText(Radio139583.this.audioService.getNowPlayingText());
                            }
                            Radio139583.this.updatePlayButtons(true);
                            if ((Radio139583.this.blinkTimer != null) && (Radio139583.this.timeText != null)) {
                                Radio139583.this.blinkTimer.stop();
                                Radio139583.this.timeText.setVisibility(View.VISIBLE);
                            }
                            if (Radio139583.this.seekBar != null) {
                                Radio139583.this.seekBar.setProgress(0);
                            }
                            Radio139583.this.setTimeText("0:00");
                            break;
                        // Paused keeps the position but shows the play button, and blinkTimer
                        // toggles the time text until another state arrives.
                        case Paused:
                            Radio139583.this.updatePlayButtons(false);
                            if (Radio139583.this.blinkTimer != null) {
                                Radio139583.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Row indicators depend on the player state, so the whole list is redrawn
                    // after each state change. recyclerView is set in onCreate and is expected to
                    // exist here.
                    RecyclerView.Adapter adapter = Radio139583.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // SEEK_POSITION defaults to 0 when absent. The value is formatted by
                    // TimeFormatter for the time text, and the seek bar follows only once it has
                    // been found.
                    if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action))
                    {
                        if (Radio139583.this.seekBar != null)
                        {
                            int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                            Radio139583.this.seekBar.setProgress(position);
                            Radio139583.this.setTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                            Radio139583.this.setTimeText(TimeFormatter.format(position));
                        }
                    }
                    else
                    {
                        // TRACK_CHANGED needs no work here. ERROR replaces the title with
                        // ERROR_MESSAGE when one is supplied. Both return before the now-playing
                        // handling below.
                        if (!"com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                            if (!"com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action))
                            {
                                if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action))
                                {
                                    String errorText = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                                    if (errorText != null) {
                                        Radio139583.this.setTitleText(errorText);
                                    }
                                }
                            }
                            return;
                        }
                        // An absent or empty text shows the no_track string. While the player is
                        // stopped, any other text becomes an empty title unless the title already
                        // shows no_track. For example, stopped with title "Song A" and new text
                        // "Song B" gives an empty title.
                        String playerText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                        if ((playerText == null) || (playerText.length() == 0))
                        {
                            playerText = getString(R.string.no_track);
                        }
                        else if ((Radio139583.this.audioService != null) && (Radio139583.this.audioService.getState() == AudioService.State.Stopped) && (Radio139583.this.statusText != null) && (!Radio139583.this.statusText.equals(getString(R.string.no_track))))
                        {
                            // Player is stopped and the status text is not the no-track message, so clear it.
                            playerText = "";
                        }
                        Radio139583.this.setTitleText(playerText);
                    }
                }
            }
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it, with the "material" argument, whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is created and registered in onStart only when null, and set back to null in
     * onStop, so null means not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * LocalBroadcaster instance obtained in onCreate; all three receivers are registered and
     * unregistered through it.
     */
    private LocalBroadcaster broadcastManager;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. onServiceConnected can replace it with the service's own instance,
     * after which both hold the same object and index changes made by the service appear in the
     * rows.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioReceiver;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService;

    private CacheSyncTask cacheTask;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView timeText;

    private TextView titleText;

    private SeekBar seekBar;

    private AudioCacheService audioCacheService;

    /**
     * True while the track info dialog should be showing. It is set when the dialog opens, cleared
     * by its OK button or by cancel, and saved so a recreated activity refills the dialog in
     * onPrepareDialog.
     */
    boolean showingTrackInfo;

    private String statusText;

    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the dialog's contents. showTrackInfo fills them for streams and
     * TrackInfoController.onTrackInfo for files; onPrepareDialog reads them and
     * onSaveInstanceState saves them under matching keys. A null or empty value hides that
     * section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is non-null from choosing Track info until a
     * result, failure or cancel. It is saved as GettingTrackInfo, and a restored non-null value
     * makes onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem pendingItem;

    /**
     * The running info loader. onPrepareDialog replaces it, and it is cancelled when the wait
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoLoadTask;

    private View trackInfoView;

    /**
     * Last stream uri for which TrackInfoController.update received StreamInfo.empty(). It is
     * written from a posted Runnable and is volatile. onPrepareDialog skips the fetch for that uri
     * and shows empty stream info instead.
     */
    volatile String lastBad7Html;

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog;
     * WAIT_DIALOG also appears as the literal 3 in some removeDialog calls.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int WAIT_DIALOG = 3;

    // Resource used to look up the station name for share text.
    int fallbackTextRes = -1;

    // Colors used for the music controls under the current theme.
    private int toolbarColor;

    /**
     * textColor and activeColor are overwritten in applyToolbarTheme, which runs from onCreate and
     * from onToolbarSwatchReady.
     */
    private int textColor = 0xDFFFFFFF;

    private int activeColor = 0xDFFFFFFF;

    /**
     * Together with pendingTrackIndex, records which sound choice and which row wait for a
     * permission answer, so onActivityResult and onRequestPermissionsResult can finish the action.
     * -1 means nothing is pending, and each end path, granted or not, resets both.
     */
    private int permissionRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Row to play once, taken from the AutoPlayTrack extra only when the activity is created
     * fresh; -1 means none. It takes priority over autoPlayPending and is cleared after the first
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
     * marks a bindService call that may not have been answered yet. onStart binds only when both
     * are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private boolean cacheServiceBound;

    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareVisible = true;

    /**
     * Toolbar refresh item. It is present only when needRefreshAction was true while the menu was
     * being built.
     */
    private MenuItem refreshItem;

    private boolean needRefreshAction;

    /**
     * Set when the spinner was asked to start before the menu item existed, so onCreateOptionsMenu
     * can start it then. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;

    /**
     * Visibility that the time text gets on the next blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * One-time request to play the first row once both a playlist and the service exist. It is
     * true only on fresh creation when not launched from a notification.
     */
    private boolean autoPlayPending;

    private int initialRotation = -1;

    private boolean retained;

    /**
     * Whether the resource arrays describe a list that needs expanding. When true, the list comes
     * from the manager, is saved on stop and is reloaded on restart; when false, onCreate builds
     * it directly.
     */
    private boolean playlistExpandable;

    private PlayerType streamingMode = PlayerType.STREAM;

    private final Handler handler = new Handler();

    private Toast toast = null;

    /**
     * Each tick flips the time text. blinkVisible starts false, so the first tick hides the text
     * and sets blinkVisible to true, and the next tick shows it again. The timer starts on Paused
     * and stops on other states and in onStop, after which the text is made visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Radio139583.this.timeText != null)
            {
                if (Radio139583.this.blinkVisible) {
                    Radio139583.this.timeText.setVisibility(View.VISIBLE);
                } else {
                    Radio139583.this.timeText.setVisibility(View.INVISIBLE);
                }
                Radio139583.this.blinkVisible = (!Radio139583.this.blinkVisible);
            }
        }
    });

    private CacheCallback pendingCallback;

    /**
     * Connection to AudioService, used by onStart and playTrack. On connect it refreshes the
     * controls, settles which playlist object the screen and the service share, and then runs the
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;

            Radio139583.this.audioService = ((AudioService) sb.serviceRef.get());
            Radio139583.this.serviceBound = true;
            // updateProgress checks isPlayingThisPlaylist, so before the handover below it only
            // acts when the service was already playing this list.
            Radio139583.this.updateProgress();
            if ((Radio139583.this.audioService != null) && (Radio139583.this.isPlayingThisPlaylist()) && (Radio139583.this.audioService.getState() == AudioService.State.Paused)) {
                if (Radio139583.this.blinkTimer != null) {
                    Radio139583.this.blinkTimer.start();
                }
            }
            if ((Radio139583.this.playlist != null) && (Radio139583.this.audioService != null)) {
                Playlist servicePlaylist = Radio139583.this.audioService.getPlaylist();
                // A service with an empty list gets this list. A service already on this list
                // keeps its own instance, which this screen adopts. A service on a different list
                // is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    Radio139583.this.audioService.setPlaylist(Radio139583.this.playlist);
                    Radio139583.this.audioService.playerType = 3;
                    Radio139583.this.audioService.setAutoResume(false);
                }
                else if (Radio139583.this.playlist.isSamePlaylist(servicePlaylist))
                {
                    Radio139583.this.playlist = servicePlaylist;
                    Radio139583.this.audioService.playerType = 3;
                    Radio139583.this.audioService.setAutoResume(false);

                    // The adapter is pointed at the adopted object as well, so the rows draw the
                    // same instance the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio139583.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent takes priority over plain auto-play. Both
                // flags are cleared so playback starts only once. Either plays only when the
                // service is stopped, or paused on a different list.
                boolean sameAsPlaylist = Radio139583.this.playlist.isSamePlaylist(Radio139583.this.audioService.getPlaylist());
                boolean canAutoPlay = (Radio139583.this.audioService.isStopped()) || ((Radio139583.this.audioService.isPaused()) && (!sameAsPlaylist));
                if (Radio139583.this.autoPlayTrack >= 0)
                {
                    if (canAutoPlay) {
                        Radio139583.this.playTrack(Radio139583.this.autoPlayTrack);
                    }
                    Radio139583.this.autoPlayTrack = -1;
                    Radio139583.this.autoPlayPending = false;
                }
                else if (Radio139583.this.autoPlayPending)
                {
                    if (canAutoPlay) {
                        Radio139583.this.playTrack(0);
                    }
                    Radio139583.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService is kept; later calls still use it, and isPlayingThisPlaylist still
            // compares against it.
            Radio139583.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;

            Radio139583.this.audioCacheService = ((AudioCacheService) sb.serviceRef.get());
            Radio139583.this.cacheServiceBound = true;
            // The current cache name is set before the per-screen cache file is loaded into the
            // service.
            Radio139583.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Radio139583.this.audioCacheService.loadCacheFile("Radio139583_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            Radio139583.this.cacheServiceBound = false;
            Radio139583.this.pendingCallback = null;
        }
    };

    /**
     * Refreshes the seek bar and time from getPosition, and reposts itself every 1000 ms while the
     * service reports playing, so the loop ends on its own once playback stops. A position of -1
     * is shown as 0:00. It reposts through the seek bar when present, otherwise through the time
     * text.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (Radio139583.this.audioService == null) {
                return;
            }
            if (Radio139583.this.seekBar != null)
            {
                int position = Radio139583.this.audioService.getPosition();
                if (position != -1)
                {
                    Radio139583.this.seekBar.setProgress(position);
                    Radio139583.this.setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    Radio139583.this.seekBar.setProgress(position);
                    Radio139583.this.setTimeText("0:00");
                }
                if (Radio139583.this.audioService.isPlaying()) {
                    Radio139583.this.seekBar.postDelayed(Radio139583.this.progressRunnable, 1000L);
                }
            }
            else
            {
                int position = Radio139583.this.audioService.getPosition();
                if (position != -1) {
                    Radio139583.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio139583.this.setTimeText("0:00");
                }
                if (Radio139583.this.audioService.isPlaying()) {
                    Radio139583.this.timeText.postDelayed(Radio139583.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a playlist item, wrapped in the listening_to string unless empty.
     * For example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". A
     * shareable item then gets " " and its URL appended.
     */
    private String buildListeningText(AudioItem item)
    {
        String trackText = "";
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                trackText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    trackText = trackText + " (";
                    if (hasArtist)
                    {
                        trackText = trackText + artist;
                        if (hasAlbum) {
                            trackText = trackText + ", " + album;
                        }
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackText = trackText + album;
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackText = trackText + year;
                    }
                    trackText = trackText + ")";
                }
                result = trackText;
                // hasUrl decides whether the uri is appended, and a separating space is added only
                // after non-empty text.
                if (item.hasUrl())
                {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                // An item without a title is shared by its uri alone, and only when the uri is
                // non-empty.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        // An empty result stays empty so callers can fall back to the station name; otherwise it
        // is wrapped in the listening_to string.
        return (result.length() > 0) ? getString(R.string.listening_to, new Object[] { result }) : result;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventTag()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThisList = false;

        if ((this.audioService != null) && (this.playlist != null)) {
            isThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return isThisList;
    }

    /**
     * Asks the manager service to LOAD Radio139583_playlist.json, passing maxAgeMsecs through
     * unchanged. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMsecs)
    {
        Intent loadPlaylistIntent = new Intent("com.CaldeTec.Hits.Radio139583.PlaylistManager.action.LOAD", null, Radio139583.this, Radio139583_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio139583_playlist.json");
        loadPlaylistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        Radio139583.this.startService(loadPlaylistIntent);
    }

    /**
     * Selects row i in the local list, hands the list to the service and starts the service with a
     * play intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at i or
     * audioService is null. If the connection is not bound yet, bindService is called with the
     * same intent; otherwise the controls are refreshed at once.
     */
    private void playTrack(int i)
    {
        if (Radio139583.this.playlist != null) {
            Radio139583.this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) Radio139583.this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if ((item != null) && (Radio139583.this.audioService != null))
        {
            Radio139583.this.audioService.setPlaylist(Radio139583.this.playlist);
            Radio139583.this.audioService.playerType = 3;
            Radio139583.this.audioService.setAutoResume(false);
            Intent intent = new Intent(Radio139583.this.audioService.getPlayAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", i);
            Radio139583.this.startService(intent);
            // Dropping the cached view makes the next updateProgress call setTitleText with the
            // service's now-playing text, which looks the view up again.
            Radio139583.this.titleText = null;
            if (!Radio139583.this.serviceBound)
            {
                Radio139583.this.serviceBinding = true;
                Radio139583.this.bindService(intent, Radio139583.this.playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                Radio139583.this.updateProgress();
            }
        }
    }

    /**
     * The manager reads the list through its static getCurrentPlaylist, so setCurrentPlaylist must
     * run before the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.CaldeTec.Hits.Radio139583.PlaylistManager.action.SAVE", null, Radio139583.this, Radio139583_PlaylistManager.class);
        saveIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio139583_playlist.json");
        Radio139583_PlaylistManager.setCurrentPlaylist(Radio139583.this.playlist);
        Radio139583.this.startService(saveIntent);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item found,
     * not a live stream, and, for ringtones (type 1), a phone radio present. Each failure shows
     * its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int soundType)
    {
        if (isStorageMounted())
        {
            AudioItem item = null;
            boolean playlistExists = Radio139583.this.playlist != null;
            if (playlistExists)
            {
                if (Radio139583.this.playlist.isValidIndex(position)) {
                    item = Radio139583.this.playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(Radio139583.this, Radio139583.this.getString(R.string.unable_to_set_live_stream, new Object[] { Radio139583.this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if ((!hasTelephony()) && (soundType == 1))
                    {
                        Toast toast = Toast.makeText(Radio139583.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        Intent setSoundIntent = new Intent(Radio139583.this, SetRingtoneService.class);
                        setSoundIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                        setSoundIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", Radio139583.this.playlist.folder);
                        setSoundIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", soundType);
                        Radio139583.this.startService(setSoundIntent);
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(Radio139583.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(Radio139583.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(Radio139583.this, getString(R.string.unable_to_set_no_external_storage, new Object[] { Radio139583.this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service and to the local list, and stores its name under REPEAT_MODE
     * in the shared AudioActivity preferences. The confirmation toast shows only when non-empty,
     * so menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmation)
    {
        if (Radio139583.this.audioService != null) {
            Radio139583.this.audioService.setRepeatMode(mode);
        }
        if (Radio139583.this.playlist != null) {
            Radio139583.this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = Radio139583.this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (confirmation != null)
        {
            if (confirmation.length() > 0) {
                Radio139583.this.showToast(confirmation);
            }
        }
    }

    /**
     * Maps the sound types used by setAsSound, 1, 2 and 4, to their display names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int typeNameResId;
        switch (type)
        {
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameResId);
    }

    /**
     * The service's playlist is updated separately because it may be a different object from this
     * screen's list. The mode name is stored under PLAYLIST_MODE, where getPlaylistMode reads it
     * back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String confirmation)
    {
        if (Radio139583.this.playlist != null) {
            Radio139583.this.playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist;
        if (Radio139583.this.audioService != null) {
            servicePlaylist = Radio139583.this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences prefs = Radio139583.this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (confirmation != null)
        {
            if (confirmation.length() > 0) {
                Radio139583.this.showToast(confirmation);
            }
        }
    }

    /**
     * whichSound is a menu choice, 1, 2 or 3, and the switch maps it to setAsSound types 1, 2 and
     * 4. Both pending fields are set first so a permission answer can resume the action. With
     * WRITE_EXTERNAL_STORAGE granted, the action runs and the fields are cleared. Otherwise the
     * permission is requested with whichSound as request code, after an explanation dialog when
     * the platform asks for one.
     */
    private void setSoundWithPermission(int whichSound, int pos)
    {
        Radio139583.this.permissionRequestCode = whichSound;
        Radio139583.this.pendingTrackIndex = pos;
        if (ContextPermissions.checkSelfPermission(Radio139583.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (whichSound)
            {
                default:
                    break;
                case 1:
                    Radio139583.this.setAsSound(pos, 1);
                    break;
                case 2:
                    Radio139583.this.setAsSound(pos, 2);
                    break;
                case 3:
                    Radio139583.this.setAsSound(pos, 4);
            }
            Radio139583.this.permissionRequestCode = -1;
            Radio139583.this.pendingTrackIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio139583.this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds whichSound here, so the result
                                // reaches the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio139583.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio139583.this.permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio139583.this.permissionRequestCode = -1;
                                Radio139583.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Radio139583.this.permissionRequestCode = -1;
                                Radio139583.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                },new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface which)
                    {
                        Radio139583.this.permissionRequestCode = -1;
                        Radio139583.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, whichSound);
            }
        }
    }

    /**
     * Used when the app cannot write system settings. Confirming opens the system screen for this
     * package with request code 50, which onActivityResult handles; declining or cancelling clears
     * the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int pos)
    {
        Radio139583.this.permissionRequestCode = type;
        Radio139583.this.pendingTrackIndex = pos;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        Radio139583.this.startActivityForResult(permissionIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio139583.this.permissionRequestCode = -1;
                        Radio139583.this.pendingTrackIndex = -1;
                        return;
                    default:
                        Radio139583.this.permissionRequestCode = -1;
                        Radio139583.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface which)
            {
                Radio139583.this.permissionRequestCode = -1;
                Radio139583.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener resultListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog confirmDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, resultListener).setNegativeButton(android.R.string.cancel, resultListener).setOnCancelListener(cancelListener).create();
        confirmDialog.show();
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one shown instead of
     * queueing; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (Radio139583.this.toast == null) {
                Radio139583.this.toast = Toast.makeText(Radio139583.this, "", Toast.LENGTH_SHORT);
            }
            if (Radio139583.this.toast != null) {
                Radio139583.this.toast.setText(text);
                Radio139583.this.toast.show();
            }
        }
    }

    /**
     * Before API 23 there is no runtime check for this permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(Radio139583.this);
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)Radio139583.this.getSystemService(TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        String status = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(status);
    }

    /**
     * Without the toolbar item, the request is remembered in refreshing, and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            ActionViewAnimator.start(refreshItem);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            ActionViewAnimator.stop(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Creates the adapter on first use, with this activity as context and listener; otherwise it
     * swaps in the current list. It then restores the saved scroll position. If the service is
     * bound, it runs the same one-time auto-play as onServiceConnected; if not, both auto-play
     * fields are left for onServiceConnected to use.
     */
    private void refreshList()
    {
        if (Radio139583.this.recyclerView == null) {
            return;
        }
        if (Radio139583.this.recyclerView.getAdapter() == null) {
            Radio139583.this.recyclerView.setAdapter(new PlaylistAdapter(Radio139583.this, Radio139583.this, Radio139583.this, Radio139583.this.playlist, R.layout.audio_list_row_radio139583));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) Radio139583.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(Radio139583.this.playlist);
            }
        }
        Radio139583.this.restoreScrollPosition();
        if ((Radio139583.this.playlist != null) && (Radio139583.this.audioService != null)) {
            if (Radio139583.this.autoPlayTrack >= 0)
            {
                boolean sameAsPlaylist = Radio139583.this.playlist.isSamePlaylist(Radio139583.this.audioService.getPlaylist());
                if ((Radio139583.this.audioService.isStopped()) || ((Radio139583.this.audioService.isPaused()) && (!sameAsPlaylist))) {
                    Radio139583.this.playTrack(Radio139583.this.autoPlayTrack);
                }
                Radio139583.this.autoPlayTrack = -1;
            }
            else
            {
                // Neither an explicit track nor plain auto-play is pending, so nothing is cleared.
                if (!Radio139583.this.autoPlayPending) {
                    return;
                }
                boolean sameAsPlaylist = Radio139583.this.playlist.isSamePlaylist(Radio139583.this.audioService.getPlaylist());
                if ((Radio139583.this.audioService.isStopped()) || ((Radio139583.this.audioService.isPaused()) && (!sameAsPlaylist))) {
                    Radio139583.this.playTrack(0);
                }
            }
            Radio139583.this.autoPlayPending = false;
        }
    }

    /**
     * Publishes a placeholder list built by PlaylistExpander through setCurrentPlaylist, then
     * starts the manager's EXPAND with the four track resource arrays and SAVE_AFTER_EXPANDING
     * set. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop
     * the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent loadIntent = new Intent("com.CaldeTec.Hits.Radio139583.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio139583_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio139583/radio_playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio139583_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio139583_track_files);
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio139583_track_titles);
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio139583_track_descriptions);
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio139583_track_types);
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio139583_playlist.json");
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Radio139583.this.startService(loadIntent);
        startRefreshAnimation();
    }

    private void restoreScrollPosition()
    {
        // listIndex lives in this activity's own preferences and defaults to 0; saveListPosition
        // writes it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (Radio139583.this.layoutManager != null)
            {
                Radio139583.this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (Radio139583.this.layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0. When a list exists, its player state and current track are
            // stored alongside.
            int index = Radio139583.this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (Radio139583.this.playlist != null)
                    {
                        editor.putString("playerState", Radio139583.this.playlist.playerState.name());
                        editor.putInt("currentTrack", Radio139583.this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Repeat and shuffle settings go to the shared AudioActivity preferences file rather than
        // to this activity's own preferences.
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A textColor of -1 means the color is derived from the toolbar theme's contrast color, if the
     * theme attribute resolves; otherwise the previous value stays. activeColor starts equal to
     * textColor and becomes the theme's tint when a toolbar theme exists. The play, pause and stop
     * icons and the title and time texts are then recolored.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarThemeAttr = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                Context toolbarTheme = DisplayUtils.createThemedContext(this, toolbarThemeAttr);
                this.textColor = DisplayUtils.getContrastColor(toolbarTheme);
            }
        }
        else
        {
            this.textColor = textColor;
        }
        this.activeColor = this.textColor;
        int toolbarThemeAttr = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            Context toolbarTheme = DisplayUtils.createThemedContext(this, toolbarThemeAttr);
            this.activeColor = DisplayUtils.getTintColor(toolbarTheme, this.textColor);
        }
        ImageView playButton = ((ImageView)findViewById(R.id.play));
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = ((ImageView)findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = ((TextView)findViewById(R.id.track_title));
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView timeText = ((TextView)findViewById(R.id.time_current));
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopButton = ((ImageView)findViewById(R.id.stop));
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called from a loader callback, so the UI work is posted to the main thread. The loader
     * fields are cleared first, so cancelling the wait dialog does not act on a finished task.
     * Streams have no artist, album or year, so those sections are emptied and then hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        Radio139583.this.infoLoadTask = null;
        Radio139583.this.pendingItem = null;
        if (Radio139583.this.handler != null)
        {
            Radio139583.this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio139583.this.removeDialog(WAIT_DIALOG);
                    // Non-empty info fills the station details. Null, or the shared
                    // StreamInfo.empty() instance, which is compared by reference, leaves only the
                    // item title.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String nl = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0)
                        {

                            // For item title "Hits" and stream title "Song", the dialog title
                            // becomes "Hits", a blank line, then "Song".
                            Radio139583.this.trackInfoTitle = (item.title + nl + nl + info.getTitle());
                        }
                        else
                        {
                            Radio139583.this.trackInfoTitle = item.title;
                        }
                        String temp;
                        // A non-zero status reads as online, and the listener counts and bitrate
                        // follow on separate lines.
                        if (info.status != 0)
                        {
                            temp = Radio139583.this.getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            temp = Radio139583.this.getString(R.string.metadata_status_offline);
                        }
                        temp = temp + nl + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + nl + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + nl + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + nl + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });

                        Radio139583.this.trackInfoShoutcast = temp;
                    }
                    else
                    {
                        Radio139583.this.trackInfoTitle = item.title;
                        Radio139583.this.trackInfoShoutcast = "";
                    }
                    Radio139583.this.trackInfoArtist = "";
                    Radio139583.this.trackInfoYear = "";
                    Radio139583.this.trackInfoAlbum = "";
                    Radio139583.this.trackInfoDescription = item.description;
                    Radio139583.this.trackInfoScrollY = 0;
                    Radio139583.this.showingTrackInfo = true;
                    Radio139583.this.showDialog(TRACK_INFO_DIALOG);
                    Radio139583.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Acts only while the service plays this list. A null titleText view signals that the title
     * must be reloaded from the service. While playing, any pending progress run is removed before
     * a new one is posted, and the buttons always follow isPlaying.
     */
    private void updateProgress()
    {
        if ((Radio139583.this.audioService != null) && (isPlayingThisPlaylist()))
        {
            if (Radio139583.this.audioService.hasTrack())
            {
                if (Radio139583.this.titleText == null) {
                    Radio139583.this.setTitleText(Radio139583.this.audioService.getNowPlayingText());
                }
                int position = Radio139583.this.audioService.getPosition();
                if (position != -1) {
                    Radio139583.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio139583.this.setTimeText("0:00");
                }
                // A pending progressRunnable is dropped first, so only one loop runs while playing.
                if ((Radio139583.this.audioService.isPlaying()) && (Radio139583.this.timeText != null)) {
                    Radio139583.this.timeText.removeCallbacks(Radio139583.this.progressRunnable);
                    Radio139583.this.timeText.postDelayed(Radio139583.this.progressRunnable, 1000L);
                }
            }
            else
            {
                Radio139583.this.setTimeText("0:00");
            }
            Radio139583.this.updatePlayButtons(Radio139583.this.audioService.isPlaying());
        }
    }

    /**
     * The play button shows unless this list is actually playing, and the pause button shows in
     * the opposite case. Both views are looked up lazily and kept.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean showPlayButton = (!isPlaying) || (!isPlayingThisPlaylist());
        if (Radio139583.this.playButton == null) {
            Radio139583.this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (Radio139583.this.playButton != null)
        {
            if (showPlayButton) {
                Radio139583.this.playButton.setVisibility(View.VISIBLE);
            } else {
                Radio139583.this.playButton.setVisibility(View.GONE);
            }
        }
        if (Radio139583.this.pauseButton == null) {
            Radio139583.this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (Radio139583.this.pauseButton != null)
        {
            if (showPlayButton) {
                Radio139583.this.pauseButton.setVisibility(View.GONE);
            } else {
                Radio139583.this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null or empty keys and an unbound cache service count as no file; otherwise the service's
     * path for the key is checked on disk.
     */
    private boolean cachedFileExists(String cacheKey)
    {
        return (Radio139583.this.audioCacheService != null) && (cacheKey != null) && (cacheKey.length() > 0)
                && new File(Radio139583.this.audioCacheService.getFilePath(cacheKey)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds no playlist, newPlaylist is handed over as is. When the service
        // holds a list that isSamePlaylist rejects, the method returns early, so nothing is handed
        // over and the service keeps its own list.
        if ((Radio139583.this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = Radio139583.this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list equals this screen's list, no index copying is needed,
                // though the player state is still copied below.
                if (!servicePlaylist.isEqualTo(Radio139583.this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is used only if it points at the service's
                    // current item. Otherwise that item is looked up in the new list, first with
                    // indexOf and then with indexOfUri. For example, a current item whose uri sits
                    // at index 1 of the new list gives index 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), Radio139583.this.audioService.getCurrentItem())))
                    {
                        AudioItem current = Radio139583.this.audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own selection in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state so its rows can show whether the selected
                // track plays.
                newPlaylist.playerState = Radio139583.this.audioService.getState();
            }
            Radio139583.this.audioService.setPlaylist(newPlaylist);
            Radio139583.this.audioService.playerType = 3;
        }
    }

    private void setTimeText(String timeText)
    {
        if (Radio139583.this.timeText == null) {
            Radio139583.this.timeText = ((TextView) findViewById(R.id.time_current));
        }
        if (Radio139583.this.timeText != null) {
            Radio139583.this.timeText.setText(timeText);
        }
    }

    private void setTitleText(String titleText)
    {
        // statusText keeps the last title even when the view is missing, so the receivers can
        // compare against it and onSaveInstanceState can store it as StatusText.
        Radio139583.this.statusText = titleText;
        if (Radio139583.this.titleText == null) {
            Radio139583.this.titleText = ((TextView) findViewById(R.id.track_title));
        }
        if (Radio139583.this.titleText != null) {
            Radio139583.this.titleText.setText(titleText);
        }
    }

    private boolean isNewBadHtml(String url)
    {
        // True for a non-null url that differs from lastBad7Html; a null url gives false.
        boolean isNew = (url != null) && (!url.equals(Radio139583.this.lastBad7Html));
        return isNew;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of precedence: the stored PLAYLIST_MODE, then the local list's mode, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = Radio139583.this.getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            order = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (order == null)
        {
            if (Radio139583.this.playlist != null) {
                order = Radio139583.this.playlist.shuffleMode;
            } else if (Radio139583.this.audioService != null) {
                order = Radio139583.this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored; any other row starts playing through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventTag = Radio139583.getEventTag();

        String screenName = Radio139583.this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group is the action, which
        // onContextItemSelected reads back. Track info (group 6) appears only for a found item.
        // The ringtone entry also needs telephony, and each sound and share entry needs its
        // allowed flag.
        if ((Radio139583.this.playlist != null) && (Radio139583.this.playlist.isValidIndex(position)))
        {
            AudioItem item = Radio139583.this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((Radio139583.this.ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (Radio139583.this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (Radio139583.this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (Radio139583.this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettingsPermission. If settings can now be
        // written, the pending action continues and may still ask for storage permission;
        // otherwise the pending fields are cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((Radio139583.this.permissionRequestCode != -1) && (Radio139583.this.pendingTrackIndex != -1)) {
                    setSoundWithPermission(Radio139583.this.permissionRequestCode, Radio139583.this.pendingTrackIndex);
                }
            } else {
                Radio139583.this.permissionRequestCode = -1;
                Radio139583.this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Play hands the list to the service and plays its current index, or 0 when there is no
        // list; nothing happens while audioService is null. Pause and stop also need the service.
        // Previous and next go to the service when it plays this list; otherwise they only move
        // the local selection and redraw.
        if (v != null)
        {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (Radio139583.this.audioService != null)
                {
                    Radio139583.this.audioService.setPlaylist(Radio139583.this.playlist);
                    Radio139583.this.audioService.playerType = 3;
                    intent = new Intent(Radio139583.this.audioService.getPlayAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
                    // The list's own selection decides which track plays, so a selection changed
                    // by previous or next while idle is picked up here.
                    intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", Radio139583.this.playlist != null ? Radio139583.this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                    Radio139583.this.startService(intent);
                    String eventTag = Radio139583.getEventTag();

                    String screenName = Radio139583.this.getActivityTitleForAnalytics();
                }
                else
                {
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (Radio139583.this.audioService != null)
                {
                    intent = new Intent(Radio139583.this.audioService.getPauseAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
                    Radio139583.this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (Radio139583.this.audioService != null)
                {
                    intent = new Intent(Radio139583.this.audioService.getStopAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
                    Radio139583.this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (Radio139583.this.isPlayingThisPlaylist())
                {
                    intent = new Intent(Radio139583.this.audioService.getPreviousAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
                    Radio139583.this.startService(intent);
                }
                else if (Radio139583.this.playlist != null)
                {
                    Radio139583.this.playlist.previous();
                    RecyclerView.Adapter adapter = Radio139583.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(Radio139583.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(Radio139583.this.audioService.getNextAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
                    Radio139583.this.startService(intent);
                }
                else if (Radio139583.this.playlist != null)
                {
                    // When this list is not playing, next only advances the local selection, with
                    // MANUAL as the reason.
                    Radio139583.this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = Radio139583.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(Radio139583.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SHUFFLE and SEQUENTIAL based on the mode returned by
                // getPlaylistMode, and shows a confirmation toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or a null
                // mode counts as OFF.
                Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;
                if ((Radio139583.this.playlist != null) && (Radio139583.this.playlist.repeatMode != null)) {
                    nextMode = Radio139583.this.playlist.repeatMode;
                }
                switch (nextMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, so -1 means no row; the group id selects the
        // action.
        int pos = item.getItemId();
        if (pos != -1)
        {
            int group = item.getGroupId();
            // Group 6 opens the track info dialog.
            if (group != 6) {
                switch (group)
                {
                    case 1:
                        if (Radio139583.this.ringtoneAllowed)
                        {
                            // The settings-write permission is checked first; only after that does
                            // setSoundWithPermission check storage access.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, pos);
                            } else {
                                requestWriteSettingsPermission(1, pos);
                            }
                        }
                        break;

                    case 2:
                        if (Radio139583.this.notificationAllowed)
                        {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, pos);
                            } else {
                                requestWriteSettingsPermission(2, pos);
                            }
                        }
                        break;

                    case 3:
                        if (Radio139583.this.alarmAllowed)
                        {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, pos);
                            } else {
                                requestWriteSettingsPermission(3, pos);
                            }
                        }
                        break;

                    case 4:
                        if (Radio139583.this.shareAllowed)
                        {
                            Intent shareIntent = null;
                            if (Radio139583.this.playlist != null)
                            {
                                AudioItem item1 = Radio139583.this.playlist.getItem(pos);
                                if (item1 != null)
                                {
                                    // When the item has neither title nor uri, the station name
                                    // from StationNameHelper fills the share text.
                                    String message = buildListeningText(item1);
                                    if (message.length() == 0) {
                                        message = Radio139583.this.getString(R.string.listening_to, new Object[] { StationNameHelper.getStationName(Radio139583.this, Radio139583.this.fallbackTextRes) });
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", message);
                                }
                                else
                                {
                                    Toast toast = Toast.makeText(Radio139583.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                            else
                            {
                                Toast toast = Toast.makeText(Radio139583.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                toast.show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    case 11:
                        if (Radio139583.this.playlist != null)
                        {
                            AudioItem item1 = Radio139583.this.playlist.getItem(pos);
                            if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream()))
                            {
                                // Builds a PLAY intent for AudioService describing this row and
                                // playlist. It adds a pending LOAD intent for the playlist file
                                // and wraps everything in a PendingIntent that goes to the cache
                                // service with the download request. Each PendingIntent gets its
                                // own request code from IdGenerator.next().
                                int requestCode = IdGenerator.next();
                                Playlist servicePlaylist = Radio139583.this.playlist;
                                String cacheTitle = item1.title;

                                Intent intent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, Radio139583.this, AudioService.class);
                                intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", pos);
                                intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                                if (servicePlaylist != null)
                                {
                                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", servicePlaylist.id);
                                }
                                intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio139583_PlaylistManager.getActionPrefix());
                                if ((cacheTitle != null) && (!cacheTitle.isEmpty()))
                                {
                                    intent.putExtra("com.CaldeTec.Hits.extra.TITLE", cacheTitle);
                                }
                                Intent loadIntent = Radio139583_PlaylistManager.buildLoadIntent(this, "Radio139583_playlist.json");
                                intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio139583.this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(Radio139583.this, requestCode, intent, 0);

                                if (pendingIntent != null) {
                                    if (Radio139583.this.audioCacheService != null)
                                    {
                                        Radio139583.this.audioCacheService.download(item1.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        // Without a bound cache service, the same request goes by
                                        // intent, with the uri, AUTOPLAY true and the
                                        // PendingIntent as extras.
                                        Intent dowloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, Radio139583.this.getApplicationContext(), AudioCacheService.class);
                                        dowloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", item1.uri);
                                        dowloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                        dowloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", pendingIntent);
                                        Radio139583.this.startService(dowloadIntent);
                                    }
                                    String eventTag = Radio139583.getEventTag();

                                    String screenName = Radio139583.this.getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast toast = Toast.makeText(Radio139583.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                        break;

                    case 12:
                        if (Radio139583.this.playlist != null)
                        {
                            AudioItem item1 = Radio139583.this.playlist.getItem(pos);
                            if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream()))
                            {
                                Intent intent;
                                if (Radio139583.this.audioCacheService == null)
                                {
                                    intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, Radio139583.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                                    Radio139583.this.startService(intent);
                                }
                                else
                                {
                                    Radio139583.this.audioCacheService.downloadFile(item1.uri);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Group 13 cancels a download and needs the bound cache service.
                        if ((Radio139583.this.playlist != null) && (Radio139583.this.audioCacheService != null))
                        {
                            AudioItem item1 = Radio139583.this.playlist.getItem(pos);
                            if (item1 != null)
                            {
                                Radio139583.this.audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                    {
                        // Groups 14 and 15 both play the row.
                        playTrack(pos);
                        String eventTag = Radio139583.getEventTag();

                        String screenName = Radio139583.this.getActivityTitleForAnalytics();
                        break;
                    }

                    case 16:
                        // Groups 16 and 17 pause or stop only when the row is the service's
                        // current track on this list; otherwise they do nothing.
                        if ((Radio139583.this.audioService != null) && (Radio139583.this.playlist != null)
                                && (Radio139583.this.playlist.isSamePlaylist(Radio139583.this.audioService.getPlaylist()))
                                && (Radio139583.this.playlist.isCurrentIndex(pos)))
                        {
                            Radio139583.this.audioService.playerType = 3;
                            Radio139583.this.audioService.setAutoResume(false);
                            Intent intent = new Intent(Radio139583.this.audioService.getPauseAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
                            Radio139583.this.startService(intent);
                        }
                        break;

                    case 17:
                        if ((Radio139583.this.audioService != null) && (Radio139583.this.playlist != null)
                                && (Radio139583.this.playlist.isSamePlaylist(Radio139583.this.audioService.getPlaylist()))
                                && (Radio139583.this.playlist.isCurrentIndex(pos)))
                        {
                            Radio139583.this.audioService.playerType = 3;
                            Radio139583.this.audioService.setAutoResume(false);
                            Intent intent = new Intent(Radio139583.this.audioService.getStopAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
                            Radio139583.this.startService(intent);
                        }
                        break;

                    case 18:
                        // Group 18 rewinds the row. For the current track the player is reset as
                        // well; for any other row only the stored position is set to 0, which
                        // needs the cache service. The list is redrawn only when something was
                        // reset.
                        if ((Radio139583.this.audioService != null) && (Radio139583.this.playlist != null))
                        {
                            boolean reset = false;
                            if ((Radio139583.this.playlist.isSamePlaylist(Radio139583.this.audioService.getPlaylist())) && (Radio139583.this.playlist.isCurrentIndex(pos)))
                            {
                                Radio139583.this.audioService.playerType = 3;
                                Radio139583.this.audioService.setAutoResume(false);
                                Radio139583.this.audioService.resetPlayback();
                                if (Radio139583.this.audioCacheService != null) {
                                    Radio139583.this.audioCacheService.setItemPosition(Radio139583.this.playlist.getItemUri(pos), 0);
                                }
                                reset = true;
                            }
                            else if (Radio139583.this.audioCacheService != null)
                            {
                                Radio139583.this.audioCacheService.setItemPosition(Radio139583.this.playlist.getItemUri(pos), 0);
                                reset = true;
                            }
                            if (reset)
                            {
                                RecyclerView.Adapter adapter = Radio139583.this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        // Group 19 deletes the row's cached file, by intent when the cache service
                        // is not bound.
                        if (Radio139583.this.playlist != null)
                        {
                            AudioItem item1 = Radio139583.this.playlist.getItem(pos);
                            if (item1 != null)
                            {
                                Intent intent;
                                if (Radio139583.this.audioCacheService == null)
                                {
                                    intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, Radio139583.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", item1.uri);
                                    Radio139583.this.startService(intent);
                                }
                                else
                                {
                                    Radio139583.this.audioCacheService.deleteCachedFile(item1.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (Radio139583.this.playlist != null)
            {
                // Track info stores the item and shows WAIT_DIALOG; onPrepareDialog then starts
                // the matching loader.
                AudioItem item1 = Radio139583.this.playlist.getItem(pos);
                if (item1 != null)
                {
                    Radio139583.this.pendingItem = item1;
                    Radio139583.this.showDialog(WAIT_DIALOG);
                }
            }
            // Any position other than -1 reports handled, including groups whose checks did
            // nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio139583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcaster.getInstance(this);
        boolean hadTrackInfo = false;
        setToolbarTitle(R.string.Radio139583_activity_title);
        // The controls layout is inflated into the stub. NO_ID keeps the ids from radio_controls,
        // so the play, pause and stop lookups below find them.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up once and wired to onClick, and missing buttons are
        // skipped.
        if (Radio139583.this.playButton == null) {
            Radio139583.this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (Radio139583.this.playButton != null) {
            Radio139583.this.playButton.setOnClickListener(this);
        }
        if (Radio139583.this.pauseButton == null) {
            Radio139583.this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (Radio139583.this.pauseButton != null) {
            Radio139583.this.pauseButton.setOnClickListener(this);
        }
        if (Radio139583.this.stopButton == null) {
            Radio139583.this.stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (Radio139583.this.stopButton != null) {
            Radio139583.this.stopButton.setOnClickListener(this);
        }
        // recyclerView must exist in the layout, because later code such as playTrack reads its
        // adapter without checking the view for null.
        Radio139583.this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        Radio139583.this.recyclerView.setHasFixedSize(true);
        Radio139583.this.layoutManager = new LinearLayoutManager(Radio139583.this);
        Radio139583.this.recyclerView.setLayoutManager(Radio139583.this.layoutManager);
        // The station id is resolved once and later used as the share text fallback.
        if (Radio139583.this.fallbackTextRes == -1) {
            Radio139583.this.fallbackTextRes = StationNameHelper.getStationId(Radio139583.this);
        }
        // Restores the track info dialog state, the title text and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            Radio139583.this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            Radio139583.this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            Radio139583.this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (Radio139583.this.pendingItem != null) {
                hadTrackInfo = true;
            }
            Radio139583.this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            Radio139583.this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            Radio139583.this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            Radio139583.this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            Radio139583.this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            Radio139583.this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            Radio139583.this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            Radio139583.this.statusText = savedInstanceState.getString("StatusText");
            if (Radio139583.this.statusText != null) {
                setTitleText(Radio139583.this.statusText);
            }
            Radio139583.this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            Radio139583.this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            Radio139583.this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Auto-play comes from the intent only on a fresh start, so a rotation does not replay
            // a track.
            Radio139583.this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play of the first row is skipped when the activity is recreated or opened
        // from a notification.
        Radio139583.this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
        // When the manager is already loading or expanding, no new request is sent, since its
        // broadcast will deliver the list. The spinner starts only for an expansion.
        if (Radio139583_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                Radio139583.this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio139583_track_types, R.array.Radio139583_track_files);
                needRefreshAction = Radio139583.this.playlistExpandable;
            }
            if (Radio139583_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else
        {
            Radio139583.this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio139583_track_types, R.array.Radio139583_track_files);
            if (Radio139583.this.playlistExpandable)
            {
                Radio139583.this.needRefreshAction = true;
                // 86400000 ms is 24 hours. When track info was showing or loading before
                // recreation, 0 is passed instead.
                long maxAge = 86400000L;
                if ((Radio139583.this.showingTrackInfo) || (hadTrackInfo)) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that needs no expanding is built synchronously from the resource arrays
                // and shown at once, without a round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio139583.this);
                expander.name = "Radio139583/radio_playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(Radio139583.this, R.array.Radio139583_track_files, R.array.Radio139583_track_titles, R.array.Radio139583_track_descriptions, R.array.Radio139583_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                Radio139583.this.playlist = resourceExpander.build();
                refreshList();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = ((LinearLayout)findViewById(R.id.contentAdLayout));
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in initialRotation.
            Radio139583.this.initialRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme derive the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused. removeDialog discards one, so the
        // next showDialog creates it again and onPrepareDialog fills it.
        switch (id)
        {
            case TRACK_INFO_DIALOG:


                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                Radio139583.this.trackInfoView = LayoutInflater.from(Radio139583.this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new AlertDialog.Builder(Radio139583.this).setTitle(R.string.track_info_dialog_title).setView(Radio139583.this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                    {
                        Radio139583.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface paramAnonymousDialogInterface)
                    {
                        Radio139583.this.showingTrackInfo = false;
                    }
                }).create();

                return infoDialog;

            case WAIT_DIALOG:


                ProgressDialog waitDialog = new ProgressDialog(Radio139583.this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the running loader and forgets the item, so no
                // info dialog opens afterwards.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface paramAnonymousDialogInterface)
                    {
                        if (Radio139583.this.infoLoadTask != null)
                        {
                            Radio139583.this.infoLoadTask.cancel(true);
                            Radio139583.this.infoLoadTask = null;
                            Radio139583.this.pendingItem = null;
                            Radio139583.this.removeDialog(3);
                        }
                    }
                });


                return waitDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar when shareVisible is set and removed
        // otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
        // requested earlier starts now that the item exists.
        if (Radio139583.this.shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            Radio139583.this.refreshItem = menu.findItem(R.id.refresh);
            if (Radio139583.this.refreshing) {
                startRefreshAnimation();
            }
        }
        else
        {
            Radio139583.this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = ((LinearLayout)findViewById(R.id.contentAdLayout));
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // Stops a running info loader and drops the service reference before the base class tears
        // down.
        if (Radio139583.this.infoLoadTask != null)
        {
            Radio139583.this.infoLoadTask.cancel(true);
            Radio139583.this.infoLoadTask = null;
        }
        Radio139583.this.pendingItem = null;
        Radio139583.this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:

                Toast toast = Toast.makeText(Radio139583.this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.share:

                // With a service track, the share text is the listening_to string filled with the
                // now-playing text, unless that equals no_track, plus the current item's uri when
                // it has one. Without one, the local current item goes through buildListeningText,
                // and the station name comes last. For example, now-playing "Song" with uri "u"
                // gives the filled string followed by " u".
                String message = "";
                if ((Radio139583.this.audioService != null) && (Radio139583.this.audioService.hasTrack()))
                {
                    String titleText = Radio139583.this.audioService.getNowPlayingText();
                    if ((titleText != null) && (titleText.length() > 0) && (!titleText.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, new Object[] { titleText });
                    }
                    AudioItem item1 = Radio139583.this.audioService.getCurrentItem();
                    if ((item1 != null) && (item1.hasUrl()))
                    {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item1.uri;
                    }
                }
                else
                {
                    // A current index of -1 means nothing is selected, so the message stays empty
                    // and falls back to the station name.
                    boolean hasCurrentTrack = (Radio139583.this.playlist != null) && (Radio139583.this.playlist.getCurrentIndex() != -1);
                    if (hasCurrentTrack)
                    {
                        AudioItem item1 = Radio139583.this.playlist.getCurrentItem();
                        message = buildListeningText(item1);
                    }
                }
                if (message.length() == 0) {
                    message = Radio139583.this.getString(R.string.listening_to, new Object[] { StationNameHelper.getStationName(Radio139583.this, Radio139583.this.fallbackTextRes) });
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(sendIntent);

                break;
            case R.id.refresh:

                // Saving the position first lets refreshList scroll back to it when the expanded
                // list arrives.
                saveListPosition();
                Radio139583.this.expandPlaylist();
                String eventTag = Radio139583.getEventTag();

                String screenName = Radio139583.this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:

                if (Radio139583.this.audioService != null)
                {
                    Intent intent = new Intent(Radio139583.this.audioService.getStopAction(), null, Radio139583.this, Radio139583.this.audioService.getClass());
                    Radio139583.this.startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:

                // Shuffle and repeat menu items apply their mode without a toast. Shuffle items
                // leave handled false so the base class also sees them; repeat items do so only
                // when there is no list.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                Radio139583.this.setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:

                mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                Radio139583.this.setShuffleMode(mode, null);
                break;


            case R.id.repeat_mode_off:

                if (Radio139583.this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Radio139583.this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:

                if (Radio139583.this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    Radio139583.this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:

                if (Radio139583.this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    Radio139583.this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        return handled || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Row position and player state are stored whenever the screen leaves the foreground.
        saveListPosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each display of a managed dialog. For track info, each section is filled
        // from the trackInfo fields and empty ones are hidden. For the wait dialog, the loader for
        // pendingItem is started.
        super.onPrepareDialog(id, dialog);
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        switch (id)
        {

            case TRACK_INFO_DIALOG:
                View headingView;
                View lineView;
                TextView headingText;
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if ((!Radio139583.this.showingTrackInfo) ||
                        (Radio139583.this.trackInfoView == null)) {
                    break;
                }
                TextView title = ((TextView) Radio139583.this.trackInfoView.findViewById(R.id.title_text));
                if (title != null)
                {
                    String titleText = Radio139583.this.trackInfoTitle;
                    // A null or empty title shows track_has_no_title instead.
                    if ((titleText == null) || (titleText.length() <= 0)) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }
                artistHeading = Radio139583.this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = Radio139583.this.trackInfoView.findViewById(R.id.artist_line);
                artistText = ((TextView) Radio139583.this.trackInfoView.findViewById(R.id.artist_text));
                if ((Radio139583.this.trackInfoArtist != null) && (Radio139583.this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(Radio139583.this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                albumHeading = Radio139583.this.trackInfoView.findViewById(R.id.album_heading);
                albumLine = Radio139583.this.trackInfoView.findViewById(R.id.album_line);
                albumText = ((TextView) Radio139583.this.trackInfoView.findViewById(R.id.album_text));
                if ((Radio139583.this.trackInfoAlbum != null) && (Radio139583.this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(Radio139583.this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                yearHeading = Radio139583.this.trackInfoView.findViewById(R.id.year_heading);
                yearLine = Radio139583.this.trackInfoView.findViewById(R.id.year_line);
                yearText = ((TextView) Radio139583.this.trackInfoView.findViewById(R.id.year_text));
                if ((Radio139583.this.trackInfoYear != null) && (Radio139583.this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(Radio139583.this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                headingView = Radio139583.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = Radio139583.this.trackInfoView.findViewById(R.id.shoutcast_line);
                headingText = ((TextView) Radio139583.this.trackInfoView.findViewById(R.id.shoutcast_text));
                if ((Radio139583.this.trackInfoShoutcast != null) && (Radio139583.this.trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (headingText != null)
                    {
                        headingText.setText(Radio139583.this.trackInfoShoutcast);
                        headingText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }
                headingView = Radio139583.this.trackInfoView.findViewById(R.id.description_heading);
                lineView = Radio139583.this.trackInfoView.findViewById(R.id.description_line);
                headingText = ((TextView) Radio139583.this.trackInfoView.findViewById(R.id.description_text));
                if ((Radio139583.this.trackInfoDescription != null) && (Radio139583.this.trackInfoDescription.length() > 0))
                {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (headingText != null)
                    {
                        headingText.setText(Radio139583.this.trackInfoDescription);
                        headingText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out.
                        final ScrollView scrollView = ((ScrollView) Radio139583.this.trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Radio139583.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }
                break;
            case WAIT_DIALOG:

                // Picks the loader by item kind: live streams use DownloadController, assets
                // AssetDescriptorTask and everything else TrackInfoLoader. Each gets a
                // TrackInfoController for this item, and the task is kept in infoLoadTask so it
                // can be cancelled.
                AudioItem waitingItem = Radio139583.this.pendingItem;
                if (waitingItem != null)
                {
                    String url = waitingItem.uri;
                    if (waitingItem.type.isLiveStream()) {
                        // A stream whose uri matches lastBad7Html gave no info last time, so empty
                        // info is shown at once without a fetch.
                        if (isNewBadHtml(url))
                        {
                            Radio139583.this.pendingItem = waitingItem;
                            TrackInfoController listener = new TrackInfoController(Radio139583.this, waitingItem);
                            DownloadController streamTask = new DownloadController(listener);
                            Radio139583.this.infoLoadTask = streamTask;
                            streamTask.execute(new String[] { url });
                        }
                        else
                        {
                            StreamInfo dummyInfo = StreamInfo.empty();
                            Radio139583.this.showTrackInfo(waitingItem, dummyInfo);
                        }
                        break;
                    }
                    Radio139583.this.pendingItem = waitingItem;
                    TrackInfoController metadataListener = new TrackInfoController(Radio139583.this, waitingItem);
                    if (waitingItem.isAsset())
                    {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(metadataListener);
                        Radio139583.this.infoLoadTask = assetTask;
                        try
                        {
                            String folder = (Radio139583.this.playlist != null) ? Radio139583.this.playlist.folder : null;
                            // The asset path gets the playlist folder as prefix when the folder is
                            // non-empty; for example folder "music" and uri "a.mp3" give
                            // "music/a.mp3".
                            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the loader state is cleared and the
                            // wait dialog is removed on a later main-thread turn.
                            e.printStackTrace();
                            Radio139583.this.infoLoadTask = null;
                            Radio139583.this.pendingItem = null;
                            if (Radio139583.this.handler != null)
                            {
                                Radio139583.this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Radio139583.this.removeDialog(WAIT_DIALOG);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    TrackInfoLoader loader = new TrackInfoLoader(metadataListener);
                    Radio139583.this.infoLoadTask = loader;
                    loader.execute(new String[] { url });
                }
                else if (Radio139583.this.handler != null)
                {
                    // With no pending item, for example after recreation when nothing was being
                    // fetched, the wait dialog is removed.
                    Radio139583.this.handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Radio139583.this.infoLoadTask = null;
                            Radio139583.this.pendingItem = null;
                            Radio139583.this.removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the whichSound values passed by setSoundWithPermission.
        // They map to setAsSound types 1, 2 and 4, using the row saved in pendingTrackIndex. An
        // empty grant array counts as denied, and the pending fields are reset after every code.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    break;
                }
                Radio139583.this.setAsSound(Radio139583.this.pendingTrackIndex, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Radio139583.this.setAsSound(Radio139583.this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    break;
                }
                Radio139583.this.setAsSound(Radio139583.this.pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        Radio139583.this.permissionRequestCode = -1;
        Radio139583.this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable list, the stored manager status decides: EXPANDED triggers a new
        // expansion and SAVED a load with the 24-hour age; other statuses do nothing.
        if (Radio139583.this.playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Radio139583_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        Radio139583.this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Keys mirror the ones read in onCreate. The scroll offset is taken from the live view
        // only while the info dialog shows.
        super.onSaveInstanceState(savedInstanceState);
        if (Radio139583.this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", Radio139583.this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", Radio139583.this.lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", Radio139583.this.showingTrackInfo);
        if ((Radio139583.this.showingTrackInfo) && (Radio139583.this.trackInfoView != null))
        {
            View scrollView = Radio139583.this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                Radio139583.this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", Radio139583.this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", Radio139583.this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", Radio139583.this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", Radio139583.this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", Radio139583.this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", Radio139583.this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", Radio139583.this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", Radio139583.this.refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", Radio139583.this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", Radio139583.this.playlistExpandable);
        savedInstanceState.putString("StatusText", Radio139583.this.statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reads the player type preference, then binds with the START action unless a bind is done
        // or in progress. It registers the audio, ringtone and playlist receivers once each and
        // brings the controls up to date.
        Radio139583.this.streamingMode = PodcastPreferences.getPlayerType(Radio139583.this);

        if ((!Radio139583.this.serviceBound) && (!Radio139583.this.serviceBinding))
        {
            Radio139583.this.serviceBinding = true;
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, Radio139583.this, AudioService.class);

            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(intent, Radio139583.this.playbackConnection, BIND_AUTO_CREATE);
        }
        if (Radio139583.this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            Radio139583.this.audioReceiver = new AudioServiceReceiver();
            if (Radio139583.this.audioReceiver != null) {
                Radio139583.this.broadcastManager.registerReceiver(Radio139583.this.audioReceiver, filter);
            }
        }
        if (Radio139583.this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            Radio139583.this.ringtoneReceiver = new SetRingtoneReceiver();
            if (Radio139583.this.ringtoneReceiver != null) {
                Radio139583.this.broadcastManager.registerReceiver(Radio139583.this.ringtoneReceiver, filter);
            }
        }
        if (Radio139583.this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CaldeTec.Hits.Radio139583.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            Radio139583.this.playlistReceiver = new PlaylistManagerReceiver();
            if (Radio139583.this.playlistReceiver != null) {
                Radio139583.this.broadcastManager.registerReceiver(Radio139583.this.playlistReceiver, filter);
            }
        }
        updateProgress();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding.
        if ((Radio139583.this.playlistExpandable) && (!Radio139583_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (Radio139583.this.cacheTask != null)
        {
            Radio139583.this.cacheTask.cancel(true);
            Radio139583.this.cacheTask = null;
        }
        // Unbinding happens after a completed or pending bind. Both flags are reset so the next
        // onStart binds again.
        if ((Radio139583.this.serviceBound) || (Radio139583.this.serviceBinding))
        {
            Radio139583.this.unbindService(Radio139583.this.playbackConnection);
            Radio139583.this.serviceBound = false;
            Radio139583.this.serviceBinding = false;
        }
        if (Radio139583.this.audioReceiver != null)
        {
            Radio139583.this.broadcastManager.unregisterReceiver(Radio139583.this.audioReceiver);
            Radio139583.this.audioReceiver = null;
        }
        if (Radio139583.this.ringtoneReceiver != null)
        {
            Radio139583.this.broadcastManager.unregisterReceiver(Radio139583.this.ringtoneReceiver);
            Radio139583.this.ringtoneReceiver = null;
        }
        if (Radio139583.this.playlistReceiver != null)
        {
            Radio139583.this.broadcastManager.unregisterReceiver(Radio139583.this.playlistReceiver);
            Radio139583.this.playlistReceiver = null;
        }
        if (Radio139583.this.blinkTimer != null) {
            Radio139583.this.blinkTimer.stop();
        }
        if (Radio139583.this.timeText != null)
        {
            // Removing progressRunnable from timeText stops the repeating progress update; the
            // time is made visible because blinking may have hidden it.
            Radio139583.this.timeText.removeCallbacks(Radio139583.this.progressRunnable);
            Radio139583.this.timeText.setVisibility(View.VISIBLE);
        }
        // Clearing these view references makes them be looked up again, and a null titleText also
        // makes the next updateProgress reload the title from the service.
        Radio139583.this.titleText = null;
        Radio139583.this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A bgColor of -1 leaves the controls' background unchanged. textColor is passed on, where
        // -1 again means the color is derived from the theme.
        if (bgColor != -1)
        {
            Radio139583.this.toolbarColor = bgColor;
            LinearLayout controls = ((LinearLayout)findViewById(R.id.music_controls));
            if (controls != null) {
                controls.setBackgroundColor(Radio139583.this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives loader results for one item and moves them to the main thread through the
     * activity's handler before touching dialogs. Stream results go through update to
     * showTrackInfo, and file tags go through onTrackInfo.
     */
    class TrackInfoController implements DownloadController.DownloadCallback, TrackInfoCallback
    {
        TrackInfoController(Radio139583 activity, AudioItem item) {
            this.ctx = activity;
            this.item = item;
        }

        public void onError(String url, int errorCode) { }

        /**
         * A null StreamInfo is replaced by the shared empty instance, so update records the uri as
         * one that gave no info.
         */
        public void onStreamInfo(StreamInfo i) { update(i != null ? i : StreamInfo.empty()); }

        /**
         * Fills the dialog fields from file tags on the main thread, with the title and
         * description taken from the playlist item.
         */
        public void onTrackInfo(final TrackInfo t)
        {
            Radio139583.this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A file shows its tags; without them, artist, album and year stay empty.
                    Radio139583.this.infoLoadTask = null;
                    Radio139583.this.pendingItem = null;
                    Radio139583.this.removeDialog(WAIT_DIALOG);
                    Radio139583.this.trackInfoTitle = item.title;
                    Radio139583.this.trackInfoShoutcast = "";
                    Radio139583.this.trackInfoArtist = t != null ? t.artist : "";
                    Radio139583.this.trackInfoYear = t != null ? t.year : "";
                    Radio139583.this.trackInfoAlbum = t != null ? t.album : "";
                    Radio139583.this.trackInfoDescription = item.description;
                    Radio139583.this.trackInfoScrollY = 0;
                    Radio139583.this.showingTrackInfo = true;
                    Radio139583.this.showDialog(TRACK_INFO_DIALOG);
                }
            });
        }

        public void update(final StreamInfo info)
        {
            // Runs on the main thread through the handler. An empty result records the item's uri
            // in lastBad7Html, so a later Track info request for the same stream skips the fetch.
            Radio139583.this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (TrackInfoController.this.ctx != null)
                    {
                        TrackInfoController.this.ctx.infoLoadTask = null;
                        TrackInfoController.this.ctx.pendingItem = null;
                        if (info == StreamInfo.empty()) {
                            TrackInfoController.this.ctx.lastBad7Html = TrackInfoController.this.item.uri;
                        }
                        TrackInfoController.this.ctx.showTrackInfo(TrackInfoController.this.item, info);
                    }
                }
            });
        }

        Radio139583 ctx;

        AudioItem item;
    }

}
