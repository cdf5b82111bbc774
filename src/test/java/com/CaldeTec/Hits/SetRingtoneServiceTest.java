/*
 * Runs SetRingtoneService synchronously against a loopback HTTP server that serves SOUND at
 * /bell.mp3 and a 404 for any other path, recording the service's two broadcasts through
 * LocalBroadcaster. The success test follows the inserted MediaStore row and the default ringtone
 * URI back to a file holding SOUND. The failure test checks the error broadcast and that no row or
 * default alarm appears.
 */
package com.CaldeTec.Hits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.LocalBroadcaster;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Eleven bytes; the stored ringtone file is compared to them byte for byte.
	 */
	private static final byte[] SOUND = { 'I', 'D', '3', 4, 0, 0, 1, 2, 3, 4, 5 };

	/**
	 * Actions of the received broadcasts in order; the tests read only the first.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and setSound reads it back for the URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/bell.mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A response length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? SOUND.length : -1);
			// Closing the body stream ends the exchange, including the 404 case that writes
			// nothing.
			try (OutputStream out = exchange.getResponseBody()) {
				if (found)
					out.write(SOUND);
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Delay 0 stops the server at once, so its port is released before the next test.
		server.stop(0);
	}

	private void setSound(String path, int type) {
		String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(url, "Bell", "", AudioItem.TrackType.FILE));
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Station/radio_playlist_1");
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// handleIntent runs the work on the test thread, and idling then delivers what it posted
		// to the main looper.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadedFileBecomesTheDefaultRingtone() throws Exception {
		setSound("/bell.mp3", RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
		// The first insert made through the content resolver must target Ringtones/ and flag the
		// sound as a ringtone but not as an alarm.
		ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Ringtones/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(Boolean.FALSE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The default ringtone URI leads to a row whose DATA column is the path of the saved file.
		try (Cursor row = app.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			row.moveToFirst();
			assertArrayEquals(SOUND, Files.readAllBytes(Paths.get(row.getString(0))));
		}
	}

	@Test
	public void failedDownloadBroadcastsErrorAndSetsNothing() {
		setSound("/missing.mp3", RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
		// The 404 leaves the alarm default unset and no insert made.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
	}
}
