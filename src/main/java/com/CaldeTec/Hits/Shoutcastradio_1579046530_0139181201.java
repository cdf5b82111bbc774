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
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.IdGenerator;
import unnamed.StreamInfo;
import unnamed.DownloadController;
import unnamed.DisplayUtils;

/**
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistList passes this three
 * times when it creates the adapter.
 */
public class Shoutcastradio_1579046530_0139181201 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is a progress dialog whose preparation starts the metadata fetch,
     * and it is replaced by DIALOG_TRACK_INFO once the result arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes shared by the storage permission prompt and permissionRequestCode;
     * requestRingtonePermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm types.
     */
    private static final int REQUEST_SET_RINGTONE_AS_RINGTONE = 1;
    private static final int REQUEST_SET_RINGTONE_AS_NOTIFICATION = 2;
    private static final int REQUEST_SET_RINGTONE_AS_ALARM = 3;
    /**
     * Used only for the system write-settings screen, so onActivityResult can tell that return
     * apart from the ringtone codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each context menu entry uses one of these as its group and the playlist position as its item
     * id, so onContextItemSelected reads the group to choose the action and the item id as the
     * track index; groups 11 to 19 there are matched by literal numbers rather than by constants.
     */
    private static final int ContextMenuGroupIdRingtone = 1;
    private static final int ContextMenuGroupIdNotification = 2;
    private static final int ContextMenuGroupIdAlarm = 3;
    private static final int ContextMenuGroupIdShare = 4;
    private static final int ContextMenuGroupIdTrackInfo = 6;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private static boolean sEnabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it on each
     * call.
     */
    private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared in onDestroy; receivers, clicks and menu actions can
     * run before the binding completes, so every use is guarded by a null check or by
     * isPlaylistActive.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;


    /**
     * Updates the player bar from the audio service's local broadcasts; onStart registers it for
     * five actions and onStop unregisters it, so it only acts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about some other playlist are dropped, so this screen only mirrors
            // playback of its own list.
            if (!isPlaylistActive())
                return;

            if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action))
            {
                String stateExtra = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                int typeExtra = intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);

                // The state extra must be present and match a State constant exactly; a missing
                // extra or an unknown name makes valueOf throw inside onReceive.
                AudioService.State audioState = AudioService.State.valueOf(stateExtra);

                switch (audioState)
                {
                    // Playing and Preparing stop the pause blink and force the time label back to
                    // VISIBLE, because the blink may have left it INVISIBLE in mid-cycle.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A track that is starting to prepare resets the seek bar and the time to
                    // zero, and takes its title from the service's now-playing text.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Paused shows the play button and starts blinking the time label; the next
                    // Playing, Preparing or Stopped state stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track placeholder;
                        // for example "Song" becomes "" while the placeholder stays, since
                        // statusText holds whatever setTrackTitle last set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so the list stays in step with the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            // The position extra defaults to 0 when missing; the seek bar gets the raw value and
            // the label gets it through TimeFormatter, and the label is updated even when no seek
            // bar exists.
            if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action))
            {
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

                return;
            }

            // Missing or empty text becomes the no_track placeholder; a real title is replaced
            // with "" while the service is stopped and the label is not already the placeholder,
            // so a stopped player does not show a stale title.
            if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }
                else
                {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);

                return;
            }

            // Track changes are registered but produce no update here; the following STATE_CHANGED
            // and NOW_PLAYING_TEXT_CHANGED broadcasts update the bar.
            if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // A null message leaves the current title in place; otherwise the error text takes the
            // title's place until the next title update.
            if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);

                return;
            }
        }
    }

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and removed from
     * it in onStop, so their broadcasts stay local to the app.
     */
    private LocalBroadcaster localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not looked up yet; onCreate fills it from StationNameHelper, and both share paths
     * use it for the station-name fallback text.
     */
    int stationId = -1;

    /**
     * Supplies the parent activity class names from a string-array resource to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    private int displayRotation;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read in
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; it is saved across recreation and re-applied after
     * layout when the description section is shown, and it is reset to 0 whenever new info
     * arrives.
     */
    int trackInfoScrollY;
    /**
     * These strings are the track-info dialog's content; the metadata callbacks set them,
     * onPrepareDialog shows one section per non-empty value, and the bundle keeps them so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means a fetch is in flight, it is saved
     * in the bundle as a Parcelable, and onCreate then treats the screen as showing info.
     */
    AudioItem pendingAudioItem;
    private CacheCallback scheduledTask;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by each completion path before the dialogs are swapped.
     */
    TrackInfoTask pendingTask;

    /**
     * Uri whose stream-status request last reported an error; while a request is for the same uri,
     * the network fetch is skipped and empty status is shown. Being volatile, every read sees the
     * most recent write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays call for expansion; then the playlist comes from the manager's
     * file or an expansion, onRestart reacts to the manager's status, and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; the first of
     * onServiceConnected and refreshPlaylistList that has both a service and a playlist consumes
     * it.
     */
    private boolean autoPlayPending;

    private boolean cacheServiceBound;

    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; spinner requests made before that are
     * remembered in progressPendingStart and replayed when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPendingStart;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set for
     * expandable playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should show data; both of the dialog's close paths clear
     * it, and onPrepareDialog leaves the dialog empty when it is false.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; when the service holds the same list, this field may be replaced by
     * the service's own instance so that both share one current index and state.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists, so that it can be
     * saved in the bundle and compared with the no_track placeholder.
     */
    private String statusText;
    private int toolbarSwatchColor;

    /**
     * Remembered across the explanation dialog, the settings screen and the permission prompt,
     * with -1 meaning nothing pending; each ending path resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One reused toast, so that a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAltColor = 0xDFFFFFFF;

    /**
     * Cancelled and dropped in onStop so its background pass stops at the next item check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still pending is released too, and
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * With these values, only the share entry is added to track context menus, and the ringtone,
     * notification and alarm cases in onContextItemSelected do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blink runnable applies next; each run applies it and then flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted by the
     * background callbacks run on the main thread, where dialogs may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none, and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Bound in onStart and playTrackAt and unbound in onStop; on connection it syncs the playlist
     * with the service and performs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder wrapping a reference, and the result may still be
            // null, so each use below checks audioService first.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            // Refreshing now covers playback that began before the receivers were registered, and
            // a paused player starts the time blink straight away.
            updatePlaybackUi();
            if (audioService != null  && isPlaylistActive() &&
                (audioService.getState() == AudioService.State.Paused) )
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Make sure our playlist and the one owned by the audio service stay in sync
            if (playlist != null && audioService != null)
            {
                // There are three cases: the service has no playlist, so ours is handed over; it
                // has the same list, so we adopt its instance; or it has a different list, which
                // is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Initialize the playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's instance means later index and state changes made
                        // by the service show up directly in this activity and in its adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If requested, autoplay selected track. Autoplay never interrupts playback. It
                // starts only when the service is stopped, or paused on a different playlist.
                boolean matchingPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a stopped service gives true, a service paused on this same list
                // gives false, and a playing service gives false, so autoplay never interrupts
                // what the user hears.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists);
                // An explicit track index takes priority over the first-track autoplay; both are
                // cleared whether or not playback started, so autoplay happens at most once per
                // launch.
                if (autoPlayTrackIndex >= 0)
                {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // bindRequested stays set, so onStart does not bind again, while onStop still unbinds.
            serviceBound = false;
        }
    };


    /**
     * The text is stored before the view is touched so that it is saved and compared even when the
     * title view is not found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        // The view is looked up lazily because playTrackAt and onStop null the field.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Sets the playlist's current index even when the service is not bound; the play request is
     * sent only when the adapter has an item at that position and audioService is set.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter item is only used to check that the position exists; the service receives
        // the index, not the item.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // The play action comes from the service instance, and the track index travels as
                // an extra so the service starts that track of the playlist it was just given.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);

                // Starting the service, not just binding it, keeps playback alive after this
                // activity unbinds in onStop.
                startService(intent);

                // Dropping the cached view makes the next updatePlaybackUi, which sets the title
                // only when this field is null, read the new track's title from the service.
                trackTitleView = null;
                // If no connection exists yet, the bind is requested here and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }

    }

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A shareable URI is added after a space. Without a title the
     * URI alone is used. A non-empty result goes through the listening_to string; otherwise it is empty.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String trackName = "";
        if (audioItem != null)
        {
            String nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);

                trackName = nowPlaying;

                // The parenthesised part is built only from the fields that are present, with ", "
                // between them; for example, title "Song" with only album "B" gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear)
                    trackName += " (";
                if (haveArtist)
                    trackName += trackArtist;
                if (haveAlbum)
                    trackName += (!haveArtist ? "" : ", ") + trackAlbum;
                if (haveYear)
                    trackName += (!haveArtist && !haveAlbum ? "" : ", ") + trackYear;
                if (haveArtist || haveAlbum || haveYear)
                    trackName += ")";

                // The shareable URI is appended only in the titled branch, after a separating
                // space.
                if (audioItem.hasUrl())
                    trackName += (trackName.length() > 0 ? " " : "") + audioItem.uri;
            }
            else
            {
                // Without a title, share the track's URI
                String uri = audioItem.uri;
                // Without a title, a missing or empty URI leaves trackName empty, so the method
                // returns "" and callers fall back to the station name.
                if (uri != null && uri.length() > 0)
                    trackName = audioItem.uri;
            }
        }

        // A non-empty text is formatted through the listening_to string; an empty one stays "" so
        // callers can test length() == 0.
        return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
    }//buildListeningText()

    /**
     * Writes the mode to both the activity's playlist and the service's playlist, which may be
     * separate objects, and stores the enum name under PLAYLIST_MODE, where getShuffleMode reads
     * it back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after reads the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the service and to the activity's playlist and stores it under
     * REPEAT_MODE; playlists built, loaded or expanded in this class still begin with
     * RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // If the AudioService is doing the playback, set the mode there too
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =  getPrefs();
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

    /**
     * Storage permission step of the set-as-ringtone flow; when the permission is granted,
     * setTrackAs runs at once, otherwise the answer arrives in onRequestPermissionsResult, which
     * uses the remembered pendingItemIndex.
     */
    private void requestRingtonePermission(int requestCode, int pendingIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = pendingIndex;

        if (ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the platform advises an explanation, the request is made only after the user
            // presses OK in the dialog, and the stored request code is reused there.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onCreateDialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        // OK requests the permission; Cancel or any other button clears the
                        // pending request so no later callback acts on a stale index.
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1579046530_0139181201.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showMessageDialog(message, onCreateDialogListener, onCancelListener);
                return;
            }

            // No explanation needed: the prompt is shown straight away, and this method returns
            // without resetting the pending fields, which onRequestPermissionsResult needs.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Permission already granted: request codes 1, 2 and 3 map to the ringtone, notification
        // and alarm types, and any other code does nothing.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE_AS_RINGTONE:
                setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_RINGTONE_AS_NOTIFICATION:
                setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_RINGTONE_AS_ALARM:
                setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Always explains first; on OK, the system write-settings screen opens, and onActivityResult
     * continues with requestRingtonePermission when the user returns with write access granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = pendingIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showMessageDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * A back press or a tap outside the dialog reaches cancelListener rather than listener, which
     * is why callers pass both and clear their pending state in each.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to the same listener, which checks the button that was pressed
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist in PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1579046530_0139181201_PlaylistManager.class);

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1579046530_0139181201_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position produces an empty menu: no header and no entries.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Every entry uses the position as its item id, which onContextItemSelected later
            // reads back as the track index.
            menu.add(ContextMenuGroupIdTrackInfo, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // Fall back to a generic menu title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add applicable options
        if (ringtoneAllowed && hasTelephony())
        {
            // The ringtone entry also needs telephony, matching the check setTrackAs repeats
            // before setting a ringtone.
            menu.add(ContextMenuGroupIdRingtone, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(ContextMenuGroupIdNotification, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(ContextMenuGroupIdAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(ContextMenuGroupIdShare, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the group id to choose an action and the item id as the playlist position; every
     * handled group returns true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Only the item is recorded here; the actual fetch starts in onPrepareDialog when the
        // progress dialog is shown.
        if (groupId == ContextMenuGroupIdTrackInfo)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // The three ringtone-type actions share one sequence: if the app can already write system
        // settings it goes straight to the storage permission, otherwise the write-settings screen
        // comes first.
        switch (groupId)
        {
            case ContextMenuGroupIdRingtone:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_RINGTONE_AS_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_AS_RINGTONE, itemId);
                }
                break;

            case ContextMenuGroupIdNotification:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_RINGTONE_AS_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_AS_NOTIFICATION, itemId);
                }
                break;

            case ContextMenuGroupIdAlarm:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_RINGTONE_AS_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_AS_ALARM, itemId);
                }
                break;

            case ContextMenuGroupIdShare:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = buildListeningText(audioItem);
                            // When the item yields no text, for example no title and no URI, the
                            // station name is shared instead.
                            String shareText = text.length() == 0 ?
                                    getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId)) :
                                    text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Builds the play request that AudioService should receive once the download finishes,
            // carrying the track index, player type 3, playlist id, manager prefix, title and a
            // pending intent that reloads the playlist file, and passes it to the cache service
            // wrapped in a PendingIntent.
            case 11:
                // Download the track and play it when the download is done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // pending intents for the same component that differ only in extras would
                        // otherwise be treated as the same one.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1579046530_0139181201_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);

                        Intent loadIntent = Shoutcastradio_1579046530_0139181201_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1579046530_0139181201_playlist.json");
                        playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download, with autoplay and the PendingIntent, is requested by
                            // starting the service with an intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Live streams and non-downloadable items are skipped; the file is fetched without
            // starting playback.
            case 12:
                // Download the track without playing it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one, this case does nothing.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both entries start playback of the chosen position through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the service's current track in this
            // same playlist, so a menu on another row cannot pause what is playing.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the stored position to 0; the current track also has its playback reset in
            // the service, other tracks only when the cache service is bound, and rows are redrawn
            // only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file directly when the cache service is bound, or with a DELETE
            // intent otherwise.
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The checks run in this order: external storage mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and telephony is present for the ringtone type; then
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAs(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An invalid index, including the reset value -1, gives null here and ends in the
            // error toast.
            AudioItem audioItem =  playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);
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

    /**
     * Maps each of the three RingtoneManager types to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String name = "Radio".toLowerCase() + "_event";
        return name;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Shoutcastradio_1579046530_0139181201_activity_title);
        return activityTitle;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextColor) {

        // Fill the area behind the mini-player with the swatch color
        if (toolbarSwatch != -1) {
            // A swatch of -1 means none is available, so the player bar keeps its background while
            // the text color is still applied.
            toolbarSwatchColor = toolbarSwatch;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(toolbarSwatchColor);
        }

        // Apply the text color to the player controls and labels
        applyToolbarColors(toolbarTextColor);
    }

    // A color of -1 means the color is taken from the toolbar theme
    private void applyToolbarColors(int color)
    {
        // When no toolbar theme is found, toolbarColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeResId));
                toolbarColor = color;
            }
        }
        else
            toolbarColor = color;

        // The alternate color starts equal to the main color and is replaced by a tint taken from
        // the toolbar theme when one exists.
        toolbarAltColor = toolbarColor;
        int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            toolbarAltColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeResId), toolbarColor);

        // SRC_IN keeps each icon's shape but replaces its pixels with the chosen color.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(toolbarColor);

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the shared audio layout; onCreate then inflates the radio controls into its stub.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The order matters: the controls stub must be inflated before the buttons are looked up,
     * state must be restored before choosing the playlist source, and the playlist source decides
     * whether the list is filled now or after a manager broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1579046530_0139181201_activity_title);

        // The stub is swapped for the radio controls layout; NO_ID leaves the inflated root with
        // its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // These lookups come after the stub inflation so that views added by it can be found.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // use a linear layout manager to order the list items linearly
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the station ID if it is not set yet
        if (stationId == -1)
            stationId = StationNameHelper.getStationId(this);

        // Bundle keys here must match those written in onSaveInstanceState; a restored
        // pendingAudioItem counts as showing info, so a stale playlist file is still loaded for
        // the returning dialog.
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title goes through setTrackTitle, so statusText and the label agree
            // again.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        boolean launchedFromNotification = false;
        if (launchIntent != null)
        {
            // The autoplay index is read only on a fresh launch; after recreation it is -1, so a
            // rotation does not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher gives true, while a launch from the
        // notification or a recreation gives false.
        autoPlayPending = (savedInstanceState == null && !launchedFromNotification);

        // If the manager is already loading, no second load is started; the result comes through
        // PlaylistManagerReceiver instead.
        if (!Shoutcastradio_1579046530_0139181201_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1579046530_0139181201_track_types,
                    R.array.Shoutcastradio_1579046530_0139181201_track_files
            );
            // Expandable playlists get the refresh action and first try the saved file; a file
            // older than one day (86,400,000 ms = 24 × 60 × 60 × 1000) is not used unless the
            // track-info dialog is being restored.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Try loading an existing playlist file.
                // If we're returning to the track info dialog, load it regardless of its age.
                loadPlaylistFile(showingTrackInfo || showingInfo ?
                        0L : 86400000L);
            }
            else
            {
                // Fixed playlists are built at once from the four track arrays, with the stored
                // shuffle mode and repeat OFF; the autoplay in refreshPlaylistList waits for
                // onServiceConnected if the service is not bound yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Shoutcastradio_1579046530_0139181201/radio_playlist_1";
                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1579046530_0139181201_track_files,
                        R.array.Shoutcastradio_1579046530_0139181201_track_titles,
                        R.array.Shoutcastradio_1579046530_0139181201_track_descriptions,
                        R.array.Shoutcastradio_1579046530_0139181201_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id expandPlaylist uses.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistList();
            }
        }
        else
        {
            // While a load is under way, a fresh start recomputes the expandable flag, whereas a
            // recreation keeps the values restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1579046530_0139181201_track_types,
                        R.array.Shoutcastradio_1579046530_0139181201_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // The spinner request is deferred through progressPendingStart if the options menu
            // does not exist yet.
            if (Shoutcastradio_1579046530_0139181201_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attempt to redisplay and reload the advertising view
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // White is the starting color for the controls; onToolbarSwatchReady may apply another
        // color later.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * True only when the service reference exists, a playlist exists, and the service's playlist
     * is the same list; the UI updates and the prev and next buttons use it to ignore other
     * playlists.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlaybackUi()
    {
        if (!isPlaylistActive())
            return;

        // With no track loaded, only the time and the buttons are reset.
        if (!audioService.hasTrack())
        {
            setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // The title is refreshed only when the cached view is gone, which playTrackAt and onStop
        // arrange.
        if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());

        // -1 means the position is unknown, so the label shows "0:00".
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1)
            setTimeText(TimeFormatter.format(seekPosition));
        else
            setTimeText("0:00");

        // Keep updating the time while playing
        if (audioService.isPlaying() && timeCurrentView != null)
        {
            // Removing before posting keeps a single pending updater even when this method runs
            // many times.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000L);
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }//updatePlaybackUi()

    /**
     * Binds with the START action and player type 3, registers each receiver once, and refreshes
     * the UI; onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second bind while one is pending or established.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when onStop has cleared its field, so a receiver is never
        // registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            filter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Only expandable playlists react here: EXPANDED expands again, SAVED reloads a file no older
     * than a day, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Shoutcastradio_1579046530_0139181201_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    /**
     * Hands the manager an empty playlist template through its static setter, passes the ids of
     * the four track arrays and the file name, and asks for a save after expanding;
     * PLAYLIST_EXPANDED or ERROR later stops the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1579046530_0139181201_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Shoutcastradio_1579046530_0139181201/radio_playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Shoutcastradio_1579046530_0139181201_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the IDs of the string arrays describing the tracks
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1579046530_0139181201_track_files);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1579046530_0139181201_track_titles);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1579046530_0139181201_track_descriptions);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1579046530_0139181201_track_types);

        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1579046530_0139181201_playlist.json");
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row and runs any pending autoplay.
     */
    private void refreshPlaylistList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1579046530_0139181201);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Return to the saved position if relevant
        restoreListPosition();

        // If requested, autoplay selected track
        if (audioService != null && playlist != null)
        {
            // Start the requested track if the service is stopped, or paused on another playlist
            if (autoPlayTrackIndex >= 0)
            {
                // Autoplay of the requested index happens only when the service is stopped, or
                // paused on another playlist.
                boolean matchingPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            // Otherwise, if this is our first time displaying the playlist, automatically
            // play the first track
            else if (autoPlayPending )
            {
                boolean matchingPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists))
                    playTrackAt(0);
            }

            // Cleared only when both the service and the playlist exist; otherwise
            // onServiceConnected still holds the pending autoplay.
            autoPlayPending = false;
        }

    }//refreshPlaylistList()

    /**
     * A named preferences file for the playlist modes, separate from the getPreferences file used
     * for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the stored mode first, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL; for example, with nothing stored, no playlist and a bound service, the service's
     * mode is used.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name that matches no ShuffleMode makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the saved first row, defaulting to 0 (the top), and scrolls there.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        // -1 means no row is fully visible, so 0 is saved instead.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Devices below API level 23 (M) have no runtime write-settings grant, so writing is treated
     * as allowed there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's path for
     * it exists on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist; otherwise it ends by handing the new
        // playlist to the service, unless the early return below applies.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // When the service's list is not equal to ours but is the same playlist as the new
            // one, its current track is carried over; a service list for some other playlist makes
            // the method return without replacing it.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's own index is trusted only if it still points at the service's
                // current item; otherwise the item is searched in the new list, first as an item
                // and then by uri.
                int newTrack = servicePlaylist.getCurrentIndex();
                if (newTrack == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // For example, if the service's current item X sits at index 2 of the new
                        // list, the new list's current index becomes 2; if X is not found, the
                        // index stays unchanged.
                        newTrack = newPlaylist.indexOf(currentItem);
                        if (newTrack == -1)
                            newTrack = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        newTrack = -1;
                }

                if (newPlaylist.isValidIndex(newTrack))
                    newPlaylist.setCurrentIndex(newTrack);
            }
            // The player state is copied so that rows drawn from the new playlist reflect the
            // service's current state.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is shown as an action with its icon; the refresh item is kept only when
     * needRefreshAction is set, and a deferred spinner starts once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPendingStart)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }//onCreateOptionsMenu()

    /**
     * Items that end with handled false also reach the superclass; the two shuffle entries change
     * the mode and still return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistList can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder, and the current item's URL is appended after a space.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a playing track, the activity's current item is used; with no
                    // current index, the text stays empty.
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // An empty text falls back to the station name, so the share intent always carries
                // some text.
                String shareText = text.length() == 0 ?
                        getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // This stop item sends the service's stop action and counts as handled even when no
            // service is bound.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The spinner can start only once the refresh item exists; otherwise the request is remembered
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            ActionViewAnimator.start(refreshMenuItem);
            progressPendingStart = false;
        }
        else
            progressPendingStart = true;
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * start a stale spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            ActionViewAnimator.stop(refreshMenuItem);
        progressPendingStart = false;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so that the next refreshPlaylistList returns
        // to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the write-settings screen, granted access continues to the storage permission
     * step with the remembered request; denied access clears the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                    requestRingtonePermission(permissionRequestCode, pendingItemIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE_AS_RINGTONE:
                // An empty grantResults array, which a cancelled prompt gives, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_RINGTONE_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_RINGTONE_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The ad is reloaded into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Both OK and cancel clear the flag, so a later recreation
                                    // does not bring the dialog back with old data.
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                return dialog;
            }//DIALOG_TRACK_INFO

            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog; onPrepareDialog starts the actual metadata
                // fetch each time it is shown.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no task pending, cancelling only dismisses the dialog; otherwise
                        // the task is cancelled and the dialog is removed so the next request
                        // builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }//DIALOG_GETTING_TRACK_INFO

            default:
                break;
        }

        return super.onCreateDialog(id);
    }//onCreateDialog()


    /**
     * Runs each time a managed dialog is shown, including after recreation; for the info dialog it
     * fills the title and shows each remaining section only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Without data or a view, the dialog is left as it is.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows the track_has_no_title string.
                String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                if (titleTextView != null)
                    titleTextView.setText(titleText);

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a line and a text view; an empty value hides all
                // three with GONE so that the layout closes the gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout, when the
                        // description's height is known; it is restored only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem pendingItem = pendingAudioItem;
                // With nothing to fetch, the dialog is removed by a posted runnable, which runs
                // only after this preparation has returned.
                if (pendingItem == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // For a live stream, the station status comes from the server
                if (pendingItem.type.isLiveStream())
                {
                    // A live stream asks the server for status unless its uri matches the last
                    // failed request; for example, after an error on uri U, a second request for U
                    // skips the network and shows empty status.
                    if (isDifferentFromLastBadHtml(pendingItem.uri))
                    {
                        pendingAudioItem = pendingItem;

                        DownloadController.DownloadCallback streamInfoListener = new DownloadController.DownloadCallback()
                        {
                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // An error only records the uri, so the next request for the same
                                // stream skips the network.
                                lastBadHtml = pendingItem.uri;
                            }

                            @Override
                            public void onStreamInfo(StreamInfo streamInfo)
                            {
                                showTrackInfoDialog(pendingItem, streamInfo);
                            }
                        };

                        // The task is kept in pendingTask so that cancelling the progress dialog
                        // or onDestroy can stop it.
                        DownloadController streamInfoTask = new DownloadController(streamInfoListener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                    }
                    else
                    {
                        showTrackInfoDialog(pendingItem, StreamInfo.empty());
                    }
                    return;
                }

                // Record the item we're working on in case the activity goes away
                // while the task is still running.
                pendingAudioItem = pendingItem;

                // Converts a null result into all-null fields, clears the pending state at once,
                // and posts the dialog swap to the main thread.
                TrackInfoCallback trackInfoListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null;
                        final String year = info != null ? info.year : null;
                        pendingTask = null;
                        pendingAudioItem = null;

                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // An empty fetched title falls back to the item's title; the
                                    // stream status text is empty and the description comes from
                                    // the playlist item.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened relative to the playlist folder; for example, folder "music"
                // and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
                if (pendingItem.isAsset())
                {
                    AssetDescriptorTask assetTask = new AssetDescriptorTask(trackInfoListener);
                    pendingTask = assetTask;
                    try
                    {
                        String assetPath = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;

                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }
                    catch (IOException ex)
                    {
                        // When the asset cannot be opened, the pending state is cleared and the
                        // progress dialog is replaced by an error toast on the main thread.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;

                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Shoutcastradio_1579046530_0139181201.this,
                                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other uri is read by TrackInfoLoader, which reports through the same
                // callback as the asset task.
                TrackInfoLoader loaderTask = new TrackInfoLoader(trackInfoListener);
                pendingTask = loaderTask;
                loaderTask.execute(new String[] { pendingItem.uri });
                break;
            }

            default:
                break;
        }//switch

    }//onPrepareDialog()

    /**
     * Clears the task state straight away, then on the main thread swaps the progress dialog for
     * the info dialog filled from the item and the stream status.
     */
    private void showTrackInfoDialog(AudioItem audioItem, final StreamInfo streamInfo)
    {
        // Clear the task now that it has completed, before posting the message
        // that removes the task's progress dialog.
        final AudioItem pendingItem = audioItem;

        pendingTask = null;
        pendingAudioItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String property = System.getProperty("line.separator");

                    // The placeholder from StreamInfo.empty() is compared by reference, so only a
                    // real result adds status lines.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        // A non-empty stream title is appended after two line separators, giving
                        // the item title, a blank line, then the stream title.
                        trackInfoTitle = streamInfo.getTitle().length() > 0 ?
                                pendingItem.title + property + property + streamInfo.getTitle() :
                                pendingItem.title;

                        // Any non-zero status counts as online.
                        String onlineText = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        String currentListeners = getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);

                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);

                        String maxListeners = getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);

                        String bitrate = getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);

                        // The status lines are joined with the platform line separator, one value
                        // per line, in a fixed order.
                        trackInfoShoutcast = onlineText + property +
                                currentListeners + property +
                                peakListeners + property +
                                maxListeners + property +
                                bitrate;
                    }
                    else
                    {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so that onPrepareDialog hides those
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadHtml(pendingItem.uri);
                }
            });
        }
    }//showTrackInfoDialog()

    /**
     * A null uri returns false; for example, with lastBadHtml null and uri "x", the result is
     * true.
     */
    private boolean isDifferentFromLastBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds, unregisters the receivers, and stops the blink, the updater and the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1579046530_0139181201_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindRequested is set releases a bind whose connection has not
        // arrived yet.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // onServiceConnected and updatePlaybackUi start both again after the next onStart.
        if (blinkHelper != null)
            blinkHelper.stop();
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped, and the lazy lookups in setTrackTitle and setTimeText find
        // them again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }//onStop()

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled so that its callback does not post dialog work for a
        // destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * On connection, the cache service is stored and its cache file is loaded; on disconnection,
     * only the flags are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // The current cache is selected before this screen's cache file is loaded into it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Shoutcastradio_1579046530_0139181201_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            scheduledTask = null;
        }
    };

    /**
     * Each run toggles the time label between VISIBLE and INVISIBLE; Paused states start the timer
     * and other states or onStop stop it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(
                                (Shoutcastradio_1579046530_0139181201.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                        Shoutcastradio_1579046530_0139181201.this.timeBlinkVisible = !Shoutcastradio_1579046530_0139181201.this.timeBlinkVisible;
                    }
                }
            }
    );

    /**
     * Updates the seek bar and time, then reschedules itself one second later only while the
     * service is playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    // Position -1 is written to the seek bar as-is, while the label shows "0:00".
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                    setTimeText(TimeFormatter.format(seekPosition));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Exactly one of play and pause is visible; playback of another playlist counts as not
     * playing, so this screen then shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        // We're only handling events from the player control buttons here
        int viewId = v.getId();
        // Hands the playlist to the service and plays its current index, or index 0 when no
        // playlist exists.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
                intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

            return;
        }

        // Pause and stop send the service's own actions and do nothing while it is unbound.
        if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        // The toggle follows the stored mode first, so it flips what the user chose last even when
        // the playlist holds another mode.
        if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            return;
        }

        // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast
        // naming the new mode.
        if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

            return;
        }

        // While this playlist is playing, the service moves to the previous track; otherwise only
        // the local index moves and the rows are redrawn.
        if (viewId == R.id.prev)
        {
            if (isPlaylistActive())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

        if (viewId == R.id.next)
        {
            if (isPlaylistActive())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

    }//onClick()

    /**
     * Keys must match those read in onCreate; the scroll offset is captured only while the info
     * dialog is showing, and the pending item only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (pendingAudioItem != null)
            state.putParcelable("GettingTrackInfo", pendingAudioItem);
        state.putString("LastBad7Html", lastBadHtml);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressPendingStart);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);

    }//onSaveInstanceState()

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }//onRestoreInstanceState()

    /**
     * The manager receives the playlist through its static setter before the save is started, so
     * the setter must come first; the manager then writes it to the JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.action.SAVE",
            null, this, Shoutcastradio_1579046530_0139181201_PlaylistManager.class);
        saveIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1579046530_0139181201_playlist.json");

        Shoutcastradio_1579046530_0139181201_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);

    }

    /**
     * Receives the set-ringtone outcome broadcasts registered in onStart; neither action changes
     * the screen.
     */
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
     * LOADED and EXPANDED install the manager's playlist, NOT_LOADED starts an expansion, SAVED
     * needs no action, and ERROR stops the spinner for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean wasActive;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            String action = intent.getAction();
            if ("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the old one, so playback that followed the old list moves to
                // the new one.
                wasActive = audioService != null &&
                            (audioService.getPlaylist() == null ||
                             audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist always starts with repeat OFF and the stored shuffle mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                newPlaylist = Shoutcastradio_1579046530_0139181201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, then the rows are rebuilt, then the list is
                    // saved again with the modes just applied.
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    savePlaylist();
                    if (wasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blink the current time while paused
                    if (audioService != null && isPlaylistActive() &&
                        audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file, so the list is rebuilt from the track arrays.
                expandPlaylist();
            }
            else if ("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded list, but without a save here, since
                // expandPlaylist asked the manager to save after expanding.
                wasActive = audioService != null &&
                            (audioService.getPlaylist() == null ||
                             audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                newPlaylist = Shoutcastradio_1579046530_0139181201_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    if (wasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a new playlist was delivered.
                stopRefreshSpinner();
            }
            else if ("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.CaldeTec.Hits.Shoutcastradio_1579046530_0139181201.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // A status name that matches no PlaylistStatus makes valueOf throw; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus)
                    {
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

    /**
     * A background pass that reconciles each item's cache status with the files on disk, the cache
     * preferences and the current playback; the activity field must be set before execute, and
     * onPostExecute redraws only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Shoutcastradio_1579046530_0139181201 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Brings the cache states of the playlist's items up to date; returns true if any changed
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            // The pass needs a playlist and a bound cache service; otherwise it returns false.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both preferences are read once, so the whole pass uses the same values.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, a placeholder from AudioItem.empty() stands
                    // in for the current item.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancel check on each iteration lets onStop end the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned item loses its flag when caching is off or its file is
                            // gone.
                            if (cacheItem.pinned)
                            {
                                if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A downloaded item is re-flagged when its file is present and
                                // reset to NONE otherwise, and either way it counts as a change.
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                result = true;
                            }

                            // Read from the cacheItem fetched above, so updates made earlier in
                            // this iteration may not show here.
                            CacheItem.Status status = cacheItem.status;
                            // Queued items are downloaded only with auto-download on, and only
                            // when downloadable and not live streams.
                            if (autoDownload && status == CacheItem.Status.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                     (!playlistActive || !isCurrent))
                            {
                                // A playing or streaming status on anything other than the active
                                // current item becomes STOPPED.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }

                        // The active current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state it is left as it is.
                        if (playlistActive && isCurrent)
                        {
                            CacheItem.Status newStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newStatus = CacheItem.Status.STREAMING;
                                else
                                    newStatus = CacheItem.Status.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newStatus);
                            result = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service, only the pinned and downloaded reconciliation
                    // runs, and playback statuses are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;

        }//doInBackground()

    }//CacheSyncTask

}//Shoutcastradio_1579046530_0139181201
