package unnamed;

public class DownloadController extends TrackInfoTask {
	public static final int ERROR_IO = -1;
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	public interface DownloadCallback {
		void onError(String url, int errorCode);
		void onStreamInfo(StreamInfo info);
	}

	public DownloadController(DownloadCallback cb) { }
	@Override protected Object doInBackground(Object... params) { throw new UnsupportedOperationException("TODO"); }
}
