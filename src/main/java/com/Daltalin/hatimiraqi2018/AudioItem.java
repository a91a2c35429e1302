/*
 * Describes a track by its address, text fields and a Source telling where the audio comes from.
 * The Source decides whether the item shows its address, can be cached, or is an asset. Source.of
 * maps a playlist's type text to a Source and falls back to the form of the uri. Items are
 * compared by source and address only, never by title or tags. The parcel form writes six strings
 * and the source name in a fixed order, which CREATOR reads back the same way.
 */
package com.Daltalin.hatimiraqi2018;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable so a screen can keep it in its saved state and hand
 * it to other services in an intent.
 */
public class AudioItem implements Parcelable {

	/** Where a track's audio comes from. */
	public enum Source {
		/** a file in the app's assets, under its playlist's folder */
		ASSET,
		/** an audio file at a remote address, which can be downloaded to the cache */
		FILE,
		/** a live stream */
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * The source a track type names: "asset", "file" or "live". Any other type goes by the
		 * uri: an address with a scheme is a remote file, anything else an asset.
		 */
		static Source of(String type, String uri) {
			try {
				// For example " live " becomes LIVE. A null type throws NullPointerException and
				// an unknown type such as "stream" throws IllegalArgumentException; both are
				// caught here.
				return valueOf(type.trim().toUpperCase(Locale.US));
			} catch (RuntimeException e) {
				return uri != null && uri.contains("://") ? FILE : ASSET;
			}
		}
	}

	/**
	 * The shared empty item has empty uri, title and description and the ASSET source; artist,
	 * album and year stay null.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The one item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Remote files and live streams show their address; assets do not. */
	public boolean showsUri() {
		return source != Source.ASSET;
	}

	public boolean isCacheable() {
		return source == Source.FILE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** The same track: the same address from the same kind of source. */
	public boolean isSameAs(AudioItem other) {
		// TextUtils.equals counts two null addresses as equal, so two items without a uri match
		// when their sources match.
		return other != null && source == other.source && TextUtils.equals(uri, other.uri);
	}

	/** False when the first item is null. */
	public static boolean isSameTrack(AudioItem first, AudioItem second) {
		// The static form lets callers pass a first item that may be null.
		return first != null && first.isSameAs(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three reads match the first
			// three writes; source is passed as null and filled in last, after year, to mirror the
			// write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// The source is read back by the name writeToParcel stored, so it must be one of
			// ASSET, FILE or LIVE.
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
