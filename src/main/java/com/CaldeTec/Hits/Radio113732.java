/*
 * Runs a radio screen that lists a playlist of tracks or streams and controls playback through a
 * bound audio service. onCreate builds the playlist in one of two ways: a non-expandable playlist
 * comes straight from resource arrays, while an expandable one is loaded or expanded by the
 * playlist manager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop unbinds and unregisters them. When the service connects, audioConnection merges the
 * activity's playlist with the one the service holds and may start auto-play. State broadcasts
 * from the service then drive the title, elapsed time, seek bar and play/pause buttons, and the
 * context menu offers track info dialogs, sharing, cache downloads and setting a track as a
 * ringtone, notification or alarm sound.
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

import unnamed.ContextPermissions;
import unnamed.LocalBroadcaster;
import unnamed.ActionViewAnimator;
import unnamed.StationNameHelper;
import unnamed.AdLoader;
import unnamed.AssetDescriptorTask;
import unnamed.PlaylistAdapter;
import unnamed.CacheCallback;
import unnamed.BlinkTimer;
import unnamed.TrackInfoTask;
import unnamed.CachePreferences;
import unnamed.ServiceBinder;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.IdGenerator;
import unnamed.StreamInfo;
import unnamed.DownloadController;
import unnamed.DisplayUtils;

/**
 * Serves as the click listener for the play, pause and stop buttons and as the adapter's track
 * click and context menu listener. The PlaylistAdapter created in refreshPlaylistView gets this
 * activity as both listeners, so taps and long presses on rows come back to onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Radio113732 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose;
    /**
     * Shared by all instances. It is created once in the static initializer and used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentReachability;
    /**
     * Stays -1 until onCreate looks it up. The share actions use it to name the station when no
     * track text is available.
     */
    int stationId;
    private LocalBroadcaster broadcastManager;
    private int toolbarColor;
    private String statusText;
    private boolean allowRingtone;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareAction;
    /**
     * Holds one ringtone request while it passes through the rationale dialog, the system
     * permission prompt and the write-settings screen. -1 means nothing is pending. The type is
     * the menu group value 1, 2 or 3, not the 1, 2 or 4 that setRingtoneFromItem expects.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested covers the gap after bindService is called and before the connection
     * arrives, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. Whichever
     * of onServiceConnected or refreshPlaylistView first sees both a playlist and the service
     * consumes it, so auto-play runs once.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra. It takes priority over autoPlayPending, and
     * -1 means none was given.
     */
    private int autoPlayTrackIndex;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    private PlayerType playbackSource;
    /**
     * Track info dialog state. All of these fields are written to the saved bundle and read back
     * in onCreate, so an open info dialog comes back with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable,
     * and when it is present after a restore onCreate treats it like an open dialog.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stream info came back null or empty. It is written from
     * the stream info callback and checked through isNewBadHtml, so that stream is not queried
     * again.
     */
    volatile String lastBadHtml;
    private Toast toast;
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Both fields start at the same constant. applyToolbarColor replaces baseColor with a theme or
     * swatch color and derives tintColor from it.
     */
    private int baseColor;
    private int tintColor;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when a spin was requested before the refresh menu item existed. onCreateOptionsMenu
     * then starts the spin, and the flag is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private CacheCallback pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Display rotation read in onCreate. It stays -1 when no display is returned.
     */
    private int rotation;
    private BlinkTimer blinkHelper;
    /**
     * Blink phase for the elapsed time label. Each blink tick reads it and then flips it.
     */
    private boolean titleVisible;
    /**
     * Created while the activity is constructed, so the Runnables posted from task callbacks run
     * on that thread's looper, which is the main thread for an activity.
     */
    private final Handler handler;
    private Runnable progressUpdater;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    
    public Radio113732() {
        super();
        // Every index and id field starts at -1, meaning "none". The code below tests for -1
        // rather than for 0.
        this.stationId = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playbackSource = PlayerType.STREAM;
        this.toast = null;
        this.baseColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.allowRingtone = false;
        this.allowNotificationSound = false;
        this.allowAlarmSound = false;
        this.allowShare = true;
        this.showShareAction = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrackIndex = -1;
        // Called when the bind started in onStart or playTrack completes. It syncs the UI with the
        // service and reconciles the two playlists before any auto-play.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Reads the service instance through the binder's reference. The steps below check
                // audioService for null before using it.
                Radio113732.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio113732.this.serviceBound = true;
                // Brings the title, time and buttons in line with the service before the playlist
                // merge. updatePlaybackUi only acts when the service already holds this activity's
                // playlist.
                Radio113732.this.updatePlaybackUi();
                // If the service reconnects to a paused track from this playlist, the time label
                // starts blinking just as a Paused broadcast would make it.
                if (Radio113732.this.audioService != null && Radio113732.this.isPlayingThisPlaylist() && Radio113732.this.audioService.getState() == AudioService.State.Paused) {
                    Radio113732.this.startBlinking();
                }
                if (Radio113732.this.playlist != null && Radio113732.this.audioService != null) {
                    // There are three cases. If the service holds a non-empty playlist that is the
                    // same as ours, the activity adopts the service's instance so both share one
                    // current index and player state. If the service holds nothing, our playlist
                    // is handed over. If the service holds a different non-empty playlist, it is
                    // left alone.
                    final Playlist servicePlaylist = Radio113732.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio113732.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio113732.this.playlist = servicePlaylist;
                            Radio113732.this.audioService.playerType = 3;
                            Radio113732.this.audioService.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter)Radio113732.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                // The adapter is pointed at the adopted instance so row
                                // highlighting follows the service's current track.
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio113732.this.audioService.setPlaylist(Radio113732.this.playlist);
                        Radio113732.this.audioService.playerType = 3;
                        Radio113732.this.audioService.setAutoResume(false);
                    }
                    // Auto-play must not interrupt other playback. It may start when the service
                    // is stopped, or when it is paused on a different playlist. For example, if
                    // the service is paused on this same playlist, canStart is false and the
                    // paused track is kept.
                    final boolean canStart = Radio113732.this.audioService.isStopped() || (Radio113732.this.audioService.isPaused() && !Radio113732.this.playlist.isSamePlaylist(Radio113732.this.audioService.getPlaylist()));
                    // The explicit track index is checked first. Both auto-play fields are cleared
                    // even when canStart is false, so a later reconnect cannot trigger a late
                    // start.
                    if (Radio113732.this.autoPlayTrackIndex >= 0) {
                        if (canStart) {
                            Radio113732.this.playTrack(Radio113732.this.autoPlayTrackIndex);
                        }
                        Radio113732.this.autoPlayTrackIndex = -1;
                        Radio113732.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio113732.this.autoPlayPending) {
                        if (canStart) {
                            Radio113732.this.playTrack(0);
                        }
                        Radio113732.this.autoPlayPending = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared. audioService keeps its reference until onDestroy, and
                // the null checks elsewhere do not catch a disconnected service.
                Radio113732.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Handles the cache service binding. cacheBound and audioCacheService are what the
                // download, delete and cache sync paths test before talking to the service
                // directly.
                Radio113732.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio113732.this.cacheBound = true;
                // The cache name is set before the activity's own cache file is loaded.
                Radio113732.this.audioCacheService.setCurrentCache("audio_cache.dat");
                Radio113732.this.audioCacheService.loadCacheFile("Radio113732_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Radio113732.this.cacheBound = false;
                // A callback waiting on the cache service is dropped together with the connection.
                Radio113732.this.pendingCallback = null;
            }
        };
        // Toggles the elapsed time label on each tick so it blinks while paused.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio113732.this.currentTimeView != null) {
                    // titleVisible holds the state for this tick and is flipped afterwards, so the
                    // label alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the
                    // label's space, so the row does not shift while blinking.
                    if (Radio113732.this.titleVisible) {
                        Radio113732.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio113732.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio113732.this.titleVisible = !Radio113732.this.titleVisible;
                }
            }
        });
        // Updates the elapsed time once per second. Each run reposts itself only while the service
        // reports playing, so the chain ends by itself on pause or stop. updatePlaybackUi removes
        // and reposts it so only one chain runs.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Radio113732.this.audioService != null) {
                    if (Radio113732.this.seekBar != null) {
                        final int position = Radio113732.this.audioService.getPosition();
                        // A position of -1 means the service has none. The label then shows 0:00,
                        // and the seek bar receives -1, which ProgressBar clamps to its minimum.
                        if (position != -1) {
                            Radio113732.this.seekBar.setProgress(position);
                            Radio113732.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio113732.this.seekBar.setProgress(position);
                            Radio113732.this.setCurrentTimeText("0:00");
                        }
                        if (Radio113732.this.audioService.isPlaying()) {
                            // Reposts on whichever view exists. When there is no seek bar the time
                            // label carries the chain, which is the view updatePlaybackUi removes
                            // callbacks from.
                            Radio113732.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                    else {
                        final int position = Radio113732.this.audioService.getPosition();
                        if (position != -1) {
                            Radio113732.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio113732.this.setCurrentTimeText("0:00");
                        }
                        if (Radio113732.this.audioService.isPlaying()) {
                            Radio113732.this.currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds "title (artist, album, year) url", leaving out missing parts, then wraps the result
     * in the listening_to string. For example, title "Song", artist "Band", no album, year "1999"
     * and no url give "Song (Band, 1999)". The url is added only when hasUrl() is true. With no
     * title, the uri alone is used. An empty result is returned unwrapped.
     */
    private String buildListeningText(final AudioItem ai) {
        String status = "";
        if (ai != null) {
            final String t = ai.title;
            if (t != null && t.length() > 0) {
                status = t;
                final String ar = ai.artist;
                final String al = ai.album;
                String yr = ai.year;
                final boolean artist = ar != null && ar.length() > 0;
                final boolean album = al != null && al.length() > 0;
                final boolean year = yr != null && yr.length() > 0;
                // Commas go only between parts that are present. For example, album "Live" alone
                // gives "Song (Live)", and artist, album and year give "Song (Band, Live, 1999)".
                if (artist || album || year) {
                    status += " (";
                    if (artist) {
                        status += ar;
                        if (album) {
                            status += ", ";
                            status += al;
                        }
                        if (year) {
                            status += ", ";
                            status += yr;
                        }
                    }
                    else if (album) {
                        status += al;
                        if (year) {
                            status += ", ";
                            status += yr;
                        }
                    }
                    else if (year) {
                        status += yr;
                    }
                    status += ")";
                }
                if (ai.hasUrl()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += ai.uri;
                }
            }
            else {
                final String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    status = ai.uri;
                }
            }
        }
        // getString substitutes the built text into the listening_to format. The empty case is
        // returned as is, so callers can test for length 0 and choose the station name instead.
        return (status.length() > 0) ? this.getString(R.string.listening_to, new Object[] { status }) : status;
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed to requestPermissions. The granted
        // branch maps them to the setRingtoneFromItem types 1, 2 and 4.
        // An empty array from an interrupted request counts as denied.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, granted or not and including unrelated
        // request codes, so an old request cannot be replayed later.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Used on API 23 and above when the app may not yet modify system settings. It records the
     * request, asks the user, and on OK opens the system write-settings screen for this package.
     * onActivityResult then resumes the request through request code 50.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // This is the action string of Settings.ACTION_MANAGE_WRITE_SETTINGS. The
                        // package uri opens the screen for this app directly rather than the app
                        // list.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        Radio113732.this.startActivityForResult(intent, 50);
                        break;
                    }
                    // Any button other than positive, and the negative button, both drop the
                    // pending request. Case order inside a switch does not change matching.
                    default: {
                        Radio113732.this.pendingRingtoneType = -1;
                        Radio113732.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio113732.this.pendingRingtoneType = -1;
                        Radio113732.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Radio113732.this.pendingRingtoneType = -1;
                Radio113732.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Second permission stage. Writing the ringtone file needs external storage permission. When
     * it is missing the request is parked in the pending fields and resumed by
     * onRequestPermissionsResult. When it is held, the menu type is mapped and applied at once.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // ContextPermissions checks the permission on this context. Anything other than
        // PERMISSION_GRANTED, including an earlier denial, goes through the request path.
        if (ContextPermissions.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier denial. The app's own dialog comes
            // first, and only OK leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending menu type, 1 to 3, doubles as the request code,
                                // which is how onRequestPermissionsResult knows which sound type
                                // to set once it is granted.
                                ActivityCompat.requestPermissions(Radio113732.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio113732.this.pendingRingtoneType);
                                break;
                            }
                            default: {
                                Radio113732.this.pendingRingtoneType = -1;
                                Radio113732.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio113732.this.pendingRingtoneType = -1;
                                Radio113732.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio113732.this.pendingRingtoneType = -1;
                        Radio113732.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            return;
        }
        // Maps menu types to the types setRingtoneFromItem and getRingtoneTypeName accept. For
        // example, menu group 3 (alarm) becomes type 4. Any other type falls through without
        // action, and the pending fields are still cleared.
        switch (ringtoneType) {
            case 1: {
                this.setRingtoneFromItem(trackIndex, 1);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(trackIndex, 2);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(trackIndex, 4);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and the listener tells them apart by the which
        // argument. Dismissing without a button goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object after onServiceConnected adopted it. It then saves the mode under PLAYLIST_MODE,
     * which getPlaylistMode reads before anything else. commit writes synchronously, so the next
     * read sees the new value.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist bp = null;
        if (this.audioService != null) {
            bp = this.audioService.getPlaylist();
        }
        if (bp != null) {
            bp.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so renaming a ShuffleMode constant would make valueOf in
                // getPlaylistMode throw on the old saved value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * The service is updated through its own setter and the local playlist through its field. The
     * mode is saved by enum name under REPEAT_MODE. A null or empty message skips the toast, which
     * is how the options menu path changes modes silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * One Toast is created lazily and reused, and each call only replaces its text. Null or empty
     * text shows nothing.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }
    
    /**
     * A value of -1 asks for a color derived from the toolbar theme's contrast color. If the theme
     * attribute is missing, baseColor keeps its previous value. Any other value is used as is. The
     * tint is derived from the new base color and stored, and the base color is applied to the
     * control icons and the two text labels.
     */
    private void applyToolbarColor(int appliedColor) {
        if (appliedColor == -1) {
            int attrId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                final Context themedContext = DisplayUtils.createThemedContext(this, attrId);
                appliedColor = DisplayUtils.getContrastColor(themedContext);
                this.baseColor = appliedColor;
            }
        }
        else {
            this.baseColor = appliedColor;
        }
        int tintColorToUse = this.baseColor;
        final int tintAttrId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tintAttrId != 0) {
            final Context tintContext = DisplayUtils.createThemedContext(this, tintAttrId);
            tintColorToUse = DisplayUtils.getTintColor(tintContext, this.baseColor);
        }
        this.tintColor = tintColorToUse;
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the base color.
            playImage.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.baseColor);
        }
        final TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.baseColor);
        }
        final ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Validates and then hands the job to SetRingtoneService. Each failed check shows a long toast
     * and returns: storage not mounted, no playlist, invalid index, live stream, or ringtone on a
     * device without telephony. ringtoneType must be 1, 2 or 4, because getRingtoneTypeName throws
     * on other values when building the storage and live stream messages.
     */
    private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex guards getItem, so an index from an outdated menu gives the
        // could-not-get-item toast rather than an exception.
        final AudioItem ai = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
        if (ai == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (ai.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        // Type 1 is the phone ringtone. Notification and alarm sounds are still allowed without
        // telephony.
        if (!this.hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent i = new Intent(this, SetRingtoneService.class);
        // The folder goes with the item, so the service can locate files that belong to the
        // playlist folder.
        i.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", ai);
        i.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        i.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(i);
    }
    
    /**
     * Gives the localized name used in error messages. Only 1, 2 and 4 are accepted, and anything
     * else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }
    
    private SharedPreferences getPlayerPreferences() {
        // Mode 0 is MODE_PRIVATE. This file holds the saved shuffle and repeat modes, separately
        // from the per-activity preferences used for the list position.
        return this.getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
    }
    
    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Asks the playlist manager to save the current playlist to the JSON file. The intent carries
     * only the file name, and the playlist itself goes through the static setCurrentPlaylist, so
     * it must be set before startService.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.CaldeTec.Hits.Radio113732.PlaylistManager.action.SAVE", null, this, Radio113732_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113732_playlist.json");
        Radio113732_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. A
     * value of 0 forces a fresh expansion. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.CaldeTec.Hits.Radio113732.PlaylistManager.action.LOAD", null, this, Radio113732_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113732_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The empty expander
     * playlist set here carries the name, saved shuffle mode, repeat OFF and this class name as
     * id. SAVE_AFTER_EXPANDING has the manager write the JSON file, and the refresh spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        // Uses the application context, so the manager's work is not tied to this activity
        // instance.
        final Intent intent = new Intent("com.CaldeTec.Hits.Radio113732.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio113732_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio113732/radio_playlist_24";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio113732_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113732_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113732_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113732_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113732_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113732_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }
    
    private void restoreListPosition() {
        // getPreferences(0) is the activity's private preference file, written by
        // saveListPosition. With no saved index the list scrolls to position 0.
        final SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }
    
    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as ours. Every
        // UI update driven by the service is gated on this, so broadcasts about another screen's
        // playback are ignored.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Resolves the shuffle mode in this order: the saved preference, then the activity's playlist,
     * then the service, then SEQUENTIAL. For example, with no saved value and no playlist yet, a
     * bound service in SHUFFLE gives SHUFFLE. A saved name that is not a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = this.getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible and the call returns -1.
     * It also saves the playlist's player state and current index. Nothing is written before the
     * layout manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the list keeps
     * its scroll state. It restores the saved position and then applies any pending auto-play
     * under the same rules as onServiceConnected, because either may be the first to have both a
     * playlist and the service.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed as context, click listener and context menu listener, and the
            // row layout is specific to this screen.
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio113732);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter track = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (track != null) {
                track.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }
    
    /**
     * Starts playback at index. The service first receives this playlist, so the play action plays
     * from the list the user sees. If the service is not bound yet, the same intent is used to
     * bind, and the UI catches up in onServiceConnected.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Reads the item through the adapter, so recyclerView must already be set, which onCreate
        // does. With no adapter or no item nothing is started.
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the view again and set
            // the now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }
    
    /**
     * Syncs the controls with the service, but only while the service is on this playlist. While
     * playing, the progress updater is removed and reposted so exactly one one-second chain runs.
     * Without a track the time resets to 0:00.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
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
     * If the refresh menu item exists, its action view animates now. Otherwise refreshSpinning
     * records the request, and onCreateOptionsMenu starts the spin when the item is created.
     */
    private void startRefreshSpinner() {
        boolean needStart = true;
        if (this.refreshMenuItem != null) {
            ActionViewAnimator.start(this.refreshMenuItem);
            needStart = false;
        }
        this.refreshSpinning = needStart;
    }
    
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            ActionViewAnimator.stop(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }
    
    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }
    
    /**
     * Stops the blink and forces the label visible, since the last tick may have left it
     * INVISIBLE. Nothing happens while the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears it. If the layout has none, only
        // the time text is reset.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    private boolean isCachedFileAvailable(final String path) {
        // A cached file counts as available only when the cache service is bound, the name is
        // non-empty and the path the service maps it to exists on disk.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }
    
    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist bp = this.audioService.getPlaylist();
            if (bp != null) {
                // Runs only when the service already holds a playlist. If the service has none,
                // the new playlist is handed over below without any index or state transfer.
                Playlist.prepare();
                if (!bp.isEqualTo(this.playlist)) {
                    // The service is playing another playlist, so it keeps that one and
                    // setPlaylist is skipped.
                    if (!bp.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index only if it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first by
                    // identity and then by uri. For example, if the service's index is 4 but its
                    // current item is now at position 2 of the reloaded list, the new index
                    // becomes 2.
                    int safeIndex = bp.getCurrentIndex();
                    if (safeIndex == -1 || !AudioItem.areSame(bp.getItem(safeIndex), this.audioService.getCurrentItem())) {
                        final AudioItem ai = this.audioService.getCurrentItem();
                        if (ai != null) {
                            safeIndex = newPlaylist.indexOf(ai);
                            if (safeIndex == -1) {
                                safeIndex = newPlaylist.indexOfUri(ai.uri);
                            }
                        }
                        else {
                            safeIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is not applied, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(safeIndex)) {
                        newPlaylist.setCurrentIndex(safeIndex);
                    }
                }
                // Copies the service's player state onto the new playlist, so the list shows
                // playing, paused or stopped correctly even when the index work was skipped.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // The service's player type is set to 3 here, as on every other path in this activity
            // that hands the service a playlist.
            this.audioService.playerType = 3;
        }
    }
    
    private void setTrackTitle(final String title) {
        // statusText keeps the last title. It is saved across recreation and compared against
        // no_track by the receiver.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    private void setCurrentTimeText(final String title) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(title);
        }
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so playback of another playlist leaves the play button showing.
     * GONE removes the hidden button from the layout.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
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
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
    
    private boolean isNewBadHtml(final String uri) {
        // True when the uri is non-null and is not the stream that last returned empty info. A
        // false result makes onPrepareDialog show the dialog without querying that stream again.
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Fills the info dialog fields for a live stream. With real stream info, the title becomes the
     * item title, a blank line and the stream's current title, and the status text lists online
     * state, listeners, peak, maximum and bitrate. Artist, album and year are emptied so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfoFromStream(final AudioItem item, final StreamInfo si) {
        String shoutcast;
        if (si != null && si != StreamInfo.empty()) {
            final String nl = System.getProperty("line.separator");
            // For example, item title "Hits" and stream title "Song" give "Hits", an empty line,
            // then "Song". An empty stream title leaves just "Hits".
            this.trackInfoTitle = (si.getTitle().length() > 0) ? (item.title + nl + nl + si.getTitle()) : item.title;
            // A non-zero status is shown as online and zero as offline.
            final String status = this.getString((si.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            final String currentListeners = this.getString(R.string.metadata_current_listeners, new Object[] { si.currentListeners, si.uniqueListeners });
            final String peakListeners = this.getString(R.string.metadata_peak_listeners, new Object[] { si.peakListeners });
            final String maxListeners = this.getString(R.string.metadata_max_listeners, new Object[] { si.maxListeners });
            final String bitRate = this.getString(R.string.metadata_bitrate, new Object[] { si.bitrate });
            shoutcast = status + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + bitRate;
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    /**
     * Clears the task state at once, and then on the main thread swaps progress dialog 3 for info
     * dialog 2. The scroll offset is reset, so a new track's info opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo si) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Radio113732.this.removeDialog(3);
                Radio113732.this.setTrackInfoFromStream(item, si);
                Radio113732.this.trackInfoScrollY = 0;
                Radio113732.this.showingTrackInfo = true;
                Radio113732.this.showDialog(2);
                Radio113732.this.isNewBadHtml(item.uri);
            }
        });
    }
    
    @Override
    public final void onTrackClick(final int itemIndex) {
        // A negative index from the adapter is ignored.
        if (itemIndex < 0) {
            return;
        }
        this.playTrack(itemIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the long-press menu for one row. The group id selects the action and the item id
     * carries the track index, which onContextItemSelected reads back. Track info needs a loaded
     * item, the ringtone entry also needs telephony, and each other entry is gated by its allow
     * flag.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int itemIndex) {
        if (this.playlist == null || !this.playlist.isValidIndex(itemIndex)) {
            return;
        }
        final AudioItem ci = this.playlist.getItem(itemIndex);
        if (ci != null) {
            menu.setHeaderTitle(ci.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.allowRingtone && this.hasTelephony()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.allowNotificationSound) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarmSound) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }
    
    private boolean canWriteSettings() {
        // Below API 23 apps need no special permission to change system settings. From 23 on,
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE blocks the
        // ringtone option.
        final TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED. Shared or read-only storage does not pass.
        return "mounted".equals(state);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The user's choice is read
        // from canWriteSettings rather than from resultCode, since that screen does not report it.
        // The request is replayed through setRingtoneWithPermission, which still checks storage
        // permission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands the service this playlist and plays its current index, or 0 when there is no
        // playlist. The player type also travels as an extra.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final int i = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", i);
                intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local selection moves and the list redraws, and nothing starts
            // playing.
            if (this.isPlayingThisPlaylist()) {
                final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null) {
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
                final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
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
            // Toggles based on the saved mode from getPlaylistMode, not on the playlist field, so
            // the toggle agrees with what the preference holds.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or null mode
            // counts as OFF, so the first tap turns on repeat of the current song.
            final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
    
    /**
     * Sets up controls and the list, restores the dialog and refresh state, reads the auto-play
     * extras, and then obtains the playlist. If the manager is already loading or expanding, the
     * activity waits for its broadcast. An expandable playlist is loaded from the saved file.
     * Anything else is built from resources at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcaster.getInstance(this);
        this.setToolbarTitle(R.string.Radio113732_activity_title);
        // The controls live in a ViewStub. Inflating radio_controls into it must happen before the
        // play, pause and stop lookups below.
        final ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids defined in radio_controls instead of giving the
            // inflated root a new one.
            controls.setInflatedId(View.NO_ID);
            final View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNameHelper.getStationId(this);
        }
        // True when the previous instance had the info dialog open or was fetching info. It forces
        // the playlist load below to skip the saved copy.
        boolean wasExpandAction = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasExpandAction = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                wasExpandAction = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extras are read only on first creation, so rotating the screen does not start
            // the track again.
            this.autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);
        // The manager is already working, possibly for an earlier instance, so no new request is
        // sent. After a restore the saved flags are kept, and a running expansion shows the
        // spinner.
        if (Radio113732_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113732_track_types, R.array.Radio113732_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio113732_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113732_track_types, R.array.Radio113732_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. A saved playlist older than that is not reused, and a
                // value of 0 rejects any saved copy.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || wasExpandAction) {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio113732/radio_playlist_24";
                final Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this, R.array.Radio113732_track_files, R.array.Radio113732_track_titles, R.array.Radio113732_track_descriptions, R.array.Radio113732_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = this.getClass().getName();
                // Built synchronously, so the list appears at once. This path sends no manager
                // broadcast, and refreshPlaylistView handles auto-play if the service is already
                // bound.
                this.playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        }
        // The hardware volume keys control music volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        final WindowManager wm = (WindowManager)this.getSystemService("window");
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Display.getRotation returns a Surface.ROTATION_* constant.
            this.rotation = display.getRotation();
        }
        // The theme-derived color applies first. onToolbarSwatchReady may replace it later with a
        // swatch color.
        this.applyToolbarColor(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                final ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the pending item, so
                // a late result does not open the info dialog.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface senderDlg) {
                        if (Radio113732.this.trackInfoTask != null) {
                            Radio113732.this.trackInfoTask.cancel(true);
                            Radio113732.this.trackInfoTask = null;
                            Radio113732.this.pendingTrackInfoItem = null;
                            Radio113732.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                final LayoutInflater vi = LayoutInflater.from(this);
                // Kept in a field, because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                this.trackInfoView = vi.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a restore does not reopen
                        // a dialog the user closed.
                        Radio113732.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio113732.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an action with its icon, or removed when sharing is off.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                final int iconId = R.drawable.ic_share_black_24dp;
                item.setIcon(iconId);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Saving the reference lets
        // startRefreshSpinner animate it, and a spin requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu. A value of -1 marks an
        // item that is not tied to a track, and the base class handles it.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info only records the item and shows progress dialog 3. The fetch starts in
        // onPrepareDialog, which also covers the dialog being shown again after recreation.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem ci = this.playlist.getItem(itemIndex);
                if (ci != null) {
                    this.pendingTrackInfoItem = ci;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Resets a track's saved position to 0. For the current track of this playlist,
            // playback is also reset in the service. For any other track only the cache position
            // changes, which needs the cache service. The list redraws only when something
            // changed.
            case 18: {
                Boolean resetListView = false;
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemIndex), 0);
                        }
                        resetListView = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemIndex), 0);
                        resetListView = true;
                    }
                    if (resetListView) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 15:
            case 14: {
                this.playTrack(itemIndex);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Stop and pause act only when the row is the current track of the playlist the
            // service is on. A long press on another row does nothing.
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            // Downloads a track and then plays it. The play intent is wrapped in a PendingIntent
            // that the cache service fires when the download ends. It carries the track index,
            // playlist id, manager prefix, title and a second PendingIntent that reloads the saved
            // playlist.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents with the same code and an equal intent are reused by the
                        // system, so a fresh code keeps one download's extras from overwriting
                        // another's.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String customTitle = audioItem.title;
                        final Intent playPendingIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                        playPendingIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", itemIndex);
                        playPendingIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playPendingIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playPendingIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113732_PlaylistManager.getPrefsKeyPrefix());
                        if (customTitle != null && !customTitle.isEmpty()) {
                            playPendingIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", customTitle);
                        }
                        final Intent loadIntent = Radio113732_PlaylistManager.createLoadIntent(this, "Radio113732_playlist.json");
                        final int loadRequestCode = IdGenerator.next();
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playPendingIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent playPending = PendingIntent.getService(this, requestCode, playPendingIntent, 0);
                        if (playPending != null) {
                            // Calls the bound cache service directly, and otherwise sends the same
                            // request as a DOWNLOAD intent with autoplay set.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPending);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", playPending);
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
            // Deletes the cached copy by uri, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Downloads without playing, for downloadable, non-live items only. Cancel needs the
            // bound service and has no intent fallback.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Shares text for the long-pressed item. When the item gives no text, the station name
            // fills the listening_to format. With sharing off nothing happens, and the item is
            // still reported as handled.
            case 4: {
                if (this.allowShare && this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(itemIndex);
                    if (ai != null) {
                        String listeningTo = this.buildListeningText(ai);
                        if (listeningTo.length() == 0) {
                            listeningTo = this.getString(R.string.listening_to, new Object[] { StationNameHelper.getStationName(this, this.stationId) });
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", listeningTo);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else if (this.allowShare) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            // Each ringtone type first checks its allow flag, then whether system settings can be
            // written. If they can, it goes straight to the storage permission stage. Otherwise
            // the write-settings screen is requested first.
            case 3: {
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            }
            case 1: {
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled stays false for the shuffle items and for unknown ids, so
        // super.onOptionsItemSelected is still called for them after the mode is set.
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            // The repeat options do nothing without a playlist. Unlike the shuffle options, they
            // set handled.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            }
            // Text comes from the service's now-playing text plus the current item's url, leaving
            // out the no_track placeholder. Without a service track it comes from the playlist's
            // current item, and finally from the station name.
            case R.id.share: {
                String listeningTo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    final AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += ai.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem ai = this.playlist.getCurrentItem();
                    listeningTo = this.buildListeningText(ai);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to, new Object[] { StationNameHelper.getStationName(this, this.stationId) });
                }
                final Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            // The list position is saved first, because refreshPlaylistView restores it after the
            // expanded playlist arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info view each time the dialog is shown. A section's heading, divider
        // line and text are set to GONE when the section is empty, so no blank rows remain. A
        // missing title falls back to track_has_no_title.
        if (id == 2) {
            // Does nothing when the dialog is recreated but no info is being shown, or before the
            // view is inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            // This variable first holds the title view and is reused for the album text below.
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (albumText != null) {
                String title = this.trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = this.getString(R.string.track_has_no_title);
                }
                albumText.setText(title);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                    // The saved scroll offset is applied after layout by posting to the
                    // ScrollView, since scrolling before measurement has no effect.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio113732.this.trackInfoScrollY);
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
            return;
        }
        // Starts the fetch behind progress dialog 3. A live stream gets stream info through
        // DownloadController unless its uri is the last one that failed. Other items get tag
        // metadata, from an asset descriptor or from TrackInfoLoader. With no pending item the
        // progress dialog is simply removed.
        if (id == 3) {
            final AudioItem ai = this.pendingTrackInfoItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    // For example, if stream X failed before, lastBadHtml is X, and reopening X's
                    // info shows the dialog at once with empty stream info instead of querying
                    // again.
                    if (this.isNewBadHtml(ai.uri)) {
                        this.pendingTrackInfoItem = ai;
                        final DownloadController streamInfoTask = new DownloadController(new DownloadController.DownloadCallback() {
                            @Override
                            public void onError(String url, int errorCode) {
                            }

                            @Override
                            public void onStreamInfo(final StreamInfo si) {
                                // A null or empty result marks the uri as bad before the dialog
                                // shows, so the next request for the same stream is
                                // short-circuited.
                                if (si == null || si == StreamInfo.empty()) {
                                    Radio113732.this.lastBadHtml = ai.uri;
                                }
                                Radio113732.this.showTrackInfo(ai, si);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { ai.uri });
                        return;
                    }
                    this.showTrackInfo(ai, StreamInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = ai;
                final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result is handled like empty tags: the title falls back to the
                        // item's title, and album, artist and year stay null so their sections
                        // hide.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        Radio113732.this.trackInfoTask = null;
                        Radio113732.this.pendingTrackInfoItem = null;
                        Radio113732.this.trackInfoTitle = (title != null && title.length() > 0) ? title : ai.title;
                        Radio113732.this.trackInfoAlbum = album;
                        Radio113732.this.trackInfoArtist = artist;
                        Radio113732.this.trackInfoYear = year;
                        Radio113732.this.trackInfoShoutcast = "";
                        Radio113732.this.trackInfoDescription = ai.description;
                        // The fields are set directly, but the dialog swap is posted to the
                        // handler so it runs on the main thread.
                        if (Radio113732.this.handler != null) {
                            Radio113732.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio113732.this.removeDialog(3);
                                    Radio113732.this.trackInfoScrollY = 0;
                                    Radio113732.this.showingTrackInfo = true;
                                    Radio113732.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (ai.isAsset()) {
                    final AssetDescriptorTask assetTask = new AssetDescriptorTask(trackInfoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                        String assetPath = ai.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd fails with IOException for a missing asset and also for a
                        // compressed one. The catch clears the fetch state and removes the
                        // progress dialog with an error toast.
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Radio113732.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    Radio113732.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                final TrackInfoLoader loader = new TrackInfoLoader(trackInfoListener);
                this.trackInfoTask = loader;
                loader.execute(new String[] { ai.uri });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio113732.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onToolbarSwatchReady(final int darkbackColor, final int lightbackColor) {
        if (darkbackColor != -1) {
            this.toolbarColor = darkbackColor;
            final LinearLayout videoLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (videoLayout != null) {
                videoLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(lightbackColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and current track each time the screen leaves the foreground, so
        // restoreListPosition finds it after a refresh or a restart.
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    /**
     * When an expandable screen comes back, the stored manager status decides what to do. EXPANDED
     * re-runs the expansion, SAVED reloads the file with the 24-hour age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Radio113732_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being carried across a configuration change. onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference each time the screen starts.
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested prevents a second bind while one is pending. Both flags are reset
        // in onStop after unbinding. BIND_AUTO_CREATE creates the service if
        // needed.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so a start-stop cycle never registers one twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistReceiver, filter);
            }
        }
        // Refreshes the controls in case the service is already bound. If not, onServiceConnected
        // does it.
        this.updatePlaybackUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding, which would write the file itself.
        if (this.playlistExpandable && !Radio113732_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending. Unbinding a pending connection also
        // cancels it, so both flags can safely be reset.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio113732_activity_title);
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
    protected boolean isParentReachable() {
        // Asks the shared checker with this activity and the key "material".
        return Radio113732.parentReachability.isReachable(this, "material");
    }
    
    static {
        Radio113732.verbose = true;
        Radio113732.parentReachability = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Applies the audio service's local broadcasts to the controls. Every action is ignored unless
     * the service is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio113732.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                final String stateValue = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                // The state extra must be an AudioService.State name; a missing or unknown value makes
                // valueOf throw.
                final AudioService.State state = AudioService.State.valueOf(stateValue);
                switch (state) {
                    default: {
                        break;
                    }
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets progress to zero before the track starts.
                    case Preparing: {
                        if (Radio113732.this.audioService != null) {
                            Radio113732.this.setTrackTitle(Radio113732.this.audioService.getNowPlayingText());
                        }
                        Radio113732.this.updatePlayPauseButtons(true);
                        Radio113732.this.stopBlinking();
                        if (Radio113732.this.seekBar != null) {
                            Radio113732.this.seekBar.setProgress(0);
                        }
                        Radio113732.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio113732.this.updatePlaybackUi();
                        Radio113732.this.updatePlayPauseButtons(true);
                        Radio113732.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused: {
                        Radio113732.this.updatePlayPauseButtons(false);
                        Radio113732.this.startBlinking();
                        break;
                    }
                    case Stopped: {
                        Radio113732.this.resetProgress();
                        Radio113732.this.updatePlayPauseButtons(false);
                        Radio113732.this.stopBlinking();
                        // Stopped clears a real title but leaves the no_track placeholder, so the
                        // title area does not flicker between the two.
                        if (Radio113732.this.statusText != null && !Radio113732.this.statusText.equals(Radio113732.this.getString(R.string.no_track))) {
                            Radio113732.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                }
                // The list redraws after every state change, so row indicators follow the service.
                final RecyclerView.Adapter adapter = Radio113732.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio113732.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int pos = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    Radio113732.this.seekBar.setProgress(pos);
                    Radio113732.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    final int pos = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    Radio113732.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text that arrives while the service
                // is stopped and a real title is shown is blanked, matching the Stopped case.
                if (npText == null || npText.length() == 0) {
                    npText = Radio113732.this.getString(R.string.no_track);
                }
                else if (Radio113732.this.audioService != null && Radio113732.this.audioService.getState() == AudioService.State.Stopped && Radio113732.this.statusText != null && !Radio113732.this.statusText.equals(Radio113732.this.getString(R.string.no_track))) {
                    npText = "";
                }
                Radio113732.this.setTrackTitle(npText);
            }
            else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title. A null message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio113732.this.setTrackTitle(errorMessage);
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist becomes the activity's
     * playlist with repeat OFF and the saved shuffle mode. It is synced to the service and the
     * list redraws.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean playAfterRefresh = true;
            if ("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets this playlist only when it has none or already holds the same
                // playlist. For example, when the service is playing another screen's playlist,
                // playAfterRefresh is false and that playback is left alone. A true value implies
                // audioService is non-null.
                if (Radio113732.this.audioService == null || (Radio113732.this.audioService.getPlaylist() != null && !Radio113732.this.audioService.getPlaylist().isSamePlaylist(Radio113732.this.playlist))) {
                    playAfterRefresh = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio113732.this.getPlaylistMode();
                final Playlist loaded = Radio113732_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio113732.this.playlist = loaded;
                    Radio113732.this.playlist.repeatMode = repeatMode;
                    Radio113732.this.playlist.shuffleMode = shuffleMode;
                    Radio113732.this.syncServicePlaylist(Radio113732.this.playlist);
                    Radio113732.this.refreshPlaylistView();
                    // A loaded playlist is written back at once, since it was just given this
                    // screen's repeat and shuffle modes.
                    Radio113732.this.savePlaylistFile();
                    if (playAfterRefresh) {
                        Radio113732.this.audioService.setPlaylist(Radio113732.this.playlist);
                        Radio113732.this.audioService.playerType = 3;
                    }
                    Radio113732.this.updatePlaybackUi();
                    if (Radio113732.this.audioService != null && Radio113732.this.isPlayingThisPlaylist() && Radio113732.this.audioService.getState() == AudioService.State.Paused) {
                        Radio113732.this.startBlinking();
                    }
                }
            }
            else if ("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources. The spinner
                // starts and PLAYLIST_EXPANDED ends it.
                Radio113732.this.expandPlaylist();
            }
            else if ("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio113732.this.audioService == null || (Radio113732.this.audioService.getPlaylist() != null && !Radio113732.this.audioService.getPlaylist().isSamePlaylist(Radio113732.this.playlist))) {
                    playAfterRefresh = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio113732.this.getPlaylistMode();
                final Playlist expanded = Radio113732_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio113732.this.playlist = expanded;
                    Radio113732.this.playlist.repeatMode = repeatMode;
                    Radio113732.this.playlist.shuffleMode = shuffleMode;
                    Radio113732.this.syncServicePlaylist(Radio113732.this.playlist);
                    Radio113732.this.refreshPlaylistView();
                    if (playAfterRefresh) {
                        Radio113732.this.audioService.setPlaylist(Radio113732.this.playlist);
                        Radio113732.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist came back. The expander already
                // saved the file, so no savePlaylistFile call is needed here.
                Radio113732.this.stopRefreshSpinner();
            }
            else if ("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.CaldeTec.Hits.Radio113732.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String sv = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (sv != null) {
                    // The status extra must be a PlaylistStatus name, because valueOf throws on
                    // anything else. Only a failed expansion needs handling, which means stopping
                    // the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(sv);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio113732.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    // Reconciles the cache service's per-item state with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are reconciled. The task reads its fields
         * directly from the background thread.
         */
        Radio113732 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean needsRefresh = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean enabled = CachePreferences.isCacheEnabled();
                final boolean downloadAware = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used as the
                    // current item, so only items that match it get the current-track treatment
                    // below.
                    final AudioItem ci = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int count = this.activity.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem ai = this.activity.playlist.getItem(i);
                        if (ai != null) {
                            final String uri = ai.uri;
                            final boolean trackIsCurrent = ai.isSameAs(ci);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem citem = this.activity.audioCacheService.getCacheItem(uri);
                                if (citem.pinned) {
                                    final boolean available = enabled && this.activity.isCachedFileAvailable(citem.fileName);
                                    if (!available) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (citem.status == CacheItem.Status.DOWNLOADED) {
                                    final boolean available = enabled && this.activity.isCachedFileAvailable(citem.fileName);
                                    if (available) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                final CacheItem.Status status = citem.status;
                                // With auto-download on, queued downloadable non-live items are
                                // started. A PLAYING or STREAMING record that is no longer the
                                // service's current track is set to STOPPED.
                                if (downloadAware && status == CacheItem.Status.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(ai.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !trackIsCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (samePlaylist && trackIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    needsRefresh = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run, since no playback state
                    // is available to copy.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem ai = this.activity.playlist.getItem(i);
                        if (ai != null) {
                            final String uri = ai.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem citem = this.activity.audioCacheService.getCacheItem(uri);
                                if (citem.pinned) {
                                    final boolean available = enabled && this.activity.isCachedFileAvailable(citem.fileName);
                                    if (available) {
                                        // A pinned item whose file is present needs no change, so
                                        // the loop skips it.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    needsRefresh = true;
                                }
                                else if (citem.status == CacheItem.Status.DOWNLOADED) {
                                    final boolean available = enabled && this.activity.isCachedFileAvailable(citem.fileName);
                                    if (available) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return needsRefresh;
        }
        
        @Override
        protected final void onPostExecute(final Object resultObj) {
            // Runs on the main thread. The Boolean from doInBackground is unboxed, and a redraw
            // happens only if a record changed and the task was not cancelled.
            final Boolean result = (Boolean)resultObj;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
}
