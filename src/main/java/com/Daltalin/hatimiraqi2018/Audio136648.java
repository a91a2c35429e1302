/*
 * Drives a playlist screen whose transport buttons, seek bar, context menus and options menu send
 * commands to a bound AudioService by starting it with action intents. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved through
 * Audio136648_PlaylistManager, which reports back by broadcast. onStart binds the player service
 * and registers three receivers, and onStop saves the playlist if needed, unbinds and unregisters
 * them. Most playback updates first check isPlayingThisPlaylist, so while the service plays some
 * other playlist this screen leaves its controls idle. Shuffle and repeat modes live in a named
 * preferences file and are read back on every query. Setting a track as a ringtone, notification
 * or alarm sound passes through the write-settings screen and the storage permission, with
 * pendingRequestCode and pendingRequestIndex carrying the choice between those steps.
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
 * Implements the click listener for its own transport buttons and the adapter's track click and
 * context-menu callbacks; updatePlaylistView hands this instance to PlaylistAdapter in all three
 * roles, so row taps and long presses come straight back to onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio136648 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Theme name handed to the shared parentChecker by isParentReachable.
     */
    private static final String PARENT_THEME = "material";
    /**
     * Holds the name of the playlist's playbackState enum constant, written by savePlaylistState.
     */
    private static final String STATE_PLAYER = "playerState";
    /**
     * Maximum playlist age passed to loadPlaylist: 86400 * 1000 = 86,400,000 milliseconds, or one
     * day. onCreate passes 0 instead when a track-info dialog was showing or pending, and
     * onRestart uses this value after a SAVED status.
     */
    private static final long CACHE_AGE = 86400 * 1000L;
    /**
     * STATE_LIST, STATE_PLAYER and STATE_TRACK are keys in the activity's getPreferences file,
     * written by savePlaylistState.
     */
    private static final String STATE_LIST = "listIndex";
    private static final String STATE_TRACK = "currentTrack";
    /**
     * This key and the ones after it through DESCRIPTION_KEY name entries of the saved-instance
     * Bundle: onSaveInstanceState writes each one and onCreate reads each back, so a key renamed
     * in one place must be renamed in the other.
     */
    private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_KEY = "StatusText";
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String IN_PROGRESS_KEY = "GettingTrackInfo";
    private static final String DIALOG_KEY = "ShowingTrackInfo";
    private static final String SCROLL_KEY = "TrackInfoScrollY";
    private static final String TITLE_KEY = "TrackInfoTitle";
    private static final String ALBUM_KEY = "TrackInfoAlbum";
    private static final String ARTIST_KEY = "TrackInfoArtist";
    private static final String YEAR_KEY = "TrackInfoYear";
    private static final String SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Named preferences file that holds the repeat and shuffle modes; it is separate from the
     * activity's own getPreferences file, which holds the list position and playback state.
     */
    private static final String PREFS_NAME = "com.Daltalin.hatimiraqi2018.AudioActivity";
    /**
     * The repeat and shuffle entries store enum constant names, and getRepeatMode and
     * getShuffleMode turn them back with valueOf, so only names of existing constants may be
     * written here.
     */
    private static final String REPEAT_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_KEY = "PLAYLIST_MODE";

    /**
     * Marks sourceNameResId as not yet resolved; onCreate replaces it with the app name's id.
     */
    private static final int UNRESOLVED_ID = -1;

    /**
     * Resource id of the name used in share text when there is no track to describe; onCreate
     * resolves it once, only while it still equals UNRESOLVED_ID.
     */
    int sourceNameResId = Audio136648.UNRESOLVED_ID;
    /**
     * Set only from onToolbarSwatchReady when a swatch color other than -1 arrives, and used there
     * as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 when no display is returned.
     */
    private int configChangedFromRotation = -1;
    /**
     * Last text passed to setTrackTitle. It survives recreation through STATUS_KEY, and the
     * Stopped and now-playing handlers compare it with the no_track string before clearing the
     * title.
     */
    private String statusText;
    private boolean configRetained; // true while a configuration change retains this instance
    private PlaylistLoader playlistLoader;
    /**
     * True when the resource arrays describe a playlist that goes through the playlist manager; it
     * decides whether onRestart reloads or re-expands and whether onStop saves the playlist to
     * file.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updatePlaylistView call starts track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; it is saved in the instance
     * state so the dialog's contents and scroll can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the rows of the track-info dialog; onPrepareDialog hides a row whose text is null
     * or empty, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView: captured in onSaveInstanceState while the dialog
     * shows, applied in onPrepareDialog when a description is present, and reset to 0 by
     * updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position, and both do nothing while it is null.
     */
    private View trackInfoDialogView;
    /**
     * Uri compared by isNewBadHtml: a live stream's metadata is fetched only when its uri differs
     * from this value. It is volatile, so every read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Feature switches for the context-menu entries and the share action; each is checked both
     * when the menu is built and when an item is chosen.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean shareTrackEnabled = true;
    /**
     * The playlist this screen shows. It is replaced by the service's copy when both are the same
     * playlist on connection, and by the manager's playlist on the LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, found in onCreateOptionsMenu and null when that item is removed;
     * showRefreshProgress falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The sound request in flight: one of the request codes 1 to 3 and the track index. -1 in
     * either field means no request, and every path that finishes or abandons a request resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the thread that constructs the activity, so Runnables posted to it from metadata
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;

    private boolean needRefreshAction;
    private boolean progressPending; // true if we were told to show the progress indicator,
                                     // but the action wasn't ready yet.
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Service instance from the last connection. onServiceDisconnected leaves it in place and only
     * onDestroy clears it, so null checks on it do not prove the service is bound.
     */
    private AudioService audioService;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheCheckTask;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Assigned only by cacheConnection; each use in this class checks it for null or falls back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Both colors start from the same fixed value and are replaced by applyColorTheme, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the theme color.
     */
    private int defaultToolbarColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Created lazily by showToast and reused, so rapid shuffle or repeat changes replace the shown
     * text instead of stacking new toasts.
     */
    private Toast toast = null;

    // Used to fetch metadata for the track-info dialog:
    CancellableTask metadataTask;
    AudioItem pendingTrackItem; // The item that we are trying to get the track metadata for.

    private static boolean initialFlag = true;
    /**
     * Visibility the blink step applies next to the current-time text; each step flips it.
     */
    private boolean blinkOn = false;

    /**
     * Static, so every instance of this activity shares one reachability checker.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
        new AndromoActivity.ParentReachabilityChecker();

    // Dialog ids.
    static final int Audio_TRACK_INFO_DIALOG = 2;
    /**
     * Ids for showDialog and removeDialog: onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills it, and preparing the in-progress id is what starts the metadata
     * fetch.
     */
    static final int Audio_TRACK_INFO_IN_PROGRESS = 3;

    // Request codes for permissions and the write-settings screen.
    static final int Audio_REQUEST_SET_RINGTONE = 1;
    /**
     * These codes serve both as runtime-permission request codes and as values of
     * pendingRequestCode; onRequestPermissionsResult and requestStoragePermission map each one to
     * a RingtoneManager sound type.
     */
    static final int Audio_REQUEST_SET_NOTIFICATION = 2;
    static final int Audio_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it lies
     * outside the 1 to 3 range used for the sound requests.
     */
    static final int Audio_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Builds a description of the specified track for sharing.
     * @param item an AudioItem object to be described.
     * @return description of the specified track.
     */
    private String describeTrack(final AudioItem item) {
        // A null item leaves this empty, so the result is the listening_to template filled with an
        // empty string.
        String trackString = "";
        if (item != null) {
            String distinctTitle = item.title;
            // Without a title the uri stands in, with no artist, album or year added; a null or
            // empty uri leaves the text empty.
            if (distinctTitle == null || distinctTitle.length() <= 0) {
                trackString = item.uri;
                if (trackString == null || trackString.length() <= 0) {
                    trackString = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Only present fields go in the parentheses, joined by ", ". For example title
                // "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; with none of
                // the three the title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    final StringBuilder trackBuilder = new StringBuilder(distinctTitle).append(" (");
                    if (haveArtist) {
                        trackBuilder.append(artist);
                        if (haveAlbum) {
                            trackBuilder.append(", ").append(album);
                        }
                        if (haveYear) {
                            trackBuilder.append(", ").append(year);
                        }
                    } else if (haveAlbum) {
                        trackBuilder.append(album);
                        if (haveYear) {
                            trackBuilder.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        trackBuilder.append(year);
                    }
                    distinctTitle = trackBuilder.append(")").toString();
                }
                // Items that show their uri get it appended after a single space, so the shared
                // text carries both the description and the address.
                if (item.showsUri()) {
                    if (distinctTitle.length() > 0) {
                        distinctTitle += " ";
                    }
                    trackString = distinctTitle + item.uri;
                } else {
                    trackString = distinctTitle;
                }
            }
        }
        return getString(R.string.listening_to, trackString);
    }

    // Toggles the visibility of the current-time text while paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time text between visible and invisible. The Preparing,
            // Stopped and Playing handlers stop the blink and force the text visible, so it never
            // stays hidden once playback moves on.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // ServiceConnection for the AudioService:
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection, takes the service instance, syncs the seek bar, and either hands our
        // playlist to a service that has none or adopts the service's copy of the same playlist,
        // in both cases without autoplay.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder rawBinder) {
            // The cast needs the binder to be a ServiceBinder, which holds for a service in this
            // process; serviceRef yields the service object, so later calls go straight to its
            // methods.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // If the service was paused on this playlist before we bound, the current-time blink
            // resumes so the paused state shows at once.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none. It receives ours, so later play and
                // skip intents refer to this list, but autoplay is off, so nothing starts.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service's copy of the same playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Only here, after the playlist has been reconciled, does a pending refresh start
                // track 0.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Both buttons read the modes from preferences, which outrank the playlist or service
            // values.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName classname) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When connected, points the cache service at this screen's own cache file; on disconnect it
     * clears the bound flag and playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio136648_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName classname) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each transport button either sends an action intent to the running service or, for prev and
     * next when the service plays another playlist, only moves the local selection. Every service
     * branch is skipped while audioService is null.
     */
    @Override
    public void onClick(final View clicked) {
        if (clicked != null) {
            int viewId = clicked.getId();
            // Play hands our playlist to the service before starting it, so the TRACK_INDEX extra
            // refers to this list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                                                     null, // URI
                                                     this,
                                                     audioService.getClass());
                    // The current index of our playlist is played, or index 0 when there is no
                    // playlist.
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX", index);
                    // The player-type extra is fixed at 0, the same value onStart puts into its
                    // bind intent.
                    intent.putExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                                                     null, // URI
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                                                     null, // URI
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Rewind goes to the service only while it plays this playlist; otherwise the
                // local current index moves back and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getRewindAction(),
                                                     null, // URI
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                } else {
                    // Without a playlist there is nothing to step through, so the user sees
                    // error_no_playlist instead.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getSkipAction(),
                                                     null, // URI
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, and each change shows a toast naming the
                // new state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The user has clicked on a table-row -- start playing it.
     * @param position an int containing the position of the table-row selected by the user.
     */
    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as -1, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The user long-clicked on a table-row; builds the context menu for that track.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        // Nothing is added for an invalid index, so the menu stays empty. The track-info entry
        // needs a non-null item; the other entries depend only on their feature switches.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(Audio_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is offered only when isCellularPhone reports a phone radio.
                if (isCellularPhone()) {
                    contextMenu.add(Audio_SET_RINGTONE_GROUP, position, 0,
                                    R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                contextMenu.add(Audio_SET_NOTIFICATION_GROUP, position, 0,
                                R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(Audio_SET_ALARM_GROUP, position, 0,
                                R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                contextMenu.add(Audio_SHARE_TRACK_GROUP, position, 0,
                                R.string.audio_context_menu_share);
            }
        }
    }

    // Group IDs of context-menu items: the group selects the operation, and the item ID
    // holds the index of the track in the playlist.
    static final int Audio_SET_RINGTONE_GROUP = 1;
    static final int Audio_SET_NOTIFICATION_GROUP = 2;
    static final int Audio_SET_ALARM_GROUP = 3;
    static final int Audio_SHARE_TRACK_GROUP = 4;
    static final int Audio_TRACK_INFO_GROUP = 6;

    /**
     * onCreateTrackContextMenu adds only the groups 1 to 4 and 6; the groups 11 to 19 are still
     * dispatched by onContextItemSelected when an item in one of them is selected.
     */
    static final int Audio_START_TRACK_GROUP = 11;
    static final int Audio_PLAY_TRACK_GROUP = 12;
    static final int Audio_CANCEL_DOWNLOAD_GROUP = 13;
    static final int Audio_SELECT_TRACK_GROUP = 14;
    static final int Audio_START_AS_LOCAL_TRACK_GROUP = 15;
    static final int Audio_PAUSE_TRACK_GROUP = 16;
    static final int Audio_STOP_TRACK_GROUP = 17;
    static final int Audio_RESTART_TRACK_GROUP = 18;
    static final int Audio_REMOVE_CACHE_TRACK_GROUP = 19;

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        // Item ids are track positions, so -1 means no track and the event goes to the superclass.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // When system settings are writable the request moves straight to the storage
                // permission; otherwise the write-settings prompt comes first and onActivityResult
                // continues it. Both paths record the code and index in the pending fields.
                case Audio_SET_RINGTONE_GROUP:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(Audio_REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(Audio_REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                case Audio_SET_NOTIFICATION_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(Audio_REQUEST_SET_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(Audio_REQUEST_SET_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case Audio_SET_ALARM_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(Audio_REQUEST_SET_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(Audio_REQUEST_SET_ALARM, itemId);
                        }
                    }
                    break;
                // The share text is the track description, or the listening_to template filled
                // with the source name when describeTrack returns an empty string.
                case Audio_SHARE_TRACK_GROUP:
                    if (shareTrackEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            final AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                final String description = describeTrack(selected);
                                final String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, AppColors.getSourceName(this, sourceNameResId))
                                    : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case Audio_TRACK_INFO_GROUP:
                    // Storing the item and showing the in-progress dialog is enough:
                    // onPrepareDialog for that id starts the actual metadata fetch.
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.source.isLive();
                            pendingTrackItem = selected;
                            showDialog(Audio_TRACK_INFO_IN_PROGRESS);
                        }
                    }
                    break;
                // Downloads only cacheable, non-live items. With the cache service bound it is
                // called directly, and the break leaves the switch before the intent fallback;
                // otherwise AudioCacheService is started with a DOWNLOAD intent whose autoplay
                // flag is true.
                case Audio_START_TRACK_GROUP:
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true);
                                break;
                            }
                            final Intent intent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                // Same as the previous group, but the direct call and the intent both pass false
                // for autoplay.
                case Audio_PLAY_TRACK_GROUP:
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback for this
                // group.
                case Audio_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Both groups simply play the track at the item's position.
                case Audio_SELECT_TRACK_GROUP:
                    playTrack(itemId);
                    break;
                case Audio_START_AS_LOCAL_TRACK_GROUP:
                    playTrack(itemId);
                    break;
                case Audio_PAUSE_TRACK_GROUP:
                    // Pause and stop are sent only when the service holds this playlist and the
                    // item is its current track, so a menu on another row does nothing.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case Audio_STOP_TRACK_GROUP:
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart on the current track seeks the service to 0 and resets the saved
                // progress. For any other track only the cache service's progress is reset, and
                // the rows are redrawn only if one of these changes happened.
                case Audio_RESTART_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent to AudioCacheService.
                case Audio_REMOVE_CACHE_TRACK_GROUP:
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups return the superclass result at once, skipping handled = true
                // below.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Called by the system the first time the user navigates to the activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio136648_activity_title);

        // The stub is swapped for the music_controls layout. An inflated id of NO_ID lets the
        // inflated root keep the id from its own layout, which onToolbarSwatchReady later looks
        // up.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons are only wired to onClick.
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

        ImageButton tmpButton = (ImageButton) findViewById(R.id.prev);
        if (tmpButton != null) {
            tmpButton.setOnClickListener(this);
        }
        tmpButton = (ImageButton) findViewById(R.id.next);
        if (tmpButton != null) {
            tmpButton.setOnClickListener(this);
        }
        tmpButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tmpButton != null) {
            tmpButton.setOnClickListener(this);
        }
        tmpButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (tmpButton != null) {
            tmpButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check, so the content layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only on first creation; later code reads this id for share texts.
        if (sourceNameResId == Audio136648.UNRESOLVED_ID) {
            sourceNameResId = AppColors.getSourceNameResId(this);
        }

        // true if the track-info dialog was showing or being prepared before recreation.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The dialog flag, bad uri, pending item and dialog texts are restored first, because
            // the playlist load below chooses its cache age from them.
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean(Audio136648.DIALOG_KEY);
            lastBadHtml = savedInstanceState.getString(Audio136648.LAST_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(Audio136648.IN_PROGRESS_KEY);
            // A saved pending item means a fetch was under way, which also counts as a pending
            // dialog even if none was showing.
            trackInfoPending = pendingTrackItem != null ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString(Audio136648.TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(Audio136648.ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(Audio136648.ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(Audio136648.YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(Audio136648.SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(Audio136648.DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(Audio136648.SCROLL_KEY, 0);

            // A saved status text is shown again at once, before any service state arrives.
            statusText = savedInstanceState.getString(Audio136648.STATUS_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(Audio136648.PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(Audio136648.REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(Audio136648.EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Cleared regardless of saved state, so no saved value can trigger an automatic play of
        // track 0.
        pendingRefresh = false;

        // When the playlist manager is idle, the resource arrays decide the path: expandable
        // playlists are loaded through the manager, others are built here synchronously and shown
        // at once.
        if (!Audio136648_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio136648_track_types,
                                                       R.array.Audio136648_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved playlist up to one day old, but passes 0 instead when a
                // track-info dialog was showing or pending before recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? CACHE_AGE : 0L);
            } else {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same storage key is used by expandPlaylist, so both paths build the same
                // playlist identity.
                expander.storageKey = "Audio136648/playlist_597816_605300_136648";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                                                                                    R.array.Audio136648_track_files,
                                                                                    R.array.Audio136648_track_titles,
                                                                                    R.array.Audio136648_track_descriptions,
                                                                                    R.array.Audio136648_track_types);
                // The stored shuffle and repeat modes are applied before build, so the new
                // playlist starts in the user's modes.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
            }
        } else {
            // When the manager is already busy, the flags come from the bundle after recreation
            // and are computed from the resources only on a fresh start; a running expansion shows
            // the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Audio136648_track_types,
                                                                               R.array.Audio136648_track_files);
            }
            if (Audio136648_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Make the volume control use the music-stream channel:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner ad goes into the layout's contentAdLayout container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            // The current display rotation is kept in configChangedFromRotation.
            configChangedFromRotation = display.getRotation();
        }
        // -1 makes applyColorTheme use the theme's toolbar color until onToolbarSwatchReady
        // reports a real one.
        applyColorTheme(-1);
    }

    /**
     * Prepare the dialog to be shown.
     * @param id is an int containing the dialog id.
     * @param dialog is the Dialog that is about to be shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the dialog only while showingTrackInfo is set. Each optional field shows its
            // heading, divider and text together when non-empty and hides all three with GONE
            // otherwise, so empty fields leave no gap.
            case Audio_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoDialogView != null) {
                    TextView text = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoDialogView.findViewById(R.id.artist_heading);
                    View line = trackInfoDialogView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoDialogView.findViewById(R.id.album_heading);
                    line = trackInfoDialogView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoDialogView.findViewById(R.id.year_heading);
                    line = trackInfoDialogView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoDialogView.findViewById(R.id.description_heading);
                    line = trackInfoDialogView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                trackInfoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // text; an immediate scrollTo could land before the content height
                                // is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch that matches the item's source:
            // stream metadata for live sources, asset or remote tag readers for the rest.
            case Audio_TRACK_INFO_IN_PROGRESS:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream's page is fetched only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens straight away with an empty result.
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            final StreamMetadataTask streamTask = new StreamMetadataTask(new Audio136648TrackLoadListener(this, item));
                            metadataTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // The callback copies album, artist and year into the item, using "" for
                        // any that are missing, and then hands over to
                        // Audio136648TrackInfoCallback, which also receives null results.
                        final TrackInfoListener callback =
                            new TrackInfoListener() {
                                @Override
                                public final void onTrackInfo(final TrackInfo result) {
                                    if (result != null) {
                                        if (result.album != null && result.album.length() > 0) {
                                            item.album = result.album;
                                        } else {
                                            item.album = "";
                                        }
                                        if (result.artist != null && result.artist.length() > 0) {
                                            item.artist = result.artist;
                                        } else {
                                            item.artist = "";
                                        }
                                        if (result.year != null && result.year.length() > 0) {
                                            item.year = result.year;
                                        } else {
                                            item.year = "";
                                        }
                                    }
                                    new Audio136648TrackInfoCallback(Audio136648.this, item).onTrackInfo(result);
                                }
                            };
                        if (item.isAsset()) {
                            final AssetInfoTask fetchTask = new AssetInfoTask(callback);
                            metadataTask = fetchTask;
                            try {
                                final String uri = item.uri;
                                final String folder = playlist.folder;
                                // Assets are opened relative to the playlist's folder when it is
                                // non-empty. For example, folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3", and an empty folder leaves "a.mp3".
                                final String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri
                                    : uri;
                                fetchTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (final IOException ioe) {
                                // If the asset cannot be opened, the dialog is still shown from
                                // the item's own data through a posted Runnable.
                                ioe.printStackTrace();
                                if (handler != null) {
                                    handler.post(new Audio136648ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask fetchTask = new RemoteInfoTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] {item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item there is nothing to fetch, so a failure Runnable is
                    // posted instead.
                    handler.post(new Audio136648TrackInfoFailedRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handle the user selecting an item from the ActionBar.
     * @param item a MenuItem object representing the selected item.
     * @return true if the event was handled, and false if is should be passed along to another handler.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each case sets handled when it consumes the item; anything left unhandled also goes to
        // super.onOptionsItemSelected.
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                                                     null, // URI
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The list position and playback state are saved before expanding, so
            // updatePlaylistView can scroll back to the same row when the expanded playlist
            // arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items act and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's current title is preferred unless it is empty or the no_track
                // text, then its uri is appended when the item shows it. Without a service track,
                // the playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem qItem = audioService.getCurrentItem();
                    if (qItem != null && qItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += qItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
                // With nothing to describe, the app's name fills the listening_to template.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getSourceName(this,
                                                                                              sourceNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the user clicks the "back" button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs: the track-info dialog around an inflated view kept in
     * trackInfoDialogView, and an indeterminate progress dialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case Audio_TRACK_INFO_DIALOG:
                trackInfoDialogView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                        // restored after recreation.
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case Audio_TRACK_INFO_IN_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and discards the
                        // managed dialog, but only while a task is recorded; with no task the
                        // dialog simply closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(Audio_TRACK_INFO_IN_PROGRESS);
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
     * Add the items to the ActionBar.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu items that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Only the checked state is set here; the matching sub-menu item is chosen from the modes
        // stored in preferences.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                              ? R.id.shuffle_mode_off
                                                              : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and playlist state before going into the background.
     */
    @Override
    protected void onPause() {
        // Saving here records the list position and playback state each time the activity goes
        // into the background.
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Re-expands or reloads the playlist when returning to this activity, depending on
     * the status reported by the playlist manager.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: an EXPANDED status triggers another expansion
        // and SAVED a load of a file up to one day old; other statuses change nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio136648_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes every BUNDLE key that onCreate reads; the pending item is stored only when set, so
     * onCreate reads null for it otherwise.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(Audio136648.IN_PROGRESS_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(Audio136648.LAST_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(Audio136648.DIALOG_KEY, showingTrackInfo);
        // The scroll position is captured only while the dialog is showing and its view exists;
        // otherwise the previous trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoDialogView != null) {
            View sv = trackInfoDialogView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(Audio136648.SCROLL_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(Audio136648.TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(Audio136648.ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(Audio136648.ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(Audio136648.YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(Audio136648.SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(Audio136648.DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(Audio136648.PROGRESS_KEY, progressPending);
        savedInstanceState.putBoolean(Audio136648.REFRESH_KEY, needRefreshAction);
        savedInstanceState.putBoolean(Audio136648.EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(Audio136648.STATUS_KEY, statusText);
    }

    /**
     * @return true if the device is a cellular phone, or if the phone type can't be determined.
     */
    private boolean isCellularPhone() {
        // Defaults to true, so the ringtone option stays available when the telephony service
        // cannot be obtained.
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Get the currently-selected repeat-mode by looking first at preferences, then at the
     * current Playlist object, and then at the AudioService.
     * @return the current repeat-mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            // The stored name is turned back into an enum with valueOf, with OFF as the default
            // when no mode has been stored yet; valueOf throws IllegalArgumentException for a name
            // that is no constant.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_KEY,
                                                                        Playlist.RepeatMode.OFF.name()));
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
     * Get the currently-selected shuffle-mode by looking first at preferences, then at the
     * current Playlist object, and then at the AudioService.
     * @return the current shuffle-mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            // Read the same way as the repeat mode, with SEQUENTIAL as the default when nothing is
            // stored.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_KEY,
                                                       Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies the specified shuffle mode to our playlist and the service's playlist,
     * updates the indicator and stores the mode in preferences.
     * @param shuffleMode is one of the ShuffleMode enums.
     * @param message is a String message to display in a Toast, or null for no Toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Updates the local playlist, then the service's playlist, then the button and
        // preferences, in that order, so the stored mode matches what both lists use.
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local list every time, even when it was already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or isSameOrder
                // reports a different order from the local one.
                boolean shuffle = false;
                if (playlist == null) {
                    shuffle = true;
                } else if (!servicePlaylist.isSameOrder(playlist)) {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_KEY, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode already reads the new value when
                // it is next called.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the image and color of the shuffle button in the transport controls.
     * @param shuffleMode is a ShuffleMode enum, specifying a shuffle mode.
     */
    private void updateShuffleButton(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and tints it with defaultToolbarColor; SEQUENTIAL
            // and any other value reset the shuffle icon and tint it with iconColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the specified repeat mode to the service and our playlist.
     * @param repeatMode is a Playlist.RepeatMode enum constant.
     * @param message is a String message to display, or null for no message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The service is updated first, then the local playlist, the button and preferences;
        // either object may be null and is then skipped.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the image and color of the repeat-mode button in the transport controls.
     * @param repeatMode is a Playlist.RepeatMode enum constant.
     */
    private void updateRepeatButton(final Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // Each mode picks an icon and tint: OFF the plain repeat icon in iconColor, ONE_TRACK
            // the repeat-one icon and ALL_TRACKS the plain icon, both in defaultToolbarColor.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * @return array of strings containing fully-qualified classnames of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] retVal = getResources().getStringArray(R.array.activity_000_classes);
        return retVal;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true if we can reach the parent activity, or false if we cannot.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and PARENT_THEME.
        return parentChecker.isReachable(this, PARENT_THEME);
    }

    /**
     * Sets the sound once external storage permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Only the first grant result is checked. The track comes from pendingRequestIndex because
        // the callback carries only the request code.
        switch (requestCode) {
            case Audio_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Audio_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Audio_REQUEST_SET_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared after every result, granted or not, including codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that holds the music-controls stub and the list used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to the AudioService and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when no binding is in place or pending; BIND_AUTO_CREATE creates the service
        // if it is not running, and its START action and player-type extra travel with the bind
        // intent.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent("com.Daltalin.hatimiraqi2018.audio.action.START",
                                             null, // URI
                                             this,
                                             AudioService.class);
            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each onStart registers a fresh one.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection arrives, so on a first start it only disables the seek bar;
        // onServiceConnected calls it again once the service is set.
        updateSeekBar();
    }

    /**
     * Saves the playlist if needed, unbinds from the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable playlists and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Audio136648_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinds when a binding is either established or pending and resets both flags so the
        // next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped, so the next use looks them up again; the
        // refresh spinner is removed.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Called by AndromoActivity when the toolbar colors are known; applies them to the
     * music controls.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int themeColor) {
        // -1 means no swatch: the music controls keep their background, but the theme color is
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(themeColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return activity type, as a one-word string constant.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returning from the write-settings screen checks canWriteSettings again rather than the
     * resultCode. When allowed, a recorded request continues with the storage permission; when
     * not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == Audio_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Puts up the progress indicator on the refresh menu item, if the menu item
     * has been created; if not, it sets the 'progressPending' boolean.
     */
    private void showRefreshProgress() {
        // With the menu item present the spinner replaces its action view and the pending flag is
        // cleared; otherwise the flag makes onCreateOptionsMenu show it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Takes off the progress indicator, if it is showing.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Syncs the SeekBar, time labels and play/pause buttons with the service.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service is playing this playlist, so dragging it
            // cannot seek another playlist.
            if (!(audioService != null && isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration and its progress the service's
                    // position, in the same units TimeFormatter formats; a position of -1 shows as
                    // 0 and "0:00".
                    seekBar.setMax(audioService.getDuration());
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
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, seekUpdater runs after 1000 ms and reposts itself each second
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the service's; the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress,
                                                  final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows the "Pause" button while this playlist is playing, and the "Play" button otherwise.
     * @param playing true if we are currently playing, and false if we are not
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing;
        // showPause true shows Pause and hides Play. Playback of another playlist still shows Play.
        if (showPause && (isPlayingThisPlaylist()) == false) {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return true if the AudioService is using the same playlist as this activity.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the local playlist is null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Fills in the track-info fields from the item and stream metadata, and shows the
     * track-info dialog.
     * @param item    is the item that we were trying to fetch metadata for.
     * @param result  is the stream metadata about the track.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The fetch state is cleared immediately, while the dialog work runs as a Runnable posted
        // to the handler's thread.
        resetTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio136648.Audio_TRACK_INFO_IN_PROGRESS);
                    // The empty result is recognised by identity with TrackResult.empty(), and
                    // then only the item title is shown with an empty status text.
                    if (result != null && result != TrackResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // For example, item title "Radio", now-playing text "Live set" and a line
                        // separator of "\n" give "Radio\n\nLive set": the title, a blank line,
                        // then what is playing now.
                        if (result.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status text is built as online or offline, then current and total
                        // listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast =
                            (result.online != 0
                             ? getString(R.string.metadata_status_online)
                             : getString(R.string.metadata_status_offline)) + eol
                            + getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.totalListeners) + eol
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // rows; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(Audio_TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Forgets the running fetch and the item it is for. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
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
     * @return true if the given uri differs from the last one whose metadata page was bad.
     */
    private boolean isNewBadHtml(final String uri) {
        // For example, with lastBadHtml null any non-null uri returns true; a null uri always
        // returns false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands the new playlist to the AudioService, keeping the current track selected when
     * the service already plays an equivalent playlist.
     * @param newPlaylist the playlist that was just loaded or expanded.
     */
    private void applyPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Unless the service's playlist matches ours, the current track has to be
                // carried over to the new object before the service receives it.
                if (!servicePlaylist.matches(playlist)) {
                    // When the service holds neither our current playlist nor an equivalent of the
                    // new one, it keeps its own playlist and nothing is changed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first with
                    // indexOf and then by uri; for example an item at 3 in the old list but at 5
                    // in the new one gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The found index is applied only if isValidIndex accepts it, so a -1 from
                    // both lookups leaves the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the rows show the service's real state on the
                // new object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the checks above passed; the service
            // then works on the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * @return true if the cache service has a file for the given uri on disk.
     */
    private boolean isCachedFilePresent(final String uri) {
        // Needs a bound cache service and a non-empty uri; the file path comes from the cache
        // service and is checked on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the results of loading, saving and expanding the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // The loaded and expanded broadcasts both take the manager's current playlist, apply
            // the stored modes, reconcile it with the service and redraw the list.
            if ("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replaceService = true;
                // Decided before playlist is overwritten. It is true only while a service is bound
                // and has either no playlist or one that isSamePlaylist with the old local playlist.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceService = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist travels through the manager's static holder rather than the intent;
                // a null there leaves everything unchanged.
                final Playlist newPlaylist = Audio136648_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored modes are applied before applyPlaylist, so the service receives the
                    // list already in the user's modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded playlist is handed back to the manager for saving to its file.
                    savePlaylistToFile();

                    // A service that had no playlist, or the same playlist as before, receives the
                    // new object explicitly as well.
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the seek bar and the paused-state blink are brought in line
                    // with the service.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, without saving here, since the expand request set
                // SAVE_AFTER_EXPANDING; the refresh spinner is removed even when no playlist
                // arrived.
                boolean replaceService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio136648_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast gets here; SAVED is ignored. The status extra is an
                // enum name read with valueOf, and only ERROR_EXPANDING changes anything: it
                // removes the spinner.
                final String statusStr =
                    intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into seek-bar, title, button and blink updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so playback
            // elsewhere never changes this screen.
            if (isPlayingThisPlaylist()) {
                if ("com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.STATE");
                    intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    final AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(stateString);
                    switch (playerState) {
                        // Preparing shows the Pause button before sound starts, stops the blink
                        // and resets the bar and time to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the bar and time, shows the Play button and ends the
                        // blink.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already shows the no_track text,
                            // which is left in place.
                            if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing calls updateSeekBar, which resyncs range and position and
                        // schedules the once-a-second updater again.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows Play and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so each row's play state
                    // matches the service.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while a seek bar is cached; the extra
                    // defaults to 0.
                    if (seekBar != null) {
                        final int position =
                            intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // stopped and the title is not no_track; for example "Song A" while stopped
                    // after an error title gives "", but "Song A" replaces a no_track title.
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.Daltalin.hatimiraqi2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Daltalin.hatimiraqi2018.broadcast.ERROR".equals(action)) {
                    final String message =
                        intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio136648_PlaylistManager.class);
        // A bare playlist with the shared storage key and the current modes is stored in the
        // manager before the service starts, and the intent carries only resource ids and the file
        // name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio136648/playlist_597816_605300_136648";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio136648_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio136648_track_files);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio136648_track_titles);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio136648_track_descriptions);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio136648_track_types);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME",
                        "Audio136648_playlist.json");
        // SAVE_AFTER_EXPANDING is why the EXPANDED branch of PlaylistManagerReceiver does not save
        // again.
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Configures the list view so that it shows the current playlist.
     */
    private void updatePlaylistView() {
        if (playlistView != null) {
            // The first call creates the adapter with this activity as click and context listener;
            // later calls only swap the playlist into it.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio136648));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The list scrolls back to the first row recorded by savePlaylistState, or row 0 when
            // none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int topIndex = prefs.getInt(Audio136648.STATE_LIST, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !sameAsService): a stopped service, or one
                // paused on another playlist, starts track 0, while a service paused on this
                // playlist or playing anything is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Tells the AudioService to play the track at the given position of this playlist.
     * @param position is an int containing the position of the table-row selected by the user.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The local index is set first, so a null service still leaves the chosen row
            // selected.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so a position the adapter cannot resolve starts
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                                             null, // URI
                                             this,
                                             audioService.getClass());
            // Play always hands over our playlist and its index, whatever the service held before.
            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleView makes updateSeekBar take the title from the service, since it sets
            // the title only when no view is cached.
            titleView = null;
            // Without a binding, the same play intent is used to bind; once connected,
            // onServiceConnected updates the seek bar instead of the call below.
            if (serviceBound == false) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to its file.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Audio136648_PlaylistManager.class);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136648_playlist.json");
        // The static holder is set before the service starts, so the manager saves this exact
        // playlist object.
        Audio136648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Displays a message in a reused Toast.
     * @param message is a String containing the message to display in a Toast.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and only its text replaced; empty or null messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(Audio136648.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar colors to the music controls; -1 means use the theme's color.
     */
    private void applyColorTheme(int backgroundColor) {
        // -1 means take the color from the theme's toolbar_theme attribute; if that attribute is
        // missing, the previous defaultToolbarColor stays.
        if (backgroundColor == -1) {
            int toolbarRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                defaultToolbarColor = ThemeUtils.getColorValue(ThemeUtils.loadThemeValues(this, toolbarRes));
            }
        } else {
            defaultToolbarColor = backgroundColor;
        }
        // iconColor falls back to defaultToolbarColor, then is read from the same theme with that
        // color as the default.
        iconColor = defaultToolbarColor;
        int iconRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (iconRes != 0) {
            iconColor = ThemeUtils.getColorValue(ThemeUtils.loadThemeValues(this, iconRes),
                                                          defaultToolbarColor);
        }
        // Playback buttons and time texts use defaultToolbarColor, while the shuffle and repeat
        // indicators below use iconColor until updateShuffleButton and updateRepeatButton retint
        // them.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live source,
     * and a phone radio for ringtones. Each failure shows its own toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioListItem = null;
                if (playlist.isValidIndex(index)) {
                    audioListItem = playlist.getItem(index);
                }
                if (audioListItem != null) {
                    if (audioListItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_ITEM", audioListItem);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display string, used in the failure toasts of
     * setAsSound.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than ringtone, notification or alarm throws, so callers must pass
                // one of those three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Before Android 6.0 (API 23) no special permission is needed, so this returns true without
     * asking the system.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system screen for this
     * package's write-settings access, and onActivityResult continues with code 50; cancel,
     * dismissal or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent allowIntent = new Intent(
                                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          allowIntent.setData(Uri.parse("package:com.Daltalin.hatimiraqi2018"));
                                          startActivityForResult(allowIntent, Audio_REQUEST_WRITE_SETTINGS);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRequestCode = -1;
                                          pendingRequestIndex = -1;
                                          break;
                                  }
                              }
                          },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Records the request and, when storage is already granted, sets the sound at once and clears
     * it. Otherwise the answer arrives in onRequestPermissionsResult, which reads the pending
     * index.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is sent only after the user
            // confirms, with the code still stored in pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio136648.this,
                                                                     new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                     pendingRequestCode);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingRequestIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Storage is already granted, so the code maps straight to its sound type.
            switch (requestCode) {
                case Audio_REQUEST_SET_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio_REQUEST_SET_NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio_REQUEST_SET_ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back-press and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * The view is looked up lazily and cached; a missing view makes both setters no-ops.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136648.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio136648_PlaylistManager.class);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME",
                        "Audio136648_playlist.json");
        // The age is in milliseconds, for example CACHE_AGE for one day, or 0 from onCreate.
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the playback state and current
     * index when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(Audio136648.STATE_LIST, topIndex);
                    if (playlist != null) {
                        // The playback state is stored under STATE_PLAYER as an enum name, and the
                        // current index under STATE_TRACK.
                        editor.putString(STATE_PLAYER, playlist.playbackState.name());
                        editor.putInt(STATE_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Updates the SeekBar once a second while playing.
    private final Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing once audioService or the seek bar is null, so a stopped activity ends
            // the cycle.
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
                    // The runnable reposts itself only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio136648.this.seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk
     * and the service's playback state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Audio136648 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean result;
            // Needs both the playlist and the cache service; otherwise the result is false and
            // nothing changes.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePreferences.shouldKeep();
                boolean shouldAutoDownload = CachePreferences.shouldAutoDownload();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no
                    // track here counts as current.
                    AudioItem currentItem = isCurrent
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept entry is cleared unless keeping is enabled and its file
                                // exists. For example keep true and keepFiles false give !(false
                                // && ...) = true, so setDownloaded(false) runs even when the file
                                // is still present.
                                if (cacheItem.keep
                                    && !(keepFiles && activity.isCachedFilePresent(uri))) {
                                    // The cached file is gone, so the item is no longer retained.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for cacheable, non-live
                                // items are started without autoplay.
                                if (shouldAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                           && (!isCurrent || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark left on any track that is not
                                    // the service's current one is reset to STOPPED.
                                    activity.audioCacheService
                                        .setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track takes the service's real state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change while
                            // stopped.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                            .setState(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService
                                            .setState(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the kept-file rule is applied to each cached track.
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)
                                && activity.audioCacheService.getItem(uri).keep
                                && !(keepFiles && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                result = false;
            }
            // The result reports whether any cache entry changed.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object retVal) {
            Boolean result = (Boolean) retVal;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
