/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the current playlist with tracks taken from string-array resources, and
 * saves it. Each step records a status both in a field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Each outcome is reported by a
 * broadcast in the default category. The loaded or expanded playlist is kept in a static field, so
 * EXPAND and SAVE act on whatever the last LOAD or EXPAND left there. A CANCEL intent is acted on
 * in onStartCommand, on the main thread, so it can reach work that is already running.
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

public class Audio256394_PlaylistManager extends IntentService {
	/**
	 * Error and not-loaded broadcasts carry the status name in EXTRA_STATUS, so receivers can tell
	 * a missing file from a stale one or a cancel.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Package-private, unlike the other actions, so only code in this package can build a cancel
	 * request from it.
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager.action.SAVE";
	
	/**
	 * Name of the private SharedPreferences file that holds the persisted status under the
	 * PREF_STATUS key.
	 */
	public static final String PREFS = "com.mivorio.dev689882.app737204.Audio256394.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev689882.app737204.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev689882.app737204.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev689882.app737204.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev689882.app737204.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev689882.app737204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev689882.app737204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A load treats zero or less as no age limit; when the extra is absent, one day is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev689882.app737204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev689882.app737204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; it is checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
	
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it on success and SAVE
     * reads it.
     */
    private static Playlist currentPlaylist;

    public Audio256394_PlaylistManager() {
		super("Audio256394_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Reads the persisted copy rather than the field, so no running service instance is needed;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences storedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (storedPrefs != null && storedPrefs.contains(PREF_STATUS)) {
    		s = PlaylistStatus.valueOf(storedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return s;
    }
    
    static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }
    
    /**
     * EXPANDING counts in both checks, because an expansion replaces the current playlist and may
     * save it afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A store still pending or running is cancelled only when the status is not SAVING, so a
        // save in progress is left to finish writing its file.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
	
    @Override
	protected void onHandleIntent(Intent intent) {
		long maxAgeMillis;
		Playlist playlist;
		Intent bcIntent;
		boolean saveAfterExpanding;

		
		if (intent == null) {
			return;
		}
		
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
        	
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	
        	maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        	
    		// With a null filename the error broadcast carries no filename extra, only the
    		// ERROR_LOADING status.
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
    		} else {
    			playlist = loadPlaylistFile(filename, maxAgeMillis);
    		
    			// Cancellation wins over the load result: a playlist that was read successfully is
    			// still discarded if a cancel arrived meanwhile.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
    			} else if (playlist != null) {
    			
    				// Broadcast loaded playlist
    				if (playlist != null) {
        				bcIntent = new Intent();
            			bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Stored before broadcasting, so a receiver calling getCurrentPlaylist
            			// gets the new playlist.
            			currentPlaylist = playlist;
            			bcIntent.putExtra(EXTRA_FILENAME, filename);
            			sendBroadcast(bcIntent);
        			}
    			} else {
        			// Broadcast loading errors
            		bcIntent = new Intent();
                	bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status is whatever loadPlaylistFile set, for example STALE, NOT_FOUND or
                	// ERROR_LOADING.
                	bcIntent.putExtra(EXTRA_STATUS, status.name());
                	bcIntent.putExtra(EXTRA_FILENAME, filename);
                	sendBroadcast(bcIntent);
    			}
    		}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	playlist = null;
            if (currentPlaylist != null) {
            	// Kept so that both error broadcasts below can name the playlist that was being
            	// expanded.
            	final String plId = currentPlaylist.id;
            	
                // Each id names a string-array resource; the four arrays are handed together to
                // addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off; a null one passes this test, and
            	// savePlaylist then reports ERROR_SAVING.
            	saveAfterExpanding = (!"".equals(filename))
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentPlaylist.id);
                	// Reported once; the checks after the build would report it again.
                	return;
            	} else if (currentPlaylist != null) {
                	final Resources res = getResources();
                	if (res != null) {
                		expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                		if (expander != null) {
                    		String[] files = res.getStringArray(filesResId);
                    		String[] titles = res.getStringArray(titlesResId);
                    		String[] descriptions = res.getStringArray(descriptionsResId);
                    		String[] trackTypes = res.getStringArray(trackTypesResId);
                    		expander.subtitle = currentPlaylist.subtitle;
                    		expander.author = currentPlaylist.author;
                    		expander.description = currentPlaylist.description;
                    		expander.copyright = currentPlaylist.copyright;
                    		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                		}
                	}
            	}
                
            	
            	// Check whether expanding was cancelled
            	if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, plId);
            	} else if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, plId);
            	} else {
            		setStatus(PlaylistStatus.EXPANDED);
  
            		if (playlist != null) {
            			// Broadcast
            			bcIntent = new Intent();
                    	bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = playlist;
                    	bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	sendBroadcast(bcIntent);
                   	}
            		
            		// Saving runs on the same worker thread, so the status moves from EXPANDED to
            		// SAVING and then to SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			savePlaylist(playlist, filename);
            		}
            	}
            } else {
    			// With no current playlist there is nothing to expand, so the error broadcast has
    			// neither a filename nor an id.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives, so it can flag and cancel a load or
		// expansion that the worker is already running. The intent is still passed to super, which
		// queues it, but onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
                loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (expander != null) {
                expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the file opens without cancel or failure and is fresh enough.
	 * Otherwise it returns null and leaves the reason in the status. Example: with the one-day
	 * limit of 86,400,000 ms and a stored timestamp 90,000,000 ms before startTime, age is
	 * 90,000,000, which is over the limit, so the status becomes STALE. A timestamp later than
	 * startTime gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		long startTime, age;
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		try {
			if (loader != null) {
				// Taken before open, so the time spent opening counts toward the age.
				startTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = startTime - loader.timestamp;				
					if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Only the success path broadcasts SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent bcIntent;
		
        if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				// Replacing loader lets a CANCEL reach this store, while onDestroy skips it as
				// long as the status is SAVING.
				loader = new Playlist.PlaylistStore(playlist);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast saved playlist
        			bcIntent = new Intent();
            		bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		bcIntent.putExtra(EXTRA_FILENAME, filename);
            		sendBroadcast(bcIntent);
            		
            		// If we got here it worked..
            		
            		return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the persisted copy. commit returns only after the write, so a
	 * getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences storedPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (storedPrefs != null) {
    		SharedPreferences.Editor prefsEd = storedPrefs.edit();
    		if (prefsEd != null) {
    			prefsEd.putString(PREF_STATUS, status.name());
    			prefsEd.commit();
    		}
		}
	}
	
	/**
	 * The status name is read from the field when this is called, so each caller sets the status
	 * first. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
    	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bcIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		bcIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (currentPlaylistId != null) {
    		bcIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
    	}
		sendBroadcast(bcIntent);
	}
}
