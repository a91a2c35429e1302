/*
 * Shows one fixed playlist of audio tracks and lets the user play them, share them, or copy one to
 * the ringtone, notification or alarm folder. The activity either builds its Playlist straight
 * from resource arrays or asks a separate playlist manager service to load or expand it, and
 * receives the result through PlaylistManagerReceiver. Playback runs in a bound AudioService that
 * holds its own Playlist copy, so almost every control first checks isPlayingThisPlaylist before
 * it drives the service or updates the seek bar, title and play/pause buttons. onStart binds the
 * service and registers the three receivers, and onStop undoes both and saves the playlist.
 * Setting a sound passes the write-settings screen and a storage permission request, which share
 * the pendingSoundType and pendingItemIndex fields. Track info uses two managed dialogs, the
 * progress dialog 3 and the info dialog 2.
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
 * A list of audio files, allowing the user to play them or copy them to the ringtone
 * and notification folders.
 */
public class Audio136651 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {

    /**
     * Last text given to setTrackTitle; it is kept even when the title view is missing, saved
     * under "StatusText" and compared with the no_track string by the broadcast handler.
     */
    private String         statusText;
    /**
     * Toolbar status color from the swatch callback; it is also used as the background of the
     * music controls bar.
     */
    private int            toolbarColor;
    /**
     * Bound playback service, taken from the binder in playerConnection and cleared in onDestroy;
     * every control path checks it for null before using it.
     */
    private AudioService   audioService;
    /**
     * Cache service set by cacheConnection; while it is null, the cache actions send explicit
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService   cacheService;

    /**
     * Both are created in onCreate before any playlist arrives, so later code reads trackList
     * without a null check.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView        trackList;

    /**
     * When true, the next setupTrackList or service connection starts track 0 and then clears it;
     * onCreate sets it to false.
     */
    private boolean refreshOnResume;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the
     * "NeedRefreshAction" key.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources need expanding through the playlist manager; it then decides
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records that a spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean progressIndicatorPending;
    /**
     * Set while the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Refresh action whose action view is swapped for the spinner; it is null when the menu was
     * built without it.
     */
    private MenuItem        refreshMenuItem;

    /**
     * Activity copy of the playlist; it may become the very same object the service holds after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist        playlist;
    private PlaylistLoader  cacheLoader;
    /**
     * Each receiver is registered in onStart and unregistered and set to null in onStop, so a
     * non-null value means it is currently registered.
     */
    private PlaylistManagerReceiver   playlistReceiver;

    private SetRingtoneReceiver       ringtoneReceiver;
    private AudioServiceReceiver      audioReceiver;
    /**
     * Sound request waiting for a permission answer: 1 is ringtone, 2 notification and 3 alarm,
     * matching the context menu groups and the permission request codes; -1 means no request is
     * pending.
     */
    private int                       pendingSoundType  = -1;
    /**
     * Track index that goes with pendingSoundType; it is reset together with it on every outcome.
     */
    private int                       pendingItemIndex  = -1;

    /**
     * Read from PodcastPreferences in onStart, before the service is bound.
     */
    private PlayerType                playerType        = PlayerType.STREAM;

    /**
     * The control views are looked up lazily and cached; onStop sets seekBar and titleText back to
     * null so the next lookup finds the current views.
     */
    private SeekBar                   seekBar;
    private ImageButton               playButton;
    private ImageButton               pauseButton;
    private TextView                  elapsedText;
    private TextView                  durationText;
    private TextView                  titleText;

    /**
     * Visibility phase of the blinking elapsed time; each blinker tick flips it.
     */
    private boolean                   blinkOn = false;

    // Blinks the elapsed time while playback is paused.
    private BlinkController           blinker = new BlinkController(new Runnable() {
        // Each tick shows the text when blinkOn is set and hides it otherwise, then flips the
        // flag, so the elapsed time alternates between visible and invisible until stopBlinking
        // forces it visible.
        @Override
        public final void run() {
            if (elapsedText != null) {
                if (blinkOn) {
                    elapsedText.setVisibility(View.VISIBLE);
                } else {
                    elapsedText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown toast instead
     * of queuing another.
     */
    private Toast                     toast             = null;
    /**
     * Starting tints for the player controls; applyThemeColors replaces both from the toolbar
     * theme or the swatch text color.
     */
    private int                       activeTint        = 0xdfffffff;
    private int                       inactiveTint      = 0xdfffffff;
    /**
     * String resource for the source name used by the share fallback text; -1 until onCreate looks
     * it up.
     */
    int sourceNameResId = -1;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Shared by all instances of the activity, because the field is static.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    private static boolean sCacheEnabled = true;
    /**
     * Background cache reconciliation task; onStop cancels it and sets it to null.
     */
    private CacheStateUpdater cacheStateTask;

    /**
     * Each flag gates both adding its context menu entry and acting on the chosen entry; all four
     * start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar; otherwise it is removed from the options
     * menu.
     */
    private boolean showShareAction = true;

    //---- Machinery for Persistent Service ----------------------------------------------------

    private boolean                   serviceBound        = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind again before
     * onServiceConnected runs; onStop unbinds when either this or serviceBound is set.
     */
    private boolean                   serviceBindRequested= false;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean                   cacheBound         = false;

    //----- End Machinery for Persistent Service -----------------------------------------------

    @Override protected String getActivityTypeForAnalytics() {
        // Type label this activity reports to the analytics code of the base class.
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        // The base class leaves the window color of this activity alone.
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void setContentView() {
        // audio_main holds the music_controls stub, the recycler, the seek bar and the ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override protected void onToolbarSwatchReady(int statusColor, int textColor) {
        // -1 means no swatch color was found, in which case the controls bar keeps its layout
        // background; the text color is still applied, and -1 there makes applyThemeColors fall
        // back to the toolbar theme.
        if (statusColor != -1) {
            toolbarColor = statusColor;

            LinearLayout t = (LinearLayout)findViewById(R.id.music_controls);
            if (t != null) {
                t.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override protected boolean isParentReachable() {
        // The shared checker decides whether the parent activity can be reached, using the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        // Parent activities come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**  Utility function to construct a message for the user describing what is selected. */
    private String buildListeningText(AudioItem item) {
        // Each part starts as an empty string so that a null item still yields the formatted
        // listening_to text around an empty title.
        String song_title = "";
        String album_name = "";
        String artist_name = "";
        String year_number = "";

        if (item != null) {
            song_title = item.title;

            // Album, artist and year are only used when the item has a non-empty title; without
            // one the item's URI, or an empty string, stands in for the whole text.
            if ((song_title != null) &&  (song_title.length() > 0)) {
                album_name = item.album;
                artist_name = item.artist;
                year_number = item.year;

                boolean hasAlbum = ((album_name != null) && (album_name.length() > 0));
                boolean hasArtist = ((artist_name != null) && (artist_name.length() > 0));
                boolean hasYear = ((year_number != null) && (year_number.length() > 0));

                // Present parts are joined by ", " inside one pair of brackets; for example title
                // "Song", album "A", no artist and year "1999" give "Song (A, 1999)", and only a
                // year gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    song_title += " (";

                    if (hasAlbum) {
                        song_title += album_name;

                        if (hasArtist) {
                            song_title += ", " + artist_name;
                        }

                        if (hasYear) {
                            song_title += ", " + year_number;
                        }
                    } else if (hasArtist) {
                        song_title += artist_name;

                        if (hasYear) {
                            song_title += ", " + year_number;
                        }
                    }
                    else if (hasYear) {
                        song_title += year_number;
                    }

                    song_title += ")";
                }

                if (item.showsUri()) {
                    if (song_title.length() > 0) {
                        song_title += " ";
                    }

                    song_title += item.uri;
                }
            } else {
                String uri = item.uri;
                song_title = ((uri != null) && (uri.length() > 0)) ? (item.uri) : ("");
            }
        }

        return this.getString(R.string.listening_to, song_title);
    }

    /**
     * Checks the WRITE_EXTERNAL_STORAGE permission before setting a sound from the
     * context menu, asking for it when it is not yet granted.
     */
    private void requestSoundPermission(final int soundType, final int itemIndex) {
        // Stored first because both the rationale dialog and onRequestPermissionsResult read these
        // fields later, after this method has returned.
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        // The request code passed to requestPermissions is the sound type 1, 2 or 3 itself, which
        // is how onRequestPermissionsResult knows which kind of sound to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog only asks; the real request starts from its OK button, and
                // cancel or back clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // Request the permission
                                              ActivityCompat.requestPermissions(Audio136651.this,
                                                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingSoundType);

                                              break;

                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              // Any button other than OK abandons the request so
                                              // that a later permission result cannot act on it.
                                              pendingSoundType = -1;
                                              pendingItemIndex = -1;

                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingSoundType = -1;
                                          pendingItemIndex = -1;
                                      }
                                  });
            } else {
                // We can just request the permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  soundType);
            }
        } else {
            // Permission has already been granted
            switch(soundType) {
            // With the permission already granted, the 1, 2 and 3 codes map straight to the
            // RingtoneManager types, and any other code does nothing.
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Intentionally do nothing.
                break;
            }

            // The request is finished here, so nothing is left for a later permission callback.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /** Asks the user to allow writing system settings, then opens the settings screen. */
    private void requestWriteSettingsAndSet(final int soundType, final int itemIndex) {
        // The pending values survive the trip to the system settings screen and are read again in
        // onActivityResult under request code 50.
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      // Opens the system screen where the user allows this package
                                      // to change system settings; onActivityResult checks
                                      // canWriteSettings again on return.
                                      Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                      intent.setData(Uri.parse("package:com.Daltalin.hatimiraqi2018"));
                                      startActivityForResult(intent, 50);
                                      break;

                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingSoundType = -1;
                                      pendingItemIndex = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingSoundType = -1;
                                  pendingItemIndex = -1;
                              }
                          });
    }

    private void loadPlaylist(final long max_age) {
        // Sends a LOAD action to the playlist manager service for the saved JSON file; the answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver.
        Intent intent
                = new Intent("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.action.LOAD", null, this,
                             Audio136651_PlaylistManager.class);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136651_playlist.json");
        // max_age is in milliseconds; callers pass 86400000, which is 24 × 60 × 60 × 1000, or 0
        // when track info is showing or pending.
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);

        this.startService(intent);
    }

    /**
     * Track info texts live in fields so they survive between the fetch, the info dialog and
     * activity recreation through the instance state.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info the progress dialog fetches; onContextItemSelected sets it and
     * onPrepareDialog for dialog 3 reads it.
     */
    AudioItem pendingInfoItem;
    /**
     * Running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    CancellableTask infoTask;
    /**
     * Read on other threads, hence volatile; when a live item's URI equals it, dialog 3 shows the
     * info at once instead of fetching stream metadata.
     */
    volatile String lastErrorHtml;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is on screen; both of its buttons clear it, and it is saved so the
     * dialog state can be restored.
     */
    boolean showingTrackInfo;

    /** Fills the track info fields from the item and its stream metadata. */
    private void fillTrackInfo(AudioItem ai, TrackResult result) {
        // TrackResult.empty() is compared by identity, so only that shared instance counts as
        // having no metadata.
        if ((result != null) && (result != TrackResult.empty())) {
            // The platform line separator splits the title text from the now-playing text and each
            // stream statistic.
            String lineBreak = System.getProperty("line.separator");

            // With now-playing text, the title becomes the item title, a blank line, then that
            // text, for example "Station", blank line, "Artist - Song".
            if (result.getNowPlaying().length() > 0) {
                infoTitle = ai.title + lineBreak + lineBreak + result.getNowPlaying();
            } else {
                infoTitle = ai.title;
            }

            // Builds one status line, online or offline from a non-zero online field, followed by
            // a line each for current and total listeners, peak listeners, maximum listeners and
            // bitrate.
            infoShoutcast
                    = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + lineBreak
                    + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.totalListeners)
                    + lineBreak
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineBreak
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineBreak
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            infoTitle = ai.title;
            infoShoutcast = "";
        }

        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections; the description always comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = ai.description;
    }

    void showTrackInfo(AudioItem item, TrackResult result) {
        // Called from the fetch helpers, possibly off the main thread, so the dialog work is
        // posted to mainHandler; nothing happens when the handler is null.
        resetTrackInfo();

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 makes the next showDialog(3) create it again and run
                    // onPrepareDialog, which starts a new fetch.
                    removeDialog(3);

                    fillTrackInfo(item, result);

                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Forgets the running fetch and the item it is for. */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** The track-info dialog opens at the top of its fields. */
    void updateTrackInfoViews() {
        infoScrollY = 0;
    }

    /** The options menu is built again for the track-info state. */
    void refreshTrackInfo() {
        supportInvalidateOptionsMenu();
    }

    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        // SHUFFLE keeps the current drawable and tints it active; every other mode restores the
        // shuffle drawable with the inactive tint.
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (newMode) {
            case SHUFFLE:
                ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // The activity copy is reshuffled first, so the service copy below can be compared against
        // the new order.
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? (audioService.getPlaylist()) : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when its order differs from the activity copy,
                // so one shared or already matching list is not shuffled twice.
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = audioPlaylist.isSameOrder(playlist) == false;
                }

                if (shouldShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        // Save the result in settings
        SharedPreferences settings = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", MODE_PRIVATE);
        // The mode is stored as the enum name under "PLAYLIST_MODE"; loadPlaylistMode and the
        // icons read it back from here, not from the playlist.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Only the toolbar button passes a message; the options menu passes null, which shows no
        // toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        // ONE_TRACK gets its own drawable; ALL_TRACKS and OFF share the repeat drawable and differ
        // only in tint.
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (newMode) {
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service is told first, then the activity copy, because the two may be separate
        // objects.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        // The activity and the service keep their own copies
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        // Save the result in settings
        SharedPreferences settings = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", MODE_PRIVATE);
        // Stored under "REPEAT_MODE" as the enum name, the value that loadRepeatMode and the menu
        // check marks read.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        // Both icons follow the saved preferences, so they stay correct even before a playlist or
        // service exists.
        updateShuffleIcon(loadPlaylistMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /** Dialog to explain why we want a permission and request it */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; back or a
        // touch outside reaches only the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(question)
               .setPositiveButton(android.R.string.ok, buttonListener)
               .setNegativeButton(android.R.string.cancel, buttonListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when the service is playing this activity's playlist; a service playing
        // some other list leaves the play button visible here.
        boolean thisList = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; otherwise the shared toast gets the new text.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Tints the player controls; -1 takes the text color of the toolbar theme. */
    private void applyThemeColors(int color) {
        // -1 reads the color from the toolbar theme; a zero theme resource leaves the previous
        // activeTint in place.
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeTint = ThemeUtils.getColorValue(ThemeUtils.loadThemeValues(this, themeRes));
            }
        } else {
            activeTint = color;
        }

        // The inactive tint starts equal to the active one and is then replaced by the theme
        // value, with the active tint as that lookup's fallback.
        inactiveTint = activeTint;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveTint = ThemeUtils.getColorValue(ThemeUtils.loadThemeValues(this, themeRes), activeTint);
        }

        // Play, pause, prev, next, the title and both time texts get the active tint; the shuffle
        // and repeat indicators get the inactive tint until their update methods tint them again.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    private void setItemAsSound(int index, int soundType) {
        // Checks run in a fixed order, each with its own toast: storage mounted, a playlist
        // present, a valid index, not a live stream, and not a ringtone on a device without a
        // phone radio.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The copy itself runs in SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type; its result comes back as a
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(int soundType) {
        // Takes a RingtoneManager type, not the 1 to 3 menu code, and throws for anything else;
        // the shown callers pass only the three types listed.
        String name;

        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    private void setDurationText(String text) {
        // The view is looked up only while the cached reference is null, so after onStop clears it
        // the current view is used.
        if (durationText == null) {
            durationText = (TextView)findViewById(R.id.time_total);
        }
        if (durationText != null) {
            durationText.setText(text);
        }
    }

    private void setElapsedText(String text) {
        if (elapsedText == null) {
            elapsedText = (TextView)findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the text still reaches the
        // saved instance state.
        statusText = text;

        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private void playTrackAt(int index) {
        // The activity copy records the chosen index first, so the service gets a playlist already
        // pointing at it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        // The item comes from the adapter; with no adapter or no service nothing is started.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is turned off and the explicit TRACK_INDEX extra chooses the track instead.
            audioService.setAutoPlay(false);

            Intent intent
                    = new Intent(audioService.getPlayAction(),
                                 null, this, audioService.getClass());
            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the new track title from
            // the service.
            titleText = null;

            // Without a bound service the seek bar update waits for onServiceConnected; when
            // bound, it runs at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void expandPlaylist() {
        // Sends an EXPAND action to the playlist manager, which turns the resource arrays into a
        // playlist and also saves it because of SAVE_AFTER_EXPANDING.
        Intent intent
                = new Intent("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.action.EXPAND", null,
                             getApplicationContext(), Audio136651_PlaylistManager.class);

        // The expander carries the storage key, the saved modes and the owning class name; it is
        // handed over through the manager's static setPlaylist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio136651/playlist_597816_605300_136651";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio136651_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio136651_track_files);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio136651_track_titles);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio136651_track_descriptions);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio136651_track_types);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136651_playlist.json");
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showProgressIndicator();
    }

    private void setupTrackList() {
        if (trackList != null) {
            // The first call creates the adapter with this activity as its click and context
            // listener; later calls only swap in the new playlist.
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_audio136651));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row saved as "listIndex" by savePlaybackState, or to the top
            // when none was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshOnResume && (playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts track 0 when the service is stopped, or paused on a different list; a
                // paused service on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }

                refreshOnResume = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws on a stored name that is not a RepeatMode, so the fallback below is
            // reached only when no preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: the activity copy, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.Daltalin.hatimiraqi2018.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // Same scheme as loadRepeatMode, with SEQUENTIAL as the stored default.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row; -1, when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // getPreferences is private to this activity and separate from the shared settings
            // file that holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 no special grant is needed, so the check is always true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        // Only PHONE_TYPE_NONE counts as no radio; a missing telephony service is treated as
        // having one.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showProgressIndicator() {
        // The refresh item's icon is replaced by an indeterminate spinner layout; without the item
        // the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressIndicatorPending = false;
        } else {
            progressIndicatorPending = true;
        }
    }

    private void hideProgressIndicator() {
        // Clears the spinner when the item exists and always drops a remembered request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        progressIndicatorPending = false;
    }

    private void startBlinking() {
        // Started while playback of this playlist is paused, and stopped by the other state
        // changes.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Forcing the text visible stops it from staying hidden if the last tick hid it.
        if ((blinker != null) && (elapsedText != null)) {
            blinker.stop();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Progress goes back to 0 and the elapsed text to "0:00", whatever the duration shows.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    private boolean isCachedFile(String fileName) {
        // True only with a cache service and a non-empty name whose file exists at the path the
        // cache service gives for it.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** Hands the new playlist to the service, keeping the current track if it is the same list. */
    private void syncWithService(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The mapping below runs only when the service list is not the activity's current
                // list; when the service list is a different playlist from the new one altogether,
                // the method returns and the service keeps playing its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it points at the service's current
                    // item; otherwise the current item is looked up in the new list by equality
                    // and then by URI, for example an item at 4 in the old order that sits at 2 in
                    // the new list gives 2.
                    if ((index == -1) ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not found leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state so the row markers match what
                // is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //---- Persistent Service ----------------------------------------------------

    private final Handler mainHandler = new Handler();

    /**
     * A null URI never counts as different, so no fetch starts for it.
     */
    private boolean differsFromLastHtml(String uri) {
        return((uri != null) && (uri.equals(lastErrorHtml) == false));
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef, so the binder must be a
            // ServiceBinder.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Restores the blinking pause display when the service is already paused on this list.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The activity and the service keep their own copies
            if ((playlist != null) && (audioService != null)) {
                // An empty or missing service list means a fresh service, which gets the activity
                // copy without autoplay.
                Playlist audioPlaylist = audioService.getPlaylist();

                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    // This is a new service, and has no active playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // For the same playlist the activity adopts the service's instance, so both
                    // share one object and the adapter shows its current index and state; a
                    // different playlist in the service is left as it is.
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A pending start request from before the connection is served now, at track 0.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Each connection switches the cache service to this activity's own cache data file.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("Audio136651_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped together with the connection.
            cacheLoader = null;
        }
    };

    //---- End Persistent Service ----------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen; when the grant is now present, the pending request
        // continues with the storage permission step, otherwise it is discarded.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingItemIndex != -1)) {
                    requestSoundPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
            break;

        default:
            // Intentionally do nothing.
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop only send intents to the service; the buttons and title change
        // later when its STATE_CHANGED broadcast arrives.
        if (view != null) {
            int id = view.getId();

            // The service receives the activity playlist and starts at its current index, or at 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent
                            = new Intent(audioService.getPlayAction(),
                                         null, this, audioService.getClass());

                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);

                    this.startService(intent);
                }

                // NOTE: the remainder of GUI updating happens in the broadcast handler
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getPauseAction(),
                                         null, this, audioService.getClass());
                    this.startService(intent);
                }

                // NOTE: the remainder of GUI updating happens in the broadcast handler
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getStopAction(),
                                         null, this, audioService.getClass());
                    this.startService(intent);
                }

                // NOTE: the remainder of GUI updating happens in the broadcast handler
            } else if (id == R.id.prev) {
                // While the service plays this list, prev goes to the service; otherwise only the
                // activity copy moves back and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent
                            = new Intent(audioService.getRewindAction(),
                                         null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                // NOTE: the remainder of GUI updating happens in the broadcast handler
            } else if (id == R.id.next) {
                // Same split as prev, advancing with the MANUAL reason when the service is not
                // playing this list.
                if (isPlayingThisPlaylist()) {
                    Intent intent
                            = new Intent(audioService.getSkipAction(),
                                         null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                // NOTE: the remainder of GUI updating happens in the broadcast handler
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // saved mode.
                Playlist.RepeatMode repeat = loadRepeatMode();

                switch(repeat) {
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                String message = "";

                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a toast
                // with the new state.
                if (this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, message);
            }
        }
    }

    /**
     * Each entry's group id encodes the action and its item id the track index, which
     * onContextItemSelected reads back; the track info entry needs a real item, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu
                        .add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu
                        .add(2, index, 0,
                             R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored, which covers RecyclerView.NO_POSITION.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * The item id is the track index and the group id the action; id -1 and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();

        if (index != -1) {
            int group = item.getGroupId();

            switch (group) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        ai.source.isLive();
                        // The item is parked in pendingInfoItem because preparing dialog 3 is what
                        // starts the fetch for it.
                        pendingInfoItem = ai;

                        showDialog(3);
                    }
                }
                break;

            case 11: // Stream
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded; the last startDownload
                    // argument and the AUTOPLAY extra are true here, so the download plays when
                    // ready.
                    if ((ai != null) && (ai.isCacheable()) && (ai.source.isLive() == false)) {
                        if (cacheService != null) {
                            cacheService.startDownload(ai.uri, false, true);
                        } else {
                            Intent intent
                                    = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD",
                                                 null, getApplicationContext(),
                                                 AudioCacheService.class);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 12: // Keep
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    // Same as Stream, but the download is only kept, with autoplay false.
                    if ((ai != null) && (ai.isCacheable()) && (ai.source.isLive() == false)) {
                        if (cacheService != null) {
                            cacheService.startDownload(ai.uri, false, false);
                        } else {
                            Intent intent
                                    = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DOWNLOAD",
                                                 null, getApplicationContext(),
                                                 AudioCacheService.class);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            case 14: // Play
                playTrackAt(index);
                break;

            case 15: // Continue
                playTrackAt(index);
                break;

            case 16: // Pause
                // Pause acts only when the service plays this list and the chosen row is its
                // current track.
                if ((audioService != null) && (playlist != null)) {
                    boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    thisTrack = thisTrack && playlist.isCurrentIndex(index);

                    if (thisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent
                                = new Intent(audioService.getPauseAction(),
                                             null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if ((audioService != null) && (playlist != null)) {
                    boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    thisTrack = thisTrack && playlist.isCurrentIndex(index);

                    if (thisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent
                                = new Intent(audioService.getStopAction(),
                                             null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 18: // Restart
                // On the current track the service seeks to 0 and the cached progress resets; on
                // any other track only the cached progress resets; the rows are redrawn only if
                // something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    thisTrack = thisTrack && playlist.isCurrentIndex(index);
                    boolean updated = false;

                    if (thisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        // Uses the bound cache service directly when there is one, otherwise sends
                        // a DELETE intent with the item's URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent intent = new Intent("com.Daltalin.hatimiraqi2018.AudioCache.action.DELETE",
                                             null, getApplicationContext(),
                                             AudioCacheService.class);
                            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.FROM_URI", ai.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // Without the system-settings grant the user is first sent to the settings
                    // screen; otherwise the storage permission step follows directly.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }

                break;

            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }

                break;

            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }

                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem ci = playlist.getItem(index);

                        if (ci != null) {
                            // The shared text is built from the chosen row, not from what the
                            // service is playing.
                            String message = buildListeningText(ci);

                            // Fall back to a default text when empty.
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to,
                                                         AppColors.getSourceName(this, sourceNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            default:
                result = super.onContextItemSelected(item);
                break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the controls and the list, restores saved state, then either builds the playlist now
     * or waits for the playlist manager's broadcast.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio136651_activity_title);

        // The controls stub is inflated with NO_ID, so its inflated views are found by their own
        // ids; a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility (View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The layout manager is created before any adapter so setupTrackList can restore the
        // scroll position.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (sourceNameResId == -1) {
            sourceNameResId = AppColors.getSourceNameResId(this);
        }

        boolean waitingForTrackInfo;

        // Restored fields must be set before the loading decision, since they change the max age
        // passed to loadPlaylist.
        if (savedInstanceState != null) {
            boolean wasShowing = this.showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog both mean track info is still expected.
            waitingForTrackInfo = (pendingInfoItem != null) ? true : wasShowing;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressIndicatorPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            waitingForTrackInfo = false;
        }

        refreshOnResume = false;

        // While the manager is already loading, a new request is skipped and the running one is
        // answered through the receiver.
        if (Audio136651_PlaylistManager.isLoading(this) == false) {
            playlistExpandable
                    = Playlist.isExpandable(this,
                                                   R.array.Audio136651_track_types,
                                                   R.array.Audio136651_track_files);

            // Expandable resources go through the manager, starting with the saved JSON file; a
            // day old is accepted unless track info is showing or pending, when max age 0 is sent.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Accept a saved playlist up to a day old, unless track info is pending.
                long max_age = ((showingTrackInfo == false) && (waitingForTrackInfo == false))
                        ? (86400000L)
                        : (0L);

                loadPlaylist(max_age);
            } else {
                // Resources that need no expansion are built into a playlist right away and shown
                // without any manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio136651/playlist_597816_605300_136651";
                expander = expander.withResources(this, R.array.Audio136651_track_files,
                                               R.array.Audio136651_track_titles,
                                               R.array.Audio136651_track_descriptions,
                                               R.array.Audio136651_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                setupTrackList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation they come from the saved
            // state.
            if (savedInstanceState == null) {
                // While loading, need refresh action.
                refreshNeeded
                        = playlistExpandable
                        = Playlist.isExpandable(this,
                                                       R.array.Audio136651_track_types,
                                                       R.array.Audio136651_track_files);
            }

            // Otherwise we get the playlist via our receiver.
            if (Audio136651_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay is read once, and only when a display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until a swatch color arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog;

        // Dialog 3 is a plain spinner whose preparation starts the fetch; dialog 2 shows the
        // filled fields.
        switch (dialogID) {
        case 3: // Progress while fetching track info
            final ProgressDialog progDialog = new ProgressDialog(this);
            dialog = progDialog;

            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            // Cancelling stops the running fetch and removes the dialog so the next showDialog(3)
            // builds and prepares a fresh one.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        case 2: // Track info
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Both the OK button and cancelling clear showingTrackInfo, so a later recreation does
            // not try to restore the dialog.
            dialog = new AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
            break;

        default:
            dialog = super.onCreateDialog(dialogID);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item is pinned as an action with its icon; otherwise it
        // is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when a refresh is needed; a spinner asked for earlier is
        // applied now that the item can be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressIndicatorPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so it cannot post dialog work after the activity is gone.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share: {
            String message = "";

            // Prefers the service's current title unless it is the no_track text, then appends the
            // URI when the item shows it; otherwise the activity's current item is described.
            if ((audioService != null) && audioService.hasTrack()) {
                String service_title = audioService.getTrackTitle();

                if ((service_title != null) && (service_title.length() > 0) &&
                    (service_title.equals(this.getString(R.string.no_track)) == false))
                {
                    message = this.getString(R.string.listening_to, service_title);
                }

                AudioItem item_from_audio_service = audioService.getCurrentItem();
                if (item_from_audio_service != null) {
                    if ((item_from_audio_service.showsUri())) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += item_from_audio_service.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                message = buildListeningText(playlist.getCurrentItem());
            }

            // Fall back to a default text when empty.
            if (message.length() == 0) {
                message = this.getString(R.string.listening_to,
                                         AppColors.getSourceName(this, sourceNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(intent);

            handled = true;
            break;
        }

        case R.id.stop:
            if (audioService != null) {
                Intent intent
                        = new Intent(audioService.getStopAction(),
                                     null, this, audioService.getClass());
                this.startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // Saves the scroll position before the list is rebuilt by expansion.
            savePlaybackState();
            expandPlaylist();

            handled = true;
            break;

        // handled stays false for both shuffle items, so the superclass also receives them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat items act only when a playlist exists.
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
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            // Intentionally do nothing
            break;
        }

        return(handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when one exists, so a restore finds null when none was
        // fetching.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while dialog 2 is showing; otherwise
        // the last value stays in the field.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressIndicatorPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        // For dialog 2, each of the artist, album, year, status and description sections shows its
        // heading, divider and text only when its string is non-empty, and is hidden otherwise.
        if (dialogID == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        tv.setText(infoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out,
                        // which restores the saved offset in the taller content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogID == 3) {
            // Dialog 3 is the progress dialog. Preparing it is what starts the info fetch. Every
            // outcome removes it, and every outcome with an item shows dialog 2 with the filled fields.
            final AudioItem ai = pendingInfoItem;

            // Live items fetch stream metadata unless their URI equals lastErrorHtml, in which
            // case ShowTrackInfoTask shows the info without fetching.
            if (ai != null) {
                if (ai.source.isLive()) {
                    if (differsFromLastHtml(ai.uri)) {
                        pendingInfoItem = ai;
                        MetadataLoadListener listener = new MetadataLoadListener(this, ai);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(ai.uri);
                    } else if (mainHandler != null) {
                        mainHandler.post(new ShowTrackInfoTask(this, ai));
                    }
                } else {
                    pendingInfoItem = ai;
                    final TrackInfoReceiver receiver = new TrackInfoReceiver(this, ai);

                    // Assets are opened through the asset manager, with the playlist folder
                    // prefixed when set; for example folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3".
                    if (ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        infoTask = assetTask;
                        try {
                            String uri = ai.uri;
                            String folder = playlist.folder;

                            if ((folder != null) && ("".equals(folder) == false)) {
                                uri = folder + '/' + uri;
                            }

                            AssetFileDescriptor afd
                                    = this.getAssets().openFd(uri);

                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened still produces dialog 2, with the
                            // failure text in the description and the other fields empty.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        infoTitle = "";
                                        infoAlbum = "";
                                        infoArtist = "";
                                        infoYear = "";
                                        infoShoutcast = "";
                                        infoDescription = "Exception opening asset: " + ai.uri;

                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);

                                        showToast("IO Exception");
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read from their URI by
                        // RemoteInfoTask.
                        RemoteInfoTask urlTask = new RemoteInfoTask(receiver);
                        infoTask = urlTask;
                        urlTask.execute(ai.uri);
                    }
                }
            } else {
                // No item was pending, for example when the dialog is restored without a fetch.
                // The progress dialog is still removed so it cannot hang.
                if (mainHandler != null) {
                    mainHandler.post(new ShowUnavailableTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the saved modes each time the
        // menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                int itemId = this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = sub.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                int itemId;
                Playlist.RepeatMode repeat = loadRepeatMode();
                switch (repeat) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                item = sub.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 come from requestSoundPermission; the item index is taken from
        // pendingItemIndex, since the callback carries only the code.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case 2: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case 3: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared whatever the outcome, including codes this activity does
        // not own.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED
        // status reloads the file up to a day old; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio136651_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a binding exists or is already requested; the bind
        // also creates the service when needed.
        if ((serviceBound == false) && (serviceBindRequested == false)) {
            serviceBindRequested = true;
            Intent intent
                    = new Intent("com.Daltalin.hatimiraqi2018.audio.action.START", null, this,
                                 AudioService.class);

            intent.putExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);

            this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already, since onStart can run again
        // without onStop clearing them first.
        if (audioReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.Daltalin.hatimiraqi2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the seek bar, which stays disabled until the service is bound and playing this
        // list.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if ((playlistExpandable) && (Audio136651_PlaylistManager.isSaving(this) == false)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds whenever a bind was made or requested, and resets both flags so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after a restart.
        titleText = null;
        seekBar = null;

        // A spinner left running would otherwise remain in the menu after the activity returns.
        hideProgressIndicator();
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName
                            = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.STATE");
                    intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state
                            = AudioService.PlaybackState.valueOf(stateName);

                    // The state name comes from the STATE extra; valueOf throws if the name is not
                    // a PlaybackState.
                    switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Preparing already counts as playing for the buttons, and the seek bar
                        // restarts at 0.
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // Stopping clears the title, except when it already reads no_track.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar also restarts the one-second progress updater.
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        // Intentionally do nothing.
                        break;
                    }

                    // Ensure the list is updated:
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    // Redraws every row so the playing and paused markers follow the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while no seek bar is cached, for example after
                    // onStop.
                    if (seekBar != null) {
                        int position
                                = intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title;

                    title = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty one is blanked while the service
                    // is stopped, unless the title already reads no_track.
                    if ((title != null) && (title.length() != 0)) {
                        if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.Daltalin.hatimiraqi2018.broadcast.ERROR".equals(action)) {
                    String message
                            = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.ERROR_MESSAGE");

                    // Errors replace the track title with the service's message.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the activity copy is the same playlist as the service's.
        return((audioService != null) && (playlist != null) &&
               (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private void updateSeekBar() {
        // Show the progress indicator for the current track:
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The bar is enabled only while the service plays this list, with max set to the track
        // duration in the same units that TimeFormatter formats.
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only after playTrackAt or onStop has
                    // cleared the cached view.
                    if (titleText == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int elapsed = audioService.getPosition();
                    // -1 from the service means no position or duration is known yet; both then
                    // show "0:00".
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        setElapsedText(TimeFormatter.format(elapsed));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedText("0:00");
                    }

                    elapsed = audioService.getDuration();
                    if (elapsed != -1) {
                        setDurationText(TimeFormatter.format(elapsed));
                    } else {
                        setDurationText("0:00");
                    }

                    // The one-second updater is started only while playing; it posts itself again
                    // from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only user drags seek the service, and
                // only while this list is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int position,
                                                        boolean fromUser) {
                        if ((fromUser == true) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setElapsedText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Brings the play and pause buttons in line with the service.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms while the service plays and a seek bar is cached, so
            // clearing seekBar in onStop or a pause ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    // update the progress bar and the time ticker
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setPlaylist before the SAVE
        // action starts.
        Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.action.SAVE", null, this,
                                   Audio136651_PlaylistManager.class);
        intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", "Audio136651_playlist.json");
        Audio136651_PlaylistManager.setPlaylist(playlist);
        this.startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isSame is computed before the activity copy is replaced: true when the service has
            // no list or holds the same playlist as the old copy.
            if ("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSame
                        = ((audioService != null) &&
                           ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist))));

                // The saved modes are applied to the loaded list before it reaches the service or
                // the adapter.
                Playlist.RepeatMode repeatMode= loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist audioPlaylist = Audio136651_PlaylistManager.getPlaylist();

                if (audioPlaylist != null) {
                    playlist = audioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: sync first so the new list carries the service's current
                    // index and state, then rebuild the rows, then save the list again.
                    syncWithService(playlist);

                    setupTrackList();
                    updateModeIcons();
                    savePlaylist();

                    // A service that had no list or the same one is given the new object directly.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restores the paused blinking when the loaded list is the one the service has
                    // paused.
                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            } else if ("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except the list is not saved again and the
                // spinner is hidden afterwards.
                boolean isSame
                        = ((audioService != null) &&
                           ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode= loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist audioPlaylist = Audio136651_PlaylistManager.getPlaylist();

                if (audioPlaylist != null) {
                    playlist = audioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    setupTrackList();
                    updateModeIcons();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideProgressIndicator();
            } else if ("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.Daltalin.hatimiraqi2018.Audio136651.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; valueOf throws on a
                // status name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideProgressIndicator();
                        break;

                    default:
                        // Intentionally do nothing.
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Reconciles the cache entries with the playlist and the player in the background and returns
     * whether any entry changed, so onPostExecute can redraw the rows.
     */
    final class CacheStateUpdater
            extends AsyncTask<Object, Void, Object> {
        /**
         * The activity whose playlist and services the task reads; it is used on the background
         * thread as well.
         */
        Audio136651 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Every loop checks isCancelled, so onStop's cancel ends the pass early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // For every track the cache knows, the kept flag is cleared from the active set,
            // unless files are kept and the file is already cached.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both preferences are read once per pass.
                boolean keepFiles = CachePreferences.shouldKeep();
                boolean downloadQueued = CachePreferences.shouldAutoDownload();

                // With a service, entries are also corrected against what is playing; without one
                // only the kept-flag pass below runs.
                if (activity.audioService != null) {
                    boolean isMyList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a foreign list the current item is AudioItem.empty(), so no row of this
                    // list counts as current.
                    AudioItem currentItem
                            = isMyList
                            ? (activity.audioService.getCurrentItem())
                            : (AudioItem.empty());
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemFileName = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(itemFileName)) {
                                CacheItem ci = activity.cacheService.getItem(itemFileName);

                                // A kept entry loses its downloaded mark unless files are kept and
                                // the file really exists in the cache folder.
                                if (ci.keep &&
                                    !(keepFiles && activity.isCachedFile(itemFileName))) {
                                    activity.cacheService.setDownloaded(itemFileName, false);
                                    result = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Queued entries start downloading only with auto-download on and
                                // only for cacheable, non-live items.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (item.source.isLive() == false)) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                           ((isMyList == false) || (isCurrent == false)))
                                {
                                    // A stale playing state from an earlier session.
                                    activity.cacheService
                                            .setState(itemFileName, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track of this list gets STREAMING or PLAYING while the
                            // service plays, depending on isStreaming, or PAUSED while it is
                            // paused.
                            if (isMyList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setState(itemFileName, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService
                                                .setState(itemFileName, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setState(itemFileName, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the kept-flag correction runs.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemFileName = item.uri;

                            if (activity.cacheService.contains(itemFileName)) {
                                CacheItem ci = activity.cacheService.getItem(itemFileName);

                                if (ci.keep &&
                                    !(keepFiles && activity.isCachedFile(itemFileName))) {
                                    activity.cacheService.setDownloaded(itemFileName, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // result is used by onPostExecute to refresh the list:

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always a Boolean, since doInBackground returns one.
            boolean changed = ((Boolean)result).booleanValue();

            // The rows are redrawn only when the task finished uncancelled and changed at least
            // one entry.
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
