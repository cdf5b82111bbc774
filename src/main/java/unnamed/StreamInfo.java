package unnamed;

public class StreamInfo {
	public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;

	public String getTitle() { throw new UnsupportedOperationException("TODO"); }
	public static StreamInfo empty() { throw new UnsupportedOperationException("TODO"); }
	public static StreamInfo parse(String body) { throw new UnsupportedOperationException("TODO"); }
}
