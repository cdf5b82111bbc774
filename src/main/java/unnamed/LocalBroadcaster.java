/*
 * Wraps the LocalBroadcastManager of the application context in one shared object, so callers
 * register, unregister and send in-process broadcasts through it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/** In-process broadcasts over the support LocalBroadcastManager. */
public final class LocalBroadcaster {
	private static LocalBroadcaster instance;

	private final LocalBroadcastManager manager;

	private LocalBroadcaster(LocalBroadcastManager manager) {
		this.manager = manager;
	}

	/**
	 * Synchronized so that two threads cannot both create the instance.
	 */
	public static synchronized LocalBroadcaster getInstance(Context context) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
		// The wrapper is rebuilt whenever the manager returned for the application context is no
		// longer the one it holds.
		if (instance == null || instance.manager != manager) {
			instance = new LocalBroadcaster(manager);
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	public boolean sendBroadcast(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
