/*
 * Loads a saved AudioCacheMap on the service's worker thread and reports the outcome by broadcast.
 * onHandleIntent reads the whole private file into bytes, unmarshalls them into a Parcel and
 * rebuilds the map through AudioCacheMap.CREATOR. onDestroy sets the volatile stopped flag, which
 * is read only after parsing, so a stopped service reports CANCELLED in place of a finished map.
 * Every broadcast, whatever its outcome, carries the requested file name so a receiver can match
 * it to its request.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_FILENAME;

/**
 * Reads the AudioCacheMap out of the app's private file FILENAME and broadcasts it; a name with no
 * file yet gives an empty map. Stopping the service while it reads cancels the load.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.LOADED",
        BROADCAST_CANCELLED = "com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.CANCELLED",
        BROADCAST_ERROR = "com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Starting with ERROR means any exception thrown before the final assignment leaves ERROR
        // as the broadcast.
        Intent result = new Intent(BROADCAST_ERROR);

        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(fileName);
            if (file.exists()) {
                // The array is sized from the file's length so that readFully fills it with the
                // whole file in one call.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(openFileInput(fileName));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end of the data; rewinding to 0 lets
                // createFromParcel start at the entry count.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }
            // The flag is checked only here, after the read, so stopping discards a completed load
            // rather than interrupting it.
            result = stopped ? new Intent(BROADCAST_CANCELLED)
                    : new Intent(BROADCAST_LOADED).putExtra(EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | RuntimeException e) {
            // the file cannot be read as a cache: ERROR
        }

        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
