/*
 * Robolectric tests for the audio cache. One fills an AudioCacheMap with capacity 2 to check
 * least-recently-used eviction, deletion of the evicted file and path resolution. The other runs
 * AudioCacheLoader on a missing file and on a malformed file, then checks which local broadcasts
 * arrive and that no cache map is left for the malformed one.
 */
package com.CaldeTec.Hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.LocalBroadcaster;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void evictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// Capacity 2. The listener logs each evicted key with the result of deleting its file.
		AudioCacheMap map = new AudioCacheMap(2, (key, filename, success) -> deleted.add(key + " " + success));
		File a = File.createTempFile("aaa", ".mp3");
		File b = File.createTempFile("bbb", ".mp3");
		map.setFilePath("http://x/a.mp3", a.getAbsolutePath());
		map.setDownloaded("http://x/a.mp3", true);
		map.setFilePath("http://x/b.mp3", b.getAbsolutePath());
		map.setDownloaded("http://x/b.mp3", true);
		// Reading a makes it the most recently used, so adding c as the third entry must evict b,
		// not a.
		map.getItem("http://x/a.mp3");
		map.setStatus("http://x/c.mp3", CacheItem.Status.QUEUED);
		assertEquals("[http://x/b.mp3 true]", deleted.toString());
		assertFalse(b.exists());
		assertTrue(a.exists() && map.isCached("http://x/a.mp3"));

		assertEquals(a.getAbsolutePath(), map.getFilePath("http://x/a.mp3"));
		// A bare name is expected to resolve inside the map's directory, and an unknown URL to
		// give an empty string.
		assertEquals(new File(map.getDirectory(), "song.mp3").getAbsolutePath(), map.getFilePath("song.mp3"));
		assertEquals("", map.getFilePath("http://x/unknown.mp3"));
		String name = map.createTempPath("http://x/c.mp3");
		// The temp name must be relative and keep the URL's .mp3 extension.
		assertTrue(name.endsWith(".mp3") && !new File(name).isAbsolute());
	}

	@Test
	public void loaderReportsMissingAndMalformedFiles() throws Exception {
		final List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
		filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Logs the last dotted segment of the action and the file-name extra, for example
				// "FILE_NOT_FOUND missing.dat".
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
						+ intent.getStringExtra("com.CaldeTec.Hits.extra.FILENAME"));
			}
		}, filter);
		FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE);
		// Valid JSON whose content the loader must reject, so this file has to produce ERROR, not
		// FILE_NOT_FOUND.
		out.write("{\"items\":[{\"key\":1}]}".getBytes("UTF-8"));
		out.close();
		// Each intent is handled in turn on the test thread, so the expected order of results is
		// fixed.
		for (String name : new String[] { "missing.dat", "broken.dat" })
			Robolectric.buildIntentService(AudioCacheLoader.class,
					new Intent(app, AudioCacheLoader.class).putExtra("com.CaldeTec.Hits.extra.FILENAME", name)).create().handleIntent();
		// Local broadcasts are delivered through a handler on the main looper, so the looper is
		// idled before the results are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[FILE_NOT_FOUND missing.dat, ERROR broken.dat]", results.toString());
		// A file that failed to load must leave no cache map registered under its name.
		assertEquals(null, AudioCacheService.getCacheMap("broken.dat"));
	}
}
