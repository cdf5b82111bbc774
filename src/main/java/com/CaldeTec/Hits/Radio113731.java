/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through the bound AudioService. When the track resources are expandable, the
 * playlist comes from the Radio113731_PlaylistManager service: a saved JSON list is loaded first
 * and expanded from resource arrays when loading fails, and the result arrives as local
 * broadcasts. Otherwise the list is built directly from the resource arrays in onCreate. onStart
 * binds the audio service and registers the broadcast receivers, and onStop undoes both, so UI
 * updates from the service arrive only while the activity is started. Fields such as playlist,
 * audioService, the auto-play flags and pendingRequest/pendingItemId carry state between these
 * asynchronous callbacks. Context-menu actions start track-info dialogs, cache downloads, sharing,
 * and setting a track as a ringtone, notification or alarm sound after permission checks.
 */
package com.CaldeTec.Hits;

import android.Manifest.permission;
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
import android.text.format.DateUtils;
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
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;
import unnamed.DisplayUtils;

/**
 * Implements the click listener for the control pad, and the adapter's track-click and
 * context-menu callbacks, so taps on the controls and on list rows all come back into this
 * activity.
 */
public class Radio113731 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	// Dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids are passed to showDialog and removeDialog. onCreateDialog builds the matching
	 * dialog and onPrepareDialog fills it in, and this includes starting the loader for the
	 * progress dialog.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	// Request codes for setting a track as a sound
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * These codes are used in three ways: as the sound type for setAsSound, as the permission
	 * request code matched in onRequestPermissionsResult, and as the value kept in pendingRequest.
	 * They must therefore stay distinct from each other, from -1 (meaning nothing pending) and
	 * from WRITE_SETTINGS_REQUEST_CODE.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	
	// Request code for the system "modify system settings" screen
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	// Player type passed to the audio service
	private static final int RADIO_PLAYER_TYPE = 3;
	
	// Context menu groups
	private static final int GROUP_ID_SET_RINGTONE = 1;
	/**
	 * onContextItemSelected switches on the group id, and the item id carries the track index.
	 * onCreateTrackContextMenu adds only the track-info, ringtone, notification, alarm and share
	 * groups, while onContextItemSelected handles the remaining groups as well.
	 */
	private static final int GROUP_ID_SET_NOTIFICATION = 2;
	private static final int GROUP_ID_SET_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_GET_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ID_DOWNLOAD = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_PLAY = 14;
	private static final int GROUP_ID_PLAY_SECOND_CHOICE = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_RESET = 18;
	private static final int GROUP_ID_DELETE = 19;
	
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about this
	 * activity with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Null until onServiceConnected fills it and again after onDestroy. Each use checks for null
	 * because broadcasts and clicks can arrive before the connection completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Replaced whenever a playlist is loaded or expanded, and by the service's own instance when
	 * onServiceConnected finds it is the same playlist, so both can end up sharing one object.
	 */
	private Playlist playlist;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Pending action while request for permission is pending
	private int pendingRequest = -1;
	/**
	 * -1 in either field means no sound request is waiting. requestWriteSettings and setAsSound
	 * set both fields. onActivityResult, onRequestPermissionsResult and the dialog listeners
	 * consume or clear them.
	 */
	private int pendingItemId = -1;
	
	// Toolbar colors
	private int toolbarColor;
	/**
	 * applyToolbarColors overwrites both of these starting values; onCreate calls it, and it runs
	 * again whenever the toolbar swatch arrives.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	
	// On-screen UI widgets
	private ImageButton playButton;
	/**
	 * Views are looked up lazily with findViewById by the helper that needs them. titleView and
	 * seekBar are nulled in onStop, so the next use looks them up again.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * showToast reuses one Toast, so each new message replaces the text of the same instance
	 * instead of creating another.
	 */
	private Toast toast = null;
	
	// Last text shown in the track title view
	private String statusText;

	// Interaction with service
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so that onStart does not bind twice before the
	 * connection arrives. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Non-null only while registered. onStart creates and registers each receiver, and onStop
	 * unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Cache management
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheCallback playlistListener;
	/**
	 * onStop cancels the running sync task and drops the reference.
	 */
	private syncCacheStatusTask cacheSyncTask;
	
	/**
	 * Obtained in onCreate; onStart and onStop register and unregister every receiver through it,
	 * so onCreate must have run first.
	 */
	private LocalBroadcaster broadcastRegistry;
	
	/**
	 * The no-argument constructor attaches the Handler to the thread that creates the activity.
	 * Loader callbacks post their dialog work here so that it runs on that thread.
	 */
	private final Handler handler = new Handler();
	
	// Toggled by the blink timer to flash the play time while paused
	private boolean blinkVisible = false;
	
	// Options menu appearance
	private boolean shareOptionEnabled = true;
	
	/**
	 * Compared against stream uris by isNewHtml, and saved and restored across recreation under
	 * the "LastBad7Html" key.
	 */
	private volatile String lastHtml;
	/**
	 * True when the track resources need expanding through the playlist manager. It controls the
	 * saving in onStop and the reloading in onRestart, and it is kept in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. It is consumed, so that
	 * playback starts from track 0 once, by whichever of setupAdapter or onServiceConnected first
	 * runs with both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. When set, it takes
	 * precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Remembers that the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Keeps the refresh item in the options menu. It is true only for expandable playlists and is
	 * kept in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Set up in onCreate. Several methods call getAdapter on it without a null check, so they rely
	 * on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 until onCreate fills it with the station id; the share actions pass it to
	 * StationNameHelper to name the station.
	 */
	int themeStyle = -1;
	/**
	 * Each flag gates both the context-menu entry and its handler in onContextItemSelected. As
	 * initialised, only share is enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	
	/**
	 * The options-menu refresh item, or null when the menu has not been built or the item was
	 * removed.
	 */
	private MenuItem refreshItem;
	
	// Track info dialog
	boolean trackInfoShowing;
	/**
	 * The item whose information the progress dialog is fetching. It is saved as a Parcelable so
	 * that onCreate can reopen the dialog after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Values shown by the track-info dialog. onPrepareDialog copies them into the view and hides
	 * any section whose value is empty, and all of them survive recreation through the instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog and kept so that onPrepareDialog and onSaveInstanceState can
	 * reach the dialog's text views and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Restored into the dialog's ScrollView after layout, and read back from the view when the
	 * state is saved.
	 */
	int trackInfoScrollY;
	/**
	 * The running metadata task. Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	private TrackInfoTask trackInfoLoader;
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int screenRotation = -1;

	////////////////////////////////////////
	// Listener for connection to service //
	////////////////////////////////////////

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder exposes the service through serviceRef. The result is null-checked below
			// before the playlist work.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// The controls are synced before the playlist reconciliation, so the title, time and
			// buttons show the service state even when no playlist is loaded yet.
			syncPlayerUi();
			
			// A service paused on this playlist resumes the blinking time display that its Paused
			// broadcast would otherwise have started.
			if ((null != audioService) && isPlayingThisPlaylist()
					&& (AudioService.State.Paused == audioService.getState()))
			{
				if (null != blinkTimer)
				{
					blinkTimer.start();
				}
			}
			
			// Take over the service's playlist when it matches ours, otherwise hand ours to the service.
			if ((playlist != null) && (audioService != null))
			{
				Playlist playlistTemp = audioService.getPlaylist();
				if ((playlistTemp != null) && (playlistTemp.size() != 0))
				{
					// Adopting the service's instance keeps one shared object, so index changes
					// the service makes are seen by the adapter without copying.
					if (playlist.isSamePlaylist(playlistTemp))
					{
						playlist = playlistTemp;

						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoResume(false);
						
						// Update the adapter with the new list contents
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(playlistTemp);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it takes ours. A service
					// holding a different non-empty playlist matches neither branch and keeps its
					// own playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoResume(false);
				}
				
				// autoPlayTrack wins over autoPlayPending and clears both. As in setupAdapter, it
				// only plays when the service is stopped, or paused on another playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// Example: launched with AutoPlayTrack 2 while the service is paused on another
				// station's non-empty playlist. samePlaylist is false and canPlay is true, so
				// track 2 starts and both flags are cleared, which stops setupAdapter from
				// starting playback a second time.
				if (autoPlayTrack >= 0)
				{
					if (canPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					// Returning here skips the autoPlayPending branch, which has just been
					// cleared.
					return;
				}
				if (autoPlayPending)
				{
					if (canPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	//////////////////////////////////////////////
	// Listener for connection to cache service //
	//////////////////////////////////////////////

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// Selects the cache file and loads this station's cache entries once the cache service
			// is connected.
			audioCacheService.setCurrentCache("audio_cache.dat"); //$NON-NLS-1$
			audioCacheService.loadCacheFile("Radio113731_cache.dat"); //$NON-NLS-1$
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			playlistListener = null;
		}
	};
	
	////////////////////
	// Blink runnable //
	////////////////////

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips blinkVisible, so the time alternates between shown and hidden on
			// consecutive ticks. The Playing, Preparing and Stopped handlers stop the timer and
			// force the time visible again.
			if (timeView != null)
			{
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	//////////////////////
	// Runnable methods //
	//////////////////////

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					
					// A position of -1 means the service has none, so the time is shown as 0:00.
					if (-1 != currentPosition)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00"); //$NON-NLS-1$
					}
					
					// The runnable reschedules itself one second ahead only while the service is
					// playing, so the loop ends by itself after a pause or stop. syncPlayerUi
					// starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					int currentPosition = audioService.getPosition();
					
					if (-1 != currentPosition)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTimeText("0:00"); //$NON-NLS-1$
					}
					
					if (audioService.isPlaying())
					{
						timeView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/////////////
	// Private //
	/////////////

	private String describeItem(final AudioItem item)
	{
		// Builds the share text. Example: title "Song", category1 "Pop", empty category2,
		// category3 "Live" gives "Song (Pop, Live)", followed by a space and the uri when the item
		// is a web uri. Without a title only the uri is used and categories are dropped. A
		// non-empty result goes through the listening_to format; an empty one is returned as is.
		String desc = ""; //$NON-NLS-1$
		
		if (null != item)
		{
			String itemText = item.title;
			if ((null != itemText) && (itemText.length() > 0))
			{
				// Check for categories:
				String category1 = item.artist;
				String category2 = item.album;
				String category3 = item.year;
				
				// The three categories are the item's artist, album and year. Each one counts only
				// when it is non-null and non-empty, and the separators depend on which earlier
				// categories were present.
				boolean category1Available = (null != category1)
						&& (category1.length() > 0);
				boolean category2Available = (null != category2)
						&& (category2.length() > 0);
				boolean category3Available = (null != category3)
						&& (category3.length() > 0);

				if (category1Available || category2Available
						|| category3Available)
				{
					itemText += " ("; //$NON-NLS-1$
					
					if (category1Available)
					{
						itemText += category1;
					}
					if (category2Available)
					{
						if (category1Available)
						{
							itemText += ", " + category2; //$NON-NLS-1$
						}
						else
						{
							itemText += category2;
						}
					}
					if (category3Available)
					{
						if (category1Available || category2Available)
						{
							itemText += ", " + category3; //$NON-NLS-1$
						}
						else
						{
							itemText += category3;
						}
					}
					
					itemText += ")"; //$NON-NLS-1$
				}
				
				// Append the link:
				if (item.hasUrl())
				{
					if (itemText.length() > 0)
					{
						itemText += " "; //$NON-NLS-1$
					}
					
					itemText += item.uri;
				}
				
				desc = itemText;
			}
			else if ((null != item.uri) && (item.uri.length() > 0))
			{
				desc = item.uri;
			}
		}
		
		// getString substitutes desc into the listening_to format.
		return (desc.length() > 0) ? getString(R.string.listening_to, desc) : desc;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * second one makes PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceRequest = new Intent("com.CaldeTec.Hits.Radio113731.PlaylistManager.action.LOAD", null, this, Radio113731_PlaylistManager.class); //$NON-NLS-1$
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113731_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
		startService(serviceRequest);
	}

	// Closes the progress dialog and shows the collected track information.
	private void showTrackInfo(final AudioItem playable, final StreamInfo streamInfo)
	{
		// Drop pending request
		trackInfoLoader = null;
		// The loader reference and pending item are dropped first, so that a later cancel of the
		// progress dialog finds nothing to cancel and a state save no longer reopens the progress
		// dialog.
		pendingItem = null;

		// The dialog work is posted to the handler because this method is also called from the
		// stream task's callback.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					
					String status;
					
					// A null StreamInfo, or the StreamInfo.empty() value compared by reference,
					// means there is no stream data. Only the item title is then shown, and the
					// empty status hides the stream section.
					if ((null == streamInfo) || (streamInfo == StreamInfo.empty()))
					{
						trackInfoTitle = playable.title;
						status = ""; //$NON-NLS-1$
					} else {
						String newline = System.getProperty("line.separator"); //$NON-NLS-1$
						String streamTitle = streamInfo.getTitle();
						if (streamTitle.length() > 0)
						{
							trackInfoTitle = playable.title + newline + newline + streamTitle;
						} else {
							trackInfoTitle = playable.title;
						}
						
						// Example: status 1 with 12 current and 8 unique listeners gives the
						// online line, then the current-listeners line built from 12 and 8, then
						// the peak, maximum and bitrate lines, joined with the platform line
						// separator.
						int statusId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						status = getString(statusId) + newline +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					
					trackInfoShoutcast = status;
					// Artist, album and year are emptied so that tags from an earlier file lookup
					// do not appear in the dialog for a stream.
					trackInfoArtist = ""; //$NON-NLS-1$
					trackInfoAlbum = ""; //$NON-NLS-1$
					trackInfoYear = ""; //$NON-NLS-1$
					trackInfoDescription = playable.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;

					showDialog(TRACK_INFO_DIALOG);
					
					isNewHtml(playable.uri);
				}
			});
		}
	}
	
	// Brings the given playlist in line with the service's playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing when either the service or the new playlist is missing.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds a playlist equal to ours, its index is taken as
				// it is and only the player state is copied below.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A different playlist in the service leaves the service untouched: the early
					// return skips both the state copy and the hand-over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service's index is trusted only when it points at the item the service
					// is playing. Otherwise the item is searched for in the new list, first by
					// item and then by uri. Example: the service is at index 3, but after a reload
					// its current item sits at index 5, so indexOf returns 5.
					int servicePosition = servicePlaylist.getCurrentIndex();
					if ((servicePosition == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
					{
						// Try to find the position of the current service item in the new playlist:
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							servicePosition = newPlaylist.indexOf(serviceItem);
							if (servicePosition == -1)
							{
								servicePosition = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							servicePosition = -1;
						}
					}
					
					// Only use position if it is valid:
					if (newPlaylist.isValidIndex(servicePosition))
					{
						newPlaylist.setCurrentIndex(servicePosition);
					}
				}
				
				// The service's state is copied into the playlist so that savePosition can persist
				// it.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}
	
	/**
	 * Short-circuits, so the file check runs only when the cache service is connected and the name
	 * is non-empty.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	////////////////////////////////////////////////////////////////////
	// Listeners for playlist manager and AudioServiceReceiver events //
	////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Applies a freshly loaded playlist: it keeps the saved shuffle mode, reconciles the
			// list with the service, refreshes the list view, writes the playlist back to storage
			// and resyncs the controls.
			if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) //$NON-NLS-1$
			{
				// Update the service only if it has no playlist or the same one:
				boolean updateService = true;
				
				// updateService is decided before playlist is replaced, so the check compares the
				// service's list with the previous playlist and not with the loaded one.
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = false;
				}
				
				// Keep the current repeat and shuffle modes:
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode comes from getPlaylistMode, where a saved preference takes
				// precedence over the playlist and the service.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio113731_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
					
					syncPlayerUi();

					// Set blinking if paused.
					if ((null != audioService) && isPlayingThisPlaylist()
							&& (AudioService.State.Paused == audioService.getState()))
					{
						if (null != blinkTimer)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) //$NON-NLS-1$
			{
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) //$NON-NLS-1$
			{
				// Update the service only if it has no playlist or the same one:
				boolean updateService = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = false;
				}
				
				// Keep the current repeat and shuffle modes:
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio113731_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					setupAdapter();
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
				}
				
				// Stops the refresh animation started by expandPlaylist, whether or not a playlist
				// was produced.
				hideRefreshAction();
			}
			else if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) //$NON-NLS-1$
			{
			}
			else if ("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.ERROR".equals(action)) //$NON-NLS-1$
			{
				String status = intent
						.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
				if (status != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only a failed expansion stops the refresh
					// animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Ignore broadcasts while another playlist is being played.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) //$NON-NLS-1$
			{
				String playerStateStatus = intent
						.getStringExtra("com.CaldeTec.Hits.extra.STATE"); //$NON-NLS-1$
				intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
				
				// Enum.valueOf requires the extra to name an AudioService.State constant.
				switch (AudioService.State.valueOf(playerStateStatus))
				{
				// Stopped resets the seek bar and time to zero, shows the play button, stops the
				// blink and clears the title unless it already reads no_track. The seek bar is
				// looked up again because onStop nulls it.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setTimeText("0:00"); //$NON-NLS-1$
					updatePlayPauseButtons(false);
					
					if ((blinkTimer != null) && (timeView != null))
					{
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					
					if ((statusText != null)
							&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(""); //$NON-NLS-1$
					}
					break;
				
				// Preparing shows the service's now-playing text and the pause button before any
				// position exists.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					
					if ((blinkTimer != null) && (timeView != null))
					{
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00"); //$NON-NLS-1$
					break;
				
				case Playing:
					// syncPlayerUi restarts the one-second progress loop now that the service is
					// playing.
					syncPlayerUi();
					updatePlayPauseButtons(true);
					
					if ((blinkTimer != null) && (timeView != null))
					{
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					
					break;
				
				// Paused keeps the last position on screen and starts the blink timer to flash it.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					
					break;
				
				default:
					break;
				}
				
				// Refresh the list view to repaint the title and play/download icons:
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) //$NON-NLS-1$
			{
				// Play time indicator is displayed regardless of whether seek bar exists
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0); //$NON-NLS-1$
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0); //$NON-NLS-1$
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) //$NON-NLS-1$
			{
				String nowPlayingText = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
				// Example: while stopped with the title "Song A", an incoming "Song B" leaves the
				// title empty. While stopped with the title no_track, "Song B" is shown. While not
				// stopped, the text is shown as it arrives. An empty or missing text shows
				// no_track.
				if (null == nowPlayingText || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, clear the text unless it already shows "no track".
					if (null != audioService && audioService.getState() == AudioService.State.Stopped) {
						if (null != statusText && !statusText.equals(
								getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) //$NON-NLS-1$
			{
			}
			else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) //$NON-NLS-1$
			{
				String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE"); //$NON-NLS-1$
				
				// A missing error message leaves the title unchanged.
				if (null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Neither ringtone result changes anything in this activity.
			if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) //$NON-NLS-1$
			{
				
			}
			else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action)) //$NON-NLS-1$
			{
				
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

	/////////////////////////////////////
	// Playlist and service management //
	/////////////////////////////////////

	private SharedPreferences getPrefs()
	{
		// A shared preferences file under a fixed name. It holds PLAYLIST_MODE and REPEAT_MODE,
		// unlike the per-activity preferences that savePosition uses.
		return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
	}

	/**
	 * Precedence is the saved preference, then the playlist's mode, then the service's mode, then
	 * SEQUENTIAL. Enum.valueOf throws if the saved text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null); //$NON-NLS-1$
		Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (null == playlistMode)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}	
		
		return playlistMode;
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps the playlist into it. It then
	 * restores the saved scroll position and applies any pending auto-play.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113731));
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
		
		// Start automatic playback if the service is idle or busy with another playlist
		if ((playlist != null) && (audioService != null))
		{
			// Uses the same rule as onServiceConnected: playback starts only when the service is
			// stopped, or paused on another playlist. autoPlayTrack is cleared even when nothing
			// plays, so the request is not retried later.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// Without a pending auto-play there is nothing more to do; the flag is already
					// false.
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the row index that savePosition stored, or to row 0 when nothing was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs)
		{
			int index = prefs.getInt("listIndex", 0); //$NON-NLS-1$
			
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first completely visible row so that restoreScrollPosition can return to it. -1,
	 * meaning no row is fully visible, is stored as 0. The playlist's player state and current
	 * index are saved alongside. commit writes synchronously.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index); //$NON-NLS-1$

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service or the playlist is missing; otherwise the result depends on
	 * Playlist.isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((null != audioService) && (null != playlist) && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 nothing needs granting; from API 23 the user must allow modifying system
	 * settings for this app.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The playlist is published as the manager's current playlist before the service starts,
	 * because the SAVE request carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent serviceRequest = new Intent(
				"com.CaldeTec.Hits.Radio113731.PlaylistManager.action.SAVE", null, this, Radio113731_PlaylistManager.class); //$NON-NLS-1$
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113731_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		Radio113731_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceRequest);
	}

	/**
	 * Publishes a playlist built from the expander settings as the manager's current one, then
	 * asks the manager to expand it from the four resource arrays and save the result. The outcome
	 * returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until
	 * then.
	 */
	private void expandPlaylist()
	{
		Intent serviceRequest = new Intent(
				"com.CaldeTec.Hits.Radio113731.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113731_PlaylistManager.class); //$NON-NLS-1$
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio113731/radio_playlist_9"; //$NON-NLS-1$
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The playlist id is the activity's class name.
		expander.id = getClass().getName();
		Radio113731_PlaylistManager.setCurrentPlaylist(expander.build());
		
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113731_track_files); //$NON-NLS-1$
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113731_track_titles); //$NON-NLS-1$
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113731_track_descriptions); //$NON-NLS-1$
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113731_track_types); //$NON-NLS-1$
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113731_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		serviceRequest.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$
		
		startService(serviceRequest);
		
		showRefreshAction();
	}

	///////////////////////////////////////////////////
	// Listeners for UI action on media control pad  //
	///////////////////////////////////////////////////

	@Override
	public void onClick(View button)
	{
		if (null == button)
		{
			return;
		}
		
		int buttonId = button.getId();
		
		// Play hands our playlist to the service and starts the current index, or index 0 when
		// there is no playlist.
		if (buttonId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = RADIO_PLAYER_TYPE;
				
				Intent serviceRequest = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceRequest
						.putExtra(
								"com.CaldeTec.Hits.extra.TRACK_INDEX", //$NON-NLS-1$
								(playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceRequest.putExtra(
						"com.CaldeTec.Hits.extra.PLAYER_TYPE", //$NON-NLS-1$
						RADIO_PLAYER_TYPE);
				startService(serviceRequest);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceRequest = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(serviceRequest);
			}
		}
		else if (buttonId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceRequest = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceRequest);
			}
		}
		else if (buttonId == R.id.prev)
		{
			// When the service is on this playlist, the service moves to the previous track.
			// Otherwise only the local current index moves and the list is repainted, so the
			// change takes effect at the next play.
			if (isPlayingThisPlaylist())
			{
				Intent serviceRequest = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceRequest);
			}
			else if (playlist != null)
			{
				playlist.previous();
				
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent serviceRequest = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceRequest);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and any other mode: anything not SEQUENTIAL switches back
			// to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode newMode;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
			// starts from OFF, and the service and preferences are still updated.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
			case OFF:
				newMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newMode, getString(R.string.repeating_current_song));
				break;
			
			case ONE_TRACK:
				newMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newMode, getString(R.string.repeating_all_songs));
				break;
			
			case ALL_TRACKS:
				newMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newMode, getString(R.string.repeat_is_off));
				break;
			
			default:
				break;
			}
		}
	}

	/**
	 * Sets the mode on both our list and the service's list (these may be the same object) and
	 * persists it as PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty message
	 * shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}
		
		// Save
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		
		// Show changes
		if ((null != message) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and to our playlist and persists it as REPEAT_MODE. A null
	 * or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		// Save
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		
		// Show changes
		if ((null != message) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	//////////////////////////
	// List item callbacks  //
	//////////////////////////

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int id)
	{
		// The track index is the item id of every entry, and the group id selects the action in
		// onContextItemSelected. An invalid index produces an empty menu.
		if ((playlist != null) && playlist.isValidIndex(id))
		{
			AudioItem item = playlist.getItem(id);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_GET_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone radio, matching the check in
			// startSetRingtone.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(GROUP_ID_SET_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled)
			{
				menu.add(GROUP_ID_SET_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled)
			{
				menu.add(GROUP_ID_SET_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled)
			{
				menu.add(GROUP_ID_SHARE, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent cacheIntent;
		Intent serviceRequest;
		
		final int itemId = item.getItemId();
		// Items without an id are left to the superclass.
		if (itemId == View.NO_ID)
		{
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();
		switch (group)
		{
		// showDialog leads to onPrepareDialog, which starts the loader for pendingItem.
		case GROUP_ID_GET_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
			
		// All three sound actions first need permission to write system settings. When it is
		// missing, requestWriteSettings asks for it and onActivityResult resumes the action.
		case GROUP_ID_SET_RINGTONE:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
				{
					setAsSound(RINGTONE_REQUEST_CODE, itemId);
				}
				else
				{
					requestWriteSettings(RINGTONE_REQUEST_CODE, itemId);
				}
			}
			break;
		
		case GROUP_ID_SET_NOTIFICATION:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					setAsSound(NOTIFICATION_REQUEST_CODE, itemId);
				}
				else
				{
					requestWriteSettings(NOTIFICATION_REQUEST_CODE, itemId);
				}
			}
			break;
		
		case GROUP_ID_SET_ALARM:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					setAsSound(ALARM_REQUEST_CODE, itemId);
				}
				else
				{
					requestWriteSettings(ALARM_REQUEST_CODE, itemId);
				}
			}
			break;

		case GROUP_ID_SHARE:
			if (shareMenuEnabled)
			{
				Intent shareTheWebPagesIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						String audioItemText = describeItem(audioItem);

						// An item that describes to nothing is shared as the station name instead.
						if (audioItemText.length() == 0)
						{
							// Send the name of the station instead
							audioItemText = getString(R.string.listening_to, StationNameHelper.getStationName(this, themeStyle));
						}

						shareTheWebPagesIntent = new Intent(
								Intent.ACTION_SEND);
						shareTheWebPagesIntent.setType("text/plain"); //$NON-NLS-1$
						shareTheWebPagesIntent.putExtra(Intent.EXTRA_TEXT,
								audioItemText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareTheWebPagesIntent != null)
				{
					startActivity(shareTheWebPagesIntent);
				}
			}
			break;
			
		// Downloads a non-live, downloadable item and plays it afterwards. A PendingIntent for the
		// PLAY request goes to the cache service, which fires it when the download completes.
		case GROUP_ID_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				
				if ((audioItem != null) && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
				{
					// Each request code comes from IdGenerator. PendingIntent matching ignores
					// extras, so reusing a code with flags 0 would return an earlier PendingIntent
					// still carrying the old track index.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					
					String audioTitle = audioItem.title;
					Intent audioIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, //$NON-NLS-1$
							AudioService.class);
					audioIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", itemId); //$NON-NLS-1$
					audioIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", //$NON-NLS-1$
							RADIO_PLAYER_TYPE);
					
					if (currentPlaylist != null)
					{
						audioIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", //$NON-NLS-1$
								currentPlaylist.id);
					}
					
					audioIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", //$NON-NLS-1$
							Radio113731_PlaylistManager.getPrefix());
					
					if (audioTitle != null && !audioTitle.isEmpty())
					{
						audioIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", audioTitle); //$NON-NLS-1$
					}
					
					// Lets the player reload the playlist if it cannot play the item.
					Intent loadIntent = Radio113731_PlaylistManager.createLoadIntent(this,
							"Radio113731_playlist.json"); //$NON-NLS-1$
					int uniqueId = IdGenerator.next();
					PendingIntent loadPendingIntent = PendingIntent.getService(this, uniqueId,
							loadIntent, 0);
					audioIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT", //$NON-NLS-1$
							loadPendingIntent);
					
					PendingIntent playAction = PendingIntent.getService(this,
							requestCode, audioIntent, 0);
					
					if (null != playAction)
					{
						// When the cache service is bound it is called directly; otherwise the
						// same request is sent as a DOWNLOAD intent with the autoplay extras.
						if (null != audioCacheService)
						{
							audioCacheService.download(audioItem.uri, false, true, playAction);
						}
						else
						{
							cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, //$NON-NLS-1$
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
							cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true); //$NON-NLS-1$
							cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", playAction); //$NON-NLS-1$
							startService(cacheIntent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		case GROUP_ID_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				
				if ((audioItem != null) && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
				{
					// Downloads without autoplay, again directly when bound and by intent when
					// not.
					if (null == audioCacheService)
					{
						cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, //$NON-NLS-1$
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
						cacheIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false); //$NON-NLS-1$
						startService(cacheIntent);
					}
					else
					{
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;
			
		case GROUP_ID_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; without it the action is ignored.
			if ((playlist != null) && (null != audioCacheService))
			{
				AudioItem audioItem = playlist.getItem(itemId);
				
				if (null != audioItem)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		case GROUP_ID_DELETE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (null != audioItem)
				{
					// Delete directly if the cache service is connected, otherwise ask the service to do it.
					if (null != audioCacheService)
					{
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						cacheIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", //$NON-NLS-1$
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra(
								"com.CaldeTec.Hits.extra.FROM_URI", //$NON-NLS-1$
								audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
			
		case GROUP_ID_RESET:
			// Rewind the item to its beginning.
			if ((audioService != null) && (playlist != null))
			{
				boolean refreshNeeded = false;
				
				// For the track the service is currently on, playback itself is reset and the
				// stored resume position is zeroed. For any other track only the stored position
				// is zeroed, which needs the cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoResume(false);
					audioService.resetPlayback();
					
					if (null != audioCacheService)
					{
						audioCacheService.setItemPosition(
								playlist.getItemUri(itemId), 0);
					}
					
					refreshNeeded = true;
				}
				else if (null != audioCacheService)
				{
					audioCacheService.setItemPosition(
							playlist.getItemUri(itemId), 0);
					refreshNeeded = true;
				}
				
				if (refreshNeeded)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case GROUP_ID_PLAY:
		case GROUP_ID_PLAY_SECOND_CHOICE:
			playTrack(itemId);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
			
		case GROUP_ID_PAUSE:
			// Pause and stop act only when the chosen row is the service's current track on this
			// playlist.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId))
			{
				audioService.playerType = RADIO_PLAYER_TYPE;
				audioService.setAutoResume(false);
				
				serviceRequest = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(serviceRequest);
			}
			break;
			
		case GROUP_ID_STOP:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId))
			{
				audioService.playerType = RADIO_PLAYER_TYPE;
				audioService.setAutoResume(false);
				
				serviceRequest = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceRequest);
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	//////////////////////////
	// Options menu options //
	//////////////////////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with the share icon; when sharing is disabled
		// it is removed from the menu.
		if (shareOptionEnabled)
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
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept so that showRefreshAction can animate it, and an animation requested
		// earlier starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			// Not needed when the playlist is not expandable.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		
		// Example: the service reports "Song" and its current item has a web uri, so the text is
		// listening_to("Song") followed by a space and the uri. A no_track title contributes only
		// the uri. When the text ends up empty, the station name is shared.
		case R.id.share:
			String itemText = ""; //$NON-NLS-1$
			
			// Describe what the service is playing, otherwise the playlist's current track.
			if ((audioService != null) && audioService.hasTrack())
			{
				String audioTitle = audioService.getNowPlayingText();

				if ((audioTitle != null) && (audioTitle.length() > 0) && !audioTitle.equals(getString(R.string.no_track)))
				{
					itemText = getString(R.string.listening_to, audioTitle);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if ((null != audioItem) && audioItem.hasUrl())
				{
					if (itemText.length() > 0)
					{
						itemText += " "; //$NON-NLS-1$
					}
					
					itemText += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				itemText = describeItem(playlist.getCurrentItem());
			}
			
			if (itemText.length() == 0)
			{
				itemText = getString(R.string.listening_to, StationNameHelper.getStationName(this, themeStyle));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain"); //$NON-NLS-1$
			shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
			startActivity(shareIntent);
			
			handled = true;
			break;
		
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceRequest = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceRequest);
			}
			
			handled = true;
			break;
		
		// handled stays false for both shuffle items, so super.onOptionsItemSelected also receives
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		
		case R.id.repeat_mode_off:
			// Without a playlist the repeat items are not handled here and fall through to the
			// superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	//////////////////////////////
	// Application state events //
	//////////////////////////////

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// A fetch in progress is saved so that onCreate can reopen the progress dialog and restart
		// it.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
		}
		
		savedInstanceState.putString("LastBad7Html", lastHtml); //$NON-NLS-1$
		
		// Track information view:
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing); //$NON-NLS-1$
		// The scroll offset is read from the live dialog view, since trackInfoScrollY is written
		// only when the dialog is filled.
		if (trackInfoShowing && (trackInfoView != null))
		{
			View screenView = trackInfoView.findViewById(R.id.scrollview);
			if (screenView != null)
			{
				trackInfoScrollY = screenView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		savedInstanceState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady); //$NON-NLS-1$
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		savedInstanceState.putString("StatusText", statusText); //$NON-NLS-1$
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// The list position and player state are stored every time the activity leaves the
		// foreground.
		savePosition();
		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return from the stopped state the playlist is refreshed according to the manager's
		// status. EXPANDED starts another expansion, and SAVED reloads the file if it is no older
		// than a day. Other statuses change nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Radio113731_PlaylistManager.readStatus(this);
			if (PlaylistStatus.EXPANDED == status)
			{
				expandPlaylist();
				return;
			}
			if (PlaylistStatus.SAVED == status)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds with BIND_AUTO_CREATE and the radio player type. onServiceConnected then
		// reconciles the playlist and any auto-play.
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;
			Intent serviceRequest = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, //$NON-NLS-1$
					AudioService.class);
			serviceRequest.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE); //$NON-NLS-1$
			bindService(serviceRequest, playerConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, so repeated onStart calls
		// without an onStop do not register it twice.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.CaldeTec.Hits.broadcast.STATE_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
			{
				broadcastRegistry.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
			intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
				broadcastRegistry.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Create listener for the playlist manager responses:
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
			intentFilter
					.addAction("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
			intentFilter.addAction("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			intentFilter
					.addAction("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
			intentFilter.addAction("com.CaldeTec.Hits.Radio113731.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastRegistry.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Syncs now in case the service is already connected.
		syncPlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Persists an expandable playlist unless the manager is busy saving or expanding it.
		if (playlistExpandable && !Radio113731_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// Stop watching the cache states
		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio service
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastRegistry.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastRegistry.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastRegistry.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Views are looked up again when needed.
		titleView = null;
		seekBar = null;
		
		// Stops the refresh animation; onRestart may start a new one.
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Abandon track information retrieval
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		// Dropped so the destroyed activity keeps no reference to the service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system settings screen: with the permission granted, the stored request
		// continues into setAsSound, which asks for storage permission next. Without it, the
		// request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if ((pendingRequest != -1) && (pendingItemId != -1))
				{
					setAsSound(pendingRequest, pendingItemId);
				}
			}
			else
			{
				pendingRequest = -1;
				pendingItemId = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type that setAsSound passed to requestPermissions. Only a
		// granted first result starts the service, and the pending request is cleared in every
		// case.
		switch (requestCode)
		{
			case RINGTONE_REQUEST_CODE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case NOTIFICATION_REQUEST_CODE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case ALARM_REQUEST_CODE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequest = -1;
		pendingItemId = -1;
	}
	
	/////////////
	// Dialogs //
	/////////////

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int whichButton)
										{
											// Closing or cancelling clears the flag, so recreation
											// does not reopen the dialog.
											trackInfoShowing = false;
										}
									})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface dialog)
										{
											trackInfoShowing = false;
										}
									})
						.create();
				
				break;
			}
		
			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									// Cancelling stops the running loader and removes the dialog.
									// With no loader running the dialog is not removed here.
									if (trackInfoLoader != null)
										// Free up the AsyncTask
									{
										trackInfoLoader.cancel(true);
										trackInfoLoader = null;
										pendingItem = null;
										
										removeDialog(GETTING_TRACK_INFO_DIALOG);
									}
								}
							});
				break;
			}
		
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Fills the dialog only while it is meant to be showing; otherwise the view keeps
				// its previous contents.
				if (trackInfoShowing && (trackInfoView != null))
				{
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null)
								&& (trackInfoTitle.length() > 0) ? trackInfoTitle
									: getString(R.string.track_has_no_title));
					}
					
					// Each section (artist, album, year, stream status, description) follows the
					// same rule: an empty or null value hides the heading, the divider line and
					// the text, and a non-empty value shows all three with the text set.
					View header = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					
					if ((trackInfoArtist == null)
							|| (trackInfoArtist.length() == 0))
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					
					if ((trackInfoAlbum == null)
							|| (trackInfoAlbum.length() == 0))
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					
					if ((trackInfoYear == null)
							|| (trackInfoYear.length() == 0))
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					header = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					
					if ((trackInfoShoutcast == null)
							|| (trackInfoShoutcast.length() == 0))
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					header = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					
					if ((trackInfoDescription == null)
							|| (trackInfoDescription.length() == 0))
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after layout; scrolling
								// earlier would be clamped against an unmeasured view.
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
				}
				break;
			
			case GETTING_TRACK_INFO_DIALOG:
				// The item is captured in a final local, because the callbacks below clear
				// pendingItem and must still reach the item.
				final AudioItem playableForCallback = pendingItem;
				if (playableForCallback != null)
				{
					// Live streams take their information from the stream headers through a
					// DownloadController; other items are read for file tags.
					if (playableForCallback.type.isLiveStream())
						// Get track info for shoutcast streams from the stream's header info
					{
						// isNewHtml compares the uri with lastHtml. When they match, the dialog
						// opens at once with only the item title.
						if (isNewHtml(playableForCallback.uri))
						{
							pendingItem = playableForCallback;
							
							DownloadController streamTitleTask = new DownloadController(
									new DownloadController.DownloadCallback()
									{
										@Override
										public final void onError(String url, int errorCode)
										{
										}

										@Override
										public final void onStreamInfo(StreamInfo streamInfo)
										{
											showTrackInfo(playableForCallback, streamInfo);
										}
									});
							// Stored so that cancelling the progress dialog can cancel the stream
							// request.
							trackInfoLoader = streamTitleTask;
							streamTitleTask.execute(new String[] { playableForCallback.uri });
						}
						else
						{
							showTrackInfo(playableForCallback, StreamInfo.empty());
						}
					}
					else
						// Get the item's meta data:
					{
						pendingItem = playableForCallback;
						
						// Runs when the tag loader finishes and switches from the progress dialog
						// to the result dialog on the handler's thread.
						final TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public final void onTrackInfo(final TrackInfo info)
							{
								trackInfoLoader = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											// A file shows its tags; without them, artist, album
											// and year stay empty.
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											trackInfoTitle = playableForCallback.title;
											trackInfoArtist = info != null ? info.artist : ""; //$NON-NLS-1$
											trackInfoAlbum = info != null ? info.album : ""; //$NON-NLS-1$
											trackInfoYear = info != null ? info.year : ""; //$NON-NLS-1$
											trackInfoShoutcast = ""; //$NON-NLS-1$
											trackInfoDescription = playableForCallback.description;
											trackInfoScrollY = 0;
											trackInfoShowing = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						};

						// Assets are opened through AssetManager.openFd, and the descriptor goes
						// to AssetDescriptorTask. Other uris are read by TrackInfoLoader.
						if (playableForCallback.isAsset())
						{
							AssetDescriptorTask task = new AssetDescriptorTask(callback);
							trackInfoLoader = task;
							try
							{
								String assetPath;
								// Example: folder "music" and uri "a.mp3" give the asset path
								// "music/a.mp3". A null or empty folder uses the uri alone.
								if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) //$NON-NLS-1$
									// Path is only to the item
								{
									assetPath = playableForCallback.uri;
								}
								else
									// Path is to the item relative to the playlist folder
								{
									assetPath = playlist.folder + "/" + playableForCallback.uri; //$NON-NLS-1$
								}
								AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[] { assetDescriptor });
							}
							catch (IOException e1)
							{
								e1.printStackTrace();
								trackInfoLoader = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(playableForCallback, null);
										}
									});
								}
							}
						}
						else
						{
							TrackInfoLoader loader = new TrackInfoLoader(callback);
							trackInfoLoader = loader;
							loader.execute(new String[] { playableForCallback.uri });
						}
					}
				}
				else
				{
					// With no item to fetch, for example after a restore without one, the progress
					// dialog is removed again.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			
			default:
				break;
		}
	}

	///////////////////////////
	// Miscellaneous methods //
	///////////////////////////
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio113731_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio"; //$NON-NLS-1$
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Setting a sound needs mounted external storage; startSetRingtone checks this first.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private void showRefreshAction()
	{
		// Start the animation once the refresh item exists.
		startProgressWhenActionReady = true;
		
		if (refreshItem != null)
		{
			ActionViewAnimator.start(refreshItem);
			startProgressWhenActionReady = false;
		}
	}

	/**
	 * Also cancels a deferred start that has not run yet.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			ActionViewAnimator.stop(refreshItem);
		}
		
		startProgressWhenActionReady = false;
	}

	// Sets the title, time and buttons to what the service is doing with this playlist.
	private void syncPlayerUi()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is rewritten only when the view reference is null, which is the state
				// after onStop or playTrack. Later changes arrive through the
				// NOW_PLAYING_TEXT_CHANGED broadcast.
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int time = audioService.getPosition();
				
				if (-1 != time)
				{
					setTimeText(TimeFormatter.format(time));
				}
				else
				{
					setTimeText("0:00"); //$NON-NLS-1$
				}
				
				if (audioService.isPlaying())
				{
					if (timeView != null)
					{
						// Removing pending callbacks first keeps a single one-second progress loop
						// running.
						timeView.removeCallbacks(progressRunnable);
						timeView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
			else
			{
				setTimeText("0:00"); //$NON-NLS-1$
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Example: playing true while the service is on another playlist gives ongoingAudio false, so
	 * the play button stays visible and pause is hidden.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean ongoingAudio = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(ongoingAudio ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(ongoingAudio ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so the title survives recreation through
	 * the instance state.
	 */
	private void setTrackTitle(String label)
	{
		statusText = label;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(label);
		}
	}

	private void setTimeText(String label)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeView != null)
		{
			timeView.setText(label);
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Moves the playlist's current index to adp before any check, so the index changes even when
	 * nothing can play. Without an adapter row at adp, or without the service, the method returns
	 * before contacting the service.
	 */
	private void playTrack(int adp)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(adp);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null)
		{
			selectedItem = (AudioItem) adapter.getItem(adp);
		}
		
		if ((selectedItem == null) || (audioService == null))
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = RADIO_PLAYER_TYPE;
		audioService.setAutoResume(false);
		
		Intent serviceRequest = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceRequest.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", adp); //$NON-NLS-1$
		startService(serviceRequest);

		// Bind if needed (the connection syncs the UI), otherwise sync the UI now
		titleView = null;
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(serviceRequest, playerConnection, BIND_AUTO_CREATE);
		}
		else
		{
			syncPlayerUi();
		}
	}

	/**
	 * A null uri counts as not new.
	 */
	private boolean isNewHtml(String urlString)
	{
		return (urlString != null) && !urlString.equals(lastHtml);
	}

	/**
	 * Stores the request, then offers to open the system write-settings page for this package. The
	 * result returns to onActivityResult under WRITE_SETTINGS_REQUEST_CODE. Declining or
	 * cancelling clears the request.
	 */
	private void requestWriteSettings(final int request, final int itemId)
	{
		pendingRequest = request;
		pendingItemId = itemId;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.CaldeTec.Hits")); //$NON-NLS-1$
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequest = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE before setting the sound. Without it, either a rationale dialog
	 * or a direct permission request follows, using type as the request code so that
	 * onRequestPermissionsResult can finish the job. With the permission, the sound is set at once
	 * and the pending request is cleared.
	 */
	private void setAsSound(final int type, final int itemId)
	{
		pendingRequest = type;
		pendingItemId = itemId;
		
		if (ContextPermissions.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequest still holds type here, unless another
										// request replaced it while the dialog was open.
										ActivityCompat.requestPermissions(Radio113731.this,
												new String[] { permission.WRITE_EXTERNAL_STORAGE },
												pendingRequest);
										return;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequest = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(final DialogInterface dialog)
							{
								pendingRequest = -1;
								pendingItemId = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			switch (type)
			{
				case RINGTONE_REQUEST_CODE:
					startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			
				case NOTIFICATION_REQUEST_CODE:
					startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
				case ALARM_REQUEST_CODE:
					startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
				
				default:
				break;
			}
			
			pendingRequest = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
	 * telephony for ringtones. Each failure shows a toast; success passes the item, the playlist
	 * folder and the type to SetRingtoneService.
	 */
	private void startSetRingtone(int itemId, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(itemId))
				{
					item = playlist.getItem(itemId);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
						// Can't set live stream as a ringtone / notification sound / alarm
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						Intent serviceRequest = new Intent(this,
								SetRingtoneService.class);
						serviceRequest.putExtra(
								"com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
						serviceRequest.putExtra(
								"com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", //$NON-NLS-1$
								playlist.folder);
						serviceRequest.putExtra(
								"com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", //$NON-NLS-1$
								ringtoneType);
						startService(serviceRequest);
					}
					else
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
	 * callers here pass only those three.
	 */
	private String getSoundTypeName(final int ringtoneType)
	{
		int nameResource;
		
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameResource = R.string.ringtone;
			break;
		
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResource = R.string.notification_sound;
			break;
		
		case RingtoneManager.TYPE_ALARM:
			nameResource = R.string.alarm_sound;
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
		}
		return getString(nameResource);
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The registry must exist before onStart registers the receivers.
		broadcastRegistry = LocalBroadcaster.getInstance(this);
		
		setToolbarTitle(R.string.Radio113731_activity_title);
		
		// Inflate the media controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub)
		{
			// Inflates the radio controls into the stub, so the play, pause and stop lookups below
			// can find them.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (null == stub.inflate())
			{
				stub.setVisibility(View.GONE); // do not consume any space
			}
		}
		
		// Wire up the media controls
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
		
		// The list and its layout manager are set up before any setupAdapter call and before
		// restoreScrollPosition.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeStyle == -1)
		{
			themeStyle = StationNameHelper.getStationId(this);
		}
		boolean reopenTrackInfoDialog = false;
		// Restores the track-info state and flags. A pending fetch or a dialog that was showing
		// marks the dialog for reopening.
		if (null != savedInstanceState)
		{
			reopenTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			trackInfoShowing = reopenTrackInfoDialog;
			lastHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			if (null != pendingItem)
			{
				reopenTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			if (null != statusText)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenActionReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}
		
		boolean launchedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent names no track to auto-play, or on recreation.
			autoPlayTrack = (null == savedInstanceState) ? intent.getIntExtra("AutoPlayTrack", -1) : -1; //$NON-NLS-1$
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
		}
		
		// Start playback automatically on a fresh launch that did not come from a notification:
		autoPlayPending = ((null == savedInstanceState) && !launchedFromNotification);
		
		// While the manager is idle, an expandable playlist is loaded from its saved file, which
		// falls back to expansion through the PLAYLIST_NOT_LOADED broadcast. Otherwise the
		// playlist is built directly from the resource arrays.
		if (!Radio113731_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio113731_track_types, R.array.Radio113731_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Load the saved playlist; any age is accepted when restoring the track info dialog
				loadPlaylist(reopenTrackInfoDialog ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio113731/radio_playlist_9"; //$NON-NLS-1$
				expander = expander.fromResources(this,
						R.array.Radio113731_track_files,
						R.array.Radio113731_track_titles,
						R.array.Radio113731_track_descriptions,
						R.array.Radio113731_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				
				setupAdapter();
			}
		}
		else
		{
			// While the manager is busy, its broadcast will deliver the playlist. The flags are
			// computed only on a fresh launch because recreation restored them, and the refresh
			// animation resumes if an expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio113731_track_types, R.array.Radio113731_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio113731_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// onDelayedAdLoad repeats the same ad load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		
		if (display != null)
		{
			screenRotation = display.getRotation();
		}
		
		// -1 takes the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Colors the controls; -1 takes the text color from the toolbar theme.
	private void applyToolbarColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.toolbarTextColor = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeId));
			}
		}
		else
		{
			this.toolbarTextColor = toolbarTextColor;
		}

		// The accent starts as the text color and is replaced by the theme's tint when a toolbar
		// theme exists.
		toolbarAccentColor = this.toolbarTextColor;
		
		int themeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			toolbarAccentColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeId),
					this.toolbarTextColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView)
		{
			imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView)
		{
			imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(this.toolbarTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView)
		{
			textView.setTextColor(this.toolbarTextColor);
		}
		
		imageView = (ImageView) findViewById(R.id.stop);
		if (null != imageView)
		{
			imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int bgColor, int textColor)
	{
		// A background color of -1 leaves the controls' background unchanged; the text color is
		// applied in either case.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			
			LinearLayout layout;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != layout)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(textColor);
	}

	// Reconciles the cache entries of the playlist with the player state.
	final class syncCacheStatusTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * doInBackground and onPostExecute read everything through this field, so it must be
		 * assigned before execute.
		 */
		Radio113731 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean anyChange = false;
			
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				// The preferences are read once per run, so every item is checked against the same
				// settings.
				boolean preserveOnSdCard = CachePreferences.isCacheEnabled();
				boolean autoDownloadAll = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean serviceRunningThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item, so no item matches it below.
					AudioItem currentCacheItem = serviceRunningThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int len = activity.playlist.size();
					for (int i = 0; (i < len) && !isCancelled(); i++)
					{
						AudioItem checkItem = activity.playlist.getItem(i);
						if (checkItem != null)
						{
							String citation = checkItem.uri;
							boolean serviceRunningThisItem = checkItem.isSameAs(currentCacheItem);
							
							if (activity.audioCacheService.hasItem(citation))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(citation);
								
								// A pinned entry stays pinned only while preservation is enabled
								// and its file exists; otherwise it is unpinned.
								if (cacheItem.pinned)
								{
									if (!(preserveOnSdCard && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(citation, false);
										anyChange = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (preserveOnSdCard && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(citation, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(citation, CacheItem.Status.NONE);
									}
									anyChange = true;
								}

								CacheItem.Status recalculatedStatus = cacheItem.status;
								// With auto-download enabled, queued downloadable items that are
								// not live streams are started.
								if (autoDownloadAll && (recalculatedStatus == CacheItem.Status.QUEUED))
								{
									if (checkItem.isDownloadable() && !checkItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(checkItem.uri);
									}
								}
								else if (((recalculatedStatus == CacheItem.Status.PLAYING) || (recalculatedStatus == CacheItem.Status.STREAMING))
										&& (!serviceRunningThisPlaylist || !serviceRunningThisItem))
								{
									activity.audioCacheService.setItemStatus(citation, CacheItem.Status.STOPPED);
									anyChange = true;
								}
							}
							
							// Mirror the player state on the current item
							if (serviceRunningThisPlaylist && serviceRunningThisItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(citation, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(citation, CacheItem.Status.PLAYING);
									}
									anyChange = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(citation, CacheItem.Status.PAUSED);
									anyChange = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the pinning and downloaded states are reconciled;
					// playing states are left alone.
					int len = activity.playlist.size();
					for (int i = 0; (i < len) && !isCancelled(); i++)
					{
						AudioItem checkItem = activity.playlist.getItem(i);
						if (checkItem != null)
						{
							String citation = checkItem.uri;
							if (activity.audioCacheService.hasItem(citation))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(citation);
								if (cacheItem.pinned)
								{
									if (preserveOnSdCard && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(citation, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (preserveOnSdCard && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(citation, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(citation, CacheItem.Status.NONE);
									}
								}
								anyChange = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService currentService = activity.audioCacheService;
			}
			
			// Returns whether any cache entry changed, so that onPostExecute can decide whether to
			// repaint.
			return Boolean.valueOf(anyChange);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the UI thread and repaints the list only for a run that changed something
			// and was not cancelled.
			Boolean anyChanges = ((Boolean) result).booleanValue();
			
			if (!isCancelled() && anyChanges && (activity.recyclerView != null))
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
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
	}
}
