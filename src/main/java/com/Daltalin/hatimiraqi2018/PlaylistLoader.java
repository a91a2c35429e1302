/*
 * Defines the audio cache as entries keyed by a track's URL, passed as fileName. Writers set
 * progress, state, cache path and downloaded flag for each URL, and readers query them.
 * getCachePath and generatePath give where cache files go, and setListener attaches a
 * CacheListener to the cache.
 */
package com.Daltalin.hatimiraqi2018;

import com.Daltalin.hatimiraqi2018.CacheItem.CacheState;

/**
 * The audio cache: an entry per URL with its state, cache file path, stored position and
 * downloaded flag.
 */
public interface PlaylistLoader {

    CacheItem getItem(String fileName);

    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String fileName, int value);

    void setProgress(String fileName, int value, CacheState state);

    void setState(String fileName, CacheState state);

    void setPath(String fileName, String path);

    void setDownloaded(String fileName, boolean downloaded);

    /** Whether the cache has an entry for the URL, in any state. */
    boolean contains(String fileName);

    /** Whether the URL's entry has a cache file path: queued, downloading or downloaded. */
    boolean isCached(String fileName);

    CacheState getState(String fileName);

    String getFilePath(String fileName);

    String getFileName(String fileName);

    String generatePath(String fileName);
}
