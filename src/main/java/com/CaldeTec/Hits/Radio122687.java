/*
 * Shows an audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * which it commands with start intents and hears back from through local broadcasts. The playlist
 * comes either straight from resource arrays or from Radio122687_PlaylistManager, which loads,
 * expands and saves it and reports back by broadcast to PlaylistManagerReceiver. onCreate picks
 * the playlist source and the auto-play flags, onStart binds the service and registers the
 * receivers, onServiceConnected reconciles the activity list with the service list and may
 * auto-play, and onStop undoes the binding and registrations. The shared state is the playlist
 * field, the audioService reference and a set of pending flags (auto-play, permission request,
 * track info request, refresh progress); each is cleared by whichever step consumes it. Per-track
 * context menus open a track info dialog, share text, set ringtones through a chain of permission
 * steps, and start or manage cache downloads.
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
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * The activity is its own click listener for the transport buttons and its own track click and
 * context menu listener for the PlaylistAdapter rows, so onClick, onTrackClick and
 * onCreateTrackContextMenu receive all of those events.
 */
public class Radio122687 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    //////////////////////////////////////////
    // Action Constants
    //////////////////////////////////////////
    private static final int REQ_CODE_ACTIVITY_WRITE_SETTINGS = 50;
    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as the value kept in
     * pendingPermissionRequest; requestStoragePermissionAndSet and onRequestPermissionsResult map
     * them to ringtone types 1, 2 and 4 before calling setAudioAsType.
     */
    private static final int REQ_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQ_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQ_CODE_ALARM_PERMISSION = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO is what starts the track info lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used as the group id of context menu entries, while the item id carries the track index, so
     * onContextItemSelected switches on getGroupId and reads the row from getItemId.
     */
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION = 2;
    private static final int MENU_ITEM_SET_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_IN_APP = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REMOVE = 18;
    private static final int MENU_ITEM_DELETE_CACHED = 19;

    // player type passed to the audio service
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, handed to refreshPlaylist as the playlist max age;
     * onCreate passes 0 instead while track info is shown or requested.
     */
    private static final long MAXIMUM_INDIVIDUAL_PLAYLIST_MAX_AGE = 60 * 60 * 24 * 1000; // 1 day

    //////////////////////////////////////////
    // Save State Constants
    //////////////////////////////////////////
    private static final String STATE_LIST_INDEX = "listIndex";
    /**
     * These two keys, like STATE_LIST_INDEX, go into the activity's getPreferences store in
     * savePlaylistState rather than into the instance-state Bundle.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_TRACK = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; the key names do not match
     * the fields they hold, e.g. STATE_PENDING_DB_UPDATE stores pendingTrackInfoItem and
     * STATE_FINISHED stores showingTrackInfo.
     */
    private static final String STATE_PENDING_DB_UPDATE = "GettingTrackInfo";
    private static final String STATE_FINISHED = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS_RUNNING = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle key for lastBadHtml, which hasNewHtml compares against a stream URI to decide whether
     * stream info is fetched again.
     */
    public static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    private static boolean sInitialState = true;
    /**
     * Shared across instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /** The toolbar color as determined by the palette library. */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle; it is saved in the Bundle, restored in
     * onCreate, and compared with the no_track string when the service stops.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; nearly every playback path checks
     * it for null and falls back to doing nothing or to acting on the activity list alone.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheServiceConnection; when it is null, the download and delete menu actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcaster broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog: filled by setStreamTrackInfo or by the tag loader
     * callback, rendered by onPrepareDialog, and carried through the Bundle so the dialog can be
     * shown again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null between the context menu choice and the
     * result, and a restored non-null value makes onCreate treat track info as requested.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    // used to call refresh of track info when we get a result from bad html parser
    volatile String lastBadHtml;

    /**
     * True when the playlist is managed by Radio122687_PlaylistManager (loaded, expanded and saved
     * through it) rather than built directly from resources; onRestart and onStop act only in that
     * case.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or updateList that finds both a playlist and the service consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while needRefresh is true; startProgress and stopProgress animate it when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while a startProgress call is waiting for the refresh menu item to exist;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The activity's list; onServiceConnected may swap it for the service's own instance of the
     * same playlist, and the manager broadcasts replace it with a freshly loaded one.
     */
    private Playlist playlist;
    private CacheCallback pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from StationNameHelper.getStationId; share paths use it to name
     * the station when no track text is available.
     */
    int accentIndex = -1;

    // permission requests
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this holds the track index of the pending request, or -1; onActivityResult
     * continues only when both fields are set.
     */
    private int pendingPermissionType = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a quick series of messages replaces the shown
     * text instead of queueing.
     */
    private Toast toast = null;
    /** The color used for text and icons of the media controls. */
    private int toolbarTextColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound and serviceStarting together stop onStart from binding twice; onStop unbinds
     * when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * As initialised, the ringtone, notification and alarm flags are false, so
     * onCreateTrackContextMenu adds none of those entries and onContextItemSelected ignores their
     * groups; share is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by each blinkTimer tick; when false the next tick hides the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int rotation = -1;
    /**
     * Track chosen by the launching intent's AutoPlayTrack extra; -1 means none, and the first
     * auto-play check that runs resets it.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; every later use checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            // Refreshes title, time and buttons now that the service can be queried, and makes a
            // paused track on this list blink its time.
            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Reconciles the lists: when the service holds the same playlist, the activity adopts
            // the service's instance so indices and player state agree; when the service holds
            // none, it receives the activity list; a different non-empty service list is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // update activity playlist to match service list
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        // useSeekableMediaPlayer returns false, so auto-resume is switched off
                        // here.
                        audioService.setAutoResume(useSeekableMediaPlayer());
                        useSeekableMediaPlayer();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // if service list is empty - update it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(useSeekableMediaPlayer());
                }
                useSeekableMediaPlayer();

                // An explicit AutoPlayTrack index wins over the default first track and returns
                // early. Both flags are cleared so updateList cannot start playback a second time.
                // Either plays only when the service is stopped, or paused on a different list.
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service stopped gives true; paused on this same list gives false,
                // leaving the paused track alone; paused on another list gives true.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    // Returning here skips the default first-track branch below, because the
                    // explicit index already consumed the request.
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With serviceBound false, playTrack binds again on its next call; audioService keeps
            // its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Sets the current cache name before loading the activity's own cache file, so the
            // load happens on the selected cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio122687_cache.dat");
            useSeekableMediaPlayer();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops any callback waiting on the cache service, since it can no longer be
            // delivered.
            pendingTask = null;
            useSeekableMediaPlayer();
        }
    };

    /**
     * Each tick shows or hides the current-time view and flips blinkVisible, so a paused track's
     * time flashes; stopBlinking stops the timer and forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once a second and reposts itself only while the service reports
     * playing, so the chain ends on its own when playback stops or pauses; a position of -1 means
     * none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar the next tick is posted on it; without one it is posted
                        // on currentTimeView, which updateNowPlaying clears before reposting so
                        // only one chain runs.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                final int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(formatTime(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share line: the title, then the non-empty values among artist, album and year in
     * brackets, then the URL when the item allows sharing it. Example: title "Song", no artist,
     * album "Live", year "1999" gives "Song (Live, 1999)". With no title, only the URL is used.
     * A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null
                    && itemTitle.length() > 0) {
                final String chapterAuthor1 = item.artist;
                final String chapterAuthor2 = item.album;
                final String chapterAuthor3 = item.year;
                final boolean haveChapterAuthor1
                        = chapterAuthor1 != null && chapterAuthor1.length() > 0;
                final boolean haveChapterAuthor2
                        = chapterAuthor2 != null && chapterAuthor2.length() > 0;
                final boolean haveChapterAuthor3
                        = chapterAuthor3 != null && chapterAuthor3.length() > 0;
                if (haveChapterAuthor1 || haveChapterAuthor2 || haveChapterAuthor3) {
                    String authors = itemTitle + " (";
                    if (haveChapterAuthor1) {
                        authors += chapterAuthor1;
                        if (haveChapterAuthor2) {
                            authors += ", " + chapterAuthor2;
                        }
                        if (haveChapterAuthor3) {
                            authors += ", " + chapterAuthor3;
                        }
                    } else if (haveChapterAuthor2) {
                        authors += chapterAuthor2;
                        if (haveChapterAuthor3) {
                            authors += ", " + chapterAuthor3;
                        }
                    } else if (haveChapterAuthor3) {
                        authors += chapterAuthor3;
                    }
                    itemTitle = authors + ")";
                }
                // Here the title is non-empty, so a URL-sharing item yields e.g. "Song (Live,
                // 1999) <uri>".
                shareText = item.hasUrl()
                        ? (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri
                        : itemTitle;
            } else {
                // Without a title the URI alone is shared when present; otherwise the result stays
                // empty and the share handlers substitute the station name.
                String itemUrl = item.uri;
                if (itemUrl != null
                        && itemUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Step two of the set-as-ringtone chain, after write-settings access: it stores the request
     * and track index, then either asks for storage permission (answered in
     * onRequestPermissionsResult, which reads the stored index) or, when already granted, sets the
     * sound at once and clears the pending pair.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;
        if (ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the request is made only after the user
            // accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // the dialog's onClick requests the permission and onCancel clears the pending request
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermissionRequest at click time, so the code sent
                                // is whatever is pending when the user taps OK.
                                ActivityCompat.requestPermissions(Radio122687.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            // showConfirmDialog gives both buttons this listener, so the Cancel
                            // button lands here and drops the pending request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Example: request code 3 (alarm) maps to ringtone type 4, the value getRingtoneTypeName
        // names as the alarm sound.
        switch (requestCode) {
            case REQ_CODE_RINGTONE_PERMISSION:
                setAudioAsType(trackIndex, 1);
                break;
            case REQ_CODE_NOTIFICATION_PERMISSION:
                setAudioAsType(trackIndex, 2);
                break;
            case REQ_CODE_ALARM_PERMISSION:
                setAudioAsType(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given max age;
     * the answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist from resources.
     */
    private void refreshPlaylist(long maxAge) {
        Intent i = new Intent("com.CaldeTec.Hits.Radio122687.PlaylistManager.action.LOAD", null, this,
                Radio122687_PlaylistManager.class);
        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio122687_playlist.json");
        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Entry point for stream info results, which may arrive off the main thread; the task fields
     * are cleared at once, and the dialog swap is posted to the handler so it runs on the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Fills the dialog fields before showDialog, because onPrepareDialog reads
                    // them when the dialog is shown.
                    setStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity list and the service list, which can be different
     * objects, then stores it under PLAYLIST_MODE, where getPlaylistMode reads it first on later
     * loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode playMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playMode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = playMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        // Menu paths pass null and show no toast; the shuffle indicator passes text and does.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the service and the activity list and stores the mode under REPEAT_MODE; a later
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast sets the activity list back to
     * getDefaultRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Builds the dialog fields for a live stream; the StreamInfo.empty() instance is compared by
     * identity and treated as no stream info, like null.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // add shoutcast stream info
            final String newLine = System.getProperty("line.separator");
            // Example: item "Radio X" with stream title "Song" gives "Radio X", a blank line, then
            // "Song"; an empty stream title leaves just "Radio X".
            trackInfoTitle = streamInfo.getTitle().length() > 0
                    ? item.title + newLine + newLine + streamInfo.getTitle()
                    : item.title;
            // Five lines: online or offline from status (any non-zero status counts as online),
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastInfo = getString(streamInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                    + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                    + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                    + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument; the cancel listener covers dismissal by back press or touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing state counts only when the service is playing this activity's list; play and pause
     * are then shown exclusively, one visible and the other gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * Needs a bound cache service to resolve the cache file name to a path; null or empty names
     * give false. CacheSyncTask uses it to check cached files on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null stream URI counts as new and onPrepareDialog downloads its stream info.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Step one of the set-as-ringtone chain on devices where canWriteSettings is false: OK opens
     * the system write-settings screen for this package, and onActivityResult with code 50
     * continues to requestStoragePermissionAndSet; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        startActivityForResult(intent, REQ_CODE_ACTIVITY_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded list while keeping its current track, unless the service is
     * busy with a different playlist, in which case the service is left unchanged.
     */
    private void updateServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list equals the activity's current list, the new list is handed
                // over without moving its index.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // carry the current track over to the new list
                    int index = serviceList.getCurrentIndex();
                    // The service index is kept only if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by URI. Example: service at index 3 while its current track sits at 5
                    // in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new list's own current
                    // index in place.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the live player state so the activity shows the service's state for the
                // new list.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    /**
     * A textColor of -1 means derive it: the contrast color of the toolbar_theme context becomes
     * the text color, and if no theme is set the previous toolbarTextColor stays. The controls are
     * then tinted with SRC_IN so only their shape takes the color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, toolbarTheme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The tint starts as the text color and is replaced by the theme-derived tint when a
        // toolbar theme exists.
        toolbarTint = toolbarTextColor;
        final int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = DisplayUtils.getTintColor(
                    DisplayUtils.createThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        // These locals shadow the button fields, so the cached fields are not touched here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream and, for ringtones (type 1), that the device has telephony; each
     * failure shows its own long toast. If all pass, SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setAudioAsType(int currentTrackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem recordedRingtoneItem
                        = playlist.isValidIndex(currentTrackIndex)
                        ? playlist.getItem(currentTrackIndex) : null;

                if (recordedRingtoneItem != null) {
                    if (recordedRingtoneItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", recordedRingtoneItem);
                    i.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view lazily, since onStop clears nothing here but the view may not be
     * inflated yet.
     */
    void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Moves the activity list's cursor, then sends the service a play intent for that index. The
     * item is read through the adapter, so recyclerView must exist and the adapter's list must
     * match the index.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(position)
                : null;
        if (item != null && audioService != null) {
            // The service gets the activity list before the play intent so TRACK_INDEX refers to
            // that list.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
            startService(i);
            // Clearing the cached title view makes updateNowPlaying, which sets the title only
            // when this view is null, refresh the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // When not bound, the play intent is also used to bind, and onServiceConnected
                // refreshes the now-playing display instead of the call below.
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Records the text in statusText before showing it, so it survives recreation even when the
     * view is missing.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static boolean useSeekableMediaPlayer() {
        return false;
    }

    /**
     * Applied to every playlist that the manager broadcasts deliver.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws, and
     * setAudioAsType passes only these three.
     */
    private String getRingtoneTypeName(int ringToneType) {
        switch (ringToneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringToneType);
        }
    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays: a template playlist with the same name and
     * id as onCreate's is stored statically with the manager, then the EXPAND intent passes the
     * array ids and asks for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.CaldeTec.Hits.Radio122687.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122687_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio122687/radio_playlist_23";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Uses the stored shuffle mode first, so a user's choice survives the rebuild.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio122687_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio122687_track_files);
        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio122687_track_titles);
        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio122687_track_descriptions);
        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio122687_track_types);

        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio122687_playlist.json");
        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startProgress();
    }

    /**
     * Installs the activity list in the RecyclerView (creating the adapter the first time),
     * restores the saved scroll position, then handles a pending auto-play. When audioService is
     * still null both auto-play flags stay set, so onServiceConnected acts on them later.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this, playlist,
                            R.layout.audio_list_row_radio122687));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // auto play on new list
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only when the service is stopped, or
                // paused on a different list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no explicit index and no pending launch auto-play there is nothing to
                // start.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so both launch requests are used up once the service
            // was present.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat choices, separate from the
     * per-activity getPreferences store used for scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored mode comes first. The playlist and service modes are consulted only when none
        // is stored.
        final String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        final Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // Example: nothing stored and an activity list in SHUFFLE gives SHUFFLE; nothing stored,
        // no list and no service gives SEQUENTIAL.
        return playlistMode == null
                ? playlist != null
                ? playlist.shuffleMode
                : audioService != null
                ? audioService.getShuffleMode()
                : Playlist.ShuffleMode.SEQUENTIAL
                : playlistMode;
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaylistState, or row 0 when nothing was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Runs in onPause and before a refresh; when no row is fully visible (-1), row 0 is saved
     * instead. The player state name and current index are stored too when a list exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing without the time view; otherwise it leaves the time visible so a stop mid-blink
     * does not keep it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False whenever the service or the activity list is missing; broadcast handling and button
     * states depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no separate write-settings grant, so it is always true there and
     * the write-settings dialog never appears.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a phone; a device reporting PHONE_TYPE_NONE
     * gives false, which hides the ringtone entry and refuses ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Animates the refresh item if the menu exists; otherwise it only records the request, which
     * onCreateOptionsMenu replays once the item is found.
     */
    void startProgress() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.start(refreshMenuItem);
            progressRunning = false;
        } else {
            // only start progress if action item is ready
            progressRunning = true;
        }
    }

    /**
     * Always clears the deferred flag, even when no menu item exists yet, so a later menu creation
     * does not start a stale spinner.
     */
    void stopProgress() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Refreshes title, time and buttons only when the service is playing this list. The title is
     * set only when the cached title view is null, which after onStop or playTrack forces a fresh
     * read of the service's now-playing text.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // show current seek time or 0:00 if we aren't playing yet
                int seekPosition = audioService.getPosition();
                setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single progressUpdater chain even when this runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE intent, which then
     * writes it to the playlist file.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.CaldeTec.Hits.Radio122687.PlaylistManager.action.SAVE", null, this,
                Radio122687_PlaylistManager.class);
        i.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio122687_playlist.json");
        Radio122687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions (for example RecyclerView.NO_POSITION, -1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group id selects the action and item id carries the row index, which onContextItemSelected
     * decodes; the track info entry is added only for a row whose item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs telephony, matching the check in
            // setAudioAsType.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_ITEM_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_ITEM_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ITEM_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122687_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen's result code is not used; canWriteSettings is checked again
     * instead, so a grant made there continues to the storage step and a refusal clears the
     * pending request. Other request codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_ACTIVITY_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send play, pause and stop intents to the service; previous and next go to
     * the service only when it plays this list, otherwise they just move the activity list's
     * cursor and redraw rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the activity list's current index, or 0 when there is no list.
                    i.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(i);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the click switches to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // change repeat mode to next mode on click
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or null
                // mode starts from OFF, so the first click gives ONE_TRACK.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 marks an entry that
        // is not a track action.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem musicItem = playlist.getItem(index);
                    if (musicItem != null) {
                        // Only stores the item and shows the progress dialog; onPrepareDialog for
                        // that dialog starts the actual lookup.
                        pendingTrackInfoItem = musicItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_ITEM_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is obtained first when missing;
                    // requestStoragePermissionAndSet then handles the storage permission and the
                    // actual setting.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQ_CODE_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_RINGTONE_PERMISSION, index);
                    }
                }
                break;
            case MENU_ITEM_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQ_CODE_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_NOTIFICATION_PERMISSION, index);
                    }
                }
                break;
            case MENU_ITEM_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQ_CODE_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_ALARM_PERMISSION, index);
                    }
                }
                break;
            case MENU_ITEM_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            // When the item gives no text (no title and no URI), the share falls
                            // back to the station name.
                            shareText = shareText.length() == 0
                                    ? getString(R.string.listening_to, StationNameHelper.getStationName(this, accentIndex))
                                    : shareText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null && streamItem.isDownloadable()
                            && !streamItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // intents that differ only in extras are kept as separate PendingIntents
                        // rather than matched to an earlier one.
                        int callbackBundleId = IdGenerator.next();
                        Playlist aPlaylist = playlist;
                        final String trackTitle = streamItem.title;
                        Intent audioServiceIntent
                                = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
                        audioServiceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (aPlaylist != null) {
                            audioServiceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", aPlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio122687_PlaylistManager.getBroadcastPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", trackTitle);
                        }
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent on the playlist file, along with the playlist id and broadcast
                        // prefix.
                        final Intent loadIntent
                                = Radio122687_PlaylistManager.createLoadIntent(this, "Radio122687_playlist.json");
                        audioServiceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // pending intent the cache service uses to start playback once downloaded
                        PendingIntent playActivityIntent = PendingIntent.getService(this, callbackBundleId,
                                audioServiceIntent, 0);
                        if (playActivityIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same play
                            // PendingIntent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(streamItem.uri, false, true, playActivityIntent);
                            } else {
                                Intent queueIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", streamItem.uri);
                                queueIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT",
                                        playActivityIntent);
                                startService(queueIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null && streamItem.isDownloadable()
                            && !streamItem.type.isLiveStream()) {
                        // Plain download without auto-play; live streams and non-downloadable
                        // items are skipped as above.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", streamItem.uri);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(streamItem.uri);
                        }
                    }
                }
                break;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null) {
                        audioCacheService.cancelDownload(streamItem.uri);
                    }
                }
                break;
            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_IN_APP:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_ITEM_PAUSE:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_ITEM_REMOVE:
                if (audioService != null && playlist != null) {
                    boolean updateActivity = false;
                    // For the current track of the playing list, playback is reset as well as the
                    // stored position; for other rows only the cache service's stored position is
                    // set to 0, which needs the cache service bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                        }
                        updateActivity = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                        updateActivity = true;
                    }
                    if (updateActivity) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_ITEM_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent
                                    = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI",
                                    streamItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(streamItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks made it do nothing.
        return true;
    }

    /**
     * Order matters: the broadcast manager must exist before onStart registers receivers, the
     * controls must be inflated before their buttons are wired, and saved state must be read
     * before the playlist source is chosen, since track info state changes the refresh max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.Radio122687_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in radio_controls.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentIndex == -1) {
            accentIndex = StationNameHelper.getStationId(this);
        }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(STATE_FINISHED);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_DB_UPDATE);
            // A lookup that was still running counts as requested track info, which makes the
            // refresh below use max age 0.
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(STATE_PROGRESS_RUNNING);
            needRefresh = savedInstanceState.getBoolean(STATE_PLAYLIST_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // A start track chosen by the launching intent; -1 when the extra is absent or the
            // activity is recreated.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Launches from a notification or recreations do not auto-play the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle: an expandable playlist is requested from it (the result
        // arrives by broadcast); otherwise the list is built from the resource arrays right away.
        // Example: a fresh launch with no track info sends max age 86,400,000 ms.
        if (!Radio122687_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122687_track_types,
                    R.array.Radio122687_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                refreshPlaylist(!showingTrackInfo && !trackInfoRequested ? MAXIMUM_INDIVIDUAL_PLAYLIST_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio122687/radio_playlist_23";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio122687_track_files,
                        R.array.Radio122687_track_titles,
                        R.array.Radio122687_track_descriptions,
                        R.array.Radio122687_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // The service may not be bound yet, so any auto-play is left to
                // onServiceConnected.
                updateList();
            }
        } else {
            // When the manager is already busy, its result arrives by broadcast after onStart
            // registers the receiver; only a fresh create computes the flags here, since a
            // recreation restored them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio122687_track_types,
                        R.array.Radio122687_track_files);
            }
            if (Radio122687_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to derive the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: the track info dialog clears showingTrackInfo on OK or cancel so it is not
     * restored after recreation; the progress dialog's cancel stops the lookup and removes the
     * dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled; pendingTrackInfoItem is cleared with
                        // it so a later save does not restore the request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Pins share as an always-shown action when enabled; the refresh item is kept only when
     * needRefresh, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startProgress();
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

    /**
     * Cancels the lookup so its callback no longer posts a dialog, and drops the service
     * reference.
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
     * goto_current_track only shows no_current_track. Refresh saves the scroll state and rebuilds
     * the list from resources instead of loading the saved file. Repeat items act only with a list
     * and otherwise fall to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then appends the current item's URI when sharing it is allowed. Example: "Song"
                // with a URL gives listening_to("Song") followed by a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                shareText = shareText.length() == 0
                        ? getString(R.string.listening_to, StationNameHelper.getStationName(this, accentIndex)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items report false, so super also receives them after the mode changes.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll and player state on every pause, so restoreScrollPosition finds the
        // latest position.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Runs on every showDialog. For track info it fills the view from the trackInfo fields; for
     * the progress dialog it starts the lookup that later replaces it with the track info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows track_has_no_title.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown only when its text is
                    // non-empty, and hidden otherwise so old values from a reused view do not
                    // linger.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // trackInfoScrollY is 0 for fresh results and the saved offset
                                // after recreation.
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Captured as final so the callbacks below read the item even after
                // pendingTrackInfoItem is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch stream info from their URI unless it equals lastBadHtml,
                    // in which case the item's own fields are shown with no stream info.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            DownloadController.DownloadCallback streamInfoListener = new DownloadController.DownloadCallback() {
                                @Override
                                public void onError(String url, int errorCode) {
                                }

                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            final DownloadController downloadController = new DownloadController(streamInfoListener);
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoTask = downloadController;
                            downloadController.execute(new String[]{item.uri});
                        } else {
                            // show the item's own info without downloading metadata again
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoCallback tagListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo t) {
                            onTrackInfoLoaded(t);
                        }

                        private void onTrackInfoLoaded(TrackInfo result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // A null result falls back to the item's own fields.
                            final String tagTitle = result != null ? result.title : item.title;
                            final String tagArtist = result != null ? result.artist : item.artist;
                            final String tagAlbum = result != null ? result.album : item.album;
                            final String tagYear = result != null ? result.year : item.year;
                            // Posted to the handler because the tag callback may run off the main
                            // thread and the dialogs must be changed on the handler's thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = tagTitle;
                                    trackInfoArtist = tagArtist;
                                    trackInfoAlbum = tagAlbum;
                                    trackInfoYear = tagYear;
                                    // Tag results carry no stream info, so that section is hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // assets are stored in a directory with this app's playlist name
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = assetDirectory != null && !"".equals(assetDirectory)
                                    ? assetDirectory + "/" + filename
                                    : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setStreamTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other item is read by URI with TrackInfoLoader.
                    TrackInfoLoader loaderTask = new TrackInfoLoader(tagListener);
                    trackInfoTask = loaderTask;
                    loaderTask.execute(new String[]{item.uri});
                    break;
                }
                // With no pending item the progress dialog is removed without a lookup.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code to ringtone type 1, 2 or 4 and uses the stored track index; an empty
     * grant array (an interrupted request) or a denial sets nothing. The pending pair is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionType, 1);
                }
                break;
            case REQ_CODE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionType, 2);
                }
                break;
            case REQ_CODE_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For a managed playlist, reads the manager's status: EXPANDED rebuilds it again from
     * resources, SAVED reloads the file with the one-day max age, and other statuses leave the
     * list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus playlistStatus = Radio122687_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                refreshPlaylist(MAXIMUM_INDIVIDUAL_PLAYLIST_MAX_AGE);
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
        // Marks that this instance is being carried over a configuration change; onPause resets
        // the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only when a lookup is pending, so onCreate's null check tells whether to treat
        // track info as requested.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_PENDING_DB_UPDATE, pendingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_FINISHED, showingTrackInfo);

        // save current scroll position of track info
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_PROGRESS_RUNNING, progressRunning);
        savedInstanceState.putBoolean(STATE_PLAYLIST_NEEDS_REFRESH, needRefresh);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the service with a START intent unless a bind is already done or under way, registers
     * three receivers once each, and refreshes the now-playing display from whatever service is
     * already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // refresh the player mode in case it was changed by settings
        playerMode = PodcastPreferences.getPlayerType(this);
        // bind audio service if not bound
        if (!serviceBound && !serviceStarting) {
            // Stays true until onStop, so repeated onStart calls before the connection arrives do
            // not bind twice.
            serviceStarting = true;
            Intent i = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
                // Receivers are registered with the local broadcaster, so only broadcasts sent
                // through it arrive here.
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
            IntentFilter filter = new IntentFilter(
                    "com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives audioService may be null or from an earlier binding;
        // updateNowPlaying returns without effect when the service is not playing this list.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the managed list unless the manager is already saving or expanding, so a save does
        // not race with its own work.
        if (playlistExpandable && !Radio122687_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the connection never arrived (serviceStarting), keeping each bind in
        // onStart matched by one unbind here.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            // Each receiver field is set to null so the next onStart registers a fresh one.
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
        // Stops blinking and the progress chain, then clears cached views so the next
        // updateNowPlaying looks them up again and refreshes the title.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * A swatch of -1 means none was found and the controls keep their background; the title color
     * still reaches applyToolbarColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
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
            final String action = intent.getAction();
            if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists the manager delivers, starts an expansion when loading failed, and stops
     * the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity list is replaced, so it compares the service's list
                // with the previous activity list; true also when the service has no list.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager hands the result over through its static slot, not through the
                // intent.
                Playlist newList = Radio122687_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    updateList();
                    // A loaded list is saved back; the expanded case below skips this because the
                    // EXPAND intent already asked for a save afterwards.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();
                    // A track paused on the new list blinks, as after binding.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    useSeekableMediaPlayer();
                }
                return;
            }
            if ("com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from the file is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newList = Radio122687_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    updateList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    useSeekableMediaPlayer();
                }
                // Stops the spinner even when the manager delivered no list.
                stopProgress();
                return;
            }
            // Equivalent to the action being ERROR; a saved notice needs no action.
            if (!"com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.CaldeTec.Hits.Radio122687.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
                        // Only an expansion failure affects the UI here, by stopping the refresh
                        // spinner.
                        case ERROR_EXPANDING:
                            stopProgress();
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
            useSeekableMediaPlayer();
        }
    }

    /**
     * Updates the controls from the service's broadcasts, ignoring all of them while the service
     * plays another list or either side is missing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and resets the time before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title on stop unless it is the no_track placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        // updateNowPlaying restarts the once-a-second progress chain for the new
                        // playback.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                isTimeDisplayEnabled();
                int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                setCurrentTime(formatTime(seekPosition));
                return;
            }
            if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String newStatusText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a new text arriving while the
                // service is stopped is blanked unless the current title is the placeholder.
                if (newStatusText != null && newStatusText.length() != 0) {
                    // keep the status blank once the service has stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                } else {
                    newStatusText = getString(R.string.no_track);
                }
                setTrackTitle(newStatusText);
                return;
            }
            // Equivalent to the action being ERROR; a track change needs no action here, and the
            // error message replaces the title.
            if (!"com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)
                    && "com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Used to sync cached items when playlist is refreshed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before execute,
         * because doInBackground dereferences it without a null check.
         */
        Radio122687 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the activity list in the background and reconciles each cached item with the
            // files on disk and the player state; it needs the bound cache service, and the return
            // value says whether any row must be redrawn.
            Playlist activityPlaylist = activity.playlist;
            boolean needNotify = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Read once per run, so a preference change during the walk affects only the next
                // run.
                final boolean cacheOnWifi = CachePreferences.isCacheEnabled();
                final boolean downloadQueuedItems = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // get whether this playlist is playing
                    final boolean isPlayingCurrentPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item.
                    final AudioItem currentItem =
                            isPlayingCurrentPlaylist
                                    ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = activity.playlist.size();
                    // Checks isCancelled on each item so a cancel from onStop ends the walk early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem musicItem = activity.playlist.getItem(i);
                        if (musicItem != null) {
                            final String filename = musicItem.uri;
                            final boolean currentlyPlaying = musicItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(filename)) {
                                // validate that cached items exist
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // A pinned item stays pinned only when caching is enabled and its
                                // file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(cacheOnWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheOnWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
                                    }
                                    needNotify = true;
                                }
                                // queue queued items again or mark items that stopped playing
                                final CacheItem.Status downloadStatus = cacheItem.status;
                                // Queued items are queued for download again when auto-download is
                                // on, except live streams and non-downloadable items.
                                if (downloadQueuedItems
                                        && downloadStatus == CacheItem.Status.QUEUED) {
                                    if (musicItem.isDownloadable() && !musicItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(musicItem.uri);
                                    }
                                } else if ((downloadStatus == CacheItem.Status.PLAYING
                                        || downloadStatus == CacheItem.Status.STREAMING)
                                        && !(isPlayingCurrentPlaylist && currentlyPlaying)) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.Status.STOPPED);
                                    needNotify = true;
                                }
                            }
                            // if it is the current item - update the item playing status
                            if (isPlayingCurrentPlaylist && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(filename,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    needNotify = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.Status.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and unchanged items skip
                    // the redraw flag through continue.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem musicItem = activity.playlist.getItem(i);
                        if (musicItem != null) {
                            final String filename = musicItem.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                // validate that cached items exist
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.pinned) {
                                    if (cacheOnWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOnWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
                                    }
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needNotify;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed, the task was not cancelled and the
         * recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needNotify = (Boolean) result;
            if (!isCancelled() && needNotify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
