package com.Daltalin.hatimiraqi2018;

import android.media.MediaMetadataRetriever;

/** A file's artist, album and year; each is null when the file does not hold it. */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
