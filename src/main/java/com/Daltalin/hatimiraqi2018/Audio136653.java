/*
 * Audio player screen for one fixed playlist described by resource arrays. The list is either
 * built at once from those arrays or, when it is expandable, loaded, expanded and saved by
 * Audio136653_PlaylistManager; PlaylistManagerReceiver turns the manager's broadcasts into a new
 * playlist through adoptManagerPlaylist and syncServicePlaylist. Playback runs in the bound
 * AudioService. Taps and buttons send it action intents, while AudioServiceReceiver, which ignores
 * other playlists, and the once-a-second progressUpdater copy its state into the seek bar, title,
 * times and play or pause button. Shuffle and repeat modes live in shared preferences and are
 * pushed to both the local and the service playlist. Each row's context menu shares the track,
 * opens a track-info dialog filled by background tasks, or sets the track as a system sound after
 * the write-settings and storage permission steps.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Daltalin.hatimiraqi2018.AudioService.PlaybackState;
import com.Daltalin.hatimiraqi2018.Playlist.AdvanceReason;
import com.Daltalin.hatimiraqi2018.Playlist.LoadMode;
import com.Daltalin.hatimiraqi2018.Playlist.RepeatMode;
import com.Daltalin.hatimiraqi2018.Playlist.ShuffleMode;

import java.io.IOException;

public class Audio136653 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

	/**
	 * Preferences file that holds the shuffle and repeat mode names. getShuffleMode and
	 * getRepeatMode read it, and setPlaylistMode and setRepeatMode write it.
	 */
	private static final String PREFS_NAME = "com.Daltalin.hatimiraqi2018.AudioActivity";
	/**
	 * The same file name goes with every load, save and expand request, so all three requests name
	 * one file.
	 */
	private static final String PREFERENCE_FILENAME = "Audio136653_playlist.json";

	/**
	 * Context menu group ids. onCreateTrackContextMenu adds each entry with one of these as its
	 * group and the row index as its item id, and onContextItemSelected switches on the group.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int ACTIVITY_CHANGE_WRITE_SETTINGS = 50;

	/**
	 * These values also serve as the request codes for the storage permission.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;

	/**
	 * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. They
	 * are package-visible so that helper classes can remove and show the same dialogs.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The stored values are enum constant names, which are turned back into modes with valueOf.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Key in getPreferences, this activity's own file, for the first fully visible row saved by
	 * savePlaylistPosition.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * These extras and actions must match the strings the audio and playlist services read and
	 * send.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.Daltalin.hatimiraqi2018.extra.TRACK_INDEX";
	/**
	 * Every intent in this class sends 0 for this extra.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.Daltalin.hatimiraqi2018.extra.PLAYER_TYPE";

	/**
	 * Playback broadcasts from the audio service. AudioServiceReceiver listens for all four
	 * between onStart and onStop.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.Daltalin.hatimiraqi2018.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Daltalin.hatimiraqi2018.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.Daltalin.hatimiraqi2018.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ERROR = "com.Daltalin.hatimiraqi2018.broadcast.ERROR";

	private static final String PLAYLIST_EXTRA_FILENAME = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME";

	/**
	 * The playlist manager broadcasts carry this class's name in the action, unlike the playback
	 * ones above. PlaylistManagerReceiver listens for all four.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.ERROR";

	/**
	 * One checker is shared by every instance. It calls the activity's getParentIntent, so
	 * reachability follows getParentClassNamesArray.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentNavigator = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * The last text given to setTrackTitle. AudioServiceReceiver compares it with the no_track
	 * string to decide whether a title may be cleared.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected changes only
	 * isServiceBound. Most uses check it for null, because clicks and broadcasts can arrive before
	 * binding finishes.
	 */
	private AudioService audioService;
	/**
	 * Non-null only from onStart to onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Root of the track-info dialog, inflated in onCreateDialog and filled in onPrepareDialog. It
	 * stays null until that dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Text for the rows of the track-info dialog. The fields are package-visible so that listeners
	 * and runnables can fill them, and an empty or null value hides its row.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info the progress dialog is waiting for. It is set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The fetch started in onPrepareDialog. Cancelling the progress dialog or destroying the
	 * activity cancels it, and resetTrackInfo forgets it.
	 */
	CancellableTask trackInfoTask;
	/**
	 * This is volatile so a value written by the fetch callback is seen by the UI thread.
	 */
	volatile String lastErrorHtml;

	/**
	 * True when the resource arrays describe a playlist that needs expanding. It selects the
	 * manager path in onCreate and enables saving in onStop and reloading in onRestart.
	 */
	private boolean isPlaylistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and always null when the refresh action was removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Set in onCreate to isPlaylistExpandable. onCreateOptionsMenu keeps or removes the refresh
	 * item according to it.
	 */
	private boolean needRefreshAction;

	/**
	 * Set just before DIALOG_TRACK_INFO is shown and cleared by its OK button and cancel listener.
	 * onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Null until a manager broadcast or the in-place build supplies it. After binding or a sync,
	 * it may be the very object the service holds.
	 */
	private Playlist playlist;

	/**
	 * These views are looked up lazily by their setters. onStop clears seekBar and trackTitleView
	 * so that they are found again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * -1 means the source name has not been looked up yet, and onCreate fills it once.
	 */
	int sourceNameResId = -1;

	/**
	 * -1 in both fields means no sound request is waiting for a permission or settings result.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private Toast toast = null;

	/**
	 * Both tints start at one fixed value. applyThemeColors replaces them at the end of onCreate
	 * and again from onToolbarSwatchReady.
	 */
	private int activeTintColor = -536870913;
	private int inactiveTintColor = -536870913;

	/**
	 * isServiceBound becomes true only in onServiceConnected. isBindRequested is set as soon as
	 * bindService is called, so onStop unbinds even when the connection has not arrived yet.
	 */
	private boolean isServiceBound = false;
	private boolean isBindRequested = false;

	/**
	 * Phase of the blink: true means the next tick makes the elapsed time visible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the UI thread with the activity, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Binding either hands this activity's playlist to an idle service or adopts the service's
	 * instance when both hold the same playlist. A service that is busy with a different,
	 * non-empty playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// The service instance is read from the binder's serviceRef, and the cast requires the
			// binder to be a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			isServiceBound = true;

			// setupSeekBar needs audioService, so the bar is enabled and filled only now.
			setupSeekBar();

			// If the service is already paused on this playlist, the elapsed time starts blinking
			// at once, as the Paused broadcast would make it do.
			if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// An empty service takes this playlist without playing it: startIndex goes to
					// 0 and autoplay is switched off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on the activity and the service share one Playlist object, so
					// index and state changes made by the service show up in the adapter without
					// copying.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}

			// The indicators are refreshed after binding so that they show the stored modes with
			// the current tints.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService is kept here, and only the bound flag drops.
			isServiceBound = false;
		}
	};

	// Toggles the elapsed time on and off while playback is paused
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is null until setCurrentTime has looked it up, and until then the
			// ticks do nothing.
			if (currentTimeView != null) {
				if (blinkOn) {
					// Each call flips visibility, so repeated calls make the elapsed time blink.
					// stopBlink leaves it visible.
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * The updater refreshes the bar and time once a second, reposting only while the service
	 * reports it is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();

					// A position of -1 is also passed to setProgress, which the SeekBar clamps to
					// its minimum, while the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * From API 23 the ability to change system settings is granted per app by the user. Below that
	 * it is not checked and counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The group and row are stored before the dialog so onActivityResult can resume the request
	 * after the system settings screen returns. A negative answer or a cancel clears them so a
	 * stale row is never set later.
	 */
	private void requestWriteSettingsThenSet(final int group, int position) {
		pendingRequestCode = group;
		pendingItemIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the
								// user allows this app to change system settings.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings screen for this app's
								// own entry, so it must match the application id.
								intent.setData(Uri.parse("package:com.Daltalin.hatimiraqi2018"));
								// The answer comes back to onActivityResult under
								// ACTIVITY_CHANGE_WRITE_SETTINGS, which reads the pending values
								// stored above.
								startActivityForResult(intent,
										ACTIVITY_CHANGE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasTelephony() {

		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * This is the second step of the sound chain, after write-settings: storage permission, then
	 * setTrackAsSound. The pending values are set first because the permission callback reads
	 * pendingItemIndex, not its arguments.
	 */
	private void setSoundAfterPermission(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the system wants a rationale, the dialog explains first, and OK then asks for
			// the permission with pendingRequestCode as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio136653.this,
														new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// Without a rationale, the system prompt appears at once. The PERMISSION_* value
				// doubles as the request code, so onRequestPermissionsResult knows which sound
				// type to set.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With the permission already held, the sound is set now. A requestCode outside the
			// three constants sets nothing but still clears the pending values.
			switch (requestCode) {
				case PERMISSION_RINGTONE:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_NOTIFICATION:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_ALARM:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The title is followed by any non-empty artist, album and year in parentheses: "Song", "A"
	 * and "2001" give "Song (A, 2001)". A visible URI is appended, and without a title the URI
	 * alone is used.
	 */
	private String formatTrackTitle(AudioItem item) {
		String result = "";

		// A null item takes the empty title here and falls through to the final else, leaving the
		// result empty before it is wrapped.
		String title = item != null ? item.title : "";
		if (title != null && title.length() > 0) {
			result = title;

			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;

			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;

			if (hasArtist || hasAlbum || hasYear) {
				result += " (";
				if (hasArtist) {
					result += artist;
					if (hasAlbum) {
						result += ", " + album;
					}
					if (hasYear) {
						result += ", " + year;
					}
				} else if (hasAlbum) {
					// Without an artist, the list starts at the album: title "Song", album "B" and
					// year "1999" give "Song (B, 1999)".
					result += album;
					if (hasYear) {
						result += ", " + year;
					}
				} else if (hasYear) {
					// A year alone gives "Song (1999)".
					result += year;
				}
				result += ")";
			}

			// The URI is joined with one space: "Song (A)" and URI "u" give "Song (A) u".
			if (item.showsUri()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			}
		} else if (item != null) {
			// With no title, the URI stands alone. Without a URI as well, the text inside
			// listening_to is empty.
			final String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				result = item.uri;
			} else {
				result = "";
			}
		} else {
			result = "";
		}

		// Every result, even an empty one, is wrapped in the listening_to string.
		result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * The playlist goes to the manager through its static holder, not the intent, so it is set
	 * before the service starts.
	 */
	private void savePlaylist() {
		// The action string must be the manager's SAVE action, and the file name extra must be the
		// same one used for load and expand.
		Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.action.SAVE", null, this,
				Audio136653_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PREFERENCE_FILENAME);
		Audio136653_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * The expander playlist carries only the key and modes. The track data comes from the resource
	 * array ids, and SAVE_AFTER_EXPANDING makes the manager save the result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio136653_PlaylistManager.class);
		// The expander is given the key and the stored modes, so the expanded list starts with the
		// user's shuffle and repeat choice.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio136653/playlist_597816_605300_136653";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandablePlaylist = expander.build();
		// The manager reads this playlist through its static holder, so it is set before the
		// startService call below.
		Audio136653_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
		intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio136653_track_files);
		intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio136653_track_titles);
		intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio136653_track_descriptions);
		intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio136653_track_types);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PREFERENCE_FILENAME);
		intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		// The spinner stays until PlaylistManagerReceiver gets EXPANDED or an expanding error, or
		// until onStop hides it.
		showRefreshProgress();
	}

	/**
	 * Asks the manager for the saved file, with an age limit. The answer arrives as
	 * PLAYLIST_LOADED, which adopts the list, or as PLAYLIST_NOT_LOADED, which starts an expand.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.action.LOAD", null, this,
				Audio136653_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PREFERENCE_FILENAME);
		intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		this.startService(intent);
	}

	/**
	 * This is true only for a non-null uri that differs from lastErrorHtml. A null uri gives
	 * false.
	 */
	private boolean isNewErrorHtml(String uri) {
		return uri != null && !uri.equals(lastErrorHtml);
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Only the shared TrackResult.empty() instance counts as no data, because the comparison
	 * is by identity. The subtitle follows the title after a blank line, as "Title\n\nSubtitle".
	 * item must not be null.
	 */
	private void setTrackInfo(AudioItem item, TrackResult result) {
		if (result != null && result != TrackResult.empty()) {
			String newline = System.getProperty("line.separator");
			// getNowPlaying must not be null here. Empty text leaves the title alone.
			if (result.getNowPlaying().length() > 0) {
				trackInfoTitle = item.title + newline + newline
						+ result.getNowPlaying();
			} else {
				trackInfoTitle = item.title;
			}

			// online is an int flag, and any non-zero value selects the online text.
			String online = result.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);
			// Five lines follow, one per metric and each built from a format string: status,
			// current of total listeners, peak, maximum and bitrate.
			trackInfoShoutcast = online
					+ newline

					+ getString(R.string.metadata_current_listeners,
					result.currentListeners,
					result.totalListeners)
					+ newline

					+ getString(R.string.metadata_peak_listeners,
					result.peakListeners)
					+ newline

					+ getString(R.string.metadata_max_listeners,
					result.maxListeners)
					+ newline

					+ getString(R.string.metadata_bitrate,
					result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * This may be called from a task callback. The work is posted to a Handler created with the
	 * activity, so the dialog calls run on the UI thread.
	 */
	void showTrackInfo(AudioItem item, TrackResult result) {
		// The fetch reference is dropped at once, so cancelling the progress dialog from here on
		// no longer cancels anything.
		resetTrackInfo();

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog is closed first, so the wait dialog is gone when the
					// info dialog opens.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					setTrackInfoFieldsVisible();
					// This is set before showDialog because onPrepareDialog fills the views only
					// while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/** Forgets the running fetch and the item it is for. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** The track-info dialog opens at the top of its fields. */
	void setTrackInfoFieldsVisible() {
		if (trackInfoView != null) {
			// Without this, a reused dialog would keep the scroll position of the last track.
			trackInfoView.scrollTo(0, 0);
		}
	}

	/** The options menu is built again for the track-info state. */
	void updateTrackInfoOptionsMenuItem() {
		// The framework builds the menu again and calls onPrepareOptionsMenu, which sets the check
		// marks again.
		supportInvalidateOptionsMenu();
	}

	/**
	 * A row of the track-info dialog shows, with its heading and line, only when it has text.
	 */
	private void setTrackInfoRow(int headingId, int lineId, int textId, String text) {
		// For example, an empty artist hides artist_heading, artist_line and artist_text together.
		// trackInfoView must not be null here.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		View heading = trackInfoView.findViewById(headingId);
		if (heading != null) {
			heading.setVisibility(visibility);
		}
		View line = trackInfoView.findViewById(lineId);
		if (line != null) {
			line.setVisibility(visibility);
		}
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		if (textView != null) {
			textView.setText(text);
			textView.setVisibility(visibility);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only tints the current drawable with the active colour. Any other mode also
			// resets the drawable to the shuffle icon.
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(
							activeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							inactiveTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode is applied to both the local and the service playlists. The service list is
	 * reshuffled only when its order differs from the local one, so a shared instance is not
	 * shuffled twice.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Each switch to SHUFFLE reshuffles the local list, even when it was already
				// shuffled.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// With no local playlist, the service list is always reshuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist
					.isSameOrder(playlist)
					: true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getShuffleMode reads this value back, so the preference, not
				// playlist.shuffleMode, holds the current mode.
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				// commit writes the change before returning, so the next getShuffleMode call
				// returns the new mode.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				// ONE_TRACK and ALL_TRACKS use different icons with the active tint. OFF shows the
				// all-tracks icon with the inactive tint.
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							activeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							activeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							inactiveTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			// The service gets the mode through its setter, while the local playlist's field is
			// written directly.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateIndicators() {
		// Both getters read the stored modes, so the icons follow the preferences, not the
		// playlist fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {

		// One listener serves OK and Cancel and tells them apart by its which argument. A back
		// press or a touch outside the dialog goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause shows only while playing this activity's playlist, and play shows otherwise, so
	 * exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingThisPlaylist = isPlaying;

		if (isPlaying) {
			// isPlayingThisPlaylist is asked only when isPlaying is true, so false always shows
			// the play button.
			playingThisPlaylist = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so the receiver's checks still see the
		// latest text.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlink() {
		// Nothing is stopped while currentTimeView has not been looked up yet.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			// The time is shown again after stopping, whichever phase the blink ended in.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used for the Stopped broadcast: the bar goes to 0 and the time to 0:00, while the total time
	 * is left as it was.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted. Any other value
	 * throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		// Used only for message text. setTrackAsSound passes one of these three types.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
	}

	/**
	 * The checks run in this order: storage mounted, playlist present, index valid, not a live
	 * stream, and telephony present for a ringtone. Notification and alarm sounds are allowed on
	 * devices without a phone radio.
	 */
	private void setTrackAsSound(int itemIndex, int ringtoneType) {
		String message = null;
		// Make sure external storage is mounted
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
		} else if (playlist == null) {
			message = getString(R.string.error_no_playlist);
		} else {
			// An index outside the playlist yields null, which reports the could-not-get-item
			// message.
			AudioItem item = playlist.isValidIndex(itemIndex) ? playlist
					.getItem(itemIndex) : null;
			if (item == null) {
				message = getString(R.string.error_could_not_get_selected_item);
			} else if (item.source.isLive()) {
				message = getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(ringtoneType));
			} else if (!hasTelephony()
					&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				message = getString(R.string.unable_to_set_ringtone_on_wifi);
			} else {
				// Every check has passed. SetRingtoneService gets the item, the playlist folder
				// and the RingtoneManager type, and this method shows no toast on this path.
				Intent intent = new Intent(this,
						com.Daltalin.hatimiraqi2018.SetRingtoneService.class);
				intent.putExtra(
						"com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_ITEM",
						item);
				intent.putExtra(
						"com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra(
						"com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(intent);
			}
		}
		// Each failed check leaves exactly one message, which is shown as a long toast.
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist. Its maximum is the track
	 * duration, and -1 for position or duration shows 0:00.
	 */
	private void setupSeekBar() {
		// The bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the track duration in the service's units, so progress
					// and seekTo use the same units as getPosition.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only after trackTitleView was cleared,
					// by playTrackAt or onStop. Otherwise the broadcast titles stay.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						// The updater is scheduled only while playing. It reposts itself every
						// 1000 ms and stops on its own once playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// A bound service on this playlist with no track leaves an enabled bar at 0.
					seekBar.setProgress(0);
				}
				// setOnSeekBarChangeListener replaces the previous listener, so repeated setups do
				// not stack listeners.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekbar,
												  int progress, boolean fromUser) {
						// Only drags by the user seek. The updater's setProgress calls come with
						// fromUser false, so they do not feed back into seeks.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});
				// The buttons follow the service. audioService is non-null here because of the
				// check above.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * This is true whenever the service holds the same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& ((playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * The start intent is also used to bind when no binding exists. Starting first keeps the
	 * service running after this activity unbinds.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// The local cursor moves first, so the service is given a list that already points at
			// index.
			playlist.setCurrentIndex(index);
		}

		// recyclerView comes from onCreate and is used without a null check, as it is there.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		// Until binding completes, a tap only moves the local cursor.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			// The service starts at this index, while the startIndex field was reset to 0 above.
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Clearing the view makes setupSeekBar load the title from the service again.
			trackTitleView = null;
			if (!isServiceBound) {
				isBindRequested = true;
				// The start intent is reused as the bind intent.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}

	/**
	 * Moves a freshly loaded playlist into the service without losing the track the service is on.
	 * If the service holds a list that neither matches the current local playlist nor is the same
	 * playlist as newPlaylist, this returns early and the service keeps its own list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				// The service list matches the old local playlist, so the track position is
				// already shared and no index needs to be worked out.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if it still points at the item the
					// service is actually playing. Otherwise the index is found again in
					// newPlaylist, first by item and then by URI, so a reloaded list whose items
					// are new objects still finds the track.
					if (servicePlaylistIndex == -1
							|| !AudioItem.isSameTrack(
							servicePlaylist.getItem(servicePlaylistIndex),
							audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							// Example: the service plays item X, which the old list had at index
							// 2. The reloaded list holds a new copy of X at index 4, so indexOf,
							// or failing that indexOfUri, gives 4 and newPlaylist moves there.
							servicePlaylistIndex = newPlaylist.indexOf(audioServiceItem);

							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}

					// An index of -1, or one past the end of the new list, is dropped, so
					// newPlaylist keeps its own current index.
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// Playback state comes from the service, so the list shows playing or paused for
				// the right row after a reload.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// This runs even when the service had no playlist, so a service with an empty slot
			// always receives the new list.
			audioService.setPlaylist(newPlaylist);
			// Autoplay is not touched here, unlike in onServiceConnected and playTrackAt.
			audioService.startIndex = 0;
		}
	}

	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The adapter gets this activity as its context and as both its click and
				// context-menu listener, with this screen's row layout.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio136653));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					// An existing adapter is given the new list instead of being rebuilt.
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's own file, separate from PREFS_NAME. The index
			// comes from savePlaylistPosition.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// With nothing saved, the default 0 scrolls to the top.
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
		}
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// A default name is given, so the fallback below runs only if the preferences object
			// is null. A stored name that is not a ShuffleMode constant makes valueOf throw.
			shuffleMode = ShuffleMode.valueOf(prefs.getString(
					PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				// The fallbacks prefer the local playlist, then the service, then SEQUENTIAL.
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// As with shuffle mode, a stored name that is not a RepeatMode constant throws here.
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				// The same order as for shuffle: local playlist, then service, then OFF.
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Called from onPause and before a refresh, so refreshTrackList can later scroll back
			// to this row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * A swatchColor of -1 is the no-swatch value. The inactive tint comes from the toolbar theme
	 * and falls back to the active tint.
	 */
	private void applyThemeColors(int swatchColor) {

		// A themeResId of 0 skips both theme lookups, so the tints keep their previous values or
		// take the swatch.
		int themeResId = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (swatchColor == -1) {
			if (themeResId != 0) {
				activeTintColor = ThemeUtils.getColorValue(
						ThemeUtils.loadThemeValues(this, themeResId));
			}
		} else {
			// A real swatch wins over the theme for the active tint.
			activeTintColor = swatchColor;
		}

		// Example: with swatch -1 and no toolbar theme, both tints end up equal to the previous
		// active tint.
		inactiveTintColor = activeTintColor;
		if (themeResId != 0) {
			inactiveTintColor = ThemeUtils.getColorValue(
					ThemeUtils.loadThemeValues(this, themeResId), activeTintColor);
		}

		// The transport buttons and the texts take the active tint.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			ImageView image = (ImageView) findViewById(id);
			if (image != null) {
				image.setColorFilter(activeTintColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			TextView text = (TextView) findViewById(id);
			if (text != null) {
				text.setTextColor(activeTintColor);
			}
		}

		// The shuffle and repeat indicators are updated by updateShuffleIndicator and
		// updateRepeatIndicator.
		for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
			ImageView image = (ImageView) findViewById(id);
			if (image != null) {
				image.setColorFilter(inactiveTintColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist add no entries at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// Track info is offered only when the row has an item. Otherwise a fixed menu
				// title is used.
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony. The three sound
			// entries reach setTrackAsSound through the permission steps in onContextItemSelected.
			if (hasTelephony()) {
				menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			// Share is always offered for a valid row.
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The resource array lists candidate parent screens. getParentIntent takes the first one
		// that the manifest declares.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The checker is asked with a fixed theme key.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		// Called from the base onCreate before the toolbar lookup. audio_main must provide the
		// recycler view that onCreate uses without a check.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The settings screen's resultCode is not used. The grant is read back with
		// canWriteSettings, and a pending request goes on only if both pending values are set.
		if (requestCode == ACTIVITY_CHANGE_WRITE_SETTINGS) {
			if (canWriteSettings() && pendingRequestCode != -1 && pendingItemIndex != -1) {
				setSoundAfterPermission(pendingRequestCode, pendingItemIndex);
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		// Every result, including this one, also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The whole local list is handed over on each play, so the service plays this
					// screen's playlist from the local cursor. With no playlist, the index sent is
					// 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra(EXTRA_TRACK_INDEX,
							playlist != null ? playlist.getCurrentIndex() : 0);
					// The player type matches the 0 sent with the bind intent in onStart.
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause is sent even when the service holds another playlist.
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.prev || id == R.id.next) {
				// When the service is on this playlist, it moves to the other track itself.
				// Otherwise only the local cursor moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(id == R.id.prev ? audioService.getRewindAction()
							: audioService.getSkipAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					if (id == R.id.prev) {
						// previous and advance(MANUAL) move only the local cursor, and the redraw
						// shows the new current row.
						playlist.previous();
					} else {
						playlist.advance(AdvanceReason.MANUAL);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle has two states. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles: SEQUENTIAL turns it on, and any other mode turns it off.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Example: OFF goes to ONE_TRACK with the repeating_current_song toast, and a
				// second tap goes to ALL_TRACKS.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context menu items carry the playlist index as their item id and the action as their
		// group id, as added in onCreateTrackContextMenu. An id of -1, or an unknown group, goes
		// to the superclass.
		int itemIndex = menuItem.getItemId();
		// -1 means the chosen entry needs no sound permission step.
		int permission = -1;
		if (itemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case GROUP_SET_RINGTONE:
				permission = PERMISSION_RINGTONE;
				break;
			case GROUP_SET_NOTIFICATION:
				permission = PERMISSION_NOTIFICATION;
				break;
			case GROUP_SET_ALARM:
				permission = PERMISSION_ALARM;
				break;
			case GROUP_SHARE:
				if (playlist != null) {
					// The index comes from the menu built in onCreateTrackContextMenu, which adds
					// entries only for valid rows.
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						String title = formatTrackTitle(item);
						// If the formatted text is empty, the app name is shared as the source
						// instead.
						if (title.length() == 0) {
							title = getString(R.string.listening_to,
									AppColors.getSourceName(this, sourceNameResId));
						}
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						startActivity(shareIntent);
					} else {
						Toast.makeText(this,
								getString(R.string.error_could_not_get_selected_item),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG).show();
				}
				break;
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						// Only the item is stored here. onPrepareDialog starts the fetch when the
						// progress dialog is shown.
						pendingTrackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// The write-settings request runs only when that permission is missing; with it the
		// storage permission step follows at once.
		if (permission != -1) {
			if (canWriteSettings()) {
				setSoundAfterPermission(permission, itemIndex);
			} else {
				requestWriteSettingsThenSet(permission, itemIndex);
			}
		}
		// Every handled group returns true, even when the playlist or item was missing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base onCreate has already set the layout and the toolbar, so views can be found from
		// here on.
		setToolbarTitle(R.string.Audio136653_activity_title);

		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			// The controls layout is chosen at run time, and an inflate result of null hides the
			// stub instead.
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			musicControlStub.setInflatedId(View.NO_ID);
			if (musicControlStub.inflate() == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// Buttons missing from the controls get no listener, and every button present routes to
		// onClick.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle, R.id.indicator_repeat}) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// findViewById must return the recycler here. It is used without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceNameResId == -1) {
			// The resource id is looked up once per instance and kept for share texts.
			sourceNameResId = AppColors.getSourceNameResId(this);
		}

		// Whether the list needs expanding is decided from the track types and files arrays.
		isPlaylistExpandable = Playlist.isExpandable(this,
				R.array.Audio136653_track_types,
				R.array.Audio136653_track_files);
		needRefreshAction = isPlaylistExpandable;
		// If the playlist manager is already loading or expanding, after a rotation for example,
		// no second load starts. The result arrives through PlaylistManagerReceiver once onStart
		// registers it.
		if (!Audio136653_PlaylistManager.isLoadingOrExpanding(this)) {
			if (isPlaylistExpandable) {
				// The limit is one day, 1000*60*60*24 = 86,400,000 ms, which fits in an int
				// before it is widened to long.
				loadPlaylist(1000 * 60 * 60 * 24);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// This key must match the one in expandPlaylist so both paths build the same
				// playlist.
				expander.storageKey = "Audio136653/playlist_597816_605300_136653";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio136653_track_files,
						R.array.Audio136653_track_titles,
						R.array.Audio136653_track_descriptions,
						R.array.Audio136653_track_types);
				resourceExpander.loadMode = LoadMode.AUTOMATIC;
				// The stored modes are applied at build time, as in expandPlaylist.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// The in-place build needs no manager: the list is built now and shown at once,
				// and onStop does not save it because isPlaylistExpandable is false.
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else if (Audio136653_PlaylistManager.isExpanding(this)) {
			// A load in progress shows no spinner. Only an expand does.
			showRefreshProgress();
		}

		// The hardware volume keys control the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));

		// -1 means no toolbar swatch yet, so the colours come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * These are managed dialogs. trackInfoView is kept in a field so onPrepareDialog can fill it
	 * each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is inflated with no parent because the AlertDialog supplies its own
				// container.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// OK and cancel both clear showingTrackInfo, so a later
										// onPrepareDialog does not refill the views.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Each showDialog(DIALOG_GETTING_TRACK_INFO) after a removeDialog builds a new
				// progress dialog here.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				// The wait has no known length, so the progress is indeterminate.
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait stops the running fetch. removeDialog drops the
						// managed dialog so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							resetTrackInfo();
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				// Other ids go to the framework, which returns null for ids it does not know.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				// The share text prefers the service's current title, then the local current item,
				// then the app name. Example: service title "Song" with a URI-showing item "u"
				// gives the listening_to text for "Song", then a space and "u".
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String audioServiceTitle = audioService.getTrackTitle();
					// A service title equal to the no_track placeholder is skipped.
					if (audioServiceTitle != null
							&& audioServiceTitle.length() > 0
							&& !audioServiceTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, audioServiceTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = formatTrackTitle(currentItem);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							AppColors.getSourceName(this, sourceNameResId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop goes to the service by intent, whichever playlist it is on.
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshTrackList can restore it
				// when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
			// The shuffle items leave handled false, so the superclass also receives them after
			// the mode is set.
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// With no playlist, the repeat items change nothing and go on to the superclass.
				if (playlist != null) {
					setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? RepeatMode.OFF
							: item.getItemId() == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK
							: RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This item only reports that there is no current track.
				Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		// The superclass sees the item only when no case above marked it handled.
		handled = handled || super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is always shown in the toolbar, with its own icon.
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		// The refresh action exists only for an expandable playlist. Without it there is nowhere
		// to show progress.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			// Removing the item keeps refreshMenuItem null, so showRefreshProgress only records
			// its request.
			menu.removeItem(R.id.refresh);
		}

		// The base overload returns the framework's result for this menu.
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running fetch is cancelled before its reference is cleared.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		resetTrackInfo();

		// Only the reference is dropped here, and onStop has already unbound.
		audioService = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The check marks follow the stored modes, not the playlist fields.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Example: a stored SHUFFLE checks shuffle_mode_on, as does any other mode that is
				// not SEQUENTIAL.
				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem selectedMenuItem = shuffleModeMenu.findItem(id);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				int id;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedMenuItem = repeatModeMenu.findItem(id);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The position is saved on every pause, so the list scroll is kept across rotations and
		// returns to the screen.
		savePlaylistPosition();
	}

	/**
	 * This runs every time a managed dialog is shown, including when it is re-shown for a
	 * recreated activity. That is why the info fetch starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text = trackInfoTitle;
						if (text != null && text.length() > 0) {
							textView.setText(text);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each row hides itself when its text is empty, as setTrackInfoRow decides.
					setTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
					setTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
					setTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
					setTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
							trackInfoShoutcast);
					setTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
							trackInfoDescription);
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						// A live stream is queried only when isNewErrorHtml is true for its URI.
						// Otherwise the dialog opens with no stream data.
						if (isNewErrorHtml(item.uri)) {
							// The stream listener is built with this activity and the item, and
							// the task runs on item.uri.
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask(
									new StreamLoadListener(this, item));
							trackInfoTask = streamMetadataTask;
							streamMetadataTask.execute(item.uri);
						} else {
							// TrackResult.empty() is the exact instance that setTrackInfo treats
							// as no data, so the dialog shows only the title and description.
							showTrackInfo(item, TrackResult.empty());
						}
					} else if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								new TrackInfoDialogListener(this, item));
						trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							// playlist is used without a null check, because the item was taken
							// from it in onContextItemSelected.
							String folder = playlist.folder;
							// The asset path is folder/uri when a folder is set, otherwise uri
							// alone. Folder "audio" and uri "a.mp3" give "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// openFd throws an IOException for a missing or compressed asset, and
							// the catch then posts the title-only dialog.
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							if (handler != null) {
								handler.post(new Audio136653ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live nor assets are fetched by URI.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
								new TrackInfoDialogListener(this, item));
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				} else if (handler != null) {
					// With no pending item, as when the framework shows this dialog again for a
					// recreated activity, an error runnable is posted instead.
					handler.post(new TrackInfoErrorRunnable(this));
				}

				break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// This is repeated on restart only for expandable playlists. An expanded status expands
		// again, and a saved status reloads with the one-day limit.
		if (isPlaylistExpandable) {
			AdManager.resume();
			// The manager's stored status selects the step, and any other status does nothing.
			PlaylistStatus status = Audio136653_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		// An empty grantResults array, from an interrupted request, counts as a denial. The
		// pending values are cleared on every path, including codes passed to the superclass.
		boolean granted = grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (granted) {
					// The row comes from pendingItemIndex, stored before the request, because the
					// callback carries only the request code.
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_NOTIFICATION:
				if (granted) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_ALARM:
				if (granted) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// isBindRequested stops a second bind between the request and onServiceConnected. Both
		// flags are reset in onStop after unbinding.
		if (!isServiceBound && !isBindRequested) {
			isBindRequested = true;
			// bindService does not pass this action to onStartCommand. Only the startService calls
			// elsewhere deliver actions.
			Intent intent = new Intent("com.Daltalin.hatimiraqi2018.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and unregistered in onStop. The null checks keep each one
		// to a single registration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					BROADCAST_STATE_CHANGED);

			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_ERROR);
			// The default category is added so that intents which carry it still match this
			// filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Registered on the activity, so it must be unregistered in onStop, as it is there.
			this.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			this.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// onStop clears seekBar and trackTitleView, so they are found again and refilled here.
		setupSeekBar();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on every stop when it is expandable, unless a save or an expand
		// is already running.
		if (isPlaylistExpandable) {
			// A running save or expand already ends in a save, so a second save is not queued.
			if (!Audio136653_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Unbinding does not stop playback that was started through startService, so notification
		// controls keep working.
		if (isServiceBound || isBindRequested) {
			// Unbinding also covers a bind that has been requested but has not connected yet.
			unbindService(audioServiceConnection);
			isServiceBound = false;
			isBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are cleared so the next lookup finds the current layout.
		trackTitleView = null;
		seekBar = null;

		// The spinner is cleared because the receiver that would stop it is gone.
		hideRefreshProgress();
	}

	/**
	 * If the menu does not exist yet, the request is kept in startProgressWhenReady, and
	 * onCreateOptionsMenu shows it then.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {

			// The action view replaces the refresh icon with the indeterminate progress layout.
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			// A null action view brings back the item's icon.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		// A toolbar colour of -1 leaves the controls' background unchanged. The theme colour is
		// passed on even when it is -1.
		if (toolbarColor != -1) {
			// After inflation the stub is replaced, so this finds a view only if the inflated root
			// carries the music_controls id.
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// This runs from the base onPostCreate after onCreate, so these tints replace the
		// theme-based ones. A themeColor of -1 makes applyThemeColors fall back to the theme.
		applyThemeColors(themeColor);
	}

	/**
	 * Every playback broadcast is ignored unless the service is on this activity's playlist, so
	 * playback started from another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if (BROADCAST_STATE_CHANGED.equals(action)) {
					final String stateName = intent
							.getStringExtra("com.Daltalin.hatimiraqi2018.extra.STATE");

					// The extra must name a PlaybackState constant. Any other name makes valueOf
					// throw, and a missing extra fails as well.
					switch (PlaybackState.valueOf(stateName)) {
						case Preparing:
							// On Preparing, the title comes from the service, the pause button
							// shows, and the bar and time go back to 0.
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlink();
							// A title that already shows the no-track placeholder is kept, and any
							// other title is cleared when playback stops.
							if (statusText != null
									&& !statusText
									.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// Playing sets up the seek bar again, which also restarts the
							// once-a-second updater.
							setupSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							// Paused shows the play button and blinks the elapsed time until the
							// next state change.
							updatePlayPauseButtons(false);
							startBlink();
							break;
						default:
							break;
					}

					// The list is redrawn after every state change, so the rows reflect the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						// A missing position extra counts as 0.
						final int position = intent.getIntExtra("com.Daltalin.hatimiraqi2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED
						.equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track placeholder. Non-empty text that arrives
					// while the service is stopped clears the title instead, unless the title
					// already shows the placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if (BROADCAST_ERROR.equals(action)) {
					final String errorMessage = intent.getStringExtra("com.Daltalin.hatimiraqi2018.extra.ERROR_MESSAGE");

					// A null message leaves the title unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}

			}
		}
	}

	/**
	 * Takes the manager's playlist with the stored modes and hands it to the service. The service is
	 * forced onto the new instance only when it had no list or was on this same list, which is
	 * worked out against the old playlist before it is replaced. False when the manager has none.
	 */
	private boolean adoptManagerPlaylist() {
		boolean serviceTakesNewPlaylist = audioService != null
				&& (audioService.getPlaylist() == null
				|| audioService.getPlaylist().isSamePlaylist(playlist));

		// The modes are read before the playlist is replaced, so the stored preferences win over
		// whatever the loaded list holds.
		RepeatMode repeatMode = getRepeatMode();
		ShuffleMode shuffleMode = getShuffleMode();

		Playlist loadedPlaylist = Audio136653_PlaylistManager.getCurrentPlaylist();
		if (loadedPlaylist == null) {
			// If the manager has no playlist, the current one and the service are left untouched.
			return false;
		}
		playlist = loadedPlaylist;
		playlist.repeatMode = repeatMode;
		playlist.shuffleMode = shuffleMode;

		// The service is synced before the adapter is refreshed, so the current index taken from
		// the service is already set when the rows are drawn.
		syncServicePlaylist(playlist);

		refreshTrackList();

		updateIndicators();

		// startIndex is reset to 0 with every hand-over in this class.
		if (serviceTakesNewPlaylist) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
		return true;
	}

	/**
	 * Receives results from the playlist manager service started by loadPlaylist, expandPlaylist
	 * and savePlaylist. The actions must match the BROADCAST_PLAYLIST_* strings that service
	 * sends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				if (adoptManagerPlaylist()) {
					// A loaded list is saved again after the modes are applied. The EXPANDED
					// branch does not save, because expandPlaylist already asks the manager to
					// save after expanding.
					savePlaylist();

					// The seek bar is set up again because the service may now hold this list.
					setupSeekBar();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlink();
					}
				}

			} else if (BROADCAST_PLAYLIST_EXPANDED
					.equals(action)) {
				// The result is not checked, and the spinner is hidden either way.
				adoptManagerPlaylist();

				hideRefreshProgress();
			} else if (BROADCAST_PLAYLIST_NOT_LOADED
					.equals(action)) {
				// If there is no usable saved playlist, it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				final String statusName = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS");

				// valueOf throws if the status name is not a PlaylistStatus constant. Only an
				// expanding error changes the UI, by stopping the refresh spinner.
				if (statusName != null
						&& PlaylistStatus.valueOf(statusName) == PlaylistStatus.ERROR_EXPANDING) {
					hideRefreshProgress();
				}
			}
		}
	}

}
