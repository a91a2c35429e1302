/*
 * Runs playlist load, expand and save requests, each sent as an intent, one at a time on the
 * IntentService worker thread. Each outcome is announced with a broadcast that carries the
 * filename, playlist id or status. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which getPlaylist and setPlaylist share with the rest of the app and which an
 * expand request must find non-null. Every status change is written both to a volatile field and
 * to private shared preferences, so readStatus and the isLoading-style helpers can report it from
 * any component. A cancel request is acted on in onStartCommand on the main thread: it flags the
 * cancelled field and the store and expander objects, and the worker checks those flags after each
 * step.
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

/**
 * Manages a {@link Playlist}, loading, expanding
 * and saving the playlist on a worker thread.
 * Broadcasts notifications about state changes.
 *
 */
public class Audio136651_PlaylistManager extends android.app.IntentService {
    /**
     * Serves as the prefix for actions and broadcasts, and also as the shared-preferences file
     * name used by setStatus and readStatus.
     */
    private static final String GROUP_ID = "com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager";

    /**
     * Extra keys are built from this prefix rather than from GROUP_ID, so the two prefixes are not
     * interchangeable.
     */
    private static final String EXTRA_GROUP_ID = "com.Daltalin.hatimiraqi2018.PlaylistManager";

    private static final String ACTION_CANCEL = GROUP_ID + ".action.CANCEL";
    private static final String ACTION_LOAD   = GROUP_ID + ".action.LOAD";
    private static final String ACTION_EXPAND = GROUP_ID + ".action.EXPAND";
    private static final String ACTION_SAVE   = GROUP_ID + ".action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_GROUP_ID + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_GROUP_ID + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_GROUP_ID + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_GROUP_ID + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_GROUP_ID + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_GROUP_ID + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_GROUP_ID + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_GROUP_ID + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_GROUP_ID + ".extra.STATUS";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT and no explicit target, so receivers must match
     * on these action strings.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED   = GROUP_ID + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = GROUP_ID + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED     = GROUP_ID + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = GROUP_ID + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = GROUP_ID + ".broadcast.ERROR";

    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile      store;
    private volatile Playlist.PlaylistExpander  expander;
    private volatile boolean           cancelled;

    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers in the
     * same process; it is neither volatile nor synchronized.
     */
    private static Playlist currentPlaylist;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }


    /**
     * The simple class name becomes the name of the IntentService worker thread.
     */
    public Audio136651_PlaylistManager() {
        super(Audio136651_PlaylistManager.class.getSimpleName());
    }
    /**
     * Opens the file through a new PlaylistFile held in store, so a cancel can reach it. It
     * returns the playlist only when the file's saved timestamp is within maxAge. Otherwise it
     * returns null, with status STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
                                            {
        Playlist playlist;
        playlist = null;
        //----------------------------------------------------
        // Sets up the object we use to store and retrieve the
        // playlist on local disk. The object does all the
        // work to load the playlist on the thread.
        //----------------------------------------------------
        store = new Playlist.PlaylistFile();
        //-------------------------------------------------
        // Loads the playlist from a file in local storage
        // if the file is accessible and if it is not too
        // old.
        //-------------------------------------------------
        if (store != null) {

            try {
                // The time is read before opening, so the time spent opening does not add to the
                // file's measured age.
                long currentTime = System.currentTimeMillis();
                // Sets up to read the file
                store.open(this, filename);

                // If open leaves the store cancelled or failed without throwing, no status is set
                // here and null is returned, so the status stays LOADING as onHandleIntent set it.
                if ( ! store.isCancelled() && ! store.hasFailed()) {
                    long timeSinceSaved = currentTime - store.timestamp;

                    // A maxAge of zero or less turns off the age check, and a negative age
                    // (timestamp later than now) counts as stale. Example: with maxAge 86400000, a
                    // file saved 3600000 ms ago is read and marked FRESH, while one saved 90000000
                    // ms ago gives STALE and null.
                    if ((maxAge <= 0) || ((timeSinceSaved >= 0) && (timeSinceSaved <= maxAge))) {
                        playlist = store.readPlaylist( this );
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch ( FileNotFoundException fnfe ) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value setStatus last stored in the same preferences file, and gives UNKNOWN when
     * none is stored. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status          = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = null;

        preferences = context.getSharedPreferences(GROUP_ID, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    private void savePlaylist(Playlist  playlistToSave, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store is replaced so that onDestroy sees the save in progress; onDestroy leaves
            // it running because status is SAVING during the write.
            store = new Playlist.PlaylistFile(playlistToSave);
            if (store != null) {
                try {
                    // Writes the playlist to a file in local storage.
                    store.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(newIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    /**
     * Sets the in-memory field first, then persists the name with commit, which writes
     * synchronously. Once this returns, readStatus in other components sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;



        SharedPreferences preferences = null;

        preferences = getSharedPreferences(GROUP_ID, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Reports the current status field, so callers set the status before calling this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(newIntent);
    }
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading here, so an expansion in progress reports true.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    /**
     * EXPANDING also counts as saving, so during an expansion both isLoading and isSaving report
     * true.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    @Override
    public void onCreate() {
        super.onCreate();

    }
    /**
     * Marks a load in progress as cancelled unless the status is SAVING, then cancels an expander
     * that is pending or running, so the worker's checks see the cancellation.
     */
    @Override
    public void onDestroy() {


        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            if (store.isLoading() || store.isSaving()) {
                store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Handles one queued intent per call on the worker thread. Each branch sets a starting status,
     * does the work, and ends with a status change plus a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long   maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist( filename, maxAge );

                    // The cancel check runs before the result check, so a cancel that arrives
                    // during loading wins even when a playlist was read.
                    if (cancelled || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {


                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Installed before the broadcast, so receivers calling getPlaylist get
                            // the new playlist; the status stays FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(newIntent);
                        }


                    } else {
                        // The status extra gives the reason, taken from what loadPlaylist set:
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the store failed
                        // without throwing.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local variable shadows the static field, which is why the install below
                // names the class explicitly.
                final Playlist               currentPlaylist = getPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String                       expandedPlaylistId    = currentPlaylist.id;

                    // An absent extra gives id 0, which getStringArray cannot resolve; it throws
                    // Resources.NotFoundException.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean                saveAfterExpanding  = (( ! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (!cancelled && currentPlaylist != null) {
                        final Resources appResources = getResources();

                        if (appResources != null) {
                            // The expander carries over the current playlist's id, title,
                            // description, genre, author and image. Only the tracks come from
                            // the resource arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                final String[] files        = appResources.getStringArray(filesResId);
                                final String[] titles       = appResources.getStringArray(titlesResId);
                                final String[] descriptions = appResources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = appResources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.genre = currentPlaylist.genre;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl  = currentPlaylist.imageUrl;
                                playlist = (expander.expand(files, titles, descriptions, trackTypes)).build();
                            }
                        }
                    }
                    // && binds tighter than ||, so this reads as cancelled, or an expander that
                    // exists and was cancelled.
                    if (cancelled || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);


                            // Replaces the shared playlist before the broadcast, so receivers can
                            // fetch it by the id sent in the extra.
                            Audio136651_PlaylistManager.currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(newIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist; savePlaylist then changes the status
                            // from EXPANDED to SAVING and then SAVED, or to ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is currently shared; if there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    /**
     * Runs on the main thread while the worker may still be busy, so a cancel takes effect at once
     * instead of waiting in the queue. The cancel intent is still passed to super, which queues
     * it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
