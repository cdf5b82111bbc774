/*
 * Runs a radio screen that lists a playlist, drives a bound audio playback service from its
 * buttons, menus and rows, and keeps its views in step through local broadcasts. The playlist is
 * either built from resource arrays or loaded and expanded by a playlist manager service, whose
 * broadcasts replace the activity's copy and pass it on to the audio service. Binding and the
 * three receivers live between onStart and onStop, and audio broadcasts change the screen only
 * while the service plays this activity's playlist. Track info dialogs, sound-setting permission
 * steps and cache downloads hang off a per-track context menu.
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
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * The activity is its own click, track-click and context-menu listener, so the control buttons,
 * the adapter rows and the row menus all route back into this one object and share its fields.
 */
public class Radio113718 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached under the material style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted behind the music controls
     * bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text put in the title slot, kept even when the title view is absent. It is saved under
     * StatusText so a recreated screen shows it again, and it is compared with the no_track string
     * to decide when a stop or a now-playing broadcast should blank the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy; nearly every control checks it
     * before sending an intent, and a null service makes play, pause and stop do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheServiceConnection. When it is null, the download and delete context
     * actions fall back to starting the cache service with an intent, while cancel and position
     * reset then do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcaster localBroadcaster;
    /**
     * Reconciles cache records in the background; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the track info dialog (id 2). They are filled by
     * setTrackInfo or by the tag callback, saved in the bundle, and read back by onPrepareDialog,
     * where an empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog (id 3) is up, and
     * saved in the bundle so a recreated screen knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the live stream whose status fetch last came back null or empty; onPrepareDialog
     * skips fetching that uri again. Volatile so a write from the stream-info callback is seen by
     * the thread that reads it next.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it selects the
     * load-and-expand path in onCreate, the status check in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification, and consumed by whichever
     * of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set when a configuration-change instance is retained and cleared on the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and kept null when the menu drops its refresh
     * action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and its cancel both
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist object. The service may hold this same object, an equal one
     * adopted in onServiceConnected, or a different screen's playlist, which isPlayingThisPlaylist
     * tells apart.
     */
    private Playlist playlist;
    private CacheCallback cacheCallback;
    /**
     * These views are looked up lazily and trackTitleView and seekBar are set back to null in
     * onStop, so each start finds them again and updateNowPlaying refreshes the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate asks StationNameHelper for the station id, which later names the
     * station in fallback share text.
     */
    int themeId = -1;
    /**
     * The pending sound request, held while a permission dialog or the system write-settings
     * screen is open; -1 in both means nothing is pending. The type is the menu group (1 ringtone,
     * 2 notification, 3 alarm), not the ringtone type passed to SetRingtoneService.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    private boolean audioServiceBound = false;
    /**
     * bindingAudioService marks a bind in flight, so onStart does not bind a second time before
     * the connection arrives and onStop still unbinds if it never did.
     */
    private boolean bindingAudioService = false;
    /**
     * These flags gate both the context menu entries and their handlers; only track sharing and
     * toolbar sharing start enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * The visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it; the track-info
     * results are moved onto that thread through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound from onStart and from playTrack. On connect it reconciles the activity's playlist with
     * whatever the service already holds and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service that can yield null, which is why the
            // steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updateNowPlaying();
            // Resumes the blink when the service is already paused on this playlist, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays a playlist that counts as the same, the
                    // activity adopts the service's object so both share one current index and
                    // state, and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist, or an empty one, so it is given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // A track from the launch intent's AutoPlayTrack wins over autoplaying the first
                // track. Either plays only when the service is stopped, or paused on another
                // playlist. Both requests are consumed here, so a later reconnect does not replay
                // them.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * Selects the cache and loads this screen's cache file as soon as the cache service connects;
     * a disconnect clears the flag and the callback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The current cache is chosen before the screen's own cache file is loaded into it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio113718_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime or updateNowPlaying has looked up the time view.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // INVISIBLE hides the text but keeps its space, so the controls don't shift
                // while it blinks.
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                // Starting from false, the first tick hides the time and the next shows it again,
                // alternating until stopBlinking forces it visible.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * a pause or stop ends the chain on its own. A position of -1 means no position and shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar the next tick is posted on it; without one, on the time
                        // view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", album "B" and a url give "Song (A,
     * B) " followed by the url, passed to listening_to. Extra info follows the artist or album, or
     * stands alone in the parentheses when both are missing. With no title the url alone is used;
     * with neither, an empty string is returned.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                // The year field fills the extra-info slot of the format above.
                String extraInfo = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasExtraInfo = extraInfo != null && extraInfo.length() > 0;
                // Parentheses are added only when at least one detail is present, so a title with
                // no details stays bare, e.g. "Song" plus a url gives "Song " followed by the url.
                if (hasArtist || hasAlbum || hasExtraInfo) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasExtraInfo) {
                            details = details + ", " + extraInfo;
                        }
                    } else if (!hasAlbum) {
                        if (hasExtraInfo) {
                            details = details + extraInfo;
                        }
                    } else {
                        details = details + album;
                        if (hasExtraInfo) {
                            details = details + ", " + extraInfo;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Callers test for the empty result to fall back to a share text naming the station
        // instead.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound once external storage write
     * permission is held. soundType is the menu group (1, 2 or 3); it is stored as pending and
     * also used as the permission request code, so onRequestPermissionsResult can resume the same
     * request. With permission, 1 and 2 pass through while 3 becomes ringtone type 4, and the
     * pending pair is cleared. Without it, a rationale dialog or a direct request follows and the
     * pair stays set until the answer.
     */
    private void setItemAsSound(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextPermissions.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that an earlier request
            // was denied; otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer
                        // other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored type as request code, the same code the direct
                                // request below uses.
                                ActivityCompat.requestPermissions(Radio113718.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                return;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch (soundType) {
            case 1: {
                this.startSetRingtoneService(trackIndex, 1);
                break;
            }
            case 2: {
                this.startSetRingtoneService(trackIndex, 2);
                break;
            }
            case 3: {
                this.startSetRingtoneService(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the accepted age
     * in milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which
     * adopts the playlist, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113718.PlaylistManager.action.LOAD", null, this, Radio113718_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113718_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a stream-info fetch. The task and item are cleared first so onSaveInstanceState no
     * longer records a pending fetch; then, on the handler's thread, the progress dialog (3) is
     * removed and the info dialog (2) opens with scrolling reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then stores its name under PLAYLIST_MODE, the first source
     * getPlaylistShuffleMode consults and the one expandPlaylist and the receiver reuse. commit
     * writes synchronously before the toast. A null or empty message, as the options-menu items
     * pass, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on the activity's playlist, stores its name
     * under REPEAT_MODE, and toasts a non-empty message. onClick's repeat cycle reads the mode
     * back from the playlist, so with no playlist the cycle starts again from OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the dialog fields for a live stream or for a track whose tags could not be read.
     * StreamInfo.empty() is compared by reference and treated like null, leaving the title as the
     * item's own and the stream section empty.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a stream title, the dialog title is the item title, a blank line, then the
            // stream title; e.g. item "Radio" and stream title "Song" give Radio, an empty line,
            // then Song.
            this.trackInfoTitle = streamInfo.getTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getTitle() : audioItem.title;
            // Five lines built from string resources: online or offline (status 0 means offline),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Tag fields are cleared here, which hides the artist, album and year sections in
        // onPrepareDialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing and its playlist is this one, so a service
     * playing another screen's playlist still shows play here. The buttons are looked up lazily
     * and either may be absent from the layout.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a connected cache service or a non-empty file name; otherwise checks that the
     * path returned by getFilePath exists on disk.
     */
    private boolean isCachedFileExisting(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    // True when the stream url is not the one whose status page last failed
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * Explains why write access to system settings is needed and, on OK, opens the system screen
     * for this package with request code 50. The pending pair stays set so onActivityResult can
     * retry setItemAsSound once access is granted; cancel or dismiss clears it.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        Radio113718.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping it on the track it plays. If
     * the service holds a playlist neither equal to the current one nor the same as the new one,
     * nothing changes. Otherwise the current index carries over: taken from the service's
     * playlist, or, when that is -1 or points at another item than the one playing, found in the
     * new list by item and then by uri. Example: uri U sat at index 2 and sits at index 5 in the
     * new list, so 5 becomes current.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The service's player state is copied across even when the index step was skipped
                // because the playlists were equal.
                newPlaylist.playerState = this.audioService.getState();
            }
            // With no playlist in the service, handing over the new one is the only step taken.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single shared toast is retexted and shown
     * again.
     */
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
     * Tints the play, pause and stop icons and colours the title and time text. A color of -1 asks
     * for the contrast color of the toolbar theme; if the theme attribute is missing, the previous
     * controlColor stays. The secondary color starts as the primary and becomes a themed tint of
     * it when the theme exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.secondaryControlColor = this.controlColor;
        int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryControlColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeResId), this.controlColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for one track after checks made in order: external storage
     * mounted, a playlist, a valid index with an item, not a live stream, and for ringtones (type
     * 1) a device with telephony. Each failure shows a long toast naming the reason. ringtoneType
     * is 1, 2 or 4, the values getSoundTypeName accepts, and the item and the playlist folder
     * travel with it.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Radio113718.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily; a layout without it makes this a no-op.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Starts one index playing. The playlist's current index moves even when the adapter has no
     * row there or the service is missing, in which case no intent is sent. trackTitleView is
     * cleared so updateNowPlaying, which sets the title only while that view is null, refreshes
     * it. If the service is not bound, the same play intent also binds it and onServiceConnected
     * updates the screen instead.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.bindingAudioService = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * statusText is recorded even without a title view, so the text still reaches the bundle.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Case
     * 4 leaves the switch and reaches the alarm lookup below; any other value, menu group 3
     * included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
            case 1: {
                nameResId = R.string.ringtone;
                return this.getString(nameResId);
            }
            case 2: {
                nameResId = R.string.notification_sound;
                return this.getString(nameResId);
            }
            case 4: 
        }
        nameResId = R.string.alarm_sound;
        return this.getString(nameResId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The descriptor
     * built here is registered as the manager's current playlist before the EXPAND intent goes
     * out, with the stored shuffle mode and repeat OFF, and the intent asks for a save after
     * expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113718.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio113718_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio113718/radio_playlist_10";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id onCreate assigns to a playlist built from
        // resources.
        playlistExpander.id = this.getClass().getName();
        Radio113718_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113718_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113718_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113718_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113718_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113718_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards swaps the playlist in, then restores the
     * saved scroll position. It also performs a pending autoplay once the service is bound, with
     * the rule used in onServiceConnected: a requested track wins over track 0, and playback
     * starts only if the service is stopped or paused on another playlist. Without a playlist or
     * service nothing is consumed, so the connection callback can still do it.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio113718));
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch, so an explicit AutoPlayTrack also cancels autoplaying
            // the first track.
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; the shuffle and repeat choices are stored here.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
    }

    /**
     * Precedence: the stored PLAYLIST_MODE name, then the activity's playlist, then the service,
     * then SEQUENTIAL. A stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the activity's own preferences (getPreferences), so the listIndex written by
     * saveScrollPosition belongs to this screen; 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, becomes 0.
     * Runs in onPause and before a refresh, and also records the playlist's player state and
     * current index in the same commit.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The time is forced visible after the timer stops, since a blink may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guards the broadcast handling, the pause button and the prev and next routing: true only
     * when the service's playlist counts as the same as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Zeroes the seek bar, if it is in the layout, and the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * A missing telephony manager counts as a phone; PHONE_TYPE_NONE means no telephony radio.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Spins the refresh action now when the menu item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            ActionViewAnimator.start(this.refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not there yet; start once the menu is created
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            ActionViewAnimator.stop(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Safe to call repeatedly from the connection, the receiver and the Paused broadcast;
     * stopBlinking undoes it.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Brings the title, time and buttons in line with the service, only while it plays this
     * screen's playlist. The title is set only while trackTitleView is null, which holds after
     * onStop or playTrack, so routine calls leave a broadcast-set title alone. Removing the
     * updater before posting keeps a single once-a-second chain.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static setter, then sends SAVE for the
     * playlist file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113718.PlaylistManager.action.SAVE", null, this, Radio113718_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113718_playlist.json");
        Radio113718_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio113718.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info (group 6) is offered only for a real item;
     * ringtone (1) only when enabled and on a device with telephony; notification (2), alarm (3)
     * and share (4) follow their flags. An invalid position gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneDevice()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The screen title from resources serves as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio113718_activity_title);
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
     * Class names of the screens that count as parents, read from resources.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings. If access is
     * now granted and a sound request is pending, setItemAsSound runs again; if not, the request
     * is dropped. Every code is also passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    this.setItemAsSound(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play resends the playlist to the service with its current index,
     * or 0 without a playlist. Pause and stop go straight to the service. Previous and next act on
     * the service when it plays this playlist; otherwise they only move this playlist's cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio113718.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getPlaylistShuffleMode reports.
            if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the next press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Dispatches on the group id set by the context menu, with the item id as track index; an item
     * id of -1 is no track action and goes to the base class. Every handled group returns true
     * even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts
            // the actual fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Each sound group needs system-settings write access first; without it
            // requestWriteSettings asks, and onActivityResult resumes the request.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setItemAsSound(1, trackIndex);
                    } else {
                        this.requestWriteSettings(1, trackIndex);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setItemAsSound(2, trackIndex);
                    } else {
                        this.requestWriteSettings(2, trackIndex);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setItemAsSound(3, trackIndex);
                    } else {
                        this.requestWriteSettings(3, trackIndex);
                    }
                }
                return true;
            }
            // The share text falls back to naming the station when buildListeningText returns an
            // empty string.
            case 4: {
                if (this.shareTrackEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = this.buildListeningText(audioItem);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, StationNameHelper.getStationName(this, this.themeId))
                                    : text;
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
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Downloads a track and plays it afterwards. The play request is wrapped in a
            // PendingIntent carrying the index, player type, playlist id, manager prefix, title
            // and a second PendingIntent that reloads the playlist file. Fresh request codes from
            // IdGenerator keep these PendingIntents from matching earlier ones, which Android
            // would otherwise reuse.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113718_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio113718_PlaylistManager.createLoadIntent(this, "Radio113718_playlist.json");
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service downloads directly; otherwise the download is
                        // requested by intent with AUTOPLAY set and the play PendingIntent
                        // attached.
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            Radio113718.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returns null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Downloads without autoplay; live streams and items that are not downloadable are
            // skipped.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                        this.audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                return true;
            }
            // Cancelling works only through a bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                this.playTrack(trackIndex);
                Radio113718.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Rewinds a track to 0. For the playing track the service resets playback and the
            // cached position is cleared too; for any other track only the cached position is
            // cleared, which needs the cache service. The rows redraw only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPosition(this.playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, by direct call or, without a bound cache service, by a
            // DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                        this.audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Builds the screen, restores dialog and refresh state from the bundle, works out autoplay,
     * and starts obtaining the playlist; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcaster = LocalBroadcaster.getInstance(this);
        this.setToolbarTitle(R.string.Radio113718_activity_title);
        // The control bar is a ViewStub inflated with radio_controls; with View.NO_ID as inflated
        // id, the inflated root keeps its own id.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = StationNameHelper.getStationId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending turns true if the info dialog was showing or a fetch was in progress,
        // which makes the playlist load below pass 0 instead of a day.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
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
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack applies only on a fresh launch; after recreation -1 keeps it from
            // replaying.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from a notification does not autoplay track 0.
        this.autoPlayFirstTrack = bundle == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from its file, accepting one day
        // (86400000 ms) of age, while a fixed one is built from the resource arrays and shown at
        // once. With the manager already loading or expanding, its broadcast will deliver the
        // playlist, so only the flags and spinner are set.
        if (!Radio113718_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio113718_track_types, R.array.Radio113718_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio113718/radio_playlist_10";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Radio113718_track_files, R.array.Radio113718_track_titles, R.array.Radio113718_track_descriptions, R.array.Radio113718_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                // Chained assignment: both flags take the expandability.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio113718_track_types, R.array.Radio113718_track_files);
            }
            if (Radio113718_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // may repaint them later.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info loads; cancelling it
     * cancels the fetch and removes the dialog so the next showDialog(3) builds a fresh one.
     * Dialog 2 wraps the info view that onPrepareDialog fills, and its OK and cancel both clear
     * showingTrackInfo. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            // Case 2 leaves the switch and builds the info dialog below.
            case 2: 
        }
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
        // fields and scroll view.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Keeps share as an always-visible action when enabled and the refresh item only when
     * needRefreshAction is set; a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; the binding itself was released in
     * onStop.
     */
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

    /**
     * The shuffle items report unhandled, so the base class also receives them after the mode
     * change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before the refresh so the rebuilt list can return to
            // it.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                Radio113718.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a track in the service, the text is the now-playing text and the current item's
            // url; e.g. now-playing "Song" with a url gives listening_to("Song"), a space, then
            // the url. Otherwise this playlist's current item is used, and an empty result falls
            // back to the station name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, StationNameHelper.getStationName(this, this.themeId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving the scroll here covers every way of leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch whose result later
     * opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the view only while the dialog is meant to show and the view has been
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            View view = this.trackInfoView;
            TextView titleView = (TextView)view.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title shows the track_has_no_title string instead.
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = view.findViewById(R.id.artist_heading);
            View line = view.findViewById(R.id.artist_line);
            TextView text = (TextView)view.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream status, description) has a heading, a
            // divider line and text; all three show only for non-empty text and are gone
            // otherwise, so the dialog collapses around missing fields.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = view.findViewById(R.id.album_heading);
            line = view.findViewById(R.id.album_line);
            text = (TextView)view.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = view.findViewById(R.id.year_heading);
            line = view.findViewById(R.id.year_line);
            text = (TextView)view.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = view.findViewById(R.id.shoutcast_heading);
            line = view.findViewById(R.id.shoutcast_line);
            text = (TextView)view.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = view.findViewById(R.id.description_heading);
            line = view.findViewById(R.id.description_line);
            text = (TextView)view.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text == null) return;
                text.setText(this.trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied in a posted runnable, after layout, and only
                // in the description branch.
                final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                if (scrollView == null) return;
                scrollView.post(new Runnable(){

                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text == null) return;
            text.setVisibility(View.GONE);
        } else if (id == 3) {
            // The fetch method depends on the kind of item: live stream, asset, or other uri.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose status fetch last failed is not fetched again; the
                    // dialog opens at once with empty stream info.
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        DownloadController.DownloadCallback streamCallback = new DownloadController.DownloadCallback() {
                            @Override
                            public void onError(String url, int errorCode) {
                            }

                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // A null or empty result records the uri so the next request skips
                                // the fetch; the dialog opens either way.
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBad7Html = audioItem.uri;
                                }
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        DownloadController downloadController = new DownloadController(streamCallback);
                        this.trackInfoTask = downloadController;
                        downloadController.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                // Tag results go through the handler, which swaps the dialogs and copies title,
                // album, artist and year; a missing or empty title falls back to the item's title,
                // while missing tags stay null and their sections hide.
                TrackInfoCallback trackCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through an AssetFileDescriptor, with the playlist folder
                // prefixed when non-empty; e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
                if (audioItem.isAsset()) {
                    AssetDescriptorTask assetTask = new AssetDescriptorTask(trackCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // own title and description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(audioItem, StreamInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read from its uri.
                TrackInfoLoader trackInfoLoader = new TrackInfoLoader(trackCallback);
                this.trackInfoTask = trackInfoLoader;
                trackInfoLoader.execute(new String[]{audioItem.uri});
                return;
            }
            // No item means nothing to fetch, so the progress dialog is just removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu sound types set by setItemAsSound: 1 and 2 map straight to
     * ringtone types, 3 to type 4. An empty grantResults, as when the request is interrupted,
     * counts as denied. The pending pair is cleared afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the manager's last status decides: EXPANDED expands again and
     * SAVED reloads the file, accepting one day of age; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Radio113718_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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

    /**
     * Set here and cleared on the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves under the keys onCreate reads. The fetch item is saved only when present; the dialog
     * scroll offset is read from the live scroll view only while the dialog shows, otherwise none
     * is written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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

    /**
     * Binds the audio service unless already bound or binding, registers the three local
     * receivers, and refreshes the now-playing views. Each receiver field is null after onStop, so
     * registering here never doubles up across start cycles.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.bindingAudioService) {
            this.bindingAudioService = true;
            // The START action with player type 3 is the intent used to bind.
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds, unregisters the receivers, and drops cached views so the next start
     * looks them up and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio113718_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindService has already been called while bindingAudioService is true, so unbinding is
        // needed even if the connection never arrived.
        if (this.audioServiceBound || this.bindingAudioService) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingAudioService = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // Both restart from onServiceConnected after the next onStart.
        this.stopBlinking();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
    }

    /**
     * A -1 background leaves the control bar color alone; the text color always goes to
     * applyToolbarColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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

    /**
     * Takes over the playlist the manager has just loaded or expanded, falls back to expanding
     * when the file could not be loaded, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService stays true only when a service exists and holds no playlist or one
                // that counts as the same, so the explicit hand-over below happens only then.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // A loaded playlist always restarts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist currentPlaylist = Radio113718_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    // The adopted playlist is written back to the file right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file: the playlist is rebuilt from the resource arrays instead.
                expandPlaylist();
                return;
            }
            if ("com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist currentPlaylist = Radio113718_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the load path, no save is sent here, since expandPlaylist asked the
                    // manager to save after expanding.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR is examined, and only its ERROR_EXPANDING
            // status stops the spinner. A status name matching no constant makes valueOf throw.
            if (!"com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.CaldeTec.Hits.Radio113718.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, ignoring all of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the title and the pause button early and resets the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen and blinks it.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0; the seek bar moves only if it has been looked up.
            if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty text is blanked while the
                // service is stopped and the title shows anything other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Errors replace the title text; TRACK_CHANGED is not acted on here.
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
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with what the service plays, off the main thread, then redraws the rows if anything changed.
     * It reads the activity's fields directly and checks for cancellation between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Items unknown to the cache skip these checks but can still get the
                            // current-track status below.
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A flagged item keeps its flag only while caching is on and its
                                // file exists; an unflagged DOWNLOADED item is flagged when both
                                // hold and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && isCachedFileExisting(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileExisting(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items download when auto-download is on; an item marked
                                // PLAYING or STREAMING that is not the service's current track
                                // becomes STOPPED.
                                if (queueEnabled && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left unchanged in any other
                            // state.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the flag and DOWNLOADED checks run, by the same
                    // rules as above.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFileExisting(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The rows redraw only for a finished, uncancelled run that changed something.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
