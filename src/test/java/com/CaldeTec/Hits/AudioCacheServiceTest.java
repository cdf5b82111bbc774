/*
 * Drives AudioCacheService through download, save, reload and delete under Robolectric, with a
 * loopback HTTP server supplying the audio. The cache service only starts the other services, and
 * Robolectric just records those starts. next() takes each recorded start off the shadow
 * application, and the test runs it by hand, then idles the main looper so that work posted there
 * completes. listen() gathers the broadcasts before the service exists, and their order is checked
 * at the end.
 */
package com.CaldeTec.Hits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.LocalBroadcaster;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the extra keys; FROM_URI and FILENAME are appended to it.
	 */
	private static final String EXTRA = "com.CaldeTec.Hits.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Last segment of each broadcast action, in arrival order, e.g. SAVED.
	 */
	private final List<String> actions = new ArrayList<>();

	/** Records the service's own broadcasts (action suffix after "broadcast."). */
	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "DOWNLOADED", "DELETED", "SAVED", "ERROR" })
			filter.addAction("com.CaldeTec.Hits.AudioCache.broadcast." + a);
		// An IntentFilter rejects an intent that carries a category the filter does not list, so
		// the default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For com.CaldeTec.Hits.AudioCache.broadcast.DELETED, the text after the last dot
				// is DELETED.
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	/** Takes the next recorded service start, which must be of the given class. */
	private Intent next(Class<?> cls) {
		// Removes the start from Robolectric's record, so each one is checked once. A null here
		// means the expected start never happened, and the next line fails.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void downloadsSavesLoadsAndDeletes() throws Exception {
		// Zero-filled apart from the first byte; the later byte-for-byte comparison catches any
		// truncated or altered download.
		byte[] audio = new byte[5000];
		audio[0] = (byte) 0xFF;
		// Port 0 lets the system pick a free port, which is read back for the URL; backlog 0 keeps
		// the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declaring the exact length sends a fixed-length body rather than a chunked one.
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/song.mp3";
		String cacheFile = "test_audio_cache.dat";
		listen();
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		service.setCurrentCache(cacheFile);
		// Setting the cache starts a loader. It is taken off the record here so that later next()
		// calls see the downloader and the saver.
		next(AudioCacheLoader.class); // nothing saved yet

		try {
			controller.withIntent(new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url))
					.startCommand(0, 1);
			// The cache service only starts FileDownloader; the test runs that intent
			// synchronously on its own thread.
			Robolectric.buildIntentService(FileDownloader.class, next(FileDownloader.class)).create().handleIntent();
		} finally {
			// Stopped in finally so the port is freed even when the download throws.
			server.stop(0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		File file = new File(service.getFilePath(url));
		assertTrue(service.isCached(url));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

		// the finished download saved the map
		Robolectric.buildIntentService(AudioCacheSaver.class, next(AudioCacheSaver.class)).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// The map held now is kept so that assertNotSame can prove the loader run below replaced
		// it with one read from the file.
		AudioCacheMap current = AudioCacheService.getCacheMap(cacheFile);
		Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", cacheFile))
				.create().handleIntent();
		AudioCacheMap loaded = AudioCacheService.getCacheMap(cacheFile);
		assertNotSame(current, loaded);
		assertTrue(loaded.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(url));
		assertEquals(file.getAbsolutePath(), loaded.getFilePath(url));

		// a download of a cached file fetches nothing and takes its notification down again
		controller.withIntent(new Intent("com.CaldeTec.Hits.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url))
				.startCommand(0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());

		controller.withIntent(new Intent("com.CaldeTec.Hits.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url))
				.startCommand(0, 3);
		// The deletion is awaited by polling up to 100 times at 10 ms, about one second, idling
		// the looper until DELETED arrives.
		for (int i = 0; i < 100 && !actions.contains("DELETED"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// The exact list also shows that no ERROR was sent and that the second DOWNLOAD sent no
		// DOWNLOADED broadcast.
		assertEquals("[DOWNLOADED, SAVED, DELETED]", actions.toString());
	}
}
