/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and announces each result with a broadcast. A successful load or expand stores the
 * playlist in a static field, and later EXPAND and SAVE requests use that playlist as their input.
 * So an expand needs a playlist already in place, either from a load or from setCurrentPlaylist.
 * Every status change is written to shared preferences, which lets the static query methods read
 * progress from any context. A CANCEL intent is handled in onStartCommand, and the worker checks
 * volatile flags to notice it.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio136648_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any single service instance. It is replaced only by a successful
     * load, a successful expand, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields below are written on the worker thread in onHandleIntent and read or
     * changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistFile store = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelRequested = false;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are missing. The stored string comes
     * only from updateStatus writing an enum name(), so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctxt.getSharedPreferences("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects work that may still be running in the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus currentStatus = readStatus(ctxt);
        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return readStatus(ctxt) == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to super labels the worker thread that runs onHandleIntent.
     */
    public Audio136648_PlaylistManager() {
        super("Audio136648_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when each intent arrives, so a cancel takes
        // effect even while onHandleIntent is still busy with an earlier intent.
        if (intent != null && "com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (!(this.store == null || this.store == null)) {
                this.store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, so it later reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if ("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms (24 × 60 × 60 × 1000), so a saved playlist older
                // than 24 hours is treated as stale.
                long maxAgeMillis = intent.getLongExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns. A cancelled request
                    // therefore broadcasts an error even if the playlist was read in full.
                    if (!this.cancelRequested && (this.store == null || !this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.action.EXPAND".equals(action)) {
                boolean saveAfterExpand = false;
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // Each id defaults to 0, so callers must supply all four array resources for
                    // getStringArray to find them.
                    int filesResId = intent.getIntExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so the flag is still read. In that
                    // case savePlaylist later reports ERROR_SAVING because the name is null.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist finalPlaylist = null;
                    if (!this.cancelRequested && basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                this.expander.description = basePlaylist.description;
                                this.expander.author = basePlaylist.author;
                                this.expander.imageUrl = basePlaylist.imageUrl;
                                this.expander.genre = basePlaylist.genre;
                                finalPlaylist = this.expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // A cancel wins over a result. Even if expand built a playlist, it is dropped
                    // and CANCELLED_EXPANDING is reported.
                    if (this.cancelRequested || this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (finalPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (finalPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = finalPlaylist;
                            broadcast.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers see that
                        // broadcast before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpand) {
                            savePlaylist(finalPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME"));
            } else if ("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh. Worked case: with maxAgeMillis 86,400,000 and a
     * timestamp 3 hours old, diff is 10,800,000, which is within the limit, so the status is
     * FRESH. A timestamp in the future gives a negative diff, which is reported as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark this load
        // as cancelled.
        this.store = new Playlist.PlaylistFile();
        if (this.store != null) {
            try {
                long now = System.currentTimeMillis();
                this.store.open(this, filename);
                // If open left the store cancelled or failed, the status stays LOADING and null is
                // returned. onHandleIntent then decides between the cancel and not-loaded paths.
                if (!(this.store.isCancelled() || this.store.hasFailed())) {
                    // A non-positive max age accepts a saved playlist of any age.
                    long diff = now - this.store.timestamp;
                    if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                        playlist = this.store.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns. If it throws an
                        // IOException, the catch below records ERROR_LOADING instead.
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // The store is cancelled only when the status is not SAVING and the store reports it is
        // loading or saving. A write made under SAVING is therefore left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.store == null || !(this.store.isLoading() || this.store.isSaving()))) {
            this.store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Only an expander that is running or pending is cancelled; a finished one is left as it
        // is.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Rejects a null playlist or a null or empty filename before any file work starts, reporting
     * ERROR_SAVING together with the filename it was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replacing the shared store means a later CANCEL or onDestroy acts on this writer, not on
        // an earlier loader.
        this.store = new Playlist.PlaylistFile(playlist);
        if (this.store != null) {
            try {
                // If write throws, the method skips the success broadcast and falls through to the
                // ERROR_SAVING path after the catch.
                this.store.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, because broadcastError and the not-loaded broadcast read
     * this.status right after this call.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Persist the status so that other components can query it through readStatus.
        SharedPreferences preferences = getSharedPreferences("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", this.status.name());
                // commit() writes synchronously, so a readStatus call made after this method
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the status most recently set by updateStatus. The filename and playlist id extras are
     * added only when they are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
