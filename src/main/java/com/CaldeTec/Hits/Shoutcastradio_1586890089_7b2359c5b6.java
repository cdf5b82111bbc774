/*
 * Runs the radio screen: a list of stations or tracks with play, pause and stop controls, kept in
 * step with a bound audio service and a playlist manager service. onStart binds the audio service
 * and registers local broadcast receivers, and onStop undoes both, so the UI only reacts to
 * playback while the screen is visible. The playlist either comes from resource arrays or from the
 * manager's load and expand requests, whose results arrive as broadcasts that replace the playlist
 * field and hand it to the service. Most UI updates run only when the service plays the same
 * playlist the screen shows. Long-pressing a row offers track info, ringtone, share, download and
 * playback actions through a context menu.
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

import com.CaldeTec.Hits.Playlist.ShuffleMode;
import com.CaldeTec.Hits.Playlist.RepeatMode;

import unnamed.ActionViewAnimator;
import unnamed.AdLoader;
import unnamed.AssetDescriptorTask;
import unnamed.BlinkTimer;
import unnamed.CachePreferences;
import unnamed.CacheCallback;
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
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the list adapter. Two playlists can exist at once: the playlist field
 * shown in the list and the one the audio service holds. isPlayingCurrentPlaylist compares them,
 * and a state or position change is drawn only when they match.
 */
public class Shoutcastradio_1586890089_7b2359c5b6 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Handles the audio service broadcasts the activity registers for in onStart: state, position,
     * now-playing text, track change and error. The state names in the STATE extra are mapped onto
     * the play and pause buttons, the elapsed-time blink and the seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped, errors included, unless the service's playlist is the
            // same as the one on screen. Playback of another playlist therefore never rewrites
            // this screen's title, time or buttons.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be present and to name an AudioService.State exactly. A
                // missing extra throws NullPointerException, and an unknown name throws
                // IllegalArgumentException.
                switch (AudioService.State.valueOf(stateValue)) {
                    // A track is being prepared: the now-playing text is shown, the pause button
                    // replaces play, and the seek bar and time start again from zero so the last
                    // track's position does not linger.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // On stop the title is cleared unless it already shows the "no track" text, so
                    // that placeholder stays in place.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // updateNowPlayingUi refreshes the time and, while playing, restarts the
                    // once-a-second progressUpdater.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }

                    // While paused the play button shows again and the elapsed time blinks until a
                    // later state stops it.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so each row can reflect the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing. Both branches write the
                // formatted time; only the first also moves the seek bar, which is null after
                // onStop until resetSeekBar looks it up again.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the "no track" string. Non-empty text is replaced
                // by an empty title when the service is stopped and the title is not already the
                // placeholder. For example, with the service stopped and the title "Song", new
                // text "X" sets stopped and the title becomes "".
                String text = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                boolean stopped = false;
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            stopped = true;
                        }
                    }
                }
                if (stopped) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the load and expand requests that loadPlaylist and expandPlaylist
     * send to the playlist manager. Unlike the audio receiver it is not gated on
     * isPlayingCurrentPlaylist, because its job is to replace the playlist field.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Decides whether the audio service should be given the newly loaded playlist.
            Boolean pendingPlayback = null;
            String action = intent.getAction();

            if ("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // A playlist was loaded.
                // If the audio service exists and is streaming the currently visible playlist, update its playlist.

                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                         (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    // Traced cases: no service gives false, which also keeps the later
                    // audioService.setPlaylist call from running on null. A service with no
                    // playlist gives true. A service on the same playlist gives true. A service on
                    // a different playlist gives false, so its playback is left alone.
                    pendingPlayback = false;
                }
                else {
                    pendingPlayback = true;
                }

                // Repeat is forced to OFF and shuffle comes from getDefaultPlayMode each time,
                // overwriting whatever modes the loaded playlist carried.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playMode = getDefaultPlayMode();

                Playlist loadedPlaylist = Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    // syncPlaylist runs before the list is refreshed, so the adapter receives a
                    // playlist whose current index and player state already match the service.
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    // Writing the playlist back through the manager stores the modes just applied
                    // and makes it the manager's current playlist.
                    savePlaylist();

                    if (pendingPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The now-playing UI is refreshed before the blink check, the same order
                    // onServiceConnected uses, so a paused track shows its position before
                    // blinking starts.
                    updateNowPlayingUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.State.Paused)) {
                        startBlink();
                    }
                }
            }
            else if ("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, for example because it was older than the
                // maximum age, so the playlist is built again from resources. That result arrives
                // later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over rule as PLAYLIST_LOADED. Saving is not repeated here because
                // expandPlaylist asks the manager to save after expanding.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    pendingPlayback = false;
                }
                else {
                    pendingPlayback = true;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playMode = getDefaultPlayMode();

                Playlist loadedPlaylist = Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    if (pendingPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops even if the manager returned no playlist, so it never
                // keeps spinning after an expand finishes.
                hideRefreshProgress();
            }
            else if ("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant exactly or valueOf throws
                // IllegalArgumentException. A missing extra skips the switch.
                String statusValue = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        // Only a failed expand stops the spinner; other error statuses leave the
                        // refresh state as it is.
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    /**
     * Receives the audio service once the bind from onStart or playTrack completes. It then aligns
     * the service's playlist with the screen's and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object. audioService may still be null
            // afterwards, and every step below checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so a paused track already shows its position before the
            // blink starts.
            updateNowPlayingUi();

            // If we are paused and this is the same playlist, the elapsed time blinks.

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused)) {
                startBlink();
            }

            // If we have autoplay options...

            if (playlist != null) {
                // A service with no playlist or an empty one is given this screen's playlist. A
                // service already on the same playlist keeps its own copy, and the screen and
                // adapter switch to that copy so the list shows the service's current index. A
                // service on a different non-empty playlist is left untouched.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Autoplay runs at most once per launch. An explicit index from the intent
                    // wins over "first track", and both flags are cleared so a later reconnect
                    // does not restart playback. It starts only while the service is stopped, or
                    // paused on another playlist.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Traced: a stopped service allows autoplay. A service paused on another
                    // playlist allows it. A service paused on this playlist does not, so its
                    // paused position is kept. A service that is playing does not.
                    boolean mayAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && (!samePlaylist));
                    if (autoPlayTrackIndex >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayFirstTrack = false;
                    } else if (autoPlayFirstTrack) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayFirstTrack = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service. On connect it selects the shared cache and loads
     * this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadCacheFile("Shoutcastradio_1586890089_7b2359c5b6_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A pending cache callback is dropped with the connection, since the service it was
            // meant for is gone.
            pendingCallback = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * cache preferences, the presence of the cached file and the audio service's current track. It
     * returns whether any record changed so onPostExecute can redraw the list. The activity field
     * must be set before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1586890089_7b2359c5b6 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean refreshNeeded = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                int size = 0, i = 0;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one, so the per-item comparison below has something to compare
                    // against.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    boolean isCurrentItem = false;

                    refreshNeeded = false;
                    size = activity.playlist.size();
                    // The loop checks isCancelled on every item so the cancel issued in onStop
                    // ends the pass between items.
                    for (i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            isCurrentItem = item.isSameAs(currentItem);

                            // Update flags and status based on whether we should keep
                            // cached files for this podcast.

                            CacheItem cacheItem;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);

                                // If flagged...

                                if (cacheItem.pinned) {
                                    // If we're no longer keeping the cache file, or the
                                    // cached file is not longer present, unflag it
                                    if ((!keepCachedFiles) || (!activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else {
                                    // If the item was downloaded...

                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // If we're keeping cached files and the
                                        // associated local file exists, set the flag
                                        // so we know to keep the file.
                                        // Otherwise, downgrade so we know it isn't
                                        // downloaded and isn't flagged for purge.

                                        if (keepCachedFiles && activity.isCachedFile(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        refreshNeeded = true;
                                    }
                                }

                                // Update status based on whether podcasts should
                                // be automatically downloaded.

                                CacheItem.Status status = cacheItem.status;

                                // Queued items are downloaded only when auto-download is on, the
                                // item can be downloaded and it is not a live stream. Any item
                                // still marked playing or streaming that is not the service's
                                // current track of this playlist is set to stopped.
                                if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                                    // Auto-download is on.
                                    // If this is a cacheable podcast and not a stream, download it.

                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) &&
                                        ((!samePlaylist) || (!isCurrentItem))) {
                                    // We're not supposed to be playing this track...
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // Handle current track...

                            if (samePlaylist && isCurrentItem) {

                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.Status.STREAMING
                                                    : CacheItem.Status.PLAYING);
                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded records are
                    // reconciled; no item is treated as current. The continue statements skip
                    // items whose records need no change.
                    refreshNeeded = false;
                    size = activity.playlist.size();
                    for (i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            CacheItem cacheItem;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);

                                // If flagged...

                                if (cacheItem.pinned) {
                                    // If we're keeping the cache file and it exists,
                                    // leave the flag alone.
                                    if (keepCachedFiles) {
                                        if (activity.isCachedFile(cacheItem.fileName)) {
                                            continue;
                                        }
                                    }

                                    // Either we're not keeping cached files or the
                                    // cached file doesn't exist. Clear the flag.

                                    activity.cacheService.setItemFlag(uri, false);
                                    refreshNeeded = true;
                                } else {
                                    // If the item was downloaded...

                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    // If we're keeping cached files and the
                                    // associated local file exists, set the flag
                                    // so we know to keep the file.
                                    // Otherwise, downgrade so we know it isn't
                                    // downloaded and isn't flagged for purge.

                                    if (keepCachedFiles && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed because AsyncTask is used here without type parameters;
            // onPostExecute unboxes it.
            return Boolean.valueOf(refreshNeeded);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass does not redraw, so a task stopped in onStop never touches the list
            // afterwards.
            boolean refreshNeeded = ((Boolean) result).booleanValue();
            if (!isCancelled() && refreshNeeded) {
                RecyclerView.Adapter adapter;
                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * URL of the last live stream whose info request returned no usable StreamInfo. The wait
     * dialog skips a new request for that same URL. It is volatile so a write from another thread
     * is seen here. It survives recreation through the saved instance state.
     */
    volatile String lastBadHtml;
    private LocalBroadcaster localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each tick toggles the elapsed-time view, so the time blinks while paused. The toggle only
     * flips while the view exists.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(nowPlayingBlinkOn ? View.VISIBLE : View.INVISIBLE);
                nowPlayingBlinkOn = !nowPlayingBlinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while it is playing and writes it to the seek bar
     * and time text. It reposts itself only while isPlaying is true, so the chain ends on its own
     * after pause or stop. A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With a seek bar the next tick is posted on it; otherwise it is posted on
                        // the time view.
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative position means no valid row was clicked and is ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id selects the action, and onContextItemSelected reads both. For example, a long press
     * on row 5 with sharing on and ringtones off adds a track info entry (group 6) and a share
     * entry (group 4), both with id 5.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        // An invalid index or missing playlist leaves the menu empty, so nothing is shown.
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }

        item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry is offered only on devices that hasTelephony reports as phones.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        MenuItem menuItem = item;
        boolean refreshNeeded = false;

        // The item id carries the track position; -1 marks an item that did not come from the
        // track menu and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set the track as ringtone, notification or alarm sound, 4 shares it and 6
        // shows track info. Groups 11 to 19 download, cancel, play, pause, stop, reset or delete.
        // Unknown groups fall through to the superclass.
        switch (menuItem.getGroupId()) {

            case 1: {

                // Make sure it's a local file.
                // SD card must be mounted.
                // Must be running on Phone, not on WiFi-only

                if (ringtoneMenuEnabled) {
                    // The system write-settings right is checked first. Without it,
                    // requestWriteSettingsPermission stores the request and opens the settings
                    // screen; onActivityResult resumes with setRingtoneWithPermission, which then
                    // checks storage permission. The same pattern repeats for notification and
                    // alarm sounds.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {

                // Make sure it's a local file.
                // SD card must be mounted.

                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, position);
                    }
                }
                break;
            }
            case 3: {

                // Make sure it's a local file.
                // SD card must be mounted.

                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM, position);
                    }
                }
                break;
            }
            case 4: {

                // Share the title and link for the podcast.

                if (shareMenuEnabled) {

                    Intent intent = null;
                    String shareText;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildShareText returns an empty string when the item has neither a
                            // title nor a URI; the share text then falls back to "listening to"
                            // with the station name.
                            shareText = buildShareText(audioItem);
                            shareText = (shareText.length() == 0 ? getString(R.string.listening_to, StationNameHelper.getStationName(this, defaultTheme)) : shareText);

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // for the wait dialog reads it to start the metadata request.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            }
            // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent that
            // the cache service fires after the download, so playback starts once the file is
            // local. A second PendingIntent lets the player reload the saved playlist file.
            case 11: {

                // Download the track, then play it.

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents are created as separate entries rather than
                        // matching an earlier PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1586890089_7b2359c5b6_playlist.json");
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request, with its autoplay extras, is sent as a
                            // DOWNLOAD intent that starts the cache service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {

                // Download the track without playing it.

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download only: the same bound-or-start choice, with autoplay off and no
                        // play intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current track on the same
            // playlist, so another track's menu cannot pause what is playing.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Reset for the current track rewinds the player and zeroes the cached position; for
            // any other track it only zeroes the cached position, and only when the cache service
            // is bound. The list is redrawn only if something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getItemUri(position), 0);
                        }
                        refreshNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getItemUri(position), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    /**
     * Single Toast reused by showToast so rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Background color from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceStarted is set as soon as
     * bindService is called. onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean nowPlayingBlinkOn = false;
    private boolean retainingConfig;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the "no track" string by the receivers.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Text shown by the track info dialog. It is filled by fillTrackInfo and TrackInfoCallback,
     * saved in onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after
     * rotation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata request. It is cancelled when the wait dialog is cancelled and in
     * onDestroy, and cleared once a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched. A non-null value after recreation means the fetch must
     * start again, which is why it is saved as a parcelable.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate sets it from StationNameHelper.getStationId; passed back to
     * StationNameHelper to get the station name for share text.
     */
    int defaultTheme = -1;

    /**
     * Codes 1 to 3 serve both as storage-permission request codes and as the pending action
     * recorded before the write-settings screen opens. They are also the context menu group ids
     * for the same actions.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from the permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launch intent, or -1 for none. onServiceConnected or
     * refreshPlaylistView, whichever first has both a playlist and a service, consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True when the playlist is loaded, expanded and saved through the playlist manager instead of
     * being built directly from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirstTrack;
    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once it does.
     */
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private Playlist playlist;

    /**
     * The ringtone action and track waiting on a permission or settings result; -1 means nothing
     * is pending. Both are set before asking and reset after any answer or refusal.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    private static boolean enabledByDefault = true;

    private PlayerType streamMode = PlayerType.STREAM;

    private CacheCallback pendingCallback;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private AudioService audioService;

    /**
     * Returning from the write-settings screen, the right is checked again with canWriteSettings
     * rather than trusting resultCode. If it is granted and an action is pending, the flow
     * continues to the storage permission step; if not, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and starts at its current index, or 0 when
     * there is no playlist. Pause and stop go to the service whatever playlist it holds.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they move just the local current index and redraw the list, so the selection
                // changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode through getDefaultPlayMode, not the playlist
                // field, so it follows the value last stored in preferences.
                if (getDefaultPlayMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Builds the controls and the list, restores the saved dialog and title state, records any
     * autoplay request, and then either asks the playlist manager for the playlist or builds it
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1586890089_7b2359c5b6_activity_title);

        // The stub is filled with the radio controls layout. NO_ID keeps the inflated root's own
        // id instead of replacing it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = musicControlsStub.inflate(); // performs inflation
            if (controlsLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up once and cached; a missing button simply gets no
        // listener.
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

        // Set up the list.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // If you know that the content of your RecyclerView will not change its height,
        // this can allow some optimizations internally.

        recyclerView.setHasFixedSize(true);

        // A vertical linear layout manager, kept in a field so the scroll position can be saved
        // and restored later.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = StationNameHelper.getStationId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track info dialog data and the status text. The title is written straight
        // away so it shows before any broadcast arrives.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            // The autoplay index is read only on a fresh launch; a recreated activity gets -1, so
            // rotating the screen does not restart playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is also limited to a fresh launch that did not come from the
        // notification.
        autoPlayFirstTrack = ((savedInstanceState == null) && (!fromNotification));

        // When no load is in progress, an expandable playlist is loaded from the saved file with a
        // maximum age of 86400000 ms (24 hours), or 0 while a track info dialog is showing or
        // being restored. A non-expandable playlist is built directly from the resource arrays.
        if (!Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586890089_7b2359c5b6_track_types, R.array.Shoutcastradio_1586890089_7b2359c5b6_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Shoutcastradio_1586890089_7b2359c5b6/radio_playlist_12";
                expander = expander.fromResources(this, R.array.Shoutcastradio_1586890089_7b2359c5b6_track_files, R.array.Shoutcastradio_1586890089_7b2359c5b6_track_titles, R.array.Shoutcastradio_1586890089_7b2359c5b6_track_descriptions, R.array.Shoutcastradio_1586890089_7b2359c5b6_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getDefaultPlayMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            // A load is already running, so its broadcast will deliver the playlist. On a fresh
            // start only the expandable flags are computed; if an expand is running, the spinner
            // is shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586890089_7b2359c5b6_track_types, R.array.Shoutcastradio_1586890089_7b2359c5b6_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Adjust volume on hardware buttons...

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize toolbar text color...

        applyTextColors(-1);
    }

    /**
     * Shared preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which stores this activity's scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
    }

    /**
     * Resolves shuffle mode in this order: saved preference, the screen's playlist, the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getDefaultPlayMode() {
        ShuffleMode playMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playMode = ShuffleMode.valueOf(savedMode);
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playMode = audioService.getShuffleMode();
                } else {
                    playMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playMode;
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, which may be the same
     * object, then persists it so later loads and expands use it.
     */
    private void setShuffleMode(ShuffleMode playMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                // commit writes synchronously, so the value is stored before the toast shows.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the screen's playlist directly,
     * and is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata request and drops the pending item so a recreated activity does not
     * restore a half-finished fetch. The service reference is cleared last.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu choices for the options menu. The shuffle items do not set consumed, so they are also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            // Share text prefers the service's now-playing text, unless it is the "no track"
            // placeholder, followed by the current item's URL. Without a service track it uses the
            // playlist's current item, and with neither the station name. For example, now playing
            // "Song X" with URL u gives the "listening to" string for "Song X", then a space and
            // u.
            case R.id.share: {
                String shareText = "";
                String trackTitle;

                if ((audioService != null) && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasUrl()) {
                        shareText = shareText.length() > 0 ? shareText + " " : "";
                        shareText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                shareText = (shareText.length() == 0 ? getString(R.string.listening_to, StationNameHelper.getStationName(this, defaultTheme)) : shareText);

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause, so they survive even if
        // the process is killed in the background.
        saveScrollPosition();

        retainingConfig = false;

    }

    /**
     * Fills the track info dialog from the trackInfo fields each time it is shown. Artist, album,
     * year, stream details and description each have a heading, divider and text that show only
     * when the value is non-empty. A missing title shows the "no title" text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View view;
        TextView titleView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    view = trackInfoView;

                    titleView = (TextView) view.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = (View) view.findViewById(R.id.artist_heading);
                    View artistLine = (View) view.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) view.findViewById(R.id.artist_text);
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

                    View albumHeading = (View) view.findViewById(R.id.album_heading);
                    View albumLine = (View) view.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) view.findViewById(R.id.album_text);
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

                    View yearHeading = (View) view.findViewById(R.id.year_heading);
                    View yearLine = (View) view.findViewById(R.id.year_line);
                    textView = (TextView) view.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = (View) view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) view.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) view.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = (View) view.findViewById(R.id.description_heading);
                    final View descriptionLine = (View) view.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text);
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

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; scrolling earlier would use the old height.
                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                break;
            }
            // Opening the wait dialog starts the metadata request. Live streams query the stream
            // URL unless it matches lastBadHtml, which shows the dialog without stream details.
            // Assets are read through a file descriptor, and other tracks load from their URI.
            case DIALOG_TRACK_INFO_WAIT: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        String url = trackItem.uri;
                        if (isDifferentFromLastHtml(url)) {
                            pendingTrackItem = trackItem;
                            StreamInfoCallback callback = new StreamInfoCallback(this, trackItem);
                            DownloadController downloadTask = new DownloadController(callback);
                            metadataTask = downloadTask;
                            downloadTask.execute(new String[]{trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                            metadataTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                // Asset paths are joined with the playlist folder: folder "music"
                                // and URI "a.mp3" give "music/a.mp3". A null or empty folder uses
                                // the URI as is.
                                uri = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, trackItem));
                                }
                            }
                        } else {
                            TrackInfoLoader loaderTask = new TrackInfoLoader(callback);
                            metadataTask = loaderTask;
                            loaderTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example after recreation when nothing was being
                    // fetched, both dialogs are removed instead of leaving an empty wait dialog.
                    if (handler != null) {
                        handler.post(new ClearTrackInfo(this));
                    }
                }
                break;
            }
        }
    }

    // Shows the basic track info when the asset could not be opened.
    private static class TrackInfoFallback implements Runnable {

        private Shoutcastradio_1586890089_7b2359c5b6 activity;
        private AudioItem trackItem;

        TrackInfoFallback(Shoutcastradio_1586890089_7b2359c5b6 act, AudioItem item) {
            this.activity = act;
            this.trackItem = item;
        }

        @Override
        public void run() {
            Shoutcastradio_1586890089_7b2359c5b6 act = this.activity;
            if (act != null) {
                act.showTrackInfo(this.trackItem, StreamInfo.empty());
            }
            this.activity = null;
            this.trackItem = null;
        }
    }


    /**
     * Removes the wait and info dialogs; the activity reference is cleared after one run.
     */
    private static class ClearTrackInfo implements Runnable {

        private Shoutcastradio_1586890089_7b2359c5b6 activity;

        ClearTrackInfo(Shoutcastradio_1586890089_7b2359c5b6 act) {
            this.activity = act;
        }

        @Override
        public void run() {
            Shoutcastradio_1586890089_7b2359c5b6 act = this.activity;
            if (act != null) {
                act.removeDialog(DIALOG_TRACK_INFO_WAIT);
                act.removeDialog(DIALOG_TRACK_INFO);
            }
            this.activity = null;
        }
    }


    /**
     * A null URL returns false, so a live stream without a URI skips the request and shows basic
     * info only.
     */
    private boolean isDifferentFromLastHtml(final String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults array means the request was interrupted and counts as denied. The
     * pending fields are reset afterwards for every request code, the superclass case included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Returning to a stopped activity re-fetches an expandable playlist: an EXPANDED status
     * expands again, and a SAVED status loads the file with a 24-hour maximum age. Any other
     * status leaves the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Saves the dialog data, flags and status text that onCreate restores. The scroll offset is
     * read from the dialog only while it is showing; otherwise the last value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three receivers. The null checks let onStart run
     * again without registering twice; onStop sets the receivers back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed. serviceStarted is set first so a
            // second onStart before the connection completes does not bind again.
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This does nothing until the service is connected; onServiceConnected calls it again once
        // it is.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)  {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also runs when only serviceStarted is true, because bindService was already
        // called even if the connection never completed.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected and updateNowPlayingUi start both again after the next onStart.
        stopBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The cached title view and seek bar are dropped so the next updates look them up again;
        // updateNowPlayingUi writes the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()  {
    }

    /**
     * Records the action and track first, because the permission answer arrives asynchronously in
     * onRequestPermissionsResult, which then calls setRingtone. With storage permission already
     * granted, it goes straight to setRingtone and resets the pending fields.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (ContextPermissions.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request first; choosing cancel or dismissing it drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Shoutcastradio_1586890089_7b2359c5b6.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_NOTIFICATION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_ALARM: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony available for the ringtone type. Each failure shows its own
     * toast. Only then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (trackItem != null) {

                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request state is cleared at once, while the dialog work is posted to the handler so it
     * runs on the main thread even when this is called from a background callback.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed, not dismissed, so its next use builds it again
                    // through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillTrackInfo(trackItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        // Only the exact StreamInfo.empty() object counts as empty, since it is compared by
        // identity. With real info, title "Radio" and stream title "Song" give "Radio", a blank
        // line, then "Song", and five lines of status, listener counts and bitrate are built.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            final String lineSeparator = System.getProperty("line.separator");

            String songTitle = (streamInfo.getTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + streamInfo.getTitle() : trackItem.title);

            trackInfoTitle = songTitle;

            String shoutcast = "";
            shoutcast += getString((streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);

            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared (a file's tags are set after this); only the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this app. Its
     * result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int action, final int audioItem) {
        this.permissionRequestCode = action;
        this.permissionTrackIndex = audioItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Pause shows only when playing and the service plays this playlist; otherwise play shows. One
     * button is visible and the other gone.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && (isPlayingCurrentPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below API 23 the right to write system settings is granted at install, so the check always
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Registers a new expander-built playlist with the manager, then asks it to expand from the
     * resource arrays and save the result. The local variable shadows the field, so the screen's
     * playlist stays unchanged until PLAYLIST_EXPANDED delivers the new one.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Shoutcastradio_1586890089_7b2359c5b6/radio_playlist_12";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlayMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1586890089_7b2359c5b6_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1586890089_7b2359c5b6_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1586890089_7b2359c5b6_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1586890089_7b2359c5b6_track_types);

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586890089_7b2359c5b6_playlist.json");

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now or, if the menu is not built yet, once it is; it stops when the
        // expand broadcast or its error arrives.
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist. Autoplay follows the
     * same stopped-or-paused-elsewhere rule as onServiceConnected, and whichever of the two first
     * has both a playlist and a service uses up the flags.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1586890089_7b2359c5b6));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayFirstTrack = false;
            } else if (autoPlayFirstTrack) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing saved index defaults to 0, the top of the list.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; -1, when no row is fully visible, is stored as
            // 0. The player state and current track are stored alongside.
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) {
                firstItemIndex = 0;
            }

            SharedPreferences.Editor editor;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Blinking needs the time view. It is made visible as the timer starts so the first toggle
     * begins from a shown state.
     */
    private void startBlink() {
        if ((blinkTask != null) && (timeCurrentView != null)) {
            blinkTask.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
        // The time view is left shown once blinking ends.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when it plays this
     * playlist. The title is written only when the title view has been dropped, after onStop or
     * playTrack, so broadcasts that set it are not overwritten.
     */
    private void updateNowPlayingUi() {
        if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
            return;
        }

        if (audioService.hasTrack()) {

            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
            if (audioService.isPlaying() && (timeCurrentView != null)) {
                // Removing the pending callback before reposting leaves exactly one
                // progressUpdater chain running.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }

        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * statusText is updated even when the title view cannot be found, so saving and the
     * placeholder comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index, then starts that track only if the adapter has an item at
     * that index and the service is connected. Dropping trackTitleView makes the next update
     * rewrite the title. An unbound service is bound again with the same intent.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(playlistIndex);
        }

        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", playlistIndex);

                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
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

    /**
     * Null on either side counts as not playing this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Builds "title (album, artist, year) url" from whatever parts are present. "Song" with album
     * A, artist B, year 1999 and URL u gives "Song (A, B, 1999) u"; year alone gives "Song
     * (1999)". Without a title only the URL is used. A non-empty result is wrapped in the
     * "listening to" string.
     */
    private String buildShareText(AudioItem trackItem) {
        String shareText = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += (" (");
                    if (haveAlbum) {
                        title += album;
                        title = (haveArtist ? title + ", " + artist : title);
                        title = (haveYear ? title + ", " + year : title);
                    } else if (haveArtist) {
                        title += artist;
                        title = (haveYear ? title + ", " + year : title);
                    } else {
                        title = (haveYear ? title + year : title);
                    }
                    title += (")");
                }

                if (trackItem.hasUrl()) {
                    String uri = trackItem.uri;
                    shareText = (title.length() > 0 ? title + " " : title) + uri;
                } else {
                    shareText = title;
                }

            } else {
                String uri = trackItem.uri;
                shareText = ((uri != null) && (uri.length() > 0) ? trackItem.uri : shareText);
            }
        }

        shareText = (shareText.length() == 0 ? shareText : getString(R.string.listening_to, shareText));

        return shareText;
    }

    /**
     * The playlist is passed through the manager's static current playlist, not through the
     * intent, so setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586890089_7b2359c5b6_playlist.json");
        Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * ttl is the maximum age of the saved file in milliseconds. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ttl) {
        Intent intent = new Intent("com.CaldeTec.Hits.Shoutcastradio_1586890089_7b2359c5b6.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1586890089_7b2359c5b6_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586890089_7b2359c5b6_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    /**
     * Brings a freshly loaded playlist in line with the service. If the service's playlist differs
     * in identity, nothing is handed over. If it is the same playlist but not equal to the
     * screen's, the current index is carried over: the service's own index when it still points at
     * the service's current item, otherwise a search of the fresh playlist by item and then by
     * URI. The player state is then copied and the service takes the fresh playlist.
     */
    private void syncPlaylist(Playlist freshPlaylist) {
        if ((audioService != null) && (freshPlaylist != null)) {

            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {

                Playlist.prepare();

                if (!currentPlaylist.isEqualTo(playlist)) {

                    if (!currentPlaylist.isSamePlaylist(freshPlaylist)) {
                        // Not the same...
                        return;
                    }

                    // Sync up the currently playing track and index

                    int index = currentPlaylist.getCurrentIndex();
                    // For example, if the service's index is -1 but its current item has URI u,
                    // the fresh playlist is searched for that item and then for u. An index that
                    // is still -1 or out of range leaves the fresh playlist's index unchanged.
                    if ((index == -1) || (!AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))) {

                        // Need to manually resync tracks

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = freshPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = freshPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (freshPlaylist.isValidIndex(index)) {
                        freshPlaylist.setCurrentIndex(index);
                    }
                }

                freshPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also receives the fresh playlist here, with no index or
            // state copied.
            audioService.setPlaylist(freshPlaylist);
            audioService.playerType = 3;
        }
    }

    private void hideRefreshProgress() {
        refreshProgressPending = false;
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
    }

    /**
     * Without the menu item the request is only remembered; onCreateOptionsMenu calls this again
     * once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshProgressPending = false;
            ActionViewAnimator.start(refreshMenuItem);
        } else {
            refreshProgressPending = true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices
        // without phone hardware, returns false.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A textColor of -1 derives the color from the toolbar theme. If that theme attribute is
     * absent, the previous color is kept. The accent color starts equal to the text color and is
     * replaced by the theme's tint when available. Play, pause, stop, title and time are all
     * painted with the text color.
     */
    private void applyTextColors(int textColor) {
        if (textColor == -1) {

            int toolbarThemeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, toolbarThemeResId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        accentColor = this.textColor; // if there's no accent theme, just paint everything with the same color.

        int accentThemeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            accentColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, accentThemeResId), this.textColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
         return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1586890089_7b2359c5b6_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 means none was found and leaves the controls' background as it is. The theme
     * argument is passed on as the text color, so -1 there triggers theme-based colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyTextColors(theme);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The framework caches each dialog after it is created until removeDialog. The info dialog's
     * view is inflated once and refilled in onPrepareDialog on every show, and both buttons clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {

            case DIALOG_TRACK_INFO: {
                inflater = LayoutInflater.from(this);
                trackInfoView = (View) inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            }
            case DIALOG_TRACK_INFO_WAIT: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the wait dialog stops a running request and discards the dialog; with
                // no request running, the dialog is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Receives tags from the asset or URI loader. A TrackInfo result shows them in the info
     * dialog; any other result shows basic info. Both fields are cleared after the first response,
     * so later calls do nothing.
     */
    static class TrackInfoCallback implements unnamed.TrackInfoCallback {

        private Shoutcastradio_1586890089_7b2359c5b6 activity;

        private AudioItem trackItem;

        TrackInfoCallback(Shoutcastradio_1586890089_7b2359c5b6 activity, AudioItem trackItem) {
            this.activity = activity;
            this.trackItem = trackItem;
        }

        @Override
        public void onTrackInfo(TrackInfo t) {
            onResponse(null, t);
        }

        private void onResponse(String uri, Object object) {
            final Shoutcastradio_1586890089_7b2359c5b6 act = this.activity;
            if (act != null && object instanceof TrackInfo) {
                final TrackInfo tags = (TrackInfo) object;
                final AudioItem item = this.trackItem;
                act.metadataTask = null;
                act.pendingTrackItem = null;
                act.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // A file shows its tags in place of the stream fields.
                        act.removeDialog(DIALOG_TRACK_INFO_WAIT);
                        act.fillTrackInfo(item, StreamInfo.empty());
                        // fillTrackInfo blanks artist, album and year, so the tags must be
                        // assigned after it; reversing the order would show them empty.
                        act.trackInfoArtist = tags.artist;
                        act.trackInfoAlbum = tags.album;
                        act.trackInfoYear = tags.year;
                        act.trackInfoScrollY = 0;
                        act.showingTrackInfo = true;
                        act.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            } else if (act != null) {
                act.showTrackInfo(this.trackItem, StreamInfo.empty());
            }
            this.activity = null;
            this.trackItem = null;
        }
    }
    
    /**
     * Receives stream details for a live stream and shows them through showTrackInfo. The fields
     * are cleared after the first response.
     */
    static class StreamInfoCallback implements DownloadController.DownloadCallback {

        private Shoutcastradio_1586890089_7b2359c5b6 activity;
        private AudioItem trackItem;

        StreamInfoCallback(Shoutcastradio_1586890089_7b2359c5b6 activity, AudioItem trackItem) {
            this.activity = activity;
            this.trackItem = trackItem;
        }

        @Override
        public void onError(String url, int errorCode) {
        }

        @Override
        public void onStreamInfo(StreamInfo info) {
            onResponse(trackItem != null ? trackItem.uri : null, info);
        }

        private void onResponse(String url, Object object) {
            final Shoutcastradio_1586890089_7b2359c5b6 act = this.activity;
            if (act != null) {
                // A null info fails the instanceof test and takes the else branch, which records
                // the URL and shows basic info.
                if (object instanceof StreamInfo) {
                    act.showTrackInfo(this.trackItem, (StreamInfo) object);
                } else {
                    // Remember the stream page that gave no info so it is not fetched again.
                    act.lastBadHtml = url;
                    act.showTrackInfo(this.trackItem, StreamInfo.empty());
                }
            }
            this.activity = null;
            this.trackItem = null;
        }
    }

    /**
     * Inflates the radio options menu. The share item is forced to show as an always-visible
     * toolbar icon, and the refresh item is kept only when needRefreshAction is set. Its reference
     * is stored so the spinner can start, including a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

}
