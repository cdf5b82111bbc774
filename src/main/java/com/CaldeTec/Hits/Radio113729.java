/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives play, pause and stop
 * through AudioService intents, and offers per-track actions (info, share, ringtone, download)
 * from a context menu. The playlist is either built straight from resource arrays or loaded and
 * expanded by the Radio113729_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver applies. onStart binds the playback service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the two must stay paired.
 * The playlist, the bound service references, the pending track-info item and the pending ringtone
 * request are fields shared by the lifecycle methods, the click handlers, the service callbacks
 * and the receivers.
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
 * Activity for one radio screen; it is the click listener for the control buttons and the
 * track-click and context-menu listener handed to each PlaylistAdapter it creates.
 */
public class Radio113729 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * activity can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Primary colour from onToolbarSwatchReady; it is painted onto the music-controls bar when a
     * swatch arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view was found; saved as
     * "StatusText" and reapplied in onCreate, and compared with the no_track string to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; until the first
     * connection it is null, so every control path checks it before building a service intent.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, downloads and deletions fall back to startService intents aimed at
     * AudioCacheService; cancelling a download and resetting a cached position need it bound.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcaster localBroadcastManager;

    /**
     * Cancelled and cleared in onStop, so a background cache sync never outlives the visible
     * screen.
     */
    private CacheSyncTask backgroundTask;

    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog; saved while the dialog shows, restored after
     * relayout, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields feed dialog 2; they are filled either by fillTrackInfo for live
     * streams or by the file-info callback, and they are saved and restored so a recreated
     * activity can show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is (or was) in progress, which
     * onSaveInstanceState stores as "GettingTrackInfo" so onCreate knows a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; each completion path sets it back to null.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared by isNewHtml against a stream URL; a URL equal to it skips the network fetch and
     * shows empty stream info. It is written from callbacks that may run off the main thread,
     * hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list must be produced by the playlist manager service instead of being
     * built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or refreshPlaylistView sees both a playlist and a service first consumes
     * it.
     */
    private boolean shouldAutoPlay;

    /**
     * Set when the system retains a non-configuration instance and cleared on the next pause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is created, and null whenever the refresh item was removed;
     * spinner calls then only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it and
     * it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; both of its dismiss paths clear it, and a saved true value
     * makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; it can be replaced by the service's own instance when both describe
     * the same playlist, or by the one the manager service loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheCallback cacheState;

    /**
     * Looked up lazily by resetProgress and nulled in onStop, so every use checks it; when it is
     * null only the time text is updated.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setTimeText; it also hosts the position updater posts and is the view the
     * blink timer hides and shows.
     */
    private TextView currentTimeView;

    /**
     * Cached title view; null means "not looked up yet", and updatePlaybackUi only rewrites the
     * title from the service when it is null, which playTrack and onStop force.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Color.WHITE serves as the "not set" value; onCreate replaces it with
     * StationNameHelper.getStationId, and the result is passed to getStationName for share text.
     */
    int accentColor = Color.WHITE;

    /**
     * Pending ringtone request: the code is 1 for ringtone, 2 for notification sound and 3 for
     * alarm, and despite its name pendingRequestType holds the track index; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reusable toast so showToast replaces the previous message instead of queueing another
     * toast.
     */
    private Toast toast = null;
    private int controlColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceStarting covers the gap between bindService and onServiceConnected; onStop unbinds
     * when either flag is set, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the context-menu actions; these fields are private and never reassigned, so as
     * written only the share entry (and the info entry) is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by each blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; background task callbacks post dialog and
     * toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh launch; -1 means
     * none. It takes precedence over shouldAutoPlay and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback binding: when the service connects, the screen adopts or hands over the playlist
     * and then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder carrying an AudioService reference; get() can
            // yield null, which is why the following blocks check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null)
            {
                // If the service is already paused on this playlist, start blinking the time
                // display just as a Paused broadcast would.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    // Three cases: the service holds the same non-empty playlist, so its instance
                    // (with its current index and state) is adopted; it holds none or an empty
                    // one, so ours is handed over; or it holds a different non-empty playlist, in
                    // which case neither branch runs and the service keeps its own.
                    final Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null && oldPlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(oldPlaylist))
                        {
                            playlist = oldPlaylist;

                            // set the player type
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            // The adapter is rebound to the adopted instance so rows reflect the
                            // track the service is on.
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null)
                                playlistAdapter.setPlaylist(oldPlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);

                        // set the player type
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);
                    }

                    // canStart is true when the service is stopped, or paused on some other
                    // playlist; for example a service paused on this same playlist gives false, so
                    // auto-play never interrupts a resumable track.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(oldPlaylist));

                    // An explicit track index wins over plain auto-play; both flags are cleared
                    // even when canStart is false, so auto-play is tried at most once per launch,
                    // and the return skips the first-track branch.
                    if (autoPlayTrack >= 0)
                    {
                        if (canStart)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;

                        return;
                    }

                    if (shouldAutoPlay)
                    {
                        // A fresh launch without a track index starts from the first track.
                        if (canStart)
                            playTrack(0);
                        shouldAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder pattern as the playback service; the cache service is then pointed at
            // the shared cache name before this screen's own cache file is loaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");

            audioCacheService.loadCacheFile("Radio113729_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // cacheState belongs to the binding and is discarded with it.
            cacheState = null;
        }
    };

    /**
     * Each tick flips the current-time view so the time flashes while paused; stopBlinking halts
     * the timer and forces the view visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The view takes the old flag value before it flips: blinkVisible starts false, so
                // the first tick hides the time, the second shows it, and so on.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // refreshes the playback position once a second while playing
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The runnable reposts itself only while the service reports playing, so a pause or
            // stop ends the loop without explicit removal; updatePlaybackUi removes pending copies
            // before posting to avoid running two loops.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the time reads "0:00"
                    // instead of a formatted value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000L);

                    return;
                }

                // Without a seek bar only the time text is refreshed, and the next tick is posted
                // on the time view.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(positionUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text from an item's tags: title "Song", artist "Band", year "1999", no album,
     * gives "Song (Band, 1999)", plus " " and the uri when hasUrl is true, all wrapped by the
     * listening_to string; returns "" when there is nothing so callers can fall back to the
     * station name.
     */
    private String buildNowPlayingText(AudioItem current)
    {
        String trackTitle = "";

        if (current != null)
        {
            String title = current.title;
            if (title != null && title.length() > 0)
            {
                String album = current.album;
                String artist = current.artist;
                String year = current.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackTitle = title;
                // The parenthesised part appears only when at least one of album, artist or year
                // is non-empty; the first present one leads and the rest follow after ", ".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;

                        if (hasArtist)
                            trackTitle += ", " + artist;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else // has year
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // The uri is appended only in the titled branch and only when the item reports a
                // URL.
                if (current.hasUrl())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += current.uri;
                }
            }
            else
            {
                // An item without a title is described by its uri alone, with no details or
                // brackets.
                String shortFilename = current.uri;
                if (shortFilename != null && shortFilename.length() > 0)
                    trackTitle = current.uri;
            }
        }

        // An empty result is returned as "" rather than formatted, which is the signal callers
        // test for.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    @Override
    public final void onTrackClick(int group)
    {
        // Negative row positions are ignored; any other position is passed on to playTrack.
        if (group < 0)
            return;

        playTrack(group);

        String eventPrefix = getEventPrefix();
        String eventText = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int groupPostiion)
    {
        // Group ids encode the action (6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share) and the item id carries the row position, which onContextItemSelected reads back
        // with getItemId.
        if (playlist != null)
        {
            if (playlist.isValidIndex(groupPostiion))
            {
                AudioItem can = playlist.getItem(groupPostiion);
                // Without an item the header falls back to a generic title and the info entry is
                // not added, but the other entries still are.
                if (can != null)
                {
                    menu.setHeaderTitle(can.title);
                    menu.add(6, groupPostiion, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // Setting a ringtone is offered only on devices that hasCellularRadio treats as
                // having a phone radio.
                if (ringtoneAllowed)
                {
                    if (hasCellularRadio())
                        menu.add(1, groupPostiion, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed)
                    menu.add(2, groupPostiion, 0, R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(3, groupPostiion, 0, R.string.audio_context_menu_alarm_sound);

                if (shareAllowed)
                    menu.add(4, groupPostiion, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        // Screen title string used as the analytics label.
        String activityName = getString(R.string.Radio113729_activity_title);

        return activityName;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared ParentChecker for the "material" style.
        return Radio113729.activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
        // write-settings screen; the result code is not consulted, only whether writing settings
        // is now allowed.
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    // make sure we're expecting the result
                    if (pendingRequestCode != -1 && pendingRequestType != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
                else
                {
                    // Permission still missing, so the pending ringtone request is dropped and a
                    // later result cannot act on a stale track index.
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            }
            break;

            default:
                break;
        }

        // super still runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onClick(View view)
    {
        // Each control button and indicator is dispatched by view id; play, pause and stop only
        // act once the playback service is bound.
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The playback service is given this playlist before the play intent, so it
                    // plays the list shown here and not whatever it held before.
                    audioService.setPlaylist(playlist);

                    // set the player type
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index sent is the playlist's current index, or 0 when there is no
                    // playlist.
                    serviceIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);

                    String eventPrefix = getEventPrefix();
                    String eventText = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is on this playlist it moves tracks itself; otherwise only the
                // local selection moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes; setPlaylistMode applies the change to
                // both playlists, persists it and shows the toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first press gives ONE_TRACK.
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action: 1 to 4 and 6 come from
     * onCreateTrackContextMenu, 11 to 19 cover download-and-play, download, cancel download, play,
     * pause, stop and reset position; handled groups return true and others go to super.
     */
    public boolean onContextItemSelected(MenuItem aItem)
    {
        int position = aItem.getItemId();
        if (position != -1)
        {
            switch (aItem.getGroupId())
            {
                case 1:
                {
                    // With write-settings access the request goes straight to the
                    // storage-permission step; without it the user is asked to grant access first,
                    // and the track index is kept so onActivityResult can resume.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }

                    break;
                }

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }

                    break;
                }

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }

                    break;
                }

                case 4:
                {
                    if (shareAllowed)
                    {
                        // The share text is built from the chosen row, falling back to the station
                        // name when the item yields no text; each failure case shows its own toast
                        // and starts nothing.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String trackTitle = buildNowPlayingText(audioItem);
                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to, StationNameHelper.getStationName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;
                }

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem2 = playlist.getItem(position);
                        if (audioItem2 != null)
                        {
                            // The item is parked in pendingItem before dialog 3 is shown, because
                            // onPrepareDialog(3) reads it to start the fetch.
                            pendingItem = audioItem2;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem3 = playlist.getItem(position);

                        // Only downloadable items that are not live streams can be downloaded.
                        if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream())
                        {
                            // A fresh request code per PendingIntent keeps Android from matching
                            // it to an earlier one, since PendingIntent matching ignores extras.
                            int requestCode = IdGenerator.next();
                            Playlist localPlaylist = playlist;
                            String trackTitle = audioItem3.title;
                            // The play intent targets AudioService with the track position, player
                            // type 3, the playlist id and manager prefix, an optional title and a
                            // nested PendingIntent that asks the playlist manager to load
                            // "Radio113729_playlist.json"; it is sent as the autoplay intent of
                            // the download.
                            Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

                            if (localPlaylist != null)
                                playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", localPlaylist.id);
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113729_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", trackTitle);
                            Intent playlistLoadIntent = Radio113729_PlaylistManager.createLoadIntent(this, "Radio113729_playlist.json");
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null)
                            {
                                // A bound cache service gets the download call directly; otherwise
                                // a DOWNLOAD intent with the same uri, autoplay true and the
                                // pending play intent is sent on the application context.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem3.uri, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    Intent localIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    localIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem3.uri);
                                    localIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                    localIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                    startService(localIntent);
                                }

                                String eventPrefix = getEventPrefix();
                                String eventText = getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem4 = playlist.getItem(position);

                        if (audioItem4 != null && audioItem4.isDownloadable() && !audioItem4.type.isLiveStream())
                        {
                            // Same eligibility rules as download-and-play, but with autoplay off
                            // and no play intent.
                            if (audioCacheService == null)
                            {
                                Intent localIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                localIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem4.uri);
                                localIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);

                                startService(localIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(audioItem4.uri);
                            }
                        }
                    }

                    break;
                }

                case 13:
                {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem4 = playlist.getItem(position);
                        if (audioItem4 != null)
                            audioCacheService.cancelDownload(audioItem4.uri);
                    }

                    break;
                }

                case 14:
                case 15:
                {
                    // Groups 14 and 15 both start the chosen row.
                    playTrack(position);

                    String eventPrefix = getEventPrefix();
                    String eventText = getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause acts only when the row is the service's current track on this same
                        // playlist; any other row is ignored.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            // set the player type
                            audioService.playerType = 3;
                            // setAutoResume(false) is called before the pause intent, as on each
                            // path here that hands control to the service.
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(serviceIntent);
                            break;
                        }
                    }

                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            // set the player type
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            // Stop follows the same current-track rule as pause.
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(serviceIntent);
                            break;
                        }
                    }

                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean hasAudio = false;
                        // Resetting the current track also resets the player; any other row only
                        // has its cached position set to 0, which needs the cache service, and the
                        // list is redrawn only when one of these happened.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            // set the player type
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            audioService.resetPlayback();
                            hasAudio = true;

                            if (audioCacheService != null)
                                audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                            hasAudio = true;
                        }

                        if (hasAudio)
                        {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem5 = playlist.getItem(position);
                        if (audioItem5 != null)
                        {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, otherwise through a direct call.
                            if (audioCacheService == null)
                            {
                                Intent localIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                localIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem5.uri);

                                startService(localIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem5.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(aItem);
            }
        }
        else
            return super.onContextItemSelected(aItem);
        return true;
    }

    /**
     * Setup runs in order: controls inflation and button wiring, list setup, restore of saved
     * state, launch extras, then the playlist source chosen by whether the manager service is
     * busy, and finally volume stream, ad, rotation and control colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.Radio113729_activity_title);
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The stub is replaced by the radio_controls layout; if inflation returns null the
            // stub is hidden instead.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id given in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedLayout = controlsStub.inflate();

            if (inflatedLayout == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached, and each gets this activity as its
        // click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The result is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // White is still the "not set" value here, so the station id from StationNameHelper is
        // used.
        if (accentColor == Color.WHITE)
            accentColor = StationNameHelper.getStationId(this);

        boolean gettingTrackInfo = false;
        // A recreated activity restores the track-info fields and any interrupted fetch;
        // gettingTrackInfo becomes true when a pending item was saved.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, "LastBad7Html"
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean handledByDeepLink = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // The auto-play index is honoured only on a fresh launch, so recreation after rotation
            // does not restart playback.
            autoPlayTrack = (savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1);
            handledByDeepLink = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // For example, a launch from the app list gives true, a launch carrying "fromNotification"
        // gives false, and any recreation gives false.
        shouldAutoPlay = (savedInstanceState == null && !handledByDeepLink);
        // When the manager service is idle, an expandable playlist is requested from it and
        // anything else is built here directly.
        if (!Radio113729_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113729_track_types, R.array.Radio113729_track_files);
            if (playlistExpandable)
            {
                // The age limit is normally 86400000 ms but drops to 0 while the track-info dialog
                // is showing or was being fetched.
                needRefreshAction = true;
                // a saved playlist older than one day is reloaded
                loadPlaylist((!(showingTrackInfo || gettingTrackInfo) ? 86400000L : 0L));
            }
            else
            {
                // Non-expandable playlists come straight from four parallel resource arrays, with
                // the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Radio113729/radio_playlist_21";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio113729_track_files, R.array.Radio113729_track_titles, R.array.Radio113729_track_descriptions, R.array.Radio113729_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id requestPlaylistExpand gives, so both paths
                // describe the same playlist.
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding, so no new request is sent; the
            // expandable flag is recomputed only on a fresh launch because recreation restored it,
            // and the spinner is shown if an expand is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113729_track_types, R.array.Radio113729_track_files);
                needRefreshAction =  playlistExpandable;
            }

            if (Radio113729_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // make sure the volume buttons affect music streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // An ad is loaded into the content ad layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded only when a default display is returned.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColor to derive the control colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while
        // info is fetched; other ids go to super.
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened or its
                // scroll saved after it is gone.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface arg0)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // discards the dialog; if no task is running the handler does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon; when sharing is hidden it is
        // removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh action is needed, and a spinner requested
        // earlier is started now that the item exists.
        if (needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info fetch is cancelled and blinking stopped before the service reference is
     * dropped, so no callback finds a half-torn-down screen.
     */
    public void onDestroy()
    {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        if (blinkTask != null)
            blinkTask.stop();
        audioService = null;

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        boolean handled = false;
        // Cases set handled when they consume the item; anything left unhandled falls through to
        // super.
        switch (aItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            case R.id.refresh:
            {
                // The scroll position and player state are saved before the manager is asked to
                // rebuild the playlist.
                savePlaylistState();
                requestPlaylistExpand();
                handled = true;

                String eventPrefix = getEventPrefix();
                String eventText = getActivityTitleForAnalytics();
                break;
            }

            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String trackTitle = "";
                // Share text prefers the service's now-playing text (unless it is the no_track
                // placeholder) plus the current item's uri, then the local current item, then the
                // station name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, title);

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl())
                    {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";

                        trackTitle += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current = playlist.getCurrentItem();
                    trackTitle = buildNowPlayingText(current);
                }

                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, StationNameHelper.getStationName(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                // Stop is marked handled even when no service is bound to receive it.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }

                handled = true;

                break;
            }
        }

        return handled || super.onOptionsItemSelected(aItem);
    }

    public void onPause()
    {
        super.onPause();

        // The scroll position and playback index are written on every pause, so a later launch can
        // restore them.
        savePlaylistState();

        retainingInstance = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section of dialog 2 (artist, album, year, stream details, description) shows its
        // heading, divider and text only when its text is non-empty, and hides all three
        // otherwise; the title falls back to track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackName = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackName != null)
                    trackName.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);

                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);

                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);

                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);

                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);

                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its content;
                        // before that the scroll view has no height to scroll into.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null)
                        {
                            scroller.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for pendingItem: live streams get stream details unless
            // their URL equals lastBadHtml, assets are read through a file descriptor, and any
            // other item is read from its uri.
            final AudioItem curItem = pendingItem;

            if (curItem != null)
            {
                if (curItem.type.isLiveStream())
                {
                    if (isNewHtml(curItem.uri))
                    {
                        pendingItem = curItem;
                        DownloadController.DownloadCallback callback = new DownloadController.DownloadCallback()
                        {
                            private boolean iPaused;
                            private boolean iStopped;
                            private StreamInfo iStreamInfo = null;
                            private Toast iToast = null;

                            public void onError(String url, int errorCode)
                            {
                            }

                            // A null StreamInfo counts as a failure, so the progress dialog closes
                            // without showing dialog 2.
                            public void onStreamInfo(StreamInfo i)
                            {
                                if (i == null)
                                    onDownloadFailed(curItem.uri, null);
                                else
                                {
                                    onStreamInfoLoaded(i);
                                    onDownloadFinished(curItem.uri, null);
                                }
                            }

                            // Failure clears the task and pending item and closes the progress
                            // dialog on the main thread.
                            private final void onDownloadFailed(String source, String failReason)
                            {
                                trackInfoLoader = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            // Success posts showTrackInfo with the stored StreamInfo so the dialog
                            // work runs on the main thread.
                            private final void onDownloadFinished(String source, String content)
                            {
                                trackInfoLoader = null;

                                if (!iPaused && !iStopped)
                                {
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            public final void run()
                                            {
                                                if (iToast != null)
                                                    iToast.cancel();

                                                showTrackInfo(curItem, iStreamInfo);
                                            }
                                        });
                                    }
                                }
                            }

                            private final void onStreamInfoLoaded(StreamInfo info)
                            {
                                iStreamInfo = info;
                            }
                        };
                        // The task is stored before it starts so a cancel or onDestroy can stop
                        // it.
                        DownloadController downloadController = new DownloadController(callback);
                        trackInfoLoader = downloadController;
                        downloadController.execute(new String[]{curItem.uri});
                    }
                    else
                    {
                        showTrackInfo(curItem, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = curItem;
                    final TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        public void onTrackInfo(TrackInfo info) {
                            onTrackInfoLoaded(info);
                        }

                        // A null TrackInfo leaves the previous fields untouched but still shows
                        // dialog 2; a real one blanks the stream-only fields, which apply only to
                        // live streams.
                        private final void onTrackInfoLoaded(TrackInfo info) {
                            if (info != null) {
                                trackInfoTitle = info.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                            }

                            trackInfoLoader = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset uris are relative to the playlist folder when one is set; for example
                    // folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (curItem.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                        trackInfoLoader = assetTask;

                        try {
                            String fileName = curItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened the fetch is abandoned: state is
                            // cleared and the progress dialog is replaced by a toast.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Radio113729.this, R.string.error_could_not_access_audio_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files are read by uri with the same callback.
                        TrackInfoLoader infoLoader = new TrackInfoLoader(callback);
                        trackInfoLoader = infoLoader;
                        infoLoader.execute(new String[]{curItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Radio113729.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission request code is the ringtone kind from setRingtoneWithPermission (1 ringtone,
     * 2 notification, 3 alarm) and pendingRequestType holds the track index; on a grant the
     * matching RingtoneManager type is set.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, whether granted, denied or for another
        // request code.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the stored manager status decides: EXPANDED asks for a fresh
        // expand, SAVED reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Radio113729_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                requestPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the system is retaining state across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when set, so a restored activity sees no key and treats no
        // fetch as pending.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last known
        // value is not saved.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View descriptionView = trackInfoView.findViewById(R.id.scrollview);
                if (descriptionView != null)
                {
                    trackInfoScrollY = descriptionView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    public void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start; the flag blocks a second bindService before the
        // connection callback arrives.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            // start the playback service
            Intent serviceIntent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if needed; audioService stays null until
            // onServiceConnected runs later on the main thread.
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The playback broadcasts cover state, now-playing text, position, track change and
            // errors.
            IntentFilter iFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            iFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // The manager broadcasts cover load, failed load, save, expand and error.
            IntentFilter iFilter = new IntentFilter("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
        }

        // Refreshes controls at once if the service is already bound and on this playlist.
        updatePlaybackUi();
    }

    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The playlist is saved through the manager only when the manager is not already
            // saving or expanding.
            if (!Radio113729_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (backgroundTask != null)
        {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbinding also covers a bind still in progress, since bindService has already been
        // called.
        if (serviceBound || serviceStarting)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next update looks them up again and rewrites the title.
        trackTitleView = null;

        seekBar = null;

        // The spinner is stopped and the pending spinner request cleared.
        hideRefreshProgress();
    }

    protected void onToolbarSwatchReady(int primary, int accent)
    {
        // A primary of -1 means no swatch colour, so the controls bar keeps its background.
        if (primary != -1)
        {
            this.toolbarColor = primary;

            final LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null)
                controlsBar.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(accent);
    }

    protected void onUserLeaveHint()
    {
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getEventPrefix()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void loadPlaylist(long maxAgePref)
    {
        // Asks the manager to load the saved JSON playlist with the given age limit in
        // milliseconds; PlaylistManagerReceiver handles the outcome.
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113729.PlaylistManager.action.LOAD", null, this, Radio113729_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113729_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePref);

        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Task state is cleared at once, possibly off the main thread, while the dialog swap is
        // posted to the main thread: the progress dialog goes, the fields are filled and dialog 2
        // opens scrolled to the top.
        trackInfoLoader = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity; with real stream info the title gets the
        // stream title after a blank line, and the details list online or offline (non-zero status
        // is online), current and unique listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Live streams have no artist, album or year, so those sections are hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url)
    {
        // A null URL is never new; any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private SharedPreferences getPrefs()
    {
        // Private preference file shared under the AudioActivity name; it stores the shuffle and
        // repeat modes.
        SharedPreferences prefs = getSharedPreferences("com.CaldeTec.Hits.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Priority: the stored mode name, then the local playlist's mode, then the service's, then
        // SEQUENTIAL; Enum.valueOf throws on a stored name that matches no mode.
        Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113729.PlaylistManager.action.SAVE", null, this, Radio113729_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113729_playlist.json");

        // The playlist is placed with the manager before the SAVE request is sent.
        Radio113729_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is, under "listIndex", which
            // restoreScrollPosition reads; the player state name and current index go alongside.
            int groupPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (groupPos == -1)
                groupPos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", groupPos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is applied to the local playlist and to the service's playlist (possibly the
        // same object), persisted, and announced when a message is given.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist oldPlaylist = null;
        if (audioService != null)
            oldPlaylist = audioService.getPlaylist();

        if (oldPlaylist != null)
            oldPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service, the local playlist and the preferences all get the new repeat mode; loaded
        // or expanded playlists are later reset to OFF by the manager receiver.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        // Empty messages are skipped; otherwise the shared toast's text is replaced and shown
        // again.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both OK and Cancel and tells them apart by the which argument;
        // dismissal by back press goes to the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // The request is recorded first so the permission callbacks can finish it later.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackIndex;

        // Without storage permission, a rationale dialog is shown first when Android asks for one;
        // the ringtone kind doubles as the permission request code so onRequestPermissionsResult
        // can map it back.
        if (ContextPermissions.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Radio113729.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            return;
                        }

                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Storage is already allowed, so the kind maps straight to a RingtoneManager type and the
        // pending request is cleared.
        switch (requestCode)
        {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // The request is recorded and the user asked to open the system write-settings screen for
        // this package; OK starts it with request code 50, while Cancel or back clears the
        // request.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                    startActivityForResult(intent, 50);
                    return;
                }

                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }, new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        // Alarm, ringtone and notification map to their labels; any other type throws
        // IllegalArgumentException "Invalid type: " plus the number.
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else
            nameId = R.string.alarm_sound;

        return getString(nameId);
    }

    private boolean canWriteSettings()
    {
        // Below API 23 writing system settings needs no grant, so it reports true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as having a radio; otherwise
        // PHONE_TYPE_NONE means it has none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds the same playlist as this screen, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void requestPlaylistExpand()
    {
        // The manager gets an empty playlist with the same name, mode and id as the directly built
        // one, plus the resource array ids to expand it from, and is told to save afterwards; the
        // spinner starts right away.
        Intent intent = new Intent("com.CaldeTec.Hits.Radio113729.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio113729_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Radio113729/radio_playlist_21";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();

        Radio113729_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113729_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113729_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113729_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113729_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113729_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.showRefreshProgress();
    }

    private void refreshPlaylistView()
    {
        // The first call creates the adapter and later calls swap in the current playlist; the
        // saved scroll position is restored either way.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113729));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Auto-play needs both a playlist and a bound service, so it runs in whichever of this
        // method or onServiceConnected sees both first, with the same stopped or paused-elsewhere
        // rule.
        if (playlist == null || audioService == null)
            return;

        // An explicit track index wins and is cleared after one attempt, along with plain
        // auto-play.
        if (autoPlayTrack >= 0)
        {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;

            shouldAutoPlay = false;

            return;
        }

        if (!shouldAutoPlay)
            return;

        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
            playTrack(0);

        shouldAutoPlay = false;
    }

    private void syncPlaylistState(Playlist newPlaylist)
    {
        // Carries playback state from the service's playlist into a newly loaded one: when the
        // service holds an equivalent but different playlist, the track it is on is located in the
        // new list and made current there.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                // isEqualTo is checked against the playlist field, which callers have already set
                // to newPlaylist; a different playlist on the service makes the method return
                // before setPlaylist.
                if (!oldPlaylist.isEqualTo(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // the playlists are the same - update the player's state
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still names the track the service is on;
                    // otherwise the track is searched by item and then by uri. For example track X
                    // at index 3 in the old list but at 5 in the new one gives 5; if X is missing
                    // the index is left alone.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // the track index is not right - try to locate the correct track in the new playlist
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            currentIndex = newPlaylist.indexOf(track);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(track.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The player state is copied whenever the service had a playlist, so rows can show
                // the right playing state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and a phone radio for ringtones; each failure shows its own toast and sends
        // nothing.
        if (!isExternalStorageMounted())
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                    toast.show();

                    return;
                }

                if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    return;
                }

                // SetRingtoneService gets the item, the playlist folder and the type; its result
                // arrives as a broadcast handled by SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void showRefreshProgress()
    {
        // Before the menu exists the request is only remembered, and onCreateOptionsMenu starts
        // the animation later.
        if (refreshMenuItem != null)
        {
            ActionViewAnimator.start(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshProgress()
    {
        // Clearing the flag also cancels a spinner that was requested but never started.
        if (refreshMenuItem != null)
            ActionViewAnimator.stop(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved.
            int groupPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(groupPos);
        }
    }

    private void stopBlinking()
    {
        // Forces the time visible so blinking never leaves it hidden.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Zeroes the seek bar if it can be found and resets the time text to "0:00".
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void updatePlaybackUi()
    {
        // Acts only when the service holds this playlist; the title is rewritten only when the
        // cached view was dropped, and the per-second updater is restarted while playing.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing before posting keeps a single updater loop even when this runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");

            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean playing)
    {
        // Pause replaces play only when the service is playing this playlist; playing some other
        // playlist still shows play.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void playTrack(int groupPosition)
    {
        // The index is set on the playlist, but the track is read through the adapter, so nothing
        // plays when no adapter or item exists for that position.
        if (playlist != null)
            playlist.setCurrentIndex(groupPosition);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(groupPosition) : null);

        if (track != null)
        {
            if (audioService != null)
            {
                // The service is given this playlist and the play intent carries the index.
                audioService.setPlaylist(playlist);

                // set the player type
                audioService.playerType = 3;

                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", groupPosition);

                startService(serviceIntent);

                // clear the title so it's read from the current track
                trackTitleView = null;

                // If the service is not bound yet, the same intent is used to bind so the
                // connection callback refreshes the UI; otherwise the UI is refreshed at once.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is recorded even when no title view exists so it is still saved and restored.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(final String text)
    {
        // The view is looked up once and cached; when it is missing the text is dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void applyToolbarColor(int highlightColor)
    {
        // -1 means take the contrast colour of the toolbar theme when that theme attribute
        // resolves; any other value is used directly as the control colour.
        if (highlightColor == -1)
        {
            int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context localHighlight = DisplayUtils.createThemedContext(this, themeId);
                this.controlColor = DisplayUtils.getContrastColor(localHighlight);
            }
        }
        else
            this.controlColor = highlightColor;

        this.toolbarTint = this.controlColor;
        int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themeHighlight = DisplayUtils.createThemedContext(this, toolbarTheme);
            this.toolbarTint = DisplayUtils.getTintColor(themeHighlight, this.controlColor);
        }

        // SRC_IN tints each icon with the control colour while keeping its shape.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.controlColor);

        final TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(this.controlColor);

        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean cachedFileExists(String path)
    {
        // A path exists only if the cache service is bound, the path is non-empty and the file the
        // service maps it to is on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Applies playback broadcasts to this screen's controls, title and position.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ignore broadcasts unless the service is playing this playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of an AudioService.State value; an unknown name
                // makes Enum.valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state)
                {
                    case Preparing:
                    {
                        // Preparing: the title is refreshed from the service, pause is shown,
                        // blinking stops and progress goes back to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControls(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();

                        break;
                    }
                    // Paused: play is shown and the time starts blinking.
                    case Paused:
                    {
                        updateControls(false);
                        if (blinkTask != null)
                            blinkTask.start();

                        break;
                    }
                    // Stopped: progress resets, play is shown and the title is blanked unless it
                    // already reads the no_track text.
                    case Stopped:
                    {
                        resetProgress();

                        updateControls(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }

                // The list is redrawn after every state change so rows show the new state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the seek bar when it exists and always update the time
                // text.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while the service is stopped, text is
                // replaced by "" unless the title currently reads no_track. For example "Song"
                // arriving after a stop, while the title still shows a track, clears it.
                if (trackTitle != null && trackTitle.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                }
                else
                {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title.
                String errMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (errMessage != null)
                    setTrackTitle(errMessage);
            }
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

    /**
     * Applies the playlist manager's results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as playing this one.
                boolean currentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113729_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The loaded playlist replaces the local one with repeat off and the stored
                    // shuffle mode, is synced with the service, shown, saved back and given to the
                    // service when it was on the old one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (currentlyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        // Same paused-blink rule as on service connection.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                        {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so the manager is asked to expand one from the
                // resources.
                requestPlaylistExpand();
            }
            else if ("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except the playlist is not saved again and the UI is not
                // refreshed here.
                boolean currentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113729_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(playlist);

                    refreshPlaylistView();

                    if (currentlyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.CaldeTec.Hits.Radio113729.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText shadows the field; only ERROR_EXPANDING is acted on, by
                // stopping the spinner.
                String statusText = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the service's
     * playback; owner must be set before execute because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Radio113729 owner;

        protected final void onCancelled()
        {
        }

        /**
         * Needs a playlist and a bound cache service; with the playback service bound it also
         * updates statuses and queues downloads, otherwise it only reconciles pinned and
         * downloaded entries.
         */
        protected final Boolean doInBackground(Void[] parmArrayOfVoid)
        {
            boolean updated = false;
            Playlist localPlaylist = owner.playlist;
            if (localPlaylist != null && owner.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean allowDownloads = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    final boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem curItem;
                    if (isCurrentPlaylist)
                        curItem = owner.audioService.getCurrentItem();
                    else
                        curItem = AudioItem.empty();

                    int size = owner.playlist.size();
                    // isCancelled is checked each iteration so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fileName = item.uri;
                        boolean isData = item.isSameAs(curItem);
                        if (owner.audioCacheService.hasItem(fileName))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                            // A pinned entry whose file is missing, or with caching off, has its
                            // flag cleared; a downloaded unpinned one is flagged when its file
                            // exists and caching is on, otherwise its status goes to NONE.
                            if (cacheItem.pinned)
                            {
                                if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName)))
                                {
                                    owner.audioCacheService.setItemFlag(fileName, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    owner.audioCacheService.setItemFlag(fileName, true);
                                else
                                    owner.audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);

                                updated = true;
                            }

                            CacheItem.Status itemStatus = cacheItem.status;
                            // Queued entries are downloaded only when auto-download is on and the
                            // item is downloadable and not live; an entry marked playing or
                            // streaming that is not the service's current track becomes STOPPED.
                            if (allowDownloads && itemStatus == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    owner.audioCacheService.downloadFile(item.uri);
                            }
                            else if (itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING)
                            {
                                if (!isCurrentPlaylist || !isData)
                                {
                                    owner.audioCacheService.setItemStatus(fileName, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED to match
                        // the player.
                        if (isCurrentPlaylist && isData)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.setItemStatus(fileName, CacheItem.Status.STREAMING);
                                    updated = true;
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(fileName, CacheItem.Status.PLAYING);
                                    updated = true;
                                }
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setItemStatus(fileName, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fileName = item.uri;
                        if (owner.audioCacheService.hasItem(fileName))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                            // Without the playback service a pinned entry whose file is still
                            // present is skipped.
                            if (cacheItem.pinned)
                            {
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    continue;

                                owner.audioCacheService.setItemFlag(fileName, false);
                                updated = true;
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                                    owner.audioCacheService.setItemFlag(fileName, true);
                                else
                                    owner.audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);

                                updated = true;
                            }
                        }
                    }
                }
            }

            // True when any entry changed, which decides whether the list is redrawn.
            return Boolean.valueOf(updated);
        }

        protected final void onPostExecute(Boolean result)
        {
            // The list is redrawn only for a completed, uncancelled run that changed something and
            // only while the list still exists.
            if (!isCancelled() && result.booleanValue() && owner.recyclerView != null)
            {
                RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
    }
}
