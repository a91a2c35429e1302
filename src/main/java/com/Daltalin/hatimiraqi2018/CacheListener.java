/*
 * Callback that reports a cache entry's new state by its file name.
 */
package com.Daltalin.hatimiraqi2018;

public interface CacheListener {

    void onStateChanged(String fileName, CacheItem.CacheState state);
}
