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

public class Audio256394 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackLongClickListener {

    private static boolean sFirstLaunch = true;

    // What differs between the audio screens: Audio256393 sets its own in its constructor. screen
    // names the playlist manager's actions and broadcasts and the playlist and cache files.
    String screen = "Audio256394";
    /**
     * Handed to PlaylistBuilder.path both when the playlist is built directly in onCreate and when
     * an empty one is prepared for expansion.
     */
    String playlistPath = "Audio256394/playlist_737204_689882_256394";
    /**
     * Service class that receives the LOAD, SAVE and EXPAND intents; its action strings embed
     * screen, and PlaylistManagerReceiver only listens for broadcast actions carrying the same
     * screen value.
     */
    Class<?> managerClass = Audio256394_PlaylistManager.class;
    int titleRes = R.string.Audio256394_activity_title;
    int rowLayout = R.layout.audio_list_row_audio256394;
    /**
     * The four resource array ids travel together: onCreate passes them to Playlist.isExpandable
     * and loadTracks, and expandPlaylist forwards them to the manager as intent extras.
     */
    int trackFiles = R.array.Audio256394_track_files;
    int trackTitles = R.array.Audio256394_track_titles;
    int trackDescriptions = R.array.Audio256394_track_descriptions;
    int trackTypes = R.array.Audio256394_track_types;

    // The playlist manager's statics and the track info pieces; Audio256393 answers with its own.
    PlaylistStatus getManagerStatus() {
        // onRestart compares this status with EXPANDED and SAVED to decide whether to expand again
        // or reload the saved file.
        return Audio256394_PlaylistManager.getStatus(this);
    }

    boolean isManagerLoadingOrExpanding() {
        // When true, onCreate starts no new request and waits for the manager's broadcast instead.
        return Audio256394_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isManagerExpanding() {
        // Checked in onCreate so the refresh spinner resumes after recreation while an expansion
        // is still running.
        return Audio256394_PlaylistManager.isExpanding(this);
    }

    boolean isManagerSavingOrExpanding() {
        // onStop skips savePlaylist while this is true, so no save is queued on top of a save or
        // expansion already underway.
        return Audio256394_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Static hand-over slot: PlaylistManagerReceiver reads the loaded or expanded playlist from
     * here after the manager's broadcast.
     */
    Playlist getManagerPlaylist() {
        return Audio256394_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * savePlaylist and expandPlaylist store a playlist here before starting the manager intent.
     */
    void setManagerPlaylist(Playlist playlist) {
        Audio256394_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * These four factories supply the listener and runnable objects that onPrepareDialog hands to
     * the track info tasks or posts to the handler when no fetch can run.
     */
    ShoutcastInfoTask.OnShoutcastInfoListener newShoutcastInfoListener(AudioItem item) {
        return new Audio256394_ShoutcastInfoListener(this, item);
    }

    TrackInfoTask.OnTrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio256394_TrackInfoListener(this, item);
    }

    Runnable newNoTrackInfo(AudioItem item) {
        return new Audio256394_NoTrackInfo(this, item);
    }

    Runnable newTrackInfoFailure() {
        return new Audio256394_TrackInfoFailure(this);
    }
    /**
     * Set from a valid toolbar swatch in onToolbarSwatchReady and applied as the music controls'
     * background.
     */
    private int toolbarColor;

    /**
     * Builds share text: the title followed by whichever of album, artist and year are non-empty
     * in parentheses, then the URL when the item allows it, all wrapped in the listening_to
     * format. Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999). With
     * no title the URL alone is used; with a null item the format receives an empty string.
     */
    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title gets
                // no empty pair.
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += title + " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText += title;
                }
                // The URL is appended after a space only in the titled branch; an untitled item
                // already uses the URL as its whole text.
                if (item.isUrlVisible()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackText = item.url;
                }
            }
        }
        // The format is applied whatever trackText holds, including an empty string.
        trackText = getString(R.string.listening_to, trackText);

        return trackText;
    }

    /**
     * Always yields audio_event; the lower-casing runs on a fixed literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type constant to its display name. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted, so callers must convert the 1, 2, 3 menu
     * codes to these constants first.
     */
    private String getSoundTypeName(int soundType) {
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
                // Any other value ends in IllegalArgumentException; the raw menu code 3 is one
                // such value, since TYPE_ALARM differs from it.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    // Permission request code (1 = ringtone, 2 = notification, 3 = alarm) and track index awaiting permission.
    private int pendingSoundType = -1;
    /**
     * Both fields are set together and reset to -1 together on every decline, cancel or finished
     * request; onActivityResult resumes only when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * First step for a device that may not write system settings: remembers the sound and track,
     * then asks in a dialog whether to open the system screen. OK launches it for a result with
     * REQUEST_WRITE_SETTINGS, and onActivityResult continues into requestSaveWithPermission if
     * access was granted there.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI picks whose write-settings toggle the system screen
                        // shows.
                        intent.setData(Uri.parse("package:com.mivorio.dev689882.app737204"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    // Cancel and any other button fall through to clearing the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        // Dismissing with back or by touching outside clears the request just as Cancel does.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(message, choiceListener, cancelListener);
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE. When missing, it either explains first in a
     * dialog or asks at once, using the sound code 1, 2 or 3 as the permission request code so
     * onRequestPermissionsResult knows which sound to set. When already granted it sets the sound
     * right away and clears the pending fields.
     */
    private void requestSaveWithPermission(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal, when the platform expects an explanation before
            // asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field when OK is pressed, and
                                // that field still holds the sound code stored above.
                                ActivityCompat.requestPermissions(Audio256394.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showChoiceDialog(message, choiceListener, cancelListener);
            } else {
                // No explanation needed: the system permission dialog opens directly and its
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Converts the menu's sound code to a RingtoneManager type; code 3 maps to TYPE_ALARM,
            // and any other code does nothing.
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Marshmallow (API 23) there is no runtime write-settings check, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Activity result code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The result code from the settings screen is not examined; access is re-checked with
     * canWriteSettings instead, and only a granted check with a stored sound and track continues
     * to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestSaveWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    // Refused: the pending request is dropped so a later result cannot act on it.
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.NavigationHelper parentReachability =
            new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the same title resource as the toolbar, so a screen that changes titleRes
        // changes both.
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Setup order matters: the control bar is inflated and wired before the list, saved state is
     * restored before the playlist source is chosen, and theme colours are applied last so they
     * reach the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(titleRes);

        // The music_controls stub is replaced by the music_controls layout; NO_ID leaves the
        // inflated root with the id from its own layout instead of one set on the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them on every
        // state change; the null check skips the lookup when already found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Every control routes to onClick; a view missing from the inflated layout is simply
        // skipped.
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is set up before state is restored and the playlist built, since
        // bindPlaylistAdapter needs it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent colour as not fetched yet; it is used later for the app name in
        // share text.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track info dialog is showing or being fetched.
        boolean trackInfoActive;

        // Keys read here must match those written in onSaveInstanceState; absent strings come back
        // null and absent booleans false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // LastBad7Html is the key under which lastFailedUrl is kept.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track info fetch was in progress when the activity was
            // destroyed.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoActive = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset is saved only while the info dialog was showing, so 0 is the
            // default otherwise.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status goes through setTrackTitle so the title view and statusText
            // agree.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are restored here so the manager-busy branch below can keep them
            // rather than recompute them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Only start playback on a fresh start, not on rotate.
        initialLoad = savedInstanceState == null;

        // When the manager is idle a playlist is either requested or built here; when it is busy
        // its broadcast will deliver the playlist to PlaylistManagerReceiver once onStart
        // registers it.
        if (!isManagerLoadingOrExpanding()) {
            // Expandable playlists come from the manager, which is first asked to load the saved
            // copy; needRefreshAction keeps the refresh menu item for them.
            playlistExpandable = Playlist.isExpandable(this, trackTypes, trackFiles);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Start loading the previously saved playlist.
                long age = DateUtils.DAY_IN_MILLIS;
                // With a track info dialog active the age limit becomes 0 instead of one day.
                if (showingTrackInfo || trackInfoActive) {
                    // Load now - if dialog showing.
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // Create the playlist now.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable: the playlist is assembled synchronously from the resource
                // arrays, with shuffle and repeat taken from preferences, and bound to the list at
                // once.
                builder.path = playlistPath;
                builder = builder.loadTracks(this, trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                bindPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flags were not restored, so they are computed here;
            // after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, trackTypes, trackFiles);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshAnimation defers to onCreateOptionsMenu when the menu item does not
            // exist yet.
            if (isManagerExpanding()) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);

        // Cache the initial rotation.
        {
            // The rotation stays -1 when no default display is reported.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        }

        // -1 asks applyThemeColors to derive colours from the toolbar theme; onToolbarSwatchReady
        // repaints later with a real swatch.
        applyThemeColors(-1);
    }

    /**
     * Writes every key onCreate reads back. GettingTrackInfo is omitted when no fetch is pending,
     * so restore then yields null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the key is omitted.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Chooses an active colour and a dimmer inactive one, then tints the controls. With -1 the
     * active colour is the contrast colour of the toolbar theme's primary; otherwise the passed
     * swatch is used as is. If the theme cannot be resolved, activeColor keeps its earlier value
     * and inactiveColor equals it.
     */
    private void applyThemeColors(int swatchPrimary) {
        if (swatchPrimary == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchPrimary = ThemeUtils.getThemePrimaryColor(this, themeId);

                activeColor = ThemeUtils.getContrastColor(swatchPrimary);
            }
        } else {
            activeColor = swatchPrimary;
        }
        // Inactive starts equal to active so it has a value even if the theme lookup below fails.
        inactiveColor = activeColor;
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // The dimmed colour is based on the theme primary, not on the swatch passed in.
                swatchPrimary = ThemeUtils.getThemePrimaryColor(this, themeId);

                inactiveColor = ThemeUtils.getDimmedColor(swatchPrimary, activeColor);
            }
        }
        {
            // Playback buttons, title and time labels take the active colour; shuffle and repeat
            // start inactive, and updateShuffleIcon and updateRepeatIcon recolour them by mode.
            ImageView iv;
            iv = (ImageView) findViewById(R.id.play);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.pause);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            TextView tv;
            tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
            tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
            iv = (ImageView) findViewById(R.id.prev);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.next);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.indicator_shuffle);
            if (iv != null) {
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.indicator_repeat);
            if (iv != null) {
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            tv = (TextView) findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist with
     * path, modes and activity class is placed in the manager slot first, then the intent carries
     * the array ids, the file name and a save-after-expanding flag. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        // The action name embeds screen, so each screen's manager actions stay distinct.
        Intent intent = new Intent("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.action.EXPAND", null,
                getApplicationContext(), managerClass);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = playlistPath;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        setManagerPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILES_RES_ID",
                trackFiles);
        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.TITLES_RES_ID",
                trackTitles);
        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackDescriptions);
        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                trackTypes);

        // The same file name is used by savePlaylist and loadPlaylist, so all three refer to one
        // file.
        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME", screen + "_playlist.json");

        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the list adapter for the current playlist, restores the list scroll
     * position, and on a fresh start with the service bound may start track 0. Whichever of this
     * method and onServiceConnected first sees both a playlist and a service makes that decision
     * and clears initialLoad.
     */
    void bindPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once; later playlists replace the one it shows so the
            // RecyclerView keeps its adapter.
            if (recyclerView.getAdapter() == null) {
                // Initial creation...
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, rowLayout));
            } else {
                // Update the playlist for existing adapter.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own preference file, unlike the named file holding
            // shuffle and repeat; listIndex is written by savePlaylistState.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 is loaded only if the service is stopped, or paused on another playlist.
                // Example: service paused on an equivalent playlist, so no call and the paused
                // track stays.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Load the first track.
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the named preference file, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
     * OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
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

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL; an unknown stored name makes
     * valueOf throw, and the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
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

    /**
     * Records the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences; onPause and the refresh menu item call it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save list position etc.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0 so
            // bindPlaylistAdapter scrolls to the top.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * On connect, if the service already holds an equivalent non-empty playlist, the activity
     * adopts the service's instance so both share current index and state. If the service has no
     * tracks, it is given ours. A different non-empty playlist on the service is left untouched.
     * On a fresh start track 0 is then loaded, as in bindPlaylistAdapter, only if the service is
     * stopped or paused on a different playlist. initialLoad is cleared so bindPlaylistAdapter
     * does not repeat it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iService) {
            // The binder is expected to be a ServiceBinder whose reference yields the
            // AudioService; any other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) iService).service.get();

            // From here on onStart will not bind again until onStop resets the flags.
            serviceBound = true;

            // Update with the newly acquired service reference.
            updatePlaybackControls();

            // A paused player starts the blinking time label straight away, as the Paused
            // broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the service's playlist - it's the same.
                        playlist = audioServicePlaylist;
                        // Player type 0 and a disabled cache are set every time this activity
                        // hands over or adopts a playlist.
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);

                        // The adapter must show the adopted instance so its rows follow the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                }

                if (initialLoad) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        // Load the first track.
                        playTrack(0);
                    }

                    initialLoad = false;
                }
            }

            // Icons are drawn from the saved preferences, so they show the remembered modes even
            // when the service kept a different playlist.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so null
            // checks on it still pass.
            serviceBound = false;
        }
    };

    private boolean wasPaused;

    @Override
    protected void onPause() {
        super.onPause();

        // Each trip to the background saves the list position and current track.
        savePlaylistState();

        wasPaused = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return; a directly built list needs
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = getManagerStatus();
            // EXPANDED expands again and SAVED reloads with the one-day limit; any other status
            // leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Placeholder colours until applyThemeColors sets them from the theme or a toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks while serviceBindRequested is set as soon as
     * bindService is called; either one stops onStart from binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playing service.
        if (!serviceBound && !serviceBindRequested) {
            // Set before binding so another onStart before the connection arrives does not bind
            // again.
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev689882.app737204.audio.action.START", null, this,
                    AudioService.class);
            // Binding with BIND_AUTO_CREATE creates the service if needed; playTrack and onClick
            // later send it start commands for playback.
            intent.putExtra("com.mivorio.dev689882.app737204.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // bindService's return value records whether the cache binding went through, so onStop
            // unbinds only then.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, keeping registration and removal paired.
        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev689882.app737204.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev689882.app737204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev689882.app737204.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev689882.app737204.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev689882.app737204.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev689882.app737204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev689882.app737204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Reconnect to playlist manager.
        if (playlistManagerReceiver == null) {
            // Manager broadcast actions embed screen, so only answers about this screen's playlist
            // arrive.
            IntentFilter playlistFilter;
            playlistFilter = new IntentFilter("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Controls are refreshed at once and again when the service connects.
        updatePlaybackControls();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private CacheSession cacheSession;

    private boolean cacheServiceBound;
    /**
     * On connect the cache service switches to the file named from screen, keeping this screen's
     * cache entries in their own file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iService).service.get();

            cacheServiceBound = true;

            audioCacheService.switchCache(screen + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Disconnect clears the bound flag and the session but keeps the audioCacheService
            // reference.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Last text passed to setTrackTitle. The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether a leftover status should be cleared.
     */
    private String statusText;

    /**
     * Relays player broadcasts to the UI, but only while the service plays a playlist equivalent
     * to this screen's; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev689882.app737204.broadcast.STATE_CHANGED".equals(action)) {
                    // The playlist state indicator (play/pause symbol etc.).
                    String sStatus = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev689882.app737204.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(sStatus);
                    switch (status) {
                        // Preparing shows the new track's text, switches to the pause button,
                        // stops blinking and zeroes the progress.
                        case Preparing:
                        {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                        }
                        break;
                        // Stopped resets the progress, shows play, and clears any leftover status
                        // text except the no_track label.
                        case Stopped:
                        {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Showing a status - clear it.
                                setTrackTitle("");
                            }
                        }
                        break;
                        // Playing re-runs updatePlaybackControls, which sets the seek range and
                        // restarts the one-second progress updater.
                        case Playing:
                            // Update seekbar.
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the position and blinks the elapsed time until playback
                        // resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws all rows so they reflect the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev689882.app737204.broadcast.POSITION_CHANGED".equals(action)) {
                    // The playlist seek position indicator.
                    if (seekBar != null) {
                        // The position uses the same units as the duration set as the seek bar's
                        // maximum.
                        int position = intent.getIntExtra("com.mivorio.dev689882.app737204.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev689882.app737204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The playlist track title/status indicator.
                    String text = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track label. When the player is stopped and a
                    // status other than no_track is showing, the incoming text is replaced by an
                    // empty string, clearing the title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev689882.app737204.broadcast.ERROR".equals(action)) {
                    // A null message is ignored, leaving the current title.
                    String error = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's replies for this screen: a loaded or expanded playlist replaces the
     * activity's own, a missing saved file triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // syncService is settled before playlist is replaced below, so the comparison uses the
            // previous playlist.
            if (("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Only hand the new playlist to the service if it has none or the same one.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes from preferences override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist aligns the selected track with what the service plays before
                    // the adapter shows the list.
                    syncPlaylist(playlist);

                    // Create new list adapter.
                    bindPlaylistAdapter();

                    updateModeIcons();
                    // The loaded playlist is written back, which also puts it into the manager
                    // slot.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackControls();

                    // Blinking resumes when the adopted playlist is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved copy: the playlist is rebuilt from resources.
                expandPlaylist();
            } else if (("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Only hand the new playlist to the service if it has none or the same one.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as the loaded case, except the list is not saved here, since the
                // expansion intent asked for saving, and the controls are not refreshed.
                Playlist expandedPlaylist = getManagerPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    // Create new list adapter.
                    bindPlaylistAdapter();

                    updateModeIcons();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when the manager slot held no playlist.
                stopRefreshAnimation();
            } else if (("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.broadcast.ERROR").equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Make sure refresh icon goes away.
                            stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev689882.app737204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev689882.app737204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Gives the service the new playlist while keeping its playing track selected. It returns
     * early only when the service's playlist neither matches the activity's playlist nor is
     * equivalent to the new one. When the service's index does not point at its current item, that
     * item is sought in the new list by indexOf, then by indexOfUrl. Example: the service plays X
     * but its index reads 2, and X sits at 7 in the new list, so 7 is selected.
     */
    private void syncPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();

                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Make sure both lists have same track selected.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // A -1 index, or an index whose item is not the playing item, forces the
                    // search in the new list.
                    if (trackIndex == -1 || !AudioItem.areSameTrack(audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                // Nearest match.
                                trackIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid for the new list, including -1, leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player's state is copied so the list shows the playing or paused state the
                // service is in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Brings the seek bar, time labels and play/pause buttons in line with the service. The seek
     * bar is looked up on each call because onStop clears it. It is enabled only while the service
     * plays this playlist; otherwise it is disabled and nothing else changes.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // When loaded, the maximum is the track duration and the progress the current
                // position; -1 from either shows 0:00.
                if (audioService.isLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when trackTitleView is null,
                    // which onStop and playTrack arrange, so a status already shown is not
                    // overwritten on every call.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // While playing, progressUpdater is posted to tick once a second; it stops
                    // itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist; programmatic
                        // progress changes are ignored. The time label follows the drag whenever a
                        // service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while playing is true and the service is on
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while this playlist is playing.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Equivalence is decided by Playlist.isSamePlaylist, not identity. The result is false without a
     * service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Counts a device as able to take calls when it reports any phone type other than none, and
     * also when no TelephonyManager is available.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * BlinkTimer drives the runnable that toggles the elapsed-time label.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping depends on timeCurrentView, which setTimeCurrent looks up; the label is then
        // forced visible so it is not left hidden mid-blink.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preferences rather than the current playlist object.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * If the options menu exists, the refresh item shows a progress view now; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to start it. The flag is saved across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setProgressActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.clearActionView(refreshMenuItem);
        }
        // Cleared in both cases so a later menu creation does not restart the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Sends a track to SetRingtoneService as ringtone, notification or alarm. It refuses, with a
     * toast each, when external storage is not mounted, there is no playlist, the index is
     * invalid, the track is a live stream, or a ringtone is asked for on a device without a phone.
     * soundType must be a RingtoneManager constant because getSoundTypeName rejects others.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are only for devices that can receive phone calls.
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type;
                        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev689882.app737204.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev689882.app737204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev689882.app737204.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the playlist to the screen's playlist file through the manager; the playlist goes
     * into the manager slot before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.action.SAVE", null,
                this, managerClass);
        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        // Copy the playlist into the service so that Save can run in the background.
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is the maximum age, in milliseconds, accepted for the saved file.
     */
    private void loadPlaylist(long maxAge) {
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers to this request.
        Intent intent = new Intent("com.mivorio.dev689882.app737204." + screen + ".PlaylistManager.action.LOAD", null,
                this, managerClass);
        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        intent.putExtra("com.mivorio.dev689882.app737204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels background work, unbinds both
     * services, unregisters the three receivers and drops cached views that are looked up again
     * later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save is skipped while the manager is saving or expanding; expansion from this
            // screen already asks for a save.
            if (!isManagerSavingOrExpanding()) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only requested covers a connection that has not called back yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulled views are looked up again on next use; a null trackTitleView also lets
        // updatePlaybackControls reload the title.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track info task with interruption and forgets the pending item, then drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    public final void onTrackClick(final int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Track whose info the progress dialog is fetching; set before showDialog and cleared when a
     * result arrives, the asset cannot be opened, or the dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Managed dialog ids for onCreateDialog: 2 is the info dialog, 3 the progress dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * URL compared by isNotLastFailedUrl to skip a repeated stream query; saved under the
     * LastBad7Html key.
     */
    volatile String lastFailedUrl;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;

    /**
     * Selects a track and starts it. The playlist's index is set even without a service; the item
     * comes from the adapter at the same index. With a service, the playlist is handed over and a
     * play intent carries the index; if not bound yet, that same intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setCacheEnabled(false);

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev689882.app737204.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the title view lets updatePlaybackControls fetch the new track's title
                // from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    private Toast toast = null;
    /**
     * One Toast is reused so quick mode changes replace its text instead of queuing several; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Dispatches the control bar. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go through the service when it plays this
     * playlist, otherwise they only move the local index and redraw. Shuffle toggles; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev689882.app737204.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev689882.app737204.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing this list: the selection moves without starting playback.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * Builds the long-press menu for one track. Each item's id is the track index and its group id
     * the action, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                final int GROUP_TRACK_INFO = 6;
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when allowed and the device can take calls.
            if (ringtoneAllowed) {
                if (isCellularDevice()) {
                    final int GROUP_RINGTONE = 1;
                    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                final int GROUP_NOTIFICATION = 2;
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                final int GROUP_ALARM = 3;
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                final int GROUP_SHARE = 4;
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These switches gate both the menu entries and their handling; with these values only sharing
     * is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index; -1 skips the switch and goes to the superclass.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1: { // Ringtone
                    if (ringtoneAllowed) {
                        // The write-settings step comes first; only with that access does the
                        // storage permission step run, and only after it is the sound set.
                        if (canWriteSettings()) {
                            requestSaveWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    // The selection is consumed even when the action is switched off.
                    return true;
                }
                case 2: { // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    return true;
                }
                case 3: { // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    return true;
                }
                case 4: { // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        String message = "";
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                // formatTrackText supplies the share text for the chosen track.
                                message = formatTrackText(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this,
                                            accentColor));
                                }
                                // ACTION_SEND with plain text lets the user pick any app that
                                // accepts shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                String tip = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String tip = getString(R.string.error_no_playlist);
                            Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isStream();
                            // The fetch itself starts in onPrepareDialog once the progress dialog
                            // is shown.
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                case 11: { // Save and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Only remote files that are not live streams can be saved.
                            if (item.isRemote() && !item.type.isStream()) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent starts it with the URL and the auto-play flag.
                                if (audioCacheService != null) {
                                    boolean autoPlay = true;
                                    boolean showProgress = false;
                                    audioCacheService.download(item.url, showProgress, autoPlay);
                                } else {
                                    Intent intent =
                                            new Intent("com.mivorio.dev689882.app737204.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", item.url);
                                    intent.putExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                }
                case 12: { // Save
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isRemote() && !item.type.isStream()) {
                                if (audioCacheService != null) {
                                    boolean autoPlay = false;
                                    boolean showProgress = false;
                                    audioCacheService.download(item.url, showProgress, autoPlay);
                                } else {
                                    Intent intent =
                                            new Intent("com.mivorio.dev689882.app737204.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", item.url);
                                    intent.putExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                }
                case 13: { // Cancel save
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    return true;
                }
                // Start current and start series both simply play the track.
                case 14: { // Start current
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }
                case 15: { // Start series
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }
                case 16: { // Pause
                    // Pause and stop act only on the track the service is currently on within this
                    // playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    return true;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    return true;
                }
                // Start over seeks to 0 when the track is current in the service and zeroes its
                // saved cache progress; for any other track only the cache progress is reset,
                // which needs the cache service. The list is redrawn only if something was reset.
                case 18: { // Start over
                    if (audioService != null && playlist != null) {
                        boolean updatedView;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                            }
                            updatedView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                            updatedView = true;
                        } else {
                            updatedView = false;
                        }
                        if (updatedView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19: { // Delete local
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev689882.app737204.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    // Unknown groups go to the superclass.
                    return super.onContextItemSelected(menuItem);
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Legacy managed dialogs: each id is created once until removeDialog, then prepared in
     * onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog
                // so the next request builds it anew; with no task running nothing is cleared.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // The track info cancelled.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Content view of the info dialog, set when it is created.
     */
    View trackInfoView;

    /**
     * Texts shown in the info dialog, saved and restored so it can be redrawn after recreation.
     */
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoAlbum;

    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Fills the trackInfo texts from the item and any stream metadata. Artist, album and year are
     * always emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The empty marker is compared by identity, so only that exact object counts as no
        // metadata.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title, the dialog title reads the item title, a blank line, then the
            // song. Example: item Radio One and song Track A give three lines: Radio One, an empty
            // line, Track A.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Station status is online for any non-zero value, followed by listener counts, peak,
            // maximum and bitrate on separate lines.
            trackInfoShoutcast = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Called with a finished result; the task and pending item are cleared at once and the dialog
     * work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is recreated on next show, so remove it rather than dismiss it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, shoutcastInfo);

                    // A new result starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The info dialog is created on first use, and onPrepareDialog fills it
                    // because showingTrackInfo was set just before.
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. Each section is hidden together
     * with its heading and divider line when its text is empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView tv;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // Without a title the no-title string is shown instead of leaving the heading
                // blank.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // fillTrackInfo empties artist, album and year, so with its results these three
            // sections are always hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable after layout, and
                    // only when a description exists to scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on each show. For the info dialog it redraws the views; for the progress dialog it
     * starts the fetch for pendingTrackItem: a station query for live streams, an asset or stream
     * metadata task otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get station metadata unless the URL equals the last failed one, in
                // which case the no-info runnable is posted instead.
                if (item.type.isStream()) {
                    if (isNotLastFailedUrl(item.url)) {
                        pendingTrackItem = item;

                        ShoutcastInfoTask.OnShoutcastInfoListener listener =
                                newShoutcastInfoListener(item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    } else if (handler != null) {
                        handler.post(newNoTrackInfo(item));
                    }
                } else {
                    // Not a live stream - read the track's own metadata.
                    pendingTrackItem = item;

                    TrackInfoTask.OnTrackInfoListener listener =
                            newTrackInfoListener(item);
                    // Bundled assets sit under the playlist folder when one is set, e.g. folder
                    // "audio" and url "a.mp3" open "audio/a.mp3". An IOException from openFd shows
                    // a failure toast and closes the progress dialog.
                    if (item.isAsset()) {
                        // AssetTrackInfoTask reads an asset opened as a file descriptor;
                        // StreamTrackInfoTask below takes the URL instead.
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String name = item.url;
                            String folder = playlist.folder;
                            if (folder != null && ! "".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task and pending item are cleared before the failure
                            // runnable is posted.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(newTrackInfoFailure());
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Nothing to fetch - close the progress dialog.
                if (handler != null) {
                    // Posting defers the removal until after the current show call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound codes from requestSaveWithPermission, turned into
     * RingtoneManager types here. An empty grantResults, as from an interrupted request, sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared for every request code, granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Created on the thread constructing the activity, the main thread, so posted runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time label: the first tick hides it, since blinkVisible starts
     * false, the next shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int displayRotation = -1;

    /**
     * A null URL counts as failed, so no query is started for it.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True when the cache service is bound and a file exists at its path for the URL.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Reconciles cache entries with the playlist and the player in the background; activity must
     * be set before execute. For each track, a complete entry is marked incomplete unless
     * downloads are kept and its file still exists. Queued remote non-live tracks are downloaded
     * when auto-download is on. Entries marked playing or streaming that are not the current track
     * become STOPPED, and the current track takes the player's state. Returns true when any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the playlist and services through it.
         */
        Audio256394 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean syncedCache;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadEnabled = CachePrefs.isDownloadEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service holds a
                    // different playlist.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    syncedCache = false;
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A complete entry stays complete only if downloads are enabled
                                // and its file still exists. Example: downloads enabled but the
                                // file deleted, so the entry is marked incomplete.
                                if (cacheItem.complete && !(downloadEnabled && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setComplete(url, false);
                                    syncedCache = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded without progress or auto-play when
                                // auto-download is on.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isStream()) {
                                        activity.audioCacheService
                                                .download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    // A playing or streaming mark on anything other than the
                                    // current track of this playlist is reset to STOPPED.
                                    activity.audioCacheService
                                            .setStatus(url, CacheItem.CacheState.STOPPED);
                                    syncedCache = true;
                                }
                            }

                            // The current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused; other player states leave its entry alone.
                            if (isSamePlaylist && isCurrentTrack) {
                                // This is the current playing track.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(url, CacheItem.CacheState.STREAMING);
                                        syncedCache = true;
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(url, CacheItem.CacheState.PLAYING);
                                        syncedCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    syncedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only completeness is reconciled.
                    int len = activity.playlist.size();
                    syncedCache = false;
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).complete
                                    && !(downloadEnabled && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setComplete(url, false);
                                syncedCache = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                syncedCache = false;
            }

            // Boxed so the untyped AsyncTask can return it.
            return new Boolean(syncedCache);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedCache = (Boolean)result;

            // The list redraws only when the task ran to completion and changed an entry.
            if (!isCancelled() && changedCache && activity.recyclerView != null) {
                // Update any changed cache status.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * The label is looked up once and cached; stopBlinking relies on that cached view.
     */
    private void setTimeCurrent(String newText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(newText);
        }
    }

    private void setTimeTotal(String newText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(newText);
        }
    }

    int accentColor = -1;

    /**
     * primary -1 means no usable colour, and the control bar background is then left alone;
     * swatchPrimary goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primary, final int swatchPrimary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchPrimary);
    }

    private AudioCacheService audioCacheService;

    /**
     * Ticks once a second while playing, moving the seek bar and elapsed time. A -1 position shows
     * 0:00, and the seek bar clamps the negative progress to its minimum. It reposts itself only
     * while playing, so a pause ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        // No start time - probably loading.
                        seekBar.setProgress(position);

                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;

    /**
     * Named preference file shared by every activity using this name; it holds REPEAT_MODE and
     * PLAYLIST_MODE, unlike the per-activity file from getPreferences.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.mivorio.dev689882.app737204.AudioActivity";

    private TextView trackTitleView;
    private AudioService audioService;
    /**
     * statusText is recorded even when no title view exists, so the text survives for saving and
     * later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the playlist comes from the manager; it drives loading on create, refreshing on
     * restart and saving on stop.
     */
    private boolean playlistExpandable;
    /**
     * True from a fresh create until bindPlaylistAdapter or onServiceConnected makes the
     * first-play decision.
     */
    private boolean initialLoad;

    /**
     * Null when the refresh action was removed, in which case the spinner is deferred.
     */
    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;

    /**
     * Share is forced into the toolbar; refresh stays only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private boolean needRefreshAction;
    private boolean shareMenuEnabled = true;

    /**
     * Checks the radio option matching the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                int shuffleOptionId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleOption = sub.findItem(shuffleOptionId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                int repeatOptionId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatOptionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatOptionId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOption = sub.findItem(repeatOptionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle options leave processed false, so the superclass also sees them; repeat options
     * without a playlist fall through to it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            case R.id.refresh:
                // List position is saved first so bindPlaylistAdapter scrolls back to it once the
                // rebuilt list arrives.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            case R.id.share:
                String text = "";

                // With a loaded track, the service's now-playing text, unless it is the no_track
                // label, plus a visible URL is shared; otherwise the playlist's current item; the
                // app name as a last resort.
                if (audioService != null && audioService.isLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        if (curItem.isUrlVisible()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += curItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this,
                            accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // Going to the current track only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            default:
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling each when switched
     * on. The service's list is shuffled only if its tracks differ from ours, so a shared instance
     * is not shuffled twice. The mode is saved, and the icon and optional toast updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            switch (shuffleMode) {
                case SHUFFLE:
                    playlist.shuffle();
                    break;
                default:
                    break;
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            switch (shuffleMode) {
                case SHUFFLE: {
                    // Without a playlist here the service's list is always shuffled.
                    boolean differsFromOld = playlist != null ? !audioServicePlaylist.sameTracks(playlist) : true;
                    if (differsFromOld) {
                        audioServicePlaylist.shuffle();
                    }
                }
                break;
                default:
                    break;
            }
        }

        updateShuffleIcon(shuffleMode);

        // Remember app's shuffle status.
        {
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
                }
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE only retints, keeping the current drawable; other modes restore the shuffle drawable
     * in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, whatever playlist it holds, and to this playlist, then
     * updates the icon, saves the mode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Remember app's repeat status.
        {
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat
                // drawable in the active colour, OFF the same drawable in the inactive one.
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's playlist; it may be replaced by the service's equivalent instance or by one
     * from the manager, so the two can share it.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener choiceListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener).setOnCancelListener(cancelListener).create().show();
    }

}
