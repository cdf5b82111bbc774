package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the stations' stream servers, on loopback only (default port 8000, the port the
 * station arrays name). It serves, for any station name S:
 *   GET /S.pls   a one-entry PLS playlist naming the stream http://localhost:PORT/S
 *   GET /S       an endless SHOUTcast v1 (audio/mpeg) stream of silent MPEG frames
 *   GET /7.html  the SHOUTcast v1 status page, computed from this server's own state:
 *                listeners connected now, status, peak, max, unique listener addresses,
 *                bitrate and the title being streamed.
 * Run alone: java -cp target/test-classes standin.StreamServer [port]
 */
public class StreamServer {
	public static final int DEFAULT_PORT = 8000;
	public static final int MAX_LISTENERS = 32;
	public static final int BITRATE_KBPS = 128;

	/** One MPEG-1 Layer III frame header (128 kbps, 44.1 kHz); 417 bytes a frame. */
	private static final byte[] FRAME = new byte[417];
	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0x04;
	}

	private static StreamServer shared;

	private final ServerSocket serverSocket;
	private final Set<String> listenerAddresses = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;
	private volatile String title = "Test Tone - Silence";
	private volatile boolean running = true;

	public StreamServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		serverSocket.setReuseAddress(true);
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "StreamServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The one server on the default port, started on first use (tests share it). */
	public static synchronized StreamServer ensureStarted() throws IOException {
		if (shared == null || !shared.running) {
			shared = new StreamServer(DEFAULT_PORT);
		}
		return shared;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new StreamServer(port);
		System.out.println("Stream stand-in on http://localhost:" + port + "/");
		Thread.currentThread().join();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		running = false;
		serverSocket.close();
	}

	/** The title that streams start with; /7.html reports it while a stream plays it. */
	public void setTitle(String title) {
		this.title = title;
	}

	public synchronized int getCurrentListeners() {
		return currentListeners;
	}

	/** The SHOUTcast v1 status line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
	public synchronized String statusLine() {
		int status = currentListeners > 0 ? 1 : 0;
		return currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ listenerAddresses.size() + "," + BITRATE_KBPS + "," + title;
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						handle(socket);
					}
				}, "StreamServer-client");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handle(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = reader.readLine();
			String line;
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
				// headers are not needed
			}
			OutputStream out = socket.getOutputStream();
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2 || !parts[0].equals("GET")) {
				respond(out, "405 Method Not Allowed", "text/plain", "");
				return;
			}
			String path = parts[1];
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			String name = path.substring(1);
			if (path.equals("/7.html")) {
				respond(out, "200 OK", "text/html", "<html><body>" + statusLine() + "</body></html>");
			} else if (name.endsWith(".pls") && name.length() > 4) {
				String station = name.substring(0, name.length() - 4);
				respond(out, "200 OK", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:"
						+ getPort() + "/" + station + "\nLength1=-1\nVersion=2\n");
			} else if (!name.isEmpty() && name.indexOf('/') < 0) {
				stream(socket, out);
			} else {
				respond(out, "404 Not Found", "text/plain", "");
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void stream(Socket socket, OutputStream out) throws IOException {
		String address = socket.getInetAddress().getHostAddress();
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(address);
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title + "\r\nicy-br: "
					+ BITRATE_KBPS + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			while (running) {
				out.write(FRAME);
				out.flush();
				try {
					// 417 bytes at 128 kbps last about 26 ms
					Thread.sleep(26);
				} catch (InterruptedException e) {
					return;
				}
			}
		} finally {
			synchronized (this) {
				currentListeners--;
				if (currentListeners == 0) {
					listenerAddresses.remove(address);
				}
			}
		}
	}

	private static void respond(OutputStream out, String status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}
}
