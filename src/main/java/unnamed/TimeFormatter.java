/*
 * Formats a millisecond playback position as clock text.
 */
package unnamed;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {}

	/** "m:ss", or "h:mm:ss" from one hour; "0:00" for no position. */
	public static String format(int positionMs) {
		if (positionMs <= 0) {
			return "0:00";
		}
		// Milliseconds are truncated. Example: 3725000 ms is 3725 s, which gives 1 h, 2 min and 5
		// s, so "1:02:05".
		int seconds = positionMs / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
