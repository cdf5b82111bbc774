/*
 * An Android activity that lists a bundled radio playlist, plays it through a bound audio service
 * and offers per-track actions: track info, ringtone or alarm sounds, sharing and cache downloads.
 * At creation the list is either built straight from resource arrays or requested from a playlist
 * manager service, which answers by local broadcast; PlaylistManagerReceiver then installs the
 * list, syncs it with the audio service and builds the adapter. onStart binds the audio service
 * and registers three local receivers, and onStop undoes both and saves the list. Playback
 * commands reach the service as intents carrying its play, pause or stop actions, and its state
 * broadcasts drive the buttons, title, time display and blink timer. Sound settings pass a
 * write-settings check and a storage-permission request in turn, with the chosen type and index
 * kept in two fields until the result callbacks.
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
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener. Row taps arrive in onTrackClick, long presses in
 * onCreateTrackContextMenu, and the chosen entries in onContextItemSelected.
 */
public class Radio122685 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 as an unset marker. onCreate fills it from StationNameHelper.getStationId only
     * while it still holds -1. The share paths pass it to getStationName to build the fallback
     * text when a track yields no description.
     */
    int accentColor = -1;

    /**
     * Together with pendingPermissionItem this carries a sound choice across the asynchronous
     * permission steps. The type is the context-menu group (1, 2 or 3) and also serves as the
     * permission request code; the item is the playlist index. Both go back to -1 on every exit
     * path, whether permission is granted or refused, so an old choice is not replayed.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * The list shown and played. After binding it may be replaced by the service's own Playlist
     * object when both describe the same list, so index and mode changes made through either one
     * are seen by the other.
     */
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three local
     * receivers, which relies on onCreate having run first.
     */
    private LocalBroadcaster localBroadcastManager;

    /**
     * Each receiver field is null while unregistered. onStart registers only when the field is
     * null, and onStop nulls it after unregistering, so repeated start and stop cycles never
     * register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by playbackConnection once bound and cleared in onDestroy. onServiceDisconnected does
     * not clear it, so methods test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallback pendingTask;

    /**
     * Set when a non-configuration instance is handed over and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button is pressed or it is
     * cancelled. It is saved across recreation, and while it is set onCreate asks for the saved
     * playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set
     * whenever the bundled playlist is expandable and is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the bundled track arrays. It gates saving the list in
     * onStop and reloading or re-expanding it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh-animation request made while the menu item did not exist yet, so
     * onCreateOptionsMenu can replay it. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * serviceStarted marks that a bind was requested; serviceBound marks that the connection
     * arrived. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is neither repeated nor left registered.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // UI elements
    private View trackInfoView;

    /**
     * One reusable toast for showToast. Setting new text on the same instance replaces a message
     * still on screen instead of queueing another, which matters when the shuffle or repeat
     * control is pressed several times in a row.
     */
    private Toast toast = null;

    /**
     * Text for the track info dialog. showTrackInfo fills these fields and onPrepareDialog for
     * dialog 2 reads them. onSaveInstanceState and onCreate carry them across recreation, so the
     * dialog reappears with the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Track whose info lookup is running behind progress dialog 3. It is set before showDialog(3),
     * read by onPrepareDialog and saved as a parcelable. It is cleared when the result is shown,
     * when the lookup fails or when the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live-stream URL in isNewHtml; when the two match, onPrepareDialog skips the
     * network lookup. volatile makes a write from any thread visible to that main-thread check.
     */
    volatile String lastBadHtml;

    /**
     * autoPlayTrack comes from the AutoPlayTrack launch extra on first creation only, with -1
     * meaning none. autoPlayPending is true on a first creation that did not come from a
     * notification. Whichever of setupAdapter and the service connection first sees both the
     * playlist and the service consumes them, so autoplay happens at most once per creation.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Last text put in the title view. It is kept even when the view is missing, so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * Feature switches for the track context menu; only sharing is on by default. Each switch is
     * checked again when its entry is chosen. shareMenuEnabled separately keeps or removes the
     * share item in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Views found lazily with findViewById. onStop clears trackTitleView and seekBar, so both are
     * looked up again after the next start.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Null when the menu has no refresh item. Start and stop animation calls then only update
     * refreshAnimating.
     */
    private MenuItem refreshMenuItem;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * themeColor tints the play, pause and stop buttons and the title and time text.
     * applyToolbarColors replaces it whenever a theme or swatch color is available.
     */
    private int themeColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;

    /**
     * Static, so shared by every instance of this activity; sParentChecker answers
     * isParentReachable.
     */
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * When the menu item exists, the animation starts at once and no deferred request is left.
     * Otherwise the flag makes onCreateOptionsMenu start it once the item is inflated.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.start(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            ActionViewAnimator.stop(refreshMenuItem);
        }
        // Cleared even without a menu item, so a deferred start is dropped and not replayed by a
        // later onCreateOptionsMenu.
        refreshAnimating = false;
    }

    // Track playback position
    private boolean blinkVisible = false;

    // Blinks the time display while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. Because blinkVisible starts false, the first tick hides
            // the time, the next shows it, and so on. Callers that stop the timer set the view to
            // VISIBLE themselves, because it may stop on a hidden tick.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once, then reposts itself every 1000 ms only while the
     * service reports playing. The chain therefore ends by itself on pause or stop, and
     * updateNowPlaying restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPos = audioService.getPosition();

                    // A position of -1 means no position is known, and the time then reads 0:00.
                    if (trackPos != -1) {
                        seekBar.setProgress(trackPos);
                        setTimeText(TimeFormatter.format(trackPos));
                    } else {
                        seekBar.setProgress(trackPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through timeCurrentView, which this branch expects to be found already.
                    int trackPos = audioService.getPosition();

                    if (trackPos != -1) {
                        setTimeText(TimeFormatter.format(trackPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Handler that runs some code on the main thread
    private final Handler handler = new Handler();

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is
        // no longer bound.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position, and its group id selects the action in
        // onContextItemSelected: 6 for info, 1 for ringtone, 2 for notification, 3 for alarm and 4
        // for share. These numbers must stay in step with that switch.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // A null item still gets the sound and share entries under a generic header, but no
            // info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs a telephony radio; hasPhoneService treats a missing
            // TelephonyManager as present.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the listening_to text. Example: title "Blue", artist "Ann", year "1999" and no album
     * give "Blue (Ann, 1999)". A remote item adds a space and its URI. An untitled item uses only
     * its URI. An empty result is returned as is, unwrapped.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            desc = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                desc += " (";
                if (hasAlbum) {
                    desc += album;
                    if (hasArtist) {
                        desc += ", " + artist;
                    }
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasArtist) {
                    desc += artist;
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasYear) {
                    desc += year;
                }
                desc += ")";
            }

            if (item.hasUrl()) {
                String url = item.uri;

                if (desc.length() > 0) {
                    desc += " ";
                }

                desc += url;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            desc = item.uri;
        }

        // The empty string is returned unwrapped, so callers can test length() == 0 and fall back
        // to the station name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Second step in setting a sound, after the write-settings check. It records the choice, then
     * either asks for storage write permission (through an explanation dialog when Android says a
     * rationale should be shown) or, if permission is already granted, calls setAsSound at once.
     * Type 3 becomes sound type 4 because setAsSound and getSoundTypeName use 1, 2 and 4. For
     * example, alarm from the menu is group 3, then type 3, then setAsSound(item, 4), then text
     * from alarm_sound.
     */
    private void setSoundWithPermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextPermissions.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio122685.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button clear the
                                        // pending choice. A back press or an outside touch reaches
                                        // the cancel listener below instead, which does the same.
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);

                // type is an app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(item, 1);
                    break;
                case 2:
                    setAsSound(item, 2);
                    break;
                case 3:
                    setAsSound(item, 4);
                    break;
            }

            // The pending choice is spent here, so a later permission result cannot repeat it.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON copy if it is not older than
     * maxFileAge milliseconds (86400000 ms is 24 hours). The answer arrives as a local broadcast:
     * PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio122685.PlaylistManager.action.LOAD", null,
                this, Radio122685_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio122685_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Clears infoTask and pendingItem on the calling thread, so cancel handling and onDestroy no
     * longer touch a finished lookup. All dialog work then runs in a runnable posted to the
     * handler, which was created with the activity and so runs it on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog and drops its instance, so the next lookup
                    // creates it anew.
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");

                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no data. With data, the stream title follows the item title after
                    // a blank line: item "Morning" with stream title "Song A" gives "Morning", an
                    // empty line, then "Song A".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        if (streamInfo.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status text is five lines joined with the platform line separator:
                        // online or offline (any non-zero status counts as online), current and
                        // unique listeners, peak, maximum, and bitrate.
                        String statString = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        statString += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners) + newline;
                        statString += getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners) + newline;
                        statString += getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners) + newline;
                        statString += getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);

                        trackInfoShoutcast = statString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always empty here, so dialog 2 hides those rows;
                    // only the title, stream status and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Managed dialog: onPrepareDialog(2, ...) runs before each show and copies
                    // these fields into the view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which must tell them apart by its which argument.
     * Dismissing by back press or outside touch goes only to onCancelListener.
     */
    private void showConfirmDialog(String description,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * statusText is recorded even when the view cannot be found, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Takes setAsSound's codes 1, 2 and 4, not the menu's 3 for alarm. Any other value, 3
     * included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resid;

        switch (type) {
            case 1:
                resid = R.string.ringtone;
                break;

            case 2:
                resid = R.string.notification_sound;
                break;

            case 4:
                resid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    /**
     * Pause shows only when the service is active and playing this activity's list; in every other
     * case play shows. Exactly one of the two is therefore visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean streamActive = active && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (streamActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (streamActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml. onPrepareDialog then shows empty stream
     * info at once instead of starting a lookup.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The intent carries only the file name; the list itself travels through the manager's static
     * current-playlist slot, so that slot must be set before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio122685.PlaylistManager.action.SAVE", null,
                this, Radio122685_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio122685_playlist.json");
        Radio122685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist descriptor (name, modes, and an id from this class's name) and
     * places it in the manager's current slot. The manager then fills it from the four bundled
     * resource arrays and saves it. It answers with PLAYLIST_EXPANDED, or with ERROR carrying
     * ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.CaldeTec.Hits.Radio122685.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio122685_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio122685/radio_playlist_20";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist listInfo = expander.build();
        Radio122685_PlaylistManager.setCurrentPlaylist(listInfo);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122685_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122685_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122685_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122685_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio122685_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. The setting is read again instead of trusting
        // resultCode. When it is granted, the pending choice moves on to the storage-permission
        // step; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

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

            if (id == R.id.play) {
                // If AudioService is available play the current item
                if (audioService != null) {
                    // Play hands this list to the service and asks for the list's current index,
                    // or 0 without a list; id is reused to hold that index.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    id = playlist != null ? playlist.getCurrentIndex() : 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", id);
                    intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service changes track. Otherwise only
                // the local index moves and the rows redraw, and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or no mode
                // set it counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the playlist position and the group id is the action. Position -1 and
     * unknown groups go to the superclass. Every known group returns true, even when its guards
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent contextIntent = null;
        int item = menuItem.getItemId();

        if (item != -1) {
            switch (menuItem.getGroupId()) {
                // Sound entries run a chain of steps. First comes the write-settings check (a
                // system screen, with result 50 in onActivityResult), then storage permission
                // (onRequestPermissionsResult), then setAsSound. Each step keeps the choice in the
                // pending fields.
                case 1:
                    // Set as phone ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, item);
                        } else {
                            requestWriteSettingsPermission(1, item);
                        }
                    }
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, item);
                        } else {
                            requestWriteSettingsPermission(2, item);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, item);
                        } else {
                            requestWriteSettingsPermission(3, item);
                        }
                    }
                    break;

                case 4:
                    // Share playlist item
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(item);

                            if (playlistItem != null) {
                                // describeItem returns "" when the item has neither title nor URI,
                                // and the station name then fills the text.
                                String description = describeItem(playlistItem);

                                // If no description is returned, share the activity instead
                                if (description.length() == 0) {
                                    String name = StationNameHelper.getStationName(this, accentColor);
                                    description = getString(R.string.listening_to, name);
                                }

                                contextIntent = new Intent(Intent.ACTION_SEND);
                                contextIntent.setType("text/plain");
                                contextIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (contextIntent != null) {
                            startActivity(contextIntent);
                        }
                    }
                    break;

                case 6:
                    // View track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item);

                        if (selectedItem != null) {
                            // onPrepareDialog for dialog 3 reads pendingItem to start the lookup,
                            // so it must be set before showDialog.
                            pendingItem = selectedItem;

                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item);

                        // Group 11 downloads and then plays. Only downloadable items that are not
                        // live streams qualify.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            PendingIntent pendingIntent = null;

                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents that differ only in extras are otherwise treated as
                            // the same one, so a new download would overwrite the play request of
                            // an earlier one.
                            int requestCode = IdGenerator.next();
                            final Playlist listInfo = playlist;
                            final String name = selectedItem.title;

                            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", item);
                            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

                            if (listInfo != null) {
                                intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", listInfo.id);
                            }

                            intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio122685_PlaylistManager.getPrefix());

                            if (name != null && !name.isEmpty()) {
                                intent.putExtra("com.CaldeTec.Hits.extra.TITLE", name);
                            }

                            // The load intent lets whoever fires the play intent reload this
                            // playlist from its JSON file by name.
                            Intent loadIntent = Radio122685_PlaylistManager.createLoadIntent(
                                    Radio122685.this, "Radio122685_playlist.json");

                            intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio122685.this, IdGenerator.next(), loadIntent, 0));

                            pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true starts the cache service, with the
                                // play request attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item);

                        // Group 12 downloads only, sending AUTOPLAY false when it has to start the
                        // cache service by intent.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(item);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play track
                    playTrackAt(item);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause track
                    if (audioService != null && playlist != null) {
                        // Pause, like stop below, acts only when the chosen row is the current
                        // track of the list the service is playing, and it turns off auto-resume
                        // first.
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (playingThis && playlist.isCurrentIndex(item)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            contextIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(contextIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop track
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (playingThis && playlist.isCurrentIndex(item)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            contextIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(contextIntent);
                        }
                    }
                    break;

                // Group 18 rewinds. For the playing track it resets playback and zeroes the cached
                // position; for any other track it only zeroes the cached position, which needs
                // the cache service. Rows redraw only if one of these ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean cancellingService = false;

                        if (playingThis && playlist.isCurrentIndex(item)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(item), 0);
                            }

                            cancellingService = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(item), 0);

                            cancellingService = true;
                        }

                        if (cancellingService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Delete goes to the bound cache service or, when none is bound,
                                // to a DELETE intent.
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * runs before each show. Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog
     * and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both ways of closing clear showingTrackInfo, so the dialog is
                                // not treated as open on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog; when no lookup is
                // running, the fields stay as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    /**
     * A kept share item is pinned to the action bar with its icon. The refresh item stays only
     * while needRefreshAction is set, and a deferred animation request is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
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
        // Loads the content ad into contentAdLayout after the base class handles the delayed load.
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup, then drops the pending track and the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh records the list position first, then rebuilds the list from the bundled
            // resources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            // Share prefers what the service is playing: its now-playing text unless it equals
            // no_track, plus the URI for a remote item. Without a service track it describes the
            // playlist's current item. For example, "Song A" playing from a remote item gives
            // listening_to with "Song A", a space, then the item URI.
            case R.id.share:
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();

                    description = describeItem(item2);
                }

                // If no description is returned, share the activity instead
                if (description.length() == 0) {
                    String name = StationNameHelper.getStationName(this, accentColor);
                    description = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause, so restoreListScroll has a
        // value even if the process ends.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section below follows one rule: a null or empty value hides its heading,
            // divider and text; otherwise all three show with the value.
            if (showingTrackInfo && trackInfoView != null) {
                View v;
                TextView text;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title shows track_has_no_title instead of an empty line.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // If no artist, hide the artist text view, headers and separators
                v = trackInfoView.findViewById(R.id.artist_heading);
                View artistTextDivider = trackInfoView.findViewById(R.id.artist_line);
                text = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (artistTextDivider != null) {
                        artistTextDivider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (artistTextDivider != null) {
                        artistTextDivider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // If no album, hide the album text view, headers and separators
                v = trackInfoView.findViewById(R.id.album_heading);
                View albumTextDivider = trackInfoView.findViewById(R.id.album_line);
                text = ((TextView) trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (albumTextDivider != null) {
                        albumTextDivider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (albumTextDivider != null) {
                        albumTextDivider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // If no year, hide the year text view, headers and separators
                v = trackInfoView.findViewById(R.id.year_heading);
                View yearTextDivider = trackInfoView.findViewById(R.id.year_line);
                text = ((TextView) trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (yearTextDivider != null) {
                        yearTextDivider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (yearTextDivider != null) {
                        yearTextDivider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // If no shoutcast status available, hide the shoutcast status text view, headers and separators
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTextDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextDivider != null) {
                        shoutcastTextDivider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (shoutcastTextDivider != null) {
                        shoutcastTextDivider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // If no description, hide the description text view, headers and separators
                v = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTextDivider = trackInfoView.findViewById(R.id.description_line);
                text = ((TextView) trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextDivider != null) {
                        descriptionTextDivider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView limits scrollTo to the content it has at that moment.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (descriptionTextDivider != null) {
                        descriptionTextDivider.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem trackItem = pendingItem;

            // With no pending track there is nothing to look up, so an error task is posted
            // instead.
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new ShowTrackErrorTask(this));
                }
            } else {
                // Live streams are looked up with DownloadController on their URL unless isNewHtml
                // rejects it. In that case the dialog shows at once with StreamInfo.empty().
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        TrackLookupListener callback = new TrackLookupListener(this, trackItem);
                        DownloadController loader = new DownloadController(callback);
                        infoTask = loader;
                        loader.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = trackItem;
                    TrackDetailsCallback callback = new TrackDetailsCallback(this, trackItem);

                    // Assets are opened relative to the playlist folder when one is set: folder
                    // "music" and URI "a.mp3" open "music/a.mp3". A failed open clears the lookup
                    // state and posts ShowTrackDialogTask for the item.
                    if (trackItem.isAsset()) {
                        AssetDescriptorTask loader = new AssetDescriptorTask(callback);
                        infoTask = loader;
                        try {
                            String fullPath = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(fullPath);
                            loader.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackDialogTask(this, trackItem));
                            }
                        }
                    } else {
                        // Any other track is read by TrackInfoLoader from its URI.
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        infoTask = loader;
                        loader.execute(new String[]{trackItem.uri});
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes are the pending sound types, and type 3 maps to sound type 4 as in
        // setSoundWithPermission. The pending item is read here, so it must last until this
        // callback. Afterwards both pending fields are cleared for every code, including codes
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed. If the manager last expanded it, it is expanded
        // again; if it was saved, the file is reloaded when it is under 24 hours old. Any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Radio122685_PlaylistManager.readStatus(this);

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
        // Marks that a configuration instance is being retained; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here must match those read in onCreate. The scroll offset is taken from
        // the live view only while the dialog is showing; otherwise onCreate falls back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent is used only to bind: bindService with BIND_AUTO_CREATE creates the
        // service if needed but does not deliver the intent to onStartCommand. serviceStarted is
        // set before the connection arrives, so a second onStart does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers the state, now-playing text, position, track-change and error
        // broadcasts from the audio service. AudioServiceReceiver ignores them unless the service
        // is playing this list.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Has an effect only once the service is bound and playing this list; before that, the
        // connection callback does the same refresh.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the list unless the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Radio122685_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only serviceStarted is set covers a bind still waiting for its
        // connection, because bindService has already registered playbackConnection.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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

        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        // Stops the progress chain and leaves the time visible, since the blink timer may have
        // stopped on a hidden tick.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropped so that later updates look the views up again; a null trackTitleView also makes
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcaster.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Radio122685_activity_title);

        // The control bar comes from a ViewStub loaded with radio_controls; if inflation returns
        // null, the stub is hidden.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // recyclerView is used without a null check here, in playTrackAt and in several handlers,
        // so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNameHelper.getStationId(this);
        }

        boolean pending = false;

        // Restores the fields written by onSaveInstanceState; a restored pending track marks that
        // a lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            String lastHtml = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = lastHtml;

            AudioItem track = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = track;
            if (track != null) {
                pending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // If an intent was provided, check if it has additional info
        intent = getIntent();
        if (intent != null) {
            // Get the track to play first
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is armed only on a fresh start that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading, an expandable list is loaded from its saved file
        // (24-hour limit, or 0 while a dialog or lookup is being restored). A fixed list is built
        // straight from the resource arrays and shown at once. If a load is under way, its
        // broadcast will deliver the list, and expandability is recomputed here only on a fresh
        // start.
        if (!Radio122685_PlaylistManager.isLoading(this)) {
            // Load the bundled playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122685_track_types, R.array.Radio122685_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxFileAge = !showingTrackInfo && !pending ? 86400000L : 0L;
                loadPlaylist(maxFileAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.name = "Radio122685/radio_playlist_20";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this,
                        R.array.Radio122685_track_files, R.array.Radio122685_track_titles,
                        R.array.Radio122685_track_descriptions,
                        R.array.Radio122685_track_types);
                expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = getClass().getName();
                Playlist list = expander2.build();
                playlist = list;
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Load the bundled playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122685_track_types, R.array.Radio122685_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio122685_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio122685);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Autoplay needs both the list and the service; if either is missing, the flags stay set
        // for playbackConnection. An explicit track wins over the first track. Either plays only
        // when the service is stopped, or paused on a different list, so a paused track of this
        // list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
            } else {
                // Neither autoplay case is pending, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23), writing system settings needs no runtime grant, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step when settings may not be written. After the user confirms, it opens the system
     * write-settings screen for the package named in the URI, which has to be this app's package.
     * The result returns as request 50 in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Applies the mode to this activity's list and to the service's list, which may be the same
     * object. It stores the mode's name under PLAYLIST_MODE for getPlaylistMode, and commit writes
     * synchronously. A null or empty message, which the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist listInfo = audioService != null ? audioService.getPlaylist() : null;

        if (listInfo != null) {
            listInfo.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern for repeat: the service is updated through its own setter, and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks run in order: storage mounted, list present, index valid, not a live stream, and a
     * phone radio for ringtones (type 1). Notification and alarm sounds skip the phone check, so a
     * device with no radio can still set them. The work goes to SetRingtoneService with the item,
     * folder and type, and its answer arrives at SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't use live streams
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasPhoneService() || soundType != 1) {
                        Intent intent = new Intent(Radio122685.this, SetRingtoneService.class);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        // Can't set ringtone if phone service is unavailable
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE denies
        // it.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The local index moves even without a service, so the list shows the choice. The item is
     * taken from the adapter, which must hold the same list.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateNowPlaying find it again and write the
            // new now-playing text.
            trackTitleView = null;

            // audioService can be set while serviceBound is false after onServiceDisconnected; the
            // play intent is then also used to bind again.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        AudioService service = audioService;
        Playlist listInfo = playlist;

        return service != null && listInfo != null && listInfo.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Acts only while the service plays this list. It sets the title only when trackTitleView is
     * null and writes the position or 0:00. It then restarts the progress chain after removing any
     * pending run, so two chains never tick together.
     */
    private void updateNowPlaying() {
        AudioService service = audioService;

        if (service != null && isPlayingThisPlaylist()) {
            if (service.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }

                int trackPos = service.getPosition();

                if (trackPos != -1) {
                    setTimeText(TimeFormatter.format(trackPos));
                } else {
                    setTimeText("0:00");
                }

                if (service.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(service.isPlaying());
        }
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist listInfo) {
        // Called with the list just delivered by the manager. If the service holds a list that is
        // not equal to this activity's playlist and is a different playlist, the service keeps its
        // own list and nothing is handed over.
        if (audioService != null && listInfo != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(listInfo)) {
                        return;
                    }

                    // The service's index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched for in the new list, first by
                    // equality, then by URI. For example, if the service index is 3 but its
                    // current item is X, found at 5 in the new list, the new index becomes 5. An
                    // index of -1 or one out of range leaves the new list's index unchanged.
                    int currentTrack = serviceList.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();

                        if (trackItem != null) {
                            currentTrack = listInfo.indexOf(trackItem);

                            if (currentTrack == -1) {
                                currentTrack = listInfo.indexOfUri(trackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (listInfo.isValidIndex(currentTrack)) {
                        listInfo.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes over the service's player state before it replaces the
                // service's list.
                listInfo.playerState = audioService.getState();
            }

            audioService.setPlaylist(listInfo);
            audioService.playerType = 3;
        }
    }

    /**
     * Store for the shuffle and repeat modes; the list scroll state lives in the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name is converted with valueOf, which throws for a name that is not a
        // ShuffleMode constant. Without a stored name, the mode comes from this list, then from
        // the service, then defaults to SEQUENTIAL.
        String saved = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (mode == null) {
            Playlist listInfo = playlist;

            if (listInfo != null) {
                mode = listInfo.shuffleMode;
            } else {
                AudioService service = audioService;

                if (service != null) {
                    mode = service.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Scrolls to the index saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        Playlist listInfo = playlist;

        if (layoutManager != null) {
            // Stores the first fully visible row, and NO_POSITION becomes 0. The player state and
            // current index are stored alongside, and playerState must not be null.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (listInfo != null) {
                        editor.putString("playerState", listInfo.playerState.name());
                        editor.putInt("currentTrack", listInfo.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName item, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio122685_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName item) {
            // Disconnect clears the bound flag and pendingTask but keeps audioCacheService.
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Set only by cacheConnection. The handlers check it for null, and several fall back to
     * intents for AudioCacheService when it is missing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * On binding, the service's playlist is used when it is the same list as this one, so the
     * activity and the service share one object. When the service has no tracks, this activity's
     * playlist is given to it instead. Pending autoplay runs here with the same stopped-or-paused
     * check that setupAdapter makes.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName item, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder) service;
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;

            // The now-playing refresh runs first, and a paused state of this list restarts the
            // blink timer.
            updateNowPlaying();

            if (audioService == null || !isPlayingThisPlaylist()) {
                // No need to update UI for this since playing audio from a different activity
            } else if (audioService.getState() == AudioService.State.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist listInfo = audioService.getPlaylist();

                // When the service's list is missing or empty, the service gets this one. When it
                // is the same list, this activity adopts the service's object and the adapter
                // switches to it, so both work on one instance. A different, non-empty list is
                // left playing.
                if (listInfo == null || listInfo.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(listInfo)) {
                    playlist = listInfo;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(listInfo);
                    }
                }

                // Computed after the possible swap. The autoplay flags are cleared here whether or
                // not playback could start.
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThis);

                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName item) {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122685_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Called with -1 from onCreate, where the color is derived from the toolbar theme, and with
     * the swatch text color from onToolbarSwatchReady. If the theme has no toolbar style,
     * themeColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        int textColor;

        if (color == -1) {
            int toolbarStyle = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarStyle != 0) {
                color = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(
                        this, toolbarStyle));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        textColor = themeColor;

        // The tint from the toolbar theme is only stored in toolbarTextColor; every control below
        // is tinted with themeColor.
        int toolbarStyle = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            textColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, toolbarStyle),
                    themeColor);
        }

        toolbarTextColor = textColor;

        // Apply to playback button corresponding to current playback info
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the control bar background stays as it is; the text color
        // is applied either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Radio122685 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When cache checks are off, exists stays false, so pinned entries are unpinned
                // and downloaded ones are reset to NONE.
                boolean fileChecked = CachePreferences.isCacheEnabled();
                boolean resumable = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is compared only when the service plays this
                    // list; otherwise AudioItem.empty() is compared, so no track counts as
                    // current.
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    int index = 0;

                    while ((index < size) && (!(isCancelled()))) {
                        AudioItem track = activity.playlist.getItem(index);

                        if (track != null) {
                            String url = track.uri;
                            boolean sameAsCurrent = track.isSameAs(current);

                            if (activity.audioCacheService.hasItem(url) != false) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                boolean exists = false;

                                // A pinned entry whose file is gone loses its pin. An unpinned
                                // DOWNLOADED entry is pinned when its file exists and reset to
                                // NONE when it does not; both cases count as a change.
                                if (item.pinned != false) {
                                    exists = (fileChecked && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()));

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url,
                                                false);

                                        updated = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    exists = (fileChecked && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()));

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.Status status = item.status;

                                // With auto-download on, a queued entry for a downloadable track
                                // that is not a live stream is started again.
                                if (resumable && (status == CacheItem.Status.QUEUED)) {
                                    if (track.isDownloadable() && (track.type.isLiveStream() == false)) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    if (isPlaying && sameAsCurrent) {
                                        // Do nothing
                                    } else {
                                        // No longer playing, so stop tracking playback status
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.STOPPED);

                                        updated = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // untouched.
                            if (isPlaying && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.PAUSED);

                                    updated = true;
                                }
                            }
                        }

                        index++;
                    }
                } else {
                    // Without a service only the file and pin checks run; playback status is left
                    // alone.
                    int size = activity.playlist.size();
                    int index = 0;

                    while ((index < size) && (!(isCancelled()))) {
                        AudioItem track = activity.playlist.getItem(index);

                        if (track != null) {
                            String url = track.uri;

                            if (activity.audioCacheService.hasItem(url) != false) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                boolean exists = false;

                                if (item.pinned != false) {
                                    exists = (fileChecked && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()));

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url,
                                                false);

                                        updated = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    exists = (fileChecked && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()));

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }

                        index++;
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            // Runs on the main thread; the rows redraw only when something changed and the task
            // was not cancelled.
            Boolean updated = (Boolean) data;

            if ((!(isCancelled())) && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so this screen shows only its own
            // playback.
            if (!isPlayingThisPlaylist()) {
                // No need to update UI for this since playing audio from a different activity
                return;
            }

            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws when the STATE extra is missing or is not a State name.
                switch (AudioService.State.valueOf(state)) {
                    // Stopped resets the seek bar and time and shows the play button. It stops the
                    // blink with the time visible, and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button before any position is
                    // known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the progress chain through updateNowPlaying.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the rows redraw, so each row shows its track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. When the service is stopped and the title shows
                // anything other than no_track, the title is blanked: a title of "Song A" with a
                // stopped service and text "Song B" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a null message changes nothing.
                String error = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // autoPlay does not start playback; when true, the new list is only handed to the
            // service.
            boolean autoPlay = false;

            if ("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no list or holds
                // the same list as the old local one.
                if (audioService != null) {
                    autoPlay = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist listInfo = Radio122685_PlaylistManager.getCurrentPlaylist();

                if (listInfo != null) {
                    // Repeat is reset to OFF and shuffle is read from preferences. The list is
                    // then synced with the service, shown, and saved back to the file.
                    playlist = listInfo;

                    // Get saved shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    savePlaylistToFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService == null || !isPlayingThisPlaylist()) {
                        // No need to update UI for this since playing audio from a different activity
                    } else if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the bundled resources.
                expandPlaylist();
            } else if ("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Takes the same steps as LOADED except saving, which the manager does itself
                // because expandPlaylist set SAVE_AFTER_EXPANDING. The animation stops even when
                // no list arrived.
                if (audioService != null) {
                    autoPlay = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist listInfo = Radio122685_PlaylistManager.getCurrentPlaylist();

                if (listInfo != null) {
                    playlist = listInfo;

                    // Get saved shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.CaldeTec.Hits.Radio122685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // PlaylistStatus.valueOf throws for a name it does not know. Only
                    // ERROR_EXPANDING acts, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

            if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
