/*
 * Presents a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle, repeat, share, track-info and set-as-sound
 * actions. onCreate either builds the playlist from resource arrays or asks the playlist manager
 * service to load or expand it. onStart binds the player and registers local receivers for player,
 * ringtone and playlist-manager broadcasts, and onStop saves the playlist, unbinds and unregisters
 * them. The playlist field and audioService are the shared state: the connection callback, the
 * receivers and refreshPlaylistView keep the two pointing at one playlist and consume a pending
 * auto-play request. The trackInfo fields feed dialog 2, dialog 3 runs the fetch that fills them,
 * and pendingPermissionCode with pendingTrackIndex carry a set-sound request across permission
 * prompts and the system settings screen.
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
import unnamed.LocalBroadcaster;
import unnamed.CacheCallback;
import unnamed.CachePreferences;
import unnamed.ContextPermissions;
import unnamed.DisplayUtils;
import unnamed.DownloadController;
import unnamed.IdGenerator;
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener; refreshPlaylistView passes this same object to PlaylistAdapter for all
 * three roles.
 */
public class Radio116747 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches on it. It differs from the codes 1 to 3 that the storage permission
     * request uses.
     */
    private static final int REQUEST_AUTHORIZE_WRITE_SETTINGS = 50;
    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcaster broadcastRegistrar;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track-info dialog (id 2). showTrackInfo fills these,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog keeps its content
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the fetch hands off to showTrackInfo or is cancelled. A
     * non-null value is saved so the fetch can restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch behind dialog 3; it is cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares a URI against this value. It is saved and restored under the key
     * "LastBad7Html". volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager service (load, expand, save)
     * instead of being built straight from resources. It decides whether onStop saves and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. It is
     * consumed and cleared by whichever of playerConnection or refreshPlaylistView first has both
     * a playlist and the service.
     */
    private boolean autoPlayRequested;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallback pendingTask;
    /**
     * -1 means the station has not been looked up yet; onCreate fills it from StationNameHelper
     * and the share paths use it for their fallback text.
     */
    int stationNameId = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean refreshNeeded;
    /**
     * Dialog 2 fills its views only while this is true. The dialog's OK button and cancel clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission prompt or the
     * settings screen; -1 means none. The same numbers are the context-menu group ids and the
     * permission request codes.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position the pending request applies to; -1 means none. onActivityResult resumes
     * only when both pending fields are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so new feedback text replaces the current message instead of queuing
     * another.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * ARGB colour with alpha 0xdf (223 of 255, about 87 percent) over white. It is the starting
     * text colour until applyThemeColors replaces it.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and disconnect or unbind. bindRequested
     * is set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds if the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both adding each entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Whether onCreateOptionsMenu shows the share item as an action or removes it.
     */
    private boolean shareVisible = true;
    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread. showTrackInfo
     * and the track-info fetch post their UI work here.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra on a fresh launch. It takes
     * priority over autoPlayRequested, and -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * When connected, stores the service, refreshes the player UI and reconciles the service's
     * playlist with this screen's playlist before acting on any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service instance held by the binder; the steps below check it for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Brings the title, time and buttons in line with the service before the playlist is
            // reconciled.
            updatePlaybackUi();
            // If the service is paused on this playlist, the time display starts blinking, as the
            // Paused broadcast does.
            if (audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist. If
                // the service already holds the same playlist, the screen adopts the service's
                // instance so both share one current index and state, and the adapter is pointed
                // at it. A different playlist on the service is left alone.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 3 is the player type this screen uses everywhere; the same value goes into
                    // every PLAYER_TYPE extra it sends.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index passed in the launch intent wins over the plain auto-play request,
                // which starts at track 0. Either plays only if the service is stopped, or paused
                // on another playlist. Both flags are cleared afterwards so a reconnect does not
                // restart playback.
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service that is playing gives false and nothing restarts. A
                // service paused on another playlist gives true. A service paused on this playlist
                // gives false, so a paused track is not replaced.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatch);
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                } else if (autoPlayRequested) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayRequested = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When connected, stores the cache service, selects the cache file by name and then loads this
     * screen's cache file. The cache is selected before the file is loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio116747_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Drops any callback that was waiting on the cache service.
            pendingTask = null;
        }
    };

    // toggles the time display on and off while blinking
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible. The Paused broadcast
            // starts the timer; Playing, Preparing and Stopped stop it and force the view visible;
            // onDestroy stops it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Shows the service position once and reposts itself every 1000 ms while the service reports
     * playing. Once playback stops it stops reposting, so updatePlaybackUi has to start it again.
     * It posts on the seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int pos;
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    // -1 means the service has no position; the time then shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // requeue if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    // requeue if playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", followed by the URI when the item is shareable. An item without a title uses its
     * URI. A non-empty result is wrapped in the listening_to string; an empty one is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && artist.length() > 0);
                boolean hasAlbum = ((album != null) && album.length() > 0);
                boolean hasYear = ((year != null) && year.length() > 0);
                // Present fields are listed in the order artist, album, year, separated by ", ".
                // For example, title "Song" with album "B" and year "2001" but no artist gives
                // "Song (B, 2001)"; with all three it gives "Song (A, B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only items that report hasUrl get their URI appended, after a single space.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // Without a title the URI is used whether or not hasUrl is true. A missing or
                // empty URI leaves the result empty, and callers then fall back to the station
                // name.
                String uri = item.uri;
                if ((uri != null) && uri.length() > 0){
                    nowPlayingText = item.uri;
                }
            }
        }
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Records the request first so the dialog callbacks and onRequestPermissionsResult know which
     * track and sound type are waiting. If storage write access is already granted the service
     * starts at once and the pending values are cleared. Otherwise the permission is requested,
     * after a rationale dialog when Android asks for one, and the permission code doubles as the
     * request code.
     */
    private void setSoundWithPermission(final int permissionCode, final int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        if (ContextPermissions.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio116747.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button both drop the pending request.
                            default:
                                // cancelled
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Maps the request code to a RingtoneManager sound type. Codes other than 1 to 3 start
            // nothing but still clear the pending values.
            switch (permissionCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, subject to the given
     * maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver adopts the loaded list or expands a new one. onCreate passes 0 while
     * track info is shown or pending and 86400000 otherwise; onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.CaldeTec.Hits.Radio116747.PlaylistManager.action.LOAD",
                null, this, Radio116747_PlaylistManager.class);
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio116747_playlist.json");
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a track-info fetch: it clears the task and item so onSaveInstanceState stops saving
     * a completed fetch, then posts the dialog work to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the "getting track info" progress dialog before the
                    // result dialog is shown.
                    removeDialog(3);
                    String shoutcastInfo;
                    // Compares by reference with StreamInfo.empty(). With real stream info, the
                    // title becomes the item title, two line breaks and the stream title, and the
                    // stream text has five lines: online or offline status, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getTitle() : item.title;
                        shoutcastInfo = "" +
                                ((info.status != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // no SHOUTcast info
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // force showing track info when preparing dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener dialogCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(dialogCancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this screen's
     * playlist; otherwise the play button shows. Buttons are looked up the first time they are
     * needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null URI passes.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, because they can be
     * separate objects. It then saves the mode's name under "PLAYLIST_MODE", where getPlaylistMode
     * reads it back. The options menu passes null text so no toast shows; the shuffle button
     * passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedbackText != null) && (feedbackText.length() > 0)) {
            showToast(feedbackText);
        }
    }

    /**
     * Sets the mode through the service and on the local playlist, then saves its name under
     * "REPEAT_MODE" in the player preferences. A toast shows only when feedback text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedbackText != null) && (feedbackText.length() > 0)) {
            showToast(feedbackText);
        }
    }

    private void showToast(String feedbackText) {
        if ((feedbackText != null) && (feedbackText.length() > 0)) {
            if (toast == null) {
                // Created once with empty text; later calls only replace the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedbackText);
                toast.show();
            }
        }
    }

    /**
     * Records the request and asks the user to allow system-settings changes. OK opens the system
     * screen for this package through startActivityForResult, and onActivityResult rechecks the
     * permission and resumes the request through setSoundWithPermission. This path runs only when
     * canWriteSettings is false, which happens only from Android M on, where that settings screen
     * exists.
     */
    private void requestWriteSettings(final int permissionCode, final int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        startActivityForResult(intent, REQUEST_AUTHORIZE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancelled
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Finds the time view the first time it is needed; setting text is skipped while the view is
     * absent.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A swatch of -1 means no toolbar colour is known yet, so the contrast colour of the toolbar
     * theme is used. If that theme id is 0, textColor keeps its current value, initially
     * 0xdfffffff. onCreate calls this with -1 and onToolbarSwatchReady calls it with the swatch's
     * text colour.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // fall back to the toolbar theme's color
            int defaultStyleId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultStyleId != 0) {
                swatchColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, defaultStyleId));
                textColor = swatchColor;
            }
        } else {
            textColor = swatchColor;
        }
        tintColor = textColor;
        int styleId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            tintColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, styleId), textColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its colour with textColor.
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * points to an item and that the item is not a live stream. A ringtone also needs telephony;
     * notification and alarm sounds do not. The item, playlist folder and sound type go to
     * SetRingtoneService, which reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtoneService(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
       }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState and the Stopped
        // handling still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the track position, which onContextItemSelected decodes. An invalid
     * position leaves the menu empty, and a null item gets a generic header and no track-info
     * entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the local current index first and takes the item from the adapter at the same index.
     * Nothing happens unless both that item and the service exist. The service is given this
     * playlist and a PLAY intent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service, because it sets the title only while this view is null.
            trackTitleView = null;
            // When not yet bound, the bind's connection callback refreshes the UI; when bound, the
            // UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio116747_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Turns a RingtoneManager type into its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here. With the permission granted and both
        // pending values set, the request continues to the storage-permission step; without it the
        // request is dropped. super always runs.
        if (requestCode == REQUEST_AUTHORIZE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                // not authorized
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle button click and other events
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play hands this playlist to the service and plays its current index, or 0 with no
            // playlist. Pause and stop forward the service's own actions. Every case needs the
            // service except shuffle and repeat.
            switch (v.getId()) {
                case R.id.play:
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
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // isCurrentPlaylistPlaying already requires audioService to be non-null. When
                    // the service holds this playlist, previous and next go to the service;
                    // otherwise only the local index moves and the list is redrawn, without
                    // starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles the mode saved in preferences, not only the one on the playlist
                    // object.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
                    // playlist the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastRegistrar = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.Radio116747_activity_title);
        // inflate the player controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls layout replaces the stub. NO_ID lets the inflated root keep the id from
            // its own layout.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        // The list has no null check, so the content layout has to contain a view with this id.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = StationNameHelper.getStationId(this);
        }

        boolean needTrackInfo = false;

        // Restores dialog text, the pending fetch item, the title and the refresh-menu flags. A
        // restored fetch item sets needTrackInfo, which makes the playlist load below use a
        // maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no specific track was requested, or a recreation.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreation or a launch from the notification never auto-plays, so opening from the
        // notification does not start a track.
        autoPlayRequested = (savedInstanceState == null) && !fromNotification;

        // When the manager service is already loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist. A fresh launch still works out whether the list is
        // expandable, and an expansion already in progress shows the refresh spinner.
        boolean loaded = Radio116747_PlaylistManager.isLoadingOrExpanding(this);
        if (!loaded) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio116747_track_types, R.array.Radio116747_track_files);
            // An expandable playlist is requested from the manager service and keeps the refresh
            // item in the menu. Otherwise the playlist is built at once from the four resource
            // arrays.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name and id as in expandPlaylist, so both routes produce playlists that
                // compare as the same playlist.
                expander.name = "Radio116747/radio_playlist_29";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio116747_track_files,
                        R.array.Radio116747_track_titles,
                        R.array.Radio116747_track_descriptions,
                        R.array.Radio116747_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio116747_track_types, R.array.Radio116747_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio116747_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies fallback colours until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3: // getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears its item. removeDialog
                // discards the dialog, so the next request builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with its own icon, or removed from the menu.
        if (shareVisible) {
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

        // The refresh item is kept only when needed and stored so startRefreshProgress can animate
        // it. A spinner requested before the menu existed starts here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and stops the blinker before the activity goes away. Unbinding
        // is left to onStop; here only the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The "go to current track" entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle cases leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // When the service has a track from any playlist, its now-playing text is used; an
                // empty text or the no_track placeholder is left out. The URI is appended outside
                // the listening_to wrapper: text "X" with URI "u" gives the wrapped "X", a space,
                // then "u". Otherwise the local current item is formatted by buildNowPlayingText.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the station.
                if (shareText.length() == 0) {
                    // no currently playing track
                    shareText = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position whenever the screen leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // override dialog text when shown
        if (id == 2) {
            // Each of the five sections (artist, album, year, stream, description) hides its
            // heading, divider line and text when its value is null or empty, and shows them with
            // the value otherwise. An empty title falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the text is laid out; earlier,
                            // the scroll view has no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starting dialog 3 starts the fetch. A live stream whose URI passes hasNewHtml is
            // downloaded through DownloadController; otherwise its info is shown at once with
            // empty stream info. Other items are read from an asset file or loaded from their URI.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackDownloadCallback callback = new TrackDownloadCallback(this, item);
                        DownloadController downloadTask = new DownloadController(callback);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // On failure the fetch state is cleared and the dialog is still shown,
                            // from what the item itself holds.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        TrackInfoLoader loaderTask = new TrackInfoLoader(callback);
                        trackInfoTask = loaderTask;
                        loaderTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // Without an item there is nothing to fetch, so a runnable reporting the
                    // failure is posted instead.
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists handled by the manager service are refreshed on restart: EXPANDED
        // triggers a new expansion, SAVED reloads the file with the 86400000 maximum age, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio116747_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause sets the flag
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while a fetch is outstanding. Managed dialogs shown with
        // showDialog are recreated on restore, and onPrepareDialog for id 3 then restarts the
        // fetch from the restored item.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView =  trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read each time the screen becomes visible, so a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action and player type 3. BIND_AUTO_CREATE creates
        // the service if it is not running. bindRequested prevents a second bind before the
        // connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so pairs of start and stop never register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastRegistrar.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastRegistrar.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastRegistrar.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // On a restart the service may already be bound, so the UI is refreshed now; on the first
        // start audioService is still null and this does nothing.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager service is already saving or
        // expanding it.
        if (playlistExpandable &&
                !Radio116747_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if bound or if a bind is still pending, so every bindService call is matched,
        // then resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastRegistrar.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastRegistrar.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastRegistrar.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again; a null title view also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Hands the manager service an empty playlist shell with this screen's name, modes and id,
     * through the static setCurrentPlaylist, before starting it. The service fills the shell from
     * the four resource arrays and saves the result to the JSON file. The spinner starts here and
     * stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.CaldeTec.Hits.Radio116747.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio116747_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio116747/radio_playlist_29";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio116747_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio116747_track_files);
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio116747_track_titles);
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio116747_track_descriptions);
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio116747_track_types);

        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio116747_playlist.json");
        playlistIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter and later calls only swap its playlist; either way
        // the saved scroll position is restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio116747));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // The auto-play rules match playerConnection's and need both the playlist and the service.
        // An explicit track index is consumed even when the service state blocks playback. Without
        // one and without a pending request this returns early.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayRequested) {
                    return;
                }
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
            }
            autoPlayRequested = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Player settings (shuffle and repeat) live in this named file; the list position goes to
        // the activity's own preferences through getPreferences.
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode when its name matches a constant; a missing or unknown name
     * falls back to the local playlist's mode, then the service's, then SEQUENTIAL. For example,
     * saved "SHUFFLE" gives SHUFFLE, while a name that matches no constant falls through to the
     * playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(saved);
            } catch (IllegalArgumentException ex) {
                mode = null;
            }
        }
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is saved; -1, when no row is fully visible, is
            // stored as 0. The playlist's player state name and current index are written
            // alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True whenever the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M, changing system settings needs no runtime approval, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false. Ringtone entries and requests depend on this.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Animates the refresh item when it exists; otherwise sets startProgressWhenReady so
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshProgress() {
        boolean waiting = true;
        if (refreshMenuItem != null) {
            ActionViewAnimator.start(refreshMenuItem);
            waiting = false;
        }
        startProgressWhenReady = waiting;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the player controls from AudioService broadcasts. Every broadcast is ignored unless
     * the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isCurrentPlaylistPlaying();
            if (!isPlaying) {
                return;
            }
            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no AudioService.State
                // constant, so every sender of STATE_CHANGED must include a valid state name.
                switch(AudioService.State.valueOf(stateString)) {
                    // Paused shows the play button and blinks the time. Playing refreshes the UI,
                    // which also restarts the progress loop, and stops the blinker.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing already shows the pause button and resets the seek bar and time to
                    // zero, so the controls answer before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no_track
                        // placeholder; the adapter is then redrawn for every state change.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped and
                // the current title is not that placeholder, the title is blanked instead,
                // matching the Stopped handling.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && audioService.getState() == AudioService.State.Stopped &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                // A broadcast error message replaces the title; an error with no message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the playlist manager service and drives its follow-up steps:
     * NOT_LOADED starts an expansion, EXPANDED and an ERROR_EXPANDING status stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because afterwards the
                // comparison would be against the new object. It is true when the service holds no
                // playlist or holds the same one.
                boolean playlistMatch = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio116747_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets repeat OFF and the saved shuffle mode.
                    // refreshPlaylistContext carries the service's current track over to it, the
                    // view is refreshed and the list is saved back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistContext(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio116747_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistContext(playlist);
                    refreshPlaylistView();
                    // No SAVE is sent here, because the expand request already carries
                    // SAVE_AFTER_EXPANDING true.
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // saved, nothing to do
            } else if ("com.CaldeTec.Hits.Radio116747.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCodeString = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (errorCodeString != null) {
                    // valueOf throws if the status names no PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCodeString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service onto a newly loaded playlist without losing its place. If the service's
     * list differs from the old local list but has the same identity as the new one, it finds the
     * playing track's index in the new list. The service's index is kept while it still points at
     * the service's current item; otherwise the item is looked up, then its URI.
     */
    private void refreshPlaylistContext(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // Returning here leaves the service's playlist and state untouched,
                        // because the service is playing an unrelated list.
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // For example, if the service's list has index 4 but its current item now sits
                    // at index 2 of the new list, the lookup finds 2 and the new list's index
                    // becomes 2. With no current item the index is -1 and is not applied.
                    if ((currentTrackIndex == -1) ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                // not found, try to match by URI
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's state, so its rows show the right playing or
                // paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            // always set the player to the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.CaldeTec.Hits.Radio116747.PlaylistManager.action.SAVE",
                null, this, Radio116747_PlaylistManager.class);
        saveIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio116747_playlist.json");
        // The manager service reads the playlist to save from this static slot, so it is set
        // before the service starts.
        Radio116747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the track position set in onCreateTrackContextMenu; -1 goes straight to
        // super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound first needs system-settings write access, through
                        // requestWriteSettings, and then storage access, through
                        // setSoundWithPermission; the group id doubles as the request code.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Shares the selected row's description, which can differ from the
                                // track now playing; an empty description falls back to the
                                // station name.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    // no currently playing track
                                    shareText = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Storing the item and showing dialog 3 starts the fetch in
                            // onPrepareDialog.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable non-live items are handled. The download is given a
                        // PendingIntent that plays the track afterwards with this playlist's id,
                        // the manager's action prefix, the title and a PendingIntent to reload the
                        // playlist file.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so each gets a fresh request code from IdGenerator.next().
                            int requestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio116747_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                            }

                            Intent playlistIntent = Radio116747_PlaylistManager.createLoadIntent(this, "Radio116747_playlist.json");
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with
                                // matching extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, /* autoplay */ true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                Intent downloadIntent;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: { // stop download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: // play
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; other rows are ignored.
                    boolean canPause = false;
                    if (audioService != null) {
                        boolean sameList = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (sameList) {
                            if (playlist.isCurrentIndex(itemId)) {
                                canPause = true;
                            }
                        }
                    }
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop
                    boolean canStop = false;
                    if (audioService != null) {
                        boolean sameList = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (sameList) {
                            if (playlist.isCurrentIndex(itemId)) {
                                canStop = true;
                            }
                        }
                    }
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // On the current track, playback is reset as well as its saved cache
                        // position; on other rows only the cache position goes to 0, which needs
                        // the cache service. The list is redrawn when either happens.
                        boolean canReset = sameList && playlist.isCurrentIndex(itemId);

                        if (canReset) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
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
                case 19: // remove downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when the cache service is bound,
                            // otherwise through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is rewritten only while the
        // title view is not cached.
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && (currentTimeView != null)) {
                    // Any pending progress update is removed before a new one is posted, so two
                    // update loops never run from this view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // Passes the service's playing flag; updatePlayPauseButtons also requires this
            // playlist to be on the service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour, so the controls background stays as it is. The text colour
        // is applied either way, and there -1 selects the theme fallback.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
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
            String action = intent.getAction();
            // Both the success and the error broadcast are received and neither is acted on.
            if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // ringtone set, nothing to do
            } else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR"
                    .equals(action)) {
                // error, nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist on a worker thread and returns whether any record
     * changed; onPostExecute then redraws the list. host has to be set before execute, because
     * every step reads its fields. The loops check isCancelled per item, so the cancel in onStop
     * stops them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio116747 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (host.playlist != null && host.audioCacheService != null) {
                boolean enableCaching = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean currentPlaylistOnService = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for its
                    // track, so no row counts as the current one.
                    AudioItem currentServiceTrack = currentPlaylistOnService ? host.audioService.getCurrentItem() : AudioItem.empty();
                    for (int index = 0, count = host.playlist.size(); index < count && !isCancelled(); index++) {
                        AudioItem audioItem = host.playlist.getItem(index);
                        if (audioItem != null) {
                            String downloadUri = audioItem.uri;
                            boolean isCurrentServiceTrack = audioItem.isSameAs(currentServiceTrack);
                            if (host.audioCacheService.hasItem(downloadUri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(downloadUri);
                                // Flagged records whose caching is disabled or whose file name is
                                // missing, empty or not on disk get setItemFlag(false). Unflagged
                                // DOWNLOADED records get the flag when the file is present and
                                // caching is on, and are reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(enableCaching &&
                                            (host.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        host.audioCacheService.setItemFlag(downloadUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (enableCaching &&
                                                (host.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            host.audioCacheService.setItemFlag(downloadUri, true);
                                        } else {
                                            host.audioCacheService.setItemStatus(downloadUri, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.Status cacheItemState = cacheItem.status;
                                // With auto-download on, QUEUED items start downloading. Items
                                // recorded as PLAYING or STREAMING that are no longer the
                                // service's current track become STOPPED.
                                if (autoDownload && (cacheItemState == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.Status.PLAYING || cacheItemState == CacheItem.Status.STREAMING)) {
                                    if (!currentPlaylistOnService || !isCurrentServiceTrack) {
                                        // no longer played by the service
                                        host.audioCacheService.setItemStatus(downloadUri, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused; other service states leave it
                            // unchanged.
                            if (currentPlaylistOnService && isCurrentServiceTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemStatus(downloadUri, CacheItem.Status.STREAMING);
                                    } else {
                                        host.audioCacheService.setItemStatus(downloadUri, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(downloadUri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the flag and DOWNLOADED checks run; no play status
                    // is changed.
                    for (int index = 0, count = host.playlist.size(); index < count && !isCancelled(); index++) {
                        AudioItem audioItem = host.playlist.getItem(index);
                        if (audioItem != null) {
                            String downloadUri = audioItem.uri;
                            if (host.audioCacheService.hasItem(downloadUri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(downloadUri);
                                if (cacheItem.pinned) {
                                    if (!(enableCaching &&
                                            (host.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        host.audioCacheService.setItemFlag(downloadUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (enableCaching &&
                                                (host.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            host.audioCacheService.setItemFlag(downloadUri, true);
                                        } else {
                                            host.audioCacheService.setItemStatus(downloadUri, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService localAudioCache = host.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean)result;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && updated) {
                // refresh the list view
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
