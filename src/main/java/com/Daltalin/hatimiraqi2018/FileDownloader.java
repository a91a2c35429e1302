/*
 * Downloads one file per start intent on the IntentService worker thread and reports each outcome
 * by broadcast: DOWNLOADING once the response stream opens, then DOWNLOADED, CANCELLED or ERROR.
 * Cancel intents are read on the main thread in onStartCommand, which sets the volatile cancelUri
 * that the copy loop checks. Cancel intents also reach the queue but are skipped there.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_AUTOPLAY;
import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_FROM_URI;
import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_OVERWRITE;
import static com.Daltalin.hatimiraqi2018.AudioCacheService.EXTRA_TO_PATH;

/**
 * Downloads FROM_URI to the file TO_PATH, one download at a time, and broadcasts its progress.
 * A CANCEL action with the same FROM_URI stops the running download and removes its file.
 */
public class FileDownloader extends IntentService {

    /**
     * Every broadcast carries category DEFAULT and the source address in EXTRA_FROM_URI, which is
     * how receivers tell downloads apart.
     */
    public static final String ACTION_CANCEL = "com.Daltalin.hatimiraqi2018.FileDownloader.action.CANCEL",
        BROADCAST_DOWNLOADING = "com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.DOWNLOADING",
        BROADCAST_DOWNLOADED = "com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.DOWNLOADED",
        BROADCAST_CANCELLED = "com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.CANCELLED",
        BROADCAST_ERROR = "com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.ERROR",
        EXTRA_ACCEPT_HEADER = "com.Daltalin.hatimiraqi2018.extra.ACCEPT_HEADER",
        EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Daltalin.hatimiraqi2018.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written by the main thread and read by the worker between buffer reads; volatile makes the
     * write visible without locking.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelUri = intent.getStringExtra(EXTRA_FROM_URI);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads. A cancel intent has already done its work
        // in onStartCommand.
        if (intent == null || intent.getAction() != null)
            return;

        String url = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(path);
        // Clears a cancel left over from an earlier download, so only a cancel that arrives while
        // this one runs can stop it.
        cancelUri = null;

        // With overwrite false, an existing file is announced as DOWNLOADED and no connection is
        // made.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            sendBroadcast(broadcast(BROADCAST_DOWNLOADED, url).putExtra(EXTRA_TO_PATH, path)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Reading the content type makes the connection, so the Accept header must be set
            // before this line.
            String type = connection.getContentType();
            // Example: a Content-Type of Audio/MPEG; charset=x gives audio/mpeg. Entries in the
            // unacceptable list must be lower case to match.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendBroadcast(broadcast(BROADCAST_ERROR, url)
                        .putExtra(EXTRA_ERROR_MESSAGE, "Unacceptable content type " + mimeType));
                return;
            }

            InputStream in = connection.getInputStream();
            sendBroadcast(broadcast(BROADCAST_DOWNLOADING, url).putExtra(EXTRA_TO_PATH, path));

            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read of up to 8192 bytes, so a cancel stops
                // the copy within one read.
                while (!url.equals(cancelUri) && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }

            // A cancel that lands after the last read still discards the complete file.
            if (url.equals(cancelUri)) {
                file.delete();
                sendBroadcast(broadcast(BROADCAST_CANCELLED, url));
            } else {
                sendBroadcast(broadcast(BROADCAST_DOWNLOADED, url).putExtra(EXTRA_TO_PATH, path)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
            }
        } catch (IOException e) {
            // Any partial file is removed, and the error text is the exception's toString.
            file.delete();
            sendBroadcast(broadcast(BROADCAST_ERROR, url).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent broadcast(String action, String url) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, url);
    }
}
