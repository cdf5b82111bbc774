package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class DisplayUtils {
	private DisplayUtils() {}

	/** Style resource id that the theme attribute points at, 0 if unset. */
	public static int getThemeResId(Context context, int attrResId) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attrResId, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** Content colour readable on the toolbar: the themed primary text colour. */
	public static int getContrastColor(Context themedContext) {
		TypedArray array = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return array.getColor(0, 0xFFFFFFFF);
		} finally {
			array.recycle();
		}
	}

	/** The themed accent colour, else the fallback. */
	public static int getTintColor(Context themedContext, int fallbackColor) {
		TypedArray array = themedContext.obtainStyledAttributes(new int[] { android.support.v7.appcompat.R.attr.colorAccent });
		try {
			return array.getColor(0, fallbackColor);
		} finally {
			array.recycle();
		}
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
