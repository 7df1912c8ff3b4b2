/*
 * An Android screen that plays a fixed list of radio streams through a bound AudioService, shows
 * what is playing, and offers per-track actions from a long-press menu. The Playlist comes from
 * one of two sources. When the tracks do not need expanding, it is built straight from resource
 * arrays. Otherwise Radio206661_PlaylistManager loads, expands or saves it in a JSON file and
 * answers with broadcasts, which PlaylistManagerReceiver handles. Playback commands go to the
 * service as intents through startService, while the binding in audioConnection lets the activity
 * read the service's state directly. AudioServiceReceiver turns service broadcasts into button,
 * title and time updates. onStart binds the service and registers the receivers, and onStop undoes
 * both, so those references are only valid between the two calls.
 */
package com.mivorio.dev689882.app737204;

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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio206661 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener
{
	private static boolean firstStart = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * caller here.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted behind
	 * the playback controls.
	 */
	private int tintColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is written
	 * to the saved instance state and compared against R.string.no_track to decide whether a
	 * stopped player should blank the title.
	 */
	private String statusText;
	
	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo, and it is then passed to
	 * AppInfo.getAppName when building share text.
	 */
	int accentColor = -1;
	
	/**
	 * Menu group ids: onCreateTrackContextMenu adds each entry with one of these as its group and
	 * the track index as its item id, and onContextItemSelected switches on the group.
	 */
	private static final int ACTION_CATEGORY_RINGTONE = 1;
	private static final int ACTION_CATEGORY_NOTIFICATION = 2;
	private static final int ACTION_CATEGORY_ALARM = 3;
	private static final int ACTION_CATEGORY_SHARE = 4;

	private static final int ACTION_CATEGORY_TRACK_INFO = 6;
	
	/**
	 * Download group ids: 11 downloads and then plays, 12 only downloads, and 13 cancels a running
	 * download of the track.
	 */
	private static final int ACTION_CATEGORY_DOWNLOAD_AND_PLAY = 11;
	private static final int ACTION_CATEGORY_DOWNLOAD = 12;
	private static final int ACTION_CATEGORY_CANCEL_DOWNLOAD = 13;
	
	/**
	 * Playback and cache group ids; onContextItemSelected handles each of them for the given track
	 * index.
	 */
	private static final int ACTION_CATEGORY_PLAY = 14;
	private static final int ACTION_CATEGORY_REPLAY = 15;
	private static final int ACTION_CATEGORY_PAUSE = 16;
	private static final int ACTION_CATEGORY_STOP = 17;
	private static final int ACTION_CATEGORY_RESTART = 18;
	private static final int ACTION_CATEGORY_DELETE_DOWNLOAD = 19;
	
	/**
	 * -1 in both means no ringtone request is waiting. They carry the request across the
	 * permission dialog or the system settings screen, and onRequestPermissionsResult or
	 * onActivityResult reads and then clears them.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
    /**
     * Used both as ringtone kinds and as requestCode values for requestPermissions, so
     * onRequestPermissionsResult can tell from the code alone which RingtoneManager type to apply.
     */
    private static final int PERMISSIONS_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_FOR_ALARM_SOUND = 3;
    
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;
    
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    
	/**
	 * Overwritten in onStart from PodcastPreferences before anything else reads it.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one already on
	 * screen instead of queuing another.
	 */
	private Toast toast = null;
	
	/**
	 * ARGB defaults; applyThemeColors replaces them from the toolbar theme or the swatch text
	 * colour.
	 */
	private int themeTextColor = 0xdfffffff;
	private int toolbarColor = 0xdfffffff;
	
	/**
	 * The activity's playlist. It can be replaced by the service's own instance when both describe
	 * the same playlist, or by the one PlaylistManager loaded or expanded.
	 */
	private Playlist playlist;
    
	/**
	 * Set from the binder in audioConnection and nulled in onDestroy. Callers check it for null
	 * rather than checking serviceBound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop. It stops onStart from binding a second time
	 * before onServiceConnected has set serviceBound.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * When this is null, the cache actions fall back to sending intents to AudioCacheService
	 * instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSession cacheMonitor;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Feature switches for the long-press menu: onCreateTrackContextMenu adds the ringtone,
	 * notification, alarm and share entries only when the matching flag is true, and
	 * onContextItemSelected checks the flag again.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	/**
	 * Decides in onCreateOptionsMenu whether share becomes a toolbar action or is removed from the
	 * menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Current phase of the time-text blink; the blinker runnable shows the view when true, then
	 * flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on that thread. showTrackInfo and
	 * the asset error path use it to change dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The inflated body of the track info dialog. updateTrackInfoViews fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog. It is saved and restored across recreation so the dialog
	 * can be rebuilt with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, restored
	 * from saved state, and cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; it is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNotLastFailedUrl before a stream metadata fetch. volatile makes a write from
	 * any thread visible to the reads on the main thread.
	 */
	volatile String lastFailedUrl;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog only fills
	 * the info views while it is set, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

    /**
     * True only when the activity is created without saved state. refreshList and
     * onServiceConnected each check it, and whichever runs first with both a playlist and a
     * service decides about auto-playing track 0 and clears it, so the check happens once.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when a configuration change is retaining state and cleared again in onPause.
     */
    private boolean stateRetained;

	/**
	 * Handles the bind made in onStart or playTrack. It reconciles the activity's playlist with
	 * the one the service already holds, then performs the one-time auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through its service reference; the cast assumes the
			// binder came from AudioService.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			isLiveStream();
			updateProgress();
			
			// Resumes the blinking time text when the service is already paused on this playlist,
			// for example after returning to the screen.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// The service already holds an equivalent playlist, so the activity adopts the
					// service's instance. The current index and player state are then shared, and
					// the adapter is pointed at the same object.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setCacheEnabled(isCacheEnabled());
						isCacheEnabled();
						
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it receives the activity's
					// playlist together with player type 3.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCacheEnabled(isCacheEnabled());
				}
				isCacheEnabled();
	            
				// As in refreshList, track 0 is played only if the service is stopped, or paused on
				// a different playlist.
				if (playFirstOnConnect)
				{
					if (audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
						playTrack(0);
					// Cleared whether or not a track started, so a later reconnect after onStop
					// and onStart never auto-plays.
					playFirstOnConnect = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once connected, the cache service is told to load its state from the named data file
			// before anything queries it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.loadCache("Radio206661_cache.dat");
			isCacheEnabled();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cache monitor is tied to this connection, so it is dropped along with it.
			cacheMonitor = null;
			isCacheEnabled();
		}
	};

	// Toggles the time text on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing to blink until setTimeText has looked up the time view.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Each tick flips the phase, so visibility alternates between shown and hidden at
				// the BlinkTimer's interval.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling progress tick. It reads the service position, shows it, and posts itself
	 * again 1000 ms later only while the service reports isPlaying, so the loop stops by itself on
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet, so the display falls back
					// to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio206661.this.progressUpdater, 1000L);
				}
				else
				{
					// Without a seek bar the loop is driven by posting on the time view instead.
					isLiveStream();
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(Radio206661.this.progressUpdater, 1000L);
				}
			}
		}
	};

    /**
     * Builds the share text for one item and wraps it in R.string.listening_to. Artist, album and
     * year that are present follow the title in parentheses, separated by commas, and the URL is
     * appended when the item allows it. For example, title "Night Show" with only year "1999"
     * gives "Night Show (1999)". A null item still yields the wrapper with an empty description.
     */
    private String describeTrack(AudioItem item)
    {
    	String trackDescription = "";
    	if (item != null)
    	{
    		String title = item.title;
    		if (title != null && title.length() > 0)
    		{
	    		String artist = item.artist;
	    		String album = item.album;
	    		String year = item.year;
	    		
	    		boolean haveArtist = artist != null && artist.length() > 0;
	    		boolean haveAlbum = album != null && album.length() > 0;
	    		boolean haveYear = year != null && year.length() > 0;
	    		
	    		// The parenthesised part is added only if at least one of the three is non-empty,
	    		// so no empty "()" appears.
	    		if (haveArtist || haveAlbum || haveYear)
	    		{
	    			title += " (";
	    			if (haveArtist)
	    			{
	    				title += artist;
	    				if (haveAlbum)
	    					title += ", " + album;
	    				if (haveYear)
	    					title += ", " + year;
	    			}
	    			else if (haveAlbum)
	    			{
	    				title += album;
	    				if (haveYear)
	    					title += ", " + year;
	    			}
	    			else if (haveYear)
	    			{
	    				title += year;
	    			}
	    			title += ")";
	    		}
	    		
	    		if (item.isUrlVisible())
	    		{
	    			// The space is added only when there is already text before the URL.
	    			if (title.length() > 0)
	    				title += " ";
	    			title += item.url;
	    		}
    		}
    		else
    		{
        		// An untitled item is described by its URL, or by an empty string when that is
        		// missing too.
        		String filename = item.url;
        		if (filename != null && filename.length() > 0)
        			title = item.url;
        		else
        			title = "";
    		}
    		trackDescription = title;
    	}
		return getString(R.string.listening_to, trackDescription);
    }
    
	/**
	 * Sets a ringtone, notification sound or alarm sound once storage write permission is held.
	 * The pending fields are set first, because the permission dialog and its result arrive later
	 * in separate callbacks. With permission already granted, the kind is mapped to its
	 * RingtoneManager type at once and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        	!= PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is shown only when the platform says the user already declined once.
            // Its OK button repeats the request, and every other outcome drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	showPermissionRationale(getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener()
            		{
            			@Override
            			public void onClick(DialogInterface dialog, int which)
            			{
            				switch (which)
            				{
            					case DialogInterface.BUTTON_POSITIVE:
            				        // pendingPermissionType holds the same ringtoneType stored
            				        // above, so the request code still names the ringtone kind.
            				        ActivityCompat.requestPermissions(Radio206661.this,
            				        	new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            				        	pendingPermissionType);
            				        break;
            					case DialogInterface.BUTTON_NEUTRAL:
							    default:
									pendingPermissionType = -1;
							    	pendingTrackIndex = -1;
							        break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
								    pendingTrackIndex = -1;
								    break;
            				}
            			}
            		},
            		new DialogInterface.OnCancelListener()
            		{
            			@Override
            			public void onCancel(DialogInterface dialog)
            			{
							pendingPermissionType = -1;
						    pendingTrackIndex = -1;
            			}
            		});
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                		ringtoneType);
            }
        }
		else
		{
			// Values outside the three request constants fall through and only clear the pending
			// state.
			switch (ringtoneType)
			{
			case PERMISSIONS_REQUEST_FOR_RINGTONE:
				setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND:
				setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_FOR_ALARM_SOUND:
				setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}	

	/**
	 * Asks PlaylistManager to load the saved JSON playlist, accepting a file no older than
	 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter makes the receiver expand the playlist from scratch.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Radio206661_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME",
			"Radio206661_playlist.json");
		intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Receives a fetched result. The task fields are cleared right away, and the dialog work is
	 * posted to the handler, where the progress dialog is removed, the trackInfo fields are filled
	 * and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
					// With no metadata, or the shared empty instance, only the item title is shown
					// and the metadata section stays empty.
					if (info == null || info == ShoutcastInfo.empty())
					{
						Radio206661.this.trackInfoTitle = item.title;
						Radio206661.this.trackInfoShoutcast = "";
					}
					else
					{
						// The current song goes two line breaks below the station title, so title
						// "Station" and song "Track" become "Station", a blank line, then "Track".
						if (info.getSongTitle().length() > 0)
							Radio206661.this.trackInfoTitle = item.title +
								System.getProperty("line.separator") +
								System.getProperty("line.separator") +
								info.getSongTitle();
						else
							Radio206661.this.trackInfoTitle = item.title;
						Resources res = getResources();
						StringBuilder sb = new StringBuilder();
						// A non-zero online field counts as online.
						if (info.online != 0)
							sb.append(res.getString(R.string.metadata_status_online));
						else
							sb.append(res.getString(R.string.metadata_status_offline));
						sb.append(System.getProperty("line.separator"));
						sb.append(res.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(System.getProperty("line.separator"));
						sb.append(res.getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(System.getProperty("line.separator"));
						sb.append(res.getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(System.getProperty("line.separator"));
						sb.append(res.getString(R.string.metadata_bitrate, info.bitrate));
						Radio206661.this.trackInfoShoutcast = sb.toString();
					}
					// Artist, album and year are cleared, so updateTrackInfoViews hides those rows
					// for streams.
					Radio206661.this.trackInfoArtist = "";
					Radio206661.this.trackInfoAlbum = "";
					Radio206661.this.trackInfoYear = "";
					Radio206661.this.trackInfoDescription = item.description;
					// A fresh dialog starts scrolled to the top; only a restored dialog uses a
					// saved offset.
					Radio206661.this.trackInfoScrollY = 0;
					
					Radio206661.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastFailedUrl(item.url);
				}
			});
		}
	}

	/**
	 * Also false for a null URL, so onPrepareDialog sends a stream without a URL straight to empty
	 * info.
	 */
	private boolean isNotLastFailedUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}
	
	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
	 * be the same object. It then stores the mode name under PLAYLIST_MODE, where getPlaybackMode
	 * reads it back; commit writes synchronously. A null or empty toastMessage shows nothing.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = mode;
		
        SharedPreferences playerData = getSharedPreferences("com.mivorio.dev689882.app737204.AudioActivity", MODE_PRIVATE);
        if (playerData != null)
        {
        	SharedPreferences.Editor editor = playerData.edit();
        	if (editor != null)
        	{
        		editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
        	}
        }
        if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}		

	/**
	 * Repeat mode goes to the service through its setter and to the activity's playlist as a
	 * field, then is stored under REPEAT_MODE for the repeat indicator to cycle from.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;

        SharedPreferences playerData = getSharedPreferences("com.mivorio.dev689882.app737204.AudioActivity", MODE_PRIVATE);
        if (playerData != null)
        {
        	SharedPreferences.Editor editor = playerData.edit();
        	if (editor != null)
        	{
        		editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
        	}
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}		
	
	/**
	 * The OK and Cancel buttons share one click listener, which tells them apart by the which
	 * argument. The cancel listener covers back-press and touches outside the dialog.
	 */
	private void showPermissionRationale(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
        new android.support.v7.app.AlertDialog.Builder(this)
    	    .setMessage(message)
    	    .setPositiveButton(android.R.string.ok, clickListener)
    	    .setNegativeButton(android.R.string.cancel, clickListener)
    	    .setOnCancelListener(cancelListener)
        .create()
        .show();
	}

	// Fixed feature switches of this activity type.
	private static boolean isCacheEnabled()
	{
		return false;
	}

	private static boolean isLiveStream()
	{
		return true;
	}

	private static boolean isSeekable()
	{
		return false;
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}
			
	/**
	 * Screen title and type reported to the base activity's analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio206661_activity_title);
    }
    
	@Override
    protected String getActivityTypeForAnalytics()
	{
	    return "Radio";
	}
    
	@Override
	protected boolean getHandleCustomWindowColor()
	{
	    return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
	 * one. This hides the ringtone menu entry and blocks setting a ringtone on devices without
	 * telephony.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Control-bar clicks. Play and pause act only once the service is bound. Prev and next go to
	 * the service when it plays this playlist, and otherwise only move the selection in the local
	 * list without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			if (view.getId() == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed over before the play intent so the service starts
					// from its current index, or from 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getActionPlay(), null,
							this, audioService.getClass());
					int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev689882.app737204.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev689882.app737204.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (view.getId() == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getActionPause(), null,
							this, audioService.getClass()));
				}
			}
			else if (view.getId() == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getActionStop(), null,
							this, audioService.getClass()));
				}
			}
			else if (view.getId() == R.id.prev)
			{
                // Rewind and skip are service actions, so they apply only when the service is on
                // this playlist.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getActionRewind(), null,
                            this, audioService.getClass()));
                }
                else
                {
                	if (playlist != null)
                	{
                		// Moves the local selection, then refreshes the list so the highlight
                		// follows.
                		playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        	adapter.notifyDataSetChanged();
                	}
                	else
                    	Toast
							.makeText(Radio206661.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
							.show();
                }
			}
			else if (view.getId() == R.id.next)
			{
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getActionSkip(), null,
                            this, audioService.getClass()));
                }
                else
                {
                	if (playlist != null)
                	{
                		playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        	adapter.notifyDataSetChanged();

                	}
                	else
                    	Toast
							.makeText(Radio206661.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
							.show();
                }
			}
			else if (view.getId() == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getPlaybackMode();
				// Toggles between the two modes and shows a short toast naming the new one.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (view.getId() == R.id.indicator_repeat)
			{
				// The mode setRepeatMode saved.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev689882.app737204.AudioActivity",
					MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The stored name must be a
				// RepeatMode constant, because valueOf throws IllegalArgumentException for any
				// other string.
				switch (mode)
				{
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
			}
		}
	}
    
    /**
     * Exactly one of play and pause is visible. Pause shows only while playing on this playlist,
     * so playback of another playlist leaves play visible here. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean showPause = playing && isPlayingPlaylist();
    	
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
	        {
	            playButton.setVisibility(View.GONE);
	        }
	        else
	        {
	            playButton.setVisibility(View.VISIBLE);
	        }        	
        }
        
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
	        {
	            pauseButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	            pauseButton.setVisibility(View.GONE);
	        }        	
        }
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu items are added in onCreateTrackContextMenu with the action category as group id and the
		// track index as item id, so -1 here means the item did not come from that menu.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// fetch that matches the item's kind.
				case ACTION_CATEGORY_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioItem.type.isStream();
							pendingTrack = audioItem;
							showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}
					}
					break;
				case ACTION_CATEGORY_RINGTONE:
					// On Android M and later the write-settings grant is checked first. Without
					// it, a rationale sends the user to the system screen and onActivityResult
					// resumes the flow. With it, the storage permission step follows.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(PERMISSIONS_REQUEST_FOR_RINGTONE, trackIndex);
						else
							requestWriteSettings(PERMISSIONS_REQUEST_FOR_RINGTONE, trackIndex);
					}
					break;
				case ACTION_CATEGORY_NOTIFICATION:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND, trackIndex);
						else
							requestWriteSettings(PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND, trackIndex);
					}
					break;
				case ACTION_CATEGORY_ALARM:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(PERMISSIONS_REQUEST_FOR_ALARM_SOUND, trackIndex);
						else
							requestWriteSettings(PERMISSIONS_REQUEST_FOR_ALARM_SOUND, trackIndex);
					}
					break;
        		case ACTION_CATEGORY_SHARE:
        			// Shares the track description as plain text through the system chooser, or
        			// shows an error toast when the item or playlist is missing.
        			if (shareAllowed)
        			{
    	    			Intent shareIntent = null;
        				if (playlist != null)
        				{
                			AudioItem audioItem = playlist.getItem(trackIndex);
                			if (audioItem != null)
                			{
                				String shareText = describeTrack(audioItem);
                				// An empty description falls back to the app name in the same
                				// listening_to wrapper.
                				if (shareText.length() == 0)
                					shareText = getString(R.string.listening_to,
            							AppInfo.getAppName(this, accentColor));

                				shareIntent = new Intent(Intent.ACTION_SEND);
        						shareIntent.setType("text/plain");
        						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                			}
                			else
                    			Toast
            						.makeText(Radio206661.this,
            							R.string.error_could_not_get_selected_item,
            							Toast.LENGTH_LONG)
            						.show();
        				}
        				else
    	            		Toast
    							.makeText(Radio206661.this,
    								R.string.error_no_playlist,
    								Toast.LENGTH_LONG)
    							.show();

        				if (shareIntent != null)
    	        			startActivity(shareIntent);
        			}
					break;
        		case ACTION_CATEGORY_DOWNLOAD_AND_PLAY:
        		{
        			if (playlist != null)
        			{
        				AudioItem audioItem = playlist.getItem(trackIndex);
        				// Only remote items that are not live streams can be downloaded. The bound
        				// cache service is called directly, otherwise an intent carries the URL
        				// and the autoplay flag.
        				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream())
        				{
        					if (audioCacheService != null)
        					{
        						// force false leaves an existing cached copy alone; autoPlay true
        						// starts playback when the download finishes.
        						boolean force = false;
        						boolean autoPlay = true;
        						audioCacheService.download(audioItem.url,
									force, autoPlay);
        					}
        					else
        					{
								Intent cacheIntent = new Intent("com.mivorio.dev689882.app737204.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", true);
								startService(cacheIntent);
        					}

							getEventName();
							getActivityTitleForAnalytics();
        				}
        			}
        			break;
        		}
        		case ACTION_CATEGORY_DOWNLOAD:
        		{
        			if (playlist != null)
        			{
        				AudioItem audioItem = playlist.getItem(trackIndex);
        				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream())
        				{
        					if (audioCacheService != null)
        					{
        						boolean force = false;
        						boolean autoPlay = false;
        						audioCacheService.download(audioItem.url,
									force, autoPlay);
        					}
        					else
        					{
								Intent cacheIntent = new Intent("com.mivorio.dev689882.app737204.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", false);
								startService(cacheIntent);
        					}
        				}
        			}
        			break;
        		}
        		case ACTION_CATEGORY_CANCEL_DOWNLOAD:
        			// Cancelling needs the bound cache service; without it the selection does
        			// nothing.
        			if (playlist != null && audioCacheService != null)
        			{
        				AudioItem audioItem = playlist.getItem(trackIndex);
        				if (audioItem != null)
        				{
        					audioCacheService.cancelDownload(audioItem.url);
        				}
        			}
        			break;
        		case ACTION_CATEGORY_PLAY:
        		{
        			// Play and replay both restart the chosen track through playTrack.
        			playTrack(trackIndex);
        			getEventName();
        			getActivityTitleForAnalytics();
        			break;
        		}
        		case ACTION_CATEGORY_REPLAY:
        		{
        			playTrack(trackIndex);
        			getEventName();
        			getActivityTitleForAnalytics();
        			break;
        		}
        		case ACTION_CATEGORY_PAUSE:
        			// Pause and stop apply only when the row is the service's current track on
        			// this playlist; any other row does nothing.
        			if (audioService != null && playlist != null &&
        				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        			{
        				audioService.playerType = 3;
        				audioService.setCacheEnabled(false);
        				startService(new Intent(audioService.getActionPause(), null,
        						this, audioService.getClass()));
        			}
        			break;
        		case ACTION_CATEGORY_STOP:
        			if (audioService != null && playlist != null &&
        				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        			{
        				audioService.playerType = 3;
        				audioService.setCacheEnabled(false);
        				startService(new Intent(audioService.getActionStop(), null,
        						this, audioService.getClass()));
        			}
        			break;
        		// Restart rewinds the service to 0 when the row is the track in play, and resets
        		// the cached progress for the URL when the cache service is bound. The list is
        		// refreshed only when one of these changed something.
        		case ACTION_CATEGORY_RESTART:
        			if (audioService != null && playlist != null)
        			{
        				boolean cacheChanged;
        				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        				{
        					audioService.playerType = 3;
        					audioService.setCacheEnabled(false);
        					audioService.seekTo(0);
        					if (audioCacheService != null)
        						audioCacheService.setProgress(playlist.getTrackUrl(trackIndex), 0);
        					cacheChanged = true;
        				}
        				else if (audioCacheService != null)
        				{
        					audioCacheService.setProgress(playlist.getTrackUrl(trackIndex), 0);
        					cacheChanged = true;
        				}
        				else
        				{
        					cacheChanged = false;
        				}
        				if (cacheChanged)
        				{
        					RecyclerView.Adapter adapter = playlistView.getAdapter();
        					if (adapter != null)
        						adapter.notifyDataSetChanged();
        				}
        			}
        			break;
        		case ACTION_CATEGORY_DELETE_DOWNLOAD:
        			if (playlist != null)
        			{
        				AudioItem audioItem = playlist.getItem(trackIndex);
        				if (audioItem != null)
        				{
        					if (audioCacheService != null)
        					{
        						audioCacheService.deleteCachedFile(audioItem.url);
        					}
        					else
        					{
        						Intent cacheIntent = new Intent("com.mivorio.dev689882.app737204.AudioCache.action.DELETE",
        							null, getApplicationContext(), AudioCacheService.class);
        						cacheIntent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", audioItem.url);
        						startService(cacheIntent);
        					}
        				}
        			}
        			break;
        		// An unknown group is handed to the base class and its answer returned.
        		default:
        			return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist calls equal to this one, whether
	 * or not it is the same object.
	 */
	private boolean isPlayingPlaylist()
    {
    	if (audioService != null && playlist != null)
    		return playlist.isSamePlaylist(audioService.getPlaylist());
    	else
    		return false;
    }
    
	/**
	 * Sets up the control bar, list and colours, restores dialog and refresh state, and then
	 * obtains a playlist. That comes from PlaylistManager when the tracks are expandable, or is
	 * built directly from resource arrays when they are not. The service bind itself happens later
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio206661_activity_title);
		
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls with the id from their own layout instead of the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout must contain this RecyclerView; it is dereferenced without a null check here
		// and in several other methods.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
	    
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
		if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

		boolean restoreTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a fetch was pending or the dialog was open, and
			// the playlist load below then uses a max age of 0.
			restoreTrackInfo = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
        		setTrackTitle(statusText);
			
			// These flags survive recreation so a spinner or refresh action requested earlier
			// reappears once the menu exists.
			startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        playFirstOnConnect = savedInstanceState == null;
        
		// When the manager is idle, an expandable playlist is loaded from file with a one-day
		// limit, and a fixed playlist is built here and shown at once. When the manager is busy,
		// its broadcast will deliver the playlist, so only the flags are recomputed on a fresh
		// start and the spinner resumes if it is expanding.
		if (!Radio206661_PlaylistManager.isLoadingOrExpanding(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio206661_track_types,
    			R.array.Radio206661_track_files);
        	if (playlistExpandable)
        	{
				needsRefreshAction = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoreTrackInfo)
					maxAgeMillis = 0l;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio206661/radio_playlist_737204_689882_206661";
				Playlist.PlaylistBuilder tracksBuilder = builder
					.loadTracks(this, R.array.Radio206661_track_files,
							R.array.Radio206661_track_titles,
							R.array.Radio206661_track_descriptions,
							R.array.Radio206661_track_types);
				// Shuffle comes from saved preferences, while repeat starts OFF whatever was
				// stored.
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaybackMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
        }
        else
        {
        	if (savedInstanceState == null)
        	{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio206661_track_types,
		        	R.array.Radio206661_track_files);
				needsRefreshAction = playlistExpandable;
        	}			
        	
        	if (Radio206661_PlaylistManager.isExpanding(this))
        		startRefreshSpinner();
        }
		
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, adLayout);
		
	    WindowManager windowManager =
	    	(WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    
	    // The rotation is read once at creation and kept in displayRotation.
	    Display display = windowManager.getDefaultDisplay();
	    if (display != null)
	    	displayRotation = display.getRotation();
	    
	    // -1 tells applyThemeColors to read the text colour from the toolbar theme.
	    applyThemeColors(-1);
	}
	
	/**
	 * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView,
	 * and its OK and cancel both end showingTrackInfo. The progress dialog's cancel stops the
	 * running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); 
				android.support.v7.app.AlertDialog.Builder infoBuilder =
    				new android.support.v7.app.AlertDialog.Builder(this)
    				.setTitle(R.string.audio_context_menu_track_info)
    				.setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    				{
						@Override
						public void onClick(DialogInterface dialog,
							int which)
						{
							showingTrackInfo = false;
						}
    				})
    				.setOnCancelListener(new DialogInterface.OnCancelListener()
    				{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
    				});
                dialog = infoBuilder.create();
                break;
			}
        	case DIALOG_DOWNLOADING_TRACK_INFO:
        	{
        		ProgressDialog progressDialog = new ProgressDialog(this);
        		progressDialog.setMessage(getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        		{
        			@Override
        			public void onCancel(DialogInterface dialog)
        			{
						// Cancelling when no task is running leaves the state unchanged.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
				           	pendingTrack = null;
				           	
					        // removeDialog rather than dismiss, so the next showDialog runs
					        // onCreateDialog and onPrepareDialog again and starts a new fetch.
					        removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}        				
        			}
        		});
        		dialog = progressDialog;
        		break;
        	}
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
	
	/** Puts the trackInfo* fields into the track info dialog's views. */
	void updateTrackInfoViews()
	{
		if (trackInfoView != null)
		{
			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (text != null)
			{
				// An empty or missing title shows the no-title text instead of a blank line.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					text.setText(trackInfoTitle);
				else
					text.setText(getString(R.string.track_has_no_title));
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);

			// Each optional section shows or hides its heading, divider line and text together, so
			// an empty field leaves no orphan heading.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}                   

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}                   

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}                   

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
						(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the text has been laid out and the
						// content height is known; otherwise the restored offset could be clamped.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Runs on every showDialog. For the info dialog it fills the views from the trackInfo fields
	 * while showingTrackInfo is set. For the progress dialog it starts the fetch that fits
	 * pendingTrack: a stream metadata task, an asset tag reader, or a tag reader over the item's
	 * URL.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				updateTrackInfoViews();
			}
		}
		else if (id == DIALOG_DOWNLOADING_TRACK_INFO)
		{
	       	final AudioItem item = pendingTrack;
	       	if (item != null)
	       	{
				if (item.type.isStream())
				{
					// A stream whose URL equals lastFailedUrl skips the network fetch and shows
					// empty info straight away.
					if (isNotLastFailedUrl(item.url))
					{
			           	// The listener receives the item, and the task is kept in trackInfoTask so
			           	// a cancel can stop it.
			           	pendingTrack = item;

			           	ShoutcastInfoTask.OnShoutcastInfoListener listener = new Radio206661_ShoutcastInfoListener(this, item);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.url});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
		           	pendingTrack = item;
		           	TrackInfoTask.OnTrackInfoListener listener = new Radio206661_TrackInfoListener(this, item);

		           	if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
				        	String trackName = item.url;
				        	String dirName = playlist.folder;
				        	if (dirName != null && !"".equals(dirName))
				        	{
				        		// Asset items are looked up inside the playlist folder, so folder
				        		// "music" and URL "intro.mp3" open "music/intro.mp3".
				        		trackName = dirName + "/" + trackName;
				        	}
				            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(trackName)});
			            }
			            catch (IOException e)
			            {
				            // A missing asset ends the fetch; the dialog removal is posted so it
				            // happens after the current showDialog call returns.
				            e.printStackTrace();
		                	trackInfoTask = null;
		                	pendingTrack = null;
		                	if (handler != null)
							{
			            		handler.post(
			            			new Runnable()
			            			{
			            				@Override
			            				public void run()
			            				{
			            					removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
			            				}
			            			});
							}
			            }
					}
	           		else
	           		{
	           			StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
	           			trackInfoTask = streamTask;
	           			streamTask.execute(new String[] {item.url});
	           		}
				}
	       	}
       		else if (handler != null)
   			{
           		// Nothing to fetch, for example after a restore without an item, so the progress
           		// dialog is removed.
           		handler.post(
           			new Runnable()
           			{
           				@Override
           				public void run()
           				{
           					removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
           				}
           			});
   			}
		}
	}
	
	/**
	 * Cancels a running fetch. The service is unbound in onStop; here only the reference is
	 * dropped.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		
		audioService = null;
	}
	
	/**
	 * Share becomes a toolbar action with its own icon. Refresh is kept only when the playlist can
	 * be refreshed, and its item is remembered so the spinner can attach to it, including a
	 * spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	final MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (showShareAction)
        {
        	MenuItem item = menu.findItem(R.id.share);            	
        	if (item != null)
        	{
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		item.setIcon(R.drawable.ic_share_black_24dp);
        	}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        if (needsRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady)
            	startRefreshSpinner();
        }
        else
        {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
      
        return super.onCreateOptionsMenu(inflater, menu, false);
  	}
	
	/**
	 * Toolbar and overflow actions. A handled item returns true; anything left with result false,
	 * including the shuffle items, also goes to the base class.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
    			String text = "";
    			// Prefers what the service reports, skipping the no_track placeholder. Otherwise
    			// it describes the playlist's current item, and otherwise it names the app.
    			if (audioService != null && audioService.isLoaded())
    			{
	    			String trackTitle = audioService.getNowPlayingText();
    	    		if (trackTitle != null && trackTitle.length() > 0 &&
    	    			!trackTitle.equals(getString(R.string.no_track)))
    	    			text = getString(R.string.listening_to, trackTitle);
    	    		
	    			AudioItem audioItem = audioService.getCurrentItem();
	    			if (audioItem != null && audioItem.isUrlVisible())
	    			{
	    				if (text.length() > 0)
    	    				text += " ";
	    				text += audioItem.url;
	    			}    				
    			}
    			else if (playlist != null && playlist.getCurrentIndex() != -1)
    			{
    				AudioItem audioItem = playlist.getCurrentItem();
    				text = describeTrack(audioItem);
    			}
    				
    			if (text.length() == 0)
    				text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

    			Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);
    			result = true;
    			break;
    		}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getActionStop(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			case R.id.refresh:
			{
    			// Scroll position and player state are saved before the playlist is rebuilt, so
    			// refreshList can scroll back afterwards.
    			savePlaybackState();
    			expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
			{
				// Repeat changes need a playlist; without one the item falls through to the base
				// class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
	    		// This screen has no current-track view to jump to, so it only reports that.
	    		Toast
					.makeText(Radio206661.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
					.show();
    			result = true;
    			break;
    		}
		}
		if (result)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the list position and player state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		stateRetained = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the ringtone kind chosen in setRingtoneWithPermission. A grant applies
	 * it to pendingTrackIndex, and an empty or denied result does nothing. The pending state is
	 * cleared on every path, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_FOR_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_FOR_ALARM_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
    }
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are rechecked. A list that finished expanding meanwhile is
		// expanded again, and a saved list is reloaded; other statuses are left alone.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio206661_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				// Try to load it. If it's old, we'll expand.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause clears the mark.
		stateRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
	 * only while it is showing, and pendingTrack only when a fetch is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

    @Override
    public void onTrackClick(int trackIndex)
    {
		// Negative indices, such as a click on no position, are ignored.
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
		// Item ids carry the track index and group ids the action. An invalid index gives an empty
		// menu, and the ringtone entry also needs telephony.
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(ACTION_CATEGORY_TRACK_INFO, trackIndex, 0,
						R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneAllowed && hasPhoneService())
					menu.add(ACTION_CATEGORY_RINGTONE, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
				if (notificationAllowed)
					menu.add(ACTION_CATEGORY_NOTIFICATION, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
				if (alarmAllowed)
					menu.add(ACTION_CATEGORY_ALARM, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
				if (shareAllowed)
					menu.add(ACTION_CATEGORY_SHARE, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
    }
    
    /**
     * Set in onCreate; playTrack, refreshList and the receivers use them without null checks.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * True when the resource arrays say the tracks must be expanded through PlaylistManager. It
     * controls the refresh action and the reload in onRestart and save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Selects the track and asks the service to play it. The index must match a row of the
     * adapter; when there is no adapter, item or service, only the selection changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        	playlist.setCurrentIndex(index);
        
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedTrack = adapter != null ? adapter.getItem(index) : null;
        if (selectedTrack != null && audioService != null)
		{
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);

			Intent intent = new Intent(audioService.getActionPlay(), null,
				this, audioService.getClass());
            intent.putExtra("com.mivorio.dev689882.app737204.extra.TRACK_INDEX", index);
            // startService keeps the service running beyond the binding; the bind follows only if
            // none exists yet, and reuses the play intent.
            startService(intent);
            // Clearing the view reference makes the next updateProgress take the title from the
            // service again, because it sets the title only while the reference is null.
            trackTitleView = null;
            if (!serviceBound)
            {
                // Start and bind the service.
                serviceBinding = true;
            	bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateProgress();
            }
		}
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(title);
    }

	private void setTimeText(String time)
	{
    	if (currentTimeView == null)
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(time);
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Restores visibility so a stop mid-blink does not leave the time hidden. This happens only
	 * once the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Applies PlaylistManager results. A loaded or expanded playlist replaces the current one,
     * takes the saved shuffle mode with repeat OFF, is synchronised with the service and shown. A
     * missing file triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            	// Computed before the playlist is replaced. A service with no playlist also
            	// counts, so it is handed the new playlist below.
            	boolean wasPlayingPlaylist = audioService != null &&
            		(audioService.getPlaylist() == null ||
            			audioService.getPlaylist().isSamePlaylist(playlist));
                
            	Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist loadedPlaylist = Radio206661_PlaylistManager.getLoadedPlaylist(); 
            	if (loadedPlaylist != null)
            	{
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);
	            	refreshList();
	            	// Writes the loaded playlist back through the manager so the file matches what
	            	// is shown.
	            	savePlaylistFile();
	            	
	            	if (wasPlayingPlaylist)
	            	{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	            	}
	            	
	            	isSeekable();
	            	isLiveStream();
	                updateProgress();
	                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
	                	startBlinking();
	                isCacheEnabled();
            	}
            }
            else if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// No usable saved file, so the tracks are expanded from scratch.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	boolean wasPlayingPlaylist = audioService != null &&
            		(audioService.getPlaylist() == null ||
            			audioService.getPlaylist().isSamePlaylist(playlist));
                
            	Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist loadedPlaylist = Radio206661_PlaylistManager.getLoadedPlaylist();
            	if (loadedPlaylist != null)
            	{
	            	playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);
	            	refreshList();
	            	
	            	if (wasPlayingPlaylist)
	            	{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	            	}
	            	isCacheEnabled();
            	}
            	// The spinner stops even when no playlist came back.
            	stopRefreshSpinner();
            }
            else if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String statusId = intent.getStringExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.STATUS");
            	if (statusId != null)
            	{
            		// The status extra must be a PlaylistStatus name, or valueOf throws.
            		PlaylistStatus status = PlaylistStatus.valueOf(statusId);
            		switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
            	}
            }
		}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if ("com.mivorio.dev689882.app737204.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev689882.app737204.SetRingtoneService.ERROR".equals(action))
            {
            }
		}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
    }

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is synchronised while the service is unbound or the new playlist is null.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service's playlist does not match the activity's, the new one is
				// aligned only if the service plays an equivalent list; a different list makes the
				// method return and leaves the service untouched.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item actually
					// playing. Otherwise the item is searched in the new list by identity, then by
					// URL, so a station at index 2 that moved to index 5 is found at 5.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					// A -1 index leaves the new playlist's own current index as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
    
    /**
     * The manager is handed this playlist through setLoadedPlaylist before the SAVE intent, so the
     * service writes this list to the named file.
     */
    private void savePlaylistFile()
    {
		Intent intent = new Intent("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Radio206661_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME", "Radio206661_playlist.json");
		Radio206661_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Service broadcasts are acted on only while the service plays this playlist; all others are
     * ignored. State changes set the buttons, blinking and time, and refresh the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev689882.app737204.broadcast.STATE_CHANGED".equals(action))
				{
					String stateId = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.STATE");
					intent.getIntExtra("com.mivorio.dev689882.app737204.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant, or valueOf throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateId);
					switch (state)
					{
						case Preparing:
		                    if (audioService != null)
		                    	setTrackTitle(audioService.getNowPlayingText());
	                        updatePlayPauseButtons(true);
		                    stopBlinking();
		                    if (seekBar != null)
								seekBar.setProgress(0);
						    setTimeText("0:00");
							break;
						case Stopped:
		                    // The seek bar is looked up here if needed so it can be reset to 0.
		                    if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
		    				setTimeText("0:00");
							updatePlayPauseButtons(false);
		    				stopBlinking();
		    				// The title is blanked on stop unless it already shows the no-track
		    				// placeholder.
		    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		    					setTrackTitle("");
		    				break;
						case Playing:
							isSeekable();
							isLiveStream();
							// updateProgress starts the once-per-second progress loop for the new
							// playback.
							updateProgress();
							updatePlayPauseButtons(true);
		              		stopBlinking();
		                    break;
						case Paused:
		                    updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Rows show per-track state, so every state change refreshes the list.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev689882.app737204.broadcast.POSITION_CHANGED".equals(action))
				{
                    if (seekBar != null)
					{
	        			// A missing position extra reads as 0 and shows as 0:00.
	        			int position = intent.getIntExtra("com.mivorio.dev689882.app737204.extra.SEEK_POSITION", 0);
	        			seekBar.setProgress(position);
	        			setTimeText(TimeFormatter.format(position));
	                }
					else
					{
						isLiveStream();
	        			int position = intent.getIntExtra("com.mivorio.dev689882.app737204.extra.SEEK_POSITION", 0);
	        			setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev689882.app737204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					showsNowPlayingText();
					String title = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no-track text. A real title that arrives while
					// stopped, with a title already on screen, is blanked instead.
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							title = "";
					}
					setTrackTitle(title);
				}
				else if ("com.mivorio.dev689882.app737204.broadcast.TRACK_CHANGED".equals(action))
				{
					
				}
				else if ("com.mivorio.dev689882.app737204.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.ERROR_MESSAGE");
					// A service error message replaces the title line; a missing message leaves
					// the title as it is.
					if (errorMessage != null)
	                    setTrackTitle(errorMessage);
				}
			}
		}
    }
    
    /**
     * Display name of a RingtoneManager type for messages. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
		String typeName = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
    }
    
    /**
     * Checks, in this order, mounted external storage, a playlist, a valid item, that it is not a
     * live stream, and telephony for the ringtone type, and shows a toast at the first failure. It
     * then starts SetRingtoneService with the item, playlist folder and type; that service reports
     * back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType)
    {
    	String externalStorageState = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
    	{
			AudioItem audioItem = null;
			
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null)
				{
					if (audioItem.type.isStream())
					{
						Toast
							.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
									  Toast.LENGTH_LONG)
							.show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast
							.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									  Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev689882.app737204.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev689882.app737204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev689882.app737204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
    			else
    			{
    	    		Toast
						.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
						.show();
    			}
			}
			else
			{
    			Toast
					.makeText(Radio206661.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
    	}
    	else
    	{
			Toast
				.makeText(Radio206661.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
				.show();
    	}
    }
    
    /**
     * Colours the control icons and texts. -1 reads the text colour from the toolbar theme,
     * keeping the previous value when that attribute resolves to 0, and any other value is used as
     * is. toolbarColor is derived from the theme and that text colour.
     */
    private void applyThemeColors(int themeColor)
    {
    	// Calculate text color based on the selected theme.
    	if (themeColor == -1)
    	{
	    	int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	    	if (themeRes != 0)
	    	{
	    		themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeRes));
	    	}
    	}
    	else
    	{
    		themeTextColor = themeColor;
    	}
    	
		toolbarColor = themeTextColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
    		toolbarColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeRes), themeTextColor);
		}
		
    	// Apply the text color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeTextColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeTextColor);
		 
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }
    
	/**
	 * Null or empty messages are skipped; otherwise the single reused Toast shows the new text.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
        	if (toast == null)
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	if (toast != null)
        	{
        		toast.setText(message);
        		toast.show();
        	}
		}
	}

    private TextView currentTimeView;

    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty playlist with this screen's path, modes and class name is registered
     * first for the manager to fill. The spinner runs until the EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Radio206661_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio206661/radio_playlist_737204_689882_206661";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Radio206661_PlaylistManager.setLoadedPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio206661_track_files);
		intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio206661_track_titles);
		intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio206661_track_descriptions);
		intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio206661_track_types);
		intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME",
			"Radio206661_playlist.json");
		
		// Save the results to a file, so we don't have to download again.
		intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
    }

    void refreshList()
    {
		if (playlistView != null)
		{
	        // The adapter is created once with this activity as its click and long-click listener;
	        // later calls only swap in the new playlist.
	        if (playlistView.getAdapter() == null)
	        {
				playlistView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio206661));
			}
			else
			{
	            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
	            if (adapter != null)
	            	adapter.setPlaylist(playlist);
			}
			
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
            	// Scrolls back to the first row saved by savePlaybackState, or to the top when
            	// nothing was saved.
            	int listIndex = preferences.getInt("listIndex", 0);
            	if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // Auto-play waits until both the playlist and the service exist; onServiceConnected
            // makes the same check for the opposite order of arrival.
            if (playFirstOnConnect && playlist != null && audioService != null)
            {
    			boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() ||
    				audioService.isPaused() && !playingPlaylist)
                {
                    playTrack(0);
                }
    			playFirstOnConnect = false;
            }
		}
    }
    
    /**
     * Reads the shuffle mode that setPlaybackMode stored, defaulting to SEQUENTIAL when nothing is
     * stored. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode()
	{
    	// The mode setPlaybackMode saved.
    	Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev689882.app737204.AudioActivity",
    		MODE_PRIVATE).getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	
    	if (mode == null)
    	{
	        if (playlist != null)
	        {
	        	mode = playlist.shuffleMode;
	        }
	        else if (audioService != null)
	        {
	        	mode = audioService.getShuffleMode();
	        }
	        else
	        {
	        	mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
    	}
        
        return mode;
	}

    /**
     * Stores the first fully visible row, or 0 when there is none (for example an empty list), in
     * the activity's own preferences. While a playlist exists it also stores its player state and
     * current index. These preferences are separate from the shared file that holds the modes.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
        	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (index == RecyclerView.NO_POSITION)
        		index = 0;

            SharedPreferences playerData = getPreferences(MODE_PRIVATE);
            if (playerData != null)
            {
                SharedPreferences.Editor editor = playerData.edit();
                if (editor != null)
                {
                	editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
	    			editor.commit();
	    		}
            }
        }
    }

	/**
	 * Remembers that the spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean startRefreshWhenReady;
	private boolean needsRefreshAction;
	private MenuItem refreshItem;
	
	/**
	 * Before Android M no runtime grant exists for system settings, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true; 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
	        if (Settings.System.canWrite(Radio206661.this))
	        	canWriteSettings = true;
	        else
	        	canWriteSettings = false;
		}
		return canWriteSettings;
	}
	
	/**
	 * Stores the pending request, then explains why system settings access is needed. OK opens the
	 * system screen for this package, and onActivityResult resumes from there; any other choice
	 * drops the request.
	 */
	private void requestWriteSettings(final int permissionType, final int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		
		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
					{
	                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:com.mivorio.dev689882.app737204"));
	                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
				    default:
						pendingPermissionType = -1;
				    	pendingTrackIndex = -1;
				        break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
					    pendingTrackIndex = -1;
					    break;					
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
				    pendingTrackIndex = -1;
				}
			});	
	}
		
	/**
	 * After the settings screen the grant is checked again instead of trusting resultCode. If it
	 * is granted, the stored ringtone request continues into the storage permission step;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
        case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
        	if (canWriteSettings())
        	{
        		if (pendingPermissionType != -1 && pendingTrackIndex != -1)
        		{
        			setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
        		}
        	}
        	else
        	{
				pendingPermissionType = -1;
		    	pendingTrackIndex = -1;
        	}
            break;
		default:
			break;
		}
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper whether the parent screen can be reached, passing the "material"
		// label.
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the possible parent screens, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		// The base activity calls this to inflate the screen; audio_main holds the list, toolbar
		// and control stub.
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	
	/**
	 * Binds the service unless a bind is done or pending, and registers each receiver only if it
	 * is not already registered. onStop undoes all of this, so the two calls must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

	    playerType = PodcastPreferences.getDefaultPlayMode(this);
	    if (!serviceBound && !serviceBinding) {
            // Start and bind the service.
            serviceBinding = true;
            // The bind uses a START action carrying player type 3, the same type every playback
            // call in this screen sets.
            Intent intent = new Intent("com.mivorio.dev689882.app737204.audio.action.START", null, this,
            		AudioService.class);
            intent.putExtra("com.mivorio.dev689882.app737204.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app737204.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev689882.app737204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev689882.app737204.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev689882.app737204.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev689882.app737204.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app737204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev689882.app737204.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev689882.app737204.Radio206661.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updateProgress();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on leaving, unless the manager is already saving or
		// expanding, in which case it writes the file itself.
		if (playlistExpandable)
		{
			if (!Radio206661_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistFile();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds when a bind is pending too, since bindService was already called; both flags are
		// reset so onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
        	serviceBinding = false;
		}
	
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped and looked up again after restart; the spinner is stopped with
		// them.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch colour, so the controls keep their background, while the text colour
		// is still applied.
		if (swatchColor != -1)
		{
			tintColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(tintColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * With no menu item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setProgressActionView(refreshItem);
            startRefreshWhenReady = false;
        }
        else
        {
        	startRefreshWhenReady = true;
        }
	}
	
	void stopRefreshSpinner()
	{
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.clearActionView(refreshItem);
        startRefreshWhenReady = false;
	}

	/**
	 * Refreshes the title, time and buttons, but only while the service plays this playlist. It
	 * starts the per-second progress loop when the service is playing and the time view exists,
	 * and shows 0:00 when no track is loaded.
	 */
	void updateProgress()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.isLoaded())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
	            int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
	            }
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
	                	currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private TextView trackTitleView;
	
	/**
	 * Overridden with an empty body, so leaving via the home button triggers nothing here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		
	}

	/**
	 * A URL counts as downloaded only when the cache service is bound and a file exists at the
	 * path it maps the URL to.
	 */
	private boolean isDownloaded(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0 &&
			new File(audioCacheService.getPath(url)).exists();
	}

    /**
     * Background pass that makes the cache records agree with the files on disk and with what the
     * service is doing, then refreshes the list when anything changed. activity must be assigned
     * before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Radio206661 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean downloadEnabled = CachePrefs.isDownloadEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean servicePlaylistIsCurrent =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				
					AudioItem currentItem = null;
					if (servicePlaylistIsCurrent)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// When the service plays another playlist, an empty item is compared
						// instead, and servicePlaylistIsCurrent stays false, so the current-track
						// branch below never runs.
						currentItem = AudioItem.empty();
					}
					
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(url))
							{
		                    	CacheItem cacheItem = activity.audioCacheService.getItem(url);
		                    	// A record marked complete loses that mark when downloads are
		                    	// disabled or its file is gone.
		                    	if (cacheItem.complete && !(downloadEnabled && activity.isDownloaded(url)))
		                    	{
									activity.audioCacheService.setComplete(url, false);
									result = true;
		                    	}
		                    	
		                		CacheItem.CacheState state = cacheItem.state;
		                		// With auto-download on, queued remote items that are not streams
		                		// start downloading, with force and autoplay off.
		                		if (autoDownload && state == CacheItem.CacheState.QUEUED)
		                		{
		                			if (item.isRemote() && !item.type.isStream())
		                				activity.audioCacheService.download(
		                					item.url, false, false);
		                		}
		                		else if (state == CacheItem.CacheState.PLAYING ||
		                			state == CacheItem.CacheState.STREAMING)
		                		{
		                			// A PLAYING or STREAMING mark left on a track the service is
		                			// not playing is reset to STOPPED.
		                			if (!isCurrentTrack || !servicePlaylistIsCurrent)
		                			{
		                				activity.audioCacheService.setStatus(url,
		            					CacheItem.CacheState.STOPPED);

										result = true;
		                			}
		                		}
							}
		                	// The track in play gets STREAMING, PLAYING or PAUSED from the
		                	// service's live state.
		                	if (isCurrentTrack && servicePlaylistIsCurrent)
		                	{
			                	if (activity.audioService.isPlaying())
		    					{
			                		if (activity.audioService.isStreaming())
			                		{
		    	            			activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STREAMING);
										result = true;
			                		}
	    							else
	    							{
		        	            		activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.PLAYING);
										result = true;
	    							}
		    					}
		    					else if (activity.audioService.isPaused())
		    					{
		        	            	activity.audioCacheService.setStatus(url,
										CacheItem.CacheState.PAUSED);
									result = true;
		    					}
		                	}
						}
					}
				}
				else
				{
					// With no service, only the completeness check runs.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
	
		                    if (activity.audioCacheService.hasItem(url) &&
		                    	activity.audioCacheService.getItem(url).complete &&
		                    	!(downloadEnabled && activity.isDownloaded(url)))
		                    {
								activity.audioCacheService.setComplete(url, false);
								result = true;
		                    }
						}
					}
				}
			}
			// Reports whether any record changed, so onPostExecute can skip the list refresh when
			// nothing did.
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheDataChanged = (Boolean) result;
			// The list is refreshed only for an uncancelled pass that changed data, and only while
			// the list view still exists.
			if (!isCancelled() && cacheDataChanged && activity.playlistView != null)
			{ 
	            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
	            if (adapter != null)
	            	adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

    }
}
