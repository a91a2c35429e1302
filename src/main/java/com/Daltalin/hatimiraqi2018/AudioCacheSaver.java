/*
 * Saves an AudioCacheMap received in an intent and reports the outcome by broadcast. The map is
 * marshalled into a Parcel's raw bytes, the same format AudioCacheLoader unmarshalls, and written
 * to a private file in one write. The stopped flag, set in onDestroy, is checked once before any
 * work; a missing map or a failed write gives ERROR, and every broadcast carries the file name.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_FILENAME;

/**
 * Writes the AUDIO_CACHE map into the app's private file FILENAME; stopping the service before the
 * write cancels it.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.SAVED",
        BROADCAST_CANCELLED = "com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.CANCELLED",
        BROADCAST_ERROR = "com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // ERROR stays the result when the intent holds no map.
        String result = BROADCAST_ERROR;

        if (stopped) {
            result = BROADCAST_CANCELLED;
        } else if (cache != null) {
            Parcel parcel = Parcel.obtain();
            cache.writeToParcel(parcel, 0);
            // The bytes are taken before recycle, because the Parcel must not be used once it is
            // recycled.
            byte[] data = parcel.marshall();
            parcel.recycle();
            try {
                FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                // Deleting a partly written file means the loader later finds no file and starts
                // from an empty map rather than failing to parse truncated data.
                deleteFile(fileName);
            }
        }

        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
