package com.CaldeTec.Hits;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		STREAM, PLAYLIST, FILE, ASSET;

		public boolean isLiveStream() { return this == STREAM; }
	}

	public String uri;
	public String title;
	public String description;
	public String artist = "", album = "", year = "";
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset() { throw new UnsupportedOperationException("TODO"); }
	public boolean isDownloadable() { throw new UnsupportedOperationException("TODO"); }
	public boolean hasUrl() { throw new UnsupportedOperationException("TODO"); }
	public boolean isSameAs(AudioItem other) { throw new UnsupportedOperationException("TODO"); }
	public static boolean areSame(AudioItem a, AudioItem b) { throw new UnsupportedOperationException("TODO"); }
	public static AudioItem empty() { throw new UnsupportedOperationException("TODO"); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException("TODO"); }

	public static final Parcelable.Creator<AudioItem> CREATOR = null;
}
