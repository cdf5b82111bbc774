/*
 * Schedules a redraw of the view for the next animation frame through ViewCompat.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewHelper {
	private ViewHelper() {}

	public static void postInvalidate(View view) {
		ViewCompat.postInvalidateOnAnimation(view);
	}
}
