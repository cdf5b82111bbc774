/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents. The playlist is either built here from resource arrays
 * or loaded, expanded and saved through the Radio113733_PlaylistManager service, whose local
 * broadcasts replace the playlist field. AudioService broadcasts update the title, time, seek bar
 * and play/pause buttons. onCreate, playerConnection and the receivers share the playlist,
 * audioService and the autoplay flags; onStart binds and registers, and onStop saves, unbinds and
 * unregisters. Row context menus fetch track details, manage cached files, share text and set
 * sounds after permission checks.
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
 * The activity is the click listener for the transport buttons and also implements the adapter's
 * row-click and context-menu listener interfaces; updateTrackList hands this activity to the
 * PlaylistAdapter it creates, so row taps arrive in onTrackClick and row menus in
 * onCreateTrackContextMenu.
 */
public class Radio113733 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Lowercased by getAnalyticsEventName, which gives "radio_event".
     */
    private static final String PREFIX_FOR_EVENT_LOGGING = "Radio";
    /**
     * Keys from STATUS_TEXT through PLAYLIST_EXPANDABLE name the instance-state Bundle entries
     * that onSaveInstanceState writes and onCreate reads back. A key renamed on only one side
     * silently restores the default: null, false or 0.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the parcelable item whose details were still being fetched. On recreation its presence
     * counts as pending track info in onCreate, which forces the playlist reload age to 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These three keys live in the activity's own private preferences and are written by
     * saveListState; restoreListPosition reads LAST_TRACK_INDEX back to scroll the list.
     */
    private static final String LAST_TRACK_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Vibrant toolbar swatch color, also painted behind the music controls. It stays 0 until
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentResolver
            = new AndromoActivity.ParentChecker();
    /**
     * String resource id of the station name, used for share text when an item yields none. It is
     * -1 until onCreate asks StationNameHelper for it, and the check there keeps an already set
     * value.
     */
    int fallbackTextId = -1;
    /**
     * Request code kept across the write-settings screen or the permission dialog so the chosen
     * action can resume afterwards. -1 means nothing is pending, and every finished or refused
     * path sets it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the item to save as a sound, passed in
     * as id; it is set and cleared together with permissionRequestCode.
     */
    private int permissionMediaType = -1;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * already shown instead of queueing a second one.
     */
    private Toast toast = null;
    /**
     * The list view and its linear layout manager; saveListState and restoreListPosition read and
     * set the scroll position through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Both colors start at this value and are replaced by applyToolbarTint. themeColor tints the
     * play, pause and stop icons and the title and time texts.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set from the binder in playerConnection and nulled only in onDestroy, so it can still point
     * at the service after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection. While it is null, the download and delete menu actions start
     * AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * The playlist shown by the list. It may be replaced by the service's own instance on connect,
     * or by the manager's playlist on a loaded or expanded broadcast, so other code should read
     * the field each time rather than keep a reference.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio113733.PlaylistCacheTask cacheTask;
    private CacheCallback cacheCallback;
    private SeekBar seekBar;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting is set before each
     * bindService so onStart does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the context and options menus; the three sound options start off, while share
     * starts on and stays in the toolbar.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only
     * while this is set, and the value survives recreation through the Bundle.
     */
    private boolean refreshNeeded;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcaster broadcaster;
    /**
     * Blink phase of the current-time view, flipped on every tick of blinkTimer.
     */
    private boolean titleBlinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created with the activity, so posted work runs on the thread that built it; the track info
     * callbacks post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * The toolbar refresh item, or null when the menu is not built or the item was removed;
     * startRefreshSpinner defers while it is null.
     */
    private MenuItem refreshItem;
    /**
     * volatile so a value written inside a download callback is seen by whichever thread later
     * reads it in isNewTrackHtml. It holds the URI of the last stream whose details could not be
     * fetched.
     */
    volatile String lastBadHtml;
    private View infoView;
    private static boolean enabledByDefault = true;
    /**
     * Set when the spinner was requested before refreshItem existed; onCreateOptionsMenu then
     * starts it. It is saved across recreation so a rotation during an expand keeps the animation.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog should be on screen. Its OK button and cancel clear it, and
     * onCreate reads it back to pick the reload age.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
     * open dialog, onPrepareDialog applies it, and each newly shown item resets it to 0.
     */
    int scrollY;
    /**
     * Item whose details are being fetched. It is non-null from the menu choice until the lookup
     * ends, fails or is cancelled, and it is saved as a parcelable so a recreated activity can
     * fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Texts shown by the track info dialog. onPrepareDialog hides the heading, rule and text of
     * any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy call
     * cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113733_activity_title);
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
    /**
     * Delegates to the shared static parentResolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * A vibrantColor of -1 leaves toolbarColor and the controls background unchanged. strongColor
     * goes to applyToolbarTint, where -1 means the toolbar theme's contrast color is used instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int strongColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            // After onCreate inflates the stub, this looks up whatever view now carries the
            // music_controls id and casts it to LinearLayout; a missing view is skipped.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(strongColor);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission; every request code still reaches super afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // If the grant went through and a request is pending, the save continues to the
                // storage permission step with the saved request code and position. If it was
                // refused, the pending request is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionMediaType != -1) {
                        applyWithStoragePermission(permissionRequestCode, permissionMediaType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionMediaType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Sets up views and the list, restores saved state, records any autoplay request, and either
     * builds the playlist from resources or asks the playlist manager for it. The service is only
     * bound in onStart, so audioService is still null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onStart uses it to register the three receivers.
        broadcaster = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.Radio113733_activity_title);
        // If no stub is found, inflation is skipped and the button lookups below may return null,
        // which each use checks.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up here and again lazily in updatePlayPauseButtons, so either
        // place can be the first to find them.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter content do not change the
        // size of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // get a station name to show in case of no current track
        if (fallbackTextId == -1) {
            fallbackTextId = StationNameHelper.getStationId(this);
        }
        // Becomes true when the track info dialog was showing or a lookup was in flight before
        // recreation; it selects a reload age of 0 below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A restored item marks a lookup in progress, so onPrepareDialog has something to look
            // up when the progress dialog is prepared again.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the last title back on the view; setTrackTitle also stores it into statusText
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // -1 means no track was requested, or recreation; a value of 0 or more is played once
            // both the list and the service are ready.
            autoPlayTrack = savedInstanceState == null ? callingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }
        // Playing the first track on its own is only wanted on a fresh launch that did not come
        // from the notification; updateTrackList or playerConnection consumes the flag.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is idle, this code decides how to get the playlist. When the manager is
        // already loading or expanding, its broadcast delivers the playlist later and only the
        // flags are set here.
        if (!Radio113733_PlaylistManager.isLoadingOrExpanding(this)) {
            // The decision comes from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113733_track_types, R.array.Radio113733_track_files);
            // Expandable playlists come through the manager. The maximum age is 86400000 ms (24
            // hours) on a normal start and 0 when the track info dialog was showing or pending;
            // refreshNeeded keeps the refresh item in the menu.
            if (playlistExpandable) {
                // show the toolbar progress animation while the playlist loads
                refreshNeeded = true;
                // attempt to re-load the playlist file
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending
                        ? 86400000L
                        : 0L);
            } else {
                // Otherwise the playlist is built right here from the four parallel resource
                // arrays, with repeat off and the saved shuffle mode. The name and id match those
                // set in expandPlaylist, so both builds carry the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113733/radio_playlist_25";
                expander = expander.fromResources(this,
                        R.array.Radio113733_track_files,
                        R.array.Radio113733_track_titles,
                        R.array.Radio113733_track_descriptions,
                        R.array.Radio113733_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // updateTrackList installs the adapter now. Since audioService is still null, the
                // autoplay flags are left for playerConnection.
                updateTrackList();
            }
        } else {
            // With the manager busy, the flags come from the resource arrays on a fresh start and
            // from the Bundle on recreation.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113733_track_types, R.array.Radio113733_track_files);
            }
            // refreshItem is still null because the menu is not built yet, so this only sets
            // startProgressWhenReady; onCreateOptionsMenu then starts the animation.
            if (Radio113733_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation into initialRotation, which stays -1 when no
        // display is returned.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes applyToolbarTint take its colors from the toolbar theme until a swatch arrives.
        applyToolbarTint(-1);
    }
    /**
     * Fills the track info fields from the item and its stream metadata, then shows the track info dialog.
     *
     * @param item     The item to show track info for.
     * @param metadata The parsed metadata as a StreamInfo object.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // release resources
        trackInfoTask = null;
        // Clearing the item ends the pending state, so onSaveInstanceState stops writing it and a
        // recreated activity will not fetch again.
        trackInfoItem = null;
        // show the dialog
        if (this.handler != null) {
            // The work is posted to handler, so the dialog calls run on the handler's thread
            // whichever thread called this. When called from onPrepareDialog, it also waits until
            // that prepare has returned.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String display = "";
                    // Null metadata, or the StreamInfo.empty() instance compared by reference,
                    // gives only the item title and an empty stream block, which onPrepareDialog
                    // hides.
                    if (metadata == null || metadata == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty metadata title goes two line separators below the item
                        // title: for example "Morning Show" and "Song" give "Morning Show", a
                        // blank line, then "Song".
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block lists online or offline status (any status other than 0
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate, one per line with no trailing separator.
                        display = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        display += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        display += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        display += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        display += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = display;
                    // The artist, album and year sections are emptied, so onPrepareDialog hides
                    // them for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    scrollY = 0;
                    // show track info dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // sections only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }
    /**
     * Each dialog is built once per id and kept by the activity's managed dialogs. onPrepareDialog
     * fills it before every show, and removeDialog discards it so the next showDialog builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // infoView is kept so onPrepareDialog can fill its sections and
                // onSaveInstanceState can read the scroll offset.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                // Closing with OK or by cancel clears showingTrackInfo, so later prepares and
                // recreation no longer treat the dialog as open.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                // The indeterminate progress dialog stays up while a task fetches details;
                // preparing it is what starts the fetch in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the running task, forgets the item and removes the dialog
                        // so the next request builds and prepares a new one. With no task set,
                        // nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    /**
     * Share stays as an always-shown action while shareMenuVisible. Refresh is kept only while
     * refreshNeeded, and refreshItem is remembered so the spinner can animate it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshItem is
            // available.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * After the base class handles the delayed load, the ad is loaded into contentAdLayout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Each added entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                // Track info is offered only when the row has an item; the ringtone entry also
                // needs a phone radio, as reported by hasPhoneService.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Plays the tapped row through playTrackAt.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return; // can't play a negative index
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and then save it,
     * with the spinner showing meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113733.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113733_PlaylistManager.class);
        // A playlist built without the resource arrays, but with the same name, modes and id as in
        // onCreate, is placed in the manager's static current-playlist slot before the intent is
        // sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio113733/radio_playlist_25";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio113733_PlaylistManager.setCurrentPlaylist(expander.build());
        // The intent carries the resource ids of the four parallel arrays, the playlist file name,
        // and a flag asking for a save after expanding. PlaylistManagerReceiver stops the spinner
        // on the EXPANDED or ERROR_EXPANDING broadcast.
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113733_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113733_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113733_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113733_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }
    /**
     * Decodes the choice: the item id is the row position and the group id is the action, as set
     * when the menu was built. An item id of -1 goes to super, and every group handled here
     * returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // This only records the item and shows the progress dialog; the lookup starts when
            // onPrepareDialog prepares that dialog.
            case MENU_TRACK_INFO:
                AudioItem selected = null;
                if (playlist != null) {
                    selected = playlist.getItem(position);
                    if (selected != null) {
                        trackInfoItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Sound options need two grants in turn. Write-settings is requested first when
            // missing, and onActivityResult resumes; storage permission then goes through
            // applyWithStoragePermission, which saves at once when it is already granted.
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_SAVE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, position);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_SAVE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_SAVE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_ALARM, position);
                    }
                }
                break;
            // Shares buildNowPlayingText for the row, or the station name when that text is empty.
            // A missing item or playlist shows an error toast and starts no share.
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        if (selected != null) {
                            String title = buildNowPlayingText(selected);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNameHelper.getStationName(this, fallbackTextId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a download that plays the track when done. The play intent carries the
            // position, player type, playlist id, manager prefix, title and a nested load-playlist
            // PendingIntent, and it is wrapped in a PendingIntent for the cache service. Live
            // streams and items that are not downloadable are skipped.
            case MENU_CACHE_TRACK:
                if (playlist != null) {
                    selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio113733_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent playlistManagerIntent = Radio113733_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets a fresh IdGenerator request code. With flags 0
                        // and an equal intent and request code, the platform returns the existing
                        // PendingIntent with its old extras, so a new code keeps each track's
                        // extras.
                        PendingIntent intent = PendingIntent.getService(this,
                                IdGenerator.next(), playlistManagerIntent, 0);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, intent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                pendingIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service directly; otherwise it starts
                            // AudioCacheService with an intent carrying the URI, autoplay on and
                            // the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // The same download without autoplay, through the bound service or a start intent.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        Intent cacheIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri);
                        } else {
                            cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancel works only through a bound cache service.
            case MENU_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    selected = playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Deletes the cached file through the bound service, or asks AudioCacheService to do
            // it by intent.
            case MENU_DELETE:
                if (playlist != null) {
                    selected = playlist.getItem(position);
                    if (selected != null) {
                        Intent deleteIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                        } else {
                            deleteIntent = new Intent(ACTION_CACHE_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_PLAY_CACHED:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service holds this playlist and the row is its current index;
            // other rows do nothing.
            case MENU_PLAY_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean shouldStart = false;
                    if (isCurrentPlaylistPlaying()) {
                        if (playlist.isCurrentIndex(position)) {
                            shouldStart = true;
                        }
                    }
                    if (shouldStart) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Stops under the same condition as pause: the service holds this playlist and the row
            // is its current track.
            case MENU_PLAY_STOP:
                if (audioService != null && playlist != null) {
                    boolean shouldStop = false;
                    if (isCurrentPlaylistPlaying()) {
                        if (playlist.isCurrentIndex(position)) {
                            shouldStop = true;
                        }
                    }
                    if (shouldStop) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // When the row is the current track of this playlist, playback is reset before the
            // cache status is set. Otherwise only the status changes, and only with a bound cache
            // service; the list is redrawn after either change.
            case MENU_DELETE_CACHED:
                if (audioService != null && playlist != null) {
                    boolean deleteCurrent = false;
                    boolean changed = false;
                    if (isCurrentPlaylistPlaying()) {
                        if (playlist.isCurrentIndex(position)) {
                            deleteCurrent = true;
                        }
                    }
                    if (deleteCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(position), STATUS_DELETE);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(position), STATUS_DELETE);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Shuffle choices return false so the base class also sees the item; repeat choices count as
     * handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean audioMenuHandled;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                audioMenuHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                audioMenuHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    audioMenuHandled = true;
                } else {
                    audioMenuHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    audioMenuHandled = true;
                } else {
                    audioMenuHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    audioMenuHandled = true;
                } else {
                    audioMenuHandled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                audioMenuHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                audioMenuHandled = true;
                break;
            // Share text prefers the service's now-playing text wrapped in listening_to, then adds
            // the current item's URI after a space when it has a URL. Without a service track it
            // uses the playlist's current item, and when all are empty, the station name.
            case R.id.share:
                String streamTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        streamTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (streamTitle.length() > 0) {
                            streamTitle += " ";
                        }
                        streamTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    streamTitle = buildNowPlayingText(currentItem);
                }
                if (streamTitle.length() == 0) {
                    streamTitle = getString(R.string.listening_to, StationNameHelper.getStationName(this, fallbackTextId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, streamTitle);
                startActivity(shareIntent);
                audioMenuHandled = true;
                break;
            // The list position is saved before the expanded playlist replaces the adapter
            // content, so restoreListPosition can scroll back.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                audioMenuHandled = true;
                break;
            default:
                audioMenuHandled = false;
                break;
        }
        // The base class sees the item only when this switch did not handle it.
        return audioMenuHandled || super.onOptionsItemSelected(item);
    }
    /**
     * For the track info dialog it fills the five sections. For the progress dialog it starts the
     * lookup for trackInfoItem, so every showDialog of that id begins a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Sections are filled only while showingTrackInfo is set and the view exists; each
                // section's heading, rule and text are shown or hidden together.
                if (showingTrackInfo && infoView != null) {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View trackInfoHeading = infoView.findViewById(R.id.artist_heading);
                    View trackInfoLine = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = infoView.findViewById(R.id.album_heading);
                    trackInfoLine = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = infoView.findViewById(R.id.year_heading);
                    trackInfoLine = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = infoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = infoView.findViewById(R.id.description_heading);
                    trackInfoLine = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local so the callbacks keep the item even after the field is
                // cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are fetched with DownloadController unless this URI is the last
                    // one that failed. A known failure shows the item with empty stream info right
                    // away, with no network request.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            trackInfoItem = item;
                            DownloadController.DownloadCallback callback = new DownloadController.DownloadCallback() {
                                @Override
                                public void onError(String url, int errorCode) {
                                }

                                @Override
                                public void onStreamInfo(StreamInfo m) {
                                    // A null result becomes an error: "" marks failure, so the
                                    // error dialog shows and the URI is remembered as failed. The
                                    // onError callback takes no action.
                                    onResult(m == null ? "" : null, m);
                                }

                                private void onResult(String error, StreamInfo metadata) {
                                    if (error == null) {
                                        showTrackInfo(item, metadata);
                                    } else {
                                        // Later requests for this URI then skip the download
                                        // through isNewTrackHtml.
                                        lastBadHtml = item.uri;
                                        // remove "getting track info" dialog and show error dialog
                                        if (handler != null) {
                                            // The error dialog is built on the handler's thread
                                            // after the progress dialog is removed and the lookup
                                            // state cleared.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    trackInfoTask = null;
                                                    trackInfoItem = null;
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Radio113733.this)
                                                            .setTitle(R.string.track_info_error_title)
                                                            .setIcon(R.drawable.error_white_64dp);
                                                    // An empty URI gets the generic message instead of
                                                    // one naming the URI.
                                                    if ("".equals(item.uri)) {
                                                        builder.setMessage(R.string.error_cannot_get_selected_item_uri);
                                                    } else {
                                                        builder.setMessage(getString(R.string.track_info_error_message, item.uri));
                                                    }
                                                    builder.show();
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            // Stored before execute so cancelling the progress dialog can stop it.
                            DownloadController liveTask = new DownloadController(callback);
                            trackInfoTask = liveTask;
                            liveTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Files and assets have their tags read by AssetDescriptorTask or
                        // TrackInfoLoader, and null tags count as an error.
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo t) {
                                if (t == null) {
                                    onResult("", null);
                                    return;
                                }
                                // The state is cleared before posting, so an instance save after
                                // this point no longer records a pending lookup.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A file shows its tags in place of the stream block.
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = t.artist;
                                            trackInfoAlbum = t.album;
                                            trackInfoYear = t.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            // showingTrackInfo is set before showDialog so
                                            // onPrepareDialog fills the sections.
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            // This branch is reached with an error of "" from a null tag result,
                            // and it shows the same error dialog as the stream path.
                            private void onResult(String error, StreamInfo metadata) {
                                if (error == null) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    // remove "getting track info" dialog and show error dialog
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackInfoTask = null;
                                                trackInfoItem = null;
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Radio113733.this)
                                                        .setTitle(R.string.track_info_error_title)
                                                        .setIcon(R.drawable.error_white_64dp);
                                                if ("".equals(item.uri)) {
                                                    builder.setMessage(R.string.error_cannot_get_selected_item_uri);
                                                } else {
                                                    builder.setMessage(getString(R.string.track_info_error_message, item.uri));
                                                }
                                                builder.show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // determine if the item is an asset or file
                        if (item.isAsset()) {
                            AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                            // The task is recorded before the file is opened; the catch block
                            // clears it again if opening fails.
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set: folder "music" and URI "a.mp3" open "music/a.mp3".
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the error dialog below.
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(fd);
                                // break leaves the switch once the task is running.
                                break;
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // remove "getting track info" dialog
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // show error message
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Radio113733.this)
                                                    .setTitle(R.string.track_info_error_title)
                                                    .setIcon(R.drawable.error_white_64dp);
                                            if ("".equals(item.uri)) {
                                                builder.setMessage(R.string.error_cannot_get_selected_item_uri);
                                            } else {
                                                builder.setMessage(getString(R.string.track_info_error_message, item.uri));
                                            }
                                            builder.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Plain files are read by URI on TrackInfoLoader's own schedule.
                            TrackInfoLoader fileTask = new TrackInfoLoader(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item recorded there is nothing to look up, so the progress dialog is
                    // replaced by the generic error.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // remove "getting track info" dialog
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // show error message
                                AlertDialog.Builder builder = new AlertDialog.Builder(Radio113733.this)
                                        .setTitle(R.string.track_info_error_title)
                                        .setIcon(R.drawable.error_white_64dp);
                                builder.setMessage(R.string.error_cannot_get_selected_item_uri);
                                builder.show();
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
    /**
     * Saves the list position on every pause and clears retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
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
        // Marks that the activity is being kept for a configuration change before the base class
        // returns its object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves what the track info dialog, the spinner and the title need after recreation;
     * trackInfoItem is written only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }
    /**
     * Compares each playlist row's cache record with the file on disk and, when the audio service
     * is bound, with the service's playback state, then redraws the list if any record changed. It
     * reads the activity's fields through its activity field on the background thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio113733 activity;
        /**
         * @return true if there is a change in the cache state, false otherwise
         */
        @Override
        protected final Object doInBackground(Object[] o) {
            boolean changed = false;
            // update or delete cached file of playlist items
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // check for service in case it is not bound
                if (activity.audioService != null) {
                    // currentTrackPlaying only says the service holds this playlist. When it does
                    // not, AudioItem.empty() is compared instead, so no row counts as current.
                    boolean currentTrackPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (currentTrackPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int listCount = activity.playlist.size();
                    // The loop checks isCancelled on every row so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        // update status of existing files
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned record is unpinned when caching is off or its file is gone.
                            if (cacheItem.pinned) {
                                if (!cacheEnabled || !activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // With auto download on, queued items that are downloadable and not
                            // live streams start downloading now.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (!currentTrackPlaying || !currentTrack) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // reflect the playback state of the current track
                        if (currentTrackPlaying && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    int listCount = activity.playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        // get the uri to check for a cache file and possibly update the status
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (!cacheEnabled || !activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return Boolean.valueOf(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Cancelled tasks return before touching the adapter.
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled()) {
                return;
            }
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {}
    }
    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                // The extra must hold the exact name of an AudioService.State constant; Enum.valueOf
                // throws otherwise.
                AudioService.State state = AudioService.State.valueOf(stateName);
                // Preparing shows the title, the pause button and zero progress. Playing refreshes
                // the display and restarts the ticker, Paused blinks the time, and Stopped resets
                // progress and blanks the title unless it already shows no_track.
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
                    case Playing:
                        updatePlaybackDisplay();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // ignore other states
                        break;
                }
                // Every state change redraws the rows so they follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Moves the seek bar when one is found and always updates the time text; a missing
                // position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty or missing text shows no_track. A non-empty text while the service is
                // stopped becomes "" when the status shows something other than no_track.
                if (title != null && title.length() != 0) {
                    // clear the text when playback is stopped and the status shows something else
                    if (audioService != null) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // not handled
            } else if (ACTION_ERROR.equals(action)) {
                // Error messages replace the title; a null message leaves it unchanged.
                String desc = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (desc != null) {
                    setTrackTitle(desc);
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
     * Handles the playlist manager's results. Loaded and expanded playlists replace the current
     * one, a failed load starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // only hand the playlist to the service if it has none or the same one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // updateService was computed against the old playlist, before the field is
                // replaced here. Repeat is then forced to OFF and shuffle taken from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio113733_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist aligns the current index and state with the service.
                    // The list is rebound and the loaded playlist written back to file through the
                    // manager.
                    updateServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackDisplay();
                    // A paused service on this playlist starts blinking the time view again.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio113733_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager hands over no playlist.
                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // nothing to update
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String errorStatus = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf needs the exact PlaylistStatus constant name and throws otherwise;
                    // only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    /**
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Refreshes the time and buttons only while the service holds this playlist.
     */
    private void updatePlaybackDisplay() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is set only when titleView is null, which playTrackAt and onStop
                // arrange by clearing it.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // set up progress indicator
                int currentPosition = audioService.getPosition();
                // A position of -1 shows "0:00".
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                // keep updating the time while playing
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single ticker chain on this view when this runs
                        // repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // set the pause button visibility
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Syncs the current track and player state of the given playlist with the service playlist
     * and hands it to the service.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the old field value but is the same
                // playlist as the new one, the new playlist's current index is aligned. When it is
                // a different playlist, the method returns and the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by URI. If the current item moved from 4 to 7, index
                    // becomes 7, and -1 leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes the service's player state and is then handed to the
                // service; with no service playlist it is handed over unchanged.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * False for null or empty names and when the cache service is unbound; otherwise checks that
     * the file exists at the service's path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * Starts the blink timer that hides and shows the time view while paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    /**
     * Stopping forces the time view visible, since a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Finds the seek bar lazily, since onStop clears it.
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
     * Exactly one of play and pause shows for the buttons that are found: pause only while an item
     * plays and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean itemPlaying) {
        // update play/pause button status
        boolean serviceActive = itemPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Transport commands go to the service by intent. Previous and next move only the local
     * selection when the service holds a different playlist, and show an error without any
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play first hands the current playlist to the service, then asks it to play the
            // current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
            // missing playlist as OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    /**
     * Looks up the time view lazily; onStop leaves this one cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Polls the service position once per second while playing, reposting itself on the seek bar
     * or, without one, on the time view. The chain ends when the service stops playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 is passed to the seek bar as it is, while the time
                        // reads "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Applies the mode to the service and the local playlist and stores its name under REPEAT_MODE
     * in the shared audio preferences; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // also update the playlist held by the service
        Playlist master = null;
        if (audioService != null) {
            master = audioService.getPlaylist();
        }
        if (master != null) {
            master.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Installs the adapter on the first call and swaps the playlist on later ones, restores the
     * scroll position, then runs any pending autoplay if the service is bound.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113733));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // An explicit track wins over autoplay on start, and either one plays only when the
        // service is stopped, or paused on a different playlist. Both flags are cleared after one
        // try, and with neither set it returns early. Without a service nothing is consumed, so
        // playerConnection does the work later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasMatchingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean serviceHasMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasMatchingPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return; // don't reset autoPlayOnStart below
            }
            autoPlayOnStart = false;
        }
    }
    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        // restore the list view position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(Radio113733.LAST_TRACK_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    private void saveListState() {
        // save the list view position
        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Radio113733.LAST_TRACK_INDEX, index);
                    if (playlist != null) {
                        // The player state name and current index are stored alongside when a
                        // playlist exists; commit writes synchronously before returning.
                        editor.putString(Radio113733.PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(Radio113733.CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Sets the local current index first, then plays only when the adapter returns an item at
     * index and the service exists.
     */
    private void playTrackAt(int index) {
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
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(serviceIntent);
            // Clearing titleView makes updatePlaybackDisplay look up the view and set the
            // now-playing title.
            titleView = null;
            // make sure service is bound so current track can be displayed
            if (!serviceBound) {
                // serviceStarting makes onStop unbind this pending bind as well.
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackDisplay();
            }
        }
    }
    /**
     * The shared preference file that holds the saved shuffle and repeat mode names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * A saved PLAYLIST_MODE wins, and valueOf throws if it is not a ShuffleMode constant name.
     * Without a saved value the playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Builds share text from an item. It takes the title, then any artist, album and year in
     * parentheses, then the URI for URL items; with no title it uses the URI alone. For example,
     * title "Song", artist "Ann", year "1999" and no album give "Song (Ann, 1999)", wrapped in the
     * listening_to string. An empty result, as for a null item, is returned unwrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        // build the title to display
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                itemTitle = title;
                if (hasArtist || hasAlbum || hasYear) {
                    // append the available metadata tags in parentheses
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        // artist and album are missing, only year available
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // URL items add their URI after a space, so "Song (Ann)" becomes "Song (Ann)"
                // followed by a space and the URI.
                if (item.hasUrl()) {
                    // append the item's address
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                // title is empty, use the uri if available
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : itemTitle;
    }
    /**
     * With -1 the color comes from the toolbar theme's contrast color, and themeColor keeps its
     * previous value if the theme attribute does not resolve; any other value is used directly.
     * The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
     * recolored.
     */
    private void applyToolbarTint(int strongColor) {
        if (strongColor == -1) {
            int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeResId));
            }
        } else {
            themeColor = strongColor;
        }
        // accentColor starts equal to themeColor and is replaced by the theme's tint color when
        // the attribute resolves.
        accentColor = themeColor;
        int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeResId), themeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * @return true if external storage is mounted, false otherwise
     */
    private static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Before API 23 there is no runtime grant for changing system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }
    /**
     * Remembers the request and position, explains the need, and on OK opens the system
     * write-settings screen for this app's package; onActivityResult continues from there. Cancel,
     * dismissal or any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int id) {
        permissionRequestCode = requestCode;
        permissionMediaType = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionMediaType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionMediaType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionMediaType = -1;
                    }
                }
        );
    }
    /**
     * False for null and for the URI of the last failed stream lookup.
     */
    private boolean isNewTrackHtml(String link) {
        return link != null && !link.equals(lastBadHtml);
    }
    /**
     * Runs the save now when storage permission is held. Otherwise it requests the permission,
     * after a rationale dialog when the platform advises one, and onRequestPermissionsResult
     * finishes with the saved position.
     */
    private void applyWithStoragePermission(int requestCode, int id) {
        permissionRequestCode = requestCode;
        permissionMediaType = id;
        if (ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio113733.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionMediaType = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionMediaType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionMediaType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // REQUEST_SAVE_RINGTONE (1) saves as type 1, REQUEST_SAVE_NOTIFICATION (2) as type 2
            // and REQUEST_SAVE_ALARM (3) as type 4, the types getSoundTypeName names.
            switch (requestCode) {
                case REQUEST_SAVE_RINGTONE:
                    setItemAsSound(id, 1);
                    break;
                case REQUEST_SAVE_NOTIFICATION:
                    setItemAsSound(id, 2);
                    break;
                case REQUEST_SAVE_ALARM:
                    setItemAsSound(id, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionMediaType = -1;
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonCallback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(cancelCallback)
                .create();
        dialog.show();
    }
    /**
     * Uses the position saved in permissionMediaType, since the result carries only the request
     * code. The pending request is cleared afterwards whatever the result, even for codes passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionMediaType, 1);
                }
                break;
            }
            case REQUEST_SAVE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionMediaType, 2);
                }
                break;
            }
            case REQUEST_SAVE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionMediaType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionMediaType = -1;
    }
    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and a phone radio when setting a ringtone (type 1). It then starts SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setItemAsSound(int position, int media) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(media)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(media)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && media == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // start service to save ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", media);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            case 1:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }
    /**
     * Builds "radio_event" from the prefix in lower case.
     */
    private static String getAnalyticsEventName() {
        return PREFIX_FOR_EVENT_LOGGING.toLowerCase() + "_event";
    }
    /**
     * Only for expandable playlists: a manager status of EXPANDED runs the expand again, and SAVED
     * reloads the file when it is older than 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio113733_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // attempt to load saved expanded playlist
                loadPlaylistIfStale(86400000L);
            }
        }
    }
    /**
     * The LOAD intent carries the playlist file name and maximum age. PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113733.PlaylistManager.action.LOAD", null,
                this, Radio113733_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Binds to AudioService unless already bound or binding, registers the three receivers that
     * onStop dropped, and refreshes the display at once. On a restart, audioService still holds
     * the earlier reference because onStop does not clear it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // start and bind to the AudioService
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed, and
            // playerConnection receives it when ready.
            Intent playerIntent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // register local broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            // Each receiver is created only when its field is null, which holds on the first start
            // and after every onStop.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
        // update current playback status without waiting for broadcasts
        updatePlaybackDisplay();
    }
    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * task, unbinds if bound or binding, unregisters the receivers and clears cached views so they
     * are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio113733_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in progress is unbound too, because bindService already registered the
        // connection.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }
    /**
     * Cancels any lookup and stops blinking before the base teardown; audioService is dropped
     * here, not in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }
    /**
     * Puts the current playlist in the manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113733.PlaylistManager.action.SAVE", null,
                this, Radio113733_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Radio113733_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Animates the refresh item now when the menu has one; otherwise the request is recorded in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean startLater = true;
        if (refreshItem != null) {
            ActionViewAnimator.start(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }
    /**
     * Also clears any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            ActionViewAnimator.stop(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * A device without a telephony manager counts as having phone service; otherwise any phone
     * type other than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * On connect it stores the service, refreshes the controls and reconciles playlists. A service
     * with no playlist, or an empty one, gets this playlist; a service on the same playlist lends
     * its own instance to the activity and adapter; a service on another playlist is left as it
     * is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // update all controls if active playlist is being played
            updatePlaybackDisplay();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // set or update the service playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means later index and mode changes are seen by
                    // both sides.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay runs here when the service was not yet connected while the list
                // was built. Each flag is cleared after one try. As in updateTrackList, it plays
                // only if the service is stopped, or paused on a different playlist.
                boolean serviceHasMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // canPlay is computed once for both autoplay branches below.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !serviceHasMatchingPlaylist);
                if (autoPlayTrack >= 0) {
                    // select and play the specified track
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // select and play the first track
                    if (canPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible; stopBlinking stops the timer
     * and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });
    /**
     * Stores the cache service, selects the cache named by CACHE_NAME and loads this activity's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache(CACHE_NAME);
            audioCacheService.loadCacheFile("Radio113733_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };
    /**
     * The intent filters in onStart match these action strings exactly.
     */
    private static final String ACTION_PREFIX = "com.CaldeTec.Hits.";
    private static final String ACTION_STATE_CHANGED = ACTION_PREFIX + "broadcast.STATE_CHANGED";
    private static final String ACTION_POSITION_CHANGED = ACTION_PREFIX + "broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = ACTION_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_TRACK_CHANGED = ACTION_PREFIX + "broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_RINGTONE_SET = "com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.CaldeTec.Hits.SetRingtoneService.ERROR";
    private static final String ACTION_CACHE_DOWNLOAD = "com.CaldeTec.Hits.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.CaldeTec.Hits.AudioCache.action.DELETE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.CaldeTec.Hits.Radio113733.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CaldeTec.Hits.Radio113733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.CaldeTec.Hits.Radio113733.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.CaldeTec.Hits.Radio113733.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.CaldeTec.Hits.Radio113733.PlaylistManager.broadcast.ERROR";
    private static final String CACHE_NAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Radio113733_playlist.json";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.CaldeTec.Hits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PREFIX = "com.CaldeTec.Hits.extra.";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids; each must stay distinct because onContextItemSelected switches on
     * the group.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE_TRACK = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_DELETE = 19;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_PAUSE = 16;
    private static final int MENU_PLAY_STOP = 17;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_DELETE_CACHED = 18;
    /**
     * Request codes used both for the runtime permission request and for the switch in
     * onRequestPermissionsResult; REQUEST_WRITE_SETTINGS is matched in onActivityResult.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int STATUS_DELETE = 0;
    /**
     * -1 means no requested track. A value of 0 or more is played once by updateTrackList or
     * playerConnection and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onCreate and cleared after one autoplay attempt.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    /**
     * Stays -1 when onCreate gets no display.
     */
    private int initialRotation = -1;
}
