/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls, and a track title, seek bar and time labels. Playback runs in a
 * bound AudioService. The activity sends it commands as start-service intents and updates its
 * controls from the service's broadcasts, which it acts on only while the service holds this same
 * playlist. The playlist is either built straight from resource arrays or loaded, expanded and
 * saved by the Audio136652_PlaylistManager service, which passes it back through a static
 * current-playlist slot and reports by broadcast. Shuffle and repeat modes persist in shared
 * preferences. Long-pressing a track offers ringtone, share and track-info actions, each gated by
 * permission checks or dialogs.
 */
package com.Daltalin.hatimiraqi2018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control buttons and as the adapter's track-click
 * and context-menu callback, so every user action on this screen arrives in one of this class's
 * own methods.
 */
public class Audio136652 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {

    private static boolean sShowDefaultTitle = true;

    /**
     * Static, so all instances share one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy, so it can still
     * point at the service after onServiceDisconnected clears serviceBound. Most callers check it
     * for null and do nothing when it is missing.
     */
    private AudioService audioService;
    /**
     * Filled by cacheServiceConnection. Context-menu cache actions use it directly when present
     * and fall back to sending AudioCacheService intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Together with serviceBindRequested this keeps binding balanced: onStart binds only when both
     * are false, and onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * A -1 in these two fields means no request is pending. Otherwise they carry a context-menu
     * choice (type 1 ringtone, 2 notification, 3 alarm, plus the row index) across the confirm
     * dialog, the system write-settings screen and the permission result. Each of those paths
     * resets both fields to -1 when it finishes.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * The fields from here to trackInfoDescription hold the track-info dialog's text and scroll
     * position. onSaveInstanceState writes them out and onCreate reads them back, so the dialog
     * can be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running track-info fetch, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    CancellableTask  trackInfoTask;
    // volatile fields can be accessed by multiple threads
    volatile String lastBadHtml;
    /**
     * True while dialog 2 (track info) is meant to be on screen. onPrepareDialog fills the
     * dialog's views only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes through the playlist manager (load or expand) rather than
     * straight from resource arrays. It decides whether onRestart and onStop touch the manager.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is compared against the no_track string to tell a
     * real title from the placeholder, and it is saved with the instance state.
     */
    private String statusText;
    /**
     * When true, the next service connection or playlist view refresh starts track 0 and clears
     * the flag. onCreate always resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set to true when the framework asks for a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu. Without it, onCreateOptionsMenu removes the
     * item and forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * Read fresh from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This screen's playlist. It may be swapped for the service's own instance when both describe
     * the same list, so that index and state changes are seen by both sides.
     */
    private Playlist playlist;
    private PlaylistLoader cacheTask;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both tints start equal. applyThemeColors replaces them, from onCreate with -1 (theme colors)
     * and again when the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set when bindService has been called but no connection has arrived yet, so onStart does not
     * bind a second time and onStop still unbinds.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Which phase the next blink tick shows. Each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, on the thread that builds the activity. onTrackLoaded and the
     * track-info error paths post to it so their dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;	// no known initial orientation

    /**
     * Registered in onStart for five service actions and unregistered in onStop. Every broadcast
     * is ignored unless the service currently holds the same playlist as this screen, so playback
     * started from another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // isPlayingThisPlaylist is checked once per broadcast, before the action is inspected,
            // so the filter applies to all five actions alike.
            String action = intent.getAction();
            if ( isPlayingThisPlaylist() )
            {
                if ( "com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED".equals(action))
                {

                    // The state arrives as an enum name. valueOf throws if the extra is missing or
                    // not a PlaybackState name.
                    String stateName = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.STATE");
                    intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here before
                            // being reset to zero.
                            if ( Audio136652.this.seekBar == null )
                            {
                                Audio136652.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if ( Audio136652.this.seekBar != null )
                            {
                                Audio136652.this.seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // The blink timer may stop during its hidden phase, so after stop the
                            // time label is forced visible. This pattern repeats in the Playing
                            // and Preparing cases.
                            if ( blinkTimer != null )
                            {
                                if ( currentTimeView != null )
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Clear the track info...
                            if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            {
                                // A blank title replaces only a real title. When the label already
                                // shows the no_track text, that text stays.
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar resets the range and starts the one-second position
                            // poll again, which stops reposting while the service is not playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ( blinkTimer != null )
                            {
                                if ( currentTimeView != null )
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            // A paused player shows the play button, and the current time starts
                            // blinking to mark the pause.
                            updatePlayPauseButtons(false);
                            if ( blinkTimer != null )
                            {
                                blinkTimer.start();
                            }
                            break;

                        case Preparing:
                            // The title comes from the service as soon as a track starts
                            // preparing. The pause button shows as if playing, and the position
                            // resets to 0:00.
                            if ( audioService != null )
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if ( blinkTimer != null )
                            {
                                if ( currentTimeView != null )
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws all rows. recyclerView must already be set when
                    // this runs, and onCreate sets it before onStart registers this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED".equals(action) )
                {
                    if ( seekBar != null )
                    {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar sets from getDuration. The label text comes from
                        // TimeFormatter on the same value.
                        int position = intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ( "com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
                    // Default to "no track" when the text is empty...
                    String trackTitle = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.NOW_PLAYING_TEXT");
                    // Traced cases: null or empty text shows the no_track string. Non-empty text
                    // while the service is Stopped and a real title is showing becomes "", which
                    // blanks the label. In any other case the text is shown as is.
                    if ( trackTitle != null && trackTitle.length() != 0 )
                    {
                        if ( audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            // Don't overwrite a previous title...
                            if ( statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)) )
                            {
                                trackTitle = "";
                            }
                        }
                    }
                    else
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                }
                else if ( !"com.Daltalin.hatimiraqi2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Daltalin.hatimiraqi2018.broadcast.ERROR".equals(action) )
                {
                    // TRACK_CHANGED falls through every branch with no effect, and the condition
                    // amounts to a plain ERROR check. An error message replaces the title line,
                    // while a missing message changes nothing.
                    String msg = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.ERROR_MESSAGE");
                    if ( msg != null )
                    {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }
    /**
     * The activity binds with this connection in onStart and playTrackAt. On connect it reconciles
     * the activity's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Reconnecting while this playlist is paused restarts the blink, so the paused look
            // returns after rotation or after coming back to the screen.
            if ( isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                // If playing is paused, we start the blink timer...
                if ( blinkTimer != null )
                {
                    blinkTimer.start();
                }
            }
            // If the service has a non-empty playlist that is the same list, the activity adopts
            // the service's instance so both share one index and state. If the service has a
            // different non-empty list, it is left untouched. An empty or missing service list
            // receives ours, without autoplay.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSamePlaylist(servicePlaylist) )
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Send the playlist to the service without starting playback...
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 right after the first connection, then clears
                // the flag so a later reconnect does not start it again.
                if ( refreshPending )
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service, so they
            // match what the menus and buttons will read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Like the audio connection, this expects a ServiceBinder, and it stores the service
            // it yields.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache file, so cache state is kept per
            // playlist screen.
            cacheService.switchCache("Audio136652_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Drops the loader reference together with the binding.
            cacheTask = null;
        }
    };
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Registered in onStart for five playlist-manager actions. A loaded or expanded playlist is
     * taken from the manager's static slot, stamped with the stored shuffle and repeat modes,
     * shown, and handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ends up false when there is no service, or when the service holds a different
            // non-null playlist. With no service playlist, or the same one, it stays true and the
            // new list is pushed to the service again below.
            boolean matchService = true;

            String action = intent.getAction();
            if ( "com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                if ( audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) )
                {
                    matchService = false;
                }
                // The modes are read from preferences before the playlist is replaced, so the
                // user's saved choice overrides whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot instead of in the broadcast, so
                // this read must follow the PLAYLIST_LOADED broadcast.
                Playlist loadedPlaylist = Audio136652_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    // Copy the preferred shuffle and repeat modes...
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylistToService carries the service's current track index into the
                    // new list before the list view is rebuilt from it.
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the just-loaded list back through the manager, so the saved file also
                    // holds the modes applied above.
                    savePlaylist();
                    // audioService is not null here, because matchService is false whenever the
                    // service is missing.
                    if ( matchService )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the seek bar and buttons against the new list, since
                    // isPlayingThisPlaylist may now give a different answer.
                    updateSeekBar();

                    if ( audioService != null && isPlayingThisPlaylist() )
                    {
                        if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        {
                            // If playing is paused, we start the blink timer...
                            if ( blinkTimer != null )
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No saved copy could be used, so the list is rebuilt from the resource arrays and
                // the spinner is shown.
                expandPlaylist();
            }
            else if ( "com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Handled like PLAYLIST_LOADED, except there is no savePlaylist call, because
                // expandPlaylist already asks the manager to save after expanding. The spinner is
                // hidden even when no playlist came back.
                if ( audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) )
                {
                    matchService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio136652_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    // Copy the preferred shuffle and repeat modes...
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The same order as in the loaded branch: attach to the service first, then
                    // redraw and update the indicators.
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if ( matchService )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner that expandPlaylist started.
                hideProgressIndicator();
            }
            else if ( !"com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // PLAYLIST_SAVED falls through with no effect. For ERROR, only the ERROR_EXPANDING
                // status acts, by clearing the spinner.
                String statusMessage = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS");
                if ( statusMessage != null )
                {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( !"com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Reconciles each playlist item's cache record with the preferences and the player's live
     * state, on a background thread. It returns a Boolean telling whether any record changed, and
     * onPostExecute uses it to redraw the list.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Audio136652 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheChanged;
            // Without both a playlist and a bound cache service nothing is checked, and the result
            // is false.
            if ( activity.playlist != null && activity.cacheService != null )
            {
                // The keep and auto-download preferences are read once per run, so a preference
                // change takes effect on the next run.
                boolean keepFiles = CachePreferences.shouldKeep();
                boolean isAutoCache = CachePreferences.shouldAutoDownload();
                if ( activity.audioService != null )
                {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // item here counts as the current one.
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    // Cancellation is checked before each item, so a cancelled run stops partway
                    // and onPostExecute skips the redraw.
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String cacheUri = item.uri;
                            boolean matchItem = item.isSameAs(currentItem);
                            if ( activity.cacheService.isCached(cacheUri) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheUri);
                                // A kept record loses its downloaded mark unless keeping is
                                // enabled and the cached file still exists at getFilePath. For
                                // example, with keepFiles false every kept record is cleared.
                                if ( cacheItem.keep )
                                {
                                    // Stop keeping the item unless keeping files is enabled
                                    // and the cached file exists...
                                    if ( !(keepFiles &&
                                            activity.cacheService != null &&
                                            cacheUri != null &&
                                            cacheUri.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheUri))).exists()) )
                                    {
                                        activity.cacheService.setDownloaded(cacheUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                // The state is read from the record fetched above, so it does not
                                // reflect the setDownloaded call just made.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Auto-cache if enabled, the item is queued and it can be cached...
                                if ( isAutoCache && (cacheState == CacheItem.CacheState.QUEUED) )
                                {
                                    // Queued items are downloaded only when cacheable and not
                                    // live; startDownload is called with both flags false.
                                    if ( item.isCacheable() && !item.source.isLive() )
                                    {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ( (cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING) )
                                {
                                    // An item marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is reset to STOPPED.
                                    // For example, after the service switches tracks, the old
                                    // track's record is stopped here.
                                    if ( !match || !matchItem )
                                    {
                                        activity.cacheService.setState(cacheUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current item's record follows the player: STREAMING when playing
                            // a stream, PLAYING when playing otherwise, PAUSED when paused. Each
                            // of these writes counts as a change even if the state was already the
                            // same.
                            if ( match && matchItem )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setState(cacheUri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(cacheUri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setState(cacheUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the keep check runs; no play states are
                    // touched.
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String cacheUri = item.uri;
                            if ( activity.cacheService.isCached(cacheUri)
                                    && activity.cacheService.getItem(cacheUri).keep
                                    && !(keepFiles &&
                                            activity.cacheService != null &&
                                            cacheUri != null &&
                                            cacheUri.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheUri))).exists()) )
                            {
                                activity.cacheService.setDownloaded(cacheUri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                cacheChanged = false;
            }
            // The Boolean is handed to onPostExecute as the AsyncTask result.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean cacheChanged = (Boolean) result;
            // Redraws only when the run finished uncancelled and at least one record changed.
            if ( !isCancelled() && cacheChanged && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Each run of the blink callback alternates the current time label between visible and
     * invisible. Starting from blinkVisible false, the first tick hides it and the next shows it.
     * Callers that stop the timer set the label visible themselves.
     */
    private BlinkController blinkTimer = new BlinkController(
    new Runnable() {
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                // The label is shown or hidden according to the phase before the flip, so the next
                // tick does the opposite.
                if ( blinkVisible )
                {
                    // Show
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Hide
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    }
    );
    /**
     * Polls the service once per second while it plays. The runnable reposts itself only when
     * isPlaying is true, so pausing or stopping ends the chain after one more tick.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00 and
                    // the bar is passed -1, which ProgressBar clamps to its minimum.
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost goes through the seek bar's own queue, using the bar found at the
                    // time of this tick.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track and wraps it in the listening_to format string. With a
     * title, the non-empty artist, album and year follow in brackets, separated by commas, and the
     * uri is added when showsUri is true. Without a title, the uri alone is used.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String msg = "";
        if ( audioItem != null )
        {
            String title = audioItem.title;
            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
            // With only album "B" it gives "Song (B)".
            if ( title != null && title.length() > 0 )
            {
                msg += title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of artist, album and year is
                // non-empty, so a bare title gets no empty "()".
                if ( showArtist || showAlbum || showYear )
                {
                    msg += " (";
                    if ( showArtist )
                    {
                        // Track (Artist)
                        msg += artist;
                        if ( showAlbum )
                        {
                            // Track (Artist, album)
                            msg += ", " + album;
                        }
                        if ( showYear )
                        {
                            // Track (Artist, album, year)
                            msg += ", " + year;
                        }
                    }
                    else if ( showAlbum )
                    {
                        // Track (album)
                        msg += album;
                        if ( showYear )
                        {
                            // Track (album, year)
                            msg += ", " + year;
                        }
                    }
                    else if ( showYear )
                    {
                        // Track (year)
                        msg += year;
                    }
                    msg += ")";
                }

                // The showsUri check lives only in the titled branch; the untitled branch below
                // already uses the uri as the whole text.
                if ( audioItem.showsUri() )
                {
                    if ( msg.length() > 0 )
                    {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            }
            else
            {
                // With neither a title nor a uri, msg stays "", and the format string is given an
                // empty argument.
                String uri = audioItem.uri;
                if ( uri != null && uri.length() > 0 )
                {
                    msg = audioItem.uri;
                }
                else
                {
                    msg = "";
                }
            }
        }
        // A null item also reaches this line, with msg still "".
        return getString(R.string.listening_to, msg);
    }

    /**
     * Runs the storage-permission step for a ringtone, notification or alarm request. The request
     * type is reused as the permission request code, so onRequestPermissionsResult's cases 1 to 3
     * match the same kinds. If the permission is already granted, the sound is set at once.
     */
    private void handleStoragePermission(final int requestType, final int requestTrack)
    {
        // Stored first because the dialog and permission callbacks run later and need the track
        // index.
        pendingRequestType = requestType;
        pendingRequestTrack = requestTrack;
        // WRITE_EXTERNAL_STORAGE is checked on every request, so a permission revoked in settings
        // is asked for again.
        if ( ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system wants a rationale, a confirm dialog explains the request before the
            // system prompt appears.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // showConfirmDialog wires both buttons to this one listener, so the button
                        // code tells OK from Cancel. Any result other than OK clears the pending
                        // request.
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio136652.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly; the result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else
        {
            // permission has been granted, continue as usual
            switch (requestType)
            {
                // Types 1, 2 and 3 map to the ringtone, notification and alarm sound types. Any
                // other type does nothing.
                case 1:
                    startSetRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clears the pending request after an immediate set, since no callback will follow.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Shown when the app cannot change system settings. OK opens the system screen that grants
     * that right for this package. The stored type and track survive until onActivityResult gets
     * request code 50 and continues with the storage step.
     */
    private void handleWriteSettingsPermission(final int requestType, final int requestTrack)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = requestTrack;
        // Both dialog buttons arrive here, as in the storage step, so only the positive button
        // leaves the pending values in place.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package: uri points the settings screen at this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Daltalin.hatimiraqi2018"));
                        // Request code 50 is what onActivityResult looks for to resume the
                        // request.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog with back or by tapping outside also forgets the request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long timeThresholdInMillisecs)
    {
        // The action and the target class both name the manager explicitly, so only that service
        // receives the intent.
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.action.LOAD", null, this, Audio136652_PlaylistManager.class);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136652_playlist.json");
        // Callers pass 86,400,000 ms, which is 24 hours, or 0 when track info is being shown.
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", timeThresholdInMillisecs);
        startService(intent);
    }

    /**
     * Receives a track-info result, possibly on a background thread. It forgets the task, then
     * posts to the handler a step that closes the progress dialog, builds the title and status
     * text, and opens dialog 2.
     */
    void onTrackLoaded( final AudioItem item, final TrackResult status )
    {
        // The task is forgotten before the posted work runs, so a cancel from the progress dialog
        // in the meantime finds no task.
        clearTrackInfoTask();
        if ( handler != null )
        {
            // Dialog and field work happens in the posted runnable, on the handler's thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Closes and discards progress dialog 3, so the next info request builds a
                    // fresh one.
                    removeDialog(3);
                    // A null status, or TrackResult.empty(), shows only the item title with no
                    // status section.
                    if ( status != null && status != TrackResult.empty() )
                    {
                        // The status text is five lines: online or offline, current and total
                        // listeners, peak, maximum, and bitrate. A line separator follows each
                        // line except the last.
                        String lineSeparator = System.getProperty("line.separator");
                        if ( status.getNowPlaying().length() > 0 )
                        {
                            // Example: title "Radio" with now-playing "Song" becomes "Radio", a
                            // blank line, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getNowPlaying();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // Any non-zero online value counts as online.
                        String onlineStatusStr = status.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += onlineStatusStr + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, status.currentListeners, status.totalListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every track-info result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews();
                    // Must be set before showDialog(2), because onPrepareDialog fills the views
                    // only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running fetch and the item it is for.
     */
    void clearTrackInfoTask()
    {
        // Only the references are dropped; the task itself is not cancelled here. Cancelling is
        // left to onDestroy and the progress dialog's cancel listener.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track-info dialog opens at the top of its fields.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The options menu is built again for the track-info state.
     */
    void prepareTrackInfoDialog()
    {
        supportInvalidateOptionsMenu();
    }

    /**
     * Shuffle on only changes the tint to activeColor and keeps the drawable already there. Any
     * other mode also resets the drawable and uses inactiveColor. After applyThemeColors the two
     * colors may be equal.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( imageButton != null )
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // No setImageDrawable call here, so the icon stays whatever the layout or the last
                // reset set.
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to both our playlist and the service's. The service's playlist is
     * reshuffled only when isSameOrder() says it differs from ours, so a playlist the two share is not
     * shuffled a second time. The mode is then stored under PLAYLIST_MODE, which getShuffleMode
     * reads back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            // Only turning shuffle on reorders; switching to sequential just sets the mode field
            // here.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        // The service's list is handled apart from ours, because it may be a separate instance
        // holding its own order.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            boolean shufflePlaylist = false;
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                if ( playlist != null )
                {
                    shufflePlaylist = !servicePlaylist.isSameOrder(playlist);
                }
                else
                {
                    shufflePlaylist = true;
                }
                if ( shufflePlaylist )
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This preferences file is shared with setRepeatMode and the two get methods. commit
        // writes synchronously, so the getShuffleMode call right after sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so they toggle silently; the indicator button passes a message.
        if ( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }
    /**
     * OFF and any unknown mode use the plain repeat icon with the inactive tint. ONE_TRACK uses
     * the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imageView != null )
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only this mode swaps the icon, so the user can tell repeat-one from repeat-all.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    // This call replaces the filter set just above, so the tint that stays is
                    // activeColor.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Repeat mode goes to the service through its setter, to our playlist's field, to the
     * indicator and to preferences. Unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // With no service bound, the stored preference is what carries the mode to the service
        // later.
        if ( audioService != null )
        {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }
    /**
     * Shows an OK/Cancel alert whose two buttons both call okListener, which must switch on the
     * button code. Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(
    String title,
    DialogInterface.OnClickListener okListener,
    DialogInterface.OnCancelListener cancelListener )
    {
        // The dialog is created and shown at once and is not kept, so it is not restored when the
        // activity is recreated.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when the caller reports
     * playing and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Example: the service plays another screen's list, so isPlaying is true but this check
        // fails, and the play button stays visible here.
        boolean showPause = (isPlaying && isPlayingThisPlaylist()) ? true : false;
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if ( showPause )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether a stream's metadata should be fetched: any non-null uri other than
     * lastBadHtml counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String uri)
    {
        // With lastBadHtml null every non-null uri passes.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Hands the new playlist to the audio service, keeping the service's current track when possible.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list. A service holding no list simply receives
        // the new one.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if ( oldPlaylist != null )
            {
                Playlist.prepare();
                // This compares against the playlist field, which the receivers set to newPlaylist
                // just before calling. If the service's list matches it, no index is carried over.
                if ( !oldPlaylist.matches(playlist) )
                {
                    // A service holding a different playlist keeps it; the method returns without
                    // handing over the new list.
                    if ( !oldPlaylist.isSamePlaylist(newPlaylist) )
                    {
                        return;
                    }
                    // The old current index is kept only while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. Example: the old index 3 now points elsewhere, the
                    // service's item is found at 5, so the new list's current index becomes 5.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if ( oldIndex == -1 ||
                            !AudioItem.isSameTrack(
                                    oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem()) )
                    {
                        // Look for the service's current item in the new playlist...
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null )
                        {
                            // The uri search is the second try, for an item that is equal in uri
                            // but not found as the same item.
                            oldIndex = newPlaylist.indexOf(item);
                            if ( oldIndex == -1 )
                            {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if ( newPlaylist.isValidIndex(oldIndex) )
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state, so savePlaylistState and the row drawing
                // see the true state of the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every path that reaches this line hands over the list and resets startIndex, as the
            // other service hand-offs do.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist carrying the storage key, modes and owner class is placed in the manager's static
     * slot first, then the array ids are sent. The result comes back as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio136652_PlaylistManager.class);
        // The expander takes the stored shuffle and repeat modes, so the expanded list starts in
        // the user's saved modes.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio136652/playlist_597816_605300_136652";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The slot must be filled before startService, because the manager reads it when handling
        // EXPAND.
        Audio136652_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays give the files, titles, descriptions and types of each track; the
        // manager pairs them up.
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio136652_track_files);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio136652_track_titles);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio136652_track_descriptions);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio136652_track_types);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136652_playlist.json");
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showProgressIndicator();
    }
    /**
     * Updates the title label and remembers the text in statusText.
     */
    private void setTrackTitle(String title)
    {
        // Stored even when the label cannot be found, so saved state and the no_track comparisons
        // still see it.
        statusText = title;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the current playlist in the list. The adapter is created on first use, with the
     * activity as all three listeners, and later calls only swap its playlist. The saved scroll
     * position is then restored, and a pending refresh may start track 0.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView != null )
        {
            // The adapter is built once. A later call reuses it, so its listeners stay bound to
            // this activity.
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio136652));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex is written by savePlaylistState on pause and on refresh; with no saved
            // value the list starts at the top.
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if ( savedState != null )
            {
                int listIndex = savedState.getInt("listIndex", 0);
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The pending refresh starts track 0 when the service is stopped, or paused on another
            // list, and does nothing while it is playing. The flag is cleared in every case.
            if ( refreshPending && playlist != null && audioService != null )
            {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !match) )
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }
    /**
     * Reads the repeat mode from shared preferences, defaulting to OFF. Enum.valueOf never yields
     * null and throws on an unknown stored name, so the fallbacks to the playlist, the service and
     * then OFF run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", MODE_PRIVATE);
        if ( prefs != null )
        {
            // The default is the name of OFF, so an empty preferences file reads as OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same scheme as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", MODE_PRIVATE);
        if ( prefs != null )
        {
            // An unknown stored name makes valueOf throw instead of falling back.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Writes the list scroll position, and the playlist's state and current index, to the
     * activity's private preferences. It does nothing without a layout manager.
     */
    private void savePlaylistState()
    {
        if ( layoutManager != null )
        {
            // Only a fully visible row counts; when none is fully visible, NO_POSITION is stored
            // as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisiblePosition == RecyclerView.NO_POSITION )
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if ( savedState != null )
            {
                SharedPreferences.Editor editor = savedState.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if ( playlist != null )
                    {
                        // playlist.playbackState must not be null here, because name() is called
                        // on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Makes the given row the current track and asks the service to play it. recyclerView must be
     * set, since its adapter is read without a null check. Without a service, only the playlist
     * index moves.
     */
    private void playTrackAt(int index)
    {
        if ( playlist != null )
        {
            // The index is set even when the adapter has no item there and nothing is played.
            playlist.setCurrentIndex(index);
        }
        // The adapter, not the playlist, confirms the row exists, so a row index outside the
        // adapter plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedTrack = adapter != null ? adapter.getItem(index) : null;
        if ( clickedTrack != null )
        {
            if ( audioService != null )
            {
                // The full list is pushed to the service, without autoplay, before the play intent
                // names the index to start from.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar look it up and
                // reload the title from the service.
                trackTitleView = null;
                // If not bound yet, binding uses the same play intent, and onServiceConnected
                // refreshes the controls once it arrives.
                if ( !serviceBound )
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }
    /**
     * True only when a service exists, this screen has a playlist, and the service's list is the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Before Android M the permission does not exist, so writing settings is taken as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * Counts the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager also gives true. It hides and blocks the ringtone option on devices without a phone.
     */
    private boolean isCellularPhone()
    {
        boolean result = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( telMan != null )
        {
            int phoneType = telMan.getPhoneType();
            if ( phoneType == TelephonyManager.PHONE_TYPE_NONE )
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        return result;
    }
    /**
     * One Toast is reused, so quick taps on the indicators replace the text instead of queueing
     * toasts.
     */
    private void showToast(String message)
    {
        if ( message != null && message.length() > 0 )
        {
            // Empty or null messages never reach this point, because of the check above.
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and a phone for ringtones. Each failure shows its own long toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int index, int ringtoneMode)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including mounted read-only, counts as no storage.
        if ( Environment.MEDIA_MOUNTED.equals(externalStorageState) )
        {
            AudioItem selectedItem = null;
            if ( playlist == null )
            {
                // Playlist is empty...
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                // An invalid index leaves selectedItem null and leads to the could-not-get-item
                // toast.
                if ( playlist.isValidIndex(index) )
                {
                    selectedItem = playlist.getItem(index);
                }
                if ( selectedItem != null )
                {
                    // Live streams cannot be saved as a sound, so they are refused with the type's
                    // name in the message.
                    if ( selectedItem.source.isLive() )
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneMode)),
                                Toast.LENGTH_LONG)
                        .show();
                    }
                    else
                    {
                        // Only the ringtone type needs a phone; notification and alarm sounds pass
                        // on any device.
                        if ( !isCellularPhone() && (ringtoneMode == RingtoneManager.TYPE_RINGTONE) )
                        {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                            .show();
                        }
                        else
                        {
                            // The service runs in the background; its outcome comes back as
                            // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    // Unable to get selected track...
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // External storage isn't available...
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneMode)),
                    Toast.LENGTH_LONG)
            .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Only the three handled
     * constants are valid; anything else throws, and the callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // The exception carries the bad value, so a wrong caller is easy to trace.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Shows a spinner in place of the refresh menu item. If the menu is not built yet, the request
     * is kept in progressPending for onCreateOptionsMenu.
     */
    private void showProgressIndicator()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            // Action refresh menu item hasn't been created yet...
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a menu built later will not bring back a spinner that was
     * already cancelled.
     */
    private void hideProgressIndicator()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even without a menu item, which ends a deferred request too.
        progressPending = false;
    }
    /**
     * The label is looked up once and cached; this and setTotalTimeText keep their views until the
     * activity goes away.
     */
    private void setCurrentTimeText(String timeText)
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total time label.
     */
    private void setTotalTimeText(String timeText)
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Syncs the seek bar, the time labels and the play/pause buttons with the service. The bar is
     * enabled only while the service holds this playlist; otherwise it is disabled and the other
     * views are left unchanged.
     */
    private void updateSeekBar()
    {
        // Always looked up again, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            // audioService is checked separately, but isPlayingThisPlaylist already needs it
            // non-null.
            if ( audioService != null && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled(true);
                if ( audioService.hasTrack() )
                {
                    // Range and position share units with the POSITION_CHANGED broadcast and the
                    // poll, so progress values line up.
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only after the cached label was cleared, by onStop or
                    // playTrackAt, so a newer broadcast title is not overwritten.
                    if ( trackTitleView == null )
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        // Set the total time text, too...
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second poll only while playing. Each call while playing posts
                    // another chain.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call, so its checks always see the
                // current service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only touches from the user seek; setProgress calls from the poll and
                        // broadcasts report fromUser false and are ignored.
                        if ( fromUser )
                        {
                            if ( audioService != null )
                            {
                                if ( isPlayingThisPlaylist() )
                                {
                                    audioService.seekTo(progress);
                                }

                                // Even if another playlist is playing, show the chosen position...
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons follow the service's playing state, filtered again by
                // isPlayingThisPlaylist inside the helper.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // A disabled bar ignores touches, so no seek reaches a service holding another
                // list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current playlist through the manager. The list travels through the static slot,
     * which must be set before the service handles SAVE; the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.action.SAVE", null, this, Audio136652_PlaylistManager.class);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136652_playlist.json");
        // Stores this screen's list into the slot right before the SAVE intent is sent.
        Audio136652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker, with the "material" key, whether the parent screen can
        // be reached.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if ( position >= 0 )
        {
            playTrackAt(position);
        }
    }

    // Context menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position, which onContextItemSelected reads back as the
        // track index. The info entry appears only for a non-null item, and the ringtone entry
        // only on phones.
        if ( playlist != null )
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem selection = playlist.getItem(position);
                if (selection != null)
                {
                    menu.setHeaderTitle(selection.title);
                    // The title header and the info entry both need a real item; otherwise the
                    // generic title is used and there is no info entry.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Both checks must pass, matching startSetRingtone, which also refuses ringtones
                // without a phone.
                if ( ringtoneAllowed && isCellularPhone() )
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if ( notificationAllowed )
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if ( alarmAllowed )
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if ( shareAllowed )
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system's write-settings screen...
        if ( requestCode == 50 )
        {
            // Back from the write-settings screen. If the right was granted and a request is still
            // pending, the flow continues to the storage step, which may prompt again or set the
            // sound at once. Otherwise the request is dropped.
            if ( canWriteSettings() )
            {
                if ( pendingRequestType != -1 && pendingRequestTrack != -1 )
                {
                    // The stored type and track are passed along, so the same choice is finished.
                    handleStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        // Called for every request code, so codes the base class uses still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first, so the layout exists before any findViewById below.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio136652_activity_title);

        // The controls are inflated from the stub. If inflation yields nothing, the stub is hidden
        // instead.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if ( controlsStub != null )
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id it has in the layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflatedView = controlsStub.inflate();
            // Every control lookup below is null-safe, so a missing controls bar only leaves those
            // buttons unwired.
            if ( controlsInflatedView == null )
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in their fields, so updatePlayPauseButtons reuses
        // these views.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if ( nextButton != null )
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource is resolved once per instance and used as the share fallback text.
        if ( appNameResId == -1 )
        {
            appNameResId = AppColors.getSourceNameResId(this);
        }

        // True when a track-info fetch was in progress at save time; together with
        // showingTrackInfo it makes the load skip the 24-hour age limit.
        boolean viewingTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes, "LastBad7Html", letter for
            // letter.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( trackInfoItem != null )
            {
                viewingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is put back on the label before the playlist is loaded.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh creation never auto-starts track 0 on connect.
        refreshPending = false;
        // If the manager is not already loading, an expandable list is loaded from its saved file
        // and a plain one is built at once from the resource arrays. If a load is running, for
        // example across a rotation, no second one starts, and the broadcast delivers the result.
        if ( !Audio136652_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio136652_track_types,
                    R.array.Audio136652_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; with track info on screen, 0 is passed instead.
                long timeThresholdInMillisecs = 86400000L;
                if ( viewingTrackInfo || showingTrackInfo )
                {
                    timeThresholdInMillisecs = 0;
                }
                loadPlaylist(timeThresholdInMillisecs);
            }
            else
            {
                // Built and shown at once; no broadcast is involved, and no refresh action is
                // offered.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio136652/playlist_597816_605300_136652";
                expander = expander.withResources(
                        this,
                        R.array.Audio136652_track_files,
                        R.array.Audio136652_track_titles,
                        R.array.Audio136652_track_descriptions,
                        R.array.Audio136652_track_types
                );
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The saved flags are kept after a recreation; a fresh start recomputes them from the
            // resources.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio136652_track_types,
                        R.array.Audio136652_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is still running, the spinner is shown again; the EXPANDED broadcast
            // will hide it.
            if ( Audio136652_PlaylistManager.isExpanding(this) )
            {
                showProgressIndicator();
            }
        }

        // Volume keys on this screen change the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }
    /**
     * Handles the control buttons. Play hands the whole list to the service and starts at the
     * playlist's current index. Previous and next drive the service only while it holds this
     * playlist; otherwise they just move the local cursor and redraw. Shuffle toggles, and repeat
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if ( v != null )
        {
            int viewId = v.getId();
            if ( viewId == R.id.play )
            {
                if ( audioService != null )
                {
                    // Pressing play always gives the service this screen's list, even if it held
                    // another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    int trackIndex = 0;
                    if ( playlist != null )
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if ( viewId == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if ( viewId == R.id.prev )
            {
                // When the service holds another list, previous only moves this list's cursor and
                // does not start playback.
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( viewId == R.id.next )
            {
                // Same rule as previous: skip goes to the service only while it holds this
                // playlist.
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( viewId == R.id.indicator_shuffle )
            {
                // The current mode is read from preferences, so the toggle follows what was last
                // stored.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( viewId == R.id.indicator_repeat )
            {
                // Each tap advances one step in the cycle. For example, from ONE_TRACK it goes to
                // ALL_TRACKS and shows the repeating-all message.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
    /**
     * Routes a context-menu choice by group id, with the item id as the row index; an id of -1
     * goes to the base class. Groups 1 to 3 go through the settings and storage permission steps,
     * 4 shares, 6 opens track info, and 11 to 19 act on playback and the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        // Any id other than -1 counts as handled unless the default branch passes it on.
        if ( index != -1 )
        {
            handled = true;
            switch ( item.getGroupId() )
            {
                // For each sound type, the write-settings right comes first, then storage. Without
                // that right the settings screen is shown, and onActivityResult resumes the
                // storage step.
                case 1:
                    if ( ringtoneAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            handleStoragePermission(1, index);
                        }
                        else
                        {
                            handleWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if ( notificationAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            handleStoragePermission(2, index);
                        }
                        else
                        {
                            handleWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if ( alarmAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            handleStoragePermission(3, index);
                        }
                        else
                        {
                            handleWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // The share text comes from describeTrack for the chosen row.
                case 4:
                    if ( shareAllowed )
                    {
                        Intent shareIntent = null;
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if ( audioItem != null )
                            {
                                String shareMessage = describeTrack(audioItem);
                                // If the built text is empty, the app's source name is used
                                // instead.
                                if ( shareMessage.length() == 0 )
                                {
                                    shareMessage = getString(R.string.listening_to, AppColors.getSourceName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareMessage);
                            }
                            else
                            {
                                // Unable to get selected track...
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // Playlist is empty...
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( shareIntent != null )
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Info only opens progress dialog 3; onPrepareDialog starts the fetch from
                // trackInfoItem, so the field must be set first.
                case 6:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 both download a cacheable, non-live track; 11 passes true to
                // startDownload or the AUTOPLAY extra, and 12 passes false.
                case 11:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            if ( audioItem.isCacheable() && !audioItem.source.isLive() )
                            {
                                if ( cacheService != null )
                                {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                }
                                else
                                {
                                    // Without a bound cache service, the download is sent as an
                                    // intent to AudioCacheService instead.
                                    Intent cacheIntent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.Daltalin.hatimiraqi2018.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            if ( audioItem.isCacheable() && !audioItem.source.isLive() )
                            {
                                if ( cacheService != null )
                                {
                                    cacheService.startDownload(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.Daltalin.hatimiraqi2018.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; with no binding nothing happens.
                case 13:
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback at the row.
                case 14:
                    playTrackAt(index);
                    break;

                case 15:
                    playTrackAt(index);
                    break;

                // Pause, stop and restart act only when the row is the current track of the list
                // the service holds; any other row is ignored.
                case 16:
                {
                    if ( audioService != null &&
                            playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Stop, with the same current-track check as pause.
                case 17:
                {
                    if ( audioService != null &&
                            playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) )
                    {
                        // Stop the current playlist when it's the track that the user
                        // wants to stop...
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Restart seeks the current track to 0; any other row only gets its cached
                // progress reset, and only with the cache service bound. The list is redrawn only
                // after one of these changes.
                case 18:
                {
                    if ( audioService != null &&
                            playlist != null )
                    {
                        boolean redrawList = false;
                        // The current track is sought back to the start. Any other track only gets
                        // progress 0 in the cache, and only when the cache service is bound.
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
                        {
                            // Restart the current playlist when it's the track that the user
                            // wants to restart...
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // The cached progress of the current track is also reset, so its row
                            // matches the seek.
                            if ( cacheService != null )
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            redrawList = true;
                        }
                        else
                        {
                            if ( cacheService != null )
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                redrawList = true;
                            }
                        }
                        if ( redrawList )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes to the bound cache service, or to an AudioCacheService intent when
                // none is bound.
                case 19:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Groups not handled here go to the base class.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            // An item id of -1 carries no row, so the base class handles it.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info alert around an inflated view, kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. Id 3 is an
     * indeterminate progress dialog shown while the info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated with no parent, because the alert builder attaches it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // Clicking on a button automatically dismisses the alert dialog...
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            // Cancelling the progress dialog stops the fetch and forgets the item.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // When no task is set, the fetch has already finished and onTrackLoaded is
                        // closing the dialog, so nothing is done here.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes the next showDialog(3) build it afresh.
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is always shown as an action with its icon, or removed when showShareAction
     * is false. The refresh item is kept only when needRefreshAction is set, and a deferred
     * spinner is applied as soon as it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // setShowAsAction is called again inside the second check; the repeat has the same effect.
        if ( showShareAction )
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before the progressPending check, because
        // showProgressIndicator needs it.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressPending )
            {
                showProgressIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload completes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any running track-info fetch and drops the service reference, after the base class has
     * finished.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The fetch is cancelled with interrupt allowed, so its result does not reach a destroyed
        // activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar menu. The shuffle items leave handled false, so the base class also sees
     * them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String shareMessage = "";
                // The service's current title is preferred, unless it is the no_track text. The
                // uri is added when showsUri is true. For example, title "Song" with a shown uri
                // gives "Listening to" text for Song, then a space and the uri.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String trackName = audioService.getTrackTitle();
                    if ( trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.showsUri() )
                    {
                        if ( shareMessage.length() > 0 )
                        {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // Without a service track, this screen's current item is described instead.
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }
                // The app name is the last fallback, so the share sheet never gets an empty
                // message.
                if ( shareMessage.length() == 0 )
                {
                    shareMessage = getString(R.string.listening_to, AppColors.getSourceName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved first, so refreshPlaylistView can restore it after the
            // new list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            // Shuffle changes from the menu show no toast, since a null message is passed.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        // Anything not marked handled goes to the base class.
        if ( !handled )
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs after the base class, so the layout manager is still intact.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. In dialog 2 each
     * section's heading, divider and text are shown together when its text is non-empty and hidden
     * together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if ( id == 2 )
        {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( textView != null )
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view;
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream status and description sections all follow this
                // same pattern.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.GONE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.GONE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.GONE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.GONE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Post this to the view's queue so that it'll run after
                        // the description is set...
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out; an
                        // immediate scrollTo could be clamped by the old height.
                        if ( scrollView != null )
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( view != null )
                    {
                        view.setVisibility(View.GONE);
                    }
                    if ( line != null )
                    {
                        line.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if ( id == 3 )
        {
            // Reads the item set by the context menu or restored from state. Streams get a
            // metadata fetch, assets get a fetch with a file descriptor, and anything else gets a
            // remote fetch.
            final AudioItem item = trackInfoItem;
            if ( item != null )
            {
                // Streams get TrackResult from the stream uri. A uri equal to lastBadHtml
                // skips the request and shows the item with an empty status.
                if ( item.source.isLive() )
                {
                    // A stream whose uri equals lastBadHtml skips the network call and shows its
                    // info with an empty status.
                    if ( isNewHtml(item.uri) )
                    {
                        StreamMetadataTask statusTask = new StreamMetadataTask(new TrackLoadListener(this, item));
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        onTrackLoaded(item, TrackResult.empty());
                    }
                }
                else
                {
                    // Asset tracks are opened from the app's assets; the descriptor goes to the
                    // task.
                    if ( item.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoCallback(this, item));
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch ( IOException x )
                        {
                            // If the asset cannot be opened, the info is shown without the fetched
                            // details.
                            x.printStackTrace();
                            if ( handler != null )
                            {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Other tracks are fetched from their uri in the background.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if ( handler != null )
            {
                // With no item to describe, the failure runnable is posted on the handler.
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }
    /**
     * Checks the submenu entries for the stored shuffle and repeat modes, reading preferences each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the checkmarks on the shuffle and repeat modes...

        MenuItem item;
        int itemId;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if ( item != null )
        {
            submenu = item.getSubMenu();
            if ( submenu != null )
            {
                // Sequential checks "off"; any other mode checks "on".
                itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(itemId);
                if ( item != null )
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if ( item != null )
        {
            submenu = item.getSubMenu();
            if ( submenu != null )
            {
                // An unknown repeat mode checks "off", as OFF does.
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemId);
                if ( item != null )
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed in handleStoragePermission. A grant sets the sound
     * for the stored track, while a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // Codes other than 1 to 3 go to the base class.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every code, including those passed to the base class.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Back from the stopped state, an expandable playlist is refreshed: re-expanded if the last
     * status was EXPANDED, or reloaded within 24 hours if it was SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A playlist built straight from resources needs no manager, so only the expandable case
        // acts here.
        if ( playlistExpandable )
        {
            AdManager.resume();
            // The status is read from the manager's stored record.
            PlaylistStatus  status = Audio136652_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                // 86,400,000 ms is the same 24-hour limit used in onCreate.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Sets retainingInstance and returns the base class's object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info fields, the title and the playlist flags under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item being fetched is saved only while a fetch is pending, so onCreate can tell that
        // a fetch was in progress.
        if ( trackInfoItem != null )
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the view only while the dialog shows; otherwise the stored field
        // is left out.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ( view != null )
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once, registers the three receivers, and syncs the seek bar. The
     * null and flag checks keep a second onStart from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed; onServiceConnected finishes
        // the setup.
        if ( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Daltalin.hatimiraqi2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters it and sets the
        // field back to null.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service is connected, so it usually just disables the bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters all three receivers, and drops the
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipping the save while the manager is busy avoids writing over a save or expansion
        // already under way.
        if ( playlistExpandable && !Audio136652_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylist();
        }
        // The cache task is cancelled with interrupt allowed, and its reference is dropped.
        if ( cacheStatusTask != null )
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds when a bind was requested but not yet connected too, so a pending bind is not
        // left open.
        if ( serviceBound || serviceBindRequested )
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ( audioServiceReceiver != null )
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These two views are looked up again after the restart, as setTrackTitle and
        // updateSeekBar do.
        trackTitleView = null;
        seekBar = null;
        // Removes any spinner and clears progressPending.
        hideProgressIndicator();
    }

    /**
     * -1 means no title color; the controls background changes only for a real color, and the body
     * color then sets the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor)
    {
        // The color is kept in toolbarColor and applied to the controls bar background.
        if ( swatchTitleColor != -1 )
        {
            toolbarColor = swatchTitleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if ( layout != null )
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A -1 body color falls back to the theme's color inside applyThemeColors.
        applyThemeColors(swatchBodyColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the active and inactive tints and applies them to the controls. Play, pause, previous,
     * next, the title and both time labels use the active tint; the shuffle and repeat indicators
     * use the inactive one.
     */
    private void applyThemeColors(int color)
    {
        // With no color given, the active tint comes from the toolbar theme; without that theme,
        // the previous value stays.
        if ( color == -1 )
        {
            // If there is no color, try to get one from the theme...
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( style != 0 )
            {
                activeColor = ThemeUtils.getColorValue(ThemeUtils.loadThemeValues(this, style));
            }
        }
        else
        {
            activeColor = color;
        }
        // The inactive tint defaults to the active one and is then taken from the theme, with the
        // active color as the fallback.
        inactiveColor = activeColor;
        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( style != 0 )
        {
            // getColorValue is given activeColor as its fallback, so a theme without the value
            // keeps both tints equal.
            inactiveColor = ThemeUtils.getColorValue(ThemeUtils.loadThemeValues(this, style), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if ( playImage != null )
        {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if ( pauseImage != null )
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if ( trackTitle != null )
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if ( currentTime != null )
        {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if ( prevImage != null )
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if ( nextImage != null )
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here, and updateShuffleIndicator and
        // updateRepeatIndicator later apply the active tint when a mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if ( totalTime != null )
        {
            totalTime.setTextColor(activeColor);
        }
    }

}
