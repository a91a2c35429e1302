/*
 * Mutable record of one cache entry; empty() creates a blank one with state NONE.
 */
package com.Daltalin.hatimiraqi2018;

/**
 * One cache entry: its state, whether its file was downloaded, its cache file path and the
 * stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;

    /** Set when the file was downloaded into the cache, cleared when it is deleted. */
    public boolean keep;

    /**
     * Starts as an empty string, never null, until a path is set.
     */
    String path = "";

    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
