/*
 * Shows a radio playlist with play, pause and stop controls and drives playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or requested from
 * Radio113723_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which installs it,
 * aligns it with the service and refreshes the adapter. Clicks send action intents to the service,
 * and AudioServiceReceiver turns its broadcasts into title, time, seek bar and button updates
 * while the service plays this same playlist. Row context menus show track info (progress dialog
 * 3, then info dialog 2), set sounds behind permission prompts, share, or manage the cache.
 * onStart binds and registers receivers; onStop undoes both.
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
import android.widget.AdapterView;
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
import unnamed.PlaylistAdapter;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.DownloadController;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * Item list activity
 */
public class Radio113723 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Its onReceive has an empty body, so any broadcast delivered to an instance of this receiver
     * leaves the activity unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
    *  Audio Service
    */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns the service's local broadcasts into UI changes. STATE_CHANGED moves buttons,
         * blinking and time; POSITION_CHANGED moves the seek bar and time;
         * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text; TRACK_CHANGED is matched but
         * changes nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Returns early when no service is bound yet, when no playlist is shown, or when the
            // service plays a different playlist, so playback started from another screen never
            // changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                int playerType = intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a State, and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.State.valueOf(stateString)) {
                    // A track is being prepared: the title comes from the service, the pause
                    // button shows, blinking stops and the time and seek bar go back to zero
                    // before any position arrives.
                    case Preparing:
                        // New Track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blinker may have left the time text invisible in mid-blink, so it is
                        // made visible again after the blinker is stopped.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi reposts positionUpdater one second ahead, which keeps the
                    // time ticking while the service reports isPlaying.
                    case Playing:
                        // Start position updater
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinker, which flashes the
                    // current time text until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Reset position
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so it is looked up again here before
                            // the position is reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText is the last text passed to setTrackTitle. The title is
                        // blanked on stop unless it already shows the no_track message, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");    // Do not clear current track if no track message
                        }
                        break;
                }
                // Every state change redraws all rows so per-row indicators follow the new player
                // state. recyclerView is set in onCreate and is dereferenced here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing and is formatted by TimeFormatter;
                // without a seek bar only the time text changes.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
                // Service has moved to a new track
            } else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set Track Info Text
                String nowPlayingText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. With the service stopped and a real
                // title on screen, the new text is replaced by an empty string; for example, a
                // stopped service sending "Song B" while "Song A" is shown leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is; a present one replaces it.
                String errorMsg = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
    /**
     * These six strings are what the info dialog (id 2) shows. showTrackInfo and the fallback
     * runnables in onPrepareDialog fill them, onPrepareDialog reads them, and they survive
     * recreation through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null while the progress dialog (id 3) is pending;
     * it is saved under "GettingTrackInfo" so a recreated activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The background lookup started by onPrepareDialog for dialog 3. Cancelling that dialog or
     * destroying the activity calls cancel(true) on it and clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri equal to this value skips the network lookup in onPrepareDialog and shows the
     * dialog with StreamInfo.empty(). Restored from saved state under "LastBad7Html"; volatile so
     * a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager can expand. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only on a fresh launch that did not come from a notification. onServiceConnected or
     * refreshPlaylistAdapter, whichever first sees both a playlist and a service, consumes it so
     * track 0 plays at most once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu runs with refreshNeeded true; startRefreshAnimation and
     * stopRefreshAnimation act on it only when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to animate the refresh item made before the menu existed;
     * onCreateOptionsMenu replays it. Kept across recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether the refresh menu item is kept; it becomes true when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel; onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean trackInfoShowing;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it, and onServiceConnected
     * may swap it for the service's own instance of the same playlist so index and state are
     * shared.
     */
    private Playlist playlist;
    private CacheCallback cacheLoadTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * These view references are looked up lazily by the methods that use them; onStop clears
     * seekBar and trackTitleView so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before onStart.
     */
    private LocalBroadcaster localBroadcastManager;
    private static boolean enabled = true;
    /**
     * Handles binding to AudioService: connecting stores the service, refreshes controls, restarts
     * blinking for a paused player and hands over or adopts the playlist, then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service that is read with get(); the result
            // may be null, which is why the code below checks audioService before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh buttons and track title
            updatePlaybackUi();

            // Blink if paused
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Both a shown playlist and a service are needed here; if the playlist arrives later,
            // refreshPlaylistAdapter runs the same auto-play logic instead.
            if (playlist != null && audioService != null) {
                // Set current or saved playlist to the one that is currently playing
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist
                // without auto-resume; a service on an unrelated playlist is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Set currently playing playlist to one from this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    // Switch to current playlist
                    if ((playlist.isSamePlaylist(currentPlaylist))) {
                        // The service already plays this playlist, so the activity and adapter
                        // adopt the service's instance; its current index and player state then
                        // show in the list.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A track index from the starting intent wins over plain autoplay of track 0. Either
                // plays only when the service is stopped, or paused on another playlist. Both
                // flags are cleared once used so playback starts only once per launch.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(currentPlaylist));
                // For example, launched with AutoPlayTrack 4 and the service stopped, playTrack(4)
                // runs; if the service is playing, nothing plays. In both cases autoPlayTrackIndex
                // becomes -1 and autoPlayOnStart false.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * On connect, stores the cache service, selects the shared "audio_cache.dat" cache and loads
     * this activity's own cache file; on disconnect, clears the bound flag and cacheLoadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio113723_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Both receivers are non-null only between onStart, which creates and registers them, and
     * onStop, which unregisters and clears them.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Helper that builds the shared "now playing" text (with stream info)
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year) uri" leaving out each empty part, or the uri alone
        // when the title is empty, and wraps a non-empty result in the listening_to string; a null
        // item or an item with no title and no uri yields "".
        String trackText = "";                 // Gets added to intent if not empty

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Valid Track title - get stream info
                trackText = title;
                String bandName = item.artist;
                String albumName = item.album;
                // The third value in the parentheses is the item's year, held in a variable named
                // genre.
                String genre = item.year;
                boolean hasBand = (bandName != null && bandName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                // Parts inside the parentheses are joined with ", " in the order artist, album,
                // year. For example title "Song", artist "Band", no album, year "1999" gives "Song
                // (Band, 1999)"; with no artist, album or year the parentheses are left out.
                if (hasBand || hasAlbum || hasGenre) {
                    trackText += " (";
                    if (hasBand) {
                        trackText += bandName;
                        if (hasAlbum) {
                            trackText += ", " + albumName;
                            if (hasGenre) {
                                trackText += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                trackText += ", " + genre;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            trackText += albumName;
                            if (hasGenre) {
                                trackText += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                trackText += genre;
                            }
                        }
                    }
                    trackText += ")";
                }
                // The uri is added after a space only when the item reports hasUrl, so "Song
                // (Band, 1999)" becomes "Song (Band, 1999)" followed by a space and the uri.
                if (item.hasUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    // Add the URL to the shared text
                    trackText += item.uri;
                }
            } else {
                // No track title
                // Just send the URL
                String trackUrl = item.uri;
                // With no title, the uri is shared alone when it is non-empty; otherwise the text
                // stays empty and the caller falls back to the station name.
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // A non-empty track text is wrapped in the listening_to format string; an empty one is
        // returned as is.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Each tick flips the time text between visible and invisible. Paused starts it and Preparing,
     * Playing, Stopped and onStop stop it, each of those except Paused also forcing the text
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Shows the service position on the seek bar and time text, then reposts itself one second
     * later while the service is playing, so the loop ends by itself on pause or stop and onStop
     * removes any pending run.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00" in the time text instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The next run is posted on the seek bar when it exists, otherwise on the time
                    // view; onStop removes callbacks from the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * -1 means not set; onCreate replaces it once with StationNameHelper.getStationId, and sharing
     * passes it to getStationName for the fallback text.
     */
    private int themeColor = -1;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 in either field means no pending request. Both are set before any prompt so the
     * asynchronous permission and settings results know which sound type (1 ringtone, 2
     * notification, 3 alarm) and row to finish, and are reset to -1 once handled or refused.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * These three default to false, so the matching context menu entries appear and their actions
     * run only when the flags are set.
     */
    private boolean alarmSoundEnabled;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    /**
     * Share defaults to true, both for the context menu entry and for keeping the share action in
     * the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private PlayerType playerMode = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * One toast is created on first use and reused, so a new message replaces the shown text
     * instead of queuing another toast.
     */
    private Toast toast;
    private boolean textBlinkVisible;
    /**
     * Handler() binds to the looper of the thread that constructs it, here the main thread, so
     * runnables posted by showTrackInfo and onPrepareDialog touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the last title set through setTrackTitle, even when no title view exists, so it can
     * be saved under "StatusText" and checked against the no_track message.
     */
    private String statusText;
    /**
     * Replaced by applyThemeColors; accentTextColor starts equal to it and is then derived from
     * it.
     */
    private int textColor = -536870913;
    private int accentTextColor = textColor;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int rotation = -1;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved while the dialog shows and reapplied to the
     * description's scroll view after layout.
     */
    int trackInfoScrollY;
    /**
     * True from a bindService call until onStop. onStop unbinds when either this or serviceBound
     * is set, since a requested binding must be released even before it connects.
     */
    private boolean serviceStarting;
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra on a fresh launch only; -1
     * means none. It takes priority over autoPlayOnStart and is cleared after one use.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113723_activity_title);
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
        // The class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static ParentChecker for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ask the user to grant storage permission so ringtones can be saved
     *
     * @param type  Sound type - 1 ringtone, 2 notification sound, 3 alarm sound
     * @param index Audio item index to set as ringtone
     */
    private void startSetSoundWithPermission(final int type, final int index) {
        // Stores type and index first so onRequestPermissionsResult or the rationale dialog can
        // finish or clear the request; if storage permission is already granted the sound is set
        // at once.
        pendingPermissionType = type;
        pendingItemIndex = index;
        int permissionCheck = ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // First time asking permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain reason for requesting write external storage permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the sound type itself (1,
                                        // 2 or 3), which is how onRequestPermissionsResult picks
                                        // the matching RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio113723.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so a later permission result does nothing with it.
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // Maps sound types to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; other values set nothing.
            switch (type) {
                case 1:
                    // Set ringtone
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Set notification sound
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Set alarm sound
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With permission already granted the request is complete, so the pending values are
            // cleared here.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its max age extra; onCreate passes 86,400,000 (24 h) normally and 0 when recreating with
     * track info showing. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent getIntent = new Intent("com.CaldeTec.Hits.Radio113723.PlaylistManager.action.LOAD", null,
                this, Radio113723_PlaylistManager.class);
        getIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113723_playlist.json");
        getIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(getIntent);
    }

    private void showConfirmDialog(String prompt, android.content.DialogInterface.OnClickListener listener,
                                   android.content.DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by the button value; back or an
        // outside touch goes to cancelListener instead.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Receives the result of a stream lookup, with null or StreamInfo.empty() meaning no data, and
     * turns it into dialog 2's fields on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Cancel the getting dialog
        trackInfoTask = null;
        // Cleared first so a later cancel of dialog 3 finds no task, and saved state no longer
        // records a lookup in progress.
        trackInfoItem = null;
        if (handler != null) {
            // All view and dialog work is posted to the handler, so it runs on the main thread
            // whichever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss getting info dialog
                    removeDialog(3);
                    String shoutcastText;
                    // StreamInfo.empty() is compared by identity as a "no data" marker and is
                    // treated like null.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // Set Stream Title to "Track Title" if it exists or just "Track Title"
                        String separator = System.getProperty("line.separator");
                        // With a stream title the dialog title is the item title, two line
                        // separators, then the stream title; for item "Station" and stream title
                        // "Song" it reads "Station", a blank line, "Song".
                        if (streamInfo.getTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator
                                    + streamInfo.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Format Shoutcast info
                        shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += separator;

                        shoutcastText += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcastText += separator;

                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        shoutcastText += separator;

                        shoutcastText += getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);

                        shoutcastText += separator;

                        shoutcastText += getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    // TrackInfoAlbum, TrackInfoYear, TrackInfoShoutcast
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show new info
                    trackInfoShowing = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields above into
                    // the dialog because trackInfoShowing is now true.
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the shown playlist and the service's playlist, which may be the
     * same object, and saves its name under PLAYLIST_MODE where getPlaylistMode reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes the preference synchronously, so a getPlaylistMode call right after sees
        // the new mode.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu items pass null and toggle buttons pass a message, so only the toggles show a
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat mode on the service and the shown playlist and stores its name under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service plays this playlist;
        // otherwise the play button shows. Exactly one of the two is visible whenever both exist.
        final boolean isPlayingNow = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares a URL with the last bad HTML URL
     *
     * @param htmlUrl HTML page URL that was last accessed
     * @return true if the HTML URL is different than the last bad URL
     */
    private boolean isDifferentFromLastHtml(String htmlUrl) {
        // Returns false for a null url; while lastBadHtml is null any non-null url counts as
        // different.
        return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
    }

    /**
     * Ask for permission to write settings, so that the app can modify ringtones and other sounds
     *
     * @param type  Ringtone type to set
     * @param index Audio item index
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Explain reason for requesting write settings permission
        pendingPermissionType = type;
        pendingItemIndex = index;
        // Explains the need, then on OK opens the system screen for changing system settings for
        // this package with request code 50, which onActivityResult uses to resume the pending
        // sound.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri makes the settings screen open on this app's own
                                // entry.
                                permissionIntent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Takes the current track and state from the service playlist if it is the same playlist
    private void applyServicePlaylistState(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service plays an equal playlist only the
        // player state is copied; when it plays another version of the same playlist, its current
        // track is located in newPlaylist first; when it plays an unrelated playlist, nothing is
        // changed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo is compared with the shown playlist, not with newPlaylist, so the
                // index search below runs only when the service's playlist differs from what was
                // shown before this load.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // An unrelated playlist in the service is left alone and newPlaylist is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still holds the service's current item;
                    // otherwise the item is searched in newPlaylist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Try and get same track as current
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // The search tries item equality and then the uri. For example, the
                        // service plays uri U at index 2 but U sits at index 5 in newPlaylist, so
                        // indexOf returns 5; with no match the index stays -1 and is not applied.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that does not exist in newPlaylist is skipped, leaving its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the service's state lets saveListState and the row indicators reflect
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Null or empty messages are dropped before the shared toast is created or shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int toolbarColor) {
        // -1 means no explicit color: the text color becomes the contrast color of the toolbar
        // theme, or stays as it was when the theme attribute is missing (resource id 0).
        if (toolbarColor == -1) {
            int toolbarThemeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                // Use the text color of the toolbar theme
                textColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            // Set color to the specified color
            textColor = toolbarColor;
        }
        // The accent color starts equal to the text color and is replaced by the toolbar theme's
        // tint when that theme exists; only textColor is applied to the views below.
        accentTextColor = textColor;
        int toolbarThemeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentTextColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, toolbarThemeResId), textColor);
        }
        // These local views shadow the fields of the same names, so the cached field references
        // are not changed here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates a set ringtone service intent.
     *
     * @param index Clicked audio item index
     * @param type  Ringtone type - RingtoneManager.TYPE_...
     */
    private void startSetRingtoneService(int index, int type) {
        // Checks run in order: mounted storage, a playlist, a valid index and non-null item, not a
        // live stream, and telephony for ringtones only; the first failure shows a toast and
        // nothing is sent.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused for every sound type, with a message naming the
                    // type.
                    if (item.type.isLiveStream()) {
                        // Live streams cannot be ringtones
                        String typeString = getRingtoneTypeLabel(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Devices without telephony may still set notification and alarm sounds; only
                    // TYPE_RINGTONE is refused.
                    if (!hasTelephony()) {
                        // Can't assign ringtone if not a phone
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }

                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService; its RINGTONE_SET and ERROR broadcasts reach
                    // SetRingtoneReceiver.
                    Intent setToneIntent = new Intent(this, SetRingtoneService.class);
                    setToneIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                    setToneIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setToneIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setToneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String typeString = getRingtoneTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        // The time view is looked up on first use; if the layout has none, the text is silently
        // not shown.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Plays a different track on the service.
     *
     * @param index Index of track to go to and play
     */
    private void playTrack(int index) {
        // The local index changes first, even when no item is found or no service is bound below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Set index of currently selected track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so recyclerView must already have an adapter for
        // anything to play.
        AudioItem selectedAudioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        // Nothing is sent when the adapter gives no item or when no service reference exists yet.
        if (selectedAudioItem != null) {
            if (audioService != null) {
                // Set currently playing playlist to one from this activity
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                // Play from the context of the current activity
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Update track title
                trackTitleView = null;
                // If not yet bound, the same intent is used to bind; onServiceConnected then
                // refreshes the controls instead of the else branch.
                if (!serviceBound) {
                    // Bind to the service
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Service is already bound - refresh UI
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists so it can be saved and compared
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        String typeString = null;
        // Maps a RingtoneManager type to its localized label for error toasts.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than the three RingtoneManager constants throws; callers pass
                // only those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeString;
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event", the lower-cased activity type plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates playlist from tracks defined as string arrays in resources (XML)
     */
    private void requestPlaylistExpand() {
        // Rebuilds the playlist from the resource arrays: the expander's playlist is handed to the
        // manager through setCurrentPlaylist, then an EXPAND intent with the array ids asks it to
        // expand and save the result. The list updates when PLAYLIST_EXPANDED arrives, and that
        // broadcast or ERROR_EXPANDING stops the animation.
        Intent expandIntent = new Intent("com.CaldeTec.Hits.Radio113723.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113723_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio113723/radio_playlist_15";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from getPlaylistMode, so a mode saved by the user survives a refresh;
        // repeat is always reset to OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The same name and class-name id are used by onCreate's resource build, so both paths
        // produce a playlist with the same identity.
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        // The manager reads the playlist from this static slot, so it must be set before the
        // EXPAND intent is sent.
        Radio113723_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113723_track_files);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113723_track_titles);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113723_track_descriptions);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113723_track_types);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113723_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same JSON
        // file that loadPlaylist reads.
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu is not created yet the animation is remembered and started by
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    // Refresh the list with the current playlist
    private void refreshPlaylistAdapter() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both track click and context
        // menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // Set up list adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio113723);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row index saved by saveListState, or row 0 when none was saved.
        restoreListScroll();

        // Runs the same one-shot auto-play as onServiceConnected; whichever of the two first has
        // both a playlist and a service consumes the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Play from an intent
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else {
                // Auto play
                if (autoPlayOnStart) {
                    // Do not auto play if player is running
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // The preferences file named "com.CaldeTec.Hits.AudioActivity" holds PLAYLIST_MODE and
        // REPEAT_MODE in private mode.
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the playlist mode
     *
     * @return Playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        // The saved PLAYLIST_MODE is tried first; valueOf throws IllegalArgumentException if the
        // stored name is not a ShuffleMode.
        String modeName = (preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Without a saved mode it falls back to the shown playlist's mode, then the service's
        // mode, then SEQUENTIAL; for example, no preference, no playlist and no service give
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListScroll() {
        // getPreferences uses a file private to this activity, separate from the player
        // preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state name and current track index are stored next to the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Check if playlist being played back is the same as the playlist displayed
     *
     * @return true If the service is currently playing a track in the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when no service is bound or no playlist is shown; otherwise true when the
        // service's playlist is the same playlist as the shown one.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks whether the current device has permission to write settings - required to set ringtones
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API 23 there is no runtime check and the answer is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = android.provider.Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Checks whether the device has telephony
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Checks whether external storage is mounted
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh animation, or remembers to start it once the refresh menu item exists.
     */
    private void startRefreshAnimation() {
        // Without a menu item the request is only recorded, and onCreateOptionsMenu replays it
        // once the refresh item exists.
        if (refreshMenuItem != null) {
            ActionViewAnimator.start(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a later menu creation does not
        // start a stale animation.
        refreshProgressPending = false;
    }

    private void updatePlaybackUi() {
        if (audioService != null) {
            // Nothing changes while the service plays another playlist or no service is bound.
            if (isPlayingCurrentPlaylist()) {
                // Update track title, too.
                if (audioService.hasTrack()) {
                    // The title is written only when the title view reference is null, which holds
                    // after onStop or playTrack cleared it.
                    if (this.trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Refresh current time
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // The updater is removed before it is posted, so this call leaves one pending
                    // run on the time view rather than adding another.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(positionUpdater);
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.CaldeTec.Hits.Radio113723.PlaylistManager.action.SAVE", null,
                this, Radio113723_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113723_playlist.json");
        // The manager reads the playlist from this static slot, so it is set before the SAVE
        // intent is sent; the PLAYLIST_SAVED reply is ignored.
        Radio113723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Rows outside the playlist get no menu. Each item's id is the row index and its group id
        // picks the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int infoGroupId = 6;
                // A null item gets the generic menu title and no info entry, but sound and share
                // entries may still be added.
                menu.add(infoGroupId, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and telephony, matching the refusal in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission; the result code is not used, the permission is
            // checked again instead.
            case 50: {
                if (!canWriteSettings()) {
                    // Permission not granted
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                } else {
                    // Permission granted
                    // Set the ringtone, if possible
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        // With write settings granted, the pending sound goes through the storage
                        // permission step, which may prompt again before the sound is set.
                        startSetSoundWithPermission(pendingPermissionType, pendingItemIndex);
                    }
                }
                break;
            }
        }

        // super runs after the local handling for every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // no playlist exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set currently playing playlist to one from this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Play from the context of the current activity
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the shown playlist's current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Prev track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio113723.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Next track
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio113723.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so the saved preference decides the current
                // state before the playlist's own mode does.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. Each click cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // Set repeat one track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Set repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Set repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // The item id carries the row index; AdapterView.INVALID_POSITION (-1) goes straight to
        // the superclass.
        if (index != AdapterView.INVALID_POSITION) {
            int groupId = item.getGroupId();
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the lookup that ends in dialog 2.
            if (groupId == 6) {
                // Get Track Info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first; without it the system
                        // settings screen is opened and the storage step follows in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String trackText = buildNowPlayingText(selectedItem);
                                // When the item yields no text, the share falls back to the
                                // listening_to string with the station name.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, StationNameHelper.getStationName(this, themeColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-then-play: the cache service receives the uri with a PendingIntent
                // that, once fired, starts AudioService's PLAY action with this row's index,
                // playlist id, manager action prefix, title and a PendingIntent that reloads the
                // playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Download item and play it
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio113723_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio113723_PlaylistManager.createLoadIntent(this, "Radio113723_playlist.json");
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent shows an error toast and no download starts.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same uri, autoplay flag and PendingIntent starts
                                // the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Caches the file without playing it, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false; live streams and items that are not
                // downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Download item (cache, but do not play)
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both group ids play the row through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop (group 17) act only when the row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null) {
                        // Pause player if it is playing the same playlist
                        boolean canToggle = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (canToggle) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // Stop player it is playing the same playlist
                        boolean canToggle = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (canToggle) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Sets the cached play position of the row to 0; if the row is the service's
                    // current track, playback is reset first. The list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        // Reset the cache entry, releasing the player first if it plays this track
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent when none is bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, even when a guard above skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the views looked up below exist.
        super.onCreate(savedInstanceState);

        // Local broadcast manager
        localBroadcastManager = LocalBroadcaster.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Radio113723_activity_title);
        /// Set up music controls
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout; if
            // inflation gives nothing, the stub is hidden.
            musicControlsView.setInflatedId(View.NO_ID);
            View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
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

        // The list must exist in the layout; it is used below and elsewhere without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set theme color
        if (themeColor == -1) {
            // Filled once; a restored or preset value other than -1 is kept.
            themeColor = StationNameHelper.getStationId(this);
        }

        // True when the saved state shows dialog 2 was open or a lookup for dialog 3 was pending;
        // it forces a zero max age on the playlist load below.
        boolean isRecreatingView = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            isRecreatingView = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isRecreatingView = true;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack is read only on a fresh launch, so recreation after rotation does not
            // start the track again.
            autoPlayTrackIndex = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is off after recreation and when opened from a notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable playlist is loaded from its saved file, while a
        // non-expandable one is built here from the resource arrays and shown at once.
        if (!Radio113723_PlaylistManager.isLoadingOrExpanding(this)) {
            // Read playlist info from string arrays in XML
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113723_track_types,
                    R.array.Radio113723_track_files);
            if (playlistExpandable) {
                // Assume built-in playlist
                refreshNeeded = true;     // Enable the playlist refresh action bar item
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed instead when track
                // info was showing or being fetched.
                loadPlaylist(!trackInfoShowing && !isRecreatingView ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // No loadable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same name, expand mode, saved shuffle mode, repeat OFF and class-name
                // id as requestPlaylistExpand.
                expander.name = "Radio113723/radio_playlist_15";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio113723_track_files,
                        R.array.Radio113723_track_titles,
                        R.array.Radio113723_track_descriptions,
                        R.array.Radio113723_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Read playlist file from disk
            if (savedInstanceState == null) {
                // The refresh action is needed if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113723_track_types, R.array.Radio113723_track_files);
                refreshNeeded = playlistExpandable;
            }
            // When the manager is busy, no request is sent; the playlist arrives through
            // PlaylistManagerReceiver, and the refresh animation shows while it is expanding.
            if (Radio113723_PlaylistManager.isExpanding(this))       // Check if manager is in the middle of expanding
                startRefreshAnimation();
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the text color come from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the info dialog built on trackInfoView; id 3 is the indeterminate progress
        // dialog. Other ids go to the superclass.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear trackInfoShowing, so a recreated
                                // activity does not show the info dialog again.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops it and removes the dialog so the
                        // next showDialog(3) builds a new one; with no task running, the cancel
                        // listener does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is forced into the toolbar when enabled and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when a refresh is possible; a pending
        // animation request starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the service reference dropped so no callback or
        // receiver reaches the service through this activity afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled stays false for ids not listed here and for the shuffle items, so the superclass
        // also receives those.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio113723.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.stop:
                // Stop player if it is running
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                String trackText = "";
                // Send (e.g. insert into an sms or mail) current track with link
                if (audioService != null && audioService.hasTrack()) {
                    // With a track in the service, the text is its now-playing text, dropped when
                    // it equals no_track, followed by the current item's uri.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // Sharing "no track" makes no sense, so that text becomes empty and only
                        // the uri, if any, is sent.
                        if (trackTitle.equals(getString(R.string.no_track))) {
                            trackTitle = "";    // No need to send "No Track"
                        }
                        if (trackTitle.length() > 0) {
                            trackText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasUrl()) {
                        // Add the URL to the shared text
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentAudioItem.uri;
                    }
                } else {
                    // Get title of last played track
                    int currentIndex = -1;
                    // Without a service track the shown playlist's current item is used; no
                    // current index leaves the text empty.
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            trackText = buildNowPlayingText(currentItem);
                        }
                    }
                }
                // An empty text falls back to listening_to with the station name, so the share
                // always has content.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNameHelper.getStationName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Refresh the playlist
                // Save list item and scroll position, then reopen playlist after refresh

                saveListState();
                // Saves scroll position first so the list returns to the same row when the
                // expanded playlist arrives.
                requestPlaylistExpand();  // Update the track list (the callback refreshes the list)
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save list scroll position and first visible item
        saveListState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 copies the saved fields into the dialog; id 3 starts the lookup whose result later
        // shows dialog 2.
        switch (id) {
            case 2:
                // While dialog 2 is not marked showing, its views are left as they are.
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or missing title shows the track_has_no_title text.
                            String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                            titleView.setText(titleText);
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional row (artist, album, year, stream status, description)
                        // hides its heading, divider line and text when its field is empty or
                        // null, and shows all three with the text otherwise.
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // scroll view knows the description's height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem getInfoItem = trackInfoItem;
                if (getInfoItem != null) {
                    // Live streams query their server in the background unless the uri equals
                    // lastBadHtml, in which case the dialog shows at once with StreamInfo.empty()
                    // and no status lines.
                    if (getInfoItem.type.isLiveStream()) {
                        // A stream URL different from lastBadHtml is queried in the background.
                        // For the same URL, the dialog is shown at once with StreamInfo.empty().
                        if (isDifferentFromLastHtml(getInfoItem.uri)) {
                            // Get status from shoutcast server for Internet radio stream track files
                            trackInfoItem = getInfoItem;
                            Radio113723DownloadCallback callback = new Radio113723DownloadCallback(this, getInfoItem);
                            DownloadController downloadTask = new DownloadController(callback);
                            // The task is stored so a cancel of dialog 3 or onDestroy can stop it;
                            // the callback receives the item to show.
                            trackInfoTask = downloadTask;
                            downloadTask.execute(getInfoItem.uri);
                        } else {
                            // Use cached version
                            showTrackInfo(getInfoItem, StreamInfo.empty());
                        }
                    } else {
                        // Get meta data from local file
                        trackInfoItem = getInfoItem;
                        // Non-stream items read metadata locally: assets through an asset file
                        // descriptor, any other uri through TrackInfoLoader.
                        Radio113723TrackInfoCallback callback = new Radio113723TrackInfoCallback(this, getInfoItem);
                        // Asset paths are relative to the playlist's folder, when it is set. For
                        // example, folder "a" and uri "b.mp3" open "a/b.mp3".
                        if (getInfoItem.isAsset()) {
                            // Get track meta data from asset file
                            AssetDescriptorTask assetDescriptorTask = new AssetDescriptorTask(callback);
                            trackInfoTask = assetDescriptorTask;
                            try {
                                String path = getInfoItem.uri;
                                String baseFolder = (playlist != null) ? playlist.folder : null;
                                if (baseFolder != null && !"".equals(baseFolder))
                                    path = baseFolder + "/" + path;
                                // AssetManager.openFd throws an IOException when the asset is
                                // missing or stored compressed; the catch then shows the dialog
                                // without metadata.
                                assetDescriptorTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // On failure the task and item are cleared and dialog 2 shows only
                                // the item's title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show info without metadata (of file that was not found)
                                            trackInfoTitle = getInfoItem.title;

                                            trackInfoShoutcast = "";

                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";

                                            trackInfoDescription = getInfoItem.description;
                                            trackInfoScrollY = 0;

                                            trackInfoShowing = true;
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get track meta data from file or URL
                            TrackInfoLoader trackInfoLoader = new TrackInfoLoader(callback);
                            trackInfoTask = trackInfoLoader;
                            trackInfoLoader.execute(getInfoItem.uri);
                        }
                    }
                } else {
                    // Close prompt - Cannot get track info
                    if (handler != null) {
                        // With no item to look up, the progress dialog is replaced by an info
                        // dialog with all fields empty.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Show info without metadata
                                trackInfoTitle = "";

                                trackInfoShoutcast = "";

                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";

                                trackInfoDescription = "";

                                trackInfoShowing = true;
                                removeDialog(3);
                                showDialog(2);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 come from startSetSoundWithPermission and map to ringtone,
        // notification and alarm. Empty results mean the request was cancelled, and a denial sets
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - create set ringtone service with dialog
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - create set ringtone service with dialog
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - create set ringtone service with dialog
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared after every result, granted or not, including codes handled
        // by the superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart; ads are reset first.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Radio113723_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // An EXPANDED status expands again, SAVED reloads the file with the one-day max
                // age, and any other status changes nothing.
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Force reload of playlist
                loadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending lookup item is saved so onCreate knows dialog 3 was in progress.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The "LastBad7Html" key must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read from the dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (trackInfoShowing) {
            // Store scroll pos
            if (trackInfoView != null) {
                View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewView != null) {
                    trackInfoScrollY = scrollViewView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The remaining fields restore the info dialog text, the refresh menu state, expandability
        // and the title in onCreate.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding, so a second onStart without onStop
        // does not bind twice; BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceStarting) {
            // Bind to the audio service
            serviceStarting = true;
            Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has cleared the previous one,
        // which keeps each registered at most once.
        if (audioServiceReceiver == null) {
            IntentFilter playbackActionsFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            playbackActionsFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackActionsFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            playbackActionsFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            playbackActionsFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            playbackActionsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackActionsFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneActionsFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            setRingtoneActionsFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            setRingtoneActionsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneActionsFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes controls for a service that may already be bound; before binding completes,
        // audioService is null on first start and this does nothing.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save playlist
        if (playlistExpandable && !Radio113723_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on stop only when expandable and when the manager is not
            // already saving or expanding.
            savePlaylist();
        }
        // Stop cache sync thread
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds for either a completed or a requested binding, then clears both flags so onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again, and the next updatePlaybackUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Both restart from onServiceConnected after the next onStart.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            // Pending position updates are removed and the time text left visible in case the
            // blinker hid it.
            currentTimeView.removeCallbacks(positionUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int playerBackgroundColor) {
        // -1 means no toolbar color, which leaves the controls background unchanged.
        boolean hasColor = (toolbarColor != -1);
        if (hasColor) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsView = ((LinearLayout) findViewById(R.id.music_controls));
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        // The player background color is passed on, so -1 again means use the toolbar theme's
        // contrast color.
        applyThemeColors(playerBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone service actions are matched, and neither branch has any statements.
            String action = intent.getAction();
            if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Loads playlists from playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if service is playing this playlist
                boolean isServicePlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode of the new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle mode of the new playlist
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // isServicePlaying was computed before the playlist is replaced: it is false
                // without a service, true when the service has no playlist or the same playlist as
                // before, and false when it plays another one.
                Playlist pl = Radio113723_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The loaded playlist replaces the shown one, with repeat reset to OFF and
                    // shuffle from getPlaylistMode.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the current track and state with the service before the adapter shows
                    // the new playlist.
                    applyServicePlaylistState(playlist);

                    refreshPlaylistAdapter();   // Update list
                    // Save it so that cache indicator icons for each row are set properly
                    savePlaylist();

                    // The service is given the new instance so it plays the same object the list
                    // shows.
                    if (isServicePlaying) {
                        // Service is playing this playlist, so update it with the new one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Blink if paused
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create and save default playlist, since it did not exist
                requestPlaylistExpand();
            } else if ("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if service is playing this playlist
                boolean isServicePlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode of the new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle mode of the new playlist
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Same handling as a load, except the playlist is not saved again here and the
                // refresh animation stops whether or not a playlist was found.
                Playlist pl = Radio113723_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    refreshPlaylistAdapter();   // Update list
                    if (isServicePlaying) {
                        // Service is playing this playlist, so update it with the new one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.CaldeTec.Hits.Radio113723.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get error status
                String errorStatus = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
                    // refresh animation, and other errors are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes cache indicators of tracks with the files in the cache
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The outer activity whose playlist, cache service and player service are read; it must be
         * set before execute because doInBackground dereferences it without a check.
         */
        Radio113723 activity; // Parent activity

        @Override
        protected final Object doInBackground(Object params[]) {
            // Becomes true whenever a cache entry is changed, so onPostExecute knows to redraw the
            // list.
            Boolean invalidateList = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once for the whole pass.
                boolean fileCacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueDownloadDuringPlayback = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, entries are reconciled with both the files on disk and the
                    // player; without one, only with the files.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentTrackMatches is used only together with currentPlaylist, so the empty
                    // item compared for another playlist never selects a row.
                    AudioItem currentTrack = (currentPlaylist ?
                            activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // The loop checks for cancellation on each row, so onStop's cancel(true)
                        // ends the pass early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean currentTrackMatches = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                // Get cached entry
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // Reset indicator to match whether file is in cache or not
                                if (cacheItem.pinned) {
                                    // Check if file is present in cache
                                    boolean validCacheEntry = (fileCacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName)).exists());
                                    // A pinned entry whose file is missing, unnamed, or whose
                                    // cache is disabled loses its flag.
                                    if (!validCacheEntry) {
                                        // File does not exist in cache
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        invalidateList = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry gets its flag set when the file
                                    // exists, or drops to status NONE when it does not; either way
                                    // the list is redrawn.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // Check if file is present in cache
                                        boolean validCacheEntry = (fileCacheEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)).exists());
                                        // File does exist
                                        if (validCacheEntry) {
                                            activity.audioCacheService.setItemFlag(audioUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                        }
                                        invalidateList = true;
                                    }
                                }
                                // Reset queued flag to match cache setting
                                CacheItem.Status type = cacheItem.status;
                                // With auto-download on, QUEUED downloadable files that are not
                                // live streams are downloaded again; with it off they stay queued.
                                if (queueDownloadDuringPlayback && type == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Re-download queued file
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((type == CacheItem.Status.PLAYING ||
                                        type == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    if (!(currentPlaylist && currentTrackMatches)) {
                                        // Reset player state
                                        activity.audioCacheService
                                                .setItemStatus(audioUri, CacheItem.Status.STOPPED);
                                        invalidateList = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused, and left unmarked otherwise.
                            if (currentPlaylist && currentTrackMatches) {
                                CacheItem.Status type;
                                // Get currently playing item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        type = CacheItem.Status.STREAMING;
                                    } else {
                                        type = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    type = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(audioUri, type);
                                invalidateList = true;
                            }
                        }
                    }
                } else {    // audioService is null
                    // Without a service only the pinned and DOWNLOADED file checks run; player
                    // marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                // Get cached entry
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // Reset indicator to match whether file was deleted from cache or not
                                if (cacheItem.pinned) {
                                    // Check if file is still present in cache
                                    boolean validCacheEntry = (fileCacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName)).exists());
                                    if (!validCacheEntry) {
                                        // File does not exist
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        invalidateList = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // Check if file is still present in cache
                                        boolean validCacheEntry = (fileCacheEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)).exists());
                                        // File does exist
                                        if (validCacheEntry) {
                                            activity.audioCacheService.setItemFlag(audioUri, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(audioUri, CacheItem.Status.NONE);
                                        }
                                        invalidateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return invalidateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidateList = (Boolean) result;
            // The list is redrawn only for an uncancelled pass that changed something and while
            // the list view exists.
            if (!isCancelled() && invalidateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = (activity.recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
