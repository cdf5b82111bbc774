/*
 * Tests the download task and the status-line parser. The fetch helper runs the task, blocks on
 * its result, then drains the main looper so that every callback has landed in calls before the
 * assertions read it. Later assertions check the error codes, the order in which callbacks arrive,
 * and how parsing handles fields, entities and bad input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
	/** Records the callbacks in order: "error <url> <code>" and "info <title or null>". */
	private final List<String> calls = new ArrayList<>();
	private StreamInfo info;

	private void fetch(String streamUrl) throws Exception {
		DownloadController task = new DownloadController(new DownloadController.DownloadCallback() {
			@Override
			public void onError(String url, int errorCode) {
				calls.add("error " + url + " " + errorCode);
			}

			@Override
			public void onStreamInfo(StreamInfo i) {
				info = i;
				calls.add("info " + (i == null ? null : i.getTitle()));
			}
		});
		task.execute(streamUrl);
		task.get();
		// Callbacks queued on the main looper run only when it is idled. Without this, calls could
		// still be empty at the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsStatusPageOfStreamServer() throws Exception {
		StreamServer.ensureStarted().setTitle("Artist - Song");
		// The shared server reports its own state, and no stream is playing, so the expected
		// listener counts and status are 0.
		fetch("http://localhost:8000/Radio113709?listen=1");
		assertEquals("[info Artist - Song]", calls.toString());
		assertEquals(0, info.currentListeners);
		assertEquals(0, info.status);
		assertEquals(32, info.maxListeners);
		assertEquals(128, info.bitrate);
	}

	@Test
	public void reportsErrorsThenNull() throws Exception {
		// A one-element array lets the handler see the status that is changed between the two
		// fetches.
		final int[] httpStatus = { 200 };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only /7.html gets a body, and that body has no status line in it.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
					? "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(httpStatus[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String other = "http://localhost:" + server.getAddress().getPort() + "/live";
		try {
			fetch(other);
			httpStatus[0] = 404;
			fetch(other);
		} finally {
			server.stop(0);
		}
		// A free loopback port is bound and then closed, so connecting to it is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String refused = "http://localhost:" + closed.getLocalPort() + "/live";
		closed.close();
		fetch(refused);
		assertEquals("[error " + other + " -3, info null, error " + other + " -1, info null, error " + refused + " -1, info null]",
				calls.toString());
		assertNull(info);
	}

	@Test
	public void parseRules() {
		// Everything after the sixth comma is the title, commas included, with HTML entities
		// decoded.
		StreamInfo i = StreamInfo.parse("<html><head><title>x</title></head><body> 3,1,5,32,2,64,Tom &amp; Jerry, Live &#8211; &lt;HQ&gt;</body></html>");
		assertEquals(3, i.currentListeners);
		assertEquals(1, i.status);
		assertEquals(5, i.peakListeners);
		assertEquals(2, i.uniqueListeners);
		assertEquals(64, i.bitrate);
		assertEquals("Tom & Jerry, Live \u2013 <HQ>", i.getTitle());
		assertEquals("", StreamInfo.parse("<body>1,1,1,32,1,128,</body>").getTitle());
		// Without the seventh field the parse yields null, and a non-numeric field does too.
		assertNull(StreamInfo.parse("<body>1,1,1,32,1,128</body>"));
		assertNull(StreamInfo.parse("<body>1,x,1,32,1,128,Song</body>"));
	}
}
