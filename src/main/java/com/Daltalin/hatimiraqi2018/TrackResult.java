/*
 * Holds the six numbers and the song title parsed from a stream's status page. EMPTY is one shared
 * instance of zeros and an empty title, which StreamMetadataTask returns on every failure.
 */
package com.Daltalin.hatimiraqi2018;

/** A live stream's status; empty() is the one result without data. */
final class TrackResult {
	private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	/** The unique listeners. */
	final int totalListeners;
	final int bitrate;
	private final String nowPlaying;

	TrackResult(int currentListeners, int online, int peakListeners, int maxListeners, int totalListeners, int bitrate, String nowPlaying) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.totalListeners = totalListeners;
		this.bitrate = bitrate;
		this.nowPlaying = nowPlaying;
	}

	static TrackResult empty() {
		return EMPTY;
	}

	/** The song title now playing, or "". */
	String getNowPlaying() {
		return nowPlaying;
	}
}
