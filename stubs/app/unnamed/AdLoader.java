package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it contacts no ad network and shows no ad.
 * The ad layout is emptied and hidden.
 */
public final class AdLoader {
	private AdLoader() {}

	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/** Restart hook: nothing to reset without an ad network. */
	public static void reset() {
	}
}
