/*
 * read creates a MediaMetadataRetriever and lets the caller's consumer set its data source. It
 * then copies the three keys out and always releases the retriever, so callers never hold it.
 */
package com.Daltalin.hatimiraqi2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/** A file's artist, album and year; each is null when the file does not hold it. */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	private TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/** Reads the file that source points a retriever at, or gives null when it cannot. */
	static TrackInfo read(Consumer<MediaMetadataRetriever> source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.accept(retriever);
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to read.
			}
		}
	}
}
