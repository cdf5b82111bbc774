/*
 * Opens HTTP connections and streams a 200 response into a file, with progress reports by byte
 * count that can stop the download early. openConnection sets headers, timeouts and redirects.
 * hasContentTypeIn checks the response's MIME type. downloadToFile reads the body, and its outer
 * finally disconnects the connection whether the download ends, stops or throws.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

public final class NetworkUtils {
	private NetworkUtils() {}

	public interface ProgressListener {
		/** How many bytes to read between two progress reports. */
		int getBufferSize();

		/** Reports the bytes read so far; true stops the download. */
		boolean onProgress(long bytesLoaded);

		void setTotalBytes(long bytes);
	}

	/** An HTTP connection with the given headers and timeouts, or null for a non-http URL. */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// A file: or other non-HTTP URL gives no HttpURLConnection, so callers get null instead of
		// an exception. HTTPS connections pass because they subclass HttpURLConnection.
		if (!(connection instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection conn = (HttpURLConnection) connection;
		if (acceptHeader != null) {
			conn.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		conn.setConnectTimeout(connectTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		conn.setInstanceFollowRedirects(true);
		return conn;
	}

	/** Whether the response's MIME type, without parameters, is one of mimeTypes. */
	public static boolean hasContentTypeIn(HttpURLConnection conn, Collection<String> mimeTypes) {
		String contentType = conn.getContentType();
		if (contentType == null) {
			return false;
		}
		// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", which matches a list entry "
		// audio/mpeg" once that entry is also trimmed and lowercased.
		String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
		for (String type : mimeTypes) {
			if (type != null && mimeType.equals(type.trim().toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	public static void downloadToFile(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
		try {
			int code = conn.getResponseCode();
			// Any status other than 200, such as 206 or 404, throws before the output file is
			// opened.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + conn.getURL());
			}
			// getContentLength is -1 when the server sends no length, and -1 is passed on as it
			// is.
			listener.setTotalBytes(conn.getContentLength());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				long nextReport = listener.getBufferSize();
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					// getBufferSize is the report interval, not the 8192-byte array. With an
					// interval of 100000, the first report comes after 13 reads, at 106496 bytes,
					// and the next once total reaches 206496.
					if (total >= nextReport) {
						nextReport = total + listener.getBufferSize();
						if (listener.onProgress(total)) {
							// Stopping skips the final report. The finally blocks still close both
							// streams and disconnect, and the bytes written so far stay in the
							// file.
							return;
						}
					}
				}
				// The final report follows the end of the stream, even when the last interval
				// report already gave the same total.
				listener.onProgress(total);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
