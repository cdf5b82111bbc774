/*
 * Marks one audio cache entry as downloaded and writes the updated map to a named cache file,
 * working on the IntentService worker thread. onStartCommand, on the main thread, makes the
 * service foreground on Android O and later, cancels the running step on CANCEL, and counts every
 * request in pending. onHandleIntent runs checkFile on the target file, sets the entry's path,
 * downloaded flag and status, and saves the map. Each step has its own CancelSignal in saveTask,
 * and the outcome goes out as SAVED, CANCELLED or ERROR. Foreground ends once pending returns to
 * zero.
 */
package com.CaldeTec.Hits;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.Cancelable;
import unnamed.CancelSignal;
import unnamed.LocalBroadcaster;

public class AudioCacheUpdater extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	private boolean foreground;
	private int pending;
	private LocalBroadcaster broadcaster;

	/**
	 * Volatile because the main thread reads it to cancel, while onHandleIntent replaces and
	 * clears it on the worker thread.
	 */
	private volatile Cancelable saveTask;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * The CANCELLED broadcast carries a copy of the request's extras so receivers can tell which
	 * update was cancelled.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.CaldeTec.Hits.AudioCacheUpdater.broadcast.CANCELLED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null) {
			bIntent.putExtras(intent.getExtras());
		}

		this.broadcaster.sendBroadcast(bIntent);
	}

	/**
	 * ERROR counterpart of sendCancelledBroadcast, used for missing extras and for failed file
	 * operations.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.CaldeTec.Hits.AudioCacheUpdater.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null) {
			bIntent.putExtras(intent.getExtras());
		}

		this.broadcaster.sendBroadcast(bIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcaster.getInstance(this);

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			CharSequence name = this.getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}

	@Override
	public void onDestroy() {
		// Runs on the main thread and cancels whichever step onHandleIntent is running on the
		// worker thread.
		if (this.saveTask != null) {
			this.saveTask.cancel();
			this.saveTask = null;
		}

		if (this.foreground) {
			this.foreground = false;
			this.stopForeground(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// SET_DOWNLOADED needs three non-empty extras: the cache filename, the item key and
			// the file path. If any one is missing, the request ends in ERROR.
			if("com.CaldeTec.Hits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String moveToFilename = intent.getStringExtra("com.CaldeTec.Hits.extra.AUDIO_CACHE_FILENAME");
				if (moveToFilename == null || moveToFilename.length() <= 0) {
					this.sendErrorBroadcast(intent);
				} else {
					final String key = intent.getStringExtra("com.CaldeTec.Hits.extra.KEY");
					if (key == null || key.length() <= 0) {
						this.sendErrorBroadcast(intent);
					} else {
						final String filePath = intent.getStringExtra("com.CaldeTec.Hits.extra.PATH");
						if (filePath == null || filePath.length() <= 0) {
							this.sendErrorBroadcast(intent);
						} else {
							// Every outcome that sends its own broadcast breaks out of this block.
							// Only a failed saveFile falls through to the ERROR broadcast at its
							// end.
							update: {
								AudioCacheMap map = new AudioCacheMap();

								this.saveTask = new CancelSignal();

								try {
									// A missing target file is tolerated and the update goes on.
									// Any other IOException ends in ERROR.
									map.checkFile(this, moveToFilename, this.saveTask);

									if (this.saveTask != null && this.saveTask.isCancelled()) {
										this.sendCancelledBroadcast(intent);
										this.saveTask = null;
										break update;
									}

									// Clearing saveTask between steps means a CANCEL arriving now
									// finds no task to cancel.
									this.saveTask = null;
								} catch (FileNotFoundException ignored) {
									// Should be ok
								} catch (IOException e) {
									e.printStackTrace();

									this.sendErrorBroadcast(intent);
									this.saveTask = null;
									break update;
								}

								// Update map with new data
								map.setFilePath(key, filePath);
								map.setDownloaded(key, true);
								map.setStatus(key, CacheItem.Status.DOWNLOADED);

								if (moveToFilename != null && moveToFilename.length() > 0) {
									// A second signal covers writing the updated map to
									// moveToFilename. If it completes, SAVED is sent.
									this.saveTask = new CancelSignal();

									try {
										map.saveFile(this, moveToFilename, this.saveTask);

										if (this.saveTask == null || this.saveTask.isCancelled()) {
											this.sendCancelledBroadcast(intent);
											break update;
										}

										this.saveTask = null;

										// Send success broadcast
										Intent bIntent = new Intent();
										bIntent.setAction("com.CaldeTec.Hits.AudioCacheUpdater.broadcast.SAVED");
										bIntent.addCategory(Intent.CATEGORY_DEFAULT);

										if (intent != null) {
											bIntent.putExtras(intent.getExtras());
										}

										this.broadcaster.sendBroadcast(bIntent);
										break update;
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								this.sendErrorBroadcast(intent);
							}
						}
					}
				}
			} else if("com.CaldeTec.Hits.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}

		// A queued CANCEL intent also ends up here without doing any work. Foreground is released
		// once no further request is queued.
		synchronized (this) {
			if (--this.pending == 0 && this.foreground) {
				this.foreground = false;
				this.stopForeground(true);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
						.setContentTitle(this.getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();

				this.foreground = true;
				this.startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			// Unlike AudioCacheSaver, a CANCEL request does not return early. It is counted in
			// pending and passed to super like any other request.
			if (action != null && action.equals("com.CaldeTec.Hits.AudioCacheUpdater.action.CANCEL")) {
				if (this.saveTask != null) {
					this.saveTask.cancel();
				}

				this.stopForeground(true);
				this.foreground = false;

				this.stopSelf();
			}
		}
		// Counts each queued request; onHandleIntent counts it back down.
		synchronized (this) {
			this.pending++;
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
