/*
 * Drives a radio station screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService. Playback state comes back from the service as
 * local broadcasts. AudioServiceReceiver turns them into the track title, time text, seek bar and
 * play/pause buttons. PlaylistManagerReceiver swaps in playlists that Radio241957_PlaylistManager
 * loads or expands. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them. The playlist and audioService fields are therefore shared state
 * that connection and broadcast callbacks read and replace. Context menu entries lead to ringtone
 * setting, sharing, cache downloads and a track info dialog, each behind permission or flag
 * checks.
 */
package com.CaldeTec.Hits;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Radio241957 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism; DIALOG_TRACK_INFO
	 * shows the info card and DIALOG_PROGRESS both shows a spinner and starts the fetch that fills
	 * that card.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * onPrepareDialog starts the track info fetch for this id, so showDialog(DIALOG_PROGRESS) is
	 * the only way a fetch begins.
	 */
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; it differs from the permission request
	 * codes 1 to 3 used by requestSetAudio, so onActivityResult and onRequestPermissionsResult
	 * never confuse the two flows.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/** Remote audio service that handles media playback. */
	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before
	 * onServiceConnected doesn't bind twice. onStop unbinds and resets both flags once a bind was
	 * requested, even if the connection was not made yet.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;

	/** SeekBar to display current playback position for local media files (may be null on some screens) */
	private SeekBar seekBar;
	/** Displays the current track title */
	private TextView trackTitleView;
	
	/** TextView to display current playback position for streamed audio files (may be null on some screens) */
	private TextView currentTimeView;
	/**
	 * -1 means not yet resolved; onCreate asks StationNameHelper once, and the value only feeds
	 * the station name used as fallback share text.
	 */
	int stationId = -1;

	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
	 * onStart must follow onCreate.
	 */
	private LocalBroadcaster broadcastManager;

	/**
	 * Each receiver field is null while unregistered; onStart creates and registers one only when
	 * its field is null, and onStop unregisters and nulls it, so registrations never stack up.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/** Ringtone request and track that wait for a permission */
	private int pendingRequestType = -1;
	/**
	 * -1 means nothing pending; the pair survives the rationale dialog, the runtime permission
	 * prompt and the settings round trip, and every result path resets both to -1.
	 */
	private int pendingTrackIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These three flags gate the ringtone, notification and alarm context menu entries and are
	 * rechecked when an entry is picked; they start false, so those entries stay hidden unless
	 * something sets them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Gates the per-track share entry in the context menu and its handler.
	 */
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is promoted to always-shown
	 * or removed.
	 */
	private boolean shareMenuVisible = true;

	// Scrollable playlist for multiple streams whether live or on-demand
	private Playlist playlist;
	private CacheCallback playlistLoader;
	
	// Audio cache service
	private AudioCacheService cacheService;
	/**
	 * Mirrors the cache service connection: true after onServiceConnected, false after
	 * onServiceDisconnected.
	 */
	private boolean cacheServiceBound;
	
	/**
	 * A single Toast is created lazily and reused by showToast, so each new message replaces the
	 * text of the previous one.
	 */
	private Toast toast = null;
	
	/**
	 * Colour used for the control icons and texts; applyThemeColor overwrites it from the body
	 * swatch or the toolbar theme's contrast colour.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor;
	
	/**
	 * Starts equal to themeColor in applyThemeColor and becomes the toolbar theme's tint of it
	 * when that theme exists.
	 */
	private int themeAccentColorValue = 0xdfffffff;
	
	/**
	 * Phase of the paused-time blink: each blinker tick shows the time text when true and hides it
	 * when false, then flips, so the text toggles once per tick.
	 */
	private boolean trackTitleBlinkOn = false;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configurationChanging;

    /**
     * Last text given to setTrackTitle; it is saved with the instance state and compared against
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    
	// Main action buttons in player controls
    private ImageButton playButton;
    /**
     * Control buttons are looked up lazily and may stay null when the inflated controls layout
     * lacks them, so every use checks for null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
	/**
	 * Created in onCreate; playTrack, the broadcast receivers and several menu handlers call
	 * recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used by saveScrollPosition and restoreScrollPosition to keep the list position across visits
	 * through activity preferences.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * True when the track resources must be expanded by the playlist manager; it selects the load
	 * path in onCreate, triggers saving in onStop and reloading in onRestart, and is kept in the
	 * instance state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set on a fresh launch not opened from the notification; it is consumed once both the
	 * playlist and the service exist, in onServiceConnected or refreshPlaylistView, to try
	 * starting track 0.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch;
	 * when it is 0 or more it takes precedence over pendingAutoPlay.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Null until the options menu is built, and also null when the refresh item was removed
	 * because no refresh action is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item is available; it is also saved with the
	 * instance state.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Any running cache synchronisation is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

	/**
	 * Scheduler tasks
	 */
	private final Handler handler = new Handler();
	/**
	 * Toggles the time text's visibility on each tick, so paused playback shows a blinking
	 * position; it is started when the state becomes Paused and stopped through stopBlinking or
	 * onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (trackTitleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				trackTitleBlinkOn = !trackTitleBlinkOn;
			}
		}
	});
	/**
	 * Reads the service position once, shows it, and reposts itself after 1000 ms while the
	 * service reports playing; a position of -1 is shown as 0:00, and once playback stops the
	 * chain ends on its own.
	 */
	private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // Update seekbar to current position, if supported
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                    	seekBar.setProgress(progress);
                		String position = TimeFormatter.format(progress);
                		setCurrentTimeText(position);
                    } else {
                    	// With -1 the seek bar gets a negative value, which ProgressBar clamps to
                    	// its minimum, matching the 0:00 text.
                    	seekBar.setProgress(progress);
                		setCurrentTimeText("0:00");
                    }
                    // Requeue progress updater, if currently playing
                    if (audioService.isPlaying()) {
                        // The repost goes to the seek bar when present; updatePlaybackUi and
                        // onStop cancel through currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                	// Without a seek bar only the time text is updated, with the same -1 to 0:00
                	// rule.
                	int progress = audioService.getPosition();
                	if (progress != -1) {
                		String position = TimeFormatter.format(progress);
                		setCurrentTimeText(position);
                	} else {
                		setCurrentTimeText("0:00");
                	}
                	// Requeue progress updater, if currently playing
                	if (audioService.isPlaying()) {
                		currentTimeView.postDelayed(progressUpdater, 1000);
                	}
                }
            }
        }
    };
    
    /**
     * True while the track info card is meant to be visible; it is saved across recreation, and on
     * restore it forces a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable so a fetch interrupted by
     * recreation marks track info as pending in onCreate, and it is cleared once the fetch reports
     * back.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata or stream info fetch, kept so the progress dialog's cancel and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    
	/**
	 * These strings feed onPrepareDialog; a null or empty value hides that section's heading,
	 * divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll of the info card, saved in onSaveInstanceState and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	
	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/** Saved with the instance state; stream info is fetched only for other URLs. */
	volatile String lastBad7Html;

	private boolean pendingAutoPlayChecked;
	
    private static boolean enabled = true;

	/**
	 * One static checker is shared by every instance and consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker(); 

	/** Communicate with the {@link AudioService} */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
    	// On connect this adopts or hands over the playlist, refreshes the UI and consumes any
    	// pending auto play, in that order, so auto play sees the final playlist.
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The reference the binder holds may yield null, which is why the steps below check
            // audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            
            // Refreshes title, time and buttons from the service's current state before any
            // playlist swap.
            updatePlaybackUi();
            
            // A connection made while this playlist is paused resumes the blinking time display.
            if (audioService != null && isPlaybackActiveForPlaylist()
            		&& audioService.getState() == AudioService.State.Paused) {
            	if (blinker != null) blinker.start();
            }
            // The playlist may still be null here when an expandable list has not loaded yet;
            // PLAYLIST_LOADED then hands it over later through setPlaylistTarget.
            if (playlist != null && audioService != null) {
        		final Playlist servicePlaylist = audioService.getPlaylist();
        		// A non-empty service playlist that is the same list replaces ours, so current
        		// index and state live in one object; a non-empty different list is left alone and
        		// the service keeps playing it.
        		if (servicePlaylist != null && servicePlaylist.size() != 0) {
        			if (playlist.isSamePlaylist(servicePlaylist)) {
                        // This is same playlist as audio service. Use that instead of reloaded playlist.
        				playlist = servicePlaylist;
        				
    					audioService.playerType = 3;
        				audioService.setAutoResume(false);

        				// The adapter must show the adopted object, or row highlighting would
        				// follow the reloaded copy instead.
        				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(servicePlaylist);
        				}
        			}
        		} else {
        			// An empty or missing service playlist simply receives ours.
        			audioService.setPlaylist(playlist);
		    		audioService.playerType = 3;
    				audioService.setAutoResume(false);
	    		}
	    		
	    		// servicePlaylist was captured before any hand-over, so this compares with what
	    		// the service held before: auto play is allowed when the service is stopped, or
	    		// paused on some other list; for example a fresh service that is stopped always
	    		// allows it.
	    		final boolean canAutoPlay = audioService.isStopped()
	    				|| (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
	    		// An explicit track wins; both pending flags are cleared even when auto play is
	    		// refused, so it is attempted at most once.
	    		if (pendingAutoPlayTrack >= 0) {
	    			if (canAutoPlay) playTrack(pendingAutoPlayTrack);
		        	pendingAutoPlayTrack = -1;
		        	pendingAutoPlay = false;
		        	return;
	    		}
	    		if (pendingAutoPlay) {
	    			// Reached only without an explicit track; track 0 is the first playlist entry.
	    			if (canAutoPlay) playTrack(0);
		        	pendingAutoPlay = false;
	    		}
        	}
        }

    	@Override
		public void onServiceDisconnected(ComponentName className) {
    		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
    		audioServiceBound = false;
        }
    };
	
	/** Communicate with the {@link AudioCacheService} */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder
			// and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The bound cache service is stored for direct calls from the context menu and the
            // cache synchronisation task.
            cacheService = (AudioCacheService) binder.serviceRef.get();
        	cacheServiceBound = true;

        	// The shared cache is selected before this screen's own cache file is loaded into it.
        	cacheService.setCurrentCache("audio_cache.dat");
        	cacheService.loadCacheFile("Radio241957_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		String title;
    		int progress;
    		String position;

    		RecyclerView.Adapter adapter;
    		
    		// Every broadcast is ignored unless the service is playing this screen's playlist, so
    		// another list's playback never changes this screen.
    		if (!isPlaybackActiveForPlaylist()) {
    			return;
    		}

    		if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
    	    	final String state;
	    		state = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
	    		intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
	    		
	    		// The STATE extra must be an exact State constant name; Enum.valueOf throws on
	    		// null or on an unknown name.
	    		final AudioService.State playerState = AudioService.State.valueOf(state);
	    		switch (playerState) {
	    		
	    		case Playing:
	    			// Playing shows the pause button and stops any blink left from a pause.
	    			updatePlaybackUi();
	    			updatePlayPauseButtons(true);
	    			stopBlinking();
	    			break;
	    			
	    		// Preparing shows the upcoming track's title and resets the position display to
	    		// the start.
	    		case Preparing:
	    			if (audioService != null) {
	    				// Show name of track that is about to start playing
	        			setTrackTitle(audioService.getNowPlayingText());
	    			}
	    			updatePlayPauseButtons(true);
	    			stopBlinking();
	    			if (seekBar != null) seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
					break;
					
	    		// Paused shows the play button and starts the blinking time.
	    		case Paused:
	    			updatePlayPauseButtons(false);
	    			if (blinker != null) blinker.start();
	    			break;
	    			
	    		case Stopped:
	    			// onStop nulls seekBar, so it is looked up again before being reset.
	    			if (seekBar == null) {
	    				seekBar = (SeekBar) findViewById(R.id.seekbar);
	    			}
	    			if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
	    			updatePlayPauseButtons(false);
	    			stopBlinking();

	    			// A no_track message stays visible after a stop; any other title, such as a
	    			// song name or an error, is blanked.
	    			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    			setTrackTitle("");
					}
	    			break;
	    			
				default:
	    			break;
	    		}
                
                // Update selected item in list view highlighted
                adapter = recyclerView.getAdapter();
                // The adapter is refreshed after every state change so the playing row's highlight
                // follows the state.
                if (adapter != null) adapter.notifyDataSetChanged();
    		} else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
        			// A missing SEEK_POSITION extra counts as 0, which displays as the start of
        			// the track.
        			progress = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(progress);
        			// Display current position
        			position = TimeFormatter.format(progress);
        			setCurrentTimeText(position);
        		} else {
        			progress = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
        			position = TimeFormatter.format(progress);
        			setCurrentTimeText(position);
        		}
    		} else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// An empty title shows no_track; while the service is stopped, a title is blanked
    			// unless the screen already shows no_track, so no stale song name reappears.
    			title = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
    			
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				
				setTrackTitle(title);
    		} else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
    			// Display error message
    			final String errorMessage;
    			// Errors are shown in the title line; a null message leaves the current title.
    			errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
    				setTrackTitle(errorMessage);
    			}
    		}
    	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction;

			intentAction = intent.getAction();
			if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
    	
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    	}
    }
    
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action;
			Playlist savedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean isPlaying;
			final PlaylistStatus status;
            final String statusString;

			action = intent.getAction();
			
			// PLAYLIST_LOADED replaces the playlist, hands it to the service through
			// setPlaylistTarget, redraws the list, writes it back through the manager and
			// refreshes the playback display.
			if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service only if it was playing this list
				isPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is forced off and shuffle is restored from preferences on every loaded or
				// expanded playlist.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistShuffleMode();

	    		// The manager publishes its result through a static holder; null means there is
	    		// nothing to apply, and then nothing on this screen changes.
	    		savedPlaylist = Radio241957_PlaylistManager.getCurrentPlaylist();
	    		
	    		if (savedPlaylist != null) {
	    			playlist = savedPlaylist;
	    			
	    	        playlist.repeatMode = repeatMode;
	    	        playlist.shuffleMode = shuffleMode;
	    			// setPlaylistTarget runs before the adapter sees the list, so the service's
	    			// current track is already selected when rows are drawn.
	    			setPlaylistTarget(playlist);
	    			refreshPlaylistView();
	    			savePlaylist();
	            	if (isPlaying) {
		    			audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
	            	}
	            	
	            	// Update UI to show state
	    	    	updatePlaybackUi();
	    	    	if (audioService != null && isPlaybackActiveForPlaylist()
	    	    			&& audioService.getState() == AudioService.State.Paused) {
        				if (blinker != null) blinker.start();
	    	    	}
	    		}
			} else if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the resources are expanded instead; the
				// result comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service only if it was playing this list
				isPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// PLAYLIST_EXPANDED repeats the loaded path without the explicit save, since
				// expandPlaylist already asks the manager to save after expanding.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistShuffleMode();

	    		savedPlaylist = Radio241957_PlaylistManager.getCurrentPlaylist();
	    		
	    		if (savedPlaylist != null) {
	    			playlist = savedPlaylist;
	    			
	    	        playlist.repeatMode = repeatMode;
	    	        playlist.shuffleMode = shuffleMode;
	    			setPlaylistTarget(playlist);
	    			refreshPlaylistView();
	            	if (isPlaying) {
		    			audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
	            	}
	    		}

	        	// The refresh animation stops even when no playlist was published.
	        	stopRefreshProgress();
			} else if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
            	// stops the refresh animation, and other statuses leave it running.
            	statusString = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                	status = PlaylistStatus.valueOf(statusString);
                	switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
                }
			}
		}
	}
	
    /**
     * Reconciles cache entries with the playlist in the background and returns a Boolean telling
     * whether any entry changed; onPostExecute then refreshes the list rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
    	/**
    	 * Must be assigned before execute, since doInBackground dereferences it without a check.
    	 */
    	Radio241957 activity;
    	
		@Override
		protected final Object doInBackground(Void... nothing) {
			// Synchronize audio cache state with playlist
			final Playlist playlist = activity.playlist;
			boolean audioUpdated = false;
			
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (playlist != null && activity.cacheService != null) {
				// Both cache preferences are read once per pass, so changes during the pass apply
				// to the next one.
				final boolean autoCacheEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// Only when the service plays this same list can a row be the active one;
					// otherwise the empty item is used, which should match no row.
					final boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int numItems = activity.playlist.size();
					
					// Cancellation is checked once per row, so a cancelled task stops at the next
					// row.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						final AudioItem audio = activity.playlist.getItem(i);
						if (audio != null) {
							final String trackUri = audio.uri;
							final boolean active = audio.isSameAs(current);
	
							if (activity.cacheService.hasItem(trackUri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								// A pinned entry loses its pin when caching is off or its file no
								// longer exists.
								if (cacheItem.pinned) {
									// Make sure file is still cached
									if (!(autoCacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(trackUri, false);
										audioUpdated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// An unpinned downloaded entry is pinned when its file exists
									// and caching is on, otherwise reset to NONE; either way the
									// list must be refreshed.
									if (autoCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(trackUri, true);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
									}
									audioUpdated = true;
								}
								
								// Queued entries are downloaded when auto download is on and the
								// item can be downloaded and is not a live stream; entries still
								// marked as playing or streaming that are not the active row
								// become STOPPED.
								final CacheItem.Status audioStatus = cacheItem.status;
								if (autoDownloadEnabled && audioStatus == CacheItem.Status.QUEUED) {
									if (audio.isDownloadable() && !audio.type.isLiveStream()) {
										activity.cacheService.downloadFile(audio.uri);
									}
								} else if ((audioStatus == CacheItem.Status.PLAYING
										|| audioStatus == CacheItem.Status.STREAMING) && (!sameList || !active)) {
									// Not playing any more
									activity.cacheService.setItemStatus(trackUri, CacheItem.Status.STOPPED);
									audioUpdated = true;
								}
							}
							
							// The active row takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other service state
							// leaves the entry unchanged.
							if (sameList && active) {
								final CacheItem.Status playingStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playingStatus = CacheItem.Status.STREAMING;
									} else {
										playingStatus = CacheItem.Status.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									playingStatus = CacheItem.Status.PAUSED;
								} else {
									// continue skips the status write and the change flag for this
									// row.
									continue;
								}
								activity.cacheService.setItemStatus(trackUri, playingStatus);
								audioUpdated = true;
		    	    		}
						}
					}
				} else {
					// Without a service no row can be active, so only the pin checks run.
					final int numItems = activity.playlist.size();
					
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						final AudioItem audio = activity.playlist.getItem(i);
						if (audio != null) {
							final String trackUri = audio.uri;
	
							if (activity.cacheService.hasItem(trackUri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.pinned) {
									// Make sure file is still cached
									if (autoCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										// A pinned entry whose file is still present needs no
										// change, so it does not set the change flag.
										continue;
									}
									activity.cacheService.setItemFlag(trackUri, false);
								} else {
									// Unpinned entries other than DOWNLOADED are skipped.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (autoCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(trackUri, true);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
									}
								}
								audioUpdated = true;
							}
						}
					}
				}
			}

			// Boxed so the task's Object result can carry it to onPostExecute.
			return Boolean.valueOf(audioUpdated);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean shouldUpdateList;
			final RecyclerView.Adapter adapter;
			shouldUpdateList = (Boolean) result;
			// A cancelled task or a pass with no changes leaves the list as it is.
			if (!isCancelled() && shouldUpdateList.booleanValue()) {
				if (activity.recyclerView != null) {
					adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
    }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio241957_activity_title); }
	/**
	 * Gives "radio_event": "Radio" lower-cased is "radio", then "_event" is appended.
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }
	//-------------------------------------------------------------------------
	// Implements AndromoActivity abstract template methods
	//-------------------------------------------------------------------------
    
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with this activity and the "material" key.
		return parentChecker.isReachable(Radio241957.this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * A title swatch of -1 leaves the controls background as it is; the body swatch goes to
	 * applyThemeColor, where -1 means derive the colour from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int titleSwatchColor, final int bodySwatchColor) {
		final LinearLayout controlsView;
		
		if (titleSwatchColor != -1) {
			themeAccentColor = titleSwatchColor;
			
			controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(themeAccentColor);
			}
		}
		applyThemeColor(bodySwatchColor);
	}
	@Override
	protected void onUserLeaveHint() {}
	
	//-------------------------------------------------------------------------
	// Gets data from saved preferences
	//-------------------------------------------------------------------------
    
    private SharedPreferences getAppPreferences() {
    	// One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys written by the
    	// mode setters.
    	return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", MODE_PRIVATE);
    }
    
	//-------------------------------------------------------------------------
	// Sets value in preferences
	//-------------------------------------------------------------------------

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		// The mode is written to both this screen's playlist and the service's, which may be the
		// same object, so playback and display agree.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		preferences = getAppPreferences();
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				// Stored as the enum name so getPlaylistShuffleMode can read it back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getPlaylistShuffleMode call already
				// sees the new mode.
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the shuffle button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service through its setter and to the local playlist field, then is
	 * persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		preferences = getAppPreferences();
		if (preferences != null) {
			editor = preferences.edit();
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
	 * The time view is looked up lazily, so it works after onStop has cleared references; if the
	 * layout has no time view, nothing is shown.
	 */
	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(final String title) {
		// statusText is recorded even when no title view exists, so saved state and the stop
		// handling still see the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);			
		}
	}

	/** Stops blinking the playback time and leaves it visible. */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Whether the file at the given cache path exists. */
	private boolean isCachedFile(final String path) {
		// A null or empty path is never cached; otherwise the cache service maps the stored file
		// name to a path, and the file must exist on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Checks run in order: storage mounted, a playlist present, a valid index, not a live stream,
	 * and telephony for ringtones; the first failure shows a toast and nothing is set.
	 */
	private void setAudioAsType(final int index, final int type) {
		AudioItem audio;
		Intent intent;
		
		// type must be one of the three RingtoneManager types, because getRingtoneTypeName throws
		// for anything else while building the message.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		audio = null;
		// An out-of-range index leaves audio null and falls into the could-not-get-item toast.
		if (playlist.isValidIndex(index)) {
			audio = playlist.getItem(index);
		}
		
		if (audio == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (audio.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			// Only the ringtone type needs telephony; notification and alarm sounds can still be
			// set without a phone service.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			// The work is done by SetRingtoneService, and its outcome is broadcast to
			// SetRingtoneReceiver.
			intent = new Intent(this, SetRingtoneService.class);
			
			// Pass the AudioItem so we don't need to look it up twice
			intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", audio);
			// The playlist folder travels with the item so the service receives the same folder
			// the playlist uses.
			intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			
			// Set specified ringtone asynchronously.
	    	intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);
	    	startService(intent);
		}
	}
	
	/**
	 * Sets themeColor from the body swatch, or for -1 from the toolbar theme's contrast colour,
	 * then tints the control icons and colours the title and time texts with it.
	 */
	private void applyThemeColor(final int bodySwatchColor) {
		final ImageView playButton;
		final ImageView pauseButton;
		
		final ImageView stopButton;
		final TextView titleText;
		final TextView timeText;
		int toolbarTheme;
		
		// With -1 and no toolbar theme attribute, themeColor keeps its previous value, which
		// starts as 0xdfffffff.
		if (bodySwatchColor == -1) {
			toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = bodySwatchColor;
		}

		// Starts as themeColor and becomes the toolbar theme's tint of it when that theme exists.
		themeAccentColorValue = themeColor;

		toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeAccentColorValue = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, toolbarTheme), themeColor);
		}

		playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(themeColor);
		}
		timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}

		stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/** Whether phone has a phone service. */
	private final boolean hasPhoneService() {
        final TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE
        // disables ringtone setting.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts; read-only or removed storage makes ringtone setting
	 * fail early.
	 */
	private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Decides whether a live stream's info must be fetched; a uri equal to lastBad7Html, the last
	 * one that failed, skips the fetch and shows the card without stream details.
	 */
	private boolean hasNewHtml(final String sourceUrl) {
		// A null lastBad7Html makes every non-null uri new, while a null uri is never new.
		return sourceUrl != null && !sourceUrl.equals(lastBad7Html);
	}
	
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode mode;
		
		// A saved PLAYLIST_MODE wins; valueOf throws if the stored text is not an exact
		// ShuffleMode name.
		final String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		// With nothing saved, the mode falls back to the playlist's, then the service's, then
		// SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * type 1, 2 and 3 stand for ringtone, notification and alarm, the same numbers used as context
	 * menu group ids and as permission request codes.
	 */
	private void requestSetAudio(final int type, final int index) {
    	// The pending pair is stored first because the permission prompt answers later through
    	// onRequestPermissionsResult.
    	pendingRequestType = type;
		pendingTrackIndex = index;    
		// Writing a sound needs storage permission; when it is already granted the sound is set at
		// once.
		if (ContextPermissions.checkSelfPermission(Radio241957.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog runs only when Android reports one should be shown; otherwise
			// the system prompt is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio241957.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The request code is read from pendingRequestType when OK is pressed, which at
				// that point equals type.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
	
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
			                ActivityCompat.requestPermissions(Radio241957.this,
			                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
			                break;
			                
						default:
							pendingRequestType = -1;
			    			pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestType = -1;
		    			pendingTrackIndex = -1;
					}
				});
			} else {
				// Using type as the request code lets onRequestPermissionsResult pick the sound
				// kind from the code alone.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Unknown types do nothing, but the pending pair is still cleared.
			switch (type) {
			case 1:
				setAudioAsType(index, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAudioAsType(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAudioAsType(index, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;    
		}
	}
    
	/**
	 * Sends the user to the system's manage-write-settings screen for this package after a
	 * confirmation; onActivityResult retries requestSetAudio with the stored pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
    	pendingRequestType = type;
		pendingTrackIndex = index;    
		// Both buttons share one listener, so a negative click and a cancel both clear the pending
		// pair.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int which) {
				Intent intent;
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
	                intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: URI limits the settings screen to this app.
                    intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
	                break;
	                
				default:
					pendingRequestType = -1;
	    			pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestType = -1;
    			pendingTrackIndex = -1;
			}
		});
	}
    
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M); the annotation silences the lint check
		// that the version test covers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		// Before API 23 writing system settings needs no runtime grant.
		return true;
	}

	/** Display current track info on an info card. */
	private void showTrackInfo(final AudioItem selection, final StreamInfo info) {
	    // Task state is cleared at once, so a later cancel of the progress dialog does not cancel
	    // a finished fetch.
	    trackInfoTask = null;
		gettingTrackInfoItem = null;
	    if (handler != null) {
	    	// The handler was created with the activity on the main thread, so dialog changes run
	    	// there whichever thread delivered the info.
	    	handler.post(new Runnable() {
	    		public void run() {
	    			removeDialog(DIALOG_PROGRESS);

	    			// Comparison is by reference against StreamInfo.empty(); null or that instance
	    			// gives a card with the item title only and no stream section.
	    			if (info != null && info != StreamInfo.empty()) {
		    			String status;
		    			String line;
		    			final String lineBreak = System.getProperty("line.separator");
		    			// With item title "Station" and stream title "Song" the card title becomes
		    			// "Station", two line breaks, then "Song".
		    			if (info.getTitle().length() > 0) {
			    			trackInfoTitle = selection.title + lineBreak + lineBreak + info.getTitle();
		    			} else {
			    			trackInfoTitle = selection.title;
		    			}
		
		    			// Any non-zero status counts as online.
		    			if (info.status != 0) {
		    				status = getString(R.string.metadata_status_online);
		    			} else {
		    				status = getString(R.string.metadata_status_offline);
		    			}
		    			// Each stream statistic sits on its own line under the online or offline
		    			// status.
		    			line = status + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
		    				+ lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners)
		    				+ lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners)
		    				+ lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
		    			
		    			trackInfoShoutcast = line;
	    			} else {
    					trackInfoTitle = selection.title;

    					trackInfoShoutcast = "";
	    			}

					// Streams carry no artist, album or year here, so those sections are hidden on
					// the card.
					trackInfoArtist = "";
					trackInfoAlbum = "";
    				trackInfoYear = "";
					trackInfoDescription = selection.description;
	    			// A new card always opens at the top.
	    			trackInfoScrollY = 0;
	    			showingTrackInfo = true;
	    			
    				showDialog(DIALOG_TRACK_INFO);

    				hasNewHtml(selection.uri);
    			}
    		});
	    }
	}

	private void setPlaylistTarget(final Playlist playlist) {
		final Playlist currentPlaylist;
		int trackIndex;
		AudioItem selection;
		
		// Hands a playlist to the service while keeping the service's current track selected in
		// it; nothing happens without a service or a playlist.
		if (audioService != null && playlist != null) {
			currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service holds a different list, this returns early and the service
				// keeps that list.
				if (!currentPlaylist.isEqualTo(this.playlist)) {
					if (!currentPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					
					// Keep the service's current track selected in the new playlist
					trackIndex = currentPlaylist.getCurrentIndex();
					// If the service's own index does not point at its current item, the new list
					// is searched for the item, then for its uri; with no match the index stays
					// -1.
					if (trackIndex == -1 || !AudioItem.areSame(
							currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						selection = audioService.getCurrentItem();
						if (selection != null) {
							trackIndex = playlist.indexOf(selection);
							// If that didn't work, try to match by URL
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(selection.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An invalid index leaves the new playlist's current index as it was.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}

				// The service state is copied so the list and saveScrollPosition see it.
				playlist.playerState = audioService.getState();	        	
			}

			// Reached either when the service had no playlist or after the track was carried over.
			audioService.setPlaylist(playlist);
            audioService.playerType = 3;
		}
	}
	
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// A failed creation leaves toast null and the message is dropped.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
		        toast.setText(message);
		        toast.show();
			}
		}
	}
	
	/**
	 * Publishes a starting playlist through the manager's static holder, asks the manager to
	 * expand the resource arrays and save the result, and starts the refresh animation; completion
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio241957_PlaylistManager.class);
		// The expander is configured the same way as the non-expandable path in onCreate: same
		// name, automatic expansion, saved shuffle mode and repeat off.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio241957/radio_playlist_14";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The playlist id is this class name.
		expander.id = getClass().getName();
		Radio241957_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio241957_track_files);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio241957_track_titles);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio241957_track_descriptions);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio241957_track_types);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio241957_playlist.json");
        // The manager saves after expanding, so the EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// If the menu is not built yet, this only marks the animation as pending.
		startRefreshProgress();
	}
	
	/**
	 * Asks the manager to read the saved JSON playlist no older than maxAge milliseconds; onCreate
	 * passes 24L * 60 * 60 * 1000 = 86,400,000 for one day, or 0 to force a reload.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.LOAD", null,
				this, Radio241957_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio241957_playlist.json");
        // maxAge is a long, so the extra is stored as a long.
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The playlist is published through the static holder before the SAVE request, because the
	 * manager reads it from there.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.CaldeTec.Hits.Radio241957.PlaylistManager.action.SAVE", null,
				this, Radio241957_PlaylistManager.class);
        intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio241957_playlist.json");
        Radio241957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Creates the adapter once, with this activity as all three listeners, and later only swaps
	 * its playlist; it then restores the scroll position and, if a service is bound, consumes
	 * pending auto play.
	 */
	private void refreshPlaylistView() {
		PlaylistAdapter adapter;
		
        // Before onCreate sets up the list there is nothing to refresh.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio241957);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) adapter.setPlaylist(playlist);
        }

	    restoreScrollPosition();
        
        // Without a playlist or service the pending flags stay set for onServiceConnected to
        // consume.
        if (playlist != null && audioService != null) {
            boolean sameList;
        	
        	// Same rule as onServiceConnected: play only when the service is stopped, or paused on
        	// another list; an explicit track wins over track 0.
        	if (pendingAutoPlayTrack >= 0) {
        		sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped()
        				|| (audioService.isPaused() && !sameList)) {
                	playTrack(pendingAutoPlayTrack);
        		}
	        	pendingAutoPlayTrack = -1;
        	} else if (pendingAutoPlay) {
        		sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped()
        				|| (audioService.isPaused() && !sameList)) {
        			playTrack(0);
        		}
        	} else {
        		// With nothing pending there is nothing to clear.
        		return;
        	}
        	// Cleared whether or not playback started, so auto play is tried only once.
        	pendingAutoPlay = false;
        }
	}
	
	private void playTrack(int index) {
		Intent intent;
		AudioItem audio;
		PlaylistAdapter adapter;

		// The index is set before the adapter lookup so the list highlights the chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// playTrack needs the adapter: without it audio stays null and nothing is played.
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		audio = null;
		if (adapter != null) {
			audio = (AudioItem) adapter.getItem(index);
		}
		// A service that is not yet bound means the click does nothing.
		if (audio != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
        	// The play action goes through startService with the index, so the service also runs
        	// as a started service.
        	intent = new Intent(audioService.getPlayAction(), null,
        			Radio241957.this, audioService.getClass());
        	intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view reference makes updatePlaybackUi set the title from the service
			// again, since it only writes the title when that reference is null.
			trackTitleView = null;
        	// If not bound, this binds with the same intent and marks the bind as requested, so
        	// onStart will not bind a second time.
        	if (!audioServiceBound) {
        		bindRequested = true;
        		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        	} else {
        		updatePlaybackUi();
        	}
		}
	}
	
	private void restoreScrollPosition() {
		final SharedPreferences preferences;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
        	final int index;
        	// Activity-private preferences; a missing listIndex scrolls to the top.
        	index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
	}
	
	private void saveScrollPosition() {
		final int off;
		if (layoutManager != null) {
            // Stores the first fully visible row together with the playlist's player state and
            // current index.
            off = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, meaning no row is fully visible, is stored as 0.
            final int index = off != -1 ? off : 0;

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Needs a non-null playerState on the playlist, since name() is called on
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
	}
	
	/**
	 * True only when both a service and a playlist exist and the service holds this same list; it
	 * gates the receivers, the buttons and the prev/next routing.
	 */
	private boolean isPlaybackActiveForPlaylist() {
		return audioService != null
			&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Builds share text such as "Song (Artist, 1999)" when the album is missing, with the URL
	 * appended for remote items. With no title it uses the URL alone, and with neither it uses an
	 * empty string. A non-empty result is wrapped in listening_to.
	 */
	private String describeItem(AudioItem selection) {
		String status = "";
		if (selection != null) {
			String title = selection.title;
			if (title != null && title.length() > 0) {
				final String artist = selection.artist;
				final String album = selection.album;
				final String year = selection.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				
				if (haveArtist || haveAlbum || haveYear) {
					String details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveAlbum) {
						details += album;
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveYear) {
						details += year;
					}
					title = details + ")";
				}
				
				if (selection.hasUrl()) {
					// The title is non-empty on this path, so the separating space is always added
					// before the uri.
					status = (title.length() > 0 ? title + " " : title) + selection.uri;
				} else {
					status = title;
				}
			} else {
				final String url = selection.uri;
				if (url != null && url.length() > 0) {
					status = selection.uri;
				}
			}
		}

		// Example: title "Song", artist "Artist", year "1999", local file gives listening_to
		// applied to "Song (Artist, 1999)".
		return status.length() == 0 ? "" : getString(R.string.listening_to, status);
	}
	
	/**
	 * Both buttons report through one listener, which tells them apart by BUTTON_POSITIVE; back or
	 * outside taps go to onCancel.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancel) {
    	new AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(onCancel)
		.create().show();
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		int resId;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
    	return getString(resId);
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when havePlayer is true and the service
	 * is playing this list, otherwise play.
	 */
	private void updatePlayPauseButtons(final boolean havePlayer) {
		boolean playing = false;
		// With havePlayer false the play button shows even if this list is loaded in the service.
		if (havePlayer) {
			playing = isPlaybackActiveForPlaylist();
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
	
	/** Show action view and load in current data */
	private void updatePlaybackUi() {
		// Does nothing unless the service is playing this list; the title is written only when the
		// view reference was cleared, because broadcasts keep it current otherwise.
		final int progress;
		String position;
		
    	if (audioService != null && isPlaybackActiveForPlaylist()) {
	    	// Without a track the display simply resets to 0:00.
	    	if (audioService.hasTrack()) {
	    		if (trackTitleView == null) {
	    			setTrackTitle(audioService.getNowPlayingText());
	    		}

	    		// -1 from the service is shown as 0:00.
	    		progress = audioService.getPosition();
	    		if (progress != -1) {
		    		position = TimeFormatter.format(progress);
	    		} else {
	    			position = "0:00";
	    		}

		    	setCurrentTimeText(position);
                
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single updater chain when this runs again
                    // while playing.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
	    	} else {
	    		// No current track means the display shows the start.
	    		position = "0:00";

		    	setCurrentTimeText(position);
	    	}

	    	// The buttons follow isPlaying, so a paused track shows the play button.
	    	updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	//-------------------------------------------------------------------------
	// Start and progress updates
	//-------------------------------------------------------------------------

	/** Start refresh action */
	private void startRefreshProgress() {
		// Without a menu item the request is remembered and replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			ActionViewAnimator.start(refreshMenuItem);
			
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	
	/** Stop refresh action */
	private void stopRefreshProgress() {
    	// The pending flag is cleared even without an item, so a later menu build does not start
    	// the animation.
    	if (refreshMenuItem != null) {
			ActionViewAnimator.stop(refreshMenuItem);
    	}
    	
		// Cleared in every case, so an animation requested before the menu existed is not started
		// once the stop has run.
		refreshProgressPending = false;
    }

	@Override
	public void onTrackClick(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) return;
        playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		final AudioItem selection;
		// Invalid indexes get no menu entries at all.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		selection = playlist.getItem(index);
		if (selection != null) {
			menu.setHeaderTitle(selection.title);
			// Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
			// and the item id carries the track index, both read back in onContextItemSelected.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone needs both the flag and telephony; the other sound kinds need only their flag.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationSoundEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
			
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Back from the settings screen, the stored request is retried only if writing is now
		// allowed and both pending values are set.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestSetAudio(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater;
    	MenuItem menuItem;

    	inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
    	// The share action is either promoted to always-shown with its icon or removed.
    	if (shareMenuVisible) {
        	menuItem = menu.findItem(R.id.share);
        	if (menuItem != null) {
        		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		menuItem.setIcon(R.drawable.ic_share_black_24dp);
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
    	
    	// The refresh item is kept only when needed; a refresh requested earlier starts animating
    	// now that the item exists.
    	if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshProgressPending) {
				startRefreshProgress();
			}
    	} else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
    	}
	    	
		// The superclass overload takes the inflater and a false flag and gives the final result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;

    	String title;
    	String status;

        boolean result;
		AudioItem audio;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
		// Share text prefers the service's now-playing text plus the item uri, then the playlist's
		// current item, then the station name.
		case R.id.share:
			status = "";
			// With now-playing "Song" and an item that has a url, the text is
			// listening_to("Song"), a space, then the uri.
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, title);
				}
				audio = audioService.getCurrentItem();
				if (audio != null && audio.hasUrl()) {
					if (status.length() > 0) status += " ";
					status += audio.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// This path is used when the service has no track; describeItem builds the text
				// from the item's own tags.
				audio = playlist.getCurrentItem();
				status = describeItem(audio);
			}

	        // An empty result falls back to the station name for stationId.
	        if (status.length() == 0) {
				status = getString(R.string.listening_to, StationNameHelper.getStationName(Radio241957.this, stationId));
	        }

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(intent);

			result = true;
			break;
		
		case R.id.refresh:
			// Saving the scroll first means the list returns to the same place after the expanded
			// playlist arrives.
			saveScrollPosition();
	    	expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			
			result = true;
			break;
			
		case R.id.repeat_mode_off:
			repeatMode = Playlist.RepeatMode.OFF;

			// Repeat changes are consumed only when a playlist exists; otherwise the item goes to
			// the superclass.
			result = false;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			
			result = false;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			
			result = false;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
			
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		
			// result stays false, so after the mode is set the item still reaches the superclass
			// handler.
			result = false;
			break;
	        
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			
			result = false;
			break;

		// Stop is sent only when a service is bound, but the item counts as handled either way.
		case R.id.stop:
			if (audioService != null) {
		    	startService(new Intent(audioService.getStopAction(),
		    			null, this, audioService.getClass()));
		    }
			result = true;
	        break;
			
		// This handler always shows a no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
			
		default:
			result = false;
			break;
		}
		
        // Items not handled here, or handled with false, fall through to the superclass.
        return result || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent;
		AudioItem audio;
		
		// The item id is the track index set in onCreateTrackContextMenu; -1 defers to the
		// superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);
		
		final int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog, because onPrepareDialog
		// starts the fetch.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				audio = playlist.getItem(trackIndex);
				if (audio != null) {
					gettingTrackInfoItem = audio;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		
		switch (groupId) {
		// Each sound kind rechecks its flag, then asks for write-settings access before storage
		// permission.
		case 1:
			// Set specified ringtone after required permissions given.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetAudio(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestSetAudio(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestSetAudio(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				intent = null;
                if (this.playlist != null) {
                    AudioItem selection = this.playlist.getItem(trackIndex);
                    if (selection != null) {
                        String status = describeItem(selection);
                        
                        // An item with no title and no uri falls back to the station name.
                        if (status.length() == 0) {
                            status = getString(R.string.listening_to, StationNameHelper.getStationName(this, this.stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, status);
                    } else {
                        Toast.makeText(Radio241957.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio241957.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
			}
			break;

		// Downloads the track and plays it through a PendingIntent once the download finishes.
		case 11:
    		// Download the selected track and play it when done
			if (playlist != null) {
				audio = playlist.getItem(trackIndex);
				if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code; PendingIntents that differ
					// only in extras would otherwise match and share one intent.
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = audio.title;
		    		// The play intent carries index, playlist id and manager prefix so the service
		    		// can find the track after the download.
		    		final Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY",
		    				null, Radio241957.this, AudioService.class);
		    		playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", trackIndex);
		    		playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
		    		if (currentPlaylist != null) {
		    			playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", currentPlaylist.id);
		    		}
        			playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
        					Radio241957_PlaylistManager.getActionPrefix());
		    		if (title != null && !title.isEmpty()) {
		    			playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
		    		}

    				// A nested PendingIntent lets the service reload the saved playlist file when
    				// it runs.
    				final Intent loadPlaylistIntent = Radio241957_PlaylistManager.createLoadIntent(
        					Radio241957.this, "Radio241957_playlist.json");

    				playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
    						PendingIntent.getService(Radio241957.this, IdGenerator.next(),
    								loadPlaylistIntent, 0));

    				// Flags 0 means an existing matching PendingIntent is reused as is.
    				final PendingIntent autoPlayIntent = PendingIntent.getService(Radio241957.this, requestCode,
							playIntent, 0);
		    		if (autoPlayIntent != null) {
		    			// A bound cache service is called directly; otherwise a DOWNLOAD intent
		    			// starts AudioCacheService with the same uri and auto play data.
		    			if (cacheService != null) {
			    			cacheService.download(audio.uri, false, true, autoPlayIntent);
						} else {
				    		intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
	        						AudioCacheService.class);
	    	    			intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audio.uri);
	    	    			intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
	    	    			intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", autoPlayIntent);
	    	    			startService(intent);
						}
		    			getEventName();
		    			getActivityTitleForAnalytics();
		    		} else {
        				Toast.makeText(Radio241957.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    		}
				}
			}
			break;
			
	    case 12:
	    	// Download the selected track
	    	if (playlist != null) {
	    		audio = playlist.getItem(trackIndex);
	    		if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
	    			// Same routing as case 11 but with auto play off and no PendingIntent.
	    			if (cacheService == null) {
	    	    		intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
	    	    				AudioCacheService.class);
	    	    		intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audio.uri);
	    	    		intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
	    	    		startService(intent);
	    			} else {
	    				cacheService.downloadFile(audio.uri);
	    			}
	    		}
	    	}
			break;
			
    	case 13:
			// Cancel download of selected track
    		if (playlist != null && cacheService != null) {
    			audio = playlist.getItem(trackIndex);
    			if (audio != null) {
    				// Cancelling needs a bound cache service; without one nothing happens.
    				cacheService.cancelDownload(audio.uri);
    			}
    		}
			break;
			
		// Both ids start the selected track as a row click does.
		case 14:
		case 15:
			playTrack(trackIndex);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
			
    	// Pause and stop act only on the current track of the list the service is playing, so
    	// other rows cannot stop unrelated playback.
    	case 16:
    		if (audioService != null && playlist != null
    				&& playlist.isSamePlaylist(audioService.getPlaylist())
    				&& playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
	    		audioService.setAutoResume(false);
    			intent = new Intent(audioService.getPauseAction(),
    	    			null, this, audioService.getClass());
    	    	startService(intent);
    		}
			break;

    	case 17:
    		if (audioService != null && playlist != null
    				&& playlist.isSamePlaylist(audioService.getPlaylist())
    				&& playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
	    		audioService.setAutoResume(false);
    			intent = new Intent(audioService.getStopAction(),
    	    			null, this, audioService.getClass());
    	    	startService(intent);
    		}
			break;
			
    	case 18:
    		// Restart the selected track from the beginning
    		if (audioService != null && playlist != null) {
    			// Restarts the current track through the service, or for other rows only zeroes
    			// the stored cache position; the rows are redrawn only when something was reset.
    			boolean reset = false;
	    		if (playlist.isSamePlaylist(audioService.getPlaylist())
	    				&& playlist.isCurrentIndex(trackIndex)) {
    				audioService.playerType = 3;
		    		audioService.setAutoResume(false);
		    		audioService.resetPlayback();
	    			if (cacheService != null) {
	    				cacheService.setItemPosition(playlist.getItemUri(trackIndex), 0);
	    			}
	    			reset = true;
	    		} else if (cacheService != null) {
	    			cacheService.setItemPosition(playlist.getItemUri(trackIndex), 0);
		    		reset = true;
	    		}

	    		if (reset) {
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) adapter.notifyDataSetChanged();
	    		}
	    	}
			break;
			
    	case 19:
			// Delete the local copy of selected track
    		if (playlist != null) {
    			audio = playlist.getItem(trackIndex);
    			if (audio != null) {
    				// Without a bound cache service the DELETE intent starts AudioCacheService to
    				// remove the file.
    				if (cacheService == null) {
		    			intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, getApplicationContext(),
		    					AudioCacheService.class);
		    			intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audio.uri);
		    			startService(intent);
    				} else {
	    	            cacheService.deleteCachedFile(audio.uri);
    				}
    			}
    		}
			break;
	    	
	    default:
	        return super.onContextItemSelected(item);
		}
		
		// Every handled group consumes the event.
		return true;
	}
	
	/** Configure the UI controls. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated before buttons are looked up, the list
		// exists before any playlist is shown, and saved state is read before the playlist load
		// chooses its max age.
		final Intent intent;
		boolean fromNotification = false;
		boolean trackInfoPending;
		
		final Display display;

        super.onCreate(savedInstanceState);

        // Needed by onStart to register receivers, so it is set before anything else uses it.
        broadcastManager = LocalBroadcaster.getInstance(this);

        setToolbarTitle(R.string.Radio241957_activity_title);

		// The controls stub must get its layout before inflate(); after inflation the stub is gone
		// from the hierarchy.
		final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			// You must call setLayoutResource() before inflate()
			controlStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the radio_controls root declares.
			controlStub.setInflatedId(ViewStub.NO_ID);

            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
		// Set up the control panel
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // This activity handles the play, pause and stop clicks in onClick.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Set up the scrollable list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager is kept in a field for saving and restoring the scroll
        // position.
        layoutManager = new LinearLayoutManager(this);
        // use a linear layout manager
        recyclerView.setLayoutManager(layoutManager);
 
        // Resolved only once, since the field starts at -1.
        if (stationId == -1) {
        	stationId = StationNameHelper.getStationId(this);
        }
        
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// A visible card or an interrupted fetch marks track info as pending, which forces the
        	// playlist load to ignore the cached copy.
        	trackInfoPending = showingTrackInfo;
        	// Restoring the failed uri keeps the skip-fetch rule across recreation.
        	lastBad7Html = savedInstanceState.getString("LastBad7Html");

    		gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		if (gettingTrackInfoItem != null) trackInfoPending = true;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

    		// 0 when the key is missing, which happens when the card was not visible at save time.
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
        	// The saved status text is shown at once instead of waiting for a broadcast.
        	if (statusText != null) {
            	setTrackTitle(statusText);
        	}

    		// These let the menu build after recreation restart a refresh animation that was
    		// running.
    		refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	trackInfoPending = false;
        }

        intent = getIntent();
    	if (intent != null) {
        	// Auto play of a chosen track happens only on a fresh start; recreation passes -1 so
        	// it does not play again.
        	pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	
        	// Don't auto play if we were started from the notification
			fromNotification = intent.getBooleanExtra("fromNotification", false);
    	}
        // Recreation and notification launches never auto play.
        pendingAutoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, its broadcast will deliver the playlist after onStart
        // registers the receiver, so only the flags are set here.
        if (!Radio241957_PlaylistManager.isLoading(this)) {
            playlistExpandable =
	        		Playlist.isExpandable(this, R.array.Radio241957_track_types, R.array.Radio241957_track_files);
            
            if (playlistExpandable) {
            	// With track info pending, maxAge 0 forces a reload; otherwise a saved playlist up
            	// to one day old is accepted.
            	needRefreshAction = true;

            	// Reload at once while track info is shown, else accept a playlist up to a day old
	            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24L * 60 * 60 * 1000 : 0L);
            } else {
                // Non-expandable playlists are built directly from the resource arrays and shown
                // at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio241957/radio_playlist_14";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio241957_track_files,
    	        		R.array.Radio241957_track_titles,
    	        		R.array.Radio241957_track_descriptions,
    	        		R.array.Radio241957_track_types);
	    		loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    		loaded.shuffleMode = getPlaylistShuffleMode();
	    		loaded.repeatMode = Playlist.RepeatMode.OFF;
	    		loaded.id = getClass().getName();
	            // The built playlist goes to the service later, when it connects.
	            playlist = loaded.build();

	            refreshPlaylistView();
            }
        } else {
			// On recreation these flags already came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable =
		        		Playlist.isExpandable(this, R.array.Radio241957_track_types, R.array.Radio241957_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion already running shows its refresh animation now, or once the menu
			// exists.
			if (Radio241957_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ads go into contentAdLayout; onDelayedAdLoad loads into the same container.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 means derive the colours from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }
    
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Every field read in onCreate is written here under the same key.
		super.onSaveInstanceState(savedInstanceState);
		
		final View scrollView;
		
		// The in-flight item is saved only when a fetch is running, and its presence marks track
		// info as pending on restore.
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    	}
		
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
    	
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live card only while it is visible; otherwise
		// TrackInfoScrollY is not written and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
	    		trackInfoScrollY = scrollView.getScrollY();
	    		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Keys here must match those read in onCreate.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
    public void onPause() {
    	// The scroll position is saved on every pause, so restoreScrollPosition returns to it.
    	super.onPause();
    	
    	// Remember current scroll position
    	saveScrollPosition();
        
    	// Reset after any pause.
    	configurationChanging = false;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

	// -------------------------------------------------------------------------
	// Handle dialog events
	// -------------------------------------------------------------------------

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		// Runs before each showDialog display: DIALOG_TRACK_INFO fills the card from the trackInfo
		// fields, and DIALOG_PROGRESS starts the fetch for gettingTrackInfoItem.
		final TextView titleText;
		final ScrollView scrollView;
		View headingView, lineView;
		TextView attrText;
		
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
		    // The card is filled only when it should be showing and its view has been inflated.
		    if (showingTrackInfo && trackInfoView != null) {
		    	titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		    	if (titleText != null) {
		    		// A null or empty title falls back to the track_has_no_title string.
		    		titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
		    	}
		    	
		    	// Each attribute follows the same rule: heading, divider and text are shown
		    	// together with a non-empty value and hidden together otherwise.
		    	headingView = trackInfoView.findViewById(R.id.artist_heading);
		    	lineView = trackInfoView.findViewById(R.id.artist_line);
		    	attrText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    		if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    		if (attrText != null) {
		    			attrText.setText(trackInfoArtist);
		    			attrText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headingView != null) headingView.setVisibility(View.GONE);
		    		if (lineView != null) lineView.setVisibility(View.GONE);
		    		if (attrText != null) attrText.setVisibility(View.GONE);
		    	}
		    	
		    	headingView = trackInfoView.findViewById(R.id.album_heading);
		    	lineView = trackInfoView.findViewById(R.id.album_line);
		    	attrText = (TextView) trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    		if (attrText != null) {
		    			attrText.setText(trackInfoAlbum);
		    			attrText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headingView != null) headingView.setVisibility(View.GONE);
		    		if (lineView != null) lineView.setVisibility(View.GONE);
		    		if (attrText != null) attrText.setVisibility(View.GONE);
		    	}

		    	headingView = trackInfoView.findViewById(R.id.year_heading);
		    	lineView = trackInfoView.findViewById(R.id.year_line);
		    	attrText = (TextView) trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    		if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    		if (attrText != null) {
		    			attrText.setText(trackInfoYear);
		    			attrText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headingView != null) headingView.setVisibility(View.GONE);
		    		if (lineView != null) lineView.setVisibility(View.GONE);
		    		if (attrText != null) attrText.setVisibility(View.GONE);
		    	}

		    	headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		    	attrText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    		if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    		if (attrText != null) {
		    			attrText.setText(trackInfoShoutcast);
		    			attrText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headingView != null) headingView.setVisibility(View.GONE);
		    		if (lineView != null) lineView.setVisibility(View.GONE);
		    		if (attrText != null) attrText.setVisibility(View.GONE);
		    	}

		    	headingView = trackInfoView.findViewById(R.id.description_heading);
		    	lineView = trackInfoView.findViewById(R.id.description_line);
		    	attrText = (TextView) trackInfoView.findViewById(R.id.description_text);
		    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    		if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    		if (attrText != null) {
		    			attrText.setText(trackInfoDescription);
		    			attrText.setVisibility(View.VISIBLE);

		    			scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null) {
		    		    	// Scroll to the previous position
		    				scrollView.post(new Runnable() {
							    // Posted so the scroll happens after the description has been laid
							    // out; scrolling earlier would be limited by the old content
							    // height.
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
							    }
				    		});
		    			}
		    		}
		    	} else {
		    		if (headingView != null) headingView.setVisibility(View.GONE);
		    		if (lineView != null) lineView.setVisibility(View.GONE);
		    		if (attrText != null) attrText.setVisibility(View.GONE);
		    	}
		    }
		    break;
		    
		case DIALOG_PROGRESS:
			// A local copy keeps the callbacks tied to this item even after the field is cleared.
			final AudioItem selectedItem = gettingTrackInfoItem;
			if (selectedItem != null) {
				// Live streams fetch station stream info; other items read their tag metadata.
				if (selectedItem.type.isLiveStream()) {
		        	// A uri that failed last time is not fetched again; the card opens with the
		        	// title only.
		        	if (hasNewHtml(selectedItem.uri)) {
	                	gettingTrackInfoItem = selectedItem;
	                	
	                	final DownloadController.DownloadCallback listener = new DownloadController.DownloadCallback() {
	            			@Override
	            			public void onError(String url, int errorCode) {
	            				// Only the failing uri is recorded here, so the next request for
	            				// it skips the fetch.
	            				lastBad7Html = selectedItem.uri;
	            			}

	            			@Override
	            			public void onStreamInfo(final StreamInfo info) {
           						// showTrackInfo clears the task state and swaps the progress
           						// dialog for the card.
           						showTrackInfo(selectedItem, info);
	                		}
	            		};
	                	final DownloadController stationTask = new DownloadController(listener);
	                	trackInfoTask = stationTask;
	            		stationTask.execute(selectedItem.uri);
	    	    	} else {
	    	    		showTrackInfo(selectedItem, StreamInfo.empty());
	    	    	}
    	    	} else {
    	    		gettingTrackInfoItem = selectedItem;

	                // On any result the task state is cleared, the spinner closed and the card
	                // filled; the item title is used when the tags carry no title.
	                final TrackInfoCallback listener = new TrackInfoCallback() {
	                	@Override
            			public void onTrackInfo(final TrackInfo info) {
            				final String title = info != null ? info.title : null;
            				final String artist = info != null ? info.artist : null;
            				final String album = info != null ? info.album : null;
            				final String year = info != null ? info.year : null;
                		    trackInfoTask = null;
            				gettingTrackInfoItem = null;
            			    removeDialog(DIALOG_PROGRESS);

            			    trackInfoTitle = title != null && title.length() > 0 ? title : selectedItem.title;
            			    trackInfoArtist = artist;
            			    trackInfoAlbum = album;
            			    trackInfoYear = year;
            			    trackInfoShoutcast = "";
            			    trackInfoDescription = selectedItem.description;
            				trackInfoScrollY = 0;
            				showingTrackInfo = true;
        	    			
            				showDialog(DIALOG_TRACK_INFO);
                		}
            		};

            		// Assets are read through a file descriptor task, other uris through the
            		// metadata loader.
            		if (selectedItem.isAsset()) {
                	    final AssetDescriptorTask assetTask = new AssetDescriptorTask(listener);

            			trackInfoTask = assetTask;

                		try {
							String path = selectedItem.uri;
							
							// A non-empty playlist folder prefixes the asset path: folder "audio"
							// and uri "a.mp3" give "audio/a.mp3".
							final String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								path = audioFolder + "/" + path;
							}

							final AssetFileDescriptor assetInfo = getAssets().openFd(path);
			    			assetTask.execute(assetInfo);
						} catch (IOException e) {
							// If the asset cannot be opened, the task state is cleared and a
							// posted runnable closes the spinner and shows an error naming the
							// uri.
							e.printStackTrace();
            				trackInfoTask = null;
                			gettingTrackInfoItem = null;

                			if (handler != null) {
                				handler.post(new Runnable() {
        							public void run() {
                	    	 			removeDialog(DIALOG_PROGRESS);
                	    				
                    	    			final String message = getString(R.string.error_getting_track_info,
                	    							selectedItem.uri);
										Toast.makeText(Radio241957.this, message, Toast.LENGTH_LONG).show();
                    			    }
                		    	});
                    	    }
						}
            		} else {
        			    final TrackInfoTask metadataTask = new TrackInfoLoader(listener);
            			trackInfoTask = metadataTask;
            			
                		metadataTask.execute(selectedItem.uri);
                	}
	    		}
			} else {
				// With no item to query, a posted runnable closes the spinner and shows an error.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
	    	    	 		removeDialog(DIALOG_PROGRESS);

							Toast.makeText(Radio241957.this, R.string.error_getting_track_title, Toast.LENGTH_LONG).show();
	    	    		}
	    	    	});
	    		}
			}
			break;
		}
	}

	/** @return a new ProgressDialog or other dialog to display. */
    @Override
	protected Dialog onCreateDialog(final int dialogId) {
    	// Creates each dialog once; DIALOG_TRACK_INFO keeps the inflated view in trackInfoView,
    	// and both dialog types clear their state when dismissed or cancelled.
    	final Dialog dialog;
    	final AlertDialog.Builder builder;
    	final LayoutInflater inflater;
		
		final ProgressDialog progressDialog;
    	
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			// The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface arg0, final int arg1) {
					// OK and cancel both clear the flag, so a closed card is not shown again after
					// recreation.
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return builder.create();
		// Create progress dialog
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Cancelling the spinner cancels the running fetch with interruption and drops
					// its item.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			dialog = progressDialog;
			break;
			
		default:
	    	// Other ids go to the superclass.
	    	dialog = super.onCreateDialog(dialogId);
	    	break;
		}
    	
    	return dialog;
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Request codes 1 to 3 are the sound kinds from requestSetAudio; a grant sets that
			// kind for the stored track index.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared on every result, granted or not, including codes handled by
		// the superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    /** Called after onStop when the current activity is being re-displayed to the user (the user has navigated back to it).  */
    @Override
    protected void onRestart() {
    	// When returning to an expandable playlist, the manager status decides what happens:
    	// EXPANDED starts a new expansion, SAVED loads the saved copy up to one day old.
    	super.onRestart();

    	if (playlistExpandable) {
    		// Ads are reset only on this expandable path.
    		AdLoader.reset();
    		
            final PlaylistStatus status = Radio241957_PlaylistManager.readStatus(this);
       		// Returns after the expansion so the SAVED check does not also load.
       		if (status == PlaylistStatus.EXPANDED) {
	           	expandPlaylist();
	           	return;
       		}
       		if (status == PlaylistStatus.SAVED) {
	           	loadPlaylist(24L * 60 * 60 * 1000);
       		}
    	}
    }

	@Override
    public void onResume() {
    	super.onResume();
    }
    
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress; onPause clears it.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/** Binds the audio service and registers the broadcast receivers. */
    @Override
    public void onStart() {
		// Binds the service and registers the receivers, then refreshes the display; receivers
		// exist only between onStart and onStop.
		final Intent intent;
		
    	super.onStart();

    	// The player type preference is read on every start.
    	playerType = PodcastPreferences.getPlayerType(this);

    	// The bind is skipped while one is connected or still pending, so repeated starts never
    	// bind twice.
    	if (!audioServiceBound && !bindRequested) {
    		bindRequested = true;
    		intent = new Intent("com.CaldeTec.Hits.audio.action.START",
    					null, Radio241957.this, AudioService.class);
    		// The bind intent carries the START action and the player type extra.
    		intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}

		// The service receiver covers state, now-playing text, position, track and error
		// broadcasts.
		if (audioServiceReceiver == null) {
	    	// Tell service to communicate with UI
			final IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// The ringtone receiver listens for the result broadcasts of SetRingtoneService.
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
        // The playlist receiver must be registered before a load or expansion finishes, or that
        // result is missed until the next start.
        if (playlistManagerReceiver == null) {
        	final IntentFilter intentFilter;
        	intentFilter = new IntentFilter("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.CaldeTec.Hits.Radio241957.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null) {
        		broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        	}
        }

    	// Update UI to show state
    	updatePlaybackUi();
    }

	// Saves the playlist, unbinds the service and unregisters the receivers.
	@Override
    public void onStop() {
    	super.onStop();
    	
    	// An expandable playlist is saved on every stop unless the manager is already saving.
    	if (playlistExpandable) {
    		if (!Radio241957_PlaylistManager.isSaving(this)) {
    			savePlaylist();
    		}
    	}
    	
    	// Cancelling lets the cache task stop at its next row check, and onPostExecute is skipped
    	// after a cancel.
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

    	// Unbinds whenever a bind was requested, connected or not.
    	if (audioServiceBound || bindRequested) {
	    	// Unbind from service
	        unbindService(audioServiceConnection);
	        // Both flags reset so the next onStart binds again.
	        audioServiceBound = false;
	        bindRequested = false;
    	}

        if (audioServiceReceiver != null) {
	        // Disconnect broadcast receiver
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
	        // Disconnect broadcast receiver
	        broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
	        // Disconnect broadcast receiver
	        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // Both restart from onServiceConnected and updatePlaybackUi after the next onStart.
        if (blinker != null) blinker.stop();
        // Any updater chain is removed and the time is left visible, since the blinker may have
        // hidden it.
        if (currentTimeView != null) {
        	currentTimeView.removeCallbacks(progressUpdater);
        	currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared references are looked up again on next use, and the cleared title view makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

    	// The animation stops, and the pending flag is cleared too.
    	stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, and its item and the service reference are dropped
        // before the superclass destroys the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the player controls.
	 */
    @Override
    public void onClick(final View view) {
    	// Clicks from a null view are ignored.
    	if (view == null) return;
    	switch(view.getId()) {
	    	case R.id.play:
	    		// Play hands the playlist to the service and starts the playlist's current index,
	    		// or 0 when there is no playlist.
	    		if (audioService != null) {
	    			audioService.setPlaylist(playlist);
		    		audioService.playerType = 3;
		        	final Intent intent = new Intent(audioService.getPlayAction(), null,
		        			this, audioService.getClass());
		        	int trackIndex = playlist != null?playlist.getCurrentIndex():0;
		        	intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", trackIndex);
		        	intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
			    	startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
	    		}
	    		break;
	    		
	    	// Pause and stop are sent only when a service is bound.
	    	case R.id.pause:
	    		if (audioService != null) {
		        	startService(new Intent(audioService.getPauseAction(), null,
		        			this, audioService.getClass()));
	    		}
	    		break;
	    		
	    	case R.id.stop:
	    		if (audioService != null) {
		        	startService(new Intent(audioService.getStopAction(), null,
		        			this, audioService.getClass()));
	    		}
	    		break;
	    		
	    	// While this list is playing, prev and next go to the service; otherwise only the
	    	// local selection moves and the rows are redrawn.
	    	case R.id.prev:
	    		if (isPlaybackActiveForPlaylist()) {
		        	startService(new Intent(audioService.getPreviousAction(), null,
		        			this, audioService.getClass()));
	    		} else {
	    			if (playlist != null) {
	    				playlist.previous();

	    				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) adapter.notifyDataSetChanged();
	    			} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}
	    		}
				break;
					
	    	case R.id.next:
	    		if (isPlaybackActiveForPlaylist()) {
		        	startService(new Intent(audioService.getNextAction(), null,
		        			this, audioService.getClass()));
	    		} else {
	    			if (playlist != null) {
	    				playlist.next(Playlist.AdvanceReason.MANUAL);

	    				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) adapter.notifyDataSetChanged();
	    			} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}
	    		}
				break;
				
	    	case R.id.indicator_shuffle:
	    		// Shuffle toggles against the persisted mode, so the button follows what was saved
	    		// rather than the playlist field.
	    		if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
				break;
				
	    	case R.id.indicator_repeat:
	    		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
	    		// it starts from OFF.
	    		switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				default:
					break;
				}
				break;
		}
    }
}
