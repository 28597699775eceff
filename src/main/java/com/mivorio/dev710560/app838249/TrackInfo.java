package com.mivorio.dev710560.app838249;

import android.media.MediaMetadataRetriever;

// The tags of a track file; "" for a tag the file does not have.
final class TrackInfo {
	final String artist;
	final String album;
	final String year;
	final String genre;

	TrackInfo(MediaMetadataRetriever retriever) {
		// The album artist is used only when the track has no artist tag.
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (artist == null) {
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		// Fields are never null.
		this.artist = text(artist);
		this.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null) {
			// Vorbis and FLAC tags carry the year as DATE.
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		this.year = text(year);
		this.genre = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
	}

	private static String text(String value) {
		return value != null ? value : "";
	}
}
