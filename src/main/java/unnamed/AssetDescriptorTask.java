package unnamed;

public class AssetDescriptorTask extends TrackInfoTask {
	public AssetDescriptorTask(TrackInfoCallback cb) { }
	@Override protected Object doInBackground(Object... params) { throw new UnsupportedOperationException("TODO"); }
}
