/*
 * Keeps per-URL cache records (state, path, progress and a keep flag) in a HashMap and serves them
 * through the PlaylistLoader methods. Setters create a record on first use through entry(), while
 * getters go through getItem, which hands back CacheItem.empty() without storing it, so lookups
 * never add keys and contains reports only URLs that something has written. Only setState notifies
 * the listener, and only on a real change of state. The Parcelable form writes a count followed by
 * five fields per entry, and CREATOR reads them back in the same order; the loader and saver
 * services use these bytes as the file format on disk.
 */
package com.Daltalin.hatimiraqi2018;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.Daltalin.hatimiraqi2018.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by URL, kept in the cache folder "audio" of the app.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * The listener is not parceled, so a map rebuilt by CREATOR has none until setListener is
     * called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: a missing key is stored with the item CacheItem.empty() returns, so the
     * setters always have a record to modify.
     */
    private CacheItem entry(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileName) {
        // A lookup only; unlike entry(), it never inserts the key.
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fileName, int value) {
        entry(fileName).progress = value;
    }

    @Override
    public void setProgress(String fileName, int value, CacheState state) {
        // Progress is stored before the state, so a listener told of the new state already sees
        // the new progress.
        setProgress(fileName, value);
        setState(fileName, state);
    }

    @Override
    public void setState(String fileName, CacheState state) {
        CacheItem item = entry(fileName);
        // Setting a state equal to the current one changes nothing and sends no callback.
        if (item.state != state) {
            item.state = state;
            if (listener != null)
                listener.onStateChanged(fileName, state);
        }
    }

    @Override
    public void setPath(String fileName, String path) {
        entry(fileName).path = path;
    }

    @Override
    public void setDownloaded(String fileName, boolean downloaded) {
        // The downloaded flag is kept in the item's keep field, which is also what gets parceled.
        entry(fileName).keep = downloaded;
    }

    @Override
    public boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        // Cached means a non-empty path has been recorded for the URL, whatever its state.
        return getFilePath(fileName).length() > 0;
    }

    @Override
    public CacheState getState(String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public String getFilePath(String fileName) {
        return getItem(fileName).path;
    }

    @Override
    public String getFileName(String fileName) {
        // Only the last element of the recorded path is returned, e.g. "x.mp3" for a path
        // ".../audio/x.mp3".
        return new File(getFilePath(fileName)).getName();
    }

    /** A path in the cache folder named by the URL's hash, with the extension of its file name. */
    @Override
    public String generatePath(String fileName) {
        String name = Uri.parse(fileName).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return new File(getCachePath(), Integer.toHexString(fileName.hashCode())
                + (dot > 0 ? name.substring(dot) : "")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reader knows how many five-field records follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The state is stored by enum name, and CREATOR restores it with valueOf.
            dest.writeString(item.state.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.keep ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap cache = new AudioCacheMap();
            // Reads must follow writeToParcel's order exactly: key, state, path, progress, keep.
            for (int count = source.readInt(); count > 0; count--) {
                // If a key appears twice, entry() returns the same record for both, so the later
                // fields overwrite the earlier ones.
                CacheItem item = cache.entry(source.readString());
                item.state = CacheState.valueOf(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.keep = source.readInt() != 0;
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
