/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome by broadcast. The result is kept in one static slot that other classes can read and set.
 * LOAD, EXPAND and SAVE are handled one at a time in onHandleIntent, while CANCEL is acted on at
 * once in onStartCommand by flagging the active store and builder. Every step records a status
 * both in a field and in SharedPreferences, so the static helpers can poll progress from any
 * context. EXPAND and SAVE work on whatever is in currentPlaylist, so a load or setCurrentPlaylist
 * call must come first.
 */
package com.mivorio.dev689882.app737204;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev689882.app737204.Playlist.PlaylistBuilder;
import com.mivorio.dev689882.app737204.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio256393_PlaylistManager extends IntentService {

	// Constants
	private static final String PREFS_NAME = 
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager";

	private static final String ACTION_LOAD =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev689882.app737204.Audio256393.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * The filename, status and playlist id extras are read from incoming requests and also written
	 * into outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Static values
	private static Playlist currentPlaylist;

	// Member variables
	private volatile PlaylistStore store;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Only CANCEL sets this flag, and no shown code clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value of the last setStatus call, which broadcasts copy into EXTRA_STATUS; it
	 * starts as UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio256393_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio256393_PlaylistManager");
	}

	/**
	 * The static slot belongs to the process, not to a service instance, so it keeps its playlist
	 * after the service is destroyed.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status that setStatus persisted, falling back to UNKNOWN when nothing has been
	 * stored yet. For example, after a successful fresh load it returns FRESH.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * EXPANDING counts as busy in this helper and in isSavingOrExpanding, so both report true
	 * during an expansion.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread, so a cancel can reach the store and builder while onHandleIntent is
	 * still busy with them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Flag as cancelled
			cancelled = true;
			// If loading, cancel that too
			if (store != null) {
				store.state = PlaylistStore.State.CANCELLED;
			}
			// If expanding, cancel that too
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service
			this.stopSelf();
		}
		// The cancel intent is still passed to super and queued, but onHandleIntent ignores it
		// because it matches no action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request briefly
				// shows as loading before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and takes priority over
					// any playlist it produced.
					if (cancelled || 
							(store!= null && store.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							// Broadcast success
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared slot is set before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Reached when the filename is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if another thread calls
				// setCurrentPlaylist during the build.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// Get params
					String requestedId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is not equal to "", so the flag can still be true;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Expand playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						// Reported once; the checks after the build would report it again.
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new builder replaces any earlier one, so a later CANCEL or
							// onDestroy acts on this expansion.
							expander = new 

									PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId); 
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Configure expander
								expander.artist = sourcePlaylist.artist;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.album = sourcePlaylist.album;
								expander.description = sourcePlaylist.description;
								// Expand
								expandedPlaylist = 

										expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}    				
					}
					// Builder cancellation is checked before the result, so a cancelled build is
					// reported as CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, requestedId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast success
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, requestedId);
					}
				} else {
					// Reached when no playlist has been loaded or set.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The filename may be null or empty; savePlaylist reports these cases as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Runs once the queue is drained or stopSelf is called. A store is left running while the
	 * status is SAVING, so a save in progress is not cut short.
	 */
	@Override
	public void onDestroy() {
		// Stop loading if not saving
		if (status != PlaylistStatus.SAVING && 
				store != null && 
				(store.isRunning() || store.isPending())) {
			store.state = PlaylistStore.State.CANCELLED;
		}
		// Stop expanding
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns the stored playlist only when it is fresh enough; otherwise it returns null and
	 * leaves STALE, NOT_FOUND or ERROR_LOADING in status. Example: with a one-day limit of
	 * 86,400,000 ms and a timestamp two days before the start, the age is 172,800,000 ms, so the
	 * result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;

		// Use a new store
		store = new PlaylistStore();
		if (store != null) {
			try {
				// Get the saved playlist
				long loadStartTime = System.currentTimeMillis();
				store.open(this, filename);
				// Don't load if cancelled or failed
				if (!store.isCancelled() && !store.hasFailed()) {
					// Return the stored playlist if it is acceptably fresh
					long playlistAge = loadStartTime - store.timestamp;
					// A negative age means the timestamp is later than the start time, and it is
					// also treated as stale.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// The saved playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Publishes SAVED and a success broadcast, or ERROR_SAVING and an error broadcast when the
	 * playlist or filename is missing or the write throws.
	 */
	private void savePlaylist(Playlist sourcePlaylist, String filename) {

		if (sourcePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Use a new store, in case one is active
			store = new PlaylistStore(sourcePlaylist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast success
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		// Failed if we get here
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);						
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Update saved status
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast always carries the current status, so receivers can tell which step
	 * failed. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		// Broadcast error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}

}
