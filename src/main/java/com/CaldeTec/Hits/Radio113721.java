/*
 * Runs one radio station's playlist screen: it lists the tracks, binds to AudioService to play
 * them, and relays the play, pause, stop and context-menu commands to that service as intents. The
 * list comes from one of two places. It is either built directly from resource arrays, or loaded
 * and expanded by the Radio113721_PlaylistManager service, which reports back through broadcasts
 * handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into updates
 * of the title, the time and the buttons. The activity and the bound service share the `playlist`
 * instance, and pending sound requests are carried across permission dialogs in
 * `pendingRequestType`/`pendingTrackIndex`. onStart binds the service and registers the receivers;
 * onStop saves the playlist, unbinds and unregisters; onServiceConnected hands over the playlist
 * and performs any pending auto-play.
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

public class Radio113721 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean loggingEnabled = true;

	/**
	 * One checker is shared by every instance of this activity; isParentReachable delegates to it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/* Station ID */
	int stationId = -1;

	/* Request codes (permissions) */
	private final int FILE_SAVE_PERMISSION_REQUEST_RINGTONE    = 1,
					  FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2,
			          FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND        = 3;

	/* Sound request type and track index (pending) */
	private int pendingRequestType = -1,
		        pendingTrackIndex = -1;

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the audio service's playback state. It returns a Boolean saying whether any entry
	 * changed, so that onPostExecute only refreshes the list when something moved.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * Must be assigned before execute, because every step reads playlist, audioService,
		 * audioCacheService or recyclerView through it.
		 */
		Radio113721 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// Set by any branch that changes a cache entry; it becomes the task result.
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to compare, so the task
			// reports no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return (Boolean) changed;
			}

			// Both preferences are read once per run. With the cache disabled, every file check
			// below counts as missing.
			boolean cacheEnabled = CachePreferences.isCacheEnabled(),
					    queueEnabled = CachePreferences.isAutoDownloadEnabled();

			// With a bound audio service the pass also corrects PLAYING/STREAMING/PAUSED marks.
			// Without one it only checks files, in the else branch.
			if (activity.audioService != null) {
				// The playing marks are only touched when the service is on this same playlist.
				// Otherwise the comparison item is AudioItem.empty(), and the checks at the status
				// steps also require thisPlaylistIsCurrent.
				boolean thisPlaylistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentTrackItem = (thisPlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
				// Sync each of the tracks in the playlist with the cache.
				int i, count = activity.playlist.size();
				// isCancelled is checked on each item, so a cancel from onStop stops the walk
				// between items; entries already updated stay updated.
				for (i = 0; i < count; ++i) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					// Null slots in the playlist are skipped rather than treated as errors.
					if (item == null) continue;
					// Cache entries are keyed by the item's URI.
					String itemId = item.uri;
					boolean thisItemIsCurrent = item.isSameAs(currentTrackItem);
					// If the item is in the cache check or reset its "in cache" flag
					// and its status.
					if (activity.audioCacheService.hasItem(itemId)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
						// A pinned item keeps its flag only while its file is present; with the
						// cache disabled fileExists is false, so the flag is cleared. An item
						// marked DOWNLOADED is promoted to pinned when its file is there and reset
						// to NONE when it is not, and both outcomes mark the view as changed.
						if (cacheItem.pinned) {
							// If the item is flagged ensure the cached file still
							// exists.
							boolean fileExists =
									(cacheEnabled && activity.audioCacheService != null &&
									 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
							// Missing file on a pinned entry: the flag is dropped so the row no
							// longer shows it as available offline.
							if (!fileExists) {
								// If the file doesn't exist then clear the flag.
								activity.audioCacheService.setItemFlag(itemId, false);
								// view will need refresh
								changed = true;
							}
						} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
							// If the item claims to be downloaded ensure the cached
							// file still exists.
							boolean fileExists =
									(cacheEnabled && activity.audioCacheService != null &&
									 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
							// If the file doesn't exist then reset its status to None.
							if (fileExists)
								activity.audioCacheService.setItemFlag(itemId, true);
							else
								activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.NONE);
							// view will need refresh
							changed = true;
						}
						// A queued entry starts downloading only when auto-download is on and the
						// item is a downloadable track that is not a live stream. PLAYING or
						// STREAMING marks on any item other than the service's current one are
						// turned into STOPPED.
						CacheItem.Status itemStatus = cacheItem.status;
						if (queueEnabled && itemStatus == CacheItem.Status.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream())
								activity.audioCacheService.downloadFile(item.uri);
						} else if (itemStatus == CacheItem.Status.PLAYING ||
							itemStatus == CacheItem.Status.STREAMING) {
							// Either the service is on another playlist or this is not its current
							// item, so the mark is stale.
							if (!thisPlaylistIsCurrent || !thisItemIsCurrent) {
								// An item that isn't the current track is no longer playing.
								activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.STOPPED);
								// view will need refresh
								changed = true;
							}
						}
					}
					// The service's current item gets its live status: STREAMING or PLAYING while
					// it plays, PAUSED when paused. In any other state its mark is left as it is.
					if (thisPlaylistIsCurrent && thisItemIsCurrent) {
						if (activity.audioService.isPlaying()) {
							// Playing
							if (activity.audioService.isStreaming())
								activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.STREAMING);
							else
								activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.PLAYING);
							// view will need refresh
							changed = true;
						} else if (activity.audioService.isPaused()) {
							// Paused
							activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.PAUSED);
							// view will need refresh
							changed = true;
						}
					}
				}
			} else {
				// Sync each of the tracks in the playlist with the cache.
				int i, count = activity.playlist.size();
				// Same file reconciliation as above, without touching playback marks, because no
				// service state is available.
				for (i = 0; i < count; ++i) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String itemId = item.uri;
					if (activity.audioCacheService.hasItem(itemId)) {
						// Check its "in cache" flag and cache status.
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);

						if (cacheItem.pinned) {
							// If the item is flagged ensure the cached file still
							// exists.
							boolean fileExists =
									(cacheEnabled && activity.audioCacheService != null &&
									 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
							if (!fileExists) {
								// If the file doesn't exist then clear the flag.
								activity.audioCacheService.setItemFlag(itemId, false);
								// view will need refresh
								changed = true;
							}
						} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
							// If the item claims to be downloaded ensure the cached
							// file still exists.
							boolean fileExists =
									(cacheEnabled && activity.audioCacheService != null &&
									 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
							// If the file doesn't exist then reset its status to None.
							if (fileExists)
								activity.audioCacheService.setItemFlag(itemId, true);
							else
								activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.NONE);
							// view will need refresh
							changed = true;
						}
					}
				}
			}
			// Boxed so it fits the AsyncTask result type; onPostExecute unboxes it.
			return (Boolean) changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Both return paths produce a Boolean, so the unboxing cannot meet null.
			boolean changed = (boolean) (Boolean) result;
			// A task cancelled after finishing its work must not touch the list of an activity
			// that has stopped.
			if (isCancelled()) return;
			// The whole adapter is refreshed, because the pass does not record which rows changed.
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Nothing to undo on cancel: entries updated before the cancel stay as written.
		 */
		@Override
		protected final void onCancelled() {
		}
	}

	/*
	 * Get a "listening to" text for a track.
	 *
	 * If the track has a title, album, artist and year are added in
	 * parentheses when known, followed by its URI for linkable items.
	 * Otherwise the track's URI is used.
	 */
	private String describeTrack(AudioItem item) {
		// Worked example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
		// 1999)". If hasUrl is true, a space and the URI follow. The text is then wrapped in the
		// listening_to string, and an empty description yields "" so that callers can fall back to
		// the station name.
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			boolean hasTitle = (title != null && title.length() > 0);
			if (hasTitle) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Album, artist and year are joined with ", " in that order, skipping the empty
				// ones. The parentheses appear only when at least one of them is present.
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription = title + " (";
					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist) trackDescription += ", " + artist;
						if (hasYear)   trackDescription += ", " + year;
					} else if (hasArtist) {
						trackDescription += artist;
						if (hasYear) trackDescription += ", " + year;
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				} else {
					trackDescription = title;
				}
				// The URI is appended only for items that report a URL; asset or local tracks keep
				// just the title part.
				if (item.hasUrl()) {
					String streamDesc = item.uri;
					if (trackDescription.length() > 0) trackDescription += " ";
					trackDescription += streamDesc;
				}
			} else {
				// With neither title nor URI the description stays empty, and so does the result.
				String streamDesc = item.uri;
				// Without a title the URI stands alone, whether or not hasUrl is true.
				if (streamDesc != null && streamDesc.length() > 0)
					trackDescription = item.uri;
			}
		}

		// "Listening to"
		return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
	}

	/*
	 * Set a sound with a permission check.
	 *
	 * The current storage permission, if any, is checked. If the permission
	 * is currently granted the sound is set. Otherwise the user is prompted
	 * and the sound will, if permission is granted, be set from the
	 * onRequestPermissionsResult method.
	 */
	private void setSoundWithPermission(final int requestCode, final int id) {
		// The pending pair is stored before any branch, because the dialog,
		// onRequestPermissionsResult and onActivityResult paths finish the job later and read it
		// from these fields.
		this.pendingRequestType = requestCode;
		this.pendingTrackIndex = id;
		// Storage write permission is needed before SetRingtoneService is asked to set the sound.
		if (ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the user first sees an explanation; only OK
			// goes on to the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  // showConfirmDialog passes this same listener to both
										  // buttons, so `which` tells OK from Cancel.
										  switch (which) {
										  case AlertDialog.BUTTON_POSITIVE:
											  // The stored request type doubles as the permission
											  // request code, so onRequestPermissionsResult can
											  // map it back to a sound type.
											  ActivityCompat.requestPermissions(Radio113721.this,
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  pendingRequestType);
											  break;
										  case AlertDialog.BUTTON_NEGATIVE:
										  default:
											  // Cancel, or any other button, drops the pending
											  // request so a later result cannot act on it.
											  pendingRequestType = -1;
											  pendingTrackIndex = -1;
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener() {
									  @Override
									  public void onCancel(DialogInterface dialog) {
										  // Dismissing the dialog with back or an outside touch
										  // clears the request the same way.
										  pendingRequestType = -1;
										  pendingTrackIndex = -1;
									  }
								  });
			} else {
				// No rationale needed: the system prompt is shown straight away with the caller's
				// request code.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: the request code maps directly to a RingtoneManager type
			// and the sound is set now.
			switch (requestCode) {
			case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
				setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND:
				setAsSound(id, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The request is complete here, so the pending pair is reset to -1.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/*
	 * Ask the user to allow writing system settings; the sound is set from
	 * onActivityResult once the permission is granted.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int id) {
		// Stores the pending pair so onActivityResult can resume the flow once the user returns
		// from system settings.
		this.pendingRequestType = requestCode;
		this.pendingTrackIndex = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
								  switch (which) {
								  case AlertDialog.BUTTON_POSITIVE:
									  // Opens the system screen where the user can allow this
									  // package to modify system settings.
									  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
									  intent.setData(Uri.parse("package:com.CaldeTec.Hits"));
									  // Request code 50 is the value onActivityResult checks to
									  // recognise the return from this screen.
									  startActivityForResult(intent, 50);
									  break;
								  case AlertDialog.BUTTON_NEGATIVE:
								  default:
									  pendingRequestType = -1;
									  pendingTrackIndex = -1;
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialog) {
								  pendingRequestType = -1;
								  pendingTrackIndex = -1;
							  }
						  });
	}

	// Provide results from setSoundWithPermission.
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is one of the three sound codes passed through setSoundWithPermission.
		// The track index comes from pendingTrackIndex, set when the request started.
		switch (requestCode) {
		case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		// Codes this activity did not issue are passed to the base class.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Every outcome, granted or not, ends the pending request.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen opened by requestWriteSettingsPermission.
		if (requestCode == 50) {
			// The permission is checked again rather than trusting resultCode, because the
			// settings screen does not report the user's choice.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					// Write-settings is granted, so the flow continues to the storage permission
					// step. The sound is then set either at once or after
					// onRequestPermissionsResult.
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Permission still denied: the pending request is abandoned.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class still receives every result, including request code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Ask the playlist manager to load the saved playlist, which it reloads
	 * when the file is older than maxFileAge milliseconds.
	 */
	private void loadPlaylistIfStale(long maxFileAge) {
		// The manager service loads the saved JSON playlist when it is newer than maxFileAge. It
		// answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
		// PlaylistManagerReceiver turns the latter into expandPlaylist. With 0 every saved file
		// counts as too old; with 1000*60*60*24 = 86,400,000 ms a file less than a day old is
		// used.
		Intent requestIntent = new Intent("com.CaldeTec.Hits.Radio113721.PlaylistManager.action.LOAD", null,
					this, Radio113721_PlaylistManager.class);
		requestIntent.putExtra(	"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
								"Radio113721_playlist.json");
		requestIntent.putExtra(	"com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxFileAge);
		startService(requestIntent);
	}

	/*
	 * Show track information.
	 *
	 * The title of the specified item and, if available, the stream
	 * information passed to this method will be displayed.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// The in-flight markers are cleared first, so onSaveInstanceState stops saving the item
		// and a recreated activity does not restart the fetch.
		trackInfoTask = null;
		getTrackInfoItem = null;
		// Posted to the handler created with the activity, so the dialog work runs on the UI
		// thread whichever thread the stream callback arrives on.
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String message = "";
				// StreamInfo.empty() is compared by identity, so only that shared instance means
				// "no stream metadata".
				if (streamInfo != null && streamInfo != StreamInfo.empty()) {
					String newLine = System.getProperty("line.separator");
					// The stream title goes under the track title, separated by a blank line, when
					// the stream reports one.
					if (streamInfo.getTitle().length() > 0)
						trackInfoTitle = item.title + newLine + newLine + streamInfo.getTitle();
					else
						trackInfoTitle = item.title;
					// Builds one line each for online or offline status, current/unique listeners,
					// peak listeners, maximum listeners and bitrate. A non-zero status counts as
					// online.
					message = 	getString((streamInfo.status != 0 ?
											R.string.metadata_status_online :
											R.string.metadata_status_offline)) + newLine +
								getString(	R.string.metadata_current_listeners,
											streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
				} else trackInfoTitle = item.title;

				// Streams carry no album, artist or year tags, so those sections of the dialog
				// stay hidden.
				trackInfoAlbum = trackInfoArtist = trackInfoYear = "";

				trackInfoShoutcast = message;
				trackInfoDescription = item.description;

				// A new info dialog starts scrolled to the top; only a restored one uses a saved
				// offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);
				isNewBadHtml(item.uri);
			}
		});
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder wraps a reference to the service. audioService may still end up null,
			// which is why the steps below check it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Brings the title, time and buttons up to date with what the service is already
			// doing.
			syncPlaybackState();

			// A service paused on this playlist makes the time text blink, matching what the
			// Paused broadcast would do.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.State state = audioService.getState();
				if (state == AudioService.State.Paused) {
					if (blinkHelper != null) blinkHelper.start();
				}
			}
			if (playlist == null || audioService == null) return;
			Playlist servicePlaylist = audioService.getPlaylist();
			// If the audioService has no current playlist then
			// the activity should set it.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(getCurrentCacheStub());
			// If the service plays the same playlist switch the activity
			// over to the instance the service is using.
			} else if (playlist.isSamePlaylist(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoResume(getCurrentCacheStub());
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(servicePlaylist);
			}

			// If a track was specified play that track, but only when the service is stopped or
			// paused on another playlist.
			boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
			// autoPlayTrack comes from the launch intent. It is cleared whether or not it played,
			// so a reconnect never replays it.
			if (autoPlayTrack >= 0) {
				if (canAutoPlay) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				if (canAutoPlay) playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; onStop decides whether to unbind.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// From here until disconnect, the cache menu actions call this instance directly
			// instead of sending intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The current cache is selected before this station's cache file is loaded into it.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadCacheFile("Radio113721_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// The loader tied to this cache connection is dropped along with the connection.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/*
	 * Get the value passed to audioService.setCacheEnabled
	 */
	private static boolean getCurrentCacheStub() {
		// Always false, so every setAutoResume call that uses it turns auto-resume off.
		return false;
	}

	private Playlist playlist;	// current playlist or selected playlist
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;
	/**
	 * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
	 * intent starts the service, so the service finds it when it handles the intent. Completion is
	 * reported by a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.CaldeTec.Hits.Radio113721.PlaylistManager.action.SAVE",
			null, this, Radio113721_PlaylistManager.class);
		saveIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME",
			"Radio113721_playlist.json");
		Radio113721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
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

	/* Set ringtone service receiver */
	private SetRingtoneReceiver setRingtoneReceiver;
	/* Playlist manager service receiver */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Registered in onStart and removed in onStop, so updates arrive only while the activity is
	 * visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this activity's are ignored, so they cannot
			// change this screen's controls.
			if (!isPlayingThisPlaylist()) return;
			if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
				intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.State constant; Enum.valueOf throws
				// for null or unknown names.
				AudioService.State state = AudioService.State.valueOf(stateText);
				switch (state) {
				// Playing: controls show pause, and the time text stops blinking and stays
				// visible.
				case Playing:
					syncPlaybackState();
					updatePlayButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused: the play button returns and the time starts blinking to show the pause.
				case Paused:
					updatePlayButtons(false);
					if (blinkHelper != null) blinkHelper.start();
					break;
				// Stopped: the seek bar and time go back to zero. The title is cleared unless it
				// already shows the no_track text.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing: the service's now-playing text is shown early, and the position is
				// reset while the new track buffers.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				default:
					// Other states have no effect on the UI.
					break;
				}
				// Rows show per-track play state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
						intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position =
						intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title =
					intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
				// An empty title is shown as no_track. A real title is blanked while the service
				// is stopped and the screen already shows something other than no_track, which
				// keeps a stopped player from showing a stale track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				setTrackTitle(title);
			} else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
				// Error text replaces the track title; a broadcast without a message is ignored.
				String error = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/* AudioCacheService connection state */
	private boolean cacheBound;
	/**
	 * Set by cacheConnection and null while unbound. The cache menu actions then fall back to
	 * starting AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;

	/* RecyclerView adapter click callback */
	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored, so a click on a row without a valid adapter position is
		// a no-op.
		if (position < 0) return;
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/* RecyclerView adapter context menu callback */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu at all.
		if (playlist == null || (!playlist.isValidIndex(position)))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Each entry uses its action as the group id and the track position as the item id.
			// onContextItemSelected recovers both from the selected MenuItem.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also requires a telephony-capable device; setAsSound repeats this
		// check.
		if (ringtoneAllowed && hasTelephony()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113721_activity_title);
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
		// Parent activities are listed in a string array resource.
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

	private static String getEventPrefix() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind twice. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set by onStart or playTrack when a bind is issued, and cleared in onStop.
	 */
	private boolean serviceStarting = false;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Restores the first visible row saved by saveScrollPosition; without a saved value it scrolls
	 * to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
	}
	private void saveScrollPosition() {
		if (layoutManager == null) return;
		// -1 when no row is fully visible, for example on an empty list; it is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putInt("listIndex", listIndex);

		// Playlist state
		if (playlist != null) {
			// The playlist's player state and current index are saved next to the scroll position.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		// commit writes synchronously, so the values are on disk before the activity goes further
		// into the background.
		editor.commit();
	}

	/**
	 * Set the current time text
	 */
	private void setCurrentTimeText(String currentTimeText) {
		// The view is looked up lazily, because it belongs to the radio controls inflated from a
		// ViewStub.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Play player by track index
	 *
	 * @param index Track to play.
	 */
	private void playTrack(int index) {
		// Set the current track so when the service binds it can play
		// the appropriate track.
		if (playlist != null) playlist.setCurrentIndex(index);
		// The item is taken from the adapter, which must already exist; setUpPlaylistView creates
		// it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem =
			((adapter != null) ?
			   (AudioItem) adapter.getItem(index) : null);
		// Without an item or a bound service, only the playlist's current index changes, which
		// onServiceConnected later uses.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			// The play action and class come from the service instance, and the index travels as
			// TRACK_INDEX.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
										audioService.getClass());
			intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next syncPlaybackState take the title from
			// the service again.
			trackTitleView = null;
			// The intent is also bound when no binding exists yet, so onServiceConnected will sync
			// the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				syncPlaybackState();
		}
	}

	/**
	 * Last text put in the title view, compared with no_track by the receiver and saved in
	 * onSaveInstanceState.
	 */
	private String statusText;
	/**
	 * Setting track title
	 *
	 * @param title Track title to set.
	 */
	private void setTrackTitle(String title) {
		// Stored even when the view is missing, so a later restore can still show it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Created with the activity, so posted work runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int
		DIALOG_TRACK_INFO = 2,
		DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True while the track info dialog is open. It is saved so that a recreated activity refills
	 * the dialog in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo* fields hold the dialog content between fetching and display, and across
	 * recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The fetch in flight. Canceling the progress dialog and onDestroy stop it through this
	 * reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. While non-null it is saved, so the progress dialog
	 * restarts the fetch after recreation.
	 */
	AudioItem getTrackInfoItem;
	private CacheCallback pendingLoader;
	/**
	 * URI of the last live stream whose metadata came back null. It is volatile because the stream
	 * callback writes it and isNewBadHtml reads it.
	 */
	volatile String lastBadHtml;

	private AudioService audioService;

	/**
	 * True on a fresh start not opened from the notification; cleared once auto-play has been
	 * tried.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the tracks need expanding by the playlist manager instead of being built directly
	 * from resources.
	 */
	private boolean playlistExpandable;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcaster must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcaster.getInstance(this);

		setToolbarTitle(R.string.Radio113721_activity_title);

		// The radio controls replace the stub. setInflatedId(NO_ID) keeps the stub's id off the
		// inflated layout, so the controls are found by their own ids.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View radioView = viewStub.inflate();
			if (radioView == null) viewStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}


		// The layout must contain the recycler view; later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station id is resolved once; it supplies the station name used as the share
		// fallback.
		if (stationId == -1) stationId = StationNameHelper.getStationId(this);

		boolean isPlayingContent = false;
		// Restores the track info dialog state, the status text and the refresh-spinner flags
		// saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isPlayingContent = showingTrackInfo;
			// "LastBad7Html" must match the key written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			getTrackInfoItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running counts like an open dialog, so the playlist is loaded
			// regardless of age below.
			if (getTrackInfoItem != null) isPlayingContent = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
 			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so rotation does not
			// start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification returns to current playback, so it does not auto-play the
		// first track.
		autoPlayPending = (savedInstanceState == null && !isFromNotification);

		// While the manager is idle this activity starts the load; while it is busy, its
		// broadcasts will deliver the playlist.
		if (!Radio113721_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113721_track_types, R.array.Radio113721_track_files);
			// An expandable playlist also needs the refresh menu item, so onCreateOptionsMenu
			// keeps it.
			if (playlistExpandable) {
				// Reload a playlist older than a day; while track info is being
				// restored load it regardless of its age.
				needRefreshAction = true;
				// A saved playlist is reused if it is under a day old. While track info is being
				// restored the file is loaded with age 0 instead.
				if (!(showingTrackInfo || isPlayingContent))
					loadPlaylistIfStale(1000*60*60*24); // 24 hours
				else
					loadPlaylistIfStale(0);
			} else {
				// Not expandable: the playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio113721/radio_playlist_13";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
					R.array.Radio113721_track_files,
					R.array.Radio113721_track_titles,
					R.array.Radio113721_track_descriptions,
					R.array.Radio113721_track_types);
				// Shuffle comes from preferences and repeat starts OFF; the playlist id is this
				// class name, which isSamePlaylist can compare across instances.
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.id = this.getClass().getName();
				playlist = tracksExpander.build();
				setUpPlaylistView();
			}
		} else {
			// On a fresh start during a manager operation the expandable flag is still worked out,
			// so the refresh item appears.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113721_track_types, R.array.Radio113721_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is queued until the menu exists, if needed, through
			// startRefreshProgress.
			if (Radio113721_PlaylistManager.isSavingOrExpanding(this))
				startRefreshProgress();
		}
		// Volume keys control music volume while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// Apply the toolbar theme's colors to the controls.
		applyToolbarColor(-1);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both the activity's playlist and the service's playlist get the mode, so it applies
	 * whichever one is playing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String changedMessage) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist =
			(audioService != null) ?
			audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		// Save the prefs anyway so if the service isn't running yet
		// the correct mode is used when it is started.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, and getShuffleMode reads it back with valueOf.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast; the shuffle indicator passes a message.
		if (changedMessage != null && changedMessage.length() > 0) {
			showToast(changedMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String changedMessage) {
		// The service sets its own repeat mode, while the activity's playlist gets the field
		// directly.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		// Save the prefs anyway so if the service isn't running yet
		// the correct mode is used when it is started.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PREF_REPEAT_MODE in the shared app preferences.
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (changedMessage != null && changedMessage.length() > 0) {
			showToast(changedMessage);
		}
	}

	/**
	 * The same click listener serves OK and Cancel; callers tell them apart by the button
	 * constant.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonClick,
									DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder .setMessage(message)
						   .setPositiveButton(android.R.string.ok, positiveButtonClick)
						   .setNegativeButton(android.R.string.cancel,positiveButtonClick)
						   .setOnCancelListener(cancelListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private Toast toast = null;
	/**
	 * One Toast instance is reused, so a new message replaces the one on screen instead of
	 * queueing.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Spinner on the refresh item, which only exists when needRefreshAction was true during
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		// Start the refresh animation now if the menu item exists, otherwise
		// once onCreateOptionsMenu has created it.
		if (refreshMenuItem != null) {
			ActionViewAnimator.start(refreshMenuItem);
			// Started now, so onCreateOptionsMenu must not start it again.
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a later menu creation does not restart a finished spinner.
	 */
	private void stopRefreshProgress() {
		// Turn off the refresh animation if it's on.
		if (refreshMenuItem != null) {
			ActionViewAnimator.stop(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks run in order: external storage, playlist, valid index, not a live stream, telephony
	 * for ringtones. The first failure shows a toast and stops. Otherwise SetRingtoneService gets
	 * the item, the playlist folder and the RingtoneManager type, and reports back with a
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsSound(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			   Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = ((playlist.isValidIndex(position)) ? playlist.getItem(position) : null);
		if (audioItem != null) {
			// A live stream has no fixed file to copy, so it cannot become a sound.
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(Radio113721.this, SetRingtoneService.class);
				intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 * setAsSound, its caller, is only reached with those three types.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad is loaded again into the same content layout used in onCreate.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Screen rotation at creation, or -1 when no display was available.
	 */
	private int displayRotation = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs built once per id; their content is filled in onPrepareDialog each time
		// they are shown.
		switch(id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog chooserDialog = new ProgressDialog(this);
				dialog = chooserDialog;
				chooserDialog.setMessage(getString(R.string.getting_track_info));
				chooserDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and clears its markers, so
				// nothing is restored or shown afterwards.
				chooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							getTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						   .setTitle(R.string.track_info_dialog_title)
						   .setView(trackInfoView)
						   .setPositiveButton(android.R.string.ok,
							   new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// OK and cancel both clear the flag, so a closed dialog is not
									// restored after recreation.
									showingTrackInfo = false;
								}
							})
						   .setOnCancelListener(
							   new DialogInterface.OnCancelListener () {
								@Override
								public void onCancel(DialogInterface dialog) {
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

	private View trackInfoView;

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialogObject) {
		super.onPrepareDialog(id, dialogObject);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fields are filled only while the dialog is meant to be showing. Each section
			// (artist, album, year, stream, description) is hidden when its text is empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title falls back to the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
					 artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading),
					 albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading),
					 yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
					 shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
					 descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the ScrollView
							// knows its content height. This restores the offset saved in
							// onSaveInstanceState.
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}

			}
			break;

		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = getTrackInfoItem;
			// No item, for example after the fetch has already finished: the progress dialog is
			// removed on the next loop turn instead of during preparation.
			if (item == null) {
				if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
				break;
			}

			// Live streams take their info from stream metadata rather than file tags.
			if (item.type.isLiveStream()) {
				// Read the stream's metadata unless it already failed for this stream.
				if (isNewBadHtml(item.uri)) {
					this.getTrackInfoItem = item;
					DownloadController task = new DownloadController(new DownloadController.DownloadCallback() {
						@Override
						public void onError(String url, int errorCode) {
						}

						@Override
						public void onStreamInfo(StreamInfo streamInfo) {
							// A null result records the stream as failed before the dialog is
							// shown with what is known.
							if (streamInfo == null) lastBadHtml = item.uri;
							showTrackInfo(item, streamInfo);
						}
					});
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
					break;
				}
				// The last fetch of this stream failed, so the dialog opens at once with the
				// track's own title and description.
				showTrackInfo(item, StreamInfo.empty());
				break;
			}

			this.getTrackInfoItem = item;
			// Tag callback used for both assets and other files. It clears the in-flight markers
			// before showing the result.
			TrackInfoCallback listener = new TrackInfoCallback() {
				@Override
				public void onTrackInfo(TrackInfo t) {
					onTrackInfoLoaded(t);
				}

				private void onTrackInfoLoaded(TrackInfo tags) {
					trackInfoTask = null;
					getTrackInfoItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					trackInfoTitle = item.title;
					// Missing tags become empty strings, so their sections are hidden in
					// onPrepareDialog.
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			};

			// Asset tracks are opened from the APK, with the playlist folder as prefix when there
			// is one. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder,
			// "a.mp3".
			if (item.isAsset()) {
				AssetDescriptorTask task = new AssetDescriptorTask(listener);
				trackInfoTask = task;
				try {
					String trackId = item.uri,
							 description = (playlist != null) ? playlist.folder : null;
					String realFileName = trackId;
					if (description != null && !"".equals(description)) {
						realFileName = description + "/" + trackId;
					}
					task.execute(new AssetFileDescriptor[] {
						getAssets().openFd(realFileName)
					});
				} catch (final IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					getTrackInfoItem = null;
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							showTrackInfo(item, StreamInfo.empty());
						}
					});
				}
				break;
			}
			// Other tracks are read by URI.
			TrackInfoLoader loader = new TrackInfoLoader(listener);
			trackInfoTask = loader;
			loader.execute(new String[]{item.uri});
			break;
		}
		}
	}

	private boolean isNewBadHtml(String trackId) {
		// A null URI is never treated as new, so no fetch starts for it.
		return trackId != null && !trackId.equals(lastBadHtml);
	}

	/**
	 * The manager receives a playlist seeded with this station's name, modes and id, plus the
	 * resource ids of the track arrays. It expands them, saves the result under the same JSON
	 * name, and announces PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.CaldeTec.Hits.Radio113721.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio113721_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio113721/radio_playlist_13";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// Handed over through the static setter before startService, so the service finds it when
		// it handles the EXPAND intent.
		Radio113721_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio113721_track_files);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio113721_track_titles);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio113721_track_descriptions);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio113721_track_types);
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113721_playlist.json");
		intent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Stopped again by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
		startRefreshProgress();
	}

	/**
	 * The adapter is created on first use and otherwise switched to the new playlist. Auto-play
	 * follows the rules of onServiceConnected when the service is already bound; if it is not,
	 * onServiceConnected handles the pending play later.
	 */
	private void setUpPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113721));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing pending: auto-play state is left untouched.
				if (!autoPlayPending) return;
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/*
	 * Bring the loaded playlist in line with the one the service plays.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Makes the service play the new instance while keeping its current track and state.
		// Callers assign `playlist` to newPlaylist first, so the isEqualTo test compares the
		// service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// The service plays a different playlist, so it is left alone and keeps its
					// own list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// When the service's index does not point at its current item, that item is
					// found in the new list, first by identity and then by URI. Example: the item
					// is found only by URI at 4, so 4 becomes the current index.
					if (currentTrackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = newPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index that is not valid in the new list, including -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes the service's player state, so rows show the right play
				// marks.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onClick(View view) {
		// Play, pause and stop need a bound service and do nothing otherwise.
		if (view == null) return;
		int id;
		switch (id = view.getId()) {
		case R.id.play: // Play button.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause: // Pause button.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop: // Stop button.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev: // Previous button.
			// Previous and next go through the service only while it plays this playlist;
			// otherwise they only move the selection in the local list.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next: // Next button.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle: // Shuffle indicator.
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
			// saved or derived mode.
			boolean isSequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
			if (isSequential)
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat: // Repeat indicator.
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A null mode counts as OFF.
			Playlist.RepeatMode e = (playlist != null && playlist.repeatMode != null) ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (e) {
			case OFF:
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode (Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	/**
	 * Set when the spinner was requested before the menu existed; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the refresh item was removed from the menu.
	 */
	private MenuItem refreshMenuItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When visible, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
			 		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		share.setIcon(R.drawable.ic_share_black_24dp);
				}
				
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping the refresh item lets a deferred spinner start now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class finishes menu setup; the three-argument overload comes from
		// AndromoActivity.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			// With a track in the service, the share text combines its now-playing text, unless
			// that is no_track, with its URI when hasUrl is true. Otherwise the playlist's current
			// track is described with describeTrack.
			String shareText;
			if (audioService != null && audioService.hasTrack()) {
				shareText = "";
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += audioItem.uri;
				}
			} else {
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = describeTrack(audioItem);
					} else
						shareText = "";
				} else
					shareText = "";
			}
			// Nothing to describe: the text becomes "listening to" plus the station name.
			if (shareText.length() == 0) shareText = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		// The scroll position is saved before the list is replaced by the expanded playlist.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle items report unhandled, so the base class also receives them after the mode
		// is set.
		case R.id.shuffle_mode_on:
			setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// Repeat items only count as handled when a playlist exists; otherwise they go to the base
		// class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		default:
			handled = false;
		}
		// Unhandled items go to the base class.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll and playlist state are written each time the activity leaves the foreground.
		saveScrollPosition();
		configRetained = false;
	}

	private SharedPreferences getAppPreferences() {
		// Shuffle and repeat preferences live in this named file rather than in the activity's own
		// preferences.
		return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * Save instance state to bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is in flight; onCreate treats its presence as
		// "restore the fetch".
		if (getTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", getTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					// The live scroll offset is taken from the open dialog, so the description
					// reopens where it was.
					trackInfoScrollY = sv.getScrollY();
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

		// The title text is restored through setTrackTitle in onCreate.
		outState.putString("StatusText", statusText);

	}

	@Override
	public void onDestroy() {
		// An in-flight fetch is cancelled, so its callback does not run against a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		getTrackInfoItem = null;
		// The reference is dropped here; unbinding has already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the track position set in onCreateTrackContextMenu; -1 means the item did
		// not come from that menu.
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		boolean trackEvent = false;
		int menuGroup = menuItem.getGroupId();
		switch (menuGroup) {
		// Sets the item and opens the progress dialog. onPrepareDialog starts the actual fetch.
		case 6: // Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					getTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 1: // Ringtone
			if (ringtoneAllowed) {
				// Without write-settings permission the user goes to system settings first.
				// onActivityResult then continues to the storage permission step and setAsSound.
				if (canWriteSettings()) {
					setSoundWithPermission(
						FILE_SAVE_PERMISSION_REQUEST_RINGTONE,
						itemId);
				} else
					requestWriteSettingsPermission(
						FILE_SAVE_PERMISSION_REQUEST_RINGTONE,
						itemId);
			}
			break;
		case 2: // Notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setSoundWithPermission(
						FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND,
						itemId);
				} else
					requestWriteSettingsPermission(
						FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND,
						itemId);
			}
			break;
		case 3: // Alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setSoundWithPermission(
						FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND,
						itemId);
				} else
					requestWriteSettingsPermission(
						FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND,
						itemId);
			}
			break;
		// Builds the share text for the chosen row, with the station-name fallback; a missing item
		// or playlist shows a toast instead.
		case 4: // Share
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String shareText = describeTrack(audioItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

/* Caching */
		case 11: // Download and play
			// Download and play: a PendingIntent is prepared to start playback of this index once
			// the download finishes. Live streams and non-downloadable items are ignored.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A PendingIntent starts playback right after the file has downloaded.
					int requestCode = IdGenerator.next();

					Playlist playlist = this.playlist;
					String trackTitle = audioItem.title;

					// The play intent carries the index, player type, playlist id, manager prefix
					// and title, so the service can play even after this activity is gone.
					final Intent intent = new Intent("com.CaldeTec.Hits.audio.action.PLAY",
						null, this, AudioService.class);
					intent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);

					if (playlist != null) {
						intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID",
							playlist.id);
					}
					intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX",
						Radio113721_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
						intent.putExtra("com.CaldeTec.Hits.extra.TITLE", trackTitle);

					final Intent playlistLoadIntent =
						Radio113721_PlaylistManager.createLoadIntent(this, "Radio113721_playlist.json");

					// Separate request codes from IdGenerator keep the load PendingIntent and the
					// play PendingIntent distinct, since PendingIntents with the same request code
					// and equal intents are treated as the same.
					intent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(),
							playlistLoadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(
						this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// starts it with AUTOPLAY and the pending play intent.
						AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true,
								pendingIntent);
						} else {
							Intent svcIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI",
								audioItem.uri);
							svcIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
							svcIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT",
								pendingIntent);
							startService(svcIntent);
						}
						trackEvent = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				// Plain download, with the same eligibility rule as download-and-play but no
				// autoplay.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						Intent svcIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
						svcIntent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
						startService(svcIntent);
					}
				}
			}
			break;
		case 13: // Cancel download
			// Cancelling needs the bound cache service; with it unbound the action does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Both play groups start the chosen track the way a row click does.
		case 14:
		case 15: // Play
			playTrack(itemId);
			trackEvent = true;
			break;
		case 16: // Pause current
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass()));
			}
			break;
		case 17: // Stop current
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
			}
			break;
		case 18: { // Reset playback position
			// For the current track, playback is reset and its cached position set to 0. For any
			// other track only the cached position is reset, which needs the cache service. The
			// list is redrawn when either happened.
			boolean updateView = false;
			AudioService audioService = this.audioService;
			if (audioService != null && playlist != null) {
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()),
				itemIsCurrent = (playlistIsCurrent && playlist.isCurrentIndex(itemId));
				if (itemIsCurrent) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.resetPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
					}
					updateView = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
					updateView = true;
				}
				if (updateView) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
		break;
		case 19: // Delete from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						// Direct delete when bound; otherwise a DELETE intent starts the cache
						// service for it.
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent svcIntent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", audioItem.uri);
						startService(svcIntent);
					}
				}
			}
			break;
/* End caching */
		default:
			// Unknown groups go to the base class and are not consumed here.
			return super.onContextItemSelected(menuItem);
		}

		if (trackEvent) {
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
		// Every recognised group consumes the selection, even when its action did nothing.
		return true;
	}
	// end of onContextItemSelected

	private void updatePlayButtons(boolean playing) {
		// Pause is shown only when the service plays this playlist; a service playing another
		// station leaves play visible here.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void syncPlaybackState() {
		// Does nothing unless the service plays this playlist, so another station's state never
		// reaches these controls.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is re-read only when the view reference was cleared; playTrack and
				// onStop clear it to force this.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// -1 means no position is known and is shown as "0:00".
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				// Any earlier scheduled update is removed first, so only one once-per-second
				// update loop runs.
				if (audioService.isPlaying() && currentTimeView != null) {
					// If it's playing update the playback position indicator.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// The loop ends when the service reference is gone.
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// The update is rescheduled every 1000 ms only while playing, so the loop stops by
				// itself on pause or stop.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the activity comes back, an expandable playlist is refreshed according to the
		// manager's status: EXPANDED means the expansion is repeated, SAVED means the file is
		// reloaded if over a day old.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus =
				Radio113721_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(1000*60*60*24); // 24 hours
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Recorded in configRetained; onPause clears it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Player type is re-read on each start from the podcast preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent binds and creates the service if needed; onServiceConnected completes
		// the setup.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent audioIntent = new Intent("com.CaldeTec.Hits.audio.action.START",
				null, this, AudioService.class);
			audioIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when absent, and onStop unregisters it and sets it back
		// to null, so receivers never pile up.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Brings the controls up to date with a service that is already bound, for example when
		// restarting without rebinding.
		syncPlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable &&
			!Radio113721_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Any running cache pass is cancelled; CacheSyncTask checks isCancelled on each item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds whether the bind completed or is still pending, and resets both flags so onStart
		// binds again.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so that later lookups find the current views.
		trackTitleView = null;
		seekBar = null;
		// The spinner and its deferred flag are cleared while the screen is hidden.
		stopRefreshProgress();
		// Both restart from onServiceConnected after the next onStart.
		if (blinkHelper != null) blinkHelper.stop();
		// The progress loop stops, and the time text is left visible in case blinking had hidden
		// it.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color; the controls keep their background and only the foreground
		// tint is applied.
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		// All views looked up in onCreate come from the audio_main layout.
		setContentView(R.layout.audio_main);
	}

	private TextView currentTimeView,
	                 trackTitleView;

	private SeekBar seekBar;

	/**
	 * Keys in the shared app preferences; values are enum names.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE",
				 			    PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Each tick flips the time text between visible and invisible, giving the blink shown while
	 * paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) return;
			currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
			timeVisible = !timeVisible;
		}
	});

	/**
	 * Track index requested by the launch intent, or -1 for none.
	 */
	private int autoPlayTrack = -1;

	private Playlist.ShuffleMode getShuffleMode() {
		// Get the shuffle mode.
		String savedMode = getAppPreferences().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, this activity has a playlist and the service plays
		// the same playlist.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private int toolbarSwatchColor;
	private int textColor = 0xDFFFFFFF,
		accentColor = 0xDFFFFFFF;

	/*
	 * Tint the player controls with the given color, or with the toolbar
	 * theme's text color when color is -1.
	 */
	private void applyToolbarColor(int color) {
		// With -1 the color is derived as a contrast color from the toolbar theme; if no theme is
		// set, textColor keeps its previous value. The chosen color tints the play, pause and stop
		// icons and the title and time texts.
		if (color == -1) {
			int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = DisplayUtils.getContrastColor(DisplayUtils.createThemedContext(this, themeResId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		accentColor = textColor;
		int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			// The accent is derived from the text color under the toolbar theme, or equals the
			// text color without one.
			accentColor = DisplayUtils.getTintColor(DisplayUtils.createThemedContext(this, themeResId), textColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	private boolean canWriteSettings() {
		boolean grant;
		// Write-settings permission exists from Android M (API 23) on; earlier versions count as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			grant = Settings.System.canWrite(this);
		} else {
			grant = true;
		}
		return grant;
	}

	// Check if this device has telephony.
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE blocks ringtones.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// Only the fully mounted state counts; read-only or removed storage fails.
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return isMounted;
	}

	private boolean timeVisible = false;
	/* Receiver for playlist manager broadcasts */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's answers to LOAD, EXPAND and SAVE requests; PLAYLIST_SAVED
			// needs no action here.
			String action = intent.getAction();
			if ("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, so it compares the service with the old
				// playlist. A service with no list, or with this station's list, switches to the
				// loaded one.
				boolean bindAfterSwitch =
					(audioService != null && ((audioService.getPlaylist()==null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Loaded playlists start with repeat OFF and the preferred shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio113721_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Service sync runs before the view update, so the view sees the current index
					// the service kept.
					syncServicePlaylist(playlist);
					setUpPlaylistView();

					// The freshly loaded playlist is saved again through the manager.
					savePlaylist();
					if (bindAfterSwitch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackState();
					// A paused service on this playlist restarts the blinking time text after the
					// list swap.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Paused) {
							if (blinkHelper != null) blinkHelper.start();
						}
					}
				}
			} else if ("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the playlist is rebuilt by expansion instead.
				expandPlaylist();
			} else if ("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same switch rule as for a loaded playlist, evaluated before the replacement.
				boolean bindAfterSwitch = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio113721_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setUpPlaylistView();
					if (bindAfterSwitch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expansion is finished, so the refresh spinner stops.
				stopRefreshProgress();
			} else if ("com.CaldeTec.Hits.Radio113721.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
					// anything: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	 * Local broadcaster created in onCreate and used for registering all three receivers.
	 */
	private LocalBroadcaster broadcastManager;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/* Context menu and share options */
	private boolean ringtoneAllowed = false;
	/**
	 * Together with ringtoneAllowed and alarmAllowed, this decides which sound entries
	 * onCreateTrackContextMenu adds and which menu groups onContextItemSelected acts on.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Controls the per-track share entry; shareMenuVisible controls the toolbar share item.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/* Player controls */
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
}
