/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome with a broadcast. LOAD reads a playlist file and rejects it when
 * it is older than a maximum age. EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. The current playlist
 * lives in a static field shared by these actions. Every status change is also written to
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * CANCEL is handled on the main thread in onStartCommand, which sets flags that the running job
 * checks.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio136646_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread. playlistFile is replaced on each load and each save.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by CANCEL and never cleared in this class, so once set it stays true for the life
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio136646_PlaylistManager()
	{
		super("Audio136646_PlaylistManager");
		// Only the in-memory value; nothing is written to preferences until updateStatus is
		// called.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
    public void onCreate()
    {
		super.onCreate();
    }

    @Override
    public void onDestroy()
    {
    	// An unfinished file load or save is marked cancelled, unless the status is SAVING, in
    	// which case the file state is left alone.
    	if( status != PlaylistStatus.SAVING &&
    		playlistFile != null &&
    		( playlistFile.isLoading() ||
    		  playlistFile.isSaving() ) )
    	{
    		playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    	}

    	if( playlistExpander != null &&
    		( playlistExpander.isPending() ||
    		  playlistExpander.isRunning() ) )
    	{
    		playlistExpander.cancel();
    	}

        super.onDestroy();
    }

    private void updateStatus(PlaylistStatus status)
    {
    	// The field is set before persisting, so a following broadcastError reports this same
    	// status.
    	this.status = status;
    	
    	SharedPreferences settings = 
    		getSharedPreferences( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager", MODE_PRIVATE );
    	if( settings != null )
    	{
    	    SharedPreferences.Editor editor = settings.edit();
    	    if( editor != null )
    	    {
        	    editor.putString( "STATUS", status.name() );
        	    // commit() writes synchronously, so readStatus called from elsewhere right
        	    // afterwards sees the new value.
        	    editor.commit();    	    
    	    }
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
    	// reach a job already running in onHandleIntent. The CANCEL intent is still passed to
    	// super and later arrives at onHandleIntent, where it does nothing.
    	if( intent != null )
    	{
    		String action = intent.getAction();
    		
    		if( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.action.CANCEL".equals( action ) )
    		{
    			cancelled = true;
            	if( playlistFile != null )
            		playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            	if( playlistExpander != null )
            		playlistExpander.cancel();
            	stopSelf();
    		}
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.action.LOAD".equals( action ) )
            {
            	updateStatus( PlaylistStatus.LOADING );

            	final String filename = 
            		intent.getStringExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME" );
            	// The default is 86400000 ms, which is 24 hours. A value of zero or less turns off
            	// the age check in loadPlaylist.
            	final long maxAgeMillisecs = 
            		intent.getLongExtra( 
            				"com.Daltalin.hatimiraqi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            				86400000L );
            	// A null or empty filename skips loading and reports ERROR_LOADING.
            	if( filename != null && !"".equals( filename ) )
            	{
            		Playlist p = loadPlaylist( filename, maxAgeMillisecs );

            		// Any of the three cancel signals, seen after loading, turns the result into
            		// CANCELLED_LOADING.
            		if( !cancelled && 
            				( playlistFile == null ||
            				  ! playlistFile.isCancelled()
            				) &&
            				( playlistExpander == null || 
            				  ! playlistExpander.isCancelled() 
            				)
            		)
            		{
            			// On success loadPlaylist has already set FRESH. On null, NOT_LOADED
            			// carries the status loadPlaylist left, for example STALE when the file is
            			// too old, or still LOADING when the file was cancelled or failed.
            			if( p != null )
            			{
            				if( p != null )
            				{
            					Intent broadcastIntent = new Intent();
            					broadcastIntent.setAction( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            					Audio136646_PlaylistManager.setCurrentPlaylist( p );
            					broadcastIntent.putExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename );
            					sendBroadcast( broadcastIntent );
            				}
            			}
            			else
            			{
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            				broadcastIntent.putExtra( 
            						"com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS", this.status.name() );
            				broadcastIntent.putExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename );
            				sendBroadcast( broadcastIntent );
            			}
            		}
            		else
            		{
            			updateStatus( PlaylistStatus.CANCELLED_LOADING );
            			broadcastError( filename, null );
            		}
            	}
            	else
            	{
            		updateStatus( PlaylistStatus.ERROR_LOADING );
            		broadcastError( filename, null );
            	}
            } else
            if( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.action.EXPAND".equals( action ) )
            {
            	// Needs a current playlist from an earlier LOAD or EXPAND; otherwise it reports
            	// ERROR_EXPANDING with neither a filename nor an id.
            	updateStatus( PlaylistStatus.EXPANDING );

            	Playlist basePlaylist = Audio136646_PlaylistManager.getCurrentPlaylist();
            	if( basePlaylist != null )
            	{
            		final String basePlaylistId = basePlaylist.id;
            		// The four ids are passed directly to getStringArray, so each must name a
            		// string-array resource.
            		final int filesResId = 
            			intent.getIntExtra( 
            					"com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILES_RES_ID", 
            					0 );
            		final int titlesResId = 
            			intent.getIntExtra( 
            					"com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TITLES_RES_ID", 
            					0 );
            		final int descriptionsResId = 
            			intent.getIntExtra( 
            					"com.Daltalin.hatimiraqi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            					0 );
            		final int trackTypesResId = 
            			intent.getIntExtra( 
            					"com.Daltalin.hatimiraqi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            					0 );

            		final String saveFilename = 
            			intent.getStringExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME" );
            		// Requires the flag and a filename other than "". A missing (null) filename
            		// still passes this test, and savePlaylist then reports ERROR_SAVING.
            		final boolean saveAfterExpanding = 
            				! "".equals( saveFilename ) &&
            				intent.getBooleanExtra(
            						"com.Daltalin.hatimiraqi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            						false );
            	
            		Playlist p = null;

            		if( ! cancelled )
            		{
            			if( basePlaylist != null )
            			{
            				Resources resources = getResources();
            				if( resources != null )
            				{
            					// Kept in a field so that CANCEL and onDestroy can cancel it while
            					// it runs; the base playlist's metadata is copied onto it.
            					playlistExpander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.title );
            					if( playlistExpander != null )
            					{
            						String[] files = resources.getStringArray( filesResId );
            						String[] titles = resources.getStringArray( titlesResId );
            						String[] descriptions = resources.getStringArray( descriptionsResId );
            						String[] trackTypes = resources.getStringArray( trackTypesResId );
                	
            						playlistExpander.description = basePlaylist.description;
            						playlistExpander.imageUrl = basePlaylist.imageUrl;
            						playlistExpander.author = basePlaylist.author;
            						playlistExpander.link = basePlaylist.link;
            						p = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
            					}
            				}
            			}
            		}

            		// A cancel, before or during the expansion, takes priority over any playlist it returned.
            		if( cancelled || ( playlistExpander != null && 
            			  playlistExpander.isCancelled() ) )
            		{
            			updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
            			broadcastError( null, basePlaylistId );
            		}
            		else
            		if( p != null )
            		{
            			// The expanded playlist replaces the current one before the broadcast. The
            			// optional save then moves the status on to SAVING, and then to SAVED or
            			// ERROR_SAVING.
            			updateStatus( PlaylistStatus.EXPANDED );
            		
            			if( p != null )
            			{
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            				Audio136646_PlaylistManager.setCurrentPlaylist( p );
            				broadcastIntent.putExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.PLAYLIST_ID", p.id );
            				sendBroadcast( broadcastIntent );
            			}
                    
            			if( saveAfterExpanding )
            			{
            				savePlaylist( p, saveFilename );
            			}
            		}
            		else
            		{
            			// Reached when no cancel occurred and no playlist was built.
            			updateStatus( PlaylistStatus.ERROR_EXPANDING );
            			broadcastError( null, basePlaylistId );
            		}
            	}
            	else
            	{
            		updateStatus( PlaylistStatus.ERROR_EXPANDING );
            		broadcastError( null, null );
            	}
            } else
            if( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.action.SAVE".equals( action ) )
            {
            	// Saves whatever playlist is current; savePlaylist itself reports a null playlist
            	// or filename as ERROR_SAVING.
            	updateStatus( PlaylistStatus.SAVING );

            	Playlist p = Audio136646_PlaylistManager.getCurrentPlaylist();
            	final String filename = 
            		intent.getStringExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME" );

            	savePlaylist( p, filename );
            } else 
            if( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.action.CANCEL".equals( action ) )
            {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null on cancel, on failure, on a stale file, when the file is missing and on an I/O
     * error, each case leaving its own status. The time is read before open, so time spent opening
     * does not count toward the age.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist p = null;

	    playlistFile = 
	    	new Playlist.PlaylistFile();

	    if( playlistFile != null )
	    {
			try
	    	{
	    		final long now = System.currentTimeMillis();
	
				playlistFile.open( this, filename );
	
				// On cancel or failure no status is set here, so LOADING remains.
				if( ! playlistFile.isCancelled() )
				{
					if( ! playlistFile.hasFailed() )
					{
						// With a max age of 86400000, a file stamped 90000000 ms ago is STALE. A
						// timestamp in the future gives a negative age and is also treated as
						// stale.
						long ageMilisecs = now - playlistFile.timestamp;
		
			    		if( maxAgeMillisecs > 0 &&
			    			( ageMilisecs < 0 ||
			    			  ageMilisecs > maxAgeMillisecs ) )
			    		{
			    			// The loaded playlist is too old. Ignore it.
			    			updateStatus( PlaylistStatus.STALE );
			    		}
			    		else
			    		{
			    			p = playlistFile.readPlaylist( this );
			    			updateStatus( PlaylistStatus.FRESH );
			    		}
					}
				}
	    	}
	    	catch( FileNotFoundException fnfex )
	    	{
	    		// This catch must come before the IOException catch, because FileNotFoundException
	    		// is its subclass; in the other order NOT_FOUND would never be reported.
	    		updateStatus( PlaylistStatus.NOT_FOUND );
	    	}
	    	catch( IOException ioex )
	    	{
	    		ioex.printStackTrace();
	    		updateStatus( PlaylistStatus.ERROR_LOADING );
	    	}
		}

		return p;
	}

    /**
     * Every failure path broadcasts ERROR with the filename and the ERROR_SAVING status.
     */
    private void savePlaylist( Playlist p, String filename )
	{
		if( p == null || 
			filename == null ||
			"".equals( filename ) )
		{
	    	updateStatus( PlaylistStatus.ERROR_SAVING );
	    	broadcastError( filename, null );
			return;
		}
		else
		{
	    	updateStatus( PlaylistStatus.SAVING );

		    // Replacing the field lets CANCEL act on this write; onDestroy leaves it alone because
		    // the status is SAVING.
		    playlistFile = 
		    	new Playlist.PlaylistFile( p );

		    if( playlistFile != null )
		    {
		    	try
		    	{
			    	playlistFile.write( this, filename );

		        	updateStatus( PlaylistStatus.SAVED );
			    	
		        	Intent broadcastIntent = new Intent();
		    	    broadcastIntent.setAction( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		    	    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    	    broadcastIntent.putExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename );
		    	    sendBroadcast( broadcastIntent );
		    	    
			    	// Returning here skips the shared error path below, which is reached only
			    	// after an IOException.
			    	return;
		    	}
		    	catch( IOException ioex )
		    	{
		    		ioex.printStackTrace();
		    	}
		    }
	    	
	    	updateStatus( PlaylistStatus.ERROR_SAVING );
	    	broadcastError( filename, null );
		}
	}
    
    /**
     * Sends the current status field, so callers call updateStatus first. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
    	Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager.broadcast.ERROR" );
	    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	    broadcastIntent.putExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.STATUS", this.status.name() );
	    if( filename != null )
	    	broadcastIntent.putExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.FILENAME", filename );
	    if( playlistId != null )
	    	broadcastIntent.putExtra( "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.PLAYLIST_ID", playlistId );
	    sendBroadcast( broadcastIntent );
    }
    
	/**
	 * Reads the persisted status, falling back to UNKNOWN when none has been stored. A stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static 
	PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences settings = 
    		context.getSharedPreferences( "com.Daltalin.hatimiraqi2018.Audio136646.PlaylistManager", MODE_PRIVATE );
    	if( settings != null )
    	{
    	    final String STATUS_KEY = "STATUS";
    		if( settings.contains( STATUS_KEY ) )
    		{
	    		String statusName = settings.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
	    		status = PlaylistStatus.valueOf( statusName );
    		}
    	}
	    
	    return status;
	}
	
	static 
	boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus( context );
		boolean result = status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static 
	boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus( context );
		// EXPANDING counts as loading here and as saving in isSaving.
		boolean result = status == PlaylistStatus.LOADING || 
						 status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static 
	boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus( context );
		boolean result = status == PlaylistStatus.SAVING || 
						 status == PlaylistStatus.EXPANDING;
		return result;
	}

	static Playlist getCurrentPlaylist() 
	{
		return Audio136646_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		Audio136646_PlaylistManager.currentPlaylist = playlist;
	}
	
}
