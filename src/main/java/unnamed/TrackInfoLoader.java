package unnamed;

public class TrackInfoLoader extends TrackInfoTask {
	public TrackInfoLoader(TrackInfoCallback cb) { }
	@Override protected Object doInBackground(Object... params) { throw new UnsupportedOperationException("TODO"); }
}
