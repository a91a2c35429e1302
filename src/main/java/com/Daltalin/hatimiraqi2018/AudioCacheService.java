/*
 * Keeps an in-memory map of audio files keyed by their URL and runs downloads, saves and loads of
 * that map through helper services started with intents. Requests come either as start commands
 * handled in onStartCommand or as direct calls from clients bound through ServiceBinder. Replies
 * come back as broadcasts caught by the three inner receivers registered in onCreate, which update
 * the map and re-broadcast under this service's own actions. Every state change in the map becomes
 * a STATUS_CHANGE broadcast and is passed on to an optional client listener. The name fields track
 * the file being saved, the file being loaded, the file currently loaded and a file waiting to be
 * loaded, so a cache switch runs as a save followed by a load.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.Daltalin.hatimiraqi2018.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PlaylistLoader by forwarding each query and update to the current map, with fallback
 * values once the map has been set to null in onDestroy.
 */
public class AudioCacheService extends Service
        implements PlaylistLoader {

    /**
     * ACTION_ values are the start-command actions read in onStartCommand, BROADCAST_ values are
     * the actions this service sends, and EXTRA_ keys are shared with the helper services;
     * DEFAULT_FILENAME is used when a save or load command has no file name or an empty one.
     */
    public static final String ACTION_START = "com.Daltalin.hatimiraqi2018.AudioCache.action.START",
        ACTION_SET_ITEM = "com.Daltalin.hatimiraqi2018.AudioCache.action.SET_ITEM",
        ACTION_SAVE_CACHE = "com.Daltalin.hatimiraqi2018.AudioCache.action.SAVE_CACHE",
        ACTION_LOAD_CACHE = "com.Daltalin.hatimiraqi2018.AudioCache.action.LOAD_CACHE",
        ACTION_DOWNLOAD = "com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD",
        ACTION_DELETE = "com.Daltalin.hatimiraqi2018.AudioCache.action.DELETE",
        BROADCAST_DOWNLOADING = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.DOWNLOADING",
        BROADCAST_DOWNLOADED = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.DOWNLOADED",
        BROADCAST_ALREADY_IN_CACHE = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.ALREADY_IN_CACHE",
        BROADCAST_CANCELLED = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.CANCELLED",
        BROADCAST_ERROR = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.ERROR",
        BROADCAST_STATUS_CHANGE = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.STATUS_CHANGE",
        BROADCAST_DELETED = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.DELETED",
        BROADCAST_LOADED = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.LOADED",
        BROADCAST_SAVED = "com.Daltalin.hatimiraqi2018.AudioCache.broadcast.SAVED",
        INTENT_CATEGORY = "android.intent.category.DEFAULT",
        EXTRA_FROM_URI = "com.Daltalin.hatimiraqi2018.extra.FROM_URI",
        EXTRA_TO_PATH = "com.Daltalin.hatimiraqi2018.extra.TO_PATH",
        EXTRA_AUDIO_CACHE= "com.Daltalin.hatimiraqi2018.extra.AUDIO_CACHE",
        EXTRA_OVERWRITE = "com.Daltalin.hatimiraqi2018.extra.OVERWRITE",
        EXTRA_AUTOPLAY = "com.Daltalin.hatimiraqi2018.extra.AUTOPLAY",
        EXTRA_FILENAME = "com.Daltalin.hatimiraqi2018.extra.FILENAME",
        EXTRA_FILE = "com.Daltalin.hatimiraqi2018.extra.FILE",
        EXTRA_STATUS = "com.Daltalin.hatimiraqi2018.extra.STATUS",
        EXTRA_ERROR_MESSAGE = "com.Daltalin.hatimiraqi2018.extra.ERROR_MESSAGE",
        DEFAULT_FILENAME = "com.Daltalin.hatimiraqi2018_cache.dat";

    private final Handler handler = new Handler();

    /**
     * loadedFileName is the cache file whose map is in use and is empty until a LOADED reply
     * arrives for it; pendingFileName holds the target of a switchCache call that waits for a save
     * to finish, and empty means nothing is waiting.
     */
    private String loadedFileName = "",
        pendingFileName = "";

    /**
     * Starts as an empty map, is replaced by the map parceled back from the loader and is set to
     * null in onDestroy, which is why every accessor checks it for null.
     */
    private PlaylistLoader cache = new AudioCacheMap();

    /**
     * Client callback set through setListener; it is called after the matching STATUS_CHANGE
     * broadcast has been sent.
     */
    private CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private boolean saving;

    /**
     * Name handed to the saver for the save in progress; it blocks a second request for the same
     * name and is the only name whose saver replies are accepted, and it is empty when no save is
     * running.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean loading;

    /**
     * Same role as savingFileName, for the load in progress and the loader's replies.
     */
    private String loadingFileName;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service, so bound clients call its
        // public methods directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Makes sure there is a separate, writable map; EMPTY_CACHE is compared by identity.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap();

        // This wrapper turns every map state change into a broadcast before it reaches the client
        // listener; the loader receiver attaches an identical wrapper to each newly loaded map.
        cache.setListener(new CacheListener() {
            @Override
            public void onStateChanged(String fileName, CacheState state) {
                broadcastStatus(fileName, state);
                if (listener != null) {
                    listener.onStateChanged(fileName, state);
                }
            }
        });

        // Listens for the FileDownloader's four replies so download progress can be mirrored into
        // the map.
        if (downloaderReceiver == null) {
            IntentFilter fileIntentFilter = new IntentFilter(
                    "com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.DOWNLOADED");
            fileIntentFilter.addAction("com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.DOWNLOADING");
            fileIntentFilter.addAction("com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.CANCELLED");
            fileIntentFilter.addAction("com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.ERROR");
            fileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, fileIntentFilter);
        }

        // Listens for the saver's replies and starts with no save in progress.
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerReceiver(saverReceiver, saverIntentFilter);
                saving = false;
                savingFileName = "";
            }
        }

        // Listens for the loader's replies and starts with no load in progress.
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, loaderIntentFilter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's reply to that save
        // never reaches this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cache is nulled, because saveCache does nothing without a map; if no
        // file was ever loaded, loadedFileName is empty and nothing is written.
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaches the wrapper so later changes to this map no longer call back into the
            // destroyed service.
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START only starts the service; any other action is dispatched below.
        String action = intent.getAction();

        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                // A missing or empty name falls back to DEFAULT_FILENAME, so a bare
                // ACTION_SAVE_CACHE writes the current map to that file.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0)
                    fileName = DEFAULT_FILENAME;

                saveCache(fileName);
            }
            else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0)
                    fileName = DEFAULT_FILENAME;

                loadCache(fileName);
            }
            else if (action.equals(ACTION_SET_ITEM)) {

            }
            else if (action.equals(ACTION_DOWNLOAD)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                // Both flags default to false when the sender leaves them out.
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                startDownload(url, overwrite, autoplay);
            }
            else if (action.equals(ACTION_DELETE)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                deleteCachedFile(url);
            }

        }

        // START_NOT_STICKY means Android does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Sends the whole map, parceled into the intent, to AudioCacheSaver; the result arrives later
     * in AudioCacheSaverReceiver. A different name overwrites savingFileName, so only the latest
     * save's reply is matched: saving "a.dat" and then "b.dat" before any reply means the reply
     * for "a.dat" is ignored.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && cache != null) {

            if (!fileName.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The cast holds because the field only ever receives AudioCacheMap instances in
                // this class.
                saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
                saveIntent.putExtra(EXTRA_FILENAME, fileName);

                saving = true;
                savingFileName = fileName;
                startService(saveIntent);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read fileName; the map itself arrives later in
     * AudioCacheLoaderReceiver. A repeated request for the name already loading is dropped.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && cache != null) {

            if (!fileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, fileName);

                loading = true;
                loadingFileName = fileName;
                startService(loadIntent);

                // A direct load of the file a switch was waiting for settles that switch.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    // Saves the current cache first; the requested one is loaded once the save has finished.
    public final void switchCache(String fileName) {

        // fileName must not be null, and an empty name is ignored. With nothing loaded yet, the
        // file is loaded at once. With a different file loaded, for example "a.dat" loaded and a
        // switch to "b.dat", "b.dat" becomes pending, "a.dat" is saved, and the saver receiver
        // then loads "b.dat". Asking for the file already loaded only clears any pending switch.
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            }
            else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            }
            else {
                pendingFileName = "";
            }
        }
    }

    /**
     * The PlaylistLoader methods below forward to the current map; after onDestroy queries return
     * an empty item, "", false or NONE and setters do nothing.
     */
    @Override
    public final CacheItem getItem(String fileName) {
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fileName, int value) {
        if (cache != null) {
            cache.setProgress(fileName, value);
        }
    }

    @Override
    public final void setProgress(String fileName, int value, CacheState state) {
        if (cache != null) {
            cache.setProgress(fileName, value, state);
        }
    }

    @Override
    public final void setState(String fileName, CacheState state) {
        if (cache != null) {
            cache.setState(fileName, state);
        }
    }

    @Override
    public final void setPath(String fileName, String path) {
        if (cache != null) {
            cache.setPath(fileName, path);
        }
    }

    @Override
    public final void setDownloaded(String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    @Override
    public final boolean contains(String fileName) {
        return cache != null ? cache.contains(fileName) : false;
    }

    @Override
    public final boolean isCached(String fileName) {
        return cache != null ? cache.isCached(fileName) : false;
    }

    @Override
    public final CacheState getState(String fileName) {
        return cache != null ? cache.getState(fileName) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fileName) {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    @Override
    public final String getFileName(String fileName) {
        return cache != null ? cache.getFileName(fileName) : "";
    }

    @Override
    public final String generatePath(String fileName) {
        return cache != null ? cache.generatePath(fileName) : "";
    }

    /**
     * Returns true once the request is accepted, that is with caching enabled and the URL cached,
     * and not when the file is actually gone. The deletion result arrives through onDeleteResult
     * and is announced as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String url) {
        boolean result = false;

        if (cache != null && url != null && url.length() > 0

                && CachePreferences.isCacheEnabled() && cache.isCached(url)) {
           // With an empty path the entry is left untouched, yet true is still returned.
           final String path = cache.getFilePath(url);

            if (path != null && path.length() > 0) {
                boolean fileExists = new File(path).exists();

                if (fileExists) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // On success the entry stays in the map with state READY and the
                            // downloaded flag cleared, so a later startDownload can reuse it.
                            if (result) {
                                cache.setDownloaded(url, false);
                                cache.setState(url, CacheState.READY);

                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastError(
                                        url,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    // The task only receives the path; the map is updated in the callback above.
                    deleter.execute(path);
                }
                else {
                    // A file that is already missing is reset at once, with no DELETED broadcast,
                    // although the state change still sends STATUS_CHANGE.
                    cache.setDownloaded(url, false);
                    cache.setState(url, CacheState.READY);
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Returns false for a null map, an empty URL or disabled caching. It returns true when the
     * file is already cached, which sets READY and sends ALREADY_IN_CACHE, or when a download
     * request has been sent. A cached entry whose file has gone missing falls through and is
     * downloaded again.
     */
    public final boolean startDownload(final String url,
                            final boolean overwrite,
                            boolean autoplay) {

        if (cache == null || (url == null || url.length() <= 0))
            return false;

        if (!overwrite && cache.isCached(url)) {
            String path = cache.getFilePath(url);

            if (new File(path).exists()) {
                cache.setState(url, CacheState.READY);

                broadcastAlreadyInCache(url, path, autoplay);
                return true;
            }
        }

        if (CachePreferences.isCacheEnabled()) {
            // QUEUED marks a download requested but not yet started; DOWNLOADING is set only when
            // the downloader reports it, and cancelDownload ignores queued items.
            cache.setState(url, CacheState.QUEUED);

            File cacheDir = new File(cache.getCachePath());
            // Creates the cache directory if needed; the result is ignored because mkdirs returns
            // false when the directory already exists.
            cacheDir.mkdirs();

            String path = cache.generatePath(url);
            // The path is stored in the map first and then read back for TO_PATH, so the
            // downloader writes exactly where the entry points.
            cache.setPath(url,path);

            Intent downloadIntent = new Intent(this, FileDownloader.class);

            downloadIntent.putExtra(EXTRA_FROM_URI, url);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
            // Asks for audio content and lists text/html as a reply type the downloader should not
            // accept.
            downloadIntent.putExtra("com.Daltalin.hatimiraqi2018.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);

            ArrayList<String> list = new ArrayList<String>();
            list.add("text/html");
            downloadIntent.putStringArrayListExtra("com.Daltalin.hatimiraqi2018.extra.UNACCEPTABLE_MIME_TYPES",
                    list);

            startService(downloadIntent);

            return true;
        }

        return false;
    }

    /**
     * Only items in DOWNLOADING get a cancel request; QUEUED and every other state return without
     * effect. The outcome arrives as the downloader's CANCELLED reply, which sets the CANCELLED
     * state.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return;

        CacheState state = cache.getState(uri);

        if (state == CacheState.QUEUED)
            return;

        if (state == CacheState.DOWNLOADING) {
            // The intent names FileDownloader explicitly and carries the cancel action with no
            // data URI.
            Intent cancelIntent =
                    new Intent("com.Daltalin.hatimiraqi2018.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);

            cancelIntent.putExtra(EXTRA_FROM_URI, uri);

            startService(cancelIntent);
        }
    }

    /**
     * The state goes out as its enum name, for example "DOWNLOADING", so receivers have to map the
     * string back to a CacheState.
     */
    final void broadcastStatus(String fileName, CacheState state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_STATUS_CHANGE);
        statusIntent.addCategory(INTENT_CATEGORY);
        statusIntent.putExtra(EXTRA_STATUS, state.name());
        statusIntent.putExtra(EXTRA_FILE, fileName);

        sendBroadcast(statusIntent);
    }

    /**
     * All outgoing broadcasts carry INTENT_CATEGORY, which matches the default category used by
     * the filters in onCreate.
     */
    final void broadcastAlreadyInCache(String from, String to, boolean autoplay) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyIntent.addCategory(INTENT_CATEGORY);
        alreadyIntent.putExtra(EXTRA_FROM_URI, from);
        alreadyIntent.putExtra(EXTRA_TO_PATH, to);
        alreadyIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

        sendBroadcast(alreadyIntent);
    }

    final void broadcastDownloading(String from, String to) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(INTENT_CATEGORY);
        downloadingIntent.putExtra(EXTRA_FROM_URI, from);
        downloadingIntent.putExtra(EXTRA_TO_PATH, to);

        sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(INTENT_CATEGORY);
        downloadedIntent.putExtra(EXTRA_FROM_URI, from);
        downloadedIntent.putExtra(EXTRA_TO_PATH, to);
        downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

        sendBroadcast(downloadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(INTENT_CATEGORY);
        cancelledIntent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(cancelledIntent);
    }

    /**
     * Sends an error with an empty EXTRA_FILE and no message; it is used for saver and loader
     * errors and for download errors without a message, so receivers cannot tell which file
     * failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(INTENT_CATEGORY);
        errorIntent.putExtra(EXTRA_FILE, "");

        sendBroadcast(errorIntent);
    }

    final void broadcastError(String url, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(INTENT_CATEGORY);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        errorIntent.putExtra(EXTRA_FILE, url);

        sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(INTENT_CATEGORY);
        deletedIntent.putExtra(EXTRA_FROM_URI, url);
        deletedIntent.putExtra(EXTRA_TO_PATH, path);

        sendBroadcast(deletedIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(INTENT_CATEGORY);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);

        sendBroadcast(loadedIntent);
    }

    final void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(INTENT_CATEGORY);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(savedIntent);
    }


    /**
     * Mirrors the downloader's replies into the map and re-broadcasts them. URLs not in the
     * current map are ignored, including downloads started before a load replaced the map. It uses
     * cache without a null check, which relies on onDestroy unregistering it before the map is
     * nulled.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0
                        && cache.contains(url)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The state change sends STATUS_CHANGE through the wrapper, and DOWNLOADING is
                    // sent right after it.
                    cache.setState(url, CacheState.DOWNLOADING);

                    broadcastDownloading(url, path);
                }
            }

            if ("com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0
                        && cache.contains(url)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The entry is marked downloaded before DOWNLOADED is announced, first as a
                    // status change and then with the autoplay flag the downloader passed back.
                    cache.setDownloaded(url, true);
                    cache.setState(url, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    broadcastDownloaded(url, path, autoplay);
                }
            }
            else if ("com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0
                        && cache.contains(url)) {

                    // A cancelled download is only announced through the STATUS_CHANGE broadcast;
                    // BROADCAST_CANCELLED is not sent here.
                    cache.setState(url, CacheState.CANCELLED);
                }
            }
            else if ("com.Daltalin.hatimiraqi2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0
                        && cache.contains(url)) {

                    cache.setState(url, CacheState.ERROR);

                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A message from the downloader is passed on with the URL; otherwise the
                    // generic error without a file is sent.
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(INTENT_CATEGORY);
                        errorIntent.putExtra(EXTRA_FILE, url);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);

                        sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

        /**
         * Accepts only replies for savingFileName. Saved, cancelled and failed saves all clear the
         * save state and then start any pending load, so a switch still finishes when the save
         * fails.
         */
        public class AudioCacheSaverReceiver extends BroadcastReceiver {

            @Override
            public void onReceive (Context context, Intent intent) {
                String action = intent.getAction();

            if ("com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache already clears pendingFileName when the names match; clearing
                        // it again here also covers a load that was skipped because that name was
                        // already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Daltalin.hatimiraqi2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts only replies for loadingFileName. A successful load replaces the whole map, and the
     * previous map is dropped without being saved, which is why switchCache saves before loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFileName)) {
                    // From now on onDestroy and later switches save back to this file.
                    loadedFileName = fileName;
                    // The reply must carry an AudioCacheMap under EXTRA_AUDIO_CACHE.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // The new map object needs the broadcasting wrapper, or its state changes
                    // would reach neither broadcasts nor the client listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStateChanged(String fileName, CacheState state) {
                            broadcastStatus(fileName, state);
                            if (listener != null) {
                                listener.onStateChanged(fileName, state);
                            }
                        }
                    });

                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A cancelled or failed load keeps the current map and loadedFileName, and
                    // only clears the load state.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.Daltalin.hatimiraqi2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
