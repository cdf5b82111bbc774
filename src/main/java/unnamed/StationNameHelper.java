package unnamed;

import android.content.Context;
import android.content.res.Resources;

public final class StationNameHelper {
	private StationNameHelper() {}

	/** Handle of the default station name: a string resource id. */
	public static int getStationId(Context context) {
		return com.CaldeTec.Hits.R.string.app_name;
	}

	public static String getStationName(Context context, int stationId) {
		try {
			return context.getString(stationId);
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}
}
