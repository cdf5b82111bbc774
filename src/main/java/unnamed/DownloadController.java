/*
 * doInBackground turns the stream URL into its server's /7.html address, reads at most 8 KiB and
 * parses a StreamInfo. It returns either that StreamInfo or an Integer error code. On failure,
 * onPostExecute calls onError and then onStreamInfo(null). streamUrl is set in the background and
 * read back for the error report.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/** Fetches the SHOUTcast v1 status page (/7.html) of a stream's server. */
public class DownloadController extends TrackInfoTask {
	public static final int ERROR_IO = -1;
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	private static final String USER_AGENT = "Mozilla/5.0";
	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_BYTES = 8 * 1024;

	public interface DownloadCallback {
		/** Failure only; url is the requested stream URL. */
		void onError(String url, int errorCode);

		/** Always last (unless cancelled); null after a failure. */
		void onStreamInfo(StreamInfo info);
	}

	private final DownloadCallback callback;
	private String streamUrl;

	public DownloadController(DownloadCallback cb) {
		this.callback = cb;
	}

	/** The result is a StreamInfo or an Integer error code. */
	@Override
	protected Object doInBackground(Object... params) {
		// A missing or null parameter leaves streamUrl null; new URL(null) then throws, giving
		// ERROR_IO.
		streamUrl = params.length > 0 && params[0] != null ? params[0].toString() : null;
		String body;
		try {
			body = fetch(statusUrl(streamUrl));
		} catch (IOException | RuntimeException e) {
			return ERROR_IO;
		}
		StreamInfo info = StreamInfo.parse(body);
		// A body that StreamInfo cannot parse yields ERROR_NOT_STATUS_PAGE.
		return info != null ? info : (Object) ERROR_NOT_STATUS_PAGE;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback == null) {
			return;
		}
		if (result instanceof StreamInfo) {
			callback.onStreamInfo((StreamInfo) result);
		} else {
			// The error comes before the null info, so listeners record the failed URL first.
			callback.onError(streamUrl, (Integer) result);
			callback.onStreamInfo(null);
		}
	}

	/** scheme://host[:port]/7.html of the stream URL. */
	private static String statusUrl(String streamUrl) throws IOException {
		URL url = new URL(streamUrl);
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
	}

	private static String fetch(String statusUrl) throws IOException {
		HttpURLConnection conn = NetworkUtils.openConnection(statusUrl, null, USER_AGENT, TIMEOUT_MS, TIMEOUT_MS);
		if (conn == null) {
			throw new IOException("Not an http URL: " + statusUrl);
		}
		try {
			// Any status other than 200 counts as an I/O failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + statusUrl);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[MAX_BYTES];
				int n;
				// Each read asks only for what is left under the cap. After 5000 bytes, the next
				// read returns at most 3192, and the loop stops at 8192 bytes.
				while (out.size() < MAX_BYTES && (n = in.read(buffer, 0, MAX_BYTES - out.size())) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return new String(out.toByteArray(), charsetOf(conn.getContentType()));
		} finally {
			conn.disconnect();
		}
	}

	/** The charset named by the Content-Type, else UTF-8. */
	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String param = part.trim();
				if (param.toLowerCase(Locale.US).startsWith("charset=")) {
					try {
						// Drops the eight characters of charset= and any quotes, so
						// charset="ISO-8859-1" gives ISO-8859-1; an unknown or illegal name falls
						// back to UTF-8.
						return Charset.forName(param.substring(8).replace("\"", "").trim());
					} catch (IllegalArgumentException e) {
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}
}
