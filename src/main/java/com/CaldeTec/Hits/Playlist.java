/*
 * Holds a station's ordered tracks with a current index, which next and previous move under the
 * shuffle and repeat modes without changing the items. PlaylistExpander collects tracks on a
 * worker thread from string arrays, fetching each PLAYLIST entry over HTTP and parsing it as PLS
 * or M3U into STREAM entries, and build() turns them into a Playlist. PlaylistLoader writes a
 * Playlist to, and reads it from, a JSON file in app-private storage, with a state that another
 * thread may set to CANCELLED between steps. Items are added only in build() and fromJson, before
 * the Playlist is returned.
 */
package com.CaldeTec.Hits;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one station. The item list is fixed once built; the current index is moved by the
 * activity and by AudioService on other threads, so it is volatile.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum AdvanceReason { AUTOMATIC, MANUAL }
	public enum ExpandMode { AUTOMATIC, MANUAL }

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Random random = new Random();

	public String id;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private volatile int currentIndex = -1;

	public int size() { return items.size(); }
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
	public int getCurrentIndex() { return currentIndex; }
	public void setCurrentIndex(int index) { currentIndex = index; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }
	public boolean isCurrentIndex(int index) { return index == currentIndex; }

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	public String getItemUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

	/** A finished track repeats itself under ONE_TRACK; a manual skip moves on as under OFF. */
	public void next(AdvanceReason reason)
	{
		// With 3 rows in SEQUENTIAL, index 0 goes to 1. Index 2 stays at 2 under OFF, or on a
		// manual advance under ONE_TRACK, and wraps to 0 under ALL_TRACKS. An empty list never
		// changes.
		int n = items.size(), index = currentIndex;
		if (n == 0 || (index >= 0 && reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK))
			return;
		if (index < 0)
			currentIndex = 0;
		else if (shuffleMode == ShuffleMode.SHUFFLE)
			currentIndex = randomOther(index, n);
		else if (index + 1 < n)
			currentIndex = index + 1;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
	}

	public void previous()
	{
		// Mirrors next, but takes no reason, so ONE_TRACK never holds the index here. An unset
		// index of -1 starts from the last row.
		int n = items.size(), index = currentIndex;
		if (n == 0)
			return;
		if (index < 0)
			currentIndex = n - 1;
		else if (shuffleMode == ShuffleMode.SHUFFLE)
			currentIndex = randomOther(index, n);
		else if (index > 0)
			currentIndex = index - 1;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = n - 1;
	}

	/**
	 * Picks uniformly among the other n - 1 rows by drawing from 0..n-2 and shifting draws at or
	 * above index up by one. For n = 4 and index 1, draws 0, 1 and 2 map to 0, 2 and 3. With fewer
	 * than two rows, the index comes back unchanged.
	 */
	private static int randomOther(int index, int n)
	{
		if (n < 2)
			return index;
		int other = random.nextInt(n - 1);
		return other >= index ? other + 1 : other;
	}

	/**
	 * Identity is the id alone: contents are not compared, and two playlists with null ids count
	 * as the same.
	 */
	public boolean isSamePlaylist(Playlist other) { return other != null && TextUtils.equals(id, other.id); }

	/** Same content and selection: a reloaded or refreshed copy with another current index differs. */
	public boolean isEqualTo(Object other)
	{
		if (this == other)
			return true;
		// The cheap checks run first: same id, same size and same current index, before the URIs
		// are compared row by row.
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()
			|| ((Playlist) other).getCurrentIndex() != getCurrentIndex())
			return false;
		for (int i = 0; i < items.size(); i++)
		{
			if (!TextUtils.equals(getItemUri(i), ((Playlist) other).getItemUri(i)))
				return false;
		}
		return true;
	}

	public static void prepare() { }

	/**
	 * The files lookup only proves that array exists. A missing files or types array throws
	 * NotFoundException and reads as false. Otherwise the result is true only when some type entry
	 * is exactly "PLAYLIST".
	 */
	public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId)
	{
		try
		{
			c.getResources().getStringArray(trackFilesResId);
			return Arrays.asList(c.getResources().getStringArray(trackTypesResId)).contains(AudioItem.TrackType.PLAYLIST.name());
		}
		catch (Resources.NotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Tolerates null arrays and arrays shorter than files by returning "". With 3 files and 2
	 * titles, the third title is "". A missing type becomes "", which TrackType.valueOf rejects.
	 */
	private static String at(String[] values, int i) { return values != null && i < values.length ? values[i] : ""; }

	public static class PlaylistExpander
	{
		private static final int TIMEOUT_MILLIS = 15000;
		private static final int MAX_BYTES = 64 * 1024;

		public String id;
		public String name;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel() may be called from another thread while expand() runs. failed
		 * also ends the loop at the first bad PLAYLIST entry.
		 */
		private volatile boolean started, running, cancelled, failed;

		public PlaylistExpander(Context c) { }
		public PlaylistExpander(String id, String folder) { this.id = id; this.name = folder; }

		/** Appends the resource tracks as they are; an unknown track type is a resource error. */
		public PlaylistExpander fromResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources res = c.getResources();
			String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId), types = res.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.valueOf(at(types, i))));
			return this;
		}

		/** Appends the tracks, replacing each PLAYLIST entry by the STREAM entries it fetches. Runs on a worker thread. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Set before any work, so isPending turns false at once and isRunning stays true until
			// the finally block.
			started = running = true;
			try
			{
				// An IOException or an empty fetched list sets failed and ends the loop. Items
				// appended so far stay, but build() then returns null.
				for (int i = 0; i < files.length && !cancelled && !failed; i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(at(trackTypes, i));
					if (type != AudioItem.TrackType.PLAYLIST)
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					else
					{
						try
						{
							List<AudioItem> entries = parse(fetch(files[i]), at(titles, i), at(descriptions, i));
							failed = entries.isEmpty();
							items.addAll(entries);
						}
						catch (IOException e)
						{
							failed = true;
						}
					}
				}
				if (cancelled)
					failed = true;
			}
			finally
			{
				running = false;
			}
			return this;
		}

		private String fetch(String address) throws IOException
		{
			// The address is used as given. A malformed one throws MalformedURLException, an
			// IOException, which marks the expansion failed.
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// Each read asks only for what fits under the cap. With 63000 bytes buffered it
				// requests min(4096, 2536) = 2536, so the body stops at exactly 65536 bytes. The
				// loop also ends at end of stream or on cancel.
				while (!cancelled && body.size() < MAX_BYTES && (count = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - body.size()))) > 0)
					body.write(buffer, 0, count);
				return new String(body.toByteArray(), UTF8);
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** PLS when the body starts with [playlist] (FileN=, TitleN=), otherwise M3U (#EXTINF:-1,Title before a URL line). */
		static List<AudioItem> parse(String body, String title, String description)
		{
			List<AudioItem> entries = new ArrayList<AudioItem>();
			// Splits on CRLF, LF or a lone CR. An empty body trims to one empty line, which the
			// M3U branch skips, so the result is empty.
			String[] lines = body.trim().split("\r?\n|\r");
			if (lines[0].trim().equalsIgnoreCase("[playlist]"))
			{
				TreeMap<Integer, String> files = new TreeMap<Integer, String>();
				Map<Integer, String> titles = new HashMap<Integer, String>();
				for (String line : lines)
				{
					int eq = line.indexOf('=');
					String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase();
					Map<Integer, String> target = key.startsWith("file") ? files : key.startsWith("title") ? titles : null;
					try
					{
						// The number follows the 4-letter "file" or 5-letter "title" prefix, so
						// "Title2" gives 2. A key with no number, such as "file" alone, throws
						// NumberFormatException and is skipped. A repeated number keeps the last
						// value.
						if (target != null)
							target.put(Integer.valueOf(key.substring(target == files ? 4 : 5)), line.substring(eq + 1).trim());
					}
					catch (NumberFormatException e)
					{
						// not an entry line
					}
				}
				// TreeMap orders the entries by number, so File10 comes after File9, not after
				// File1. Gaps in the numbering are simply skipped.
				for (Map.Entry<Integer, String> file : files.entrySet())
				{
					// Empty FileN values are dropped. A missing or empty TitleN falls back to the
					// caller's title.
					if (!file.getValue().isEmpty())
						entries.add(new AudioItem(file.getValue(), orElse(titles.get(file.getKey()), title), description, AudioItem.TrackType.STREAM));
				}
			}
			else
			{
				String entryTitle = null;
				for (String line : lines)
				{
					line = line.trim();
					// "#EXTINF:-1,My Song" yields "My Song". An #EXTINF line without a comma gives
					// null, so the fallback title is used for the next URL.
					if (line.startsWith("#EXTINF:"))
						entryTitle = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
					else if (!line.isEmpty() && !line.startsWith("#"))
					{
						entries.add(new AudioItem(line, orElse(entryTitle, title), description, AudioItem.TrackType.STREAM));
						entryTitle = null;
					}
				}
			}
			return entries;
		}

		private static String orElse(String value, String fallback) { return TextUtils.isEmpty(value) ? fallback : value; }

		/** The playlist, or null when expand() failed or was cancelled. The current index stays -1. */
		public Playlist build()
		{
			// An expander that never ran has failed == false, so build() then returns an empty
			// playlist.
			if (failed)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = name;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() { cancelled = true; }
		public boolean isCancelled() { return cancelled; }
		public boolean isPending() { return !started; }
		public boolean isRunning() { return running; }
	}

	/**
	 * Reads and writes the saved playlist file (JSON). The managers set state to CANCELLED from the
	 * main thread; open and save check it between steps.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final int VERSION = 1;

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() { }
		public PlaylistLoader(Playlist p) { playlist = p; }

		/** Throws FileNotFoundException for a missing file; a malformed one ends in FAILED. */
		public void open(Context c, String filename) throws IOException
		{
			if (!begin())
				return;
			boolean ok = false;
			try
			{
				InputStream in = c.openFileInput(filename);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					// Checked before each read, so a cancel takes effect at the next 8 KB block.
					while (state != LoaderState.CANCELLED && (count = in.read(buffer)) > 0)
						data.write(buffer, 0, count);
				}
				finally
				{
					in.close();
				}
				if (state == LoaderState.CANCELLED)
					return;
				try
				{
					JSONObject json = new JSONObject(new String(data.toByteArray(), UTF8));
					playlist = fromJson(json);
					timestamp = json.getLong("savedTime");
					ok = true;
				}
				catch (JSONException | IllegalArgumentException e)
				{
					// A missing savedTime also lands here, after fromJson has succeeded, so
					// playlist is cleared either way and the state becomes FAILED.
					playlist = null;
				}
			}
			finally
			{
				end(ok);
			}
		}

		public Playlist readPlaylist(Context c) { return playlist; }

		/** Writes <filename>.tmp and renames it, so a cancelled or failed save leaves the old file in place. */
		public void save(Context c, String filename) throws IOException
		{
			if (!begin())
				return;
			File tmp = c.getFileStreamPath(filename + ".tmp");
			boolean ok = false;
			try
			{
				long now = System.currentTimeMillis();
				byte[] data;
				try
				{
					data = toJson(playlist, now).toString().getBytes(UTF8);
				}
				catch (JSONException e)
				{
					throw new IOException(e);
				}
				OutputStream out = c.openFileOutput(tmp.getName(), Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				// A cancel during writing skips the rename. The finally block deletes the temp
				// file, and the old file is left untouched.
				if (state == LoaderState.CANCELLED)
					return;
				if (!tmp.renameTo(c.getFileStreamPath(filename)))
					throw new IOException("Cannot rename " + tmp);
				timestamp = now;
				ok = true;
			}
			finally
			{
				tmp.delete();
				end(ok);
			}
		}

		/**
		 * Any state except CANCELLED may start, so one loader can run open or save again after
		 * FINISHED or FAILED.
		 */
		private boolean begin()
		{
			if (state == LoaderState.CANCELLED)
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		/** RUNNING becomes FINISHED or FAILED; CANCELLED, set meanwhile from outside, stays. */
		private void end(boolean ok)
		{
			if (state == LoaderState.RUNNING)
				state = ok ? LoaderState.FINISHED : LoaderState.FAILED;
		}

		private static JSONObject toJson(Playlist p, long savedTime) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items)
			{
				// org.json drops a key whose value is null, so a null title or artist is not
				// written and reads back as "" through optString.
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			// Only id, folder, the current index and the items are stored. Shuffle mode, repeat
			// mode and player state are not, so a loaded playlist has the defaults.
			return new JSONObject().put("version", VERSION).put("id", p.id).put("folder", p.folder).put("savedTime", savedTime)
					.put("currentIndex", p.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.folder = json.optString("folder", null);
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject o = items.getJSONObject(i);
				// A missing uri or type, or an unknown type name, throws here and makes open() end
				// in FAILED.
				AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
						AudioItem.TrackType.valueOf(o.getString("type")));
				item.artist = o.optString("artist");
				item.album = o.optString("album");
				item.year = o.optString("year");
				p.items.add(item);
			}
			// An out-of-range index falls back to -1, so a saved 7 with 5 items gives -1.
			int index = json.optInt("currentIndex", -1);
			p.currentIndex = p.isValidIndex(index) ? index : -1;
			return p;
		}

		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean isFailed() { return state == LoaderState.FAILED; }
		public boolean isPending() { return state == LoaderState.PENDING; }
		public boolean isRunning() { return state == LoaderState.RUNNING; }
	}
}
