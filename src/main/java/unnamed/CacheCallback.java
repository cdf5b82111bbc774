package unnamed;

/** Implemented by AudioCacheService; its only content is the status listener type. */
public interface CacheCallback {
	interface Listener {
		void onStatusChanged(String key, com.CaldeTec.Hits.CacheItem.Status status);
	}
}
