package unnamed;

import android.view.MenuItem;

/** Shows a spinning progress view in place of the refresh item. */
public final class ActionViewAnimator {
	private ActionViewAnimator() {}

	public static void start(MenuItem item) {
		item.setActionView(com.CaldeTec.Hits.R.layout.refresh_action_view);
	}

	public static void stop(MenuItem item) {
		item.setActionView(null);
	}
}
