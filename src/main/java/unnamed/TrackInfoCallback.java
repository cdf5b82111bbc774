package unnamed;

public interface TrackInfoCallback {
	/** Called on the main thread; info is null when no tags could be read. */
	void onTrackInfo(TrackInfo info);
}
