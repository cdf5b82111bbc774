/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with playback commands sent as service intents and state coming back as local broadcasts.
 * onCreate builds the playlist directly from resource arrays, or asks Radio139584_PlaylistManager
 * to load or expand it, and PlaylistManagerReceiver then receives the result. onStart binds the
 * service and registers the three receivers, and onStop undoes both. The fields playlist,
 * audioService, autoPlayTrack and autoPlayPending are shared by the service connection,
 * refreshList and the receivers, and whichever of them first sees both a playlist and a bound
 * service starts any pending autoplay. A track-info dialog, ringtone permission requests and
 * context-menu actions on playlist rows are also handled here, each using fields that keep its
 * state across callbacks.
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

import unnamed.AdLoader;
import unnamed.ActionViewAnimator;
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
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * Serves as the click listener for the player buttons and as both track-click and context-menu
 * listener of the PlaylistAdapter, which is why refreshList passes this activity three times when
 * it creates the adapter.
 */
public class Radio139584 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    //The layout manager of the recycler view
    protected LinearLayoutManager layoutManager;
    /**
     * One instance shared by every Radio139584 activity; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private boolean retainingInstance;
    /**
     * Holds the refresh menu item only while the options menu exists and keeps it; null means any
     * refresh animation has to wait (see refreshInProgress).
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is available. It is saved in the instance state,
     * so a refresh that is still running shows its spinner again after recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the options menu keeps the refresh item; it is set to true only for
     * expandable playlists, so fixed resource playlists show no refresh.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand;
     * onStop and onRestart save and reload the playlist only in that case.
     */
    private boolean playlistExpandable;
    /**
     * The list this activity shows; onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so that index and state are shared.
     */
    private Playlist playlist;
    /**
     * True while the track-info dialog (id 2) is meant to be open; its OK button and cancel clear
     * it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched for the loading dialog (id 3); it is cleared as soon as
     * a result arrives or the load is cancelled, and is saved as a parcelable so that loading can
     * restart after recreation.
     */
    AudioItem trackItem;
    /**
     * The background task that fetches track info; cancelling the loading dialog or destroying the
     * activity cancels it and sets this field to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream that returned no metadata; hasNewMetadata then skips a second
     * download for that stream. It is volatile so that a write from the download callback is seen
     * by other threads.
     */
    volatile String lastBadHtml;
    /**
     * These six strings fill the sections of the track-info dialog; onPrepareDialog hides each
     * section whose string is null or empty, and all six survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured on save and re-applied after layout; it
     * is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and searched again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Sound type (1, 2 or 3) of a pending ringtone request, with -1 meaning none; it is kept
     * across the permission dialog and the settings screen, and is reset after each outcome.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position waiting to be set as a sound; it goes with permissionRequestCode and is
     * reset at the same points.
     */
    private int permissionTrackIndex = -1;
    /**
     * Player type read from preferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Null when the layout has no seek bar or after onStop; progressRunnable and the receivers
     * then update only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; it is saved and restored, and compared with the no_track
     * string to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * One Toast is reused, so a new message replaces the current one rather than queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Colors applied to the control icons and texts; applyThemeColors overwrites both from the
     * theme in onCreate, and again for each toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Reference obtained from the binder in onServiceConnected; many methods treat null as "not
     * bound yet" and then do nothing.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop, so onStart and playTrack do not bind again
     * while a connection is pending; onStop unbinds when this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;

    /**
     * With the first three false, onCreateTrackContextMenu never adds the ringtone, notification
     * or alarm entries, and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink tick will apply to the time view.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so its runnables run on the main thread; dialog
     * work from the loader callbacks is posted here before it touches the views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent, or -1; it is used once the playlist and the service are
     * both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; it asks for track 0 to play
     * when no explicit autoPlayTrack is given.
     */
    private boolean autoPlayPending;
    /**
     * Station id used only for the share text fallback; -1 until onCreate looks it up.
     */
    int stationId = -1;

    /**
     * Connects to AudioService; the reference arrives here asynchronously after bindService, which
     * is why other methods check audioService for null.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from a reference held by the binder; the null checks below cover a
            // get() that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is synchronised, so a service that is already playing this
            // playlist refreshes the title, time and buttons at once.
            updatePlaybackUi();

            if (audioService != null) {
                // A player paused on this playlist makes the time text blink, as the PAUSED
                // broadcast would.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            }
            // If the service already holds a non-empty playlist that matches ours, the activity
            // adopts the service's instance so both share the same index and state. If the service
            // holds nothing, ours is handed over. A different non-empty playlist in the service is
            // left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist != null && newPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            playlist = newPlaylist;
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoResume(false);
                    }
                    // A pending autoplay runs once the service is bound, but only when the service
                    // is stopped or paused on a different playlist. An explicit track index
                    // wins over the default of track 0. Both are cleared so refreshList cannot
                    // start playback a second time.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(newPlaylist));
                    // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                    // plays and both flags reset; if the service was playing, nothing plays, but
                    // the flags are still reset.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheCallback pendingLoader;
    /**
     * Connection to the cache service; on connect it selects the shared cache and loads this
     * activity's own cache file, both by fixed file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Get cache info (which is saved to a file).
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio139584_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending cache callback has no service left to report to, so it is dropped.
            pendingLoader = null;
        }
    };

    /**
     * Each tick applies timeBlinkVisible and then flips it, so the time alternates between shown
     * and hidden until stopTimeBlink makes it visible again.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the time, and the seek bar if there is one, from the service position. It reposts
     * itself after 1000 ms only while the service is playing, so pausing or stopping ends the loop
     * with no explicit cancel. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The time view and the seek bar are both valid posting targets; the branch picks
                // whichever view the layout provides for the repost.
                if (seekBar == null) {
                    int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        setTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        setTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        seekBar.setProgress(elapsedTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcaster broadcastManager;
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player
     * state, off the UI thread. The activity field must be set before execute, because
     * doInBackground dereferences it. It returns whether any record changed, so onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio139584 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a setting changed mid-run takes
                // effect on the next sync.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadsEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used; the status updates
                    // at the end also require isCurrentPlaylist, so no row of this list is marked
                    // as playing.
                    AudioItem currentTrack = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked each iteration, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // A pinned item claims a local copy; if caching is off or the file
                                // is gone, the pin is cleared. Example: pinned item, file deleted,
                                // so setItemFlag(false) and changed becomes true.
                                if (cacheItem.pinned) {
                                    // If the local cached file is gone or caching is disabled, mark it as not downloaded.
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Not marked as local cached file, but state is downloaded.  See if we can switch to local cache.
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is a downloadable file rather than a live stream.
                                if (downloadsEnabled && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is stale and is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row that is playing gets STREAMING or PLAYING according to the
                            // service, or PAUSED; a stopped service leaves its mark unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                path, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                path, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            path, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file reconciliation runs; no playback marks
                    // are touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The pin is valid, so nothing changed for this item and
                                        // changed is not set.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    // Unpinned items that are not marked downloaded have nothing
                                    // to reconcile.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or a run with no changes leaves the adapter
            // alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Mirrors AudioService broadcasts into the title, time, seek bar and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle events for the playlist shown in this activity.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a missing or unknown state name, so the STATE extra must
                // hold an exact AudioService.State name.
                switch (AudioService.State.valueOf(state)) {
                    // Buffering: the title shows what is loading, Pause is offered, and progress
                    // restarts at zero.
                    case Preparing:
                        // Started buffering, show title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The title is cleared unless it already shows the no_track message, which
                    // stays visible.
                    case Stopped:
                        // Reset progress and time.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the once-a-second progress updates for the new
                    // play session.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int elapsedTime = intent.getIntExtra(
                            "com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(elapsedTime);
                    setTimeText(TimeFormatter.format(elapsedTime));
                } else {
                    int elapsedTime = intent.getIntExtra(
                            "com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(elapsedTime));
                }
            } else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers to load, expand and save requests and installs the
     * playlist it delivers.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced: the service may take the new list
                // only if it has none or holds the list this activity showed until now.
                boolean shouldTryToAdoptPlaylist =
                        (Radio139584.this.audioService != null
                                && (Radio139584.this.audioService.getPlaylist() == null
                                || Radio139584.this.audioService.getPlaylist()
                                .isSamePlaylist(Radio139584.this.playlist)));
                // A loaded playlist always starts with repeat off and with the shuffle mode stored
                // in preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio139584_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio139584.this.playlist = newPlaylist;
                    Radio139584.this.playlist.repeatMode = repeatMode;
                    Radio139584.this.playlist.shuffleMode = shuffleMode;

                    // The service gets the new list with its current track kept, the adapter is
                    // updated, and the list is saved again so the file on disk stays current.
                    adoptPlaylist(Radio139584.this.playlist);

                    refreshList();
                    savePlaylist();

                    if (shouldTryToAdoptPlaylist) {
                        Radio139584.this.audioService.setPlaylist(Radio139584.this.playlist);
                        Radio139584.this.audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // Same refresh as after binding: title, time, buttons, and blinking when
                    // paused.
                    updatePlaybackUi();
                    if (Radio139584.this.audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (Radio139584.this.audioService
                                    .getState() == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Handled like PLAYLIST_LOADED, except that no save is requested, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean shouldTryToAdoptPlaylist =
                        (Radio139584.this.audioService != null
                                && (Radio139584.this.audioService.getPlaylist() == null
                                || Radio139584.this.audioService.getPlaylist()
                                .isSamePlaylist(Radio139584.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio139584_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio139584.this.playlist = newPlaylist;
                    Radio139584.this.playlist.repeatMode = repeatMode;
                    Radio139584.this.playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(Radio139584.this.playlist);

                    refreshList();

                    if (shouldTryToAdoptPlaylist) {
                        Radio139584.this.audioService.setPlaylist(Radio139584.this.playlist);
                        Radio139584.this.audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                // The refresh spinner stops even when no playlist was delivered.
                Radio139584.this.hideRefreshProgress();
            } else if ("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, to stop the refresh spinner; valueOf throws
                // for a status name PlaylistStatus does not define.
                String statusString =
                        intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio139584.this.hideRefreshProgress();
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
            if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Name used to identify this activity's events.
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio139584_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
        //Nothing to do here
    }

    /**
     * Saves the scroll position and current track so refreshList can scroll back to them after
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //Nothing to do here
    }

    /**
     * Tears down in order: save an expandable playlist, stop the cache sync, unbind the player,
     * unregister the three receivers, then stop the blink and progress loops. The view references
     * are dropped, so the next updatePlaybackUi finds trackTitleView null and writes the title
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If playlist is expandable, save playlist.
        if (playlistExpandable) {
            // While the manager is already saving or expanding (expansion saves by itself), no
            // second save is started.
            if (!Radio139584_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) stops the sync loop at its next isCancelled check, and onPostExecute then
        // skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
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

        stopTimeBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Rebinds with the START action and the radio player type, then registers the receivers. The
     * filters add CATEGORY_DEFAULT, which the broadcast intents must also carry to match.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        //Check if we have already the service bound
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.CaldeTec.Hits.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio139584.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coming back to a stopped activity with an expandable playlist: a playlist left EXPANDED is
     * expanded again, and a SAVED one is loaded if it is at most 86,400,000 ms (24 × 60 × 60 ×
     * 1000) old. Any other status reloads nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio139584_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Maximum playlist age of one day.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A track-info load that is still running is cancelled, so its callback finds no dialog work
     * left.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state and the refresh flags so onCreate can restore them; the scroll offset
     * is read from the live view only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle note) {
        super.onSaveInstanceState(note);
        if (trackItem != null) {
            note.putParcelable("GettingTrackInfo", trackItem);
        }
        note.putString("LastBad7Html", lastBadHtml);
        note.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                note.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        note.putString("TrackInfoTitle", trackInfoTitle);
        note.putString("TrackInfoAlbum", trackInfoAlbum);
        note.putString("TrackInfoArtist", trackInfoArtist);
        note.putString("TrackInfoYear", trackInfoYear);
        note.putString("TrackInfoShoutcast", trackInfoShoutcast);
        note.putString("TrackInfoDescription", trackInfoDescription);
        note.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        note.putBoolean("NeedRefreshAction", refreshNeeded);
        note.putBoolean("PlaylistIsExpandable", playlistExpandable);
        note.putString("StatusText", statusText);
    }

    /**
     * Share is pinned to the action bar or removed. Refresh exists only for expandable playlists,
     * and a spinner that was deferred while the menu did not exist starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The repeat entries work only with a playlist loaded. The shuffle entries leave success
     * false, so the base class also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // There is no current-track handling here; it always reports no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            // Saves the scroll position first so the rebuilt list can return to it, then
            // re-expands the playlist from resources with the spinner showing.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
                success = true;
                break;
            // Share text priority: the service's now-playing title plus the current item's uri;
            // else the local playlist's current item via buildNowPlayingText; else "listening to"
            // plus the station name. Example: title "News" with uri u gives the listening_to text
            // for "News", then a space and u.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            shareText = buildNowPlayingText(item2);
                        }
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
                success = true;
                break;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Dialog 2 is filled each time it is shown; dialog 3 starts the info load for trackItem and
     * later swaps itself for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) follows one rule: with
        // non-empty text the heading, divider and text are shown; otherwise all three are GONE, so
        // the dialog has no empty headings.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that it runs after the new text is laid out; an immediate
                            // scrollTo would be limited by the old content height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that already returned no metadata is not downloaded again; it goes
                    // straight to an empty result below.
                    if (hasNewMetadata(item.uri)) {
                        trackItem = item;
                        DownloadController.DownloadCallback callback = new DownloadController.DownloadCallback() {
                            @Override
                            public void onError(String url, int errorCode) {
                            }

                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                // A null result marks this uri so the next request for it skips
                                // the download.
                                if (result == null) {
                                    // Remember the stream that gave no metadata.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        DownloadController downloadController = new DownloadController(callback);
                        trackInfoTask = downloadController;
                        downloadController.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                trackItem = item;
                // Reports tags from the file; the callback may come from the task's thread, so the
                // dialog swap is posted to the main-thread handler.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        trackInfoTask = null;
                        trackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A file shows its tags; without them, artist, album and year
                                    // stay empty.
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = result != null ? result.album : "";
                                    trackInfoArtist = result != null ? result.artist : "";
                                    trackInfoYear = result != null ? result.year : "";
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
                // Assets are opened by path within the playlist's folder; example: folder "audio"
                // and uri "a.mp3" give "audio/a.mp3". A missing asset makes openFd throw, and the
                // dialog then shows the title with empty info.
                if (item.isAsset()) {
                    AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String audioPath = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            audioPath = audioFolder + "/" + audioPath;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(
                                            item,
                                            StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are read by uri.
                TrackInfoLoader loader = new TrackInfoLoader(callback);
                trackInfoTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }
            // With no item to load, the loading dialog is removed on the main thread.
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
     * Creates managed dialogs: 2 is the track-info alert and 3 an indeterminate progress dialog.
     * Both are built once per id until removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater trackInfoFactory = LayoutInflater.from(this);
                trackInfoView =
                        trackInfoFactory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the load and removes the dialog, so
                        // the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = loadingDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * False for a null uri or the uri last recorded as giving no metadata; true otherwise.
     */
    private boolean hasNewMetadata(String baseUri) {
        return (baseUri != null) && !baseUri.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from the item and the stream info, then replaces the loading dialog
     * with the info dialog on the main thread. Artist, album and year stay empty for streams.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String line1 = item.title;

                    String shoutcast = "";
                    // With stream info, the stream's title follows the item title after a blank
                    // line, and the status block lists on/offline, current and unique listeners,
                    // peak, maximum and bitrate, one per line. Example: item "Radio One" with
                    // stream title "Song" gives "Radio One", a blank line, then "Song".
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            line1 = item.title + lineSep + lineSep + info.getTitle();
                        }

                        // A non-zero info.status selects the online string, and zero the offline
                        // one.
                        String line2 =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        line2 +=
                                lineSep + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        String line3 =
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String line4 =
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                        String line5 =
                                getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = line2 + lineSep + line3 + lineSep
                                + line4 + lineSep + line5;
                    } else {
                        line1 = item.title;
                    }

                    String line2 = "";
                    String line3 = "";
                    String line4 = "";
                    String line5 = item.description;

                    // Set members variables for dialog.
                    trackInfoTitle = line1;
                    trackInfoAlbum = line3;
                    trackInfoArtist = line2;
                    trackInfoYear = line4;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = line5;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewMetadata(item.uri);
                }
            });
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The base class decides whether the parent is reachable, using the shared parentHelper.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * broadcastManager is set first because onStart, which runs after onCreate, registers the
     * receivers with it. Then it inflates the controls, wires the buttons and list, restores saved
     * state, reads the autoplay request, and either builds the playlist or waits for the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get broadcast manager to listen to the main service
        broadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.Radio139584_activity_title);

        //Set up player
        ViewStub viewStub =
                (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for radio_controls; if inflation gives no view, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped; updatePlayPauseButtons looks them up again
        // later.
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

        // The layout must contain the recycler; later calls such as playTrack use it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is looked up once and used only for share text.
        if (stationId == -1) {
            stationId = StationNameHelper.getStationId(this);
        }

        boolean trackInfoRequested = false;
        // On recreation, the dialog state, title, refresh flags and expandability come back from
        // the bundle. A saved trackItem means a load was still running, which also counts as track
        // info being requested.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh launch honors AutoPlayTrack; recreation passes -1, so rotating the
            // screen does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher sets autoPlayPending to true; opening from the
        // notification or recreating the activity sets it to false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is busy with this playlist, its broadcast will deliver the result, so
        // nothing is started here.
        if (!Radio139584_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio139584_track_types,
                            R.array.Radio139584_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum playlist age of one day, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // A fixed playlist is built directly from the four resource arrays, with repeat
                // off and the saved shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio139584/radio_playlist_28";
                expander = expander.fromResources(this,
                        R.array.Radio139584_track_files,
                        R.array.Radio139584_track_titles,
                        R.array.Radio139584_track_descriptions,
                        R.array.Radio139584_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored flags are
            // kept, and a running expansion gets its spinner back.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio139584_track_types,
                                R.array.Radio139584_track_files);
            }

            if (Radio139584_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Load advertising
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored in rotation.
            rotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme rather than from a parent color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Before API 23 the permission is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then offers the system settings screen for this package;
     * onActivityResult continues with code REQUEST_WRITE_SETTINGS_CODE. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * On return from the settings screen the permission is checked again; if it is granted, the
     * stored request continues into setAsSound, and if not, it is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_CODE:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setAsSound(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type itself (1, 2 or 3), so it selects the RingtoneManager
     * type. An empty grant array, as after an interrupted request, counts as denied, and the
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE_CODE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_CODE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND_CODE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Needs external storage write permission. Without it the user may first see a rationale, and
     * the request is made with the sound type as request code, so onRequestPermissionsResult
     * finishes the job. With permission, the type maps directly; example: 1 becomes TYPE_RINGTONE.
     */
    private void setAsSound(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        // Writing the sound needs permission to write to external storage.
        if (ContextPermissions.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; if the user agrees,
                // request permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds the type here, so the
                                        // permission result reaches the matching case.
                                        ActivityCompat.requestPermissions(Radio139584.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        switch(type) {
            case REQUEST_SET_RINGTONE_CODE:
                setTrackAsSound(trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_CODE:
                setTrackAsSound(trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND_CODE:
                setTrackAsSound(trackIndex,
                        RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast is updated and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Updates the service and the local playlist, then stores the mode name under REPEAT_MODE_KEY;
     * commit writes synchronously. A toast appears only if a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (Radio139584.this.audioService != null) {
            Radio139584.this.audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Store setting so it can be used next time.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The shuffle mode is set on both playlist objects directly, since they may be separate
     * instances, and stored by name for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        // Store setting so it can be used next time.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * All audio activities in the app share this preferences file for repeat and shuffle modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
    }

    // Show Pause button if playing, otherwise show Play button.
    private void updatePlayPauseButtons(boolean assumePlaying) {
        // The Pause button appears only while playing this activity's playlist; example: the
        // service plays another list, so Play is shown even when assumePlaying is true.
        boolean isPlaying = assumePlaying && isPlayingCurrentPlaylist();

        // Make sure references to player buttons are cached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Records the text as statusText before writing it, so the value is saved even when the view
     * is missing.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        // Track title could be title, status, error message, or
        // "no track" when stopped.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void showRefreshProgress() {
        // Show progress on menu refresh, or remember to show it once the menu is ready.
        if (refreshMenuItem != null) {
            ActionViewAnimator.start(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears refreshInProgress as well, so a menu created later does not start an old spinner.
     */
    private void hideRefreshProgress() {
        // Hide progress on menu refresh.
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The time view is forced visible, so stopping in the middle of a blink never leaves it
     * hidden; without a time view nothing is changed.
     */
    private void stopTimeBlink() {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Puts the seek bar, if any, and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A cached file counts only with a bound cache service and a non-empty name whose path exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hand the new playlist to the audio service, keeping the current track position.
    private void adoptPlaylist(Playlist newPlaylist) {
        // If the service holds an equal list, nothing is remapped. If it plays a different
        // playlist, the method returns without handing over. Otherwise the service's index is kept
        // when it still points at its current item; if not, the item is found in the new list by
        // identity, then by uri. Example: the current item moved from 3 to 5, so index 5 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentPosition = currentPlaylist.getCurrentIndex();
                    if (currentPosition == -1
                            || !AudioItem.areSame(
                            currentPlaylist.getItem(currentPosition),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = newPlaylist.indexOf(currentItem);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    // An index that was not found (-1) is left unset rather than applied.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // The new list takes over the player state, so its rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON if it is no older than the given
     * age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long millisecondsTimeout) {
        Intent intent = new Intent(
                "com.CaldeTec.Hits.Radio139584.PlaylistManager.action.LOAD",
                null, this, Radio139584_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
                "Radio139584_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecondsTimeout);
        startService(intent);
    }

    // Save playlist to file.
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.CaldeTec.Hits.Radio139584.PlaylistManager.action.SAVE",
                null, this, Radio139584_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
                "Radio139584_playlist.json");
        Radio139584_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. Autoplay follows the same rules as onServiceConnected, and clearing both
     * flags means only whichever of the two runs first with a playlist and a bound service starts
     * playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio139584);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the same name, id and modes, then sends
     * the resource ids to expand. SAVE_AFTER_EXPANDING makes the manager write the JSON itself,
     * and the result arrives as PLAYLIST_EXPANDED or an ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.CaldeTec.Hits.Radio139584.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio139584_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio139584/radio_playlist_28";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio139584_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio139584_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio139584_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio139584_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio139584_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
                "Radio139584_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) means no row is fully visible, as in an empty list, so 0 is stored.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, pos);
                    if (playlist != null) {
                        // Player state and current index are stored along with the scroll row.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int pos = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Example: title "Song" with artist "A", no year and album "B" gives "Song (A, B)", then a
     * space and the uri if the item has a URL, all wrapped in listening_to. With no title the uri
     * alone is used. With neither, "" is returned and the callers fall back to the station name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);

                if (hasArtist || hasYear || hasAlbum) {
                    itemText = trackTitle + " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasYear) {
                            itemText += ", " + year;
                            if (hasAlbum) {
                                itemText += ", " + album;
                            }
                        } else if (hasAlbum) {
                            itemText += ", " + album;
                        }
                    } else if (hasYear) {
                        itemText += year;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                    } else if (hasAlbum) {
                        itemText += album;
                    }
                    itemText += ")";
                } else {
                    itemText = trackTitle;
                }

                if (item.hasUrl()) {
                    if (itemText.length() > 0) itemText += " ";
                    itemText += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        // A non-empty item text is wrapped in the listening_to string; an empty one is returned
        // as is.
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
    }

    /**
     * The stored mode name wins, and valueOf throws if the stored name matches no constant.
     * Without one, the local playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null ? preferences.getString(PLAYLIST_MODE_KEY, null) : null);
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
     * True only when a service is bound and shows the same playlist as this activity, whatever the
     * player state is.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying =
                (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio. Only then does SetRingtoneService receive the item,
     * the folder and the type; each failure shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types are valid; any other type throws.
     */
    private String getSoundTypeName(int type) {
        int nameResId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device with no phone
     * radio, blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the local index, then reads the item through the adapter, so refreshList must have
     * installed the adapter first. The service receives the playlist and a play intent with the
     * index. Nulling trackTitleView makes updatePlaybackUi write the new title; if the service is
     * not yet bound, the same intent is also used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        //Play it
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);

                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }

            }
        }
    }

    /**
     * Acts only when the service plays this activity's playlist: it sets the title once per view
     * lookup and the time, restarts the progress loop while playing, and sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        setTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // This starts the once-a-second progress updates, and progressRunnable
                            // keeps reposting while playing. A pending one is dropped first.
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Play sends the local current index (0 without a playlist). Previous and next go to the
     * service only when it plays this playlist; otherwise the local cursor moves and the list is
     * redrawn. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                //Play the song
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                //Pause the song
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                //Stop the song
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
                if (isCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
                if (isCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Negative positions, such as a row the adapter cannot place, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        //Play the track
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Entries are added only for a valid index, and Track info
     * needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneAvailable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = false;
        // The item id is the playlist position; -1 is passed to the base class.
        int position = item.getItemId();
        if (position != -1) {
            success = true;
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first need the write-settings permission, and request it if
                // it is not held; the storage permission is then handled in setAsSound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_RINGTONE_CODE,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE_CODE,
                                    position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_NOTIFICATION_SOUND_CODE,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_CODE,
                                    position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_ALARM_SOUND_CODE,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_CODE,
                                    position);
                        }
                    }
                    break;
                // Shares the row's now-playing text, or "listening to" plus the station name when
                // the row gives no text.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        String shareText = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                shareText = buildNowPlayingText(item2);

                                //Use station name if this doesn't have playback info.
                                if (shareText.length() == 0) {
                                    shareText =
                                            getString(R.string.listening_to,
                                                    StationNameHelper.getStationName(
                                                            this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Storing the item and showing dialog 3 starts the load in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            trackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play: the cache service gets a PendingIntent that plays this row,
                // carrying the playlist id, the manager prefix, the title and a pending load
                // intent so the playlist can be reloaded. Each PendingIntent uses a fresh
                // IdGenerator code, because with flags 0 an existing PendingIntent with the same
                // code and matching intent would be returned with its old extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            final int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
                            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio139584_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra(
                                        "com.CaldeTec.Hits.extra.TITLE",
                                        title);
                            }

                            Intent loadIntent =
                                    Radio139584_PlaylistManager.createLoadIntent(this, "Radio139584_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, playRequestCode, intent, 0);

                            // The download goes straight to a bound cache service, or otherwise is
                            // started as a DOWNLOAD intent with AUTOPLAY set.
                            if (pendingIntent != null) {
                                //Check if cache service is bound
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent(
                                                    "com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.CaldeTec.Hits.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra(
                                            "com.CaldeTec.Hits.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.CaldeTec.Hits.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Download only, with no autoplay, either through the bound cache service or
                // through a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.CaldeTec.Hits.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.CaldeTec.Hits.extra.AUTOPLAY",
                                        false);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                                intent = null;
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs a bound cache service; otherwise nothing is sent.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause is sent only when this row is the current track of the playlist the
                // service is playing.
                case 16: {
                    Intent intent = null;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (isCurrentPlaylist &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                break;
                // Stop follows the same rule as pause: only the current track of the playing
                // playlist.
                case 17: {
                    Intent intent = null;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (isCurrentPlaylist &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                break;
                // Resets the saved position to 0. The current track of the playing list is also
                // reset in the player; other rows change only through a bound cache service. The
                // list is redrawn when anything was reset.
                case 18: {
                    boolean removed = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                            }
                            removed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                                removed = true;
                            }
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file through the bound service, or otherwise through a DELETE
                // intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.CaldeTec.Hits.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI",
                                        audioItem.uri);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                intent = null;
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An image color of -1 means no swatch, so only a real color repaints the controls'
     * background; the text and icon colors are recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int imageColor, int parentColor) {
        // Handle Palette swatch colors.
        if (imageColor != -1) {
            toolbarColor = imageColor;
            LinearLayout linearLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(parentColor);
    }

    /**
     * Text color comes from the toolbar theme's contrast color when parentColor is -1, and from
     * parentColor otherwise. A theme id of 0 leaves the previous textColor. The secondary color is
     * the theme tint of that color. Play, pause and stop icons and the title and time texts are
     * recolored.
     */
    private void applyThemeColors(int parentColor) {
        if (parentColor == -1) {
            int style = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                Context color = DisplayUtils.createThemedContext(this, style);
                this.textColor = DisplayUtils.getContrastColor(color);
            }
        } else {
            this.textColor = parentColor;
        }

        //Set also other stuff with the same value
        secondaryColor = textColor;
        int style = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            Context themeColor = DisplayUtils.createThemedContext(this, style);
            this.secondaryColor = DisplayUtils.getTintColor(themeColor, this.textColor);
        }

        //Set the colors
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        //This is the status
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView()
    {
        // Called by the base class to set the layout; onCreate expects audio_main to provide the
        // stub, the buttons and the recycler.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sent to the service as its player type in extras and in the playerType field.
     */
    private static final int RADIO_PLAYER_TYPE = 3;
    /**
     * The sound codes 1 to 3 serve as permission request codes, as the stored type and as the key
     * to the RingtoneManager type; 50 is kept apart for the settings screen result.
     */
    private static final int REQUEST_SET_RINGTONE_CODE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_CODE = 2;
    private static final int REQUEST_SET_ALARM_SOUND_CODE = 3;
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
    /**
     * The first two keys are in the shared audio preferences; the last three are in this
     * activity's own preferences.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
}
