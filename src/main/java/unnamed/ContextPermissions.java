/*
 * Static forwards to ContextCompat: a permission check returning granted or denied, and a
 * foreground service start that uses startService before Android 8.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

public final class ContextPermissions {
	private ContextPermissions() {}

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}

	public static void startForegroundService(Context context, Intent intent) {
		ContextCompat.startForegroundService(context, intent);
	}
}
