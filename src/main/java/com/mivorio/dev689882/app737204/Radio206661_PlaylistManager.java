/*
 * Loads, expands and saves a single shared playlist, reporting each outcome by broadcast. Intents
 * run one at a time on the IntentService worker thread. LOAD reads a file into the static
 * loadedPlaylist, EXPAND rebuilds that playlist with tracks from four string-array resources and
 * may save it, and SAVE writes loadedPlaylist to a file. Every status change is also written to
 * private preferences, so other components can query it through the static checks without holding
 * the service. A CANCEL intent is caught on the main thread in onStartCommand, which marks the
 * running store and builder cancelled.
 */
package com.mivorio.dev689882.app737204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio206661_PlaylistManager extends IntentService
{
	/**
	 * Last status set here; broadcastError and the not-loaded broadcast read it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The running job's store and builder are volatile because the main thread cancels them while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Shared by every service instance and outside callers, and replaced only when LOAD or EXPAND
	 * succeeds.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Once set it stays true for this instance, so every later LOAD or EXPAND queued on it ends as
	 * cancelled.
	 */
	private volatile boolean cancelRequested;
	
	public Radio206661_PlaylistManager() 
	{
		// The name is given to the worker thread.
		super("Radio206661_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or older than
	 * lMaxAgeMillis. A file that holds no playlist gives ERROR_LOADING; after cancel the status
	 * stays as the caller left it.
	 */
	private Playlist loadPlaylistFile(
			String strFilename,
			long lMaxAgeMillis)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store == null) return null;
		try 
		{
			// Now is taken before opening, so time spent reading does not count toward the age.
			long currentTime = System.currentTimeMillis();
			store.open(this, strFilename);
			if (! (store.isCancelled() || store.hasFailed()) )
			{
				long lAge = (currentTime - store.timestamp);
				// A max age of zero or less disables the check. Example: with one day allowed, a
				// file stamped an hour ago is fresh, while one stamped in the future has a
				// negative age and counts as stale.
				if (lMaxAgeMillis <= 0 || (lAge >= 0 && lAge <= lMaxAgeMillis) )
				{
					playlist = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else 
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (store.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		catch (FileNotFoundException e) 
		{
			// A missing file is reported apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any context can ask without reaching the service; with no
	 * entry yet it gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(
			ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev689882.app737204.Radio206661.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			String strStatus = prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name());
			
			// An unknown stored name makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(strStatus);
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(
			Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
	}
	
	private void savePlaylist(
			Playlist playlist,
			String strFilename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if (playlist != null && strFilename != null && ! "".equals(strFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) return;
			try 
			{
				store.save(
						this,
						strFilename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Create and send intent to update UI
				Intent updateReceiverIntent = new Intent();
				updateReceiverIntent.setAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_SAVED");
				updateReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    updateReceiverIntent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME", strFilename);
				sendBroadcast(updateReceiverIntent);
				
				// Success returns early, so every failure path falls through to the error report.
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries the filename, which may be null or empty here.
		broadcastError(strFilename, null);
	}
	
	/**
	 * Updates the field and persists the same value under STATUS.
	 */
	private void setStatus(
			PlaylistStatus newStatus)
	{
		status = newStatus;
		// Save status to settings
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev689882.app737204.Radio206661.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(
						"STATUS", 
						newStatus.name());
				// commit writes before returning, so a getStatus call right after sees the new
				// value.
				e.commit();
			}
		}
	}
	
	private void broadcastError(
			String strFilename,
			String strPlaylistId)
	{
		// Create and send intent to update UI
		Intent updateReceiverIntent = new Intent();
		updateReceiverIntent.setAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.ERROR");
		updateReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the status field, so setStatus must run before this to report the right value.
	    updateReceiverIntent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.STATUS", status.name());

	    if (strFilename != null)
	    {
	    	updateReceiverIntent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME", strFilename);
	    }
	    
	    if (strPlaylistId != null)
	    {
	    	updateReceiverIntent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.PLAYLIST_ID", strPlaylistId);
	    }
	    
		sendBroadcast(updateReceiverIntent);
	}
	
	/**
	 * This check and the two below read persisted state, so they work while no service instance
	 * exists.
	 */
	static boolean isExpanding(
			ContextWrapper context)
	{
		return 
				(getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(
			ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return 
				(status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(
			ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return 
				(status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// A save in progress is left to finish, but a pending or running load or build is
		// cancelled.
		if (status != PlaylistStatus.SAVING 
				&& store != null 
				&& (store.isPending() || store.isRunning()) )
		{
			store.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		
		if (builder != null 
				&& (builder.isPending() || builder.isRunning()) )
		{
			builder.cancel();	
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(
			Intent intent, 
			int flags,
			int startId) 
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the running job
		// at once instead of waiting behind it.
		if (intent != null)
		{
			String strAction = intent.getAction();
			if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.action.CANCEL".equals(strAction))
			{
				cancelRequested = true;
				
				if (store != null)
				{
					store.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				
				if (builder != null)
				{
					builder.cancel();	
				}
				
				// stopSelf ends the service, and onDestroy then cancels the store and builder
				// again.
				stopSelf();
			}
		}
		
		// The super call still queues this intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(
			Intent intent) 
	{
		if (intent != null)
		{
			final String strAction = intent.getAction();
			
			if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.action.LOAD".equals(strAction))
			{
				setStatus(PlaylistStatus.LOADING);
			    
			    // Try to load supplied playlist file
			    final String strFilename = intent.getStringExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME");
			    
			    // Without the extra, the allowed age is one day.
			    long lMaxAge = intent.getLongExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			    if (strFilename != null && ! "".equals(strFilename))
			    {
				    Playlist playlist = loadPlaylistFile(strFilename, lMaxAge);
				    
				    // The cancel check comes after loading, so a playlist read before the cancel
				    // is still discarded.
				    if (! (cancelRequested 
				    	|| (store != null && store.isCancelled()) 
				    	|| (builder != null && builder.isCancelled()) ) )
				    {
						if (playlist != null)
						{
					        if (playlist != null)
					        {		            
					            // Create and send intent to update UI
					            Intent updateReceiverIntent = new Intent();
					            updateReceiverIntent.setAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_LOADED");
					            updateReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);

					            // Save the loaded playlist
					            loadedPlaylist = playlist;
					            
					            updateReceiverIntent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME", strFilename);
					            // Sent after loadedPlaylist is set, so receivers can fetch the
					            // playlist through getLoadedPlaylist.
					            sendBroadcast(updateReceiverIntent);
					        }
						}
						else
						{
							Intent updateReceiverIntent = new Intent();
							updateReceiverIntent.setAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							updateReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why nothing loaded, such as NOT_FOUND, STALE or
							// ERROR_LOADING.
							updateReceiverIntent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.STATUS", status.name());
							updateReceiverIntent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME", strFilename);
							sendBroadcast(updateReceiverIntent);
						}
				    }
				    else
				    {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(strFilename, null);
				    }
			    }
			    else
			    {
			    	// A missing or empty filename is reported as a load error.
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(strFilename, null);
			    }
			}
			else if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.action.EXPAND".equals(strAction))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works from the playlist that a previous LOAD or EXPAND left behind.
				Playlist template = loadedPlaylist;
				Playlist playlist = null;
				if (template != null)
				{
					String strPlaylistId = template.id;
					
					// A missing extra gives id 0, which names no resource, so getStringArray below
					// throws Resources.NotFoundException.
					int iFilesResourceId = intent.getIntExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILES_RES_ID", 0);
					int iTitlesResourceId = intent.getIntExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.TITLES_RES_ID", 0);
					int iDescriptionsResourceId = intent.getIntExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int iTrackTypesResourceId = intent.getIntExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String strFilename = intent.getStringExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME");
					boolean bSaveAfterExpand = false;
					
					// A null filename passes this check, so saving may still be requested, and
					// savePlaylist then reports ERROR_SAVING.
					if (! "".equals(strFilename))
					{
						bSaveAfterExpand = intent.getBooleanExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, template.id);
						// Reported once; the checks after the build would report it again.
						return;
					}
					else if (template != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder is kept in the field so a cancel can reach it while
							// addTracks or build runs.
							builder = new Playlist.PlaylistBuilder(
									template.id, 
									template.title);
							
							if (builder != null)
							{
								final String[] arrFiles = resources.getStringArray(iFilesResourceId);
								final String[] arrTitles = resources.getStringArray(iTitlesResourceId);
								final String[] arrDescriptions = resources.getStringArray(iDescriptionsResourceId);
								final String[] arrTrackTypes = resources.getStringArray(iTrackTypesResourceId);
								
								// Metadata comes from the template, and only the tracks come from
								// resources.
								builder.description = template.description;
								builder.imageUrl = template.imageUrl;
								builder.author = template.author;
								builder.link = template.link;
								
								playlist = builder.addTracks(
										arrFiles, 
										arrTitles, 
										arrDescriptions, 
										arrTrackTypes)
									.build();
							}
						}
					}
					
					// This is checked before the result, so a cancelled build reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, strPlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
					        // Create and send intent to update UI
							if (playlist != null)
							{
						        Intent updateReceiverIntent = new Intent();
						        updateReceiverIntent.setAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						        updateReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						        // Save the expanded playlist
						        loadedPlaylist = playlist;
						        
						        updateReceiverIntent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						        // Sent after loadedPlaylist is replaced, so receivers fetching by
						        // id get the expanded playlist.
						        sendBroadcast(updateReceiverIntent);
							}
							
							// Saving runs after the EXPANDED broadcast and moves the status on to
							// SAVED or ERROR_SAVING.
							if (bSaveAfterExpand) savePlaylist(playlist, strFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, strPlaylistId);
						}
					}
				}
				else
				{
					// Without a loaded playlist, the error broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.action.SAVE".equals(strAction))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String strFilename  = intent.getStringExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME");
				// Saves whatever loadedPlaylist holds at this moment; with none it reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, strFilename);
			}
			else if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.action.CANCEL".equals(strAction))
			{
				//Do nothing. This is handled above in onStartCommand
			}
		}
	}
}
