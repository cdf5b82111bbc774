package unnamed;

/** Tags of an audio file; "" for an absent tag. */
public class TrackInfo {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	public TrackInfo() {}
}
