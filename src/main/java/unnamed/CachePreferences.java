package unnamed;

/** Cache settings; no Context reaches them, so they are the constant defaults. */
public final class CachePreferences {
	private CachePreferences() {}

	/** Keep and serve local copies. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Start queued downloads automatically. */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
