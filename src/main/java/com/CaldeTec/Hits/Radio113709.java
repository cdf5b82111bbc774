/*
 * Runs a radio screen that lists the tracks of one playlist and plays them through a bound
 * AudioService, using service intents for commands and local broadcasts for replies. At creation
 * the playlist is either built at once from resource arrays or requested from
 * Radio113709_PlaylistManager. The manager's load, expand and error broadcasts arrive in
 * PlaylistManagerReceiver, which hands the new playlist to the service. AudioServiceReceiver and
 * syncPlaybackUi keep the control bar in step with the service, but only while the service holds
 * this activity's playlist. Binding and receiver registration start in onStart and end in onStop,
 * and a pending auto-play is used up once by whichever of the service connection or refreshList
 * first finds both a playlist and a service.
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
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;

/**
 * Acts as the click listener for the play, pause and stop buttons and as the adapter's row-click
 * and context-menu listener, so row taps and long presses end up in onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Radio113709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean logEnabled = true;
	/**
	 * A single static checker is shared by every instance and is queried in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Names the preferences file that getAppPreferences opens to keep the shuffle and repeat
	 * modes; the list position goes to the activity's own getPreferences(0) file instead.
	 */
	private static final String PREFS_NAME = "com.CaldeTec.Hits.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The KEY_ constants below are Bundle keys written in onSaveInstanceState and read back in
	 * onCreate, so each pair must use the same constant.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STARTING_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * The same file name goes to load, save, expand and the pending load intent, so they all act
	 * on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio113709_playlist.json";
	private static final String PLAYLIST_FOLDER = "Radio113709/radio_playlist_11";

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing
	 * DIALOG_GETTING_TRACK_INFO is what starts the track info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes shared by the storage permission request and the switch in
	 * setRingtoneWithPermission; SAVE_RINGTONE_REQUEST leads to a notification sound, not a
	 * ringtone, and CHECK_WRITE_SETTINGS_REQUEST is used only with startActivityForResult.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int SAVE_RINGTONE_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int CHECK_WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Sound type values passed to SetRingtoneService and getSoundTypeName; getSoundTypeName throws
	 * for any value other than these three.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	/**
	 * Each receiver is null while unregistered: onStart creates and registers it only when null,
	 * and onStop unregisters it and sets it back to null, so registrations never double up.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// The media controller service that actually plays the audio
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested marks a
	 * bindService call still waiting for it; onStart and playTrackAt check them to avoid binding
	 * twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// The service that downloads and caches the audio
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheCallback cacheCallback;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio113709.PlaylistCacheTask cacheTask;

	// Local broadcast manager to receive intents from AudioService
	private LocalBroadcaster localBroadcastManager;

	// The currently loaded playlist
	private Playlist playlist;

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO, then filled by onPrepareDialog and read
	 * for its scroll offset in onSaveInstanceState; null until that dialog has first been created.
	 */
	private View trackInfoView;

	// Layout manager for recycler view
	protected LinearLayoutManager layoutManager;

	// Recycler view to display the list of audio tracks
	protected RecyclerView recyclerView;

	// Progress indicator for the refresh button
	private MenuItem refreshMenuItem;

	// Item whose track info is being fetched
	AudioItem pendingTrackInfoItem;
	/**
	 * Fetch now running for pendingTrackInfoItem; cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;

	// Station used when nothing else describes what is playing
	int defaultSourceId = -1;

	// Last stream address that was checked for track info
	volatile String lastBadHtml;

	// Requested permissions
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the item (it is set from the position argument), paired with
	 * pendingRequestCode; -1 in both means no request is waiting, and every path resets them
	 * together.
	 */
	private int pendingRequestType = -1;

	// Playback mode to play streaming files
	private PlayerType playerMode = PlayerType.STREAM;

	// Current player state
	private String statusText;
	/**
	 * True only on a fresh launch that did not come from the notification; refreshList or the
	 * service connection uses it once to start track 0.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Set from the AutoPlayTrack extra on a fresh launch; when 0 or more it takes priority over
	 * shouldAutoPlay, and it goes back to -1 once used.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Set when showRefreshButton runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation. It is also kept across recreation in the Bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; true whenever the playlist is expandable.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Decides whether the playlist comes from the playlist manager (load, expand, save) or is
	 * built directly from resources; onRestart and onStop act only when it is true.
	 */
	private boolean playlistExpandable;

	// Toolbar state
	private int toolbarColor;
	/**
	 * Overwritten by applyToolbarColors in onCreate and on every toolbar swatch, and it is the
	 * base for accentColor.
	 */
	private int contentColor = -536870913;
	private int accentColor = -536870913;

	// Indicate whether the activity has been restored from a cached state
	private boolean retainedInstance;

	// True if the track info dialog was showing on screen last time we tried
	// to save state.
	boolean showingTrackInfo;

	// Text to go in the track info dialog
	String trackInfoTitle;
	/**
	 * showTrackInfo fills the title, stream and description fields and blanks artist, album and
	 * year; onPrepareDialog hides each section whose text is null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Taken from the dialog's scroll view in onSaveInstanceState, applied in onPrepareDialog, and
	 * reset to 0 by showTrackInfo for each new item.
	 */
	int trackInfoScrollY;

	// Player controls
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText; blinkTimer toggles its visibility and
	 * progressUpdater posts itself on it.
	 */
	private TextView currentTimeView;
	/**
	 * Set to null in onStop and playTrackAt so the next setTrackTitle looks the view up again;
	 * syncPlaybackUi only sets the title while this is null.
	 */
	private TextView trackTitleView;
	/**
	 * Found in onCreate or lazily in updatePlayPauseButtons, which shows exactly one of the play
	 * and pause buttons when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * One Toast is reused, so a new announcement replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	// Context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which selections
	 * onContextItemSelected acts on; the ringtone entry also needs hasTelephony.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, the options menu shows the share item as an action with an icon; when false the
	 * item is removed.
	 */
	private boolean showShareAction = true;

	// Visibility of the elapsed time while blinking
	private boolean timeVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
	 * fetch failure paths post through it to touch dialogs safely.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	// Connection to the audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service object comes from the ServiceBinder's serviceRef; the null checks below
			// still guard audioService because the reference may yield null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			// A paused state brings no new broadcast after binding, so the elapsed-time blink has
			// to be started here.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds the same playlist, its instance is adopted so
					// the list shows the service's current index and state.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// When the service has no playlist or an empty one, it gets this activity's
					// playlist; if it holds a different non-empty playlist, nothing is handed over
					// and its playback is left alone.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				// Auto-play may only start when the service is stopped, or paused on another
				// playlist. For example, paused on this same playlist gives false, so reconnecting
				// never replaces a paused track of this list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// An explicit index beats shouldAutoPlay; both are cleared even when playback was
				// refused, so auto-play is tried at most once, and the return skips the track 0
				// case.
				if (autoPlayIndex >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					shouldAutoPlay = false;
					return;
				}

				if (shouldAutoPlay)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps the last reference.
			serviceBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The current cache is set before the activity's own cache file is loaded.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadCacheFile("Radio113709_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Drops the callback together with the binding.
			cacheCallback = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Order of precedence: stored preference, then the activity playlist's mode, then the
	 * service's, then SEQUENTIAL. The stored string is written only by setShuffleMode with
	 * mode.name(), so valueOf reads back a valid name.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		String storedMode = getAppPreferences().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Listens for broadcast intents from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// playback started from another list never drives this control bar.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
				// valueOf expects the extra to hold an exact State name; a missing or unknown
				// value throws here.
				AudioService.State state = AudioService.State.valueOf(stateString);

				switch (state)
				{
					case Stopped:
					{
						// seekBar is set to null in onStop, so the Stopped case looks it up again
						// before resetting it.
						if (seekBar == null)
						{
							if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null)
							{
								seekBar.setProgress(0);
							}
						}
						else
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// After a stop the title is blanked, unless it already shows the no-track
						// text, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// syncPlaybackUi restarts progressUpdater, which stops rescheduling itself
						// when playback is not playing.
						syncPlaybackUi();

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							// Only Paused starts the blink; Stopped, Playing and Preparing stop it
							// and make the time visible again.
							blinkTimer.start();
						}
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							// Preparing shows the new track's text and the pause button before
							// sound starts, and puts the progress back to 0:00.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					default:
						break;
				}

				// After any state change the whole list is redrawn so each row shows the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra feeds both the seek bar progress and TimeFormatter, so
					// both use the same units; it defaults to 0 when absent.
					int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String msg = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. When the service is stopped and the
				// title is not already that string, non-empty text is blanked; for example,
				// stopped with statusText "Song A" sets the title to "".
				if (msg == null || msg.length() == 0)
				{
					msg = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						msg = "";
					}
				}

				setTrackTitle(msg);
			}
			else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title unchanged.
				String msg = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");

				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	// Listens for broadcast intents from AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Listens for broadcast intents from the RingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Listens for broadcast intents from the PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean usingLoadedPlaylist = true;

				// Checked before playlist is replaced: false when there is no service or the
				// service holds another playlist, and true when the service holds this list or
				// none at all, so only then is the loaded list handed over.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					usingLoadedPlaylist = false;
				}

				// Repeat is always reset to OFF for a loaded playlist, while shuffle comes from
				// getPlayOrder.
				Playlist.RepeatMode lastMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlayOrder();

				// The loaded playlist is read from the manager's static current playlist, not from
				// the broadcast intent.
				Playlist loadedPlaylist = Radio113709_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = lastMode;
					playlist.shuffleMode = order;

					applyLoadedPlaylist(playlist);

					refreshList();

					// The loaded playlist is also handed back to the manager to be saved under
					// PLAYLIST_FILENAME.
					savePlaylist();

					if (usingLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.State.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the manager is asked to expand one from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean usingLoadedPlaylist = true;

				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					usingLoadedPlaylist = false;
				}

				// Same steps as the loaded case, but without saving, since expandPlaylist asks the
				// manager to save after expanding, and without the control bar sync.
				Playlist.RepeatMode lastMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlayOrder();

				Playlist loadedPlaylist = Radio113709_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = lastMode;
					playlist.shuffleMode = order;

					applyLoadedPlaylist(playlist);

					refreshList();

					if (usingLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops whether or not a playlist was obtained.
				hideRefreshButton();
			}
			else if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// Only ERROR_EXPANDING stops the refresh animation; a status name the enum
					// does not know makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshButton();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	// Hand a newly loaded playlist to the audio service, keeping its current track selected
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		// Hands the loaded list to the service while keeping its playing track selected. Callers
		// set playlist to loadedPlaylist first, so the isEqualTo test compares the service's list
		// against the new one.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null)
			{
				Playlist.prepare();

				if (!oldPlaylist.isEqualTo(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(loadedPlaylist))
					{
						// The service holds a different playlist, so it keeps it and nothing is
						// handed over.
						return;
					}

					int oldIndex = oldPlaylist.getCurrentIndex();

					// The old index is trusted only when it still points at the item the service
					// is playing; otherwise the item is looked up again. For example, old index 3
					// with a new track inserted at the top is found by indexOf at 4.
					if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							oldIndex = loadedPlaylist.indexOf(item);

							if (oldIndex == -1)
							{
								// When the item itself is not found, a match on uri alone is
								// tried; -1 from both leaves the loaded list's index unchanged.
								oldIndex = loadedPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							oldIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(oldIndex))
					{
						loadedPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// Copying the service's state lets saveListPosition record what the service is
				// doing.
				loadedPlaylist.playerState = audioService.getState();
			}

			// When the service had no playlist, the loaded one is handed over directly.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	// Describe an audio track for sharing
	private String trackDescription(AudioItem item)
	{
		// Builds "Title (Artist, Album, Year)" leaving out empty parts and their commas, then adds
		// the uri when the item has a URL. For example, title "Song", no artist, album "Hits",
		// year "1999" gives "Song (Hits, 1999)".
		String albumInfo = "";

		if (item != null)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean useArtist = false;
			boolean useAlbum = false;
			boolean useYear = false;

			if (title == null || title.length() <= 0)
			{
				// An untitled item is described by its uri alone, without the hasUrl check.
				String desc = item.uri;

				if (desc != null && desc.length() > 0)
				{
					albumInfo = item.uri;
				}
			}
			else
			{
				albumInfo = title;

				useArtist = artist != null && artist.length() > 0;
				useAlbum = album != null && album.length() > 0;
				useYear = year != null && year.length() > 0;

				if (useArtist || useAlbum || useYear)
				{
					albumInfo += " ";
					albumInfo += "(";

					if (useArtist)
					{
						albumInfo += artist;
						if (useAlbum)
						{
							albumInfo += ", ";
							albumInfo += album;
						}
						if (useYear)
						{
							albumInfo += ", ";
							albumInfo += year;
						}
					}
					else if (useAlbum)
					{
						albumInfo += album;
						if (useYear)
						{
							albumInfo += ", ";
							albumInfo += year;
						}
					}
					else if (useYear)
					{
						albumInfo += year;
					}

					albumInfo += ")";
				}

				if (item.hasUrl())
				{
					if (albumInfo.length() > 0)
					{
						albumInfo += " ";
					}

					albumInfo += item.uri;
				}
			}
		}

		// An empty description returns "" rather than a bare listening_to text, so callers can
		// fall back to the station name.
		return albumInfo.length() == 0 ? "" : getString(R.string.listening_to, albumInfo);
	}

	// Set the track title text
	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, so it can be saved and compared in
		// the broadcast handlers.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// Set the text on the current time on the control bar.
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			// Looked up on first use and cached; onStop leaves this reference in place.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	// Keeps the SeekBar and elapsed time in sync with playback progress
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Posts itself again every second only while the service is playing, so the chain ends
			// on pause or stop, and syncPlaybackUi starts a new one. A position of -1 shows 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Without a seek bar the chain runs on currentTimeView, which
						// setCurrentTimeText has just looked up.
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Request permission to write the selected track as a ringtone, notification or alarm sound
	private void setRingtoneWithPermission(int requestType, int position)
	{
		// The request type goes into pendingRequestCode and the item position into
		// pendingRequestType. Without storage permission the method returns after either a
		// rationale dialog or a direct request, leaving both values for
		// onRequestPermissionsResult; with permission it acts at once and clears them.
		pendingRequestCode = requestType;
		pendingRequestType = position;

		if (ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						switch (arg1)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads pendingRequestCode from the field because the dialog
								// listener runs later.
								ActivityCompat.requestPermissions(Radio113709.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingRequestType = -1;

								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}

			// The pending values stay set so onRequestPermissionsResult can finish the request.
			return;
		}

		switch (requestType)
		{
			case RINGTONE_REQUEST:
				setItemAsSound(position, TYPE_RINGTONE);
				break;

			case SAVE_RINGTONE_REQUEST:
				// SAVE_RINGTONE_REQUEST sets a notification sound.
				setItemAsSound(position, TYPE_NOTIFICATION_SOUND);
				break;

			case ALARM_REQUEST:
				setItemAsSound(position, TYPE_ALARM_SOUND);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	// Ask the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; onCreate
		// passes 24 hours, or 0 when track info is being restored.
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.LOAD", null, this, Radio113709_PlaylistManager.class);

		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	// Show the track info dialog for an item
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clearing the task and the pending item first means a later state save no longer records
		// a fetch in progress; the dialog work is posted to handler so it runs on the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					public void run()
					{
						String streamInfoText;

						// Removing the progress dialog makes it be created and prepared again next
						// time, which starts a fresh fetch.
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						// StreamInfo.empty() is compared by identity and means no stream info. The
						// title gets the stream's song after two line separators, for example
						// "Station", a blank line, then "Song".
						if (info == null || info == StreamInfo.empty())
						{
							trackInfoTitle = item.title;
							streamInfoText = "";
						}
						else
						{
							String newLine = System.getProperty("line.separator");
							if (info.getTitle().length() > 0)
							{
								trackInfoTitle = item.title + newLine + newLine + info.getTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}

							// A non-zero status picks the online text; the stream lines are joined
							// with the platform line separator.
							streamInfoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							streamInfoText += newLine;
							streamInfoText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
							streamInfoText += newLine;
							streamInfoText += getString(R.string.metadata_peak_listeners, info.peakListeners);
							streamInfoText += newLine;
							streamInfoText += getString(R.string.metadata_max_listeners, info.maxListeners);
							streamInfoText += newLine;
							streamInfoText += getString(R.string.metadata_bitrate, info.bitrate);
						}

						trackInfoShoutcast = streamInfoText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						// showingTrackInfo must be true before showDialog, since onPrepareDialog
						// fills the view only then.
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	// Change the shuffle mode and remember it
	private void setShuffleMode(Playlist.ShuffleMode mode, String announcement)
	{
		if (playlist != null)
		{
			// Both the activity playlist and the service's playlist are updated, since they may be
			// different objects; commit writes the preference at once, and a null or empty
			// announcement shows no toast.
			playlist.shuffleMode = mode;
		}

		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}

		if (p != null)
		{
			p.shuffleMode = mode;
		}

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}

	// Change the repeat mode and remember it
	private void setRepeatMode(Playlist.RepeatMode mode, String announcement)
	{
		if (audioService != null)
		{
			// The repeat mode goes through the service's setter rather than its playlist, then is
			// stored under PREF_REPEAT_MODE.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}

	// Show an OK/Cancel dialog
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		// OK and Cancel share one listener, which tells them apart by the button argument;
		// dismissing with Back calls cancelListener instead.
		dialogBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	// Show either the play or the pause button
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing this activity's playlist; for example, when another
		// playlist is playing the play button stays visible.
		boolean adjustedPlaying = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (adjustedPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (adjustedPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the address differs from the last one checked
	private boolean isNewHtml(String html)
	{
		// A null address gives false; any other address counts as new unless it equals
		// lastBadHtml, which is kept across recreation in the Bundle.
		return html != null && !html.equals(lastBadHtml);
	}

	// Ask the user to allow this app to modify system settings
	private void requestWriteSettingsPermission(int requestType, int position)
	{
		pendingRequestCode = requestType;
		pendingRequestType = position;

		// OK opens the system write-settings screen for this package; the result returns to
		// onActivityResult with CHECK_WRITE_SETTINGS_REQUEST, which resumes the request from the
		// pending values.
		showConfirmDialog( getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				switch (arg1)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
					startActivityForResult(intent, CHECK_WRITE_SETTINGS_REQUEST);
					break;
				}

				default:
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface arg0)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	private void showToast(String s)
	{
		// Null or empty text is ignored.
		if (s != null && s.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	// Set the color of the controls on the toolbar; -1 takes the theme's content color.
	private void applyToolbarColors(int c)
	{
		// With -1 the content color comes from the toolbar theme, and if there is no such theme
		// the previous contentColor stays. The accent is a tint of it from the same theme, and the
		// color is applied with SRC_IN filters to the buttons and as text color to the title and
		// time.
		if (c == -1)
		{
			int theme = DisplayUtils.getThemeResId(this, com.CaldeTec.Hits.R.attr.toolbar_theme);
			if (theme != 0)
			{
				contentColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, theme));
			}
		}
		else
		{
			contentColor = c;
		}

		accentColor = contentColor;

		int theme = DisplayUtils.getThemeResId(this, com.CaldeTec.Hits.R.attr.toolbar_theme);
		if (theme != 0)
		{
			accentColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, theme), contentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(contentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(contentColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Set an audio item as ringtone, notification or alarm sound
	private void setItemAsSound(int position, int type)
	{
		// Checks come in order: storage mounted, a playlist, a valid index, not a live stream, and
		// a phone radio for ringtones; only then does SetRingtoneService get the item, the
		// playlist folder and the type.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private static String buildEventName()
	{
		// Lowercases the prefix, giving radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	// Select a track and start playing it
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			// The index is set before the playlist is handed to the service, so the service
			// receives it already selected.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent unless the adapter has an item at the position and the service exists,
		// although the playlist index has already moved.
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view lets syncPlaybackUi write the new track's title.
			trackTitleView = null;

			// When not yet bound, the bind reuses the play intent; the return skips the sync,
			// because onServiceConnected does it.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			syncPlaybackUi();
		}
	}

	// Handle item click events
	@Override
	public final void onTrackClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	// Build the context menu
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the action as its group id and the track position as its item id, which
		// is how onContextItemSelected decodes it; the track info entry is added only when the
		// item exists.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio113709_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Continue a pending request after the user returns from the write settings screen
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Returning from the write-settings screen resumes the pending request if the app may
			// now write settings; otherwise the request is dropped. Before Android M
			// canWriteSettings is always true.
			case CHECK_WRITE_SETTINGS_REQUEST:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestType != -1)
					{
						setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}

				break;
			}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handle the player control buttons
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Play sends the playlist's current index, or 0 with no playlist. Previous and next go
			// to the service while it plays this playlist; otherwise only the selection in the
			// playlist moves and the list is redrawn.
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode order = getPlayOrder();
				// Only SEQUENTIAL counts as off, so every other mode switches to SEQUENTIAL.
				if (order == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist the
				// cycle starts from OFF.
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
			}
		}
	}

	// Handle item context menu selections; the group id tells the action
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean logSelection = false;

		// The item id carries the track position and the group id the action; -1 and unknown
		// groups go to the superclass. An intent set in a case is started once after the switch.
		int position = item.getItemId();
		if (position != -1)
		{
			int category = item.getGroupId();
			switch (category)
			{
				// Track info
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// Only records the item and shows the progress dialog; onPrepareDialog
							// starts the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				// Ringtone
				case 1:
				{
					if (ringtoneEnabled)
					{
						// Writing system settings is checked first, then setRingtoneWithPermission
						// checks storage permission.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(RINGTONE_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_REQUEST, position);
						}
					}

					break;
				}

				// Notification sound
				case 2:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SAVE_RINGTONE_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(SAVE_RINGTONE_REQUEST, position);
						}
					}

					break;
				}

				// Alarm sound
				case 3:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(ALARM_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(ALARM_REQUEST, position);
						}
					}

					break;
				}

				// Share
				case 4:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								String msg = trackDescription(audioItem);

								if (msg.length() == 0)
								{
									// With nothing to describe the track, the share text names the
									// default station instead.
									msg = getString(R.string.listening_to, StationNameHelper.getStationName(this, defaultSourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				}

				// Download and play
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// The play intent is wrapped in a PendingIntent that the cache service
							// fires after the download, and it carries a second PendingIntent that
							// reloads this playlist. Each gets its own IdGenerator request code so
							// one cannot replace the other.
							int nextId = IdGenerator.next();

							Playlist localPlaylist = playlist;

							String playlistTitle = audioItem.title;
							Intent playIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

							if (localPlaylist != null)
							{
								playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", localPlaylist.id);
							}
							playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", Radio113709_PlaylistManager.getActionPrefix());

							if (playlistTitle != null && !playlistTitle.isEmpty())
							{
								playIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", playlistTitle);
							}

							Intent loadPlaylistIntent = Radio113709_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
							playIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request is sent as a DOWNLOAD intent with the autoplay
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(downloadIntent);
								}

								logSelection = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				// Download file
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Without a bound cache service the DOWNLOAD intent is left in intent
							// and started after the switch.
							if (audioCacheService == null)
							{
								intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
							}
							else
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}

					break;
				}

				// Cancel download
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				// Play track
				case 14:
				case 15:
				{
					playTrackAt(position);
					logSelection = true;

					break;
				}

				// Pause track
				case 16:
				{
					// Pause and stop are sent only when the position is the current track of the
					// service's playlist and that playlist is this one.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}

					break;
				}

				// Stop track
				case 17:
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}

					break;
				}

				// Reset track
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean listChanged = false;

						// For the playing track, playback is reset and its stored position set to
						// 0; any other track only has its position set to 0, and only when the
						// cache service is bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							// Stop playback
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.resetPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
							}

							listChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
							listChanged = true;
						}

						if (listChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				// Delete cached file
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Without a bound cache service a DELETE intent is started after the
							// switch; otherwise the file is deleted directly.
							if (audioCacheService == null)
							{
								intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
							}
							else
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			if (intent != null)
			{
				startService(intent);
			}

			if (logSelection)
			{
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the control bar, wires the buttons and the list, restores saved state, reads
		// the launch extras, and only then picks where the playlist comes from, since the
		// auto-play and track-info flags affect that choice.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcaster.getInstance(this);

		setToolbarTitle(R.string.Radio113709_activity_title);

		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null)
		{
			// Setting the inflated id to NO_ID lets the inflated layout keep its own root id; a
			// failed inflate hides the stub.
			audioControlsStub.setLayoutResource(R.layout.radio_controls);
			audioControlsStub.setInflatedId(View.NO_ID);
			View inflater = audioControlsStub.inflate();
			if (inflater == null)
			{
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultSourceId == -1)
		{
			// The default station is looked up only while still -1.
			defaultSourceId = StationNameHelper.getStationId(this);
		}

		// True if track info was showing or being fetched before the restart
		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			// Restoring track info counts both a dialog that was showing and a fetch that was in
			// progress, and either one makes the load below ask for a maximum age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

			// The pending item comes back as a Parcelable so that recreating the progress dialog
			// can restart its fetch.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_STARTING_PROGRESS_WHEN_ACTION_READY);
			refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Only a fresh start reads AutoPlayTrack, so recreation never auto-plays; a launch
			// from the notification also turns off shouldAutoPlay.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		shouldAutoPlay = savedInstanceState == null && !fromNotification;

		// While the manager is still loading or expanding, no new request is made; its broadcast
		// will deliver the playlist.
		if (!Radio113709_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113709_track_types, R.array.Radio113709_track_files);

			if (playlistExpandable)
			{
				refreshActionNeeded = true;

				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				long maxAgeMillisecs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || restoringTrackInfo)
				{
					maxAgeMillisecs = 0;
				}

				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// A non-expandable playlist is built at once from four resource arrays, with the
				// class name as id, the same id expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio113709_track_files,
						R.array.Radio113709_track_titles, R.array.Radio113709_track_descriptions,
						R.array.Radio113709_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlayOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				// refreshList can auto-play only if the service is already connected; otherwise
				// onServiceConnected does it.
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113709_track_types, R.array.Radio113709_track_files);

				// On recreation the Bundle values of these flags are kept; only a fresh start
				// recomputes them.
				refreshActionNeeded = playlistExpandable;
			}

			if (Radio113709_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's content color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Track info dialog: OK or cancel clears showingTrackInfo so it is not restored. Progress
		// dialog: cancelling stops the running fetch and removes the dialog so it is rebuilt next
		// time.
		Dialog result;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();

				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								// cancel(true) may interrupt the fetch while it runs.
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);

				result = dialog;

				break;
			}

			default:
			{
				result = super.onCreateDialog(id);
			}
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is kept as an always-shown action only when showShareAction is set.
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded)
		{
			// refreshMenuItem must be set before showRefreshButton, or it would defer the
			// animation again instead of starting it.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// Cancels the fetch, stops the blink and drops the service reference; unbinding is done
		// earlier, in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Repeat items count as handled only with a playlist. Shuffle items leave handled false,
		// so super.onOptionsItemSelected still receives them.
		boolean handled = false;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode order;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_off:
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(order, null);

				break;
			}

			case R.id.shuffle_mode_on:
			{
				order = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(order, null);

				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;

				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before re-expanding, so the list can scroll back to
				// it.
				saveListPosition();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}

			case R.id.share:
			{
				String msg = "";

				// The share text is the service's now-playing text plus the item's uri when it has
				// a URL, even if the service plays another playlist; otherwise the selected item's
				// description, and finally the station name.
				if (audioService != null && audioService.hasTrack())
				{
					msg = audioService.getNowPlayingText();
					if (msg == null || msg.length() <= 0 || msg.equals(getString(R.string.no_track)))
					{
						msg = "";
					}
					else
					{
						msg = getString(R.string.listening_to, msg);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.hasUrl())
						{
							if (msg.length() > 0)
							{
								msg += " ";
							}
							msg += currentItem.uri;
						}
					}
				}
				else if (playlist == null || playlist.getCurrentIndex() == -1)
				{
					msg = "";
				}
				else
				{
					AudioItem selectedItem = playlist.getCurrentItem();
					msg = trackDescription(selectedItem);
				}

				if (msg.length() == 0)
				{
					msg = getString(R.string.listening_to, StationNameHelper.getStationName(this, defaultSourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(intent);

				handled = true;

				break;
			}

			default:
				break;
		}

		if (handled)
		{
			return true;
		}

		if (super.onOptionsItemSelected(item))
		{
			return true;
		}

		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list position and the playlist state every time the activity leaves the
		// foreground.
		saveListPosition();
		retainedInstance = false;
	}

	// Fill in the track info dialog, or start fetching the track info
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream, description) shows its heading, rule and text
		// only when its text is non-empty, and otherwise hides all three.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
		{
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				String title;

				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					title = trackInfoTitle;
				}
				else
				{
					title = getString(R.string.track_has_no_title);
				}

				titleText.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the text has been laid out and the
						// scroll range exists.
						scrollView.post
						(
							new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// A live stream is queried again only when its uri differs from lastBadHtml;
				// otherwise the dialog opens at once with empty stream info.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						StreamInfoListener listener = new StreamInfoListener(this, item);

						DownloadController streamInfoTask = new DownloadController(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener(this, item);

					// Assets are read through a file descriptor from the app's assets; other items
					// are loaded by uri.
					if (item.isAsset())
					{
						AssetDescriptorTask assetTask = new AssetDescriptorTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String assetFilename = item.uri;
							// A non-empty asset folder is put in front of the file name.
							String assetFolder = playlist != null ? playlist.folder : null;
							// A non-empty folder is joined with a slash; for example, folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder))
							{
								assetFilename = assetFolder + "/" + assetFilename;
							}

							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilename)});
						}
						catch (IOException ex)
						{
							// When the asset cannot be opened, the fetch state is cleared and the
							// failure is posted to the main thread.
							ex.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoFailure(this, item));
							}
						}
					}
					else
					{
						TrackInfoLoader loader = new TrackInfoLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// With no pending item, for example when the dialog is recreated after the
					// item was cleared, a MissingItemTask is posted instead.
					handler.post(new MissingItemTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// pendingRequestType holds the item position. When granted, the sound is set; when denied,
		// nothing happens. The pending values are cleared after every code, including those passed
		// to the superclass.
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingRequestType, TYPE_RINGTONE);
				}

				break;
			}

			case SAVE_RINGTONE_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingRequestType, TYPE_NOTIFICATION_SOUND);
				}

				break;
			}

			case ALARM_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingRequestType, TYPE_ALARM_SOUND);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	// Reload or re-expand an expandable playlist when returning to the activity
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists refresh here: an EXPANDED status re-expands, SAVED reloads
		// with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Radio113709_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only while a fetch is in progress, and the scroll offset only
		// while the dialog is showing.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_STARTING_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	// Bind to the audio service and listen for broadcasts
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;

				// Binds with the START action and the player type extra; the connection callback
				// then reconciles playlists and handles auto-play.
				Intent intent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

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
			{
				// All three receivers use the local broadcaster, so they only hear broadcasts sent
				// through it.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.CaldeTec.Hits.Radio113709.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Updates the control bar from any service reference already held; a new binding syncs
		// again in onServiceConnected.
		syncPlaybackUi();
	}

	// Save the playlist, unbind and stop listening for broadcasts
	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio113709_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in progress, and clearing both flags lets onStart
		// bind again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// Cached views are dropped so they are looked up again after a restart; hideRefreshButton
		// also clears startProgressWhenReady.
		trackTitleView = null;

		seekBar = null;

		hideRefreshButton();
	}

	// Color the control bar to match the toolbar
	@Override
	protected void onToolbarSwatchReady(int color, int colorContent)
	{
		// A color of -1 keeps the control bar background, while colorContent is passed through, so
		// -1 there picks the theme color.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(colorContent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Name of a sound type for messages
	private String getSoundTypeName(int soundType)
	{
		// Maps a sound type to its display name and throws IllegalArgumentException for any other
		// value.
		String result;
		int soundNameId;

		switch(soundType)
		{
			case TYPE_RINGTONE:
			{
				soundNameId = R.string.ringtone;
				break;
			}

			case TYPE_NOTIFICATION_SOUND:
			{
				soundNameId = R.string.notification_sound;
				break;
			}

			case TYPE_ALARM_SOUND:
			{
				soundNameId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		result = getString(soundNameId);

		return result;
	}

	// Ask the playlist manager to expand the playlist from the resources
	private void expandPlaylist()
	{
		// The playlist built here is stored as the manager's current playlist before the service
		// starts; the manager expands it from the four resource ids and saves it to
		// PLAYLIST_FILENAME, then replies with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113709_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist p = expander.build();

		Radio113709_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113709_track_files);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113709_track_titles);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113709_track_descriptions);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113709_track_types);

		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The refresh animation runs until the expanded or error broadcast stops it.
		showRefreshButton();
	}

	// Show the playlist and start any pending automatic playback
	private void refreshList()
	{
		// The adapter is created once and afterwards only given the new playlist; the scroll
		// position is then restored.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113709));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Auto-play here needs a connected service; otherwise the flags are left for
		// onServiceConnected. Either way they are cleared once tried, even if the service refused.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayIndex);
				}

				autoPlayIndex = -1;
			}
			else if (shouldAutoPlay)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			shouldAutoPlay = false;
		}
	}

	private SharedPreferences getAppPreferences()
	{
		SharedPreferences result = null;
		// Mode 0 opens the file in private mode.
		result = getSharedPreferences(PREFS_NAME, 0);

		return result;
	}

	// Scroll the list to the saved position
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// Reads the index saved by saveListPosition, defaulting to the top of the list.
			int firstVisibleItemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}
	}

	// Save the list position and the playlist state
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when there is none, plus the playlist's
			// player state and current index; commit writes them at once.
			int lastVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastVisibleItemIndex == RecyclerView.NO_POSITION)
			{
				lastVisibleItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", lastVisibleItemIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Indicate whether the audio service is using this playlist
	private boolean isPlayingPlaylist()
	{
		// False without a service or a playlist; otherwise true only when the service holds this
		// same playlist.
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		boolean ok = true;

		// Settings.System.canWrite exists only from Android M, and earlier versions need no
		// separate grant, so they get true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ok = Settings.System.canWrite(this);
		}

		return ok;
	}

	// False only when the device reports that it has no phone radio
	private boolean hasTelephony()
	{
		// Only a manager reporting PHONE_TYPE_NONE gives false; a missing manager counts as
		// telephony.
		boolean telephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				telephony = false;
			}
		}

		return telephony;
	}

	private static boolean isStorageMounted()
	{
		// True only when external storage is fully mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Animate the refresh button, or remember to do it once the menu exists
	private void showRefreshButton()
	{
		// Without the menu item the animation is deferred through startProgressWhenReady, which
		// onCreateOptionsMenu checks.
		if (refreshMenuItem != null)
		{
			ActionViewAnimator.start(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	// Stop animating the refresh button
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			ActionViewAnimator.stop(refreshMenuItem);
		}

		// Clearing the flag also cancels a deferred start.
		startProgressWhenReady = false;
	}

	// Update the title, elapsed time and buttons from the audio service
	private void syncPlaybackUi()
	{
		// Does nothing unless the service plays this playlist. The title is written only when its
		// view is not cached, such as after playTrackAt or onStop.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String text;

				if (position != -1)
				{
					text = TimeFormatter.format(position);
				}
				else
				{
					text = "0:00";
				}

				setCurrentTimeText(text);

				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing any pending updater first keeps repeated syncs from starting
					// several chains that each post every second.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Ask the playlist manager to save the playlist
	private void savePlaylist()
	{
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113709.PlaylistManager.action.SAVE", null, this, Radio113709_PlaylistManager.class);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The manager reads the playlist from its static current playlist, so it is set before the
		// SAVE intent starts.
		Radio113709_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Brings the cache state of every playlist item up to date
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio113709 host;

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// The list is redrawn only when the task was not cancelled and at least one cache
			// entry changed.
			if (!isCancelled() && changed && host.recyclerView != null)
			{
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// For each playlist item in the cache: pinned items are unpinned when caching is off
			// or their file is gone, and downloaded items are pinned when the file exists or else
			// reset to NONE. Queued items start downloading when auto-download is on, and stale
			// playing or streaming statuses become STOPPED.
			boolean changed = false;

			if (host.playlist != null && host.audioCacheService != null)
			{
				boolean cacheLocalCopies = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (host.audioService != null)
				{
					boolean samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service holds another playlist, currentItem is AudioItem.empty(),
					// and the current-track branch below also requires samePlaylist.
					AudioItem currentItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

					int nItems = host.playlist.size();

					for (int iItem = 0; iItem < nItems; ++iItem)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = host.playlist.getItem(iItem);
						if (item == null)
						{
							continue;
						}

						String fromUri = item.uri;

						boolean isCurrentTrack = item.isSameAs(currentItem);

						if (host.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = host.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.pinned)
							{
								// A local copy counts only when caching is on, the cache entry has
								// a non-empty file name, and that file exists at the service's
								// path.
								boolean okToCache = cacheLocalCopies && (host.audioCacheService != null && (cacheItem.fileName != null) &&
																(!"".equals(cacheItem.fileName)) && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists());

								if (!okToCache)
								{
									host.audioCacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								boolean okToCache = cacheLocalCopies && (host.audioCacheService != null && (cacheItem.fileName != null) &&
																(!"".equals(cacheItem.fileName)) && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists());

								if (okToCache)
								{
									host.audioCacheService.setItemFlag(fromUri, true);
								}
								else
								{
									host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
								}

								changed = true;
							}

							CacheItem.Status status = cacheItem.status;

							// Start queued downloads
							if (autoDownload && (status == CacheItem.Status.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									host.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrentTrack))
							{
								host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						if (samePlaylist && isCurrentTrack)
						{
							CacheItem.Status newStatus;

							if (host.audioService.isPlaying())
							{
								newStatus = host.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
							}
							else if (host.audioService.isPaused())
							{
								newStatus = CacheItem.Status.PAUSED;
							}
							else
							{
								// A stopped current track keeps its cache status unchanged.
								continue;
							}

							host.audioCacheService.setItemStatus(fromUri, newStatus);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the pin and downloaded checks run; playback statuses
					// are left alone.
					int nItems = host.playlist.size();
					for (int iItem = 0; iItem < nItems; ++iItem)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = host.playlist.getItem(iItem);
						if (item == null)
						{
							continue;
						}

						String fromUri = item.uri;
						if (host.audioCacheService.hasItem(fromUri))
						{
							CacheItem ci = host.audioCacheService.getCacheItem(fromUri);
							if (ci.pinned)
							{
								boolean okToCache = cacheLocalCopies && (host.audioCacheService != null && (ci.fileName != null) &&
																(!"".equals(ci.fileName)) && (new File(host.audioCacheService.getFilePath(ci.fileName))).exists());

								if (!okToCache)
								{
									host.audioCacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							}
							else if (ci.status == CacheItem.Status.DOWNLOADED)
							{
								boolean okToCache = cacheLocalCopies && (host.audioCacheService != null && (ci.fileName != null) &&
																(!"".equals(ci.fileName)) && (new File(host.audioCacheService.getFilePath(ci.fileName))).exists());

								if (okToCache)
								{
									host.audioCacheService.setItemFlag(fromUri, true);
								}
								else
								{
									host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService service = host.audioCacheService;
			}

			return changed;
		}
	}

}
