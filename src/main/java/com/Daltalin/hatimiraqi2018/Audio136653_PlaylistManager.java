/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions. The loaded or expanded playlist is kept in a static field, so
 * EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Each
 * step writes a PlaylistStatus name into private shared preferences, which the static query
 * methods read back from any context. Outcomes go out as broadcasts carrying the file name,
 * playlist id or status as extras. CANCEL is caught in onStartCommand on the main thread, where it
 * sets volatile flags and cancels the running task; onHandleIntent checks these after each step.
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

public class Audio136653_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers of getCurrentPlaylist; replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * may mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile			fileTask;

	private volatile Playlist.PlaylistExpander		expandTask;

	/**
	 * Set only in onStartCommand. Once true, the LOAD and EXPAND branches report cancellation for
	 * any later intent this instance handles.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; broadcastError reads it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio136653_PlaylistManager() {
    	
        super("Audio136653_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
    	
		return currentPlaylist;
	}

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is young
     * enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * LOADING when the task was cancelled or failed. Example: with expiry 86,400,000 and a
     * timestamp 90,000,000 ms old, the difference exceeds expiry, so the result is STALE. A
     * timestamp in the future also counts as stale, and an expiry of 0 or less turns the age check
     * off.
     */
    private Playlist loadPlaylist(final String filename, final long expiryTimeSpanMillis) {
        
    	Playlist		playlist = null;
        
    	fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
        	
        	try {
        		
        		// The clock is read before opening, so time spent in open is not added to the
        		// file's age.
        		final long nowMillis = System.currentTimeMillis();
        		fileTask.open(this, filename);

    			if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
    				
    				final long timeDiffMillis = nowMillis - fileTask.timestamp;
    				if (expiryTimeSpanMillis > 0 && (timeDiffMillis < 0 || timeDiffMillis > expiryTimeSpanMillis))
    					setStatus(PlaylistStatus.STALE);
    				else {
    					
        				playlist = fileTask.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
    			}
        	}
        	catch (FileNotFoundException e) {
        		
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e) {
        		
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
    	return playlist;
    }

	/**
	 * Works without a running service. It returns UNKNOWN when nothing is stored, and valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus 	status = PlaylistStatus.UNKNOWN;

		// This preferences name must match the one setStatus writes to, or the two sides will not
		// see each other's state.
		final SharedPreferences prefs = context.getSharedPreferences("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS"))
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		
		currentPlaylist = playlist; 
	}
	
    /**
     * Needs a non-null playlist and a non-empty name. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the name. Bad arguments or an IOException fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		
    		setStatus(PlaylistStatus.SAVING);
    		
        	fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null)
            	return;
            	
        	try {
        		
				fileTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notificar que se salvo la lista de reproduccion
				final Intent intent = new Intent();
				intent.setAction("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);

				// This return keeps a successful save from reaching the error path below.
				return;
			}
        	catch (IOException e) {
        		
				e.printStackTrace();
			}
    	}

    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Updates the field first, because broadcastError reads it. commit writes synchronously, so
     * readStatus callers see the new value at once, at the cost of blocking the worker thread.
     */
    private void setStatus(final PlaylistStatus value) {
    	
    	status = value;

    	final SharedPreferences prefs = getSharedPreferences("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	
	    	final SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	
		    	editor.putString("STATUS", status.name());
		    	editor.commit();
		    }
	    }
    }
    
    /**
     * Callers must call setStatus before this, since the STATUS extra comes from the current
     * field.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	
		final Intent intent = new Intent();
		intent.setAction("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
			intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
			intent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
    }

    /**
     * These helpers read only the persisted status, so they reflect the last state written even
     * after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	
    	final PlaylistStatus 	status = readStatus(context);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	
    	final PlaylistStatus 	status = readStatus(context);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {

	    super.onCreate();
	}
    
	@Override
	public void onDestroy() {
		
		// When status is SAVING the file task is left alone, so a write in progress is not marked
		// cancelled on destroy.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
			
			fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			
			expandTask.cancel();
		}

		super.onDestroy();
	}
    
    @Override   
    protected void onHandleIntent(final Intent intent) {
    	
        if (intent != null) {
        	
            final String action = intent.getAction();
            if ("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.action.LOAD".equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME");
        		// The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
        		final long expiryTimeSpanMillis = intent.getLongExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        		
        		if (filename == null || "".equals(filename)) {
            		
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			
            		return;
            	}
        		
        		final Playlist  playlist = loadPlaylist(filename, expiryTimeSpanMillis);
    			// Cancellation is checked before the result, so a cancelled load reports
    			// CANCELLED_LOADING even when a playlist came back.
    			if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
    				
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			
    			} else if (playlist != null) {
    				
            		if (playlist != null) {
            			
        				// Notificar que se carg√≥ la lista de reproduccion
        				final Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.PLAYLIST_LOADED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The static playlist is set before sendBroadcast, so receivers calling
        				// getCurrentPlaylist see the new one.
        				currentPlaylist = playlist;
        				broadcastIntent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename);
        				sendBroadcast(broadcastIntent);
            		}
            		
    			} else {
    				
    				// The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
    				// ERROR_LOADING or, after a cancelled or failed open, LOADING.
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS", status.name());
    				broadcastIntent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(broadcastIntent);
    			}
            	
            } else if ("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.action.EXPAND".equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from the static playlist; if it is null, the outer else reports
            	// ERROR_EXPANDING with neither file name nor id.
            	final Playlist          playlist = currentPlaylist;
        		final String            playlistId;
            	final String            filename;
            	final boolean           saveAfterExpanding;
        		final Playlist          expandedPlaylist;
            	
        		if (playlist != null) {
        			
        			playlistId = playlist.id;
                	// All four resource ids default to 0, and getStringArray throws
                	// Resources.NotFoundException for an id that does not exist, so callers must
                	// supply each one.
                	final int           fileNamesResId = intent.getIntExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int           contentTitlesResId = intent.getIntExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int           contentDescriptionsResId = intent.getIntExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int           contentTypesResId = intent.getIntExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		filename = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME");
            		// An empty name turns saving off. A null name can still leave the flag true,
            		// and savePlaylist then reports ERROR_SAVING.
            		saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            		if (cancelled) {
        				
                    	expandedPlaylist = null;
                    	
        			} else if (playlist != null) {
        				
                		final Resources         resources = getResources();
                		if (resources != null) {
                			
                			// The expander gets the source's id and title here, and its author,
                			// image URL, description and genre below, before expand runs.
                			expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		if (expandTask != null) {
                    			
                    			final String[]          contentFiles = resources.getStringArray(fileNamesResId);
        	                    final String[]          contentTitles = resources.getStringArray(contentTitlesResId);
        	                    final String[]          contentDescriptions = resources.getStringArray(contentDescriptionsResId);
        	                    final String[]          contentTypes = resources.getStringArray(contentTypesResId);
        	                    expandTask.author = playlist.author;
        	                    expandTask.imageUrl = playlist.imageUrl;
        	                    expandTask.description = playlist.description;
        	                    expandTask.genre = playlist.genre;
        	                    expandedPlaylist = expandTask.expand(contentFiles, contentTitles, contentDescriptions, contentTypes).build();
        	                    
                    		} else
                    			expandedPlaylist = null;
                		} else
                			expandedPlaylist = null;
        			} else
        				expandedPlaylist = null;

    				// As with loading, cancellation takes precedence over a successful result.
    				if (cancelled || expandTask != null && expandTask.isCancelled()) {
        				
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
                    	
        			} else if (expandedPlaylist != null) {
        				
        				//Expanded ok!
        				setStatus(PlaylistStatus.EXPANDED);

                		if (expandedPlaylist != null) {
                			
            				// Notificar que se cargaro la lista de reproduccion
            				final Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The expanded playlist replaces the static one before the broadcast,
            				// so receivers see it.
            				currentPlaylist = expandedPlaylist;
            				broadcastIntent.putExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            				sendBroadcast(broadcastIntent);
                		}
                		
    					// Saving runs after the EXPANDED broadcast, so the persisted status moves
    					// on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
    					if (saveAfterExpanding)
    						savePlaylist(expandedPlaylist, filename);
        			} else {
        				
        				//Expansion error!
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
        			}
        			
        		} else {
        			
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        		}
            	
            } else if ("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.action.SAVE".equals(action)) {
            	
            	// savePlaylist sets SAVING again. With no current playlist it ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra("com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME");
            	
        		savePlaylist(currentPlaylist, filename);
            	
            } else if ("com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.action.CANCEL".equals(action))
            	;
        }
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    
		// CANCEL is handled here on the main thread so it takes effect while the worker is still
		// busy. The intent is still passed to super, which queues it for onHandleIntent, where
		// CANCEL does nothing.
		if (intent != null && "com.Daltalin.hatimiraqi2018.Audio136653.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			// stopSelf leads to onDestroy, which cancels any file or expander task still loading,
			// saving or running.
			stopSelf();
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}

}
