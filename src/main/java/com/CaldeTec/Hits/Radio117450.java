/*
 * Drives the radio screen: a RecyclerView playlist with play, pause and stop controls, fed by a
 * bound AudioService and, when connected, an AudioCacheService. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by the Radio117450_PlaylistManager service,
 * whose results arrive in PlaylistManagerReceiver and are reconciled with the playlist the audio
 * service holds. Service broadcasts update the title, time, blinking pause display and buttons,
 * but only while the service holds this screen's playlist. Context and options menus share tracks,
 * show track info dialogs, manage cached files and set ringtone, notification or alarm sounds
 * through a permission round trip kept in the pending fields. Binding and receiver registration
 * happen in onStart and are undone in onStop, and the pair must stay balanced for the next start
 * to bind again.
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
import unnamed.AdLoader;
import unnamed.ActionViewAnimator;
import unnamed.AssetDescriptorTask;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.TimeFormatter;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * Acts as click listener for its own play, pause and stop buttons and as the track-click and
 * context-menu listener that the PlaylistAdapter is built with in refreshPlaylistView, so row taps
 * arrive in onTrackClick and long presses in onCreateTrackContextMenu.
 */
public class Radio117450 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can put it back; the Stopped handlers compare
     * it with the no_track string.
     */
    private String statusText;
    /**
     * Filled by playbackConnection once the bind completes and cleared in onDestroy, so uses check
     * it for null first, except the prev and next paths, which reach it only after
     * isPlaylistActive has confirmed it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only when cacheConnection connects; while it is null the download and delete actions
     * start AudioCacheService with an intent instead, and cancel, reset and CacheSyncTask skip
     * their cache work.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are registered on the local broadcaster in onStart and unregistered and
     * nulled in onStop; a null field means not registered, which keeps onStart from registering
     * the same receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcaster broadcastManager;
    /**
     * Background reconciliation of cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view, saved with instance state and reapplied after the
     * description is set; every newly loaded info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; a null or empty one hides its heading,
     * divider and text, and all of them travel through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set before the progress dialog opens and cleared when
     * results are shown or the fetch is cancelled. It is saved as GettingTrackInfo so a recreated
     * activity, whose managed progress dialog is restored, starts the fetch again in
     * onPrepareDialog.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, a TrackInfoLoader, AssetDescriptorTask or DownloadController; cancelling
     * the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status request reported an error; isNewHtml makes a later
     * request for that same uri skip the fetch and show empty stream info. Being volatile, a write
     * made on one thread is visible to the next read on another.
     */
    volatile String lastBad7Html;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
     * comes through the manager service instead of being built in onCreate, onRestart reloads or
     * re-expands it, and onStop saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * A fresh launch not opened from the notification plays track 0 once both the service and a
     * playlist exist; the flag is cleared after the first attempt, whether or not it played.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, null until the menu is built or when the menu removes
     * it; the spinner helpers animate it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can
     * start the animation; kept across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh action; it is set when the playlist comes through
     * the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel reset it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be built here, replaced by the manager's loaded or
     * expanded playlist, or swapped for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    private CacheCallback pendingTask;
    /**
     * Views are looked up lazily and cached; onStop nulls seekBar and trackTitleView, and
     * playTrack nulls trackTitleView, to force a fresh lookup and a title refresh.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks StationNameHelper for the station id; both share paths use it to name
     * the station when there is no track text.
     */
    int appNameRes = -1;
    /**
     * Sound request waiting for a permission answer, -1 in both fields meaning none. Request types
     * 1, 2 and 3 map to the ringtone, notification and alarm sound types and double as the storage
     * permission request codes.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of one still showing
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors from onCreate and again when the toolbar swatch is ready;
     * themeColor colors the control icons and texts.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; serviceStarting
     * marks a bind that was requested but may not have connected yet. Together they keep onStart
     * from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context menu entries and their handlers; a disabled feature's
     * entry is neither added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuShown = true;
    /**
     * Next visibility the blinker applies to the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; track info results are posted through it before they touch dialogs and fields.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and a set index takes priority over autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. Connecting reconciles the service's playlist with this one and
     * then tries any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio117450.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio117450.this.serviceBound = true;
            // The UI is refreshed before the playlist checks below, so it reflects whatever the
            // service held when the bind completed.
            Radio117450.this.updatePlayerState();
            // A service already paused on this playlist starts the time display blinking, as a
            // Paused broadcast would.
            if (Radio117450.this.audioService != null && Radio117450.this.isPlaylistActive() && Radio117450.this.audioService.getState() == AudioService.State.Paused && Radio117450.this.blinker != null) {
                Radio117450.this.blinker.start();
            }
            // Nothing is reconciled until both a playlist and the service exist;
            // refreshPlaylistView runs the same auto-play rules when the playlist arrives after
            // the bind.
            if (Radio117450.this.playlist != null && Radio117450.this.audioService != null) {
                Playlist playlist = Radio117450.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // and has auto-resume turned off.
                if (playlist == null || playlist.size() == 0) {
                    Radio117450.this.audioService.setPlaylist(Radio117450.this.playlist);
                    Radio117450.this.audioService.playerType = 3;
                    Radio117450.this.audioService.setAutoResume(false);
                } else if (Radio117450.this.playlist.isSamePlaylist(playlist)) {
                    // For the same playlist the activity adopts the service's instance, which
                    // carries the service's current index and state, and points the adapter at it
                    // so row markers match playback. A different playlist in the service is left
                    // alone.
                    Radio117450.this.playlist = playlist;
                    Radio117450.this.audioService.playerType = 3;
                    Radio117450.this.audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio117450.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // An explicit AutoPlayTrack from the launching intent takes priority over playing
                // the first track. Both requests are cleared so each fires only once.
                // Either plays only when the service is stopped, or paused on a different playlist.
                boolean canAutoPlay = Radio117450.this.audioService.isStopped() || (Radio117450.this.audioService.isPaused() && !Radio117450.this.playlist.isSamePlaylist(playlist));
                if (Radio117450.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio117450.this.playTrack(Radio117450.this.autoPlayTrack);
                    }
                    Radio117450.this.autoPlayTrack = -1;
                    Radio117450.this.autoPlayFirst = false;
                } else if (Radio117450.this.autoPlayFirst) {
                    if (canAutoPlay) {
                        Radio117450.this.playTrack(0);
                    }
                    Radio117450.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio117450.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect the current cache name is set first and this
     * screen's own cache file is loaded after it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio117450.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio117450.this.cacheBound = true;
            Radio117450.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Radio117450.this.audioCacheService.loadCacheFile("Radio117450_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Disconnecting drops any pending cache callback along with the bound flag.
            Radio117450.this.cacheBound = false;
            Radio117450.this.pendingTask = null;
        }
    };
    /**
     * Each tick flips the time view between shown and hidden; starting from blinkVisible false,
     * the first tick hides it, the second shows it, and so on. Paused states start it, other
     * states stop it and force the view visible so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio117450.this.timeCurrentView != null) {
                if (Radio117450.this.blinkVisible) {
                    Radio117450.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio117450.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio117450.this.blinkVisible = !Radio117450.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service's position once a second. Each run reposts itself only while the service
     * reports playing, so the loop ends by itself on pause or stop; a position of -1 is shown as
     * 0:00. Without a seek bar it reposts through the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio117450.this.audioService != null) {
                if (Radio117450.this.seekBar != null) {
                    int position = Radio117450.this.audioService.getPosition();
                    if (position != -1) {
                        Radio117450.this.seekBar.setProgress(position);
                        Radio117450.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio117450.this.seekBar.setProgress(position);
                        Radio117450.this.setTimeText("0:00");
                    }
                    if (Radio117450.this.audioService.isPlaying()) {
                        Radio117450.this.seekBar.postDelayed(Radio117450.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                int position = Radio117450.this.audioService.getPosition();
                if (position != -1) {
                    Radio117450.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio117450.this.setTimeText("0:00");
                }
                if (Radio117450.this.audioService.isPlaying()) {
                    Radio117450.this.timeCurrentView.postDelayed(Radio117450.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. A title with details becomes, for example, "Song (Artist, Album,
     * 1999)", keeping the same order but leaving out empty parts: "Song (Artist, 1999)". Without a
     * title the uri is used. Shareable uris are added after a space. A non-empty result is wrapped
     * in the listening_to string, and an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String details;
        String itemText;
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String detailsStart = title + " (";
                    // Artist leads when present with album and year after it; without an artist
                    // the album leads, and without both the year stands alone, as in "Song
                    // (1999)".
                    if (hasArtist) {
                        String artistDetails = detailsStart + artist;
                        if (hasAlbum) {
                            artistDetails = artistDetails + ", " + album;
                        }
                        if (hasYear) {
                            details = artistDetails + ", " + year;
                        } else {
                            details = artistDetails;
                        }
                    } else {
                        if (hasAlbum) {
                            String albumDetails = detailsStart + album;
                            if (hasYear) {
                                albumDetails = albumDetails + ", " + year;
                            }
                            details = albumDetails;
                        } else {
                            if (hasYear) {
                                details = detailsStart + year;
                            } else {
                                details = detailsStart;
                            }
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.hasUrl()) {
                    itemText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    itemText = title;
                }
                trackText = itemText;
            }
        }
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
    }

    /**
     * Gets storage access and then sets the track's sound. The request is stored in the pending
     * fields first because the rationale dialog and the permission result both finish later and
     * read it back from there.
     */
    private void requestSetSound(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // Without the write permission the flow either explains first or asks directly, and
        // returns without clearing the pending request, which the answer handlers then finish.
        if (ContextPermissions.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The confirm dialog uses this listener for both buttons. The positive
                        // button requests the permission using the stored request type as the
                        // code. Every other answer drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio117450.this.pendingRequestType = -1;
                                Radio117450.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio117450.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio117450.this.pendingRequestType);
                                return;
                            default:
                                Radio117450.this.pendingRequestType = -1;
                                Radio117450.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio117450.this.pendingRequestType = -1;
                        Radio117450.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request type doubles as the request code, so onRequestPermissionsResult can tell
            // which sound was wanted.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request type 3 becomes sound type 4, which getSoundTypeLabel names the alarm sound;
        // types 1 and 2 pass through unchanged and any other type sets nothing.
        switch (requestType) {
            case 1:
                setTrackSound(trackIndex, 1);
                break;
            case 2:
                setTrackSound(trackIndex, 2);
                break;
            case 3:
                setTrackSound(trackIndex, 4);
                break;
        }
        // With permission already held the request is finished here, so the pending fields are
        // reset.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * maxAgeMillis as extras; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter triggers expansion from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio117450.PlaylistManager.action.LOAD", null, this, Radio117450_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio117450_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows fetched stream information. The fetch state is cleared at once so the progress
     * dialog's cancel listener and onSaveInstanceState no longer see a fetch in progress; the
     * dialog swap itself is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String streamInfoText;
                    Radio117450.this.removeDialog(3);
                    // Null or empty stream info shows just the item title with no stream section,
                    // which hides that part of the dialog.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Radio117450.this.trackInfoTitle = audioItem.title;
                        streamInfoText = "";
                    } else {
                        // With a stream title the dialog title becomes the item title, a blank
                        // line and the stream title. The stream section lists status, current and
                        // unique listeners, peak, maximum and bitrate on separate lines; a status
                        // of 0 reads as offline, any other value as online.
                        String newLine = System.getProperty("line.separator");
                        Radio117450.this.trackInfoTitle = streamInfo.getTitle().length() > 0 ? audioItem.title + newLine + newLine + streamInfo.getTitle() : audioItem.title;
                        streamInfoText = (((((((Radio117450.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine) + Radio117450.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))) + newLine) + Radio117450.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))) + newLine) + Radio117450.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))) + newLine) + Radio117450.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    // Stream info carries no tags, so artist, album and year are blanked and their
                    // rows hide.
                    Radio117450.this.trackInfoShoutcast = streamInfoText;
                    Radio117450.this.trackInfoArtist = "";
                    Radio117450.this.trackInfoAlbum = "";
                    Radio117450.this.trackInfoYear = "";
                    Radio117450.this.trackInfoDescription = audioItem.description;
                    Radio117450.this.trackInfoScrollY = 0;
                    Radio117450.this.showingTrackInfo = true;
                    Radio117450.this.showDialog(2);
                    Radio117450.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the mode into this playlist and the service's playlist, persists its enum name under
     * PLAYLIST_MODE, where getShuffleMode reads it first, and toasts a non-empty message. The
     * options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, the playlist field is set, the name is stored
     * under REPEAT_MODE and an optional toast follows. Loaded or freshly built playlists still
     * start with repeat OFF, as the playlist receiver and onCreate set it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on which button fired; the cancel
     * listener covers dismissal by back or an outside touch, where no button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when the service is playing this activity's playlist; in every other case,
     * including another playlist playing, the play button shows instead.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks that a file
     * exists at the path the cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last failing one; a null uri gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * Opens the system screen where the user can grant this package WRITE_SETTINGS. The request is
     * stored first; onActivityResult with code 50 retries requestSetSound if the grant was given,
     * and every other answer drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio117450.this.pendingRequestType = -1;
                        Radio117450.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        Radio117450.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio117450.this.pendingRequestType = -1;
                        Radio117450.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio117450.this.pendingRequestType = -1;
                Radio117450.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track and state.
    private void syncPlaylistWithService(Playlist playlist) {
        // Nothing happens without a service or a new playlist.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no playlist just receives the new one.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals this one the index repair is skipped;
                // otherwise a different playlist in the service makes the method return before
                // anything is handed over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service is playing; otherwise that item is looked up in the new playlist
                    // with indexOf and then by uri, so a track that moved from index 3 to 5 in a
                    // reload is found at 5. An index the new playlist can't hold is not applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's player state so row markers match playback.
                playlist.playerState = this.audioService.getState();
            }
            // Reached both for an empty service playlist and after the index repair.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 asks for the contrast color of the toolbar theme; if the theme attribute can't
     * be resolved themeColor keeps its previous value. SRC_IN repaints the play, pause and stop
     * icons in themeColor while keeping their shapes, and the title and time texts take the same
     * color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int contrastThemeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (contrastThemeResId != 0) {
                this.themeColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, contrastThemeResId));
            }
        } else {
            this.themeColor = color;
        }
        this.tintColor = this.themeColor;
        int tintThemeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tintThemeResId != 0) {
            this.tintColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, tintThemeResId), this.themeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone for ringtones, type 1. Each failure shows a long toast naming the problem; only
     * when all pass is SetRingtoneService started with the item, the playlist folder and the sound
     * type.
     */
    private void setTrackSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            } else if (!hasPhone() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        }
    }

    /**
     * Looks the time view up on first use; nothing is shown when the layout has none.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Plays track trackIndex through the service. The item is read from the adapter, so nothing is sent if
     * the adapter or item is missing. The service receives this activity's playlist first, so the
     * index refers to it.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlayerState, which sets the title only
            // while that field is null, read the new now-playing text.
            this.trackTitleView = null;
            // Without a live bind the same intent is used to bind; onServiceConnected then calls
            // updatePlayerState, so it is skipped here.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playbackConnection, 1);
                return;
            }
            updatePlayerState();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Type 3 throws
     * like any unknown value, since requestSetSound turns request 3 into type 4 before a label is
     * needed.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Builds "radio_event" by lower-casing the type name and appending the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets as the manager's current playlist one built from an expander carrying the resource
     * name, automatic expansion, the stored shuffle mode, repeat OFF and this class name as id,
     * then sends EXPAND with the four track arrays and asks the manager to save afterwards.
     * PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio117450.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio117450_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio117450/radio_playlist_30";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio117450_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio117450_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117450_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117450_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117450_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio117450_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved position. The auto-play rules repeat those in onServiceConnected, so whichever
     * arrives second, the service or the playlist, starts playback: the requested track, or else
     * track 0, plays only when the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio117450));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayFirst = false;
                } else if (this.autoPlayFirst) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    this.autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * A named preferences file, read by getShuffleMode and written by the mode setters; the list
     * position lives instead in the activity's own file from getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
    }

    /**
     * A stored name wins, and valueOf throws IllegalArgumentException on a name the enum lacks.
     * Without one the mode comes from this playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();
        String storedMode = appPreferences != null ? appPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saveListPosition stored, 0 when none was stored yet.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible, together with the playlist's player state and
     * current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Gate for service broadcasts and the pause button: they apply only when the service's
     * playlist is the same as the one shown here.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 WRITE_SETTINGS needs an explicit user grant that Settings.System.canWrite
     * reports; on earlier versions no such grant exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, value 0, means none,
     * which blocks ringtone setting and hides its menu entry.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Animates the refresh action if it exists; otherwise it records the request so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            ActionViewAnimator.start(this.refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenActionReady = startWhenReady;
    }

    /**
     * Also clears any pending start, so a menu built later shows no spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            ActionViewAnimator.stop(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Acts only while the service holds this playlist. The title is read only when the title view
     * isn't cached, which playTrack and onStop arrange by nulling it; a -1 position shows 0:00. A
     * pending progress update is removed before a new one is posted, so repeated calls keep a
     * single one-second loop.
     */
    private void updatePlayerState() {
        if (this.audioService != null && isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set before the SAVE intent goes out, the same order
     * expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio117450.PlaylistManager.action.SAVE", null, this, Radio117450_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio117450_playlist.json");
        Radio117450_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back with getItemId; an invalid position gets no entries.
        // Track info is offered only for an existing item, and the ringtone entry also needs a
        // phone.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio117450_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the one requestWriteSettingsPermission uses. With the grant given and a
        // complete pending request, requestSetSound starts over and may still ask for storage
        // access; without the grant the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                    requestSetSound(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it holds this playlist; otherwise they
                // only move this playlist's current index and redraw the list, and without a
                // playlist a toast reports it.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, so the toggle
                // follows preferences even before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id != R.id.indicator_repeat) {
            } else {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // mode counts as OFF, so a press selects ONE_TRACK, which still reaches the
                // service and the preferences.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int changed;
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track position and goes to the superclass. Known groups
        // return true even when a check fails and nothing happens; unknown groups fall to the
        // superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound groups first secure WRITE_SETTINGS, going through
            // requestWriteSettingsPermission when it is missing, and only then call
            // requestSetSound, which handles storage access.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                }
                break;
            // Sends buildNowPlayingText for the row as plain text through ACTION_SEND, or
            // "listening to" the station name when that text is empty.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNameHelper.getStationName(this, this.appNameRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
            // fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.trackInfoItem = item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Download and play: a PLAY intent for AudioService with the row index, player type,
            // playlist id, manager action prefix, optional title and a PendingIntent that reloads
            // the saved playlist is wrapped in a PendingIntent and handed to the download as its
            // autoplay intent. Each PendingIntent gets its own request code from IdGenerator, so
            // the system keeps them apart.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio117450_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio117450_PlaylistManager.createLoadIntent(this, "Radio117450_playlist.json");
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the uri, the autoplay flag and the intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            // Download only, for downloadable items that aren't live streams, by the same two
            // routes with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                            break;
                        } else {
                            Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; any other row is ignored.
            case 16:
                if (this.audioService != null) {
                    boolean isCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            case 17:
                if (this.audioService != null) {
                    boolean isCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            // Restart from the beginning: the current track is reset in the service and its stored
            // cache position set to 0; another track only has its cache position reset, which
            // needs the cache service. The list redraws only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    changed = 0;
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = 1;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemId), 0);
                        changed = 1;
                    }
                    if (changed != 0) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // isn't bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            break;
                        } else {
                            Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.Radio117450_activity_title);
        // Inflates the radio controls into the stub; NO_ID lets the inflated layout keep its own
        // id, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons found in the layout are wired to onClick; missing ones are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes don't alter its own size, so
        // it can skip relayouts for them.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = StationNameHelper.getStationId(this);
        }
        if (bundle != null) {
            // A track info dialog that was showing, or a fetch in progress saved as
            // GettingTrackInfo, counts as restoring track info, which makes the playlist load
            // below pass a max age of 0 instead of one day.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is taken from the intent only on a fresh start, never after recreation;
            // opening from the notification suppresses playing the first track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = bundle == null && !fromNotification;
        // When the manager isn't already loading or expanding, an expandable playlist is loaded
        // through it with 86400000 ms, one day, as max age, or 0 while track info is showing or
        // restored; otherwise the playlist is built from the resource arrays at once and shown.
        if (!Radio117450_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio117450_track_types, R.array.Radio117450_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio117450/radio_playlist_30";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Radio117450_track_files, R.array.Radio117450_track_titles, R.array.Radio117450_track_descriptions, R.array.Radio117450_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, the expandable flag is computed only on a fresh start, since
            // the bundle supplied it otherwise, and the spinner shows while an expansion runs; the
            // result then arrives through the playlist receiver.
            if (bundle == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio117450_track_types, R.array.Radio117450_track_files);
            }
            if (Radio117450_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors for the theme's contrast color until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; OK and cancel both clear showingTrackInfo, so
            // onPrepareDialog and onSaveInstanceState treat it as closed.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio117450.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio117450.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
            // fetch, forgets the item and removes the dialog, so a later showDialog(3) creates a
            // fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio117450.this.trackInfoTask != null) {
                            Radio117450.this.trackInfoTask.cancel(true);
                            Radio117450.this.trackInfoTask = null;
                            Radio117450.this.trackInfoItem = null;
                            Radio117450.this.removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action stays only when needRefreshAction is set; a spinner requested before
        // the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a fetch still running and drops the service reference, so code that runs
        // afterwards finds no service.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // The repeat items are handled only when a playlist exists. The shuffle items leave handled
            // false, so the superclass also sees them.
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Share prefers the service's now-playing text, unless it is empty or the no_track
            // placeholder, and appends the current item's uri after a space when it has one;
            // without a service track the playlist's current item is described instead, and empty
            // text falls back to the station name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNameHelper.getStationName(this, this.appNameRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position first, then re-expands the playlist from resources through
            // the manager.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after
        // recreation or a playlist reload.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The framework calls this before each showing of a managed dialog, including one restored
        // after recreation, so both the dialog contents and the fetch are started from here.
        switch (id) {
            case 2:
                // Fields are copied into the dialog only while showingTrackInfo is set.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text.
                        titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist, album, year, stream info and description, hides its
                    // heading, divider and text when its value is null or empty, and shows them
                    // with the value otherwise.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // description has been set on the view.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio117450.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Files that aren't live streams get their tags read: assets through an
                // AssetDescriptorTask on an opened descriptor, anything else through a
                // TrackInfoLoader on the uri, both reporting to the same callback.
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        this.trackInfoItem = audioItem;
                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                            private void onError(Exception exc) {
                                Radio117450.this.showTrackInfo(audioItem, StreamInfo.empty());
                            }

                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                // A null result shows the dialog with only the item's title and
                                // description, the same as the error path.
                                if (trackInfo == null) {
                                    onError(null);
                                    return;
                                }
                                // Fetch state is cleared before the UI work is posted, so a cancel
                                // in between finds no task to cancel.
                                Radio117450.this.trackInfoTask = null;
                                Radio117450.this.trackInfoItem = null;
                                if (Radio117450.this.uiHandler != null) {
                                    Radio117450.this.uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // A file shows its tags in place of the stream figures.
                                            Radio117450.this.removeDialog(3);
                                            Radio117450.this.trackInfoTitle = audioItem.title;
                                            Radio117450.this.trackInfoArtist = trackInfo.artist;
                                            Radio117450.this.trackInfoAlbum = trackInfo.album;
                                            Radio117450.this.trackInfoYear = trackInfo.year;
                                            Radio117450.this.trackInfoShoutcast = "";
                                            Radio117450.this.trackInfoDescription = audioItem.description;
                                            Radio117450.this.trackInfoScrollY = 0;
                                            Radio117450.this.showingTrackInfo = true;
                                            Radio117450.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (!audioItem.isAsset()) {
                            TrackInfoLoader trackInfoLoader = new TrackInfoLoader(trackInfoCallback);
                            this.trackInfoTask = trackInfoLoader;
                            trackInfoLoader.execute(new String[]{audioItem.uri});
                            return;
                        }
                        AssetDescriptorTask assetDescriptorTask = new AssetDescriptorTask(trackInfoCallback);
                        this.trackInfoTask = assetDescriptorTask;
                        try {
                            String assetPath = audioItem.uri;
                            // An asset path gets the playlist folder in front when one is set:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (!(this.playlist == null || this.playlist.folder == null || "".equals(this.playlist.folder))) {
                                assetPath = this.playlist.folder + "/" + assetPath;
                            }
                            assetDescriptorTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset can't be opened the fetch is abandoned and only the
                            // progress dialog is removed; no info dialog follows.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio117450.this.removeDialog(3);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    } else if (isNewHtml(audioItem.uri)) {
                        // A live stream not known to fail has its status fetched by
                        // DownloadController; an error records its uri so the next request skips
                        // the fetch, and received info, or empty info when null, goes to
                        // showTrackInfo.
                        this.trackInfoItem = audioItem;
                        DownloadController.DownloadCallback statusCallback = new DownloadController.DownloadCallback() {
                            @Override
                            public final void onError(String url, int errorCode) {
                                Radio117450.this.lastBad7Html = audioItem.uri;
                            }

                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                Radio117450.this.showTrackInfo(audioItem, streamInfo != null ? streamInfo : StreamInfo.empty());
                            }
                        };
                        DownloadController downloadController = new DownloadController(statusCallback);
                        this.trackInfoTask = downloadController;
                        downloadController.execute(new String[]{audioItem.uri});
                        return;
                    } else {
                        // A stream that failed before shows empty info at once.
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }
                } else if (this.uiHandler != null) {
                    // With no item to query, the info dialog opens with an offline,
                    // could-not-retrieve message as its title and all other fields empty.
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio117450.this.removeDialog(3);
                            String errorTitle = Radio117450.this.getString(R.string.metadata_status_offline) + System.getProperty("line.separator") + Radio117450.this.getString(R.string.metadata_error_could_not_retrieve);
                            Radio117450.this.trackInfoTitle = errorTitle;
                            Radio117450.this.trackInfoArtist = "";
                            Radio117450.this.trackInfoAlbum = "";
                            Radio117450.this.trackInfoYear = "";
                            Radio117450.this.trackInfoShoutcast = "";
                            Radio117450.this.trackInfoDescription = "";
                            Radio117450.this.trackInfoScrollY = 0;
                            Radio117450.this.showingTrackInfo = true;
                            Radio117450.this.showDialog(2);
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSetSound, and the same mapping turns 3 into alarm type 4.
        // A grant result of 0 is PERMISSION_GRANTED; an empty grantResults array, as for an
        // interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whatever the answer.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists from the manager refresh on restart: EXPANDED status re-expands from
        // resources, SAVED reloads the file with a one-day max age, and other statuses do nothing.
        if (this.playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio117450_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the framework is retaining state across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores everything onCreate reads back. GettingTrackInfo is written only while a fetch
        // item exists, and onCreate treats its presence as track info being restored.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while track info is showing;
        // otherwise no offset is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds unless already bound or a bind is pending; flag 1 is BIND_AUTO_CREATE, so the
        // service is created if needed, and the START intent carries the player type.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, 1);
        }
        // Service events (state, now-playing text, position, track, error), ringtone results and
        // playlist manager results each get one receiver, registered only while its field is null.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Until the bind connects this does nothing, because isPlaylistActive needs the service.
        updatePlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A playlist from the manager is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistIsExpandable && !Radio117450_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding, also of a bind not yet connected, resets both bind flags so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Blinking stops and the time view is forced visible so it isn't left hidden; the progress
        // loop is removed with it.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Forgetting these views makes the next updatePlayerState look them up again and refresh
        // the title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorContent) {
        // A color of -1 leaves the controls' background alone; colorContent is passed on either
        // way, and applyThemeColors treats -1 as a request for the theme's contrast color.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(colorContent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache records in line with the files on disk and the playback
     * state, returning whether any record changed; onPostExecute then redraws the list. The radio
     * field must be set before execute, since doInBackground dereferences it unchecked.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio117450 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.radio.playlist;
            boolean changed = false;
            if (playlist != null && this.radio.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a service, the current item is taken from it only when it plays this
                // playlist; otherwise AudioItem.empty() is what each row is compared against.
                if (this.radio.audioService != null) {
                    boolean active = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    AudioItem current = active ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.radio.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // pass between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (this.radio.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.radio.audioCacheService.getCacheItem(uri);
                                // A pinned record is unpinned when caching is off or its file is
                                // gone; an unpinned DOWNLOADED record is pinned when caching is on
                                // and the file exists, or reset to NONE otherwise.
                                if (item.pinned) {
                                    if (!(cacheEnabled && this.radio.cachedFileExists(item.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && this.radio.cachedFileExists(item.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = item.status;
                                // With auto-download on, QUEUED downloadable files that aren't
                                // live streams are downloaded now; PLAYING or STREAMING marks on
                                // rows that aren't the active current track become STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!active || !isCurrent)) {
                                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track gets STREAMING or PLAYING while the service
                            // plays and PAUSED while paused; a stopped service leaves its status
                            // alone.
                            if (active && isCurrent) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED checks run; records that need
                    // no change are skipped with continue, so they don't set changed.
                    int size = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.radio.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.radio.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if (cacheEnabled && this.radio.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.radio.cachedFileExists(item.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            // A cancelled pass, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.radio.recyclerView != null && (adapter = this.radio.recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED replace this playlist with the manager's
     * current one, reset repeat to OFF, apply the stored shuffle mode, reconcile it with the
     * service and refresh the list; NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean pushToService;
            String action = intent.getAction();
            if ("com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new playlist goes to the service
                // when the service has no playlist or holds the one shown until now, and not when
                // it holds another playlist or isn't bound.
                if (Radio117450.this.audioService == null || (Radio117450.this.audioService.getPlaylist() != null && !Radio117450.this.audioService.getPlaylist().isSamePlaylist(Radio117450.this.playlist))) {
                    pushToService = false;
                } else {
                    pushToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio117450.this.getShuffleMode();
                Playlist loadedPlaylist = Radio117450_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio117450.this.playlist = loadedPlaylist;
                    Radio117450.this.playlist.repeatMode = repeatMode;
                    Radio117450.this.playlist.shuffleMode = shuffleMode;
                    Radio117450.this.syncPlaylistWithService(Radio117450.this.playlist);
                    Radio117450.this.refreshPlaylistView();
                    // A loaded playlist is saved back through the manager; the expanded branch
                    // doesn't save, since its EXPAND request already asked the manager to save.
                    Radio117450.this.savePlaylist();
                    if (pushToService) {
                        Radio117450.this.audioService.setPlaylist(Radio117450.this.playlist);
                        Radio117450.this.audioService.playerType = 3;
                    }
                    Radio117450.this.updatePlayerState();
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking.
                    if (Radio117450.this.audioService != null && Radio117450.this.isPlaylistActive() && Radio117450.this.audioService.getState() == AudioService.State.Paused && Radio117450.this.blinker != null) {
                        Radio117450.this.blinker.start();
                    }
                }
            } else if ("com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio117450.this.expandPlaylist();
            } else if ("com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio117450.this.audioService == null || (Radio117450.this.audioService.getPlaylist() != null && !Radio117450.this.audioService.getPlaylist().isSamePlaylist(Radio117450.this.playlist))) {
                    pushToService = false;
                } else {
                    pushToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio117450.this.getShuffleMode();
                Playlist expandedPlaylist = Radio117450_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio117450.this.playlist = expandedPlaylist;
                    Radio117450.this.playlist.repeatMode = repeatMode;
                    Radio117450.this.playlist.shuffleMode = shuffleMode;
                    Radio117450.this.syncPlaylistWithService(Radio117450.this.playlist);
                    Radio117450.this.refreshPlaylistView();
                    if (pushToService) {
                        Radio117450.this.audioService.setPlaylist(Radio117450.this.playlist);
                        Radio117450.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Radio117450.this.stopRefreshProgress();
            } else if (!"com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.CaldeTec.Hits.Radio117450.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED matches no branch and is ignored. For ERROR only the
                // ERROR_EXPANDING status stops the spinner, and valueOf throws on a status name
                // the enum lacks.
                String status = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio117450.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Service events change this screen only while the service holds this playlist, so playback of
     * another playlist leaves the title, buttons and time untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio117450.this.isPlaylistActive()) {
                if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                    intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                    switch (AudioService.State.valueOf(state)) {
                        // Preparing shows the service's now-playing text, the pause button and a
                        // steady 0:00 with the seek bar at 0.
                        case Preparing:
                            if (Radio117450.this.audioService != null) {
                                Radio117450.this.setTrackTitle(Radio117450.this.audioService.getNowPlayingText());
                            }
                            Radio117450.this.updatePlayButtons(true);
                            if (Radio117450.this.blinker != null && Radio117450.this.timeCurrentView != null) {
                                Radio117450.this.blinker.stop();
                                Radio117450.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio117450.this.seekBar != null) {
                                Radio117450.this.seekBar.setProgress(0);
                            }
                            Radio117450.this.setTimeText("0:00");
                            break;
                        // Stopped resets progress to 0:00, shows play, stops blinking and clears
                        // the title unless it is the no_track placeholder.
                        case Stopped:
                            if (Radio117450.this.seekBar == null) {
                                Radio117450.this.seekBar = (SeekBar) Radio117450.this.findViewById(R.id.seekbar);
                            }
                            if (Radio117450.this.seekBar != null) {
                                Radio117450.this.seekBar.setProgress(0);
                            }
                            Radio117450.this.setTimeText("0:00");
                            Radio117450.this.updatePlayButtons(false);
                            if (Radio117450.this.blinker != null && Radio117450.this.timeCurrentView != null) {
                                Radio117450.this.blinker.stop();
                                Radio117450.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio117450.this.statusText != null && !Radio117450.this.statusText.equals(Radio117450.this.getString(R.string.no_track))) {
                                Radio117450.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes through updatePlayerState, which also starts the
                        // one-second progress loop.
                        case Playing:
                            Radio117450.this.updatePlayerState();
                            Radio117450.this.updatePlayButtons(true);
                            if (Radio117450.this.blinker != null && Radio117450.this.timeCurrentView != null) {
                                Radio117450.this.blinker.stop();
                                Radio117450.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinking time display.
                        case Paused:
                            Radio117450.this.updatePlayButtons(false);
                            if (Radio117450.this.blinker != null) {
                                Radio117450.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row markers follow playback.
                    RecyclerView.Adapter adapter = Radio117450.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position moves the seek bar if one exists and updates the time text
                    // either way; a missing extra reads as 0.
                    if (Radio117450.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                        Radio117450.this.seekBar.setProgress(seekPosition);
                        Radio117450.this.setTimeText(TimeFormatter.format(seekPosition));
                        return;
                    }
                    Radio117450.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0)));
                } else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text shows no_track; any other text is replaced by an
                    // empty title while the service is stopped and the current title isn't already
                    // no_track.
                    String nowPlayingText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio117450.this.getString(R.string.no_track);
                    } else if (Radio117450.this.audioService != null && Radio117450.this.audioService.getState() == AudioService.State.Stopped && Radio117450.this.statusText != null && !Radio117450.this.statusText.equals(Radio117450.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio117450.this.setTrackTitle(nowPlayingText);
                } else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // Errors show their message in the title line; a null message changes nothing.
                    if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio117450.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
