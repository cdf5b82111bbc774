/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService. onCreate either builds the playlist straight from
 * resource arrays or asks Radio263795_PlaylistManager to load a saved JSON copy; the answer
 * arrives as a local broadcast that PlaylistManagerReceiver turns into the current playlist.
 * onStart binds the audio service and registers three local receivers, and onStop unbinds and
 * unregisters them, so service-driven UI updates only happen between those two calls. Row context
 * menus lead to permission flows for ringtone, notification and alarm sounds, to sharing, to cache
 * downloads, and to a track-info lookup that runs in the background and ends in dialog 2. The
 * playlist, the service reference, the pending permission pair and the trackInfo fields are shared
 * by all of these paths, and the trackInfo fields are carried through the instance-state Bundle.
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
import unnamed.DownloadController;
import unnamed.IdGenerator;
import unnamed.LocalBroadcaster;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.PlayerType;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoTask;

/**
 * Passed as all three listener arguments when refreshPlaylistView creates the PlaylistAdapter, so
 * row taps arrive in onTrackClick and row menus in onCreateTrackContextMenu. Taps on the control
 * buttons arrive in onClick.
 */
public class Radio263795 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it gets a real background color (not -1), and then
     * painted onto the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved under "StatusText" so recreation
     * restores the title, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy, so every use is guarded by a null
     * check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending intents
     * to AudioCacheService; cancel (group 13) does nothing without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcaster localBroadcaster;
    /**
     * Cancelled and dropped in onStop; its results only reach the list when it finishes
     * uncancelled.
     */
    private Radio263795.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per dialog creation in onCreateDialog(2), filled in onPrepareDialog, and read
     * in onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are the content of dialog 2. They are written just before
     * showDialog(2) and saved and restored with the instance state, so the dialog can be rebuilt
     * with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending. It is saved as "GettingTrackInfo", and
     * onCreate treats a restored value as a pending lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last lookup that produced no StreamInfo; isNewHtml compares against it so that
     * live stream is not queried again. Being volatile, a write made on one thread is visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it switches
     * onCreate, onRestart and onStop to loading and saving the playlist through the manager
     * service.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; cleared after the first
     * attempt to play track 0.
     */
    private boolean autoPlayOnLaunch;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set in onCreate and
     * carried through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Both of the dialog's close paths clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list's data. It may be replaced by the service's own instance in onServiceConnected, or
     * by the manager's playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheCallback pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks StationNameHelper; its name becomes the share text when nothing else
     * is available.
     */
    int stationId = -1;
    /**
     * The request code and item index together hold one pending set-as-sound request across the
     * asynchronous permission steps; -1 means none. Codes 1, 2 and 3 become sound types 1, 2 and 4
     * in setAsSound.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    /**
     * With these values, onCreateTrackContextMenu adds only the share and track-info entries, and
     * the share action shows in the toolbar.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created when the activity is constructed, so it posts to the main thread's Looper; task
     * callbacks use it to reach dialog methods.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
     * Bundle; -1 means no request.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * serviceBindRequested blocks a second bindService while a bind is still waiting for its
     * callback. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean blinkState = false;
    /**
     * Connection callback for the audio service bind made in onStart and playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is the app's ServiceBinder, and its serviceRef yields the running
            // AudioService.
            Radio263795.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio263795.this.serviceBound = true;
            // The UI is refreshed before the playlist handover below. When the service already
            // holds this playlist, title, time and buttons show at once.
            Radio263795.this.updateNowPlayingUi();
            // A service paused on this playlist restarts the elapsed-time blink that onStop
            // stopped.
            if (Radio263795.this.audioService != null && Radio263795.this.isPlayingThisPlaylist() && Radio263795.this.audioService.getState() == AudioService.State.Paused) {
                if (Radio263795.this.blinker != null) {
                    Radio263795.this.blinker.start();
                }
            }
            // Until a playlist exists, the service is left untouched and any autoplay request
            // stays pending for refreshPlaylistView.
            if (Radio263795.this.playlist != null && Radio263795.this.audioService != null) {
                final Playlist servicePlaylist = Radio263795.this.audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the activity's
                // copy, so both share one current index and player state. A non-empty but
                // different one is left in the service unchanged.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio263795.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio263795.this.playlist = servicePlaylist;
                        Radio263795.this.audioService.playerType = 3;
                        Radio263795.this.audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted instance so row highlights follow
                        // the service's current track.
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio263795.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist, or an empty one, is given the activity's
                    // playlist.
                    Radio263795.this.audioService.setPlaylist(Radio263795.this.playlist);
                    Radio263795.this.audioService.playerType = 3;
                    Radio263795.this.audioService.setAutoResume(false);
                }
                // A specific track request wins over the launch autoplay of track 0. The early
                // return stops both from running. Either plays only when the service is stopped,
                // or paused on a different playlist.
                final boolean samePlaylist = Radio263795.this.playlist.isSamePlaylist(Radio263795.this.audioService.getPlaylist());
                // For example, a service paused on this same playlist gives false, so reopening
                // the screen does not replace the paused track; a playing service gives false as
                // well.
                final boolean mayAutoPlay = Radio263795.this.audioService.isStopped() || (Radio263795.this.audioService.isPaused() && !samePlaylist);
                if (Radio263795.this.autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        Radio263795.this.playTrack(Radio263795.this.autoPlayTrackIndex);
                    }
                    Radio263795.this.autoPlayTrackIndex = -1;
                    Radio263795.this.autoPlayOnLaunch = false;
                    return;
                }
                if (Radio263795.this.autoPlayOnLaunch) {
                    if (mayAutoPlay) {
                        Radio263795.this.playTrack(0);
                    }
                    Radio263795.this.autoPlayOnLaunch = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio263795.this.serviceBound = false;
        }
    };
    /**
     * Connection callback for the cache service. On connect it stores the service reference and
     * loads this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Radio263795.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio263795.this.cacheServiceBound = true;
            // The shared cache name is set before this screen's own cache file is loaded.
            Radio263795.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Radio263795.this.audioCacheService.loadCacheFile("Radio263795_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Radio263795.this.cacheServiceBound = false;
            // Disconnecting also drops any pending cache loader.
            Radio263795.this.pendingLoader = null;
        }
    };
    // Toggles the elapsed time display on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio263795.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the
                // controls do not shift while it blinks.
                if (Radio263795.this.blinkState) {
                    Radio263795.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio263795.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each run flips the state, so successive runs alternate between hiding and
                // showing the label.
                Radio263795.this.blinkState = !Radio263795.this.blinkState;
            }
        }
    });
    /**
     * Polls the service position and draws it on the seek bar, if one is found, and on the time
     * label. It reposts itself every 1000 ms only while the service is playing, so a pause or stop
     * ends the chain without any removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no service connected, the runnable does nothing and is not rescheduled.
            if (Radio263795.this.audioService != null) {
                if (Radio263795.this.seekBar != null) {
                    final int position = Radio263795.this.audioService.getPosition();
                    // The service reports -1 when it has no position; the label then shows "0:00".
                    if (position != -1) {
                        Radio263795.this.seekBar.setProgress(position);
                        Radio263795.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio263795.this.seekBar.setProgress(position);
                        Radio263795.this.setCurrentTimeText("0:00");
                    }
                    if (Radio263795.this.audioService.isPlaying()) {
                        Radio263795.this.seekBar.postDelayed(Radio263795.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time label is updated, and the next tick is posted
                // on that label.
                final int position = Radio263795.this.audioService.getPosition();
                if (position != -1) {
                    Radio263795.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio263795.this.setCurrentTimeText("0:00");
                }
                if (Radio263795.this.audioService.isPlaying()) {
                    Radio263795.this.currentTimeView.postDelayed(Radio263795.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". A remote item adds a space and its URI. With no title, the URI
     * alone is used. A null item, or one with no title and no URI, gives an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                String text;
                if (hasArtist || hasAlbum || hasYear) {
                    text = audioItem.title + " (";
                    if (hasArtist) {
                        text += audioItem.artist;
                        if (hasAlbum) {
                            text = text + ", " + audioItem.album;
                        }
                        if (hasYear) {
                            text = text + ", " + audioItem.year;
                        }
                    }
                    else if (hasAlbum) {
                        text += audioItem.album;
                        if (hasYear) {
                            text = text + ", " + audioItem.year;
                        }
                    }
                    else if (hasYear) {
                        text += audioItem.year;
                    }
                    text += ")";
                }
                else {
                    text = audioItem.title;
                }
                // For a remote item the URI follows the text after one space; a local item's text
                // is used as it is.
                if (audioItem.hasUrl()) {
                    s = text;
                    if (text.length() > 0) {
                        s = text + " ";
                    }
                    s += audioItem.uri;
                }
                else {
                    s = text;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // An item without a title but with a URI shares the bare URI.
                s = audioItem.uri;
            }
        }
        // Empty text stays empty so the callers at the share actions can fall back to the station
        // name.
        return s.length() == 0 ? "" : this.getString(R.string.listening_to, s);
    }

    /**
     * Second step of a set-as-sound request, after write-settings access is known. The request is
     * stored first so the dialog callbacks and onRequestPermissionsResult can find it later. When
     * storage access is already granted, the sound is set at once and the request is cleared;
     * otherwise the user is asked, with an explanation first when the platform says one should be
     * shown.
     */
    private void requestStorageForRingtone(final int permissionRequestCode, final int permissionItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemId = permissionItemId;
        // Once the storage grant exists, the else branch sets the sound without any prompt.
        if (ContextPermissions.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // The system prompt's answer
                            // arrives in onRequestPermissionsResult with the stored code.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio263795.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio263795.this.permissionRequestCode);
                                break;
                            }
                            // Declining, any other button, or cancelling
                            // the dialog drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio263795.this.permissionRequestCode = -1;
                                Radio263795.this.permissionItemId = -1;
                                break;
                            }
                            default: {
                                Radio263795.this.permissionRequestCode = -1;
                                Radio263795.this.permissionItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio263795.this.permissionRequestCode = -1;
                        Radio263795.this.permissionItemId = -1;
                    }
                });
            }
            else {
                // No explanation is needed, so the system prompt opens directly; its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            }
        }
        else {
            // Permission codes map to sound types for setAsSound: 1 to 1 (ringtone), 2 to 2
            // (notification), 3 to 4 (alarm). Any other code sets nothing and is only cleared.
            switch (permissionRequestCode) {
                case 1: {
                    this.setAsSound(permissionItemId, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(permissionItemId, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(permissionItemId, 4);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.permissionItemId = -1;
        }
    }

    /**
     * Asks Radio263795_PlaylistManager to LOAD the saved playlist JSON, passing maxAgeMillis as an
     * extra. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.CaldeTec.Hits.Radio263795.PlaylistManager.action.LOAD", null, this, Radio263795_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio263795_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a track-info lookup and shows its result. Task and item are cleared at once so the
     * lookup counts as finished; the dialog work is posted to the handler so it runs on the main
     * thread. Inside, progress dialog 3 is removed, the title and status text are built, and
     * dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio263795.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Both null and the StreamInfo.empty() instance, compared by reference as
                    // passed from onPrepareDialog, leave the status text empty.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        // A stream title is added under the item title after a blank line; with
                        // item title "Hits" and stream title "Song" the dialog title is "Hits", an
                        // empty line, then "Song".
                        if (streamInfo.getTitle().length() > 0) {
                            Radio263795.this.trackInfoTitle = trackInfoItem.title + property + property + streamInfo.getTitle();
                        }
                        else {
                            Radio263795.this.trackInfoTitle = trackInfoItem.title;
                        }
                        // One line each for online or offline (from a non-zero status), current
                        // and unique listeners, peak listeners, max listeners and bitrate, joined
                        // by the platform line separator.
                        trackInfoShoutcast = Radio263795.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Radio263795.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + property + Radio263795.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + property + Radio263795.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + property + Radio263795.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoShoutcast = "";
                        Radio263795.this.trackInfoTitle = trackInfoItem.title;
                    }
                    Radio263795.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Streams have no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those rows.
                    Radio263795.this.trackInfoArtist = "";
                    Radio263795.this.trackInfoAlbum = "";
                    Radio263795.this.trackInfoYear = "";
                    Radio263795.this.trackInfoDescription = trackInfoItem.description;
                    Radio263795.this.trackInfoScrollY = 0;
                    Radio263795.this.showingTrackInfo = true;
                    Radio263795.this.showDialog(2);
                    Radio263795.this.isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. The mode's name is persisted under PLAYLIST_MODE, where getShuffleMode
     * reads it first, and a toast is shown only when a message is given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit() writes synchronously, so the next getShuffleMode call already sees the new
        // value.
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service and the local playlist are updated,
     * the name is stored under REPEAT_MODE, and a non-empty message is toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or a tap
     * outside reaches only the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only while playing this playlist; play is shown otherwise. Exactly one of the
     * two is visible, the other GONE.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        // Lazy lookup; the found button is cached in the field for later calls.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI different from lastBadHtml. A null URI gives false, so a live stream
     * without a URI skips the network lookup and shows StreamInfo.empty().
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * First step of a set-as-sound request on devices that need the write-settings grant. OK opens
     * the system screen for this package with request code 50; onActivityResult then checks the
     * grant and moves on to requestStorageForRingtone. Any other answer or a cancel drops the
     * stored request.
     */
    private void requestWriteSettingsThenSet(final int permissionRequestCode, final int permissionItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemId = permissionItemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        Radio263795.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio263795.this.permissionRequestCode = -1;
                        Radio263795.this.permissionItemId = -1;
                        break;
                    }
                    default: {
                        Radio263795.this.permissionRequestCode = -1;
                        Radio263795.this.permissionItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio263795.this.permissionRequestCode = -1;
                Radio263795.this.permissionItemId = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen. Null or
     * empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Lazy lookup like the buttons; a layout without time_current makes this a no-op.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Colors the control icons and texts. -1 means no color was given: the contrast color of the
     * toolbar theme is used, or themeColor stays as it was if the theme attribute is missing.
     * themeColorDark becomes a tint of themeColor when the theme is found, or equals themeColor
     * otherwise.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeResId));
                this.themeColor = color;
            }
        }
        else {
            this.themeColor = color;
        }
        this.themeColorDark = this.themeColor;
        final int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.themeColorDark = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeResId), this.themeColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the theme color.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and for a ringtone (type 1) the device has telephony. Each
     * failure shows a long Toast; passing all starts SetRingtoneService with the item, the
     * playlist folder and the type. For example, type 4 on a live stream shows
     * unable_to_set_live_stream with the alarm name.
     */
    private void setAsSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == 1) {
                        // Type 1 is a ringtone in getSoundTypeName; hasTelephony must hold for it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The outcome is broadcast as RINGTONE_SET or ERROR to
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is kept in statusText as well, so onSaveInstanceState can restore the title after
     * recreation.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Marks the track as current, then plays it only when the adapter has an item at that index
     * and a service is connected. A bad index or missing service still leaves the local current
     * index changed.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
            // list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes updateNowPlayingUi fetch the new now-playing title,
            // since it sets the title only while this field is null.
            this.trackTitleView = null;
            // Without a live binding, the same intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so the permission code 3 must already be turned
     * into type 4.
     */
    private String getSoundTypeName(final int soundType) {
        int nameResId = 0;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameResId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it to the
     * JSON file afterwards. A fresh playlist shell, with the saved shuffle mode and repeat OFF, is
     * published as the manager's current playlist before the intent is sent, and the refresh
     * spinner starts. The PLAYLIST_EXPANDED or ERROR broadcast stops the spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.CaldeTec.Hits.Radio263795.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio263795_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio263795/radio_playlist_26";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the id, as in the resource build in onCreate, so both builds
        // carry the same playlist id.
        playlistExpander.id = this.getClass().getName();
        Radio263795_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263795_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263795_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263795_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263795_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio263795_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Autoplay follows the same rules as onServiceConnected but only when a
     * service is connected; otherwise the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The activity passes itself for the three listener roles of the adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio263795));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                // With no pending request, the method returns before clearing autoPlayOnLaunch,
                // which is already false.
                if (!this.autoPlayOnLaunch) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnLaunch = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this named file holds the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the playlist's mode, then the service's
     * mode, then SEQUENTIAL. A saved name that matches no constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final String savedMode = appPreferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * getPreferences(0) is the activity's own private file, so "listIndex" is separate from the
     * shared app preferences; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). It also stores
     * the playlist's player state and current index. Without a layout manager nothing is written.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex;
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, in any player state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, so read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists the request is only recorded; onCreateOptionsMenu replays it
     * once the refresh item is found.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            ActionViewAnimator.start(this.refreshMenuItem);
        }
        else {
            this.startProgressWhenReady = true;
            return;
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Clears any pending request even when no item exists to animate.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            ActionViewAnimator.stop(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a track it shows the position and
     * restarts the one-second progress updater; without a track the time is reset. In both cases
     * the buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                else {
                    time = "0:00";
                }
                this.setCurrentTimeText(time);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // The updater is removed before it is posted, so repeated calls keep a single
                    // tick chain instead of stacking extra ones.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before SAVE starts, the same static
     * slot expandPlaylist fills and the receiver reads back with getCurrentPlaylist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.CaldeTec.Hits.Radio263795.PlaylistManager.action.SAVE", null, this, Radio263795_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio263795_playlist.json");
        Radio263795_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClick(final int index) {
        // A negative index, such as a row no longer in the list, is ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony, matching the type 1 check in setAsSound.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio263795_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio263795.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemId != -1) {
                    this.requestStorageForRingtone(this.permissionRequestCode, this.permissionItemId);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // The service is not on this playlist, so only the highlighted row moves; nothing
                // starts playing.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any saved mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or null mode counts as OFF. Repeated taps go OFF to ONE_TRACK, to
            // ALL_TRACKS, back to OFF.
            switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            // Stays 1 for every listed group, even when the action is declined or skipped, so the
            // event counts as handled; only the default case resets it to 0.
            int i = 1;
            switch (menuItem.getGroupId()) {
                default: {
                    i = 0;
                    break;
                }
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // With write access the flow goes straight to the storage step; otherwise
                        // the write-settings screen comes first. For example, group 3 on a device
                        // without that grant calls requestWriteSettingsThenSet(3, row).
                        if (this.canWriteSettings()) {
                            this.requestStorageForRingtone(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSet(1, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageForRingtone(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSet(2, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageForRingtone(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSet(3, itemId);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                final String text = this.buildListeningText(shareItem);
                                // An empty text, such as for an item without a title or URI, is
                                // replaced by listening_to with the station name.
                                final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNameHelper.getStationName(this, this.stationId)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent
                            // distinct from others built with the same action.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = downloadItem.title;
                            // The play intent is only wrapped in a PendingIntent here; it fires
                            // after the download, with the row index, the playlist id, the manager
                            // prefix and, when present, the title.
                            final Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio263795_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                            }
                            // A second PendingIntent, with its own request code, lets the receiver
                            // reload the saved playlist JSON before playing.
                            final Intent loadIntent = Radio263795_PlaylistManager.createLoadIntent(this, "Radio263795_playlist.json");
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem queueItem = this.playlist.getItem(itemId);
                        // Download without autoplay, for downloadable items that are not live
                        // streams, either through the bound service or a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(queueItem.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", queueItem.uri);
                            intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            // The delete goes to the bound service, or else as a DELETE intent
                            // with the item URI.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                                break;
                            }
                            final Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the selection is
                    // ignored.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the chosen row through playTrack.
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // playlist the service holds, so a menu on another row cannot stop unrelated
                    // playback.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 18: {
                    // Resets the saved position to 0. On the service's current track, playback is
                    // reset too; on any other row, only the cache entry changes, and only when the
                    // cache service is bound.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something was reset, so row position
                        // displays update.
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            // The chosen item is stored before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to start the lookup.
                            this.trackInfoItem = infoItem;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            if (i != 0) {
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart, which registers the receivers through it.
        this.localBroadcaster = LocalBroadcaster.getInstance(this);
        this.setToolbarTitle(R.string.Radio263795_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; later code uses recyclerView without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNameHelper.getStationId(this);
        }
        // Set when a saved Bundle holds an item whose lookup had not finished.
        boolean trackInfoPending = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh start, so recreating the screen after rotation
            // does not replay the requested track.
            this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification returns to playback that is already running, so only other
        // fresh launches autoplay track 0.
        this.autoPlayOnLaunch = (bundle == null && !fromNotification);
        if (!Radio263795_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio263795_track_types, R.array.Radio263795_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A pending or visible track-info dialog asks for a max age of 0; otherwise
                // 86400000 ms, one day.
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // Resource-only playlists are built synchronously and shown at once, without the
                // manager service.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio263795/radio_playlist_26";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio263795_track_files, R.array.Radio263795_track_titles, R.array.Radio263795_track_descriptions, R.array.Radio263795_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A fresh start while the manager is busy still works out whether the refresh item is
            // needed; after recreation the restored values are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio263795_track_types, R.array.Radio263795_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expansion in progress shows the spinner; a load in progress does not.
            if (Radio263795_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The current rotation is recorded for this instance.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to derive the color from the toolbar theme, until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog create = null;
        switch (id) {
            default: {
                create = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                create = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        Radio263795.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio263795.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                create = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // A cancel with no task running leaves the dialog in place to be closed as
                        // usual.
                        if (Radio263795.this.trackInfoTask != null) {
                            Radio263795.this.trackInfoTask.cancel(true);
                            Radio263795.this.trackInfoTask = null;
                            Radio263795.this.trackInfoItem = null;
                            // removeDialog drops the cached dialog, so the next showDialog(3)
                            // builds a new one and runs onPrepareDialog again.
                            Radio263795.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return create;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and
     * a spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item always shows as a toolbar action with its icon;
        // otherwise it is removed from the menu.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // Always shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before the rebuild, and refreshPlaylistView restores it
            // when the expanded playlist arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Share text is chosen in order: the service's now-playing text plus the current
            // item's URL, then the local current item through buildListeningText, then
            // listening_to with the station name.
            case R.id.share: {
                String s = "";
                // The service's track is used whenever it has one, even if it belongs to another
                // playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title; only the URL, if any,
                    // is kept.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    // When both parts exist, the URL follows the text after one space.
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildListeningText(this.playlist.getCurrentItem());
                }
                final String shareText = s.length() == 0 ? this.getString(R.string.listening_to, StationNameHelper.getStationName(this, this.stationId)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling is skipped unless the dialog is meant to be visible and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(R.string.track_has_no_title);
                    }
                    else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are GONE, so a stream dialog lists title, status and description only.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied in a posted runnable, after the new text
                            // has been laid out; scrolling at once would be clamped to the old
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio263795.this.trackInfoScrollY);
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
            return;
        }
        if (id == 3) {
            // A lookup with no item, for example after the item was cleared, shows dialog 2 with
            // an error description instead.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream that already gave no StreamInfo skips the network and shows an
                    // empty result.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final DownloadController.DownloadCallback streamInfoCallback = new DownloadController.DownloadCallback() {
                            @Override
                            public final void onError(final String url, final int errorCode) {
                            }

                            @Override
                            public final void onStreamInfo(final StreamInfo i) {
                                // A null StreamInfo is turned into an empty string, which fails
                                // the StreamInfo check below; that URI then becomes lastBadHtml.
                                this.onCachedDataAvailable(item.uri, i != null ? i : "", 100, null, 2);
                            }

                            private final void onCachedDataAvailable(final String url, final Object data, final int progress, final String message, final int status) {
                                if (data != null) {
                                    final boolean isStreamInfo;
                                    final StreamInfo info;
                                    if (data instanceof StreamInfo) {
                                        info = (StreamInfo) data;
                                        isStreamInfo = true;
                                    }
                                    else {
                                        info = null;
                                        isStreamInfo = false;
                                    }
                                    // onStreamInfo always passes status 2, so the dialog opens and
                                    // the pending item is cleared. For example, a non-null
                                    // StreamInfo leaves lastBadHtml unchanged, while an empty
                                    // string records this URI in it.
                                    if (status == 2) {
                                        Radio263795.this.showTrackInfo(item, info);
                                        if (!isStreamInfo) {
                                            Radio263795.this.lastBadHtml = item.uri;
                                        }
                                        Radio263795.this.trackInfoItem = null;
                                    }
                                    else if (status == 1) {
                                        if (url == null || url.length() <= 0) {
                                            Radio263795.this.showTrackInfo(item, null);
                                            Radio263795.this.trackInfoItem = null;
                                        }
                                    }
                                    else if (status == 3) {
                                        Radio263795.this.showTrackInfo(item, null);
                                        Radio263795.this.trackInfoItem = null;
                                    }
                                    else if (status != 0) {
                                        Radio263795.this.showTrackInfo(item, null);
                                    }
                                }
                            }
                        };
                        // The task is stored before it starts so a cancel of dialog 3 or onDestroy
                        // can cancel it.
                        final DownloadController streamInfoTask = new DownloadController(streamInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    // Callback for files: tags from a readable file replace the stream section,
                    // while a null result is handled like a failed stream lookup.
                    final TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // A null TrackInfo shows the dialog without tags and records this URI
                            // in lastBadHtml.
                            if (info == null) {
                                this.onCachedDataAvailable(item.uri, "", 100, null, 2);
                                return;
                            }
                            // Cleared on the callback's thread before posting, so a cancel
                            // arriving meanwhile finds no task.
                            Radio263795.this.trackInfoTask = null;
                            Radio263795.this.trackInfoItem = null;
                            if (Radio263795.this.handler != null) {
                                Radio263795.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // A file shows its tags in place of the stream section.
                                        Radio263795.this.removeDialog(3);
                                        Radio263795.this.trackInfoTitle = item.title;
                                        Radio263795.this.trackInfoShoutcast = "";
                                        Radio263795.this.trackInfoArtist = info.artist;
                                        Radio263795.this.trackInfoAlbum = info.album;
                                        Radio263795.this.trackInfoYear = info.year;
                                        Radio263795.this.trackInfoDescription = item.description;
                                        Radio263795.this.trackInfoScrollY = 0;
                                        Radio263795.this.showingTrackInfo = true;
                                        Radio263795.this.showDialog(2);
                                    }
                                });
                            }
                        }

                        private final void onCachedDataAvailable(final String url, final Object data, final int progress, final String message, final int status) {
                            if (data != null) {
                                final boolean isStreamInfo;
                                final StreamInfo info;
                                if (data instanceof StreamInfo) {
                                    info = (StreamInfo) data;
                                    isStreamInfo = true;
                                }
                                else {
                                    info = null;
                                    isStreamInfo = false;
                                }
                                if (status == 2) {
                                    Radio263795.this.showTrackInfo(item, info);
                                    if (!isStreamInfo) {
                                        Radio263795.this.lastBadHtml = item.uri;
                                    }
                                    Radio263795.this.trackInfoItem = null;
                                }
                            }
                        }
                    };
                    if (item.isAsset()) {
                        final AssetDescriptorTask assetTask = new AssetDescriptorTask(metadataCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            // Assets are opened from inside the playlist folder when one is set;
                            // for example folder "music" and URI "a.mp3" give "music/a.mp3".
                            String assetPath = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // When the asset cannot be opened, the lookup ends at once and the
                            // dialog opens without tags.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio263795.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Files that are not assets are read from their URI by TrackInfoLoader.
                        final TrackInfoLoader trackInfoLoader = new TrackInfoLoader(metadataCallback);
                        this.trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio263795.this.trackInfoTitle = null;
                        Radio263795.this.trackInfoArtist = null;
                        Radio263795.this.trackInfoYear = null;
                        Radio263795.this.trackInfoAlbum = null;
                        Radio263795.this.trackInfoShoutcast = null;
                        // Only the description row is filled, with the error text, so the dialog
                        // explains why no info is shown.
                        Radio263795.this.trackInfoDescription = Radio263795.this.getString(R.string.error_could_not_get_selected_item);
                        Radio263795.this.trackInfoScrollY = 0;
                        Radio263795.this.showingTrackInfo = true;
                        Radio263795.this.showDialog(2);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionItemId, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionItemId, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionItemId, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, granted or not, so a later unrelated
        // grant cannot set a sound.
        this.permissionRequestCode = -1;
        this.permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus playlistStatus = Radio263795_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // lastBadHtml is saved even when null, so a restored screen keeps skipping the same
        // stream.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // A bind already requested and not yet connected is not repeated.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver hears state, now-playing text, position, track and error broadcasts,
        // but acts only while the service holds this playlist.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        // Playlist manager results reach PlaylistManagerReceiver only between onStart and onStop;
        // a result sent while stopped is not received here.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio263795_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its callback is unbound too, since serviceBindRequested marks
        // it.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // onServiceConnected and updateNowPlayingUi start both again after the next onStart.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // After this, updateNowPlayingUi sets the title again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the playlist off the main thread and reports through
     * onPostExecute whether any record changed. activity must be set before execute, because
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio263795 activity;

        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Off this playlist, an empty item is compared instead of the service's
                    // current item, and the samePlaylist check below keeps it from matching.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or with caching disabled,
                                // loses its pin.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry whose file exists is pinned;
                                    // otherwise its status falls back to NONE. Either way the list
                                    // needs a redraw.
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // With auto-download on, QUEUED downloadable items that are not
                                // live streams are started from here.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // Only the service's current item may show PLAYING or
                                    // STREAMING; any other such entry is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // a service neither playing nor paused leaves the entry as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status playbackStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        playbackStatus = CacheItem.Status.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    // Only DOWNLOADED entries are checked here; others count as
                                    // unchanged.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            // Autoboxed to a Boolean for onPostExecute to unbox.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // A cancelled task or an unchanged result leaves the list alone.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Handles the manager service's results. LOADED and EXPANDED install the manager's current
     * playlist with repeat OFF and the saved shuffle mode, sync it with the service and redraw;
     * LOADED also saves it back and refreshes the now-playing UI. NOT_LOADED starts an expansion,
     * and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean attachToService = true;
            if ("com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The reloaded playlist is attached only if a service exists and holds either no
                // playlist or the same one. For example, a service playing another station's
                // playlist keeps it.
                if (Radio263795.this.audioService == null || (Radio263795.this.audioService.getPlaylist() != null && !Radio263795.this.audioService.getPlaylist().isSamePlaylist(Radio263795.this.playlist))) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio263795.this.getShuffleMode();
                // The manager's static current playlist is the payload of the broadcast; when it
                // is null nothing changes.
                final Playlist currentPlaylist = Radio263795_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio263795.this.playlist = currentPlaylist;
                    Radio263795.this.playlist.repeatMode = repeatMode;
                    Radio263795.this.playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the redraw so the restored current index is highlighted.
                    this.syncWithService(Radio263795.this.playlist);
                    Radio263795.this.refreshPlaylistView();
                    Radio263795.this.savePlaylist();
                    if (attachToService) {
                        Radio263795.this.audioService.setPlaylist(Radio263795.this.playlist);
                        Radio263795.this.audioService.playerType = 3;
                    }
                    Radio263795.this.updateNowPlayingUi();
                    // A paused service on this playlist restarts the time blink, as
                    // onServiceConnected does.
                    if (Radio263795.this.audioService != null && Radio263795.this.isPlayingThisPlaylist() && Radio263795.this.audioService.getState() == AudioService.State.Paused) {
                        if (Radio263795.this.blinker != null) {
                            Radio263795.this.blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved copy could be used, so the playlist is rebuilt from resources.
            if ("com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio263795.this.expandPlaylist();
                return;
            }
            if ("com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio263795.this.audioService == null || (Radio263795.this.audioService.getPlaylist() != null && !Radio263795.this.audioService.getPlaylist().isSamePlaylist(Radio263795.this.playlist))) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio263795.this.getShuffleMode();
                final Playlist currentPlaylist = Radio263795_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio263795.this.playlist = currentPlaylist;
                    Radio263795.this.playlist.repeatMode = repeatMode;
                    Radio263795.this.playlist.shuffleMode = shuffleMode;
                    this.syncWithService(Radio263795.this.playlist);
                    Radio263795.this.refreshPlaylistView();
                    if (attachToService) {
                        Radio263795.this.audioService.setPlaylist(Radio263795.this.playlist);
                        Radio263795.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                Radio263795.this.hideRefreshProgress();
                return;
            }
            // SAVED needs no action. For ERROR, the STATUS extra must name a PlaylistStatus or
            // valueOf throws.
            if (!"com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.CaldeTec.Hits.Radio263795.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio263795.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Keeps the service's current track and state when it already plays the reloaded playlist
        private void syncWithService(final Playlist playlist) {
            // If the service holds no playlist, no state is copied and the service simply receives
            // the new playlist.
            if (Radio263795.this.audioService != null && playlist != null) {
                final Playlist servicePlaylist = Radio263795.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // An equal playlist needs no index search; only the player state is copied.
                    if (!servicePlaylist.isEqualTo(Radio263795.this.playlist)) {
                        // A different playlist in the service is left untouched and the new one is
                        // not handed over.
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        // The service's index is used when it still points at the item being
                        // played. Otherwise the item is looked up in the reloaded list, first as
                        // an item and then by URI. For example, a track at index 4 that moved to 6
                        // in the new list gives 6.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), Radio263795.this.audioService.getCurrentItem())) {
                            final AudioItem currentItem = Radio263795.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        // An index that was not found, -1, leaves the reloaded playlist's own
                        // current index in place.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The service's state is copied so saveListPosition stores the real player
                    // state.
                    playlist.playerState = Radio263795.this.audioService.getState();
                }
                Radio263795.this.audioService.setPlaylist(playlist);
                Radio263795.this.audioService.playerType = 3;
            }
        }
    }
    
    /**
     * Mirrors service broadcasts in the controls, only while the service holds this playlist.
     * STATE_CHANGED updates buttons, time and blink and then redraws the list; position and
     * now-playing text update their labels; errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio263795.this.isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra must be a State name; a null or unknown value makes Enum.valueOf
            // throw.
            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Playing and Preparing show the pause button and stop the blink; Stopped and
                    // Paused show the play button, and only Paused starts the blink.
                    case Playing:
                        Radio263795.this.updateNowPlayingUi();
                        Radio263795.this.updatePlayPauseButtons(true);
                        if (Radio263795.this.blinker != null && Radio263795.this.currentTimeView != null) {
                            Radio263795.this.blinker.stop();
                            Radio263795.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    case Stopped:
                        if (Radio263795.this.seekBar == null) {
                            Radio263795.this.seekBar = (SeekBar) Radio263795.this.findViewById(R.id.seekbar);
                        }
                        if (Radio263795.this.seekBar != null) {
                            Radio263795.this.seekBar.setProgress(0);
                        }
                        Radio263795.this.setCurrentTimeText("0:00");
                        Radio263795.this.updatePlayPauseButtons(false);
                        if (Radio263795.this.blinker != null && Radio263795.this.currentTimeView != null) {
                            Radio263795.this.blinker.stop();
                            Radio263795.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks a real title but leaves the no_track text as it is.
                        if (Radio263795.this.statusText != null && !Radio263795.this.statusText.equals(Radio263795.this.getString(R.string.no_track))) {
                            Radio263795.this.setTrackTitle("");
                            break;
                        }
                        break;
                    case Preparing:
                        if (Radio263795.this.audioService != null) {
                            Radio263795.this.setTrackTitle(Radio263795.this.audioService.getNowPlayingText());
                        }
                        Radio263795.this.updatePlayPauseButtons(true);
                        if (Radio263795.this.blinker != null && Radio263795.this.currentTimeView != null) {
                            Radio263795.this.blinker.stop();
                            Radio263795.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio263795.this.seekBar != null) {
                            Radio263795.this.seekBar.setProgress(0);
                        }
                        Radio263795.this.setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        Radio263795.this.updatePlayPauseButtons(false);
                        if (Radio263795.this.blinker != null) {
                            Radio263795.this.blinker.start();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row markers follow the service.
                final RecyclerView.Adapter adapter = Radio263795.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio263795.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                        Radio263795.this.seekBar.setProgress(seekPosition);
                        Radio263795.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        return;
                    }
                    final int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    Radio263795.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text is shown as no_track.
                    String nowPlayingText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio263795.this.getString(R.string.no_track);
                    }
                    else if (Radio263795.this.audioService != null && Radio263795.this.audioService.getState() == AudioService.State.Stopped && Radio263795.this.statusText != null && !Radio263795.this.statusText.equals(Radio263795.this.getString(R.string.no_track))) {
                        // While stopped with a real title shown, incoming text is blanked, keeping
                        // the title cleared by the Stopped handler.
                        nowPlayingText = "";
                    }
                    Radio263795.this.setTrackTitle(nowPlayingText);
                }
                else {
                    // Track changes need no action here; the following STATE_CHANGED and
                    // NOW_PLAYING_TEXT_CHANGED broadcasts update the UI.
                    if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio263795.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService; both
     * are received without any visible effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }
}
