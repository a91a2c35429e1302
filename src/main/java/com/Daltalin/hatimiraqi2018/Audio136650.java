/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of music controls, and drives a
 * bound AudioService that does the playing. The playlist either comes straight from resource
 * arrays or is loaded or expanded by the Audio136650_PlaylistManager service. That service replies
 * with broadcasts that PlaylistManagerReceiver turns into the shared playlist field, the list
 * adapter and the service's playlist. AudioServiceReceiver mirrors playback state into the play
 * and pause buttons, the seek bar, the title and a blinking time view, and it acts only while the
 * service plays this activity's playlist. Shuffle and repeat modes live in shared preferences and
 * are pushed both to the local playlist and to the service's playlist. onStart binds the service
 * and registers the receivers, onStop undoes both, and context-menu actions such as setting a
 * ringtone or showing track info run through permission prompts and managed dialogs.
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
 * Acts as the click listener for the control buttons and as both track callbacks of
 * PlaylistAdapter; setupTrackList passes this activity to the adapter for both roles.
 */
public class Audio136650 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    private static boolean staticFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Created in onCreate; its adapter is created once by setupTrackList and then only given new
     * playlists.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaylistState and setupTrackList to store and restore the first visible row
     * under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate fills it from AppColors, and the share actions use it
     * for fallback text when no track text can be built.
     */
    int sourceNameResId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    /**
     * True from onServiceConnected until a disconnect or onStop; playTrack uses it to choose
     * between binding and just refreshing the seek bar.
     */
    private boolean serviceBound;
    /**
     * Marks that a bind was requested, so onStart does not bind twice and onStop knows an unbind
     * is due even before the connection callback arrives.
     */
    private boolean serviceStarted;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * checks it for null because the bind is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the next setupTrackList or service connection starts track 0 and clears it;
     * onCreate sets it to false.
     */
    private boolean pendingTrackScroll;
    /**
     * Holds the pending ringtone request (1 ringtone, 2 notification, 3 alarm) across permission
     * dialogs and screens; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; both are set together and reset to -1
     * together once the request is granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop, so a running pass stops between items.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private PlaylistLoader audioCache;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queueing a second one.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls and indicators; applyThemeColors overwrites it from the theme
     * or from the toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their off state; applyThemeColors sets it,
     * starting from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Whether the track resources need expanding by the playlist manager; it decides the refresh
     * menu item, loading in onCreate and onRestart, and saving in onStop, and it survives
     * recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share menu item is pinned to the action bar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar = true;
    /**
     * Set when the activity hands over a configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The visibility the blink runnable applies on its next tick; each tick flips it, so the time
     * view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built with no Looper argument, so it posts to the thread that creates the activity;
     * track-info callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in brackets, then
     * the URI when the item asks for it, all wrapped in the listening_to string. Example: title
     * "Song", artist "A", no album, year "2000" gives "Song (A, 2000)". A null item passes an
     * empty title to the format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of artist, album or year is non-empty,
                // so a bare title stays unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    title = new StringBuilder().append(title).append(" (").toString();
                    // Artist leads when present; album and year then follow after ", ". Without an
                    // artist, album or year starts the bracket with no leading comma.
                    if (haveArtist) {
                        title = new StringBuilder().append(title).append(artist).toString();
                        if (haveAlbum) {
                            title = new StringBuilder().append(title).append(", ").append(album).toString();
                        }
                        if (haveYear) {
                            title = new StringBuilder().append(title).append(", ").append(year).toString();
                        }
                    } else if (haveAlbum) {
                        title = new StringBuilder().append(title).append(album).toString();
                        if (haveYear) {
                            title = new StringBuilder().append(title).append(", ").append(year).toString();
                        }
                    } else if (haveYear) {
                        title = new StringBuilder().append(title).append(year).toString();
                    }
                    title = new StringBuilder().append(title).append(")").toString();
                }
                // The URI is appended after a space when the text is non-empty, or stands alone
                // otherwise.
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title = new StringBuilder().append(title).append(" ").toString();
                    }
                    title = new StringBuilder().append(title).append(item.uri).toString();
                }
            } else {
                // With no title the URI is used alone, and with neither the text passed on is
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Runs the storage-permission part of setting a sound. The request is recorded first so the
     * dialog callbacks and onRequestPermissionsResult can find it. Without the permission it
     * either explains first or asks at once; with it, the menu code is mapped to a RingtoneManager
     * type and SetRingtoneService is started.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before, so the reason is shown and the system prompt
            // follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog gives the same listener to OK and Cancel,
                                // so only BUTTON_POSITIVE requests the permission and any other
                                // button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code (1 to 3) doubles as the request code,
                                        // which is how onRequestPermissionsResult knows which
                                        // sound type to set.
                                        ActivityCompat.requestPermissions(
                                                Audio136650.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or by touching outside also drops
                                // the pending request, so no later result acts on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the menu code itself; onRequestPermissionsResult maps it
                // back to the RingtoneManager type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType
                );
            }
        } else {
            // Menu codes differ from RingtoneManager constants (TYPE_ALARM is 4, not 3), so this
            // mapping is required; any other code starts nothing but still clears the pending
            // request.
            switch (ringtoneType) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Toggles the current time view on and off
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The tick does nothing until the time view has been looked up by setCurrentTimeText
            // or a state change.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so with blinkVisible false the first tick hides the view
                // and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age
     * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. onCreate passes 0 or one day (86400000 ms), and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.action.LOAD", null, this, Audio136650_PlaylistManager.class);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136650_playlist.json");
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Connection to the playback service; playTrack and onStart bind with it, and onStop unbinds
     * it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read through the binder's serviceRef rather than through a
            // method on the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Syncs the seek bar, title and buttons as soon as the service is reachable, before
            // the playlists are reconciled.
            updateSeekBar();
            // Paused playback of this playlist starts the time-view blink timer.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles playlists: an empty service gets the local playlist without autoplay; a
            // service holding the same playlist lends its own instance to the activity and the
            // adapter, so both sides share one state; a different playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested before the service was bound starts now, once.
                if (pendingTrackScroll) {
                    playTrack(0);
                    pendingTrackScroll = false;
                }
            }
            // Icons are redrawn from the stored modes, since the service may have brought a
            // playlist with other settings.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Colours the music controls. -1 means take the active colour from the toolbar theme; any
     * other value is used directly. The inactive colour comes from the same theme with the active
     * colour passed as fallback. Buttons, title and times get the active colour, and the shuffle
     * and repeat indicators get the inactive one until their update methods recolour them by mode.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar theme attribute is not set, so activeColor keeps
            // its current value.
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getColorValue(ThemeUtils.loadThemeValues(this, toolbarThemeResId));
            }
        } else {
            activeColor = themeColor;
        }
        // Starts equal to activeColor so it has a value when no toolbar theme is found.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getColorValue(ThemeUtils.loadThemeValues(this, toolbarThemeResId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks each precondition in turn and shows a toast for the first that fails: external
     * storage mounted, a playlist present, a valid index with an item, and a recorded (not live)
     * item. The item, the playlist folder and the RingtoneManager type go to SetRingtoneService as
     * extras.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager types, so only those may reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(Audio136650.this, SetRingtoneService.class);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles replies from the playlist manager service; it is registered in onStart and
     * unregistered in onStop, so replies that arrive while stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is handed the new
                // playlist only if it holds none or holds the one being replaced, so another
                // playlist that is playing is not disturbed.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        updateServicePlaylist = true;
                    }
                }
                // Modes are read from preferences first and then written over the loaded playlist,
                // so the user's stored choice wins over whatever the file held.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio136650_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Carries the service's current track and playback state over to the loaded
                    // playlist and hands it to the service.
                    restorePlaylistPosition(playlist);
                    setupTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist, now carrying the stored modes and restored position, is
                    // written back through the manager.
                    savePlaylistFile();
                    // updateServicePlaylist is only true when audioService was non-null, so the
                    // dereference here is guarded.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blink if the service is paused on this playlist, since the list
                    // was just rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is built again from the resource
                // arrays through the manager's expand action.
                expandPlaylist();
            } else if ("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that no save is requested here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        updateServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio136650_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    restorePlaylistPosition(playlist);
                    setupTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is hidden even when no playlist
                // came back.
                hideRefreshProgress();
            } else if ("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant for Enum.valueOf;
                // a missing extra skips the branch.
                String status = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        // Only an expansion error needs handling here, to stop the refresh
                        // spinner; other error states are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to the cache service; on connect it selects this activity's cache file, and on
     * disconnect the audioCache field is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio136650_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCache = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache entries in line with the playlist: entries marked keep
     * lose their downloaded flag unless keeping is on and the file exists, queued items may start
     * auto-download, and play markers follow the service. The activity field must be assigned
     * before execute, as doInBackground reads all its state through it. A TRUE result makes
     * onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio136650 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any cache entry is modified, so the list is only redrawn
            // when needed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePreferences.shouldKeep();
                boolean autoDownload = CachePreferences.shouldAutoDownload();
                // With a playback service the pass also syncs play markers; without one it only
                // applies the keep rule.
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentTrack is only read together with isCurrent, so when the service plays
                    // another playlist no item here is treated as the current one.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked before each item so cancel(true) from onStop ends the loop at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.keep) {
                                    // A downloaded entry is marked not downloaded unless keepFiles is
                                    // on and its file still exists on disk.
                                    boolean keepSongNow = keepFiles ? activity.hasCachedFile(fromUri) : false;
                                    if (!keepSongNow) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts only for queued, cacheable, recorded items,
                                // and it does not autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLive()) {
                                            activity.audioCacheService.startDownload(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !currentTrack) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its marker in any other state.
                            if (isCurrent && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean keepSongNow = keepFiles ? activity.hasCachedFile(uri) : false;
                                    if (!keepSongNow) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed because the raw AsyncTask type passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw if the task was cancelled, since the activity may be stopping.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service's position into a freshly loaded playlist and then hands it to the
     * service. Callers assign the field before calling, so this.playlist and the parameter are the
     * same object here. When the service holds a different playlist the method returns at once and
     * leaves the service alone.
     */
    private void restorePlaylistPosition(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service index is used only if it points at the service's current item;
                    // otherwise the current item is searched for in the new list, first as an item
                    // and then by URI. Example: service index 3 but a different current item leads
                    // to the search, and a miss leaves -1 so no index is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the list shows the service's play
                // state.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs once a second while the service plays: it moves the seek bar and time text to the
     * service position and reposts itself through the seek bar. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain stops on the first tick that finds the service not playing;
                        // updateSeekBar starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows the pause button only while the service plays this activity's playlist, and the play
     * button otherwise; playing another playlist counts as not playing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            // Looked up lazily and cached, because the buttons sit in the stub-inflated controls
            // layout.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up once and caches it; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Requests a rebuild of the playlist from the track resource arrays. A placeholder playlist
     * with the storage key, current modes and owner class goes into the manager's static slot, and
     * the EXPAND intent carries the array ids and asks for a save afterwards. The reply is
     * PLAYLIST_EXPANDED or ERROR, both of which hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio136650_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio136650.this);
        expander.storageKey = "Audio136650/playlist_597816_605300_136650";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager is handed the playlist through this static slot, the same one
        // savePlaylistFile fills and the receiver reads back with getPlaylist.
        Audio136650_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio136650_track_files);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio136650_track_titles);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio136650_track_descriptions);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio136650_track_types);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136650_playlist.json");
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write the JSON file;
     * the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.action.SAVE", null, this, Audio136650_PlaylistManager.class);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136650_playlist.json");
        Audio136650_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the track current, hands the playlist to the service without autoplay and sends the
     * play action with the index. Nothing plays if the adapter has no item at that index or the
     * service is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar rewrite the title for
            // the new track.
            titleView = null;
            // When not bound, a bind is requested and onServiceConnected calls updateSeekBar; when
            // bound, the seek bar is refreshed now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns the label used in the storage and live-stream toasts; it accepts only
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Puts the playlist into the list. The first call creates the adapter with this activity as
     * click and context listener; later calls swap the playlist into the same adapter. It then
     * restores the saved scroll row and may start a requested track.
     */
    private void setupTrackList() {
        if (recyclerView != null) {
            RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
            if (currentAdapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, Audio136650.this, Audio136650.this, playlist, R.layout.audio_list_row_audio136650));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity, and the row comes from
            // savePlaylistState; 0 is used when none was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingTrackScroll && playlist != null && audioService != null) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only if nothing would be interrupted: the service is stopped, or
                // it is paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
                pendingTrackScroll = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the preferences shared with the shuffle mode. A missing key gives
     * OFF, and any stored string must be a RepeatMode name for valueOf. The playlist, service and
     * OFF fallbacks apply only if no preferences object is obtained.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle counterpart of loadRepeatMode: the key is PLAYLIST_MODE and a missing key gives
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeText = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE only tints the current drawable with the active colour; every other mode resets the
     * shuffle drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the active colour, ALL_TRACKS shows the
     * plain repeat drawable in the active colour, and OFF or any other value shows it in the
     * inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode and optionally shows a toast. SEQUENTIAL only sets the mode; SHUFFLE
     * also reorders.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when its order differs from the local one,
                // so an instance shared with the activity is not shuffled a second time.
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = servicePlaylist.isSameOrder(playlist);
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so loadShuffleMode called right after reads the new value.
        SharedPreferences preferences = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        // The menu path passes null, so choosing from the menu is silent while the indicator
        // button shows a toast.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Repeat counterpart of setShuffleMode: the service, the local playlist, the icon and the
     * REPEAT_MODE preference are updated in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * True only when the service and the playlist exist and the service holds this same playlist;
     * most UI updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, the playback state and the current track in this
     * activity's private preferences. NO_POSITION, seen when the list is empty or no row is fully
     * visible, is stored as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; the first call creates the reused toast with empty text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio136650.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Mirrors broadcasts from the playback service into the controls. Every broadcast is ignored
     * unless the service plays this activity's playlist, so another playlist's progress never
     * reaches these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.STATE");
                    intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name for valueOf.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // The blink is stopped and the view forced visible so the time never
                            // stays hidden between ticks.
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A "no track" message stays; any other title is cleared when playback
                            // stops.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            // Preparing already counts as playing for the buttons, so the user can
                            // pause before sound starts.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar also restarts the once-a-second progress updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                // Paused is the only state that starts the blink; every other
                                // state stops it.
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redrawn for every state change, so row markers follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // The extra is in the same milliseconds as the seek bar's maximum, which
                    // updateSeekBar sets from getDuration.
                    if (seekBar != null) {
                        int positionMs = intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    }
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.NOW_PLAYING_TEXT");
                    // Empty text turns into no_track. Otherwise, while the service is stopped and
                    // the title shows something other than no_track, the new text is replaced by
                    // "" so stale text does not come back.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title; a missing message leaves it unchanged.
                    String errMsg = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again each time and enables it only while the service plays this
     * playlist. With a track loaded it sets the maximum to the duration, shows position and total
     * (-1 as "0:00"), writes the title if the title view was dropped, and starts the updater while
     * playing. It then installs the drag listener and syncs the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrack or onStop, which is when the title needs
                    // writing again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain; it stops by itself once playback is no
                        // longer playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from this class come through
                        // with fromUser false. The time text follows the drag even when the
                        // service plays another playlist, but the service seeks only for this one.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null on this path, because the outer check requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is recorded before the lookup so the text survives in saved state even without a
     * view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void setContentView() {
        // Loads the shared audio layout; the music controls inside it are inflated later by
        // onCreate from a stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; onPrepareDialog only fetches
     * live-stream metadata when this holds and otherwise shows the title alone.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the
     * service's path for it exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Used when the system write-settings permission is missing. The request is recorded, the
     * reason is shown, and OK opens the system screen for this package with request code 50;
     * onActivityResult then resumes. Cancel, back or an outside touch drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Daltalin.hatimiraqi2018"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener is set on OK and Cancel, so callers tell the buttons apart by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before Android M (API 23) the permission is granted at install time, so true is returned
     * without asking Settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Defaults to true, so a device that returns no TelephonyManager is treated as a phone; only
     * PHONE_TYPE_NONE gives false.
     */
    private boolean isPhone() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * The refresh item from the current options menu, or null when the menu has none or is not
     * created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it,
     * and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean refreshActionNeeded;

    /**
     * Replaces the refresh item with an indeterminate progress view; without a menu item yet, the
     * request is kept in progressPending instead.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a spinner requested before the menu existed is never shown
     * afterwards.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Builds the per-track context menu. Each entry's item id is the track index and its group id
     * is the action code that onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm,
     * 4 share, 6 info. An invalid index or missing playlist yields an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry is offered only on devices with a phone type, matching
                    // the check in startSetRingtoneService.
                    if (isPhone()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Decodes a context-menu choice: the item id carries the track index and the group id the
     * action. An id of -1 and unknown groups go to the superclass; every known group returns true,
     * even when its guards let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Two stages: write-settings first (a system screen), then storage through
                        // setRingtoneWithPermission; onActivityResult links them.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Text for sharing the chosen track, not the one that is playing.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // If no text could be built, the share falls back to the
                                // listening-to message with the app's name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppColors.getSourceName(this, sourceNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // that id reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only cacheable recorded items are downloaded. With the cache service
                            // bound the download starts directly with autoplay; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service.
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.Daltalin.hatimiraqi2018.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12: // cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Same as group 11 but without autoplay, so the track is only stored.
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.Daltalin.hatimiraqi2018.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause acts only on the current track of the playlist the service is
                        // playing; other tracks are ignored.
                        if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Stop has the same guard as pause.
                        if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // rewind to start
                    boolean rewound = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the current track the service seeks to 0 and the stored cache
                        // progress is zeroed; for any other track only the stored progress is
                        // zeroed, which needs the cache service.
                        if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                rewound = true;
                            }
                        }
                        // The list is redrawn only when something was rewound, so rows show the
                        // new progress.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleted directly through the bound cache service, or through a
                            // DELETE intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window colouring to the superclass; this activity only colours
        // its controls in onToolbarSwatchReady.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int customColorDark, int defaultColorDark) {
        if (customColorDark != -1) {
            toolbarColor = customColorDark;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultColorDark);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private int toolbarColor;

    /**
     * Called when a track-info fetch finishes. Clears the fetch state, then on the handler's
     * thread swaps the progress dialog (id 3) for the info dialog (id 2) after filling its fields
     * and resetting the scroll.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(audioItem, result);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Forgets the running fetch and the item it is for. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track-info dialog opens at the top of its fields. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The options menu is built again for the track-info state. */
    void refreshTrackInfo() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Fills the info fields. A null result, or the object TrackResult.empty() returns (compared by
     * reference), gives only the item title and no status text. Otherwise the now-playing text
     * goes under the title after a blank line, and the status text lists online or offline,
     * current and total listeners, peak, maximum and bitrate, each on its own line.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackResult result) {
        if (result == null || result == TrackResult.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (result.getNowPlaying().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + result.getNowPlaying();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                    (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.totalListeners)) + newline +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline +
                            getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Scroll offset of the info dialog's scroll view, saved while it shows and restored by a post
     * once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed dialog 2 and are saved and restored with the instance state;
     * an empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a parcelable, and on restore it makes onCreate
     * reload the playlist at once.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    CancellableTask trackInfoTask;
    /**
     * Compared by isNewBadHtml and saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; OK or cancel clears it, and it also makes onCreate ask for
     * a playlist of age 0.
     */
    boolean showingTrackInfo;

    /**
     * Creates the managed dialogs: id 2 is the info dialog around an inflated layout kept in
     * trackInfoView, and id 3 is an indeterminate progress dialog. Cancelling the progress dialog
     * cancels the fetch, forgets the item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later save does not reopen the
                        // dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only an active fetch is torn down; cancel(true) allows the running work
                        // to be interrupted.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills each section, showing heading, divider and text
     * only when its text is non-empty. For id 3 it picks the fetch: live streams use
     * StreamMetadataTask, asset items AssetInfoTask and other items RemoteInfoTask, each reporting
     * back to a callback that holds this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo, so a dialog prepared after dismissal keeps its
            // old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A stream whose URI equals lastBadHtml skips the network fetch and shows the
                    // title with an empty result.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio136650TrackLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio136650TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Asset path: the playlist folder plus "/" plus the URI, for example
                            // folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, a runnable posted to the handler
                            // shows the info for this item without asset details.
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Audio136650ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(new Audio136650TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No item to describe, so the failure runnable is posted to the handler.
                handler.post(new Audio136650TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Inflates the options menu, then either pins the share item with its icon or removes it. The
     * refresh item is kept only when refreshActionNeeded, and a deferred spinner is applied to it
     * here. The superclass overload receives the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. Shuffle choices return false even after acting, so the superclass
     * also sees them; repeat choices count as handled only when a playlist exists. The superclass
     * is consulted only for unhandled items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's current track: its title unless it is the
                // no_track string, plus its URI when the item shows URIs; without a track the
                // playlist's current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing was built, the listening_to string is filled with the source name
                // instead, so the shared text is never empty.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppColors.getSourceName(this, sourceNameResId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, because the expansion reply rebuilds the list
                // and setupTrackList scrolls to the saved row.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Shows the no_current_track message whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                shuffleModeItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatModeItem;
                int repeatModeId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                repeatModeItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; a grant starts the matching sound
     * type for the pending track. The pending request is cleared after every result, including
     * refusals and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Routes the control-bar buttons. Play hands the local playlist to the service and plays its
     * current index, or 0 without a playlist. Previous and next go to the service while it plays
     * this playlist, and otherwise only move the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
     * Return from the write-settings screen (request 50). If writing is now allowed and a request
     * is pending, it is retried, which moves on to the storage-permission check; otherwise it is
     * dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the screen: inflates the music controls from their stub, wires the buttons, prepares
     * the list, restores saved state, then either builds the playlist from resources or asks the
     * manager to load it. Volume keys, the ad banner, the display rotation and the control colours
     * come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio136650_activity_title);
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsViewStub.inflate();
            if (inflated == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set when a fetch for track info was interrupted by recreation, so the playlist is
        // reloaded at once.
        boolean trackInfoPending = false;
        if (sourceNameResId == -1) {
            sourceNameResId = AppColors.getSourceNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written back to the view at once, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingTrackScroll = false;
        // When the manager is idle: an expandable playlist is loaded from its saved file, and a
        // fixed one is built from the resource arrays and shown at once. When it is busy, its
        // reply reaches the receiver registered in onStart; only the flags are recomputed on a
        // fresh start, and the spinner shows if it is expanding.
        if (!Audio136650_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio136650_track_types, R.array.Audio136650_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Reload at once while track info is pending, otherwise accept a playlist up to one day old
                loadPlaylist(trackInfoPending || showingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio136650/playlist_597816_605300_136650";
                expander = expander.withResources(this, R.array.Audio136650_track_files, R.array.Audio136650_track_titles, R.array.Audio136650_track_descriptions, R.array.Audio136650_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio136650_track_types, R.array.Audio136650_track_files);
            }
            if (Audio136650_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reads the player type, binds the playback service once with the START action, registers the
     * three receivers if they are not registered yet, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio136650.this);
        // Both flags are checked so a bind already requested but not yet connected is not
        // repeated.
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent startIntent = new Intent("com.Daltalin.hatimiraqi2018.audio.action.START", null, Audio136650.this, AudioService.class);
                startIntent.putExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered here and unregistered in onStop, so broadcasts are only handled while
                // the activity is visible.
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects as well; with no service it only disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running track-info fetch and drops the item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration instance was handed over; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and refresh flags. The dialog's scroll offset is read and saved
     * only while the info dialog is shown; otherwise the key is absent and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
     * expansion, and a SAVED status a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio136650_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is busy, cancels the cache pass, unbinds the service,
     * unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio136650_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind only if bound or a bind was requested. Unbinding a connection that was never bound
        // throws IllegalArgumentException.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The dropped views are looked up again on next use, and a null title view makes
        // updateSeekBar rewrite the title.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Inflated by onCreateDialog for id 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog is first created.
     */
    private View trackInfoView;
}
