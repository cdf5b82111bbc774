/*
 * One playable track, with its URI, title, description, tags and track type, that can be passed
 * between components as a Parcelable.
 */
package com.CaldeTec.Hits;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable
{
	/** The token of R.array.<S>_track_types is the constant name. */
	public enum TrackType
	{
		/**
		 * createFromParcel uses valueOf on the written name, which must match one of these
		 * constants.
		 */
		STREAM, PLAYLIST, FILE, ASSET;

		public boolean isLiveStream() { return this == STREAM; }
	}

	public String uri;
	public String title;
	public String description;
	/**
	 * These start as "" rather than null.
	 */
	public String artist = "", album = "", year = "";
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset() { return type == TrackType.ASSET; }
	public boolean isDownloadable() { return type == TrackType.FILE; }

	public boolean hasUrl()
	{
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isSameAs(AudioItem other)
	{
		// Only the URI and title are compared; two nulls count as equal.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/**
	 * A null first argument gives false, even when both are null.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) { return a != null && a.isSameAs(b); }

	public static AudioItem empty() { return new AudioItem("", "", "", null); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The field order must match createFromParcel exactly.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type == null ? null : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
