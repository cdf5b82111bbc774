package com.CaldeTec.Hits;

import android.content.Context;

import java.io.IOException;

public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum AdvanceReason { AUTOMATIC, MANUAL }
	public enum ExpandMode { AUTOMATIC, MANUAL }

	public String id;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;

	public int size() { throw new UnsupportedOperationException("TODO"); }
	public AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO"); }
	public boolean isValidIndex(int index) { throw new UnsupportedOperationException("TODO"); }
	public int getCurrentIndex() { throw new UnsupportedOperationException("TODO"); }
	public void setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
	public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
	public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
	public int indexOf(AudioItem item) { throw new UnsupportedOperationException("TODO"); }
	public int indexOfUri(String uri) { throw new UnsupportedOperationException("TODO"); }
	public String getItemUri(int index) { throw new UnsupportedOperationException("TODO"); }
	public void next(AdvanceReason reason) { throw new UnsupportedOperationException("TODO"); }
	public void previous() { throw new UnsupportedOperationException("TODO"); }
	public boolean isSamePlaylist(Playlist other) { throw new UnsupportedOperationException("TODO"); }
	public boolean isEqualTo(Object other) { throw new UnsupportedOperationException("TODO"); }
	public static void prepare() { }
	public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) { throw new UnsupportedOperationException("TODO"); }

	public static class PlaylistExpander
	{
		public String id;
		public String name;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistExpander(Context c) { }
		public PlaylistExpander(String id, String folder) { this.id = id; this.name = folder; }
		public PlaylistExpander fromResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) { throw new UnsupportedOperationException("TODO"); }
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { throw new UnsupportedOperationException("TODO"); }
		public Playlist build() { throw new UnsupportedOperationException("TODO"); }
		public void cancel() { throw new UnsupportedOperationException("TODO"); }
		public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
		public boolean isPending() { throw new UnsupportedOperationException("TODO"); }
		public boolean isRunning() { throw new UnsupportedOperationException("TODO"); }
	}

	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		public PlaylistLoader() { }
		public PlaylistLoader(Playlist p) { }
		public void open(Context c, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }
		public Playlist readPlaylist(Context c) { throw new UnsupportedOperationException("TODO"); }
		public void save(Context c, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }
		public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
		public boolean isFailed() { throw new UnsupportedOperationException("TODO"); }
		public boolean isPending() { throw new UnsupportedOperationException("TODO"); }
		public boolean isRunning() { throw new UnsupportedOperationException("TODO"); }
	}
}
