/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop buttons, and a
 * long-press menu per track, with playback done by a bound AudioService and downloads by a bound
 * AudioCacheService. The playlist is either built from resource arrays in onCreate or loaded,
 * expanded and saved by Radio113722_PlaylistManager, whose replies arrive as local broadcasts in
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors player state into the controls.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Auto-play requests from onCreate are used once, by whichever of the service
 * connection or the playlist arrival comes second.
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
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

/**
 * Acts as click listener for the control buttons wired in onCreate, as the adapter's row-tap
 * listener through onTrackClick, and as builder of each row's long-press menu through
 * onCreateTrackContextMenu; refreshAdapter passes this activity to the adapter for all three
 * roles.
 */
public class Radio113722 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugMode = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). showTrackInfo or the
     * file-tag callback fill them, onPrepareDialog copies them into the views and hides any empty
     * section, and onSaveInstanceState and onCreate carry them across recreation so a reopened
     * dialog shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * Vertical scroll of the dialog's scroll view; read from the live view in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog. It resets to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. Non-null means a
     * fetch is pending; it is saved as "GettingTrackInfo", and onCreate then loads the playlist
     * with a max age of 0 instead of one day. Success, failure and cancel paths all reset it to
     * null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch: a DownloadController for live streams, an AssetDescriptorTask for bundled
     * assets, or a TrackInfoLoader otherwise. Cancelling the progress dialog or destroying the
     * activity cancels it and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and put back in onCreate, and the Stopped and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it.
     * onPrepareDialog fills the views only while it is set, and a restored true value makes
     * onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Resource id used for the station name in share text when no track text can be built; -1
     * until onCreate asks StationNameHelper for it, and the check there keeps a value already set.
     */
    int fallbackTitleId = -1;
    /**
     * Uri of the last live stream whose info fetch produced no StreamInfo; onPrepareDialog skips
     * the network for that same uri and shows empty info at once. It is written from the fetch
     * callback and read on the main thread, and volatile makes each write visible to reads on
     * other threads. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which lets onStart register each one once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheTask cacheTask;
    private LocalBroadcaster broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True once a bind to AudioCacheService has been accepted or its connection arrives; onStop
     * unbinds only when it is set and then clears it together with audioCacheService.
     */
    private boolean cacheBound;
    /**
     * On connect it takes the service object out of the ServiceBinder, marks the bind, makes
     * "audio_cache.dat" the current cache and then loads "Radio113722_cache.dat"; on disconnect it
     * clears the bind flag and pendingState but keeps audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio113722_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingState = null;
        }
    };
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread building
     * the activity, the main thread. Fetch callbacks post through it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Request to start track 0 once both a playlist and the service exist. onCreate sets it for a
     * fresh launch that did not come from a notification; refreshAdapter or onServiceConnected
     * clears it after one attempt.
     */
    private boolean autoPlayOnLoad;
    /**
     * This screen's list. When the service already holds the same playlist by isSamePlaylist,
     * onServiceConnected swaps this reference for the service's instance, so index and state
     * changes seen here are the ones being played.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheCallback pendingState;
    private boolean serviceBound = false;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested covers the gap after bindService is called, so onStart does not bind twice,
     * and onStop unbinds when either is set.
     */
    private boolean bindRequested = false;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch; -1
     * means none. It takes precedence over autoPlayOnLoad and is cleared after one attempt.
     */
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * Bridges the bound AudioService into the screen: it stores the service, refreshes the
     * controls, resumes blinking for a paused track of this list, settles which playlist object
     * the service holds, and then makes the single pending auto-play attempt.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service already plays; it does nothing unless the service's playlist is this one.
            updatePlaybackUi();
            // Blinking resumes here because onStop stopped it; a paused track of this list blinks
            // again after the screen returns.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this list; one that holds a
                // different playlist keeps it untouched, so opening this screen does not replace
                // another screen's playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's instance leaves one shared object, and the adapter is
                    // given that same object so the rows show the list the service advances.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A launch-intent track index wins over plain auto-play. Either plays only when the
                // service is stopped, or paused on another playlist. Both are cleared after one use
                // so a later rebind does not restart playback.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(serviceList);
                // Example: launched with AutoPlayTrack 2 while the service is playing another
                // screen's list, the service is neither stopped nor paused, canAutoPlay is false,
                // and index 2 is dropped without playing. Had the service been stopped, track 2
                // would start.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * True when Playlist.isExpandable says the resource arrays describe a list that must be
     * expanded. Such a list comes from the playlist manager instead of being built in place, is
     * saved in onStop, is reloaded or re-expanded in onRestart, and brings the refresh menu
     * action.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
     * the animation when it sees the flag. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * Menu item whose action view ActionViewAnimator spins; null while no menu exists or the
     * refresh action has been removed.
     */
    private MenuItem refreshItem;
    private int toolbarSwatchColor;
    /**
     * Permission type (1 ringtone, 2 notification, 3 alarm, as the context menu groups give them)
     * and track index waiting on a permission answer; -1 in either means nothing is pending. The
     * flow sets both back to -1 once it completes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast; setText then show on the same object replaces the earlier
     * message instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the controls, title and time text; applyThemeColors replaces these initial values
     * from onCreate and again when the toolbar swatch is ready.
     */
    private int themeColor = -536870913;
    private int themeTextColor = -536870913;
    /**
     * Feature switches for the long-press menu and its handlers. As set here ringtone,
     * notification and alarm are off and share is on, so rows offer only track info and share;
     * onContextItemSelected checks the same switches again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item on the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = true;
    /**
     * Current blink phase: true while the time text is hidden.
     */
    private boolean timeHidden = false;
    /**
     * View fields are looked up lazily by the helpers that use them. onStop nulls trackTitleView
     * and seekBar so the next use finds them again, and playTrack nulls trackTitleView so
     * updatePlaybackUi reloads the now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    // INVISIBLE rather than GONE keeps the time's space in the layout while
                    // it blinks.
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after every tick alternates visible and invisible, one change per
                // BlinkTimer tick.
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service, posting itself again 1000 ms later
     * only while the service reports playing, so the chain ends by itself on pause or stop. A
     * position of -1 shows 0:00. updatePlaybackUi starts the chain and onStop removes it from
     * currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Worked example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", and with album
     * "B" it gives "Song (A, B, 1999)". Without a title the uri is used, or "". An empty text, as
     * for a null item, is returned as "".
     */
    private String buildListeningText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parenthesised part lists whichever of artist, album and year are present,
                // comma separated: album and year only gives "Song (B, 1999)", year only gives
                // "Song (1999)", and none leaves "Song" bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                // A linked item also gets its uri after a space, so "Song (A)" with uri U becomes
                // "Song (A) U".
                if (item.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            } else {
                // Without a title the uri alone is used; a null or empty uri yields "", which the
                // final step keeps empty.
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string; empty text stays "" so
        // callers can fall back to the station name.
        trackTitle = trackTitle.length() > 0 ? this.getString(R.string.listening_to, trackTitle) : "";
        return trackTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio113722_activity_title);
    }

    /**
     * True only for a non-null uri that differs from the last stream whose info fetch failed. A
     * null uri therefore also skips the network, and onPrepareDialog shows empty info for it.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Storage step of setting a sound, reached once WRITE_SETTINGS is available. It stores the
     * pending type and track; without WRITE_EXTERNAL_STORAGE it either explains through a confirm
     * dialog or asks directly, using the type as the request code so onRequestPermissionsResult
     * can map it back. With the permission already held it sets the sound now.
     */
    private void requestStoragePermissionAndSet(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextPermissions.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on
                        // to the system request. Any other outcome drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the type stored above, so this
                                // request code matches the one used by the direct request below.
                                ActivityCompat.requestPermissions(Radio113722.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            // Types are menu groups while setAsSound takes sound types: 1 and 2 pass through, but
            // type 3 (alarm) becomes sound type 4, the value getSoundTypeName names as an alarm.
            // Example: alarm on track 5 runs setAsSound(5, 4).
            switch (type) {
                case 1:
                    this.setAsSound(track, 1);
                    break;
                case 2:
                    this.setAsSound(track, 2);
                    break;
                case 3:
                    this.setAsSound(track, 4);
                    break;
                default:
                    break;
            }

            // Cleared after the immediate set so a later onActivityResult does not repeat it.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the user to grant WRITE_SETTINGS before anything else. OK opens the system page for
     * this package with request code 50, and onActivityResult resumes with the storage step when
     * the grant happened; any other answer drops the pending action.
     */
    private void requestWriteSettingsAndSet(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        // The pending fields stay set through this call, since onActivityResult
                        // needs them to continue the request.
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved Radio113722_playlist.json if it is no
     * older than maxAge milliseconds. The answer reaches PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the list and PLAYLIST_NOT_LOADED falls back to expandPlaylist. Callers pass
     * 86400000 (24 hours), and onCreate passes 0 while track info is showing or pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113722.PlaylistManager.action.LOAD", (Uri) null, this, Radio113722_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113722_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Shows fetched stream info. The task fields are cleared at once, and the dialog work is
     * posted to the handler so it runs on the main thread: the progress dialog (id 3) is removed,
     * the text fields are filled, and showDialog(2) opens the info dialog, whose views
     * onPrepareDialog fills.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineBreak = System.getProperty("line.separator");
                    // Example with info: item title "Radio" and stream title "News" give "Radio",
                    // two line breaks, then "News", and the status block lists online or offline,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    // Without info only the item title remains and the empty status block hides
                    // its section.
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tag fields here, so artist, album and year are blanked to
                    // keep values from a previously shown file out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to this screen's list and to whatever list the service holds, then
     * stores its name under "PLAYLIST_MODE", which getPlaybackOrder reads before anything else.
     * commit writes synchronously, so the next getPlaybackOrder call sees the new value. A null or
     * empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Same pattern for repeat mode: the service, this list, then "REPEAT_MODE" in the shared audio
     * preferences, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * One listener serves both buttons, so callers switch on the button constant; cancelling the
     * dialog, for example with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        label32:
        {
            // The pause button shows only when playback is running and belongs to this playlist.
            // Otherwise the play button shows. GONE leaves only one button in the slot.
            showPause = playing;
            if (playing) {
                showPause = playing;
                if (isPlayingThisPlaylist()) {
                    break label32;
                }
            }

            // Example: the service plays another screen's list, so playing is true but
            // isPlayingThisPlaylist is false; control falls through to here and the play button
            // shows.
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Names the sound for toasts: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value, including 3, throws, so callers must pass sound types after the mapping done in
     * requestStoragePermissionAndSet, not menu groups.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Callers show 0:00 themselves for a position of -1 and pass other positions here.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A playlist carrying this
     * screen's name, current order, repeat OFF and class-name id is stored through the static
     * setLoadedPlaylist before the EXPAND intent is sent, and the intent carries the array ids,
     * the file name and a save-after-expanding flag. The refresh spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113722.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio113722_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio113722/radio_playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio113722_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113722_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113722_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113722_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113722_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113722_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * list, then restores the saved scroll. It also uses a pending auto-play when the service is
     * already bound; onServiceConnected does the same when the playlist came first, so the attempt
     * happens once, whichever arrives second.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113722);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            this.restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped, or paused on a different
                    // list; playback already running, or paused on this same list, is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                } else {
                    if (!autoPlayOnLoad) {
                        return;
                    }

                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                }

                // Reached after either branch, so the request is used up whether or not a track
                // started.
                autoPlayOnLoad = false;
            }

        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsAndSet. If the
     * grant happened and a request is still pending, it continues with the storage permission
     * step; without the grant the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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
    protected void setContentView() {
        // onCreate looks up the music_controls stub and the recycler, so the layout set here has
        // to supply them.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from the activity_000_classes array.
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Preferences under one fixed name rather than this activity's own file, holding the shuffle
     * and repeat modes; list position goes to getPreferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
    }

    /**
     * Precedence: the stored "PLAYLIST_MODE" name, then this list's mode, then the service's, then
     * SEQUENTIAL. A stored value must be an existing enum name, since valueOf throws otherwise.
     * Example: nothing stored and no list yet, but a bound service in SHUFFLE, gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String storedOrder = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the index saveListPosition stored in this activity's private preferences, or to
     * the top when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, is saved as
     * 0. The player state and current index of this list go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * False without a bound service or a playlist; otherwise whether the service's list is the
     * same playlist by isSamePlaylist. Control updates from the service are gated on it so another
     * screen's playback does not drive these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService == null ? false : (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; below that WRITE_SETTINGS has no runtime grant,
     * so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing manager counts as having telephony, so
        // only a device that reports no phone is refused a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh spinner if the menu item exists; otherwise sets startProgressWhenReady so
     * onCreateOptionsMenu starts it later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            ActionViewAnimator.start(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Stops the spinner and clears the deferred start, so a menu rebuilt later does not spin.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            ActionViewAnimator.stop(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time visible after stopping the timer, so stopping in the hidden phase still
     * leaves the time shown.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at 0:00, looking the seek bar up first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file present at the
     * service's path for it; CacheTask uses it to decide whether a cached entry is still backed by
     * a file.
     */
    private boolean isCachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list differs from this screen's current one, the new list is
                // adopted only if it is the same playlist; otherwise the method returns and the
                // service keeps the other screen's list.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept when it still points at the item being
                    // played; otherwise the played item is searched in the new list by item, then
                    // by uri. Example: the playing uri at position 4 of the new list sets its
                    // index to 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list also takes the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the controls only when the service plays this list. With a track loaded it sets
     * the title when the title view was dropped, shows the position (0:00 for -1) and restarts the
     * one-second progress chain; without a track it shows 0:00. The play and pause pair then
     * follows isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                String formatted;
                if (pos == -1) {
                    formatted = "0:00";
                } else {
                    formatted = TimeFormatter.format(pos);
                }

                setCurrentTimeText(formatted);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single chain of updates; without it each call would
                    // add another once-a-second callback.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Hands the current list to the manager through the static setLoadedPlaylist and asks it to
     * SAVE Radio113722_playlist.json; the PLAYLIST_SAVED reply needs no action in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113722.PlaylistManager.action.SAVE", (Uri) null, this, Radio113722_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113722_playlist.json");
        Radio113722_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * Tints play, pause, stop, the track title and the time with one colour. A colour of -1 asks
     * for the contrast colour of the toolbar theme; if no toolbar theme is set, themeColor keeps
     * its previous value. themeTextColor is derived from it through getTintColor when a theme
     * exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeId));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        this.themeTextColor = this.themeColor;
        int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.themeTextColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeId), this.themeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, a
     * non-stream item, and for ringtones a phone. Each failure shows a long toast; success starts
     * SetRingtoneService with the item, the playlist folder and the sound type. Example: a live
     * stream chosen as alarm shows unable_to_set_live_stream with the alarm name.
     */
    private void setAsSound(int track, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into contentAdLayout after the base class has run its own delayed step.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the text survives to
        // onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Plays a row: it selects the index, takes the item through the adapter, and needs both an
     * item and a service. The service receives this list and a play intent through startService,
     * so playback does not depend on the binding that onStop removes. The title view is dropped,
     * then either updatePlaybackUi runs or, when not yet bound, a bind is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
            this.startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcaster.getInstance(this);
        boolean autoPlayDefault = true;
        this.setToolbarTitle(R.string.Radio113722_activity_title);
        // The controls come from radio_controls inflated into the music_controls stub; if
        // inflation gives no view the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id they have in their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of itself.
        this.recyclerView.setHasFixedSize(true);
        boolean gettingTrackInfo = false;
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTitleId == -1) {
            this.fallbackTitleId = StationNameHelper.getStationId(this);
        }

        // Restoring a recreated screen: the dialog text, scroll and flags saved in
        // onSaveInstanceState come back here, and a restored status text is reapplied to the title
        // view.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            // The launch extra counts only on a fresh start, so recreation, for example after
            // rotation, does not replay the requested track.
            this.autoPlayTrackIndex = savedState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is also off after recreation and when the screen is opened from a
        // notification.
        if (savedState != null || fromNotification) {
            autoPlayDefault = false;
        }

        this.autoPlayOnLoad = autoPlayDefault;
        // When the manager is already loading or expanding, no new request is sent and this screen
        // waits for its broadcast; a running expansion shows the spinner.
        if (!Radio113722_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113722_track_types, R.array.Radio113722_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    // Max age 86400000 ms (24 hours) normally; with the track info dialog showing
                    // or pending, 0 is passed.
                    this.loadPlaylist(86400000L);
                } else {
                    this.loadPlaylist(0L);
                }
            } else {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the stored order and repeat OFF, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio113722/radio_playlist_5";
                builder = builder.fromResources(this, R.array.Radio113722_track_files, R.array.Radio113722_track_titles, R.array.Radio113722_track_descriptions, R.array.Radio113722_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            if (savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113722_track_types, R.array.Radio113722_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio113722_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys change playback volume on
        // this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        // The rotation at creation is kept in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 derives the tint from the toolbar theme; onToolbarSwatchReady may replace it later.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2, the track info dialog, whose views onPrepareDialog fills
     * on every show, and 3, an indeterminate progress dialog. OK or cancel on 2 clears
     * showingTrackInfo; cancelling 3 while a fetch runs stops the fetch and removes the dialog so
     * the next showDialog(3) creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView, which onPrepareDialog and
                // onSaveInstanceState read.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share stays on the toolbar when shareVisible and is removed otherwise; refresh stays
        // only when needRefreshAction, and its item is kept for the spinner, which starts now if
        // it was requested before the menu existed.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference; unbinding already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are saved on every pause; the refresh action also saves
        // them before expanding.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Before each show of dialog 2 it copies the saved text into the views; each of artist,
        // album, year, stream status and description hides its heading, divider and text when
        // empty. Before dialog 3 it starts the fetch for pendingTrackInfoItem.
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        // An empty title shows track_has_no_title instead of a blank line.
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // The same show-or-hide block repeats below for album, year, stream status and
                // description.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // before layout ScrollView clamps the scroll to its still-empty range
                            // and the position would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Live streams query the stream with DownloadController unless the same uri failed
            // before; files read tags from an asset descriptor or through TrackInfoLoader. Without
            // a pending item the progress dialog is removed in a posted step that runs after this
            // call returns.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        DownloadController.DownloadCallback streamCallback = new DownloadController.DownloadCallback() {
                            @Override
                            public final void onError(String url, int errorCode) {
                            }

                            @Override
                            public final void onStreamInfo(StreamInfo r) {
                                onComplete(r);
                            }

                            private void onComplete(StreamInfo result) {
                                // A null result fails instanceof, so the uri is recorded as failed
                                // and the dialog still opens with empty info. Example: a station
                                // whose fetch gives null once is not fetched again until
                                // lastBadHtml holds another uri.
                                if (result instanceof StreamInfo) {
                                    showTrackInfo(item, (StreamInfo) result);
                                } else {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            }
                        };
                        DownloadController controller = new DownloadController(streamCallback);
                        this.trackInfoTask = controller;
                        controller.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback fileCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo r) {
                            // Tag results arrive here; the task fields are cleared at once and the
                            // dialog switch is posted to the main thread, as in showTrackInfo.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // A file shows its tags; without them, artist, album and
                                        // year stay empty.
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = r != null ? r.artist : "";
                                        trackInfoAlbum = r != null ? r.album : "";
                                        trackInfoYear = r != null ? r.year : "";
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
                    if (item.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(fileCallback);
                        this.trackInfoTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens "a.mp3" as is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, which leads to the toast below.
                            AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio113722.this.removeDialog(3);
                                        String uri = item.uri;
                                        // Example: "a.mp3" gives "MP3" in the toast; a uri without
                                        // a dot has lastIndexOf -1, so the whole uri is
                                        // uppercased.
                                        String extension = uri.substring(uri.lastIndexOf('.') + 1);
                                        String fileType;
                                        if (extension != null && !"".equals(extension)) {
                                            fileType = extension.toUpperCase();
                                        } else {
                                            fileType = "";
                                        }

                                        Toast.makeText(Radio113722.this, Radio113722.this.getString(R.string.track_info_not_available, fileType), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoLoader loader = new TrackInfoLoader(fileCallback);
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the permission types from requestStoragePermissionAndSet, and code 3
        // (alarm) sets sound type 4. The pending fields are cleared afterwards in every case,
        // including codes passed to the base class.
        switch (requestCode) {
            case 1:
                // An empty result array means the request
                // was interrupted, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded on return. The manager's status picks the step:
        // EXPANDED expands again, SAVED reloads the file with a 24-hour max age, and any other
        // status does nothing.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio113722_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Set here when the activity is being kept across a configuration change; onPause clears
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item is written only when one exists; onCreate treats a restored item
        // as a fetch that was underway.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view at save time, since the field only holds the value
        // from the last show.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding and registering happen here and are undone in onStop, so services and receivers
        // are held only while the screen is started.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.cacheBound) {
            // bindService returns whether the bind was accepted, so cacheBound is true before the
            // connection arrives and onStop knows to unbind.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 3; bindRequested blocks a
            // second bind until onStop resets it.
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            this.bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        // Each of the three receivers is created and registered only when its field is null, so
        // repeated onStart calls without onStop do not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes controls from the service reference still held; onServiceConnected refreshes
        // again when the bind completes.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio113722_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cacheTask is cancelled before the cache service is unbound, since its background loop
        // reads audioCacheService.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.cacheBound) {
            this.unbindService(cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        // Unbinding also covers a bind still in flight, since bindRequested alone is enough;
        // audioService itself is cleared only in onDestroy.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the views makes helpers look them up again after restart; the spinner, blinking
        // and progress chain are stopped so none runs while the screen is hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        // Both restart from onServiceConnected after the next onStart.
        this.stopBlinking();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(progressUpdater);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background as it was; the text colour goes to
        // applyThemeColors, where -1 means derive it from the theme.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        // Dispatches control clicks by view id. Play hands this list to the service and plays its
        // current index, or 0 without a list. Prev and next go to the service while it plays this
        // list and otherwise only move this list's selection and redraw the rows. Shuffle toggles
        // and repeat cycles, each with a toast.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    return;
                }

                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list or
                    // mode the cycle starts from OFF, so the first tap sets ONE_TRACK.
                    Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Ends true for items handled here; shuffle items, and repeat items without a list, leave
        // it 0 so the base class also receives them.
        int handled;
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = 1;
        } else if (itemId == R.id.refresh) {
            // Scroll position is saved before expanding, so refreshAdapter can restore it when the
            // expanded list arrives.
            this.saveListPosition();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = 1;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
            }

            handled = 1;
        } else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = 0;
        } else if (itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = 0;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = 1;
            } else {
                handled = 0;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = 1;
            } else {
                handled = 0;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = 1;
            } else {
                handled = 0;
            }
        } else if (itemId == R.id.share) {
            // Whenever the service has a track, share text is its now-playing text (unless that is
            // no_track) plus the current item's uri when linked; otherwise this list's current
            // item; otherwise listening_to with the station name. Example: nothing playing and no
            // current index gives the station name text.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = this.buildListeningText(playlist.getCurrentItem());
            }

            String shareText = text.length() == 0
                    ? this.getString(R.string.listening_to, StationNameHelper.getStationName(this, this.fallbackTitleId))
                    : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            handled = 1;
        } else {
            handled = 0;
        }

        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track index as item id and the action as group id: 1 to 3 set
        // sounds, 4 shares, 6 opens track info, and 11 to 19 handle downloads, download cancel,
        // play, pause, stop, position reset and cached-file removal. An id of -1 goes to the base
        // class.
        int menuId = item.getItemId();
        if (menuId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs WRITE_SETTINGS first; with it the storage step starts
                    // at once, and without it the settings page flow resumes the storage step from
                    // onActivityResult.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, menuId);
                        } else {
                            this.requestWriteSettingsAndSet(1, menuId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, menuId);
                        } else {
                            this.requestWriteSettingsAndSet(2, menuId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, menuId);
                        } else {
                            this.requestWriteSettingsAndSet(3, menuId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(menuId);
                            if (selected != null) {
                                String text = this.buildListeningText(selected);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, StationNameHelper.getStationName(this, this.fallbackTitleId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuId);
                        if (selected != null) {
                            // The pending item is set before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    Intent intent;
                    switch (item.getGroupId()) {
                        case 11:
                            if (playlist != null) {
                                AudioItem download = playlist.getItem(menuId);
                                if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                                    // Two request codes from IdGenerator keep each PendingIntent
                                    // distinct; extras are not part of PendingIntent matching, so
                                    // reusing a code for an equal intent would hand back an
                                    // earlier one.
                                    int requestCode = IdGenerator.next();
                                    Playlist current = playlist;
                                    String title = download.title;
                                    // The PLAY intent wrapped below carries the index, player
                                    // type, playlist id, manager prefix, an optional title and a
                                    // pending intent that loads the saved list; it goes to the
                                    // cache service with the download request.
                                    intent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                    intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", menuId);
                                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                                    if (current != null) {
                                        intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", current.id);
                                    }

                                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113722_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio113722_PlaylistManager.createLoadIntent(this, "Radio113722_playlist.json");
                                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (autoplayIntent != null) {
                                        // With the cache service bound it is called directly;
                                        // otherwise a DOWNLOAD intent with the same uri and
                                        // autoplay intent starts it. Cases 12 and 19 follow the
                                        // same pattern, while 13 acts only with a bound service.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(download.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", download.uri);
                                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (playlist != null) {
                                AudioItem download = playlist.getItem(menuId);
                                if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                                    if (this.audioCacheService == null) {
                                        intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", download.uri);
                                        intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    } else {
                                        this.audioCacheService.downloadFile(download.uri);
                                    }
                                }
                            }
                            break;
                        case 13:
                            if (playlist != null && this.audioCacheService != null) {
                                AudioItem download = playlist.getItem(menuId);
                                if (download != null) {
                                    this.audioCacheService.cancelDownload(download.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            this.playTrack(menuId);
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop act only when the chosen row is the current track of
                            // the list the service is playing.
                            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                                this.startService(intent);
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                                this.startService(intent);
                            }
                            break;
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean changed;
                                // Resetting the current track also resets playback; any track's
                                // stored position is set to 0 through the cache service, and rows
                                // are redrawn only when something changed.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoResume(false);
                                    audioService.resetPlayback();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemPosition(playlist.getItemUri(menuId), 0);
                                    }

                                    changed = true;
                                } else {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemPosition(playlist.getItemUri(menuId), 0);
                                        changed = true;
                                    } else {
                                        changed = false;
                                    }
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (playlist != null) {
                                AudioItem cached = playlist.getItem(menuId);
                                if (cached != null) {
                                    if (this.audioCacheService == null) {
                                        intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", cached.uri);
                                        this.startService(intent);
                                    } else {
                                        this.audioCacheService.deleteCachedFile(cached.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Handled groups report true even when a feature switch or missing playlist made them do
        // nothing.
        return true;
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Builds a row's long-press menu with the track index as item id and the action as group,
        // matching onContextItemSelected. Track info needs an item, ringtone needs its switch and
        // a phone, and the others follow their switches.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }


    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the delivered list with repeat
     * OFF and the current order, sync it into the service, redraw and, when allowed, hand it to
     * the service; LOADED also saves and refreshes the controls. NOT_LOADED starts an expansion,
     * and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService = true;
                // Decided before playlist is replaced: the service may take the new list only when
                // it has none or holds the same playlist as the old one. Example: a service
                // playing another screen's list keeps it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded = Radio113722_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The freshly loaded list is written back at once through savePlaylist.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Paused playback of this list resumes blinking, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded = Radio113722_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no list was delivered.
                hideRefreshProgress();
            } else if (!"com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.CaldeTec.Hits.Radio113722.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * the player's state. doInBackground returns whether any entry changed, and onPostExecute
     * redraws the rows on the main thread unless cancelled. The activity field must be set before
     * execute, since every step reads through it; onStop cancels a running task.
     */
    final class CacheTask extends AsyncTask {

        Radio113722 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            // Needs both a playlist and a bound cache service; otherwise nothing changes and false
            // is returned.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                int position;
                boolean playingThisPlaylist;
                AudioItem currentItem;
                CacheItem cacheItem;
                String uri;
                int count;
                AudioItem item;
                if (this.activity.audioService != null) {
                    playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();

                    // The loop checks isCancelled on each step, so a cancel from onStop ends it
                    // early.
                    for (position = 0; position < count && !this.isCancelled(); ++position) {
                        item = this.activity.playlist.getItem(position);
                        if (item != null) {
                            uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry gets setItemFlag false when caching is off or its
                                // file is gone. A downloaded, unpinned entry gets setItemFlag true
                                // when caching is on and its file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && this.activity.isCachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    needsUpdate = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued entries of downloadable non-stream
                                // items start downloading. Entries left PLAYING or STREAMING that
                                // are not this list's current track become STOPPED.
                                if (downloadQueued && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !currentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current track of the list the service plays gets STREAMING or
                            // PLAYING while playing, or PAUSED while paused.
                            if (playingThisPlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    needsUpdate = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file check runs, with the same flag and
                    // NONE rules as above.
                    count = this.activity.playlist.size();

                    for (position = 0; position < count && !this.isCancelled(); ++position) {
                        item = this.activity.playlist.getItem(position);
                        if (item != null) {
                            uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (keepCached && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCached && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return needsUpdate;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, ignoring all of them unless the service
     * plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                int position;
                if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                    String extra = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                    intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                    AudioService.State state = AudioService.State.valueOf(extra);
                    // Preparing shows the pause button, the service's title and 0:00; Stopped
                    // resets progress and blanks a title other than no_track; Playing refreshes
                    // from the service; Paused shows the play button and starts blinking. Rows are
                    // redrawn after any state broadcast.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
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

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0; it goes to the seek bar when one exists
                    // and in both branches to the time text.
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(formatTime(position));
                    }
                } else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track, while a non-empty text arriving when
                    // the service is stopped and the title is not no_track is blanked, so a
                    // stopped player keeps an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action) && "com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title; a missing message leaves the title as it
                    // was.
                    String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }
}
