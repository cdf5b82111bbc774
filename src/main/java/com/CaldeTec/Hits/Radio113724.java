/*
 * An activity that plays one radio playlist through a bound AudioService and shows it in a
 * RecyclerView with play, pause and stop controls. On create it either builds the playlist
 * straight from resource arrays or asks Radio113724_PlaylistManager, through startService intents,
 * to load or expand it. PlaylistManagerReceiver then installs the manager's playlist, hands it to
 * the service and refreshes the list. onStart binds the service and registers three
 * local-broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. All
 * these paths share the audioService, playlist, serviceBound and autoPlay fields. Context-menu
 * actions lead to ringtone setting behind a chain of permission checks, to sharing, to
 * cache-service downloads and to track-info dialogs.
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
import android.graphics.Color;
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
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.IdGenerator;
import unnamed.StreamInfo;
import unnamed.DownloadController;
import unnamed.DisplayUtils;

/**
 * Serves as the click listener for the control buttons and as the playlist adapter's track-click
 * and context-menu callbacks. updatePlaylistView passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Radio113724 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    /**
     * The checker is static, so every instance of this activity uses the same one.
     * isParentReachable consults it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Handles the playlist manager's outcome broadcasts. LOADED and EXPANDED both install the
     * manager's current playlist, with repeat forced to OFF and shuffle taken from preferences.
     * LOADED also saves the playlist and restores the now-playing display, while EXPANDED stops
     * the refresh spinner. NOT_LOADED falls back to expanding the playlist from resources, and an
     * ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist playlist = null;
            String action = intent.getAction();
            if ("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is evaluated before the playlist field is replaced, so it compares the
                // service against the playlist this activity held before the load. It is true when
                // the service has no playlist yet, or is already on that old playlist; in either
                // case the new instance is pushed to the service.
                boolean autoPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(Radio113724.this.playlist));
                // Repeat mode is always reset to OFF on a load, while shuffle comes back from the
                // stored PLAYLIST_MODE preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // This local variable shadows the field. It is filled from the manager's static
                // current playlist, which loadExpandedPlaylist and savePlaylist also set.
                playlist = Radio113724_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio113724.this.playlist = playlist;
                    Radio113724.this.playlist.repeatMode = repeatMode;
                    Radio113724.this.playlist.shuffleMode = shuffleMode;

                    // The playlist field already refers to the new instance here, so
                    // applyLoadedPlaylist receives the same object it will compare against. It may
                    // return without touching the service when the service is busy with a
                    // different playlist; the autoPlay block that follows can still replace the
                    // service's playlist.
                    applyLoadedPlaylist(Radio113724.this.playlist);

                    updatePlaylistView();

                    // Only the LOADED path saves explicitly. The EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra that loadExpandedPlaylist sets.
                    savePlaylist();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(Radio113724.this.playlist);
                        audioService.playerType = 3;
                    }

                    // This restores the time label, the play/pause buttons and, further on, the
                    // blinking of a paused player after the list has been rebuilt.
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        AudioService.State state = audioService.getState();
                        // A paused player blinks the time label, matching the Paused case in
                        // AudioServiceReceiver.
                        if (state == AudioService.State.Paused)
                        {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no stored playlist could be loaded, the playlist is rebuilt from the
                // resource arrays. This starts an EXPAND request and shows the refresh spinner,
                // and the answer arrives as PLAYLIST_EXPANDED.
                loadExpandedPlaylist();
            }
            else if ("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This uses the same rule as the LOADED branch: the service is only given the new
                // instance automatically when it is empty or already on this activity's previous
                // playlist.
                boolean autoPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(Radio113724.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                playlist = Radio113724_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio113724.this.playlist = playlist;
                    Radio113724.this.playlist.repeatMode = repeatMode;
                    Radio113724.this.playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(Radio113724.this.playlist);

                    updatePlaylistView();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(Radio113724.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when the manager had no playlist, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
            }
            else if ("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as the enum constant's name. Enum.valueOf throws
                // IllegalArgumentException for a name that PlaylistStatus does not define, and
                // only ERROR_EXPANDING leads to any action.
                String statusName = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Local broadcast manager obtained in onCreate. onStart registers the three receivers with it
     * and onStop unregisters them.
     */
    private LocalBroadcaster broadcastManager;
    private int toolbarColor;
    /**
     * Starts as Color.WHITE, which onCreate uses as the sign to replace it with
     * StationNameHelper.getStationId. The value is later passed to getStationName when a share
     * text falls back to the station name.
     */
    int defaultColor = Color.WHITE;
    /**
     * The last text put in the title view. It is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Together with pendingRequestValue, this carries a SET_* request code and a playlist position
     * across the asynchronous permission dialog and the system write-settings screen. The value -1
     * means nothing is pending, and every exit path of that chain resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallback pendingLoader;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * The initial value is replaced by applyThemeColors. onCreate calls it with -1, which sets
     * this field only when a toolbar theme resource resolves.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBindRequested becomes true as
     * soon as bindService is called. onStop unbinds when either flag is set, so a bind still
     * waiting for its connection is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and their handling in
     * onContextItemSelected. Only share is enabled initially.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private MenuItem refreshMenuItem;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. The track-info paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean textBlinkVisible = false;

    /**
     * The track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
     * none. It is consumed once by whichever of updatePlaylistView and onServiceConnected first
     * has both a playlist and the service, and is reset whether or not playback actually started.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share and listening text. Title "T", album "Al", artist "Ar", year "Y" give "T
     * (Al, Ar, Y)". Artist only gives "T (Ar)". Stream items append a space and the URL. With no
     * title the URL alone is used. A null item, or one with no title or URL, yields "".
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            trackInfo = item.title;
            // The parenthesised part appears only when album, artist or year is non-empty, and the
            // present values are joined with ", " in that order. For example, album "Al" and year
            // "Y" with no artist gives "T (Al, Y)", and year "Y" alone gives "T (Y)".
            if (hasAlbum || hasArtist || hasYear) {
                trackInfo = item.title + " (";
                if (hasAlbum) {
                    trackInfo += album;
                    if (hasArtist) {
                        trackInfo += ", " + artist;
                    }
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else if (hasArtist) {
                    trackInfo += artist;
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else if (hasYear) {
                    trackInfo += year;
                }
                trackInfo += ")";
            }
            // The URL is appended after a single space only when the item reports hasUrl. A titled
            // item without a URL therefore gives just the title text.
            if (item.hasUrl()) {
                if (trackInfo.length() > 0) trackInfo += " ";
                trackInfo += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackInfo = item.uri;
        }
        // An empty result is returned without wrapping in R.string.listening_to, so callers can
        // test for length 0 and substitute the station name.
        return (trackInfo.length() > 0) ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Reacts to AudioService broadcasts only while the service's playlist is this activity's
     * playlist. State, position and title changes coming from another playlist therefore never
     * touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.State state;
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                    int type = intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.State constant. Enum.valueOf
                    // throws NullPointerException when the extra is missing and
                    // IllegalArgumentException when the name is unknown.
                    state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        // While preparing, the service's now-playing text is shown, the pause
                        // button is displayed, blinking stops with the label forced visible, and
                        // the seek bar and time are reset to zero.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // The seek bar is looked up again because onStop clears the cached
                        // reference. The title is cleared unless it already shows the no_track
                        // string, so the "no track" message survives a stop.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updateNowPlayingUi reschedules progressUpdater, which drives the
                        // one-second time updates while playback continues.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // In the paused state the time label blinks and the play button returns.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) blinkHelper.start();
                            break;
                    }
                    // Every state change redraws all rows so the per-row play indicators follow
                    // the player. playlistView is set in onCreate before any receiver is
                    // registered.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same SEEK_POSITION value drives both the seek bar progress and the
                    // formatted time label, and falls back to 0 when the extra is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no_track string. Non-empty text that
                    // arrives while the player is stopped is replaced by "" unless the title
                    // currently shows no_track. For example, a stopped player whose title reads
                    // "Song A" receives "Song B" and ends up showing an empty title.
                    String text = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        state = audioService.getState();
                        if ((state == AudioService.State.Stopped) && (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title; an error broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The binder hands over the service through its serviceRef reference. An empty service
     * receives this activity's playlist. A service already on the same playlist keeps its own
     * instance, which this activity and the adapter then adopt so that both share one current
     * index and player state. In both cases auto-resume is switched off.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                if (blinkHelper != null) blinkHelper.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // The check uses the service playlist read before any setPlaylist call in this
                // callback. Playback starts only when the service is stopped, or is paused on a
                // different playlist, so a player that is running or paused on this playlist is
                // never interrupted.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // An explicit autoPlayTrack wins over the generic autoPlayPending, which starts at
                // index 0. Both are cleared whether or not playback started, so each auto-play
                // request is attempted only once.
                if (autoPlayTrack >= 0) {
                    if (canStart) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the audioService reference itself is kept.
            serviceBound = false;
        }
    };

    private boolean audioCacheBound;
    /**
     * On connection this sets the service's current cache to "audio_cache.dat" first and only then
     * loads this activity's "Radio113724_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");

            audioCacheService.loadCacheFile("Radio113724_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. Without the
     * permission it shows a rationale dialog or requests directly, and onRequestPermissionsResult
     * later finishes the job with the stored position. With the permission it maps the request
     * code to a RingtoneManager type and calls setRingtone at once.
     */
    private void setRingtoneWithPermission(int requestCode, int type)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = type;

        if (ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after this method has returned, so it reads
                                // the request code from the field instead of from the parameter.
                                ActivityCompat.requestPermissions(Radio113724.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returning here keeps the pending fields set, because onRequestPermissionsResult
            // still needs pendingRequestValue.
            return;
        }

        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_SOUND_REQUEST:
                setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_SOUND_REQUEST:
                setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The request is finished, including for an unrecognised request code, so the pending
        // state is reset.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Asks the playlist manager to load Radio113724_playlist.json, passing an age limit in
     * milliseconds. onCreate passes either 0 or 86400000 (24 hours), and onRestart passes
     * 86400000. PlaylistManagerReceiver receives the LOADED and NOT_LOADED broadcasts for this
     * action.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113724.PlaylistManager.action.LOAD", null, this, Radio113724_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", Radio113724_PLAYLIST_FILE);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a fetched item and its stream info. The task and pending item are cleared at once,
     * so onSaveInstanceState no longer stores the request, and the dialog work is posted to the
     * handler. A title "Rock FM" with stream title "Hits" becomes "Rock FM", two line separators,
     * then "Hits". The status line reads online when info.status is non-zero.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String data = "";
                    // The comparison with StreamInfo.empty() is by reference, so only that exact
                    // instance counts as no information. Online status and the listener and
                    // bitrate lines are built only for real info.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) trackInfoTitle = item.title + newline + newline + info.getTitle();
                        else trackInfoTitle = item.title;
                        data = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = data;
                    // Artist, album and year are blanked so that onPrepareDialog hides their rows;
                    // only the title, the trackInfoShoutcast text and the description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this activity's playlist and on the service's playlist, which may
     * be the same object, and stores its name under PLAYLIST_MODE with a synchronous commit.
     * getPlaylistMode reads that value back on later loads. The toast is shown only for a
     * non-empty message, so the options-menu variants, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets repeat through the service's setRepeatMode, rather than on its playlist field, then on
     * the local playlist, and stores the name under REPEAT_MODE. Playlist loads in this activity
     * still force repeat to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);

        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the `which` argument. The
     * separate cancel listener handles dismissal with back or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The play and pause buttons are always set to opposite visibilities. Pause shows only when
     * `playing` is true and the service is on this playlist; for example, playing=true while the
     * service is on another playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for any non-null uri when lastBadHtml is null. Otherwise the uri must differ
     * from lastBadHtml, and a false result makes onPrepareDialog show the empty info without
     * fetching.
     */
    private boolean isNewMetadata(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package.
     * The result comes back in onActivityResult with MANAGE_WRITE_SETTINGS_REQUEST, which
     * re-enters setRingtoneWithPermission with the saved code and position, so the storage
     * permission is checked after write-settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int value)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded playlist while keeping its current track. When the service
     * holds a different playlist that is neither equal to the field nor the same playlist as the
     * new one, the method returns early and leaves the service alone. Otherwise the service's
     * player state is copied to the new playlist before the push.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // By the time the receiver calls this, the playlist field already refers to
                // newPlaylist, so this compares the service playlist with the new instance. Equal
                // playlists skip the index search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept only while its item still matches the
                        // item the service reports as current. Otherwise the current item is
                        // looked up in the new list, first as an item and then by uri. For
                        // example, a uri at index 4 that moves to index 2 in the reloaded list
                        // gives index 2.
                        if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            index = -1;

                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the item at `position` as a ringtone, notification or alarm sound through
     * SetRingtoneService, passing the item, the playlist folder and the type. External storage
     * must be mounted, the playlist must exist and the index must be valid. Live streams are
     * refused, and the plain ringtone type is also refused on a device without phone service; each
     * refusal shows a toast.
     */
    private void setRingtone(int position, int type)
    {
        if (isExternalStorageMounted()) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onCreateTrackContextMenu adds entries with the action as the group id and the playlist
     * position as the item id, so this switch reads both back. An id of -1 or an unknown group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result = (position != -1);
        if (result) {
            switch (item.getGroupId()) {
                // Only the item is recorded here. Showing DIALOG_GETTING_TRACK_INFO reaches
                // onPrepareDialog, which starts the actual fetch.
                case CTX_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            pendingTrackItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // The ringtone, notification and alarm entries first need system write-settings
                // permission and then storage permission, each asked for through its own path
                // before setRingtone runs.
                case CTX_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
                        }
                    }
                    break;

                case CTX_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
                        }
                    }
                    break;

                case CTX_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_ALARM_SOUND_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, position);
                        }
                    }
                    break;

                // Uses the item's listening text, or the station name when the item has neither
                // title nor URI, and hands it to any app that accepts ACTION_SEND plain text.
                case CTX_MENU_SHARE:
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String trackInfo = buildListeningText(playlistItem);

                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            StationNameHelper.getStationName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                // Builds a PLAY intent for this position, wrapped in a PendingIntent, so the cache
                // service can start playback once the download is ready. A second PendingIntent
                // carries the playlist load intent. Each gets its own IdGenerator request code,
                // because PendingIntents with equal intents and equal request codes would be
                // shared by the system.
                case CTX_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if ((playlistItem != null) && playlistItem.isDownloadable()&& !playlistItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = playlistItem.title;
                            Intent serviceIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                               serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113724_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio113724_PlaylistManager.createLoadIntent(this, Radio113724_PLAYLIST_FILE);
                            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly. Without a binding,
                                // the same download is requested by starting the service with
                                // DOWNLOAD, AUTOPLAY true and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", playlistItem.uri);
                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                String eventName = getAnalyticsEventName();
                                String titleForAnalytics = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads the file without autoplay, directly through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case CTX_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if ((playlistItem != null) && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            Intent cacheIntent = null;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(playlistItem.uri);
                            } else {
                                cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            }
                            if (cacheIntent != null) {
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly or through a DELETE intent, depending on
                // whether the cache service is bound.
                case CTX_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            Intent cacheIntent = null;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", playlistItem.uri);
                            }
                            if (cacheIntent != null) {
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling has no intent fallback, so it does nothing unless the cache service
                // is bound.
                case CTX_MENU_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;

                // If the row is the current track of the service's playlist, playback is reset as
                // well. In both branches the cached position for the row's URI is set to 0 when
                // the cache service is available, and the list is redrawn.
                case CTX_MENU_CLEAR_HISTORY:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                String url = playlist.getItemUri(position);
                                audioCacheService.setItemPosition(url, 0);
                            }

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (audioCacheService != null) {
                            String url = playlist.getItemUri(position);
                            audioCacheService.setItemPosition(url, 0);

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CM_ID_PLAY:
                case CM_ID_PLAY_NOW:
                    playTrack(position);

                    String eventName = getAnalyticsEventName();
                    String titleForAnalytics = getActivityTitleForAnalytics();
                    break;

                // Stop and pause apply only when the row is the current track of the service's
                // playlist, so they never act on another row or on another playlist.
                case CM_ID_STOP:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case CM_ID_PAUSE:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * The time view is looked up only when the cached reference is missing, which is the case
     * after onStop clears the reference.
     */
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(value);
    }

    /**
     * A color of -1 means deriving the color from the toolbar theme's contrast color. The accent
     * is then tinted from the same theme. The color is applied as an SRC_IN filter to the play,
     * pause and stop icons and as text color to the title and time labels.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;

        int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeId), themeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(themeColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(themeColor);

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Every title change passes through here so statusText stays in step with the view.
     * onSaveInstanceState and the Stopped handling both read that field.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Sets the index before anything else, so the playlist sent to the service already points at
     * the chosen track. The adapter supplies the item, and nothing happens without an item or a
     * service. Clearing trackTitleView makes updateNowPlayingUi set the title again, because it
     * only writes the title while that reference is null.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // If the service is not bound yet, the PLAY intent itself is used to bind, and
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameId;
        switch (type)  {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * A negative position from the adapter is ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0) return;

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String titleForAnalytics = getActivityTitleForAnalytics();
    }

    /**
     * Entries carry the action as the group id and the position as the item id, the encoding that
     * onContextItemSelected decodes. Track info is offered only for a real item, and the ringtone
     * entry also needs phone service. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CTX_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CTX_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CTX_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The SET_* values double as permission request codes and as pendingRequestCode values.
     * Together with MANAGE_WRITE_SETTINGS_REQUEST they must stay distinct for onActivityResult and
     * onRequestPermissionsResult to route correctly.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;

    /**
     * The CTX_MENU_* and CM_ID_* values share the group-id space of one switch in
     * onContextItemSelected, so they must all differ from one another.
     */
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION_SOUND = 2;
    private static final int CTX_MENU_ALARM_SOUND = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_CACHE = 11;
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_DELETE = 19;

    private static final int CM_ID_PLAY = 14;
    private static final int CM_ID_PLAY_NOW = 15;
    private static final int CM_ID_PAUSE = 16;
    private static final int CM_ID_STOP = 17;
    private static final int CTX_MENU_CLEAR_HISTORY = 18;

    /**
     * The same file name is used for load, save, expand and the load intent that the cache action
     * embeds.
     */
    private static final String Radio113724_PLAYLIST_FILE = "Radio113724_playlist.json";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Puts a seed playlist built from the name, modes and class-name id in the manager's static
     * slot, then asks the manager to EXPAND it from the four track resource arrays and save the
     * result. The spinner starts now and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
     * status. The id matches the one the non-expandable path in onCreate uses.
     */
    private void loadExpandedPlaylist()
    {
        Intent serviceIntent = new Intent("com.CaldeTec.Hits.Radio113724.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113724_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio113724/radio_playlist_16";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio113724_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113724_track_files);
        serviceIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113724_track_titles);
        serviceIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113724_track_descriptions);
        serviceIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113724_track_types);

        serviceIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", Radio113724_PLAYLIST_FILE);
        serviceIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * The adapter is created on the first call and otherwise just given the new playlist, after
     * which the saved scroll position is restored. The auto-play step applies the same rule as
     * onServiceConnected, so whichever of the two runs first with both a playlist and a service
     * performs it.
     */
    private void updatePlaylistView()
    {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio113724));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads. doInBackground dereferences it,
         * so it must be set before execute.
         */
        Radio113724 radio;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true whenever a cache entry changed, and tells onPostExecute to redraw the
            // list.
            boolean updated = false;
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                boolean isKeepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = (CachePreferences.isAutoDownloadEnabled());
                if (radio.audioService != null) {

                    boolean isPlayingCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in for the service's
                    // current item in the isSameAs comparisons.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    // isCancelled is checked for every item, so the cancel(true) in onStop stops
                    // the loop between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);

                                // A pinned entry keeps its pin only while caching is enabled and
                                // its named file exists in the cache service's path; otherwise the
                                // pin is removed.
                                if (cacheItem.pinned) {
                                    boolean keepItem = false;
                                    if (isKeepCached) {
                                        if ((radio.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            keepItem = file.exists();
                                        } else {
                                            keepItem = false;
                                        }
                                    }
                                    if (!keepItem) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    // A downloaded, unpinned entry is pinned when caching is
                                    // enabled and its file exists, and is reset to NONE otherwise.
                                    // Either outcome counts as an update.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean keepItem = false;
                                        if (isKeepCached) {
                                            if ((radio.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0)) {
                                                File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                                keepItem = file.exists();
                                            } else {
                                                keepItem = false;
                                            }
                                        }
                                        if (keepItem) {
                                            radio.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // The status is the one read from cacheItem before the flag and
                                // status changes made just above.
                                CacheItem.Status state = cacheItem.status;

                                // With auto-download enabled, queued entries start downloading,
                                // except items that cannot be downloaded and live streams.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable()&& !item.type.isLiveStream()) {
                                      radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) {
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item is marked from the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Cached and uncached
                            // items are both marked.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and downloaded-file reconciliation
                    // runs; no player status is set.
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    boolean keepItem = false;
                                    if (isKeepCached) {
                                        if ((radio.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            keepItem = file.exists();
                                        } else {
                                            keepItem = false;
                                        }
                                    }
                                    if (!keepItem) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean keepItem = false;
                                        if (isKeepCached) {
                                            if ((radio.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0)) {
                                                File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                                keepItem = file.exists();
                                            } else {
                                                keepItem = false;
                                            }
                                        }
                                        if (keepItem) {
                                            radio.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean returned by doInBackground. The list is redrawn only when
            // something changed, the task was not cancelled and the list view exists.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (radio.playlistView != null)) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    protected LinearLayoutManager layoutManager;

    /**
     * Player preferences live in a shared file named after the audio activity, unlike the list
     * position, which uses this activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE name wins. Without one, the current playlist's mode is used, then
     * the service's mode, then SEQUENTIAL. An unknown stored name makes Enum.valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String modeName = (prefs != null) ? prefs.getString(PREFERENCE_PLAYLIST_MODE, null) : null;
        if (modeName != null) mode = Playlist.ShuffleMode.valueOf(modeName);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the stored "listIndex", which defaults to 0. Nothing happens before the layout
     * manager exists.
     */
    private void restoreListPosition()
    {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, with 0 when none is fully visible (-1). With a
     * playlist it also stores the player state name and the current index, and playerState must
     * then be non-null because name() is called on it.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.State state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is available and its playlist is the same playlist as this one.
     * The receivers and the now-playing updates all depend on this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = (audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    private int lastRotation = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * play once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    protected RecyclerView playlistView;
    /**
     * Records that the refresh spinner should start once the options menu exists. It is saved in
     * the instance state and consumed by onCreateOptionsMenu.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * The track-info dialog's contents and scroll offset. They are stored in onSaveInstanceState
     * and restored in onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Each tick flips the time label between visible and invisible. Callers that stop the timer
     * set the label back to visible themselves, so it never stays hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    private boolean shareOptionVisible = true;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Write-settings permission exists only from API 23 (M); on earlier releases this always
     * reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ringtones need telephony. A missing TelephonyManager is treated as having phone service, and
     * only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item does not exist yet, the request is deferred through progressWhenReady,
     * and onCreateOptionsMenu starts the animation once the item is created.
     */
    private void showRefreshProgress()
    {
        boolean wait = true;
        if (refreshMenuItem != null) {
            ActionViewAnimator.start(refreshMenuItem);
            wait = false;
        }
        progressWhenReady = wait;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when
     * trackTitleView is null, a position of -1 shows "0:00", and a playing service reschedules
     * progressUpdater after one second. Removing pending callbacks first keeps a single update
     * loop running.
     */
    private void updateNowPlayingUi()
    {

        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Updates the seek bar and time from the service, then reposts itself every 1000 ms while the
     * service is playing, so the loop ends by itself once playback stops. It posts on the seek bar
     * when one exists and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts this activity's playlist in the manager's static slot before sending SAVE, so the
     * manager saves this instance to Radio113724_playlist.json.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.CaldeTec.Hits.Radio113724.PlaylistManager.action.SAVE", null, this, Radio113724_PlaylistManager.class);
        serviceIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", Radio113724_PLAYLIST_FILE);
        Radio113724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113724_activity_title);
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
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A color of -1 leaves the controls' background unchanged. The accent argument is passed to
     * applyThemeColors, which treats -1 as a request to derive the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (viewGroup != null) {
                viewGroup.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Returning from the write-settings screen resumes the ringtone chain only if the permission
     * is now granted and both pending values are set. Position 0 counts as set because the check
     * is against -1; a refusal clears the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestValue != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, reads the auto-play
     * extras, then obtains the playlist. Without a running manager load, it loads an expandable
     * playlist through the manager or builds a fixed playlist straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.Radio113724_activity_title);

        // The ViewStub is replaced with radio_controls. Using View.NO_ID as the inflated id keeps
        // the inflated layout's own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View trinityView = stub.inflate();
            if (trinityView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        boolean fromNotification = false;
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultColor == Color.WHITE) {
            defaultColor = StationNameHelper.getStationId(this);
        }

        boolean wasShowingTrackInfo = false;
        // A saved pending track-info request counts as a showing dialog. That choice makes the
        // playlist load below use an age limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(WAITING_FOR_TRACK_INFO);
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extras are honoured only on a fresh start, so rotation or recreation
            // never restarts playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is already loading, the playlist arrives through the broadcasts. Only a
        // fresh start recomputes whether the playlist is expandable, and the spinner is shown when
        // the manager is expanding.
        if (!Radio113724_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113724_track_types,
                    R.array.Radio113724_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 when the track-info dialog was showing before recreation, and 86400000
                // (24 hours) otherwise.
                long maxAgeMillis = (showingTrackInfo || wasShowingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113724/radio_playlist_16";
                expander = expander.fromResources(this,
                        R.array.Radio113724_track_files,
                        R.array.Radio113724_track_titles,
                        R.array.Radio113724_track_descriptions,
                        R.array.Radio113724_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113724_track_types,
                        R.array.Radio113724_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio113724_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 derives the control colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Play gives the service this playlist and its current index, falling back to 0 without a
     * playlist. Previous and next go through the service while it plays this playlist, and
     * otherwise only move the local index and redraw. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
     * change.
     */
    @Override public void onClick(View view)
    {
        String eventName;
        String name;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    eventName = getAnalyticsEventName();
                    name = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * Share is always shown as an action. Refresh stays in the menu only when needRefreshAction is
     * set, and its item is kept so the spinner can animate on it. A deferred spinner request
     * starts here. The base class's three-argument overload builds the rest of the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items leave result false, so the superclass also sees them. The repeat items
     * need a playlist to be handled here. Refresh saves the list position and then expands. Share
     * prefers the service's now-playing text plus the current item's URI, then the local current
     * item, then the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                saveListState();
                loadExpandedPlaylist();

                String eventName = getAnalyticsEventName();
                String titleForAnalytics = getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.share:
                String trackInfo = ""; 
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The now-playing text is ignored when it is the no_track string, so a share
                    // never reads "listening to" no track.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackInfo = buildListeningText(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            StationNameHelper.getStationName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked. The pending request is cleared afterwards on every
     * path, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * For the info dialog, each row and its heading and divider are shown only when the text is
     * non-empty, and the description's scroll offset is restored after layout. For the progress
     * dialog, the fetch is started: stream metadata for live streams, an asset file descriptor for
     * assets (prefixed with the playlist folder), or TrackInfoLoader for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View secondaryView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (secondaryView != null) secondaryView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (secondaryView != null) secondaryView.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    secondaryView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (secondaryView != null) secondaryView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (secondaryView != null) secondaryView.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    secondaryView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (secondaryView != null) secondaryView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (secondaryView != null) secondaryView.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    secondaryView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (secondaryView != null) secondaryView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (secondaryView != null) secondaryView.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    secondaryView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (secondaryView != null) secondaryView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                       }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (secondaryView != null) secondaryView.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        // Stream metadata is fetched only when isNewMetadata accepts the URI;
                        // otherwise the dialog shows at once with empty info.
                        if (isNewMetadata(pendingTrackItem.uri)) {
                            AudioItem item = pendingTrackItem;
                            pendingTrackItem = item;
                            TrackInfoDownloadCallback callback = new TrackInfoDownloadCallback(this, item);
                            DownloadController task = new DownloadController(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        }
                    } else {
                        AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetDescriptorTask task = new AssetDescriptorTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                if ((playlist != null) && (playlist.folder != null) &&
                                        !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            TrackInfoLoader task = new TrackInfoLoader(callback);
                            trackInfoTask = task;
                           task.execute(item.uri);
                        }
                    }
                } else {
                    // When there is no pending item, for example after recreation with nothing
                    // saved, a runnable is posted that leaves the track-info flow without starting
                    // a fetch.
                    if (handler != null) {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Managed dialogs. The inflated track-info view is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels the task and removes the dialog, so the next
     * showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
         }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info task and stops blinking before the service reference is
     * dropped.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHelper != null) blinkHelper.stop();

        audioService = null;
        super.onDestroy();
    }

    /**
     * When the activity comes back and the playlist is expandable, the manager's stored status
     * decides what happens. EXPANDED triggers another expansion, SAVED reloads with a 24-hour age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio113724_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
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

    /**
     * The list position is saved each time the activity pauses, so restoreListPosition can return
     * to it after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        configChanging = false;
    }

    /**
     * Marks a configuration change while the retained instance is handed over.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Instance-state keys. onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String WAITING_FOR_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The scroll offset is read from the open dialog's scroll view only while the info dialog is
     * showing; otherwise the last stored offset is kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null){
            outState.putParcelable(WAITING_FOR_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service once through the START action, guarded by both bind flags, so repeated
     * starts do not stack bindings. Each of the three receivers is registered only when its field
     * is null, and onStop nulls them again. The now-playing display is then refreshed with
     * whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CaldeTec.Hits.Radio113724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The sync task is
     * cancelled, the service is unbound even while still connecting, and the receivers are
     * unregistered. The cached seek bar and title view are dropped so they are looked up again
     * later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio113724_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
 
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * The running cache sync task, if any. onStop cancels it with interruption and clears the
     * field.
     */
    private CacheSyncTask cacheTask;

}
