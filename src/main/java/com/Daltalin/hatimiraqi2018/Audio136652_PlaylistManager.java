/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * file if it is recent enough, expanding the current playlist with tracks from string-array
 * resources, and saving a playlist to a file. Each job records its progress as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so other components can query it through the
 * static readStatus helpers. Each job reports its outcome with a default-category broadcast. The
 * loaded or expanded playlist is kept in a static field shared with callers. A CANCEL intent is
 * acted on in onStartCommand, outside the queue, by flagging and cancelling the file or expand
 * task in progress.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio136652_PlaylistManager extends IntentService {	
	
	/**
	 * Outcome broadcasts; the error and not-loaded ones carry EXTRA_STATUS, the PlaylistStatus
	 * name at the moment of sending.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED =
		"com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED =
		"com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED =
		"com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = 
		"com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.broadcast.ERROR";
	
	private final static String CATEGORY_BROADCAST_DEFAULT =
		Intent.CATEGORY_DEFAULT;

	private final static String ACTION_LOAD =
		"com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND =
	    "com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = 
	    "com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = 
	    "com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager.action.CANCEL";
	
	// SharedPreference names
	public final static String PLAYLIST_MANAGER_PREFS = 
		"com.Daltalin.hatimiraqi2018.Audio136652.PlaylistManager";	
    /**
     * Key under which setStatus stores the enum name; readStatus parses it back with valueOf.
     */
    public final static String LAST_STATUS_PREF = "STATUS";
	
	// Intent extras
	public final static String EXTRA_FILENAME = 
	    "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = 
        "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS =
	    "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = 
	    "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = 
        "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = 
        "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = 
        "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
        "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * Static so the result outlives this service instance, which IntentService stops once its
     * queue is empty; read and replaced through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for EXTRA_STATUS and for onDestroy's SAVING check;
     * setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	
	public Audio136652_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio136652_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(Audio136652_PlaylistManager.PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio136652_PlaylistManager.LAST_STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio136652_PlaylistManager.LAST_STATUS_PREF, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING is reported by all three helpers, since an expand job may go on to save in the
	 * same run.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit() writes before returning, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences(Audio136652_PlaylistManager.PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(Audio136652_PlaylistManager.LAST_STATUS_PREF, status.name()).commit();
			}
		}
	}
	
	/**
	 * Sends whatever the status field holds, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(CATEGORY_BROADCAST_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns the playlist only when the file opened, was neither cancelled nor failed, and is
	 * fresh enough; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING when the task was cancelled or failed after opening.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		fileTask = new Playlist.PlaylistFile();
		
		if (fileTask != null) {
			try {
				// The clock is read before open, so time spent opening does not count toward the
				// file's age.
				long currTimeMillisecs = System.currentTimeMillis();
				fileTask.open(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long ageMillisecs = currTimeMillisecs - fileTask.timestamp;
					// A maxAgeMillisecs of 0 or less skips the age check. With the default
					// 86,400,000 ms (24 h), a file stamped 2 h ago has age 7,200,000 and is read
					// as FRESH; one stamped 25 h ago, or in the future (negative age), is STALE
					// and not read.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						newPlaylist = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
			    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast; an IOException during the write ends on the same path.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in fileTask so CANCEL can reach it; onDestroy leaves it alone while the
			// status is SAVING.
			fileTask = new Playlist.PlaylistFile(playlistToSave);
			if (fileTask == null) {
				return;
			}
			
			try {
				fileTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Audio136652_PlaylistManager.CATEGORY_BROADCAST_DEFAULT);
				broadcastIntent.putExtra(Audio136652_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
				fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		
		// An expand that is pending or running is cancelled whatever the status.
		if (expandTask != null) {
			 if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			 }
		}
		
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);
								
				// A missing or empty filename fails at once with ERROR_LOADING, before any file
				// task is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
			
					// Cancellation is checked before the result, so a playlist read just as CANCEL
					// arrives is discarded and currentPlaylist keeps its old value.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio136652_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Audio136652_PlaylistManager.CATEGORY_BROADCAST_DEFAULT);
							// Set before sendBroadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = result;
							broadcastIntent.putExtra(Audio136652_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
					    // Null result without cancellation: the status tells why, being STALE,
					    // NOT_FOUND, ERROR_LOADING, or still LOADING if the file task failed after
					    // opening.
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(Audio136652_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Audio136652_PlaylistManager.CATEGORY_BROADCAST_DEFAULT);
					    broadcastIntent.putExtra(Audio136652_PlaylistManager.EXTRA_STATUS, status.name());
					    broadcastIntent.putExtra(Audio136652_PlaylistManager.EXTRA_FILENAME, filename);
					    sendBroadcast(broadcastIntent);
				    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				// Local snapshot, so the whole expansion works from one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist currPlaylist = currentPlaylist;
				
				if (currPlaylist != null) {
				    // All four array ids must be supplied; a missing extra defaults to 0, which is
				    // not a resource id getStringArray can resolve.
				    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, while a null one still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					    EXTRA_SAVE_AFTER_EXPANDING, false);
				
				    if (!cancelled && currPlaylist != null) {
				        Resources resources = getResources();
				        if (resources != null) {
				            expandTask = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
				            if (expandTask != null) {
				                String[] files, titles, descriptions, trackTypes;
				                files = resources.getStringArray(filesResId);
				                titles = resources.getStringArray(titlesResId);
				                descriptions = resources.getStringArray(descriptionsResId);
				                trackTypes = resources.getStringArray(trackTypesResId);
				                expandTask.description = currPlaylist.description;
				                expandTask.imageUrl = currPlaylist.imageUrl;
				                expandTask.author = currPlaylist.author;
				                expandTask.link = currPlaylist.link;
				                result = expandTask.expand(files, titles, descriptions, trackTypes).build();
				            }
				        }
				    }
				    
				    // Cancellation wins over a built result, leaving currentPlaylist unchanged.
				    if (cancelled || this.expandTask != null && this.expandTask.isCancelled()) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, currPlaylist.id);
				    } else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio136652_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Audio136652_PlaylistManager.CATEGORY_BROADCAST_DEFAULT);
							// Replaced before the broadcast, as in LOAD, so receivers read the
							// expanded playlist.
							currentPlaylist = result;
							broadcastIntent.putExtra(Audio136652_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs inside this same job, moving the status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
						    savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currPlaylist.id);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null currentPlaylist or filename
                // itself.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, filename);                
            } else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time and would reach it only after the running job ends; super still queues
			// it, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				// Stopping the service leads to onDestroy, which also cancels any task still
				// loading or expanding.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
