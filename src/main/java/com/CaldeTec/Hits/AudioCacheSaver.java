/*
 * Saves an audio cache map to a named file on the IntentService worker thread and reports the
 * result through local broadcasts. onStartCommand runs first on the main thread. It makes the
 * service foreground on Android O and later, handles CANCEL itself, and counts every other request
 * in pending before queuing it. onHandleIntent then saves the map for the requested filename under
 * a CancelSignal kept in saveTask and broadcasts SAVED, CANCELLED or ERROR. It leaves the
 * foreground once pending is back to zero.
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

import java.io.IOException;

import unnamed.Cancelable;
import unnamed.CancelSignal;
import unnamed.LocalBroadcaster;

public class AudioCacheSaver extends IntentService {
	/**
	 * Same channel id and notification id as AudioCacheUpdater, so both services post into one
	 * channel under one notification id.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	private LocalBroadcaster broadcaster;
	private boolean foreground;
	/**
	 * Start requests not yet handled by onHandleIntent. It is changed on the main and worker
	 * threads, so every access is inside synchronized(this).
	 */
	private int pending;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the save
	 * that onHandleIntent runs on the worker thread.
	 */
	private volatile Cancelable saveTask;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcaster.getInstance(this);

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. This low-importance channel is hidden on
		// the lock screen and shows no badge, light or vibration.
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
		final String filename = intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME");

		AudioCacheMap map = AudioCacheService.getCacheMap(filename);

		// The map must exist and the filename must be non-empty; otherwise the request ends in an
		// ERROR broadcast.
		if (map != null && filename != null && filename.length() > 0) {
			this.saveTask = new CancelSignal();

			try {
				map.saveFile(this, filename, this.saveTask);

				// Once saveFile returns, the signal tells a cancelled save from a completed one.
				if (this.saveTask.isCancelled()) {
					// Send cancelled broadcast
					Intent bIntent = new Intent();
					bIntent.setAction("com.CaldeTec.Hits.AudioCacheSaver.broadcast.CANCELLED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);

					if (intent != null) {
						// Copying the request's extras lets receivers match the result to the file
						// they asked for.
						bIntent.putExtras(intent.getExtras());
					}

					this.broadcaster.sendBroadcast(bIntent);
				} else {
					// Send success broadcast
					Intent bIntent = new Intent();
					bIntent.setAction("com.CaldeTec.Hits.AudioCacheSaver.broadcast.SAVED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);

					if (intent != null) {
						bIntent.putExtras(intent.getExtras());
					}

					this.broadcaster.sendBroadcast(bIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();

				Intent bIntent = new Intent();
				bIntent.setAction("com.CaldeTec.Hits.AudioCacheSaver.broadcast.ERROR");
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (intent != null) {
					bIntent.putExtras(intent.getExtras());
				}

				this.broadcaster.sendBroadcast(bIntent);
			}
		} else {
			// Send error broadcast
			Intent bIntent = new Intent();
			bIntent.setAction("com.CaldeTec.Hits.AudioCacheSaver.broadcast.ERROR");
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null) {
				bIntent.putExtras(intent.getExtras());
			}

			this.broadcaster.sendBroadcast(bIntent);
		}

		// Foreground is dropped once no further request is queued; a later onStartCommand promotes
		// the service again.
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
			// On Android O and later, every non-null start request shows the saving notification
			// and makes the service foreground.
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
			// A CANCEL request stops the running save and the service, and returns without calling
			// super. It is therefore neither queued for onHandleIntent nor counted in pending.
			if (action != null && action.equals("com.CaldeTec.Hits.AudioCacheSaver.action.CANCEL")) {
				if (this.saveTask != null) {
					this.saveTask.cancel();
				}

				this.stopForeground(true);
				this.foreground = false;

				this.stopSelf();
				return START_NOT_STICKY;
			}
		}
		// Counts each queued request; onHandleIntent counts it back down.
		synchronized (this) {
			this.pending++;
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
