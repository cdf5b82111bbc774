/*
 * Runs a radio-track list screen whose playback happens in a separate, bound audio service.
 * onCreate either builds the playlist straight from resource arrays or asks a playlist manager
 * service to load a saved JSON copy, and expands the arrays when that load fails. Results return
 * as local broadcasts to PlaylistManagerReceiver, which installs the new playlist, syncs it with
 * the service's copy and redraws the list. onStart binds the audio service and registers three
 * receivers, and onStop undoes both, so service state reaches the UI only between those calls.
 * Clicks and menu items become intents to the audio, cache, ringtone and playlist services, while
 * track details are fetched asynchronously into a dialog.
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
import unnamed.LocalBroadcaster;
import unnamed.CacheCallback;
import unnamed.CachePreferences;
import unnamed.ContextPermissions;
import unnamed.DisplayUtils;
import unnamed.IdGenerator;
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.StationNameHelper;
import unnamed.StreamInfo;
import unnamed.DownloadController;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackInfo;
import unnamed.TrackInfoCallback;

/**
 * Implements the click listener for the player buttons and both PlaylistAdapter callbacks, so this
 * instance is handed to the adapter as its track-click and context-menu listener.
 */
public class Radio113710 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	// dialog ids

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids. Showing DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch,
	 * because onPrepareDialog launches the task. DIALOG_TRACK_INFO then displays whatever the
	 * fetch stored in the trackInfo fields.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// variables saved/restored for state

	int themeId = -1;
	/**
	 * A ringtone request that is waiting on a permission: the type code (1 ringtone, 2
	 * notification, 3 alarm, as in the context-menu groups) and the track index, with -1 meaning
	 * none. Both live in fields because the permission and settings answers arrive in separate
	 * callbacks.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from stored preferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// UI elements

	private Toast toast = null;
	/**
	 * Both default to white with alpha 0xDF. applyThemeColors overwrites them once the toolbar
	 * theme or swatch color is known.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;

	// playlist and list view

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// service bindings

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. bindingRequested is set before bindService,
	 * so onStart does not bind a second time while a connection is still pending. onStop unbinds
	 * when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// broadcast receivers

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcaster receiverRegistrar;

	// ringtone options

	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	// action bar menu objects

	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh animation requested before the options menu
	 * existed, and onCreateOptionsMenu starts it. refreshNeeded decides whether the refresh item
	 * stays in the menu at all. Both survive rotation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean refreshNeeded;

	// cache references

	private Radio113710.CacheSyncTask cacheTask;
	private CacheCallback cacheSession;

	// playlist state

	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. The first service
	 * connection or playlist redraw uses it to start track 0 and then clears it.
	 */
	private boolean playOnStart;

	// UI views

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Contents of the track info dialog. They are kept in fields so onSaveInstanceState can store
	 * them and onPrepareDialog can rebuild the dialog after a rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	private String statusText;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	// blinks the elapsed time while playback is paused

	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the elapsed-time view; blinkVisible holds the visibility to apply on
			// the next tick.
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends on its own after a pause or stop. refreshPlaybackUi starts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 is treated as unknown: the text shows 0:00, and the seek
					// bar is still given the -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else {
					// Without a seek bar only the time text updates, and the repost goes through
					// timeCurrentView, so this branch relies on that view having been found.
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	// rotation variables

	private int lastRotation = -1;

	// track info variables

	volatile String lastBadPageHtml;
	/**
	 * The item whose details are being fetched. It is non-null while the progress dialog is active
	 * and is saved across rotation under GettingTrackInfo, so onCreate can treat a fetch as
	 * pending. lastBadPageHtml holds the URL of the last stream whose info download reported an
	 * error.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;

	// other variables

	private static boolean enabled = true;
	/**
	 * One static helper shared by all instances; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra. It is read only when there is no
	 * saved state, and -1 means none. refreshPlaylistView or the service connection uses it once
	 * and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one item: the title, then album, artist and year in parentheses
	 * joined by commas, then the URL when the item has one. Example: title Song, artist Band, year
	 * 1999 and no album give Song (Band, 1999). An untitled item uses its URI alone. A null item,
	 * or one with neither title nor URI, gives an empty string.
	 */
	private String getListeningText(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				title = item.title;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveArtist) {
						title += artist;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveYear) {
						title += year;
					}

					title += ")";
				}

				// The URL is appended only for titled items; the untitled branch already uses the
				// URI as the whole text.
				if (item.hasUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}

		// A non-empty result is wrapped in the listening_to resource; an empty one is returned as
		// is, so callers fall back to the station name.
		return title.length() == 0 ? "" : getString(R.string.listening_to, title);
	}

	/**
	 * Sets a track as a system sound once external storage write permission is held. Type codes 1,
	 * 2 and 3 are mapped to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
	 * (values 1, 2 and 4) before setRingtone is called.
	 */
	private void setTrackAsSound(int type, int track) {

		// The request is stored before any prompt, so the rationale dialog and
		// onRequestPermissionsResult can pick it up later.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		int permissionCheck = ContextPermissions.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a confirm dialog explains first. OK
			// requests the permission; Cancel, any other button or dismissal drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio113710.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else {
			// The permission is already held, so the sound is set now. A type outside 1 to 3 does
			// nothing, but the pending request is still cleared.
			switch (type) {
			case 1:
				setRingtone(track, 1);
				break;

			case 2:
				setRingtone(track, 2);
				break;

			case 3:
				setRingtone(track, 4);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * @param maxAgeMillis
	 */

	private void loadPlaylist(long maxAgeMillis) {

		final Intent msgIntent = new Intent("com.CaldeTec.Hits.Radio113710.PlaylistManager.action.LOAD", null, this,
			Radio113710_PlaylistManager.class);
		msgIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113710_playlist.json");
		msgIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msgIntent);
	}

	/**
	 * Fills the info dialog fields from a live stream's status and shows the dialog. The task and
	 * item references are cleared first. The dialog work is posted to the handler created with the
	 * activity, so it runs on that thread whichever thread delivers the result.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (Radio113710.this.handler != null) {
			Radio113710.this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// StreamInfo.empty() is compared by identity, so only that shared instance
					// counts as no info.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						// show info

						final String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a title, it follows the item title after a blank
						// line.
						if (streamInfo.getTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getTitle();
						else
							trackInfoTitle = item.title;
						// Status, current and unique listeners, peak, maximum and bitrate each go
						// on their own line; any non-zero status reads as online.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
								streamInfo.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else {
						// no stream info found

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream results carry no artist, album or year. The empty strings make
					// onPrepareDialog hide those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					Radio113710.this.isNewPageHtml(item.uri);
				}
			});
		}
	}

	// playlist shuffle mode

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	// playlist repeat mode

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	// show confirm dialog

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows pause only while the service is playing and holds this playlist; otherwise shows play.
	 * The buttons are looked up once and cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = ((ImageButton)findViewById(R.id.play));
		if (playButton != null) {
			if (isPlayingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		if (pauseButton != null) {
			if (isPlayingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null URL that differs from the last URL whose stream info download reported
	 * an error. A URL that failed before therefore skips the network fetch.
	 */
	private boolean isNewPageHtml(final String newPageHtml) {
		return (newPageHtml != null && !newPageHtml.equals(lastBadPageHtml));
	}

	/**
	 * OK opens the system screen for granting this package permission to modify system settings,
	 * with request code 50. onActivityResult continues the request if the grant is then present.
	 * Any other answer drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int track) {

		this.pendingPermissionType = type;
		this.pendingPermissionTrack = track;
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
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;

				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});

	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the message instead of queuing several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// create toast object
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				// update text
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTimeText(String value) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}

	/**
	 * A desired color of -1 means the text color is derived as the contrast color of the toolbar
	 * theme; without that theme attribute, the current textColor stays. The tint starts as the
	 * text color and is adjusted by the theme when one exists. Play, pause and stop icons and the
	 * title and time text then take textColor.
	 */
	private void applyThemeColors(int desiredTextColor) {

		if (desiredTextColor == -1) {
			final int toolbarThemeAttr = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				final Context themeStyle = DisplayUtils.createThemedContext(this, toolbarThemeAttr);
				desiredTextColor = DisplayUtils.getContrastColor(themeStyle);
				textColor = desiredTextColor;
			}
		}
		else {
			textColor = desiredTextColor;
		}

		tintColor = textColor;
		final int toolbarThemeAttr = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			final Context themeStyle = DisplayUtils.createThemedContext(this, toolbarThemeAttr);
			tintColor = DisplayUtils.getTintColor(themeStyle, textColor);
		}

		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(textColor);
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(textColor);
		final ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * @param track Index of the track in the playlist
	 * @param type Ringtone type code, see
	 * {@link RingtoneManager#TYPE_RINGTONE} and other similar constants
	 */

	private void setRingtone(int track, int type) {

		if (!isExternalStorageMounted()) {
			Toast
				.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();

			return;
		}

		if (this.playlist != null) {
			AudioItem oldAudioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
			if (oldAudioItem != null) {
				if (oldAudioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();

					return;
				}

				// Notification and alarm sounds are allowed without telephony; only the ringtone
				// type is refused.
				if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// start service to set ringtone

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_ITEM", oldAudioItem);
				// The playlist folder goes with the item, the same prefix the track info lookup
				// uses to build asset paths.
				intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @param title
	 */

	private void setTrackTitle(String title) {
		statusText = title;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and sends the play action with
	 * the track index. Nothing happens without a service, or when the adapter has no item at that
	 * index. Nulling trackTitleView makes refreshPlaybackUi reload the title from the service. If
	 * the service is not bound yet, binding is requested and the connection callback refreshes the
	 * UI.
	 */
	private void playTrackAt(int track) {

		if (this.playlist != null)
			this.playlist.setCurrentIndex(track);
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(track) : null;
		if (currentItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				// Player type 3 is the value this activity uses throughout, for this field and for
				// the PLAYER_TYPE extra alike.
				this.audioService.playerType = 3;
				this.audioService.setAutoResume(false);
				Intent msgIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				msgIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", track);
				this.startService(msgIntent);
				trackTitleView = null;
				if (!this.serviceBound) {
					this.bindingRequested = true;
					this.bindService(msgIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
				}
				else {
					this.refreshPlaybackUi();
				}

			}
		}
	}

	/**
	 * Maps RingtoneManager type codes to display names. Any other code throws
	 * IllegalArgumentException, so callers must pass 1, 2 or 4, not the context-menu codes 1 to 3.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Yields radio_event: the fixed word lowercased with a suffix.
	 */
	private static String getAnalyticsEventName() {
		return ("Radio").toLowerCase() + "_event";

	}

	/**
	 * Publishes a playlist built with this activity's name, id, stored shuffle mode and repeat OFF
	 * as the manager's current one. It then asks the manager service to expand the track resource
	 * arrays and save the result to the JSON file. The PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast stops the refresh animation started here.
	 */
	private void expandPlaylist() {

		final Intent msgIntent = new Intent("com.CaldeTec.Hits.Radio113710.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio113710_PlaylistManager.class);

		// set up expanded playlist

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio113710/radio_playlist_4";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio113710_PlaylistManager.setCurrentPlaylist(expander.build());

		// expand the playlist

		msgIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113710_track_files);
		msgIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113710_track_titles);
		msgIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113710_track_descriptions);
		msgIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113710_track_types);
		msgIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113710_playlist.json");
		msgIntent.putExtra("com.CaldeTec.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);

		startRefreshAnimation();

	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row. With a connected service it may start playback: a pending autoPlayTrack
	 * wins, else track 0 when playOnStart is set. Because && binds tighter than ||, a stopped
	 * service always qualifies, and a paused one only when it holds a different playlist.
	 */
	private void refreshPlaylistView() {

		if (this.recyclerView == null)
			return;

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113710);
			this.recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		this.restoreListIndex();

		if (this.playlist != null && this.audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrackAt(autoPlayTrack);
				}

				// Cleared even when playback did not start, so the launch request is used only
				// once.
				autoPlayTrack = -1;
			}
			else {
				if (!this.playOnStart)
					return;
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrackAt(0);
				}
			}

			playOnStart = false;
		}
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE. The file name is fixed, so the shuffle and repeat keys live
	 * in this one store.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.CaldeTec.Hits.AudioActivity", 0);
	}

	/**
	 * Precedence: the stored PLAYLIST_MODE preference, then the activity's playlist, then the
	 * service, then SEQUENTIAL. valueOf throws if the stored name matches no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final String modeName = preferences.getString("PLAYLIST_MODE", null);
			if (modeName != null)
				shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Reads the activity-private preferences written by saveListState; with no saved value the
	 * list scrolls to the top.
	 */
	private void restoreListIndex() {

		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index. onPause and a manual refresh call it.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whatever its player state.
	 * The receivers use it as a filter.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null
			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Runtime approval for writing system settings starts at API 23, so older devices count as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		}
		else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE means no phone,
	 * and then ringtones are neither offered nor set.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the menu item does not exist yet, the start is deferred through startProgressWhenReady
	 * and onCreateOptionsMenu plays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			ActionViewAnimator.start(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// menu not created yet, start once it is
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			ActionViewAnimator.stop(refreshMenuItem);
		startProgressWhenReady = false;
	}

	// copies the service's current track and state to a newly loaded playlist

	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem playlistCurrentItem = audioService.getCurrentItem();
						if (playlistCurrentItem != null) {
							currentIndex = newPlaylist.indexOf(playlistCurrentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(playlistCurrentItem.uri);
						}
						else
							currentIndex = -1;
					}
					// An index that is still -1 or out of range leaves the new playlist's own
					// cursor where it was.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// service bindings

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's serviceRef; the null checks below
			// guard against that lookup yielding nothing.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// show that track is paused

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused)
					if (blinkTask != null)
						blinkTask.start();
			}

			if (playlist != null && audioService != null) {
				Playlist theservicePlaylist = audioService.getPlaylist();

				// no playlist found, just instruct service to play current playlist

				if (theservicePlaylist == null || theservicePlaylist.size() == 0) {
					audioService.setPlaylist(Radio113710.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// otherwise if service has identical playlist, use the service's copy
				else if (playlist.isSamePlaylist(theservicePlaylist)) {
					Radio113710.this.playlist = theservicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(theservicePlaylist);
				}

				// A track requested by the launch intent takes priority over play-on-start. Both
				// flags are cleared, so only the first connection starts playback, and only when
				// the service is stopped, or paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(theservicePlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playOnStart = false;
				}
				else if (playOnStart) {
					if (canAutoPlay)
						playTrackAt(0);
					playOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The system calls this when the connection is lost, not on unbindService;
			// audioService is left as it was.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The current cache name is set before this screen's cache file is loaded. A disconnect
		// also drops the cacheSession reference.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadCacheFile("Radio113710_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Request code 50 is the settings screen opened by requestWriteSettingsPermission. resultCode
	 * is not consulted; canWriteSettings is checked again instead. With the grant and a pending
	 * request, setTrackAsSound resumes, and it can still ask for the storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						setTrackAsSound(pendingPermissionType, pendingPermissionTrack);
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and starts at its current index, or 0 without a
	 * playlist. Prev and next go to the service only while it holds this playlist. Otherwise they
	 * move the local cursor and redraw the list, so the next play starts there.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();

			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent msgIntent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
					int startPosition = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					msgIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", startPosition);
					msgIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
					this.startService(msgIntent);
					Radio113710.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent msgIntent = new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
					this.startService(msgIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent msgIntent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
					this.startService(msgIntent);
				}
			}
			else if (viewId == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					final Intent msgIntent = new Intent(this.audioService.getPreviousAction(), null, this,
						this.audioService.getClass());
					this.startService(msgIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					final Intent msgIntent = new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass());
					this.startService(msgIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL is treated as on and switched to SEQUENTIAL.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode comes from
				// our playlist, and is OFF when there is none.
				final Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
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

	/**
	 * The item id carries the track index and the group id the action: 1 to 3 sound types, 4
	 * share, 6 track info, 11 and 12 download with or without autoplay, 13 cancel download, 14 and
	 * 15 play, 16 pause, 17 stop, 18 rewind to the start, 19 delete the cached file. Unknown
	 * groups and id -1 go to the superclass; handled ones return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final int itemId = item.getItemId();
		if (itemId != -1) {
			Intent intent;
			switch (item.getGroupId()) {

			case 1:
				// Each sound type first checks that it is enabled, then needs the system-settings
				// write grant. Without the grant the user is asked through
				// requestWriteSettingsPermission, which resumes via onActivityResult.
				if (this.allowRingtone) {
					if (this.canWriteSettings()) {
						this.setTrackAsSound(1, itemId);
					}
					else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (this.allowNotificationSound) {
					if (this.canWriteSettings()) {
						this.setTrackAsSound(2, itemId);
					}
					else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (this.allowAlarmSound) {
					if (this.canWriteSettings()) {
						this.setTrackAsSound(3, itemId);
					}
					else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (this.allowShare) {
					intent = null;
					if (this.playlist != null) {
						AudioItem oldAudioItem = this.playlist.getItem(itemId);
						if (oldAudioItem != null) {

							String listeningTo = this.getListeningText(oldAudioItem);
							// Falls back to the station name when the item gives no text.
							if (listeningTo.length() == 0) {
								listeningTo = this.getString(R.string.listening_to,
									StationNameHelper.getStationName(this, this.themeId));
							}

							// generate listening to intent

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						this.startActivity(intent);
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem item1 = this.playlist.getItem(itemId);
					if (item1 != null) {
						this.trackInfoItem = item1;
						// Showing the progress dialog is what starts the fetch: onPrepareDialog
						// reads trackInfoItem and launches the task.
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:
				if (this.playlist != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Download with autoplay. Builds a PLAY intent for AudioService with the
						// track index, player type, playlist id, manager prefix and title, plus a
						// nested PendingIntent that reloads the saved JSON playlist. Each
						// PendingIntent gets a fresh request code from IdGenerator, so an earlier
						// one with different extras is not matched and reused. The play intent
						// goes to the cache service's download call, or inside a DOWNLOAD intent
						// when that service is not bound.
						int cloakedId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = selectedItem.title;
						Intent autoPlayIntent = new Intent("com.CaldeTec.Hits.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.CaldeTec.Hits.extra.TRACK_INDEX", itemId);
						autoPlayIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							autoPlayIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_ID", playlist.id);
						}
						String prefix = Radio113710_PlaylistManager.getActionPrefix();
						autoPlayIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.CaldeTec.Hits.extra.TITLE", title);
						}
						Intent messageIntent = Radio113710_PlaylistManager.createLoadIntent(this,
							"Radio113710_playlist.json");
						PendingIntent pendingMessageIntent = PendingIntent.getService(this, IdGenerator.next(),
							messageIntent, 0);
						autoPlayIntent.putExtra("com.CaldeTec.Hits.extra.PLAYLIST_LOAD_INTENT",
							pendingMessageIntent);
						PendingIntent pendingActionIntent = PendingIntent.getService(this,
							cloakedId, autoPlayIntent, 0);
						if (pendingActionIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService
									.download(selectedItem.uri, false, true, pendingActionIntent);
							}
							else {
								intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", true);
								intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY_INTENT", pendingActionIntent);
								this.startService(intent);
							}
							Radio113710.getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (this.playlist != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);
					// Download only, refused for live streams and for items that are not
					// downloadable; the DOWNLOAD intent sets AUTOPLAY false when the cache service
					// is not bound.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(selectedItem.uri);
						}
						else {
							intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.CaldeTec.Hits.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;

			case 13:
				if (this.playlist != null) {
					if (this.audioCacheService != null) {
						final AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
							this.audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				this.playTrackAt(itemId);
				Radio113710.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;

			case 16:
				if (this.audioService != null) {
					if (this.playlist != null) {
						// Pause and stop act only on the track the service is currently on within
						// this same playlist; for any other row they do nothing.
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoResume(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
							this.startService(intent);
						}
					}
				}
				break;

			case 17:
				if (this.audioService != null) {
					if (this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoResume(false);
							intent = new Intent(this.audioService.getStopAction(), null, this,
								this.audioService.getClass());
							this.startService(intent);
						}
					}
				}
				break;

			// On the service's current track, playback is reset and the cached resume position
			// zeroed. On any other track only the position is zeroed, and only with a bound cache
			// service. The list redraws only when something changed.
			case 18:
				boolean listChanged = false;
				if (this.audioService != null) {
					if (this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoResume(false);
							this.audioService.resetPlayback();
							if (this.audioCacheService != null) {
								this.audioCacheService
									.setItemPosition(this.playlist.getItemUri(itemId), 0);
							}
							listChanged = true;
						}
						else {
							if (this.audioCacheService != null) {
								this.audioCacheService
									.setItemPosition(this.playlist.getItemUri(itemId), 0);
								listChanged = true;
							}
						}

						if (listChanged) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (this.playlist != null) {
					final AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null) {
						if (this.audioCacheService != null) {
							// Deletes the item's cached file, directly when the cache service is
							// bound and by a DELETE intent otherwise.
							this.audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else {
							intent = new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE", null, this.getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.CaldeTec.Hits.extra.FROM_URI", selectedItem.uri);
							this.startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the controls are inflated from the stub before the buttons are looked up, and
	 * saved state is read before deciding how to obtain the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.receiverRegistrar = LocalBroadcaster.getInstance(this);
		setToolbarTitle(R.string.Radio113710_activity_title);

		// inflate the radio controls

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own id. A stub that inflates nothing
			// is hidden.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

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

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Station id used for the share fallback text.
		if (this.themeId == -1)
			this.themeId = StationNameHelper.getStationId(this);

		// restore state

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// A saved in-progress fetch (GettingTrackInfo) counts like a visible info dialog when
			// choosing the playlist age below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
				trackInfoPending = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so a rotation does not replay it; a
			// launch from the notification also turns off play-on-start.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		this.playOnStart = savedInstanceState == null && !fromNotification;

		// load, expand or build the playlist

		if (!Radio113710_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113710_track_types,
				R.array.Radio113710_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// Expandable playlists come from the saved JSON with a maximum age of 86400000 ms,
				// one day, or 0 while track info is showing or pending.
				loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// Non-expandable playlists are built right away from the four resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio113710/radio_playlist_4";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio113710_track_files,
					R.array.Radio113710_track_titles, R.array.Radio113710_track_descriptions,
					R.array.Radio113710_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				this.playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio113710_track_types, R.array.Radio113710_track_files);
			}
			if (Radio113710_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.lastRotation = display.getRotation();

		// -1 asks applyThemeColors to derive the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Each id is created once by the managed-dialog mechanism, and onPrepareDialog fills in the
	 * content each time it is shown. The progress dialog is removed rather than dismissed, so
	 * every request creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// OK or back clears the flag, so a later rotation does not reopen the
						// dialog.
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

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog cancels the fetch task and forgets the item,
					// so onCreate does not treat it as pending after a rotation.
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
	 * The refresh item is kept only when refreshNeeded, and its reference is held for the spinner;
	 * a deferred start is played now. Without refreshNeeded the item is removed and the reference
	 * cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from audio service broadcasts, but ignores every broadcast while the
	 * service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// if currently loaded playlist isn't the same as the playlist passed to the service, do nothing

			if (!isPlayingThisPlaylist())
				return;

			if ("com.CaldeTec.Hits.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.CaldeTec.Hits.extra.STATE");
				final int playerType = intent.getIntExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of an AudioService.State constant.
				// valueOf throws on null or on any other name.
				final AudioService.State state = AudioService.State.valueOf(stateName);

				switch (state) {

				// show that media is preparing

				case Preparing:
					// Preparing shows the service's now-playing text, shows pause, stops any blink
					// and resets the time to zero.
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTask != null && timeCurrentView != null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				// show that media is stopped

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null && timeCurrentView != null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is cleared on stop unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				// show that media is playing

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTask != null && timeCurrentView != null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// When paused, the play button is shown and the blink timer is started. Every
				// other state stops it and forces the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null)
						blinkTask.start();
					break;

				default:
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged(); // show playing icon
			}
			else if ("com.CaldeTec.Hits.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions from the broadcast update the seek bar when present and always the
				// time text.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.CaldeTec.Hits.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.CaldeTec.Hits.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes no_track. Non-empty text is blanked when the
				// service is stopped, unless the title already reads no_track.
				if (text != null && text.length() != 0) {
					// keep the title cleared while stopped
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.CaldeTec.Hits.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.CaldeTec.Hits.broadcast.ERROR".equals(action)) {
				// Service errors replace the title; a missing message leaves it unchanged.
				final String errorMessage = intent.getStringExtra("com.CaldeTec.Hits.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Loaded: installs the playlist with repeat OFF and the stored shuffle mode, syncs it with the
	 * service, redraws, saves and refreshes the playback UI. Not loaded: expands from resources.
	 * Expanded: the same install without the save or UI refresh, then stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// The same-playlist test runs against the old playlist, before it is replaced. It is
			// true when the service has no playlist and false when there is no service.
			if ("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// check if audio service is playing same playlist

				boolean isSamePlaylist = audioService != null
					&& ((audioService.getPlaylist() == null)
					|| (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio113710_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// set up track list from saved or newly expanded JSON playlist

					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					savePlaylist();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// show that track is paused

					if (audioService != null && isPlayingThisPlaylist())
						if (audioService.getState() == AudioService.State.Paused)
							if (blinkTask != null)
								blinkTask.start();
				}
			}
			else if ("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// start expanding playlist

				expandPlaylist();
			}
			else if ("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// check if audio service is playing same playlist as activity

				boolean isSamePlaylist = audioService != null
					&& ((audioService.getPlaylist() == null)
					|| (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio113710_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// set up track list from newly expanded playlist

					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// done playlist refresh

				stopRefreshAnimation();
			}
			else if ("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorCodeString = intent.getStringExtra("com.CaldeTec.Hits.PlaylistManager.extra.STATUS");
				if (errorCodeString != null) {
					// valueOf throws for a status name outside PlaylistStatus. Only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeString);
					switch (errorCode) {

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

	/**
	 * A background pass that reconciles each playlist item's cache record with the files on disk
	 * and with the service's current track. It returns true when any record changed, and
	 * onPostExecute then redraws the list. host must be set before execute, and cancellation is
	 * checked before each item.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio113710 host;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Unboxing needs a non-null Boolean, and doInBackground always returns one.
			boolean found = (Boolean)result;
			if (!this.isCancelled()) {
				if (found) {
					if (host.recyclerView != null) {
						RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
						if (adapter != null) {

							// update to show cached status of items

							adapter.notifyDataSetChanged();
						}
					}
				}

			}
		}

		@Override
		protected Object doInBackground(Object[] params) {

			boolean itemFound = false;
			if (host.playlist != null && host.audioCacheService != null) {

				final boolean autoCache = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (host.audioService != null) {
					boolean playlistChanged = false;
					// When the playlists differ, items are compared with AudioItem.empty(), so no
					// item counts as the current song.
					boolean isSamePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? host.audioService.getCurrentItem()
						: AudioItem.empty();
					final int trackCount = host.playlist.size();
					for (int whichTrack = 0; whichTrack < trackCount && !this.isCancelled(); whichTrack++) {
						final AudioItem audioItem = host.playlist.getItem(whichTrack);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isThisSong = audioItem.isSameAs(currentItem);

							// sync cached/pinned status

							if (host.audioCacheService.hasItem(fromUri)) {
								CacheItem item = host.audioCacheService.getCacheItem(fromUri);
								// A pinned item loses its pin when caching is off or its file is
								// gone. A downloaded, unpinned item is pinned when its file exists
								// and caching is on, and reset to NONE otherwise; that branch
								// always reports a change.
								if (item.pinned) {
									if (!(autoCache
										&& host.audioCacheService != null
										&& item.fileName != null
										&& item.fileName.length() > 0
										&& (new File(host.audioCacheService.getFilePath(item.fileName)))
											.exists())) {
										host.audioCacheService.setItemFlag(fromUri, false);
										playlistChanged = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED) {
									if (autoCache && (host.audioCacheService != null && item.fileName != null
										&& item.fileName.length() > 0 && (new File(host.audioCacheService
											.getFilePath(item.fileName))).exists()))
										host.audioCacheService.setItemFlag(fromUri, true);
									else
										host.audioCacheService.setItemStatus(fromUri,
											CacheItem.Status.NONE);
									playlistChanged = true;
								}
								CacheItem.Status status = item.status;

								// sync running state of items in playlist with their running state in the cache list

								switch (status) {
								// QUEUED items are restarted only with auto-download on, and only
								// when downloadable and not live streams. A PLAYING or STREAMING
								// record for any track other than the service's current one in
								// this playlist becomes STOPPED.
								case QUEUED:
									if (autoDownload) {
										if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
											host.audioCacheService.downloadFile(audioItem.uri);
									}
									break;

								case PLAYING:
								case STREAMING:
									if (!isSamePlaylist || !isThisSong) {
										host.audioCacheService.setItemStatus(fromUri,
											CacheItem.Status.STOPPED);
										playlistChanged = true;
									}
									break;

								default:
									break;
								}
							}

							// sync running state of items in playlist with the audioService

							if (isSamePlaylist && isThisSong) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming())
										host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
									else
										host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
									playlistChanged = true;
								}
								else if (host.audioService.isPaused()) {
									host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
					itemFound = playlistChanged;
				}
				else {

					// for items in playlist that aren't actually cached, reset their status

					boolean playlistChanged = false;
					final int trackCount = host.playlist.size();
					for (int whichTrack = 0; whichTrack < trackCount && !this.isCancelled(); whichTrack++) {
						final AudioItem audioItem = host.playlist.getItem(whichTrack);
						if (audioItem != null) {
							String fromUri = audioItem.uri;

							// sync cached/pinned status

							if (host.audioCacheService.hasItem(fromUri)) {
								CacheItem item = host.audioCacheService.getCacheItem(fromUri);
								if (item.pinned) {
									if (!(autoCache
										&& host.audioCacheService != null
										&& item.fileName != null
										&& item.fileName.length() > 0
										&& (new File(host.audioCacheService.getFilePath(item.fileName)))
											.exists())) {
										host.audioCacheService.setItemFlag(fromUri, false);
										playlistChanged = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED) {
									if (autoCache && (host.audioCacheService != null && item.fileName != null
										&& item.fileName.length() > 0 && (new File(host.audioCacheService
											.getFilePath(item.fileName))).exists()))
										host.audioCacheService.setItemFlag(fromUri, true);
									else
										host.audioCacheService.setItemStatus(fromUri,
											CacheItem.Status.NONE);
									playlistChanged = true;
								}
							}
						}
					}
					itemFound = playlistChanged;
				}
			}
			else if (host.playlist != null) {
				AudioCacheService cacheService = host.audioCacheService;
			}

			return itemFound;
		}
	}

	/**
	 * Loads the content ad again after the base class's delayed-load hook.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here keeps the scroll row and cursor for restoreListIndex on the next redraw.
		this.saveListState();

		this.retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Back from being stopped: calls AdLoader.reset and reconciles with the manager's last status.
	 * EXPANDED starts a new expansion, SAVED reloads with the one-day limit, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio113710_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Binding uses a START action with player type 3 and BIND_AUTO_CREATE, so the service is
	 * created if needed. Each receiver is registered with LocalBroadcaster only when its field is
	 * null, and onStop nulls them, so every registration is paired with one unregistration.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// get stored player type

		playerMode = PodcastPreferences.getPlayerType(this);

		// bind audio service

		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent msgIntent = new Intent("com.CaldeTec.Hits.audio.action.START", null, this, AudioService.class);
			msgIntent.putExtra("com.CaldeTec.Hits.extra.PLAYER_TYPE", 3);
			bindService(msgIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// arm audio and media service broadcast receiver

		if (this.audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.CaldeTec.Hits.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.CaldeTec.Hits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.CaldeTec.Hits.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.CaldeTec.Hits.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.CaldeTec.Hits.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				this.receiverRegistrar.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		// arm set ringtone broadcast receiver

		if (this.setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.CaldeTec.Hits.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				this.receiverRegistrar.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		// arm playlist manager broadcast receiver

		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.CaldeTec.Hits.Radio113710.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				this.receiverRegistrar.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		// Before the first connection audioService is still null, so this refresh may do nothing
		// until onServiceConnected.
		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds and unregisters. The cached title and seek bar views are dropped so
	 * they are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// save the playlist

		if (this.playlistExpandable) {
			if (!Radio113710_PlaylistManager.isSavingOrExpanding(this))
				this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// unbind audio service

		if (this.serviceBound || this.bindingRequested) {
			// bindingRequested also covers a bind whose connection has not arrived yet, which
			// still needs unbinding.
			unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.bindingRequested = false;
		}

		// unregister receivers

		if (this.audioServiceReceiver != null) {
			this.receiverRegistrar.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.receiverRegistrar.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.receiverRegistrar.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * Does nothing unless the service is bound and holds this playlist. The title is pulled from
	 * the service only when trackTitleView is null, as playTrackAt and onStop arrange. While
	 * playing, any queued progress tick is removed before a new one is posted, so two loops never
	 * run; without a time view no loop starts.
	 */
	private void refreshPlaybackUi() {

		if (this.audioService != null) {
			if (this.isPlayingThisPlaylist()) {
				if (this.audioService.hasTrack()) {
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					if (position != -1)
						this.setTimeText(TimeFormatter.format(position));
					else
						this.setTimeText("0:00");
					if (this.audioService.isPlaying() && this.timeCurrentView != null) {
						this.timeCurrentView.removeCallbacks(this.progressRunnable);
						this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
					}
				}
				else {
					this.setTimeText("0:00");
				}

				// show that media is playing

				boolean isPlaying = this.audioService.isPlaying();

				this.updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * The playlist goes through the manager's static current-playlist slot, set just before the
	 * SAVE intent is sent, rather than inside the intent.
	 */
	private void savePlaylist() {

		Intent msgIntent = new Intent(
			"com.CaldeTec.Hits.Radio113710.PlaylistManager.action.SAVE", null, this, Radio113710_PlaylistManager.class);

		msgIntent.putExtra(
			"com.CaldeTec.Hits.PlaylistManager.extra.FILENAME", "Radio113710_playlist.json");

		Radio113710_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(msgIntent);
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the key
	 * is left out and onCreate reads 0. The key names must match the reads in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// save state

		if (this.trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		state.putString("LastBad7Html", this.lastBadPageHtml);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", this.refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels a running fetch and stops the blink timer before the activity goes away, and drops
	 * the service reference.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		if (this.blinkTask != null)
			this.blinkTask.stop();
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the type codes from setTrackAsSound, mapped to RingtoneManager
	 * codes 1, 2 and 4 for setRingtone. A denial or an empty result does nothing. The pending
	 * request is cleared in every case, unknown codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:

				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPermissionTrack, 1);
				}
				break;

			case 2:

				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPermissionTrack, 2);
				}
				break;

			case 3:

				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPermissionTrack, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Shuffle items leave retVal false, so they also reach the superclass. Repeat items return
	 * true only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			this.saveListState();
			this.expandPlaylist();

			Radio113710.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();

			retVal = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retVal = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				retVal = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retVal = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retVal = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent msgIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				this.startService(msgIntent);
			}
			retVal = true;
			break;

		case R.id.share:
			String listeningTo = "";

			// Prefers the service's now-playing text unless it is no_track, plus the current
			// item's URL. Without a service track it uses our playlist's current item, and finally
			// the station name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
					listeningTo = this.getString(R.string.listening_to, title);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += currentItem.uri;
				}

			}
			else {
				if (this.playlist != null) {
					if (this.playlist.getCurrentIndex() != -1) {
						listeningTo = this.getListeningText(this.playlist.getCurrentItem());
					}
				}
			}

			if (listeningTo.length() == 0) {
				listeningTo = this.getString(R.string.listening_to,
					StationNameHelper.getStationName(this, this.themeId));
			}

			// generate listening to intent

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
			this.startActivity(intent);
			retVal = true;
			break;
		}

		return retVal ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * For the info dialog, each section's heading, divider and text show only when its field is
	 * non-empty. For the progress dialog, preparing it starts the fetch: live streams download
	 * stream status unless the URL failed before, asset items are opened from the playlist folder
	 * and scanned, and other items are scanned by URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:

			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {

					// set up displayed metadata

					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
						title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(this.trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(this.trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(this.trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(this.trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(this.trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							// The saved scroll offset is restored by posting, so it applies after
							// layout; this happens only when a description is shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}

				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:

			// workItem is captured, so the callbacks keep their item even after trackInfoItem is
			// cleared.
			final AudioItem workItem = this.trackInfoItem;
			if (workItem != null) {
				if (workItem.type.isLiveStream()) {

					// get URL of currently playing track

					String url = workItem.uri;

					// check if page already found bad

					if (this.isNewPageHtml(url)) {
						this.trackInfoItem = workItem;
						DownloadController.DownloadCallback callback = new DownloadController.DownloadCallback() {

							@Override
							public void onError(String url, int errorCode) {
								lastBadPageHtml = url;
							}

							@Override
							public void onStreamInfo(StreamInfo r) {
								// A null result shows the item's own title and description with no
								// stream section.
								if (r == null)
									handleException(workItem, null);
								else
									handleTrackInfo(workItem, r);
							}

							private void handleException(final AudioItem item, Exception e) {

								// no stream info found

								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

							private void handleTrackInfo(AudioItem item, StreamInfo result) {
								showTrackInfo(item, result);
							}
						};
						DownloadController task = new DownloadController(callback);
						this.trackInfoTask = task;
						task.execute(new String[] { workItem.uri });
					}
					else {
						// A URL that failed before shows the dialog at once, without stream data.
						this.showTrackInfo(workItem, StreamInfo.empty());
					}
				}
				else {
					this.trackInfoItem = workItem;

					// create result handler

					TrackInfoCallback callback = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo t) {
							if (t == null)
								handleException(workItem, null);
							else
								handleTrackInfo(workItem, t);
						}

						private void handleException(final AudioItem item, Exception e) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.year;
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						private void handleTrackInfo(final AudioItem item, TrackInfo tags) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (item != null) {
								if (handler != null) {
									// Null or empty tags become empty strings. text is the URI
									// when any tag is present and empty otherwise, so a result
									// without a title tag always falls back to the URI for the
									// title.
									final String artist = tags.artist != null && tags.artist.length() > 0 ? tags.artist
										: "";
									final String title = tags.title != null && tags.title.length() > 0 ? tags.title : "";
									final String album = tags.album != null && tags.album.length() > 0 ? tags.album : "";
									final String year = tags.year != null && tags.year.length() > 0 ? tags.year : "";
									final String text = !(artist.length() == 0 && title.length() == 0 && album
										.length() == 0 && year.length() == 0) ? item.uri : "";
									final String description = item.description != null && item.description.length() > 0 ? item.description
										: "";
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = title.length() > 0 ? title : (text.length() > 0 ? text
												: item.uri);
											trackInfoShoutcast = "";
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoDescription = description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
							// no metadata found
							else {
								if (handler != null) {
									final AudioItem finalItem = workItem;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = finalItem.title;
											trackInfoShoutcast = "";
											trackInfoArtist = finalItem.artist;
											trackInfoAlbum = finalItem.album;
											trackInfoYear = finalItem.year;
											trackInfoDescription = finalItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

						}
					};

					// get track metadata asynchronously by scanning file

					if (workItem.isAsset()) {
						AssetDescriptorTask task = new AssetDescriptorTask(callback);
						this.trackInfoTask = task;
						try {
							String url = workItem.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							final String filename;
							// Example: folder music and uri a.mp3 give music/a.mp3; a null or
							// empty folder uses the uri alone.
							if (folder == null || "".equals(folder))
								filename = url;
							else
								filename = folder + "/" + url;
							AssetFileDescriptor descriptor = this.getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { descriptor });

						}
						catch (IOException e) {
							// open asset failed
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = workItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = workItem.artist;
										trackInfoAlbum = workItem.album;
										trackInfoYear = workItem.year;
										trackInfoDescription = workItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
						}
					}
					else {
						TrackInfoLoader task = new TrackInfoLoader(callback);
						this.trackInfoTask = task;
						task.execute(new String[] { workItem.uri });
					}
				}
			}
			// requested track not found
			else {
				// With no item the progress dialog is simply removed.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
			break;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio113710_activity_title);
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
	public void onTrackClick(int index) {
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0)
			return;
		this.playTrackAt(index);

		Radio113710.getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Item ids are the track index and group ids the action codes onContextItemSelected switches
	 * on. Track info needs an item, the ringtone entry also needs telephony, and the other entries
	 * follow their allow flags.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			String title = null;
			AudioItem info = this.playlist.getItem(trackIndex);
			if (info != null) {
				title = info.title;
				menu.setHeaderTitle(title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.allowRingtone) {
				if (this.hasTelephony())
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.allowNotificationSound)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (this.allowAlarmSound)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (this.allowShare)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);

		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
		// do nothing
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int colorPrimary) {
		// A swatch of -1 keeps the controls' background. colorPrimary becomes the desired text
		// color, so -1 there also makes applyThemeColors derive it from the theme.
		if (swatch != -1) {
			this.toolbarColor = swatch;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}

		this.applyThemeColors(colorPrimary);

	}

	/**
	 * Matches the two ringtone service actions in the filter that onStart registers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.CaldeTec.Hits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.CaldeTec.Hits.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}
}
