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
 * <p>An IntentService subclass for loading, expanding and saving playlists in the background.</p>
 *
 * <p>Supported actions (defined as String constants in this class):</p>
 * <ul style="list-style-type:disc">
 * <li>ACTION_LOAD</li>
 * <li>ACTION_EXPAND</li>
 * <li>ACTION_SAVE</li>
 * <li>ACTION_CANCEL</li>
 * </ul>
 *
 * <p>On completion, the service broadcasts an Intent with one of these actions:</p>
 * <ul style="list-style-type:disc">
 * <li>BROADCAST_PLAYLIST_LOADED</li>
 * <li>BROADCAST_PLAYLIST_NOT_LOADED</li>
 * <li>BROADCAST_PLAYLIST_EXPANDED</li>
 * <li>BROADCAST_PLAYLIST_SAVED</li>
 * <li>BROADCAST_ERROR</li>
 * </ul>
 */
public class Audio136650_PlaylistManager extends IntentService {

	// ----------------------------------------------------------------------------------
	// Public/package-protected member variables
	// ----------------------------------------------------------------------------------

	// Preferences constants
	/** file name for storing preferences shared by this class */
	public static final String PREFS = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager";
	/** preferences key under which the name of the current {@link PlaylistStatus} is stored */
	public static final String STATUS = "STATUS";

	// Intent action constants
	/** value of {@code android.content.Intent action} in request to expand current playlist */
	public static final String ACTION_EXPAND = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.action.EXPAND";
	/** value of {@code android.content.Intent action} in request to load a playlist */
	public static final String ACTION_LOAD = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.action.LOAD";
	/** value of {@code android.content.Intent action} in request to save the current playlist */
	public static final String ACTION_SAVE = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.action.SAVE";
	/** value of {@code android.content.Intent action} in request to cancel */
	public static final String ACTION_CANCEL = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.action.CANCEL";

	// Intent extra keys and sub-keys
	/** key for {@link java.lang.String} file name in {@code android.content.Intent} extras */
	public static final String EXTRA_FILENAME = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME";
	/** key for {@link java.lang.String} playlist ID in {@code android.content.Intent} extras */
	public static final String EXTRA_PLAYLIST_ID = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.PLAYLIST_ID";
	/** key for int in the {@code android.content.Intent} extras, is integer resource ID
	 * for retrieving array of playlist item media file names from the application's resources. */
	public static final String EXTRA_FILES_RES_ID = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID";
	/** key for int in {@code android.content.Intent} extras, is integer resource ID
	 * for retrieving array of playlist item titles from the application's resources. */
	public static final String EXTRA_TITLES_RES_ID = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID";
	/** key for int in {@code android.content.Intent} extras, is integer resource ID
	 * for retrieving array of playlist item descriptions from the application's resources. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** key for int in {@code android.content.Intent} extras, is integer resource ID
	 * for retrieving array of playlist item track types from the application's resources. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** key for long in the {@code android.content.Intent} extras, age in milliseconds, only
	 * playlist files younger than this value will be parsed into a {@link Playlist} object */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** key for boolean in the {@code android.content.Intent} extras, if true, a save action is performed after the {@link #ACTION_EXPAND action} completes */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** key for the name of the current {@link PlaylistStatus} in the extras of the {@link #BROADCAST_ERROR} and {@link #BROADCAST_PLAYLIST_NOT_LOADED} Intents */
	public static final String EXTRA_STATUS = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS";

	// Broadcast action constants
	/** value of {@code android.content.Intent action} when the {@link #ACTION_EXPAND} has completed this service's operation and broadcasting to registered {@link android.content.BroadcastReceiver}s */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast." +
			"PLAYLIST_EXPANDED";
	/** value of {@code android.content.Intent action} when the {@link #ACTION_LOAD} has completed this service's operation and broadcasting to registered {@link android.content.BroadcastReceiver}s */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast." +
			"PLAYLIST_LOADED";
	/** value of {@code android.content.Intent action} when the {@link #ACTION_SAVE} has completed this service's operation and broadcasting to registered {@link android.content.BroadcastReceiver}s */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast." +
			"PLAYLIST_SAVED";
	/** value of {@code android.content.Intent action} when an error occurs in this service and it broadcasts an alert to registered {@link android.content.BroadcastReceiver}s.
	 * the intent extras will contain the name of the status that was reached, and the file name or playlist ID if known. */
	public static final String BROADCAST_ERROR = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast." +
			"ERROR";
	/** value of {@code android.content.Intent action} when a playlist file was not loaded.
	 * the intent extras will contain the name of the status that was reached and the file name. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Daltalin.hatimiraqi2018.Audio136650.PlaylistManager.broadcast." +
			"PLAYLIST_NOT_LOADED";

	// ----------------------------------------------------------------------------------
	// Private/package-protected member variables
	// ----------------------------------------------------------------------------------

	/**
	 * current playlist
	 */
	private static Playlist currentPlaylist;
	/**
	 * task reading or writing the playlist file
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Task expanding the current playlist. Like playlistFile and cancelled, it is volatile because
	 * onStartCommand and onDestroy touch it on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * set when a cancel request arrives
	 */
	private volatile boolean cancelled;

	/**
	 * stored in preferences and broadcast via alert when this service is stopped due to an error
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService.
	 */
	public Audio136650_PlaylistManager() {
		super("Audio136650_PlaylistManager");
	}

	/**
	 * Static, so it is shared by every instance of the service and outlives it. It is null until a
	 * load or expand succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the task
	 * is cancelled or failed, no status is set here, so the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if ( playlistFile != null ) {
			long now = System.currentTimeMillis();
			try {
				playlistFile.open(this, filename);
				if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() ) {
					long fileAge = now - playlistFile.timestamp;
					// A maxAgeMillis of 0 or less disables the check. A negative age means a
					// timestamp in the future, and that counts as stale. With the default
					// 86,400,000 ms (24 h), a file written 25 h ago is stale.
					if ( maxAgeMillis > 0 && ((fileAge < 0) || (fileAge > maxAgeMillis)) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service. It returns UNKNOWN when
	 * the key is absent. The stored string must be a PlaylistStatus name, as setStatus writes it;
	 * Enum.valueOf rejects anything else.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ( pref != null ) {
			if ( pref.contains(STATUS) ) {
				status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, as
	 * does an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if ( playlistFile != null ) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio136650_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio136650_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and the preferences. commit() writes synchronously, so receivers
	 * calling getStatus see the new value once a following broadcast arrives.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio136650_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio136650_PlaylistManager.EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra(Audio136650_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(Audio136650_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish. Other file tasks are
		// cancelled by setting their state directly.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if(playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one request at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;
				if ( filename != null && !"".equals(filename) ) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, so even a loaded playlist is discarded.
					// cancelled is never reset, and both task fields keep the last task, so a
					// cancellation seen earlier in this instance also marks this load as
					// cancelled.
					if ( cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio136650_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio136650_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio136650_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio136650_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on a successful load, before receivers are told.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio136650_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = currentPlaylist;
				if ( basePlaylist != null ) {
					final String playlistId = basePlaylist.id;
					// A missing extra gives 0, which is not a valid resource ID, so getStringArray
					// throws. All four IDs are required.
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrived before the expansion started skips it.
					if( !cancelled && basePlaylist != null ) {
						Resources resources = getResources();
						if( resources != null ) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if( playlistExpander != null ) {
								String[] files = resources.getStringArray(FILES_RES_ID);
								String[] titles = resources.getStringArray(TITLES_RES_ID);
								String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
								String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.link = basePlaylist.link;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.updated = basePlaylist.updated;
								// Runs synchronously on the worker thread. onStartCommand can
								// cancel it from the main thread.
								expanded = playlistExpander.expand(
										files, titles, descriptions, trackTypes
								).build();
							}
						}
					}
					// A cancellation is reported even if expand returned a playlist.
					if( cancelled || playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if( expanded != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						if( expanded != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio136650_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getPlaylist get the
							// expanded list.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(Audio136650_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// The EXPANDED broadcast goes out first, then either SAVED or ERROR.
						if( saveAfterExpanding ) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the request arrives, so a cancel takes effect without
	 * waiting behind queued work. stopSelf leads to onDestroy, which repeats the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if ( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Also queues the intent, CANCEL included, for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
