/*
 * An immutable value describing one track, passed between components as a Parcelable. The
 * constructor turns every null string into "" and a null type into AUDIO_URL, so no field is ever
 * null and equals can compare the fields directly. Sameness comes in two forms: equals compares
 * every field, while isSameTrack compares only the uris, ignoring case and one trailing slash.
 */
package com.mivorio.dev710560.app838249;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: a bundled asset, a remote audio file, a live stream or a playlist/feed to be expanded.
public final class AudioItem implements Parcelable {
	/**
	 * ASSET tracks play from the app's assets. PLAYLIST_URL is the only expandable type and
	 * STREAM_URL the only live one.
	 */
	enum TrackType {
		ASSET(false, false), AUDIO_URL(false, false), STREAM_URL(false, true), PLAYLIST_URL(true, false);

		private final boolean expandable;
		private final boolean liveStream;

		TrackType(boolean expandable, boolean liveStream) {
			this.expandable = expandable;
			this.liveStream = liveStream;
		}

		boolean isExpandable() {
			return expandable;
		}

		boolean isLiveStream() {
			return liveStream;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO_URL, "", "", "");

	final String uri;
	final String title;
	final String description;
	final TrackType trackType;
	final String artist;
	final String album;
	final String year;

	AudioItem(String uri, String title, String description, TrackType trackType, String artist, String album, String year) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.trackType = trackType != null ? trackType : TrackType.AUDIO_URL;
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	boolean isDownloadable() {
		// An rtsp uri counts as downloadable but not as shareable. An asset never counts as
		// either, whatever its uri.
		return !isAsset() && (uri.startsWith("http:") || uri.startsWith("https:") || uri.startsWith("rtsp:"));
	}

	boolean hasShareableUri() {
		return !isAsset() && (uri.startsWith("http:") || uri.startsWith("https:"));
	}

	boolean isSameAs(AudioItem other) {
		return isSameTrack(this, other);
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		if (a == null || b == null || a.uri == null || b.uri == null) {
			return false;
		}
		return trimSlash(a.uri).equalsIgnoreCase(trimSlash(b.uri));
	}

	private static String trimSlash(String s) {
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description)
				&& trackType == other.trackType && artist.equals(other.artist) && album.equals(other.album)
				&& year.equals(other.year);
	}

	@Override
	public int hashCode() {
		// Hashes only the uri and title, a subset of the fields equals compares, so equal items
		// always hash the same.
		return uri.hashCode() * 31 + title.hashCode();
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
		// The type travels as its name and is restored with valueOf. The write order here must
		// match the read order in CREATOR.
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
