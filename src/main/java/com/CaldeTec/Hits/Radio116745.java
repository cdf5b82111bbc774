/*
 * Radio screen that lists a playlist, drives playback through the bound AudioService and keeps its
 * controls in step with that service. Fixed playlists are built from resource arrays; expandable
 * ones are loaded or expanded by Radio116745_PlaylistManager, whose local broadcasts hand the
 * result back to be synced into the service and shown. onStart binds the service and registers
 * three receivers; onStop saves the playlist, unbinds and unregisters them. Per-track context menu
 * actions lead to SetRingtoneService after permission steps, to AudioCacheService for downloads,
 * or to a track info dialog fed by background tasks.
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
 * Acts as the click listener for the control buttons and as both the track-click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView, so every user action on the list or
 * the controls arrives at a method of this activity.
 */
public class Radio116745 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * A value of -1 means the theme has not been looked up yet; onCreate fills it from
     * StationNameHelper.getStationId, and the share actions pass it to getStationName for the
     * fallback text.
     */
    int themeId = -1;

    // the activity code for startActivityForResult()
    private static final int REQUEST_CHECK_WRITE_SETTINGS = 50;

    /**
     * Holds the sound code (1 ringtone, 2 notification, 3 alarm) while a WRITE_SETTINGS or storage
     * permission round trip is under way; -1 means nothing is pending, and both pending fields are
     * set and reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1; // index of the track dealt with under the pending request

    private static boolean enabled = true;

    // the player type loaded from the podcast preferences
    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Both colors start from the same fixed default; applyControlColors replaces controlColor from
     * the toolbar theme or the swatch, then sets controlAccentColor from it.
     */
    private int controlColor = -536870913;
    private int controlAccentColor = -536870913;
    private int toolbarColor; // color of the layout that contains the control buttons
    /**
     * onStart binds only when both flags are false and onStop unbinds when either is true, so
     * serviceStarted stops a second bind being requested before onServiceConnected has set
     * serviceBound.
     */
    private boolean serviceBound = false; // true when the playback service is bound
    private boolean serviceStarted = false; // true when binding to the playback service has been requested
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and are checked
     * again in onContextItemSelected before acting; with the values here only the share entry
     * appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareVisible = true;

    /**
     * Each blinker tick shows the time view when this is true and hides it when false, then flips
     * it, so the position text blinks while playback is paused.
     */
    private boolean blinkState = false; // the state of the blinking timer
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; task
     * callbacks use it to dismiss dialogs and show toasts on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Dropped when the cache service disconnects so no callback outlives the connection.
     */
    private CacheCallback cacheCallback;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private LocalBroadcaster broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync stops touching the cache once the screen
     * is hidden.
     */
    private CacheSyncTask cacheTask; // syncs the playlist UI with the cache state

    private SeekBar seekBar; // the seek bar, if the layout has one
    private TextView trackTitleView; // the title of the track that is playing is shown here
    private TextView timeCurrentView; // show the track position here

    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // cache service variables
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called when the service is bound
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCacheFile("Radio116745_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * When non-null, downloads, deletes and cancels go straight to the service; when null,
     * onContextItemSelected sends the same requests as service intents instead, and CacheSyncTask
     * returns without doing anything.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Started when playback pauses and stopped, with the time view made visible again, on
     * Preparing, Playing and Stopped broadcasts and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Until setTimeText has found the time view, a tick does nothing and the blink state
            // stays as it is.
            if ( timeCurrentView != null ) {
                timeCurrentView.setVisibility( ( blinkState ) ? View.VISIBLE : View.INVISIBLE );
                blinkState = !blinkState; // toggle the blink timer state
            }
        }
    });

    /**
     * Runs off the UI thread to bring each playlist item's cache record in line with the files on
     * disk and, when the service is bound, with what the service is playing. doInBackground
     * returns a Boolean telling whether any record was changed, and onPostExecute redraws the list
     * only then. The owner field must be set before execute, because every read goes through it.
     */
    final class CacheSyncTask extends AsyncTask<Void,Object,Object> {
        Radio116745 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Void... params) {
            // synchronize the CacheStatus of each file in the playlist with the
            // cache file
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to compare, so the task
            // reports no change.
            if ( ( owner.playlist == null ) || ( owner.audioCacheService == null ) ) {
                return changed;
            }
            // Read once per run, so a preference change takes effect on the next sync rather than
            // part way through the list.
            final boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
            // if the AudioService is bound
            if ( owner.audioService != null ) {
                // has the service playlist been set?
                boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // get the current AudioItem if any
                AudioItem item2 = ( samePlaylist ) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();
                // The loop checks isCancelled on each pass, so cancelling the task in onStop ends
                // it at the next item.
                for ( int index = 0; index < count && !this.isCancelled(); index++ ) {
                    AudioItem item = owner.playlist.getItem(index);
                    if ( item != null ) {
                        String key = item.uri;
                        boolean currentTrack = item.isSameAs(item2);
                        // Only items that already have a cache record are reconciled; items
                        // without one are left alone, though the current track still gets its play
                        // state below.
                        if ( owner.audioCacheService.hasItem(key) ) {
                            // retrieve the cache item for the url
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                            // sync the cache item keep state with the cache file
                            if ( cacheItem.pinned ) {
                                // A pinned item keeps its flag only while caching is enabled and
                                // its file exists; otherwise the flag is cleared and the list is
                                // marked for redraw.
                                if ( !( cacheEnabled && owner.fileExists(cacheItem.fileName) ) ) {
                                    owner.audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            // has it been downloaded?
                            } else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
                                // A downloaded item whose file is present, with caching on, gets
                                // its flag set; a missing file, or caching turned off, sends its
                                // status back to NONE. Either way the list is redrawn.
                                if ( cacheEnabled && owner.fileExists(cacheItem.fileName) ) {
                                    owner.audioCacheService.setItemFlag(key, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            // re-read the status as it may have changed
                            CacheItem.Status status = cacheItem.status;
                            // do we have queued files and auto-download is enabled?
                            if ( autoDownloadEnabled && status == CacheItem.Status.QUEUED ) {
                                // download the file if it is a downloadable url and not a live stream
                                if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    // Queued items are only downloaded when auto-download is on
                                    // and the item is downloadable and not a live stream; this
                                    // step does not mark the list as changed.
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            // has the cached status become out of sync?
                            } else if ( status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING ) {
                                // play status should only be current on the current item
                                if ( !samePlaylist || !currentTrack ) {
                                    // A PLAYING or STREAMING status left on any item other than
                                    // the service's current track of this playlist is turned into
                                    // STOPPED.
                                    owner.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // For the service's current track the status mirrors the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused. When the
                        // service is neither, the record is left as it is.
                        if ( samePlaylist && currentTrack ) {
                            // set the CacheStatus according to whether the audio service is
                            // playing or paused
                            if ( owner.audioService.isPlaying() ) {
                                if ( owner.audioService.isStreaming() ) {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if ( owner.audioService.isPaused() ) {
                                owner.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // the AudioService hasn't been bound yet so we can't access that yet
                int count = owner.playlist.size();
                // Without the playback service only the pin and downloaded checks run; queued
                // downloads and play states wait for a later sync with the service bound.
                for ( int index = 0; index < count && !this.isCancelled(); index++ ) {
                    AudioItem item = owner.playlist.getItem(index);
                    if ( item != null ) {
                        String key = item.uri;
                        if ( owner.audioCacheService.hasItem(key) ) {
                            // retrieve the cache item for the url
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                            // sync the cache item keep state with the cache file
                            if ( cacheItem.pinned ) {
                                if ( !( cacheEnabled && owner.fileExists(cacheItem.fileName) ) ) {
                                    owner.audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            // has it been downloaded?
                            } else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
                                if ( cacheEnabled && owner.fileExists(cacheItem.fileName) ) {
                                    owner.audioCacheService.setItemFlag(key, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as an Object, so onPostExecute unboxes it with a Boolean cast.
            return changed;
        }

        @Override
        protected void onPostExecute(Object data) {
            // notify that the underlying data has changed and let the UI update here
            boolean changed = (Boolean) data;
            // A cancelled task or an unchanged cache leaves the list alone; otherwise every row is
            // rebound so the cache indicators redraw.
            if ( !this.isCancelled() && changed == true && owner.recyclerView != null ) {
                // notify the playlist view
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Set in onCreate from R.id.recycler and used without a null check by several handlers, so the
     * layout must contain that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reads the service position, shows it on the seek bar and as formatted time, and re-posts
     * itself one second later only while the service is playing, so the chain stops by itself on
     * pause or stop. A position of -1 means none is known and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int seekPosition = audioService.getPosition();
                    if ( seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(this, 1000); // 1 second delay
                    }

                } else {
                    // Without a seek bar the runnable re-posts on the time view, which setTimeText
                    // has just tried to look up.
                    int seekPosition = audioService.getPosition();
                    if ( seekPosition != -1 ) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        timeCurrentView.postDelayed(this, 1000); // 1 second delay
                    }
                }
            }
        }
    };

    // called when an audio item context menu is requested
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses its group id for the action and the track index as its item id, which
        // onContextItemSelected reads back. An index outside the playlist, or no playlist, leaves
        // the menu empty.
        if ( playlist == null || !playlist.isValidIndex(trackIndex) ) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if ( item != null ) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; a missing item gets a generic
            // header and the other entries still follow.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone needs a phone; a device that reports no phone type gets no ringtone entry.
        if ( ringtoneAllowed && hasPhoneService() ) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if ( notificationAllowed ) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if ( alarmAllowed ) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if ( shareAllowed ) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The name stored in a cache record is resolved to a full path by the cache service before the
     * existence check; no cache service, a null name or an empty name all count as absent.
     */
    private boolean fileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // called when a track is selected
    @Override
    public void onTrackClick(int index) {
        // Only negative indices are rejected here; an index past the end yields no adapter item in
        // playTrack, which then only updates the playlist index.
        if ( index < 0 ) {
            return; // out of range
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lowercases the fixed class label and adds a suffix, so "Radio" gives "radio_event".
     */
    private static String getEventName() {
        String className = "Radio";
        return className.toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if ( view == null ) {
            return;
        }
        // The controls are matched by view id, so any view with one of these ids routes here once
        // it is given this listener.
        int id = view.getId();

        if ( id == R.id.play ) {
            // Play hands the activity's playlist to the service first, so the play intent starts
            // from this playlist at its current index, or index 0 when there is no playlist.
            if ( audioService != null ) {
                // set the current playlist
                audioService.setPlaylist(playlist);
                // set the player type
                audioService.playerType = 3;
                // start the service so it can start playing
                int track = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                serviceIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX",track);
                serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE",3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            // send a pause intent to the service
            if ( audioService != null ) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                startService(serviceIntent);
            }
        } else if ( id == R.id.stop ) {
            // send a stop intent to the service
            if ( audioService != null ) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                startService(serviceIntent);
            }
        } else if ( id == R.id.prev ) {
            // send a prev intent to the service
            if ( isPlaybackActive() ) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
                startService(serviceIntent);
            } else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
            }
        } else if ( id == R.id.next ) {
            // send a next intent to the service
            if ( isPlaybackActive() ) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
                startService(serviceIntent);
            } else {
                if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Any mode other than SEQUENTIAL counts as on, so a tap from that mode always returns
            // to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            // only toggle between sequential and shuffle
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
        } else if ( id == R.id.indicator_repeat ) {
            // cycle through the repeat modes
            Playlist.RepeatMode repeatMode = ( playlist != null && playlist.repeatMode != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch ( repeatMode ) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

    // called when an item in a context menu is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For track menus the item id is the track index set in onCreateTrackContextMenu and the
        // group id selects the action.
        int index = item.getItemId();
        // items that aren't on lists have an itemId of -1
        if ( index == -1 ) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch ( groupId ) {
            case 6: // track info
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null ) {
                        // Storing the item before showDialog matters: onPrepareDialog for dialog 3
                        // reads pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if ( ringtoneAllowed ) {
                    // on 23+, we need to explicitly permit WRITE_SETTINGS
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if ( notificationAllowed ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if ( alarmAllowed ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4: // share
                if ( shareAllowed ) {
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null ) {
                            String text = buildListeningText(audioItem);
                            // buildListeningText returns an empty string when the item has neither
                            // a title nor a url, so the message falls back to the station name.
                            if ( text.length() == 0 ) {
                                // couldn't get the title, so build a message with just the name
                                String appName = StationNameHelper.getStationName(this,themeId);
                                text = getString(R.string.listening_to,appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,text);
                        } else {
                            Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    if ( intent != null ) {
                        startActivity(intent);
                    }
                }
                break;
            case 12: // download
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be saved, in both
                    // download cases.
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // if the cacheService is bound, we can use it, otherwise
                        // we access it via the service intent
                        if ( audioCacheService == null ) {
                            // With no bound cache service, the download request goes through a
                            // service intent, with autoplay off.
                            intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                            intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 11: // download and play when done
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // an intent made for an earlier download is not matched and reused, extras
                        // and all, for this one.
                        int id = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // create an intent to play the cached file
                        intent = new Intent("com.CaldeTec.Hits.audio.action.PLAY",null,this,AudioService.class);
                        intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX",index);
                        intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
                        if ( currentPlaylist != null ) {
                            intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID",currentPlaylist.id);
                        }
                        intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",Radio116745_PlaylistManager.getActionPrefix());
                        if ( title != null && !title.isEmpty() ) {
                            intent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
                        }
                        // create an intent to load the playlist
                        Intent managerIntent = Radio116745_PlaylistManager.createLoadIntent(this,"Radio116745_playlist.json");
                        // A nested PendingIntent lets the service reload this screen's saved
                        // playlist JSON through the playlist manager before playing.
                        intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,IdGenerator.next(), managerIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,id, intent, 0);
                        // A null PendingIntent aborts the request with an error toast and no
                        // download is started.
                        if ( autoPlayIntent != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download(audioItem.uri,false,true,autoPlayIntent);
                            } else {
                                intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
                                intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 19: // delete the cached file
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null ) {
                        // Delete works with or without a bound cache service; unbound, it goes out
                        // as a DELETE service intent.
                        if ( audioCacheService == null ) {
                            intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                            intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Both groups play the track, exactly as a row tap does.
            case 14:
            case 15: // play the track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 13: // cancel the download
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 17: // stop
                if ( audioService != null && playlist != null ) {
                    // Stop, and pause below, act only when the service holds this playlist and the
                    // chosen row is its current track; auto-resume is turned off first.
                    boolean canModify = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if ( canModify ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 16: // pause
                if ( audioService != null && playlist != null ) {
                    boolean canModify = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if ( canModify ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the service's current track, playback is reset and the stored position cleared;
            // for any other track only the cache's stored position is set to 0, which needs the
            // cache service. The list redraws only when one of these happened.
            case 18: { // reset the play position
                boolean canModify = false;
                boolean updateList = false;
                if ( audioService != null && playlist != null ) {
                    canModify = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if ( canModify ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        updateList = true;
                        if ( audioCacheService != null ) {
                            audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                        }
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                        updateList = true;
                    }
                    if ( updateList ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Unknown groups fall to the superclass; every handled group returns true even when
            // its checks led to no action.
            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls, list, theme and saved state before deciding how to obtain the
        // playlist, so the playlist view has its RecyclerView and layout manager ready when
        // refreshPlaylistView runs.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcaster.getInstance(this);
        setToolbarTitle(R.string.Radio116745_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            // The music_controls stub is filled with the radio control layout; when inflation
            // gives nothing the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if ( stub.inflate() == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already held, and any the layout lacks are skipped.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the theme
        if ( themeId == -1 ) {
            themeId = StationNameHelper.getStationId(this);
        }

        // restore state from the bundle if any
        boolean showingTrackInfo = false;

        // Keys here match those written in onSaveInstanceState. The local showingTrackInfo also
        // turns true when a fetch was under way, which changes the playlist load below.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingItem != null ) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 means the launching intent asked for no specific track, or a recreation.
            autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification",false);
        }
        // Autoplay on first screen is only for a fresh launch that did not come from the
        // notification.
        autoPlayOnStart = ( savedInstanceState == null && !fromNotification ) ? true : false;

        // If the manager is not already loading, an expandable playlist is loaded from its JSON
        // file and any other one is built right away from resource arrays.
        if ( !Radio116745_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this,R.array.Radio116745_track_types,R.array.Radio116745_track_files);
            if ( playlistExpandable ) {
                // the playlist is expandable, so see if can be restored from a JSON file
                needRefresh = true;
                // Normally the saved file is reused if it is under one day old: 1000*60*60*24 is
                // 86,400,000 ms. While track info is shown or being fetched, the load uses a
                // maximum age of 0 instead.
                if ( !this.showingTrackInfo && !showingTrackInfo ) {
                    // if the file is older than a day, load it again
                    loadPlaylist(1000*60*60*24);
                } else {
                    loadPlaylist(0);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio116745/radio_playlist_27";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,R.array.Radio116745_track_files,R.array.Radio116745_track_titles,R.array.Radio116745_track_descriptions,R.array.Radio116745_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity class name, the same id expandPlaylist gives the playlist
                // it builds.
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // playlist is loading in background
            if ( savedInstanceState == null ) {
                // determine if the playlist can be expanded
                playlistExpandable = Playlist.isExpandable(this,R.array.Radio116745_track_types,R.array.Radio116745_track_files);
                needRefresh = playlistExpandable;
            }
            if ( Radio116745_PlaylistManager.isExpanding(this) ) {
                // start the refresh animation
                startRefreshAnimation();
            }
        }

        // set the volume control keys to adjust the audio stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // capture the orientation of the device
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyControlColors to derive the color from the toolbar theme.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog shown while track info is fetched; dialog 2 shows the
        // result. Both are created once and reused by showDialog until removeDialog drops them.
        Dialog dialog;
        switch ( id ) {
            case 3: {
                // the progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface aDialog) {
                        // Cancelling the progress dialog cancels the fetch task and clears the
                        // pending item, so a late result has no item to show.
                        if ( pendingTask != null ) {
                            // try to cancel the task
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // dismiss the dialog
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface adialog, int whichButton) {
                                        // Both the OK button and cancel clear the flag, so a
                                        // closed dialog is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface aDialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        // hide the share option if so configured
        if ( shareVisible ) {
            item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. An animation requested before
        // the menu existed, shown by refreshPending, starts here now that the item is available.
        if ( needRefresh ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( refreshPending ) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
        // cancel the pending task if there is one
        if ( pendingTask != null ) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // clear the pending item reference
        pendingItem = null;
        if ( blinker != null ) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; everything else, including the shuffle items, which leave
        // handled false, also goes to the superclass.
        boolean handled = false;
        final int id = item.getItemId();
        switch ( id ) {
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the manager is asked to rebuild the playlist, so
            // the refreshed list can scroll back to it.
            case R.id.refresh: {
                // save the current list position
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // if we are currently playing a stream, then try to get the title or name of the stream
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to,title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.hasUrl() ) {
                        if ( text.length() > 0 ) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if ( text.length() == 0 ) {
                    // couldn't get the title, so build a message with just the name
                    String appName = StationNameHelper.getStationName(this,themeId);
                    text = getString(R.string.listening_to,appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // save the list position
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( titleView != null ) {
                    // An empty or missing title shows the no-title string instead.
                    String s = ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(s);
                }
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise; the same three local variables are reused for every section.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView source = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if ( source != null ) {
                        source.setText(trackInfoArtist);
                        source.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if ( source != null ) {
                        source.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.album_heading);
                artistLineView = trackInfoView.findViewById(R.id.album_line);
                source = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if ( source != null ) {
                        source.setText(trackInfoAlbum);
                        source.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if ( source != null ) {
                        source.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.year_heading);
                artistLineView = trackInfoView.findViewById(R.id.year_line);
                source = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if ( source != null ) {
                        source.setText(trackInfoYear);
                        source.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if ( source != null ) {
                        source.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                source = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if ( source != null ) {
                        source.setText(trackInfoShoutcast);
                        source.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if ( source != null ) {
                        source.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.description_heading);
                artistLineView = trackInfoView.findViewById(R.id.description_line);
                source = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if ( source != null ) {
                        source.setText(trackInfoDescription);
                        source.setVisibility(View.VISIBLE);
                        // scroll to the last position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if ( source != null ) {
                        source.setVisibility(View.GONE);
                    }
                }
            }
        } else if ( id == 3 ) {
            final AudioItem audioItem = pendingItem;
            if ( audioItem != null ) {
                // Live streams fetch the stream's HTML status page, unless the uri equals
                // lastHtml, in which case the dialog opens with empty stream info and no fetch is
                // run.
                if ( audioItem.type.isLiveStream() ) {
                    // don't fetch again if this is a duplicate
                    if ( this.isNewHtml(audioItem.uri) ) {
                        // get the HTML description of the live stream
                        pendingItem = audioItem;
                        DownloadCallbackImpl callback = new DownloadCallbackImpl(this,audioItem);
                        DownloadController task = new DownloadController(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem,StreamInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this,audioItem);
                    // check if this is an asset
                    if ( audioItem.isAsset() ) {
                        // retrieve the asset file descriptor
                        AssetDescriptorTask task = new AssetDescriptorTask(callback);
                        pendingTask = task;
                        try {
                            String assetUri = audioItem.uri;
                            // Playlist items hold asset names relative to the playlist folder, so
                            // the folder is prefixed when one is set.
                            String audioFolder = ( playlist != null ) ? playlist.folder : null;
                            // The audio folder is a prefix: folder "audio" and url "a.mp3" give
                            // the asset path "audio/a.mp3".
                            if ( audioFolder != null && !"".equals(audioFolder) ) {
                                // prefix the audio folder to the asset path
                                assetUri = audioFolder + "/" + assetUri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            // A missing asset makes openFd throw; the pending fetch is cleared and
                            // the dialog removal is posted, so it happens after the current
                            // showDialog call returns.
                            e.printStackTrace();
                            // clear the reference to the task
                            pendingTask = null;
                            pendingItem = null;
                            if ( handler != null ) {
                                handler.post( new Runnable() {

                                    @Override
                                    public void run() {
                                        // remove the progress dialog
                                        removeDialog(3);
                                        Toast.makeText(Radio116745.this,R.string.error_unable_to_download_audio,Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoLoader task = new TrackInfoLoader(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {

                // No pending item, for instance after it was cleared, closes the progress dialog
                // and tells the user no file was chosen.
                if ( handler != null ) {
                    handler.post( new Runnable() {

                        @Override
                        public void run() {
                            // remove the progress dialog
                            removeDialog(3);
                            Toast.makeText(Radio116745.this,R.string.error_no_file_selected,Toast.LENGTH_LONG).show();
                        }
                    });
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
                                           String permissions[], int[] grantResults) {
        // The request codes are the sound codes passed to requestPermissions in
        // setRingtoneWithPermission, so each case maps back to its RingtoneManager type and uses
        // the stored track index.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, we can set the ringtone
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, we can set the notification sound
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, we can set the alarm sound
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared for every code, including those passed to the superclass
        // and denied ones.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdLoader.reset();
            // check if the playlist needs to be expanded or reloaded
            PlaylistStatus status = Radio116745_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                // if the file is older than a day, load it again
                loadPlaylist(1000*60*60*24);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save UI state in case the service is killed
        if ( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo",pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        // because the refresh action item doesn't exist until after the
        // onCreateOptionsMenu call, we save whether it should animate
        outState.putBoolean("StartProgressWhenActionReady",refreshPending);
        outState.putBoolean("NeedRefreshAction",needRefresh);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    public void onStart() {
        // The player type preference is re-read on each start, so a change made elsewhere takes
        // effect on return.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // audioService stays null until onServiceConnected runs.
        if ( !serviceBound && !serviceStarted ) {
            // bind the playback service using the START action
            serviceStarted = true;
            Intent serviceIntent = new Intent("com.CaldeTec.Hits.audio.action.START",null,this,AudioService.class);
            serviceIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent,playbackConnection,BIND_AUTO_CREATE);
        }

        // configure the playback receiver
        if ( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create a new receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver  != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // configure the SetRingtoneService receiver
        if ( setRingtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create a new receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver  != null ) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // configure the PlaylistManager receiver
        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create a new receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver  != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Does nothing until the service is connected and playing this playlist;
        // onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Saving on stop, unless the manager is already saving, keeps the JSON copy current for
        // the next load.
        super.onStop();
        // the playlist is saved when the activity is stopped
        if ( playlistExpandable && !Radio116745_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }
        // The cache sync, service binding and receivers are all released here and set up again by
        // onStart.
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind from the playback service
        if ( serviceBound || serviceStarted ) {
            unbindService(playbackConnection);
            serviceBound = false;
            this.serviceStarted = false;
        }
        // unregister all the receivers
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // prevent any cached references from getting in the way
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the fixed style name "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio116745_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // called when a track is played
    private void playTrack(int index) {
        // update the playlist
        if ( this.playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        // get the AudioItem
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must already be on the RecyclerView; the item comes from it, not from the
        // playlist.
        AudioItem item = ( adapter != null ? (AudioItem) adapter.getItem(index) : null );
        if ( item != null && audioService != null ) {
            // set the current playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            // send a play intent using the audio service
            Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX",index);
            startService(intent);
            // clear the title view to force it to be refreshed
            trackTitleView = null;
            // If the service was not yet bound, it is bound with the same play intent and the
            // screen is updated from onServiceConnected instead.
            if ( !serviceBound ) {
                serviceStarted = true;
                bindService(intent,playbackConnection,BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState can keep it and
        // onCreate can show it again.
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // if it isn't already set, try to set it
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText(text);
        }
    }

    private void showToast(String text) {
        // Null and empty texts are ignored. One Toast is reused, so a new message replaces the
        // text of the previous one instead of queuing behind it.
        if ( text != null && text.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Details are added in brackets when present. For example, title "Song" with artist "A" and
     * year "1999" gives "Song (A, 1999)". Album only gives "Song (B)", and year only gives "Song
     * (1999)". The url follows after a space. With no title the url alone is used. With neither,
     * an empty string is returned.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // At least one detail is present inside this block, so the brackets always hold
                // text.
                if ( hasArtist || hasAlbum || hasYear ) {
                    // append the details in brackets
                    String details = title + " (";
                    if ( hasArtist ) {
                        details = details + artist;
                        if ( hasAlbum ) {
                            details = details + ", " + album;
                        }
                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if ( !hasAlbum ) {
                        if ( hasYear ) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
            } else if ( item.uri != null && item.uri.length() > 0 ) {
                text = item.uri;
            }
        }
        // Empty input stays empty so callers can fall back to the station name; anything else is
        // wrapped in the listening_to string.
        return ( text.length() > 0 ) ? getString(R.string.listening_to, text) : "";
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to the activity playlist and to the service's playlist, which may be the
        // same object, and is saved under PLAYLIST_MODE, the key getShuffleMode reads first.
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is in place before the toast
                // shows.
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, the activity playlist directly, and the
        // mode is saved under REPEAT_MODE.
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Shared with the service: onServiceConnected may swap in the service's own playlist object,
     * and the manager receiver replaces it with each loaded or expanded playlist.
     */
    private Playlist playlist; // the current playlist
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The item whose info is being fetched; set before showDialog(3), cleared when the fetch ends
     * or is cancelled, and kept across recreation in the saved state.
     */
    AudioItem pendingItem;

    TrackInfoTask pendingTask; // holds the pending track info task so that it can be cancelled

    private int lastRotation = -1;

    int trackInfoScrollY;
    private View trackInfoView; // the track info dialog view

    // these hold the info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean showingTrackInfo;
    /**
     * Volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastHtml;

    // used to control whether the refresh action button should start animating when it is created
    private boolean needRefresh;
    /**
     * True when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it then.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // no longer fetching it
        pendingTask = null;
        pendingItem = null;

        if ( handler != null ) {
            handler.post( new Runnable() {

                @Override
                public void run() {
                    // remove the progress dialog
                    removeDialog(3);
                    String text;
                    String nl = System.getProperty("line.separator");
                    // The comparison is by reference against the shared empty value; with real
                    // stream info, a stream title T makes the dialog title the item title, two
                    // line separators, then T.
                    if ( info != null && info != StreamInfo.empty() ) {
                        // append the server name to the title if there is one
                        trackInfoTitle = ( info.getTitle().length() > 0 ) ? item.title + nl + nl + info.getTitle() : item.title;
                        // A status of 0 counts as offline and any other value as online.
                        boolean online = info.status != 0;
                        // build shoutcast info
                        text = getString(( online ) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners,info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }

                    trackInfoShoutcast = text;
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void trackScrollReset() {
        this.trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri that differs from lastHtml; null gives false.
        return ( html != null && !html.equals(lastHtml) );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by whichButton; dismissing with
        // back goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode,int value) {
        // launch an intent to grant write settings
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = value;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch ( whichButton ) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the system screen opens on its
                        // own setting.
                        intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                        startActivityForResult(intent,REQUEST_CHECK_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };

        showConfirmDialog(Radio116745.this.getString(R.string.write_settings_permission_request),listener,cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check whether writing settings was granted
        if ( requestCode == REQUEST_CHECK_WRITE_SETTINGS ) {
            if ( canWriteSettings() ) {
                if ( pendingRequestCode != -1 && pendingRequestValue != -1 ) {
                    setRingtoneWithPermission(pendingRequestCode,pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install, so no runtime check is made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having a phone; only a reported phone type of NONE, as
        // on a device without telephony, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneWithPermission(int code, int position) {
        // store the action and value
        this.pendingRequestCode = code;
        this.pendingRequestValue = position;
        // check that we have the storage write permission
        if ( ContextPermissions.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {

            // When the system says a rationale should be shown, the user sees an explanation first
            // and the permission is requested only after pressing OK.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // explain why we need the permission before requesting it
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch ( whichButton ) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio116745.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener,cancelListener);

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // can set the sound immediately
            switch ( code ) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its label for messages; any other value throws
        // IllegalArgumentException.
        int resId;
        switch ( type ) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setAsSound(int index, int code) {
        // set the item at the index as a system sound using the SetRingtoneService
        // check that external storage is mounted. If not notify the user
        if ( isStorageMounted() ) {
            AudioItem audioItem = null;
            if ( playlist != null ) {
                if ( playlist.isValidIndex(index) ) {
                    audioItem = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                return;
            }

            if ( audioItem != null ) {
                if ( audioItem.type.isLiveStream() ) {
                    // we can't set a live stream as a ringtone
                    Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(code)), Toast.LENGTH_LONG).show();
                    return;
                }
                // a ringtone needs a phone service
                if ( !hasPhoneService() && code == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    return;
                }

                // create an intent to start the SetRingtoneService service
                Intent intent = new Intent(this,SetRingtoneService.class);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", audioItem);
                // add the audio folder as well as an extra value
                String audioFolder = playlist.folder;
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", code);
                startService(intent);
            } else {
                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(code)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // The playlist to expand is built with the same name, modes and id as the one onCreate
        // builds, and passed to the manager through its static setter, not in the intent.
        Intent expandIntent = new Intent("com.CaldeTec.Hits.Radio116745.PlaylistManager.action.EXPAND",null,getApplicationContext(),Radio116745_PlaylistManager.class);
        // first build the playlist we want expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio116745/radio_playlist_27";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // hand it to the playlist manager so it can use it directly
        Radio116745_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio116745_track_files);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio116745_track_titles);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio116745_track_descriptions);
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio116745_track_types);
        // also provide the filename of the saved playlist
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio116745_playlist.json");
        // tell the service to save the playlist after it has been expanded
        expandIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
        // saved position.
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_radio116745));
        } else {
            // update the existing adapter's playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore the last saved list position
        restoreListPosition();

        // Autoplay runs here only once the service is bound; otherwise the flags are left for
        // onServiceConnected. A requested track wins over start-of-screen play, and either plays
        // only when the service is stopped or paused on another playlist.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                        ( audioService.isPaused() && ( !samePlaylist ) ) ) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is used up after one try, whether or not it played.
                autoPlayTrack = -1;
            } else {
                if ( !autoPlayOnStart ) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                        ( audioService.isPaused() && ( !samePlaylist ) ) ) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    // copies the service's current track and state into a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Passes the new playlist to the service while keeping the service's place in it. When the
        // service plays something unrelated, neither equal to the activity playlist nor the same
        // playlist as the new one, it returns without handing over anything.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                if ( !servicePlaylist.isEqualTo(playlist) ) {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in the new playlist, first as an item
                    // and then by uri, and -1 leaves the new playlist's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new playlist reports the same playing or
                // paused state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;


    private SharedPreferences getAppPreferences() {
        // One named preferences file shared by the shuffle and repeat settings, unlike the list
        // position, which uses this activity's own getPreferences file.
        return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A saved mode wins; valueOf throws if the stored name is not a ShuffleMode constant.
        // Without one, the playlist's mode is used, then the service's, then SEQUENTIAL.
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = ( savedMode != null ) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if ( shuffleMode == null ) {
            // if the playlist is defined, then use its setting, otherwise use the service setting and finally use the sequential setting
            shuffleMode = ( playlist != null ) ? playlist.shuffleMode : ( audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // restore the last position in the list if the preference is defined
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            // With nothing saved the list scrolls to position 0.
            int listPosition = prefs.getInt("listIndex",0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if ( layoutManager != null ) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listPosition == -1 ) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", listPosition);
                    if ( playlist != null ) {
                        // The playlist's player state must be non-null here, since its name is
                        // saved with the current track index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // With no menu item yet the request is recorded as pending and started in
        // onCreateOptionsMenu; the flag is also saved across recreation.
        boolean pending;
        if ( refreshItem != null ) {
            ActionViewAnimator.start(refreshItem);
            pending = false;
        } else {
            // start it when the menu item has been created
            pending = true;
        }
        refreshPending = pending;
    }

    private void stopRefreshAnimation() {
        // Clears the pending flag even when there is no item to stop.
        if ( refreshItem != null ) {
            ActionViewAnimator.stop(refreshItem);
        }
        refreshPending = false;
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setter before the SAVE intent starts
        // it.
        Intent saveIntent = new Intent("com.CaldeTec.Hits.Radio116745.PlaylistManager.action.SAVE",null,this,Radio116745_PlaylistManager.class);
        saveIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio116745_playlist.json");
        Radio116745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isPlaybackActive() {
        // return true if the audioService's playlist is the same as the activity's playlist
        return ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) );
    }

    private void loadPlaylist(final long timeDiff) {
        // load the JSON file into a playlist. This should only used if the playlist is expandable
        Intent loadIntent = new Intent("com.CaldeTec.Hits.Radio116745.PlaylistManager.action.LOAD",null,this,Radio116745_PlaylistManager.class);

        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio116745_playlist.json");
        loadIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", timeDiff);
        startService(loadIntent);

    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updateNowPlaying() {
        // Acts only while the service is playing this playlist.
        if ( audioService != null && isPlaybackActive() ) {
            if ( audioService.hasTrack() ) {
                // The title is written only when the view is not yet held, which happens on the
                // first call after onStart or after playTrack.
                if ( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String text = ( seekPosition != -1 ) ? TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(text);
                if ( audioService.isPlaying() && timeCurrentView != null ) {
                    // post timer job only if the audioService is playing
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000); // 1 second delay
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    // called when an event changes the status of the audio playback
    private void setPlayPauseVisible(boolean playing) {
        // do we want to show the Pause button?
        boolean showPause = playing && isPlaybackActive();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // On connection it refreshes the display, restarts the blinker if this playlist is paused,
        // and then either adopts the service's playlist when it is the same one or loads the
        // activity's playlist into an empty service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called when the service is bound
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if ( audioService != null && isPlaybackActive() && audioService.getState() == AudioService.State.Paused ) {
                if ( blinker != null ) {
                    blinker.start();
                }
            }
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is a different playlist is left alone and the
                // activity keeps its own.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.isSamePlaylist(servicePlaylist) ) {
                        // if the playlist matches the UI playlist, use the service playlist in the activity
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service playlist is empty, so load the UI playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit track request takes precedence over start-of-screen autoplay. Both
                // are used up after one try, and play only if the service is stopped, or paused on
                // another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || ( audioService.isPaused() && ( !samePlaylist ) );
                if ( autoPlayTrack >= 0 ) {
                    if ( canPlay ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if ( autoPlayOnStart ) {
                    if ( canPlay ) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    // the receiver which receives messages from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getAction();
            if ( !"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(key) ) {
                "com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(key);
            }
        }

    }

    // the receiver which receives messages from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getAction();
            if ( "com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(key) ) {
                boolean updateService = true;
                // With && binding tighter than ||, the service is updated only when it exists and
                // either has no playlist or holds the same playlist the activity had before this
                // one replaces it.
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio116745_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    // Loaded playlists always start with repeat off and the saved or inherited
                    // shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The adopted playlist is saved straight away, so the JSON file holds its
                    // current modes.
                    savePlaylist();
                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused service on this playlist gets the blinker back, as in
                    // onServiceConnected.
                    if ( audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.State.Paused ) {
                        if ( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            } else if ( "com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(key) ) {
                // if the playlist was not loaded, expand it from the defined track and title names
                expandPlaylist();
            } else if ( "com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(key) ) {
                boolean updateService = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio116745_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ( !"com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(key)
                    && "com.CaldeTec.Hits.Radio116745.PlaylistManager.broadcast.ERROR".equals(key) ) {
                String statusName = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status ) {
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyControlColors(int color) {
        // With -1 the color comes from the toolbar theme's contrast color, and without a theme the
        // current controlColor stays. The accent is then derived from it, and the color goes on
        // the play, pause and stop icons and the title and time text.
        if ( color == -1 ) {
            // derive the control color from the toolbar theme
            int themeRes = DisplayUtils.getThemeResId(this,R.attr.toolbar_theme);
            if ( themeRes != 0 ) {
                this.controlColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeRes));
            }
        } else {
            // save the control color
            this.controlColor = color;
        }
        // by default, set the controlAccentColor to the controlColor
        controlAccentColor = controlColor;
        int themeRes = DisplayUtils.getThemeResId(this,R.attr.toolbar_theme);
        if ( themeRes != 0 ) {
            controlAccentColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeRes),this.controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if ( imageView != null ) {
            // SRC_IN keeps each icon's shape and replaces its color with controlColor.
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if ( imageView != null ) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if ( imageView != null ) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        if ( color != -1 ) {
            // set the color of the music_controls layout to color
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( controlsLayout != null ) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(controlColor);
    }

    // Audio services broadcast receiver. This receives info about the playback process
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            if ( !isPlaybackActive() ) {
                // this isn't for us so return
                return;
            }
            if ( "com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action) ) {
                String key = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
                int audioType = intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name an AudioService.State constant. Otherwise
                // valueOf throws.
                AudioService.State state = AudioService.State.valueOf(key);
                switch ( state ) {
                    case Preparing:
                        // set the current status text, then clear the current position and show the pause button
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // reset the SeekBar
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayPauseVisible(false);
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no-track text.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // update the screen, then show the pause button
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // show the play button and switch the blink timer
                        setPlayPauseVisible(false);
                        if ( blinker != null ) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // update the current ui state in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ( "com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String key = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While the service is stopped and the
                // title shows something else, the incoming text is replaced by an empty one, which
                // clears the title instead.
                if ( key == null || key.length() == 0 ) {
                    key = getString(R.string.no_track);
                } else {
                    // prevent the incoming text from resetting the status text
                    if ( audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) ) {
                        key = "";
                    }
                }
                setTrackTitle(key);
            } else if ( !"com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)
                    && "com.CaldeTec.Hits.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // the receiver for messages from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

}
