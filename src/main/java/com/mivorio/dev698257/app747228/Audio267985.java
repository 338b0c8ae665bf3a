/*
 * Shows one audio playlist in a RecyclerView, with play, pause, seek, shuffle and repeat controls
 * that drive a bound AudioService, and a bound AudioCacheService that tracks downloaded files.
 * onCreate builds the playlist from resource arrays, or asks Audio267985_PlaylistManager to load
 * or expand it; the manager answers by broadcast, which PlaylistManagerReceiver turns into a new
 * playlist that is handed to the service when it owns the same list. onStart binds both services
 * and registers three receivers, and onStop reverses all of it, so every service call checks for
 * null first. Shuffle and repeat modes persist in a private preferences file that the indicators
 * and menus read back. Context-menu actions lead to a track-info dialog or to a chain of
 * permission steps ending in SetRingtoneService.
 */
package com.mivorio.dev698257.app747228;

import android.Manifest;
import android.app.AlertDialog;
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio267985 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnContextMenuListener {

    /**
     * Title color from the last toolbar swatch, painted behind the music controls; it keeps its
     * old value when a swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Gives "audio_event", because "Audio".toLowerCase() is "audio" and the suffix is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; it stays null until the
     * first connection, which is why every use is guarded.
     */
    private AudioService audioService;
    /**
     * True only between a cache-service connection and the matching onServiceDisconnected or
     * onStop unbind.
     */
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection; CacheSyncTask and the cache context-menu actions call it
     * directly when present, and otherwise fall back to startService intents.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A fresh task is started on each cache-service connection, and onStop cancels it so it stops
     * walking the playlist.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Both request constants hold 50, so the settings screen started with this code is recognized
     * in onActivityResult through REQUEST_CHECK_SETTINGS_WRITE.
     */
    private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS = 50;
    private static final int REQUEST_CHECK_SETTINGS_WRITE = 50;
    /**
     * Dialog ids for showDialog; onCreateDialog builds each once and onPrepareDialog refreshes it
     * on every show.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Root of the inflated track-info layout; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * -1 marks "not yet set"; onCreate replaces it with ResourceUtils.getAppNameId, and the share
     * paths pass it back to ResourceUtils.getAppName.
     */
    int defaultTint = -1;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog shows; they are saved and restored so a
     * reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Pending sound action, where 1 is ringtone, 2 notification and 3 alarm, and -1 means none;
     * together with pendingIndex it survives the trip through the settings screen and the
     * permission prompt.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the row the pending sound action applies to, or -1.
     */
    private int pendingIndex = -1;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so that after recreation the
     * progress dialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URI recorded as bad; hasNewBadHtml compares item URIs against it, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true the playlist comes from Audio267985_PlaylistManager by load or expand broadcasts;
     * when false onCreate builds it in place from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the service and the list are ready; onServiceConnected
     * and refreshList each honour it and then clear it.
     */
    private boolean scrollPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean firstRun = true;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * showRefreshItem and hideRefreshItem swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can apply it
     * later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable on a fresh
     * start.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; OK and cancel reset it, and it is saved so
     * recreation can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the service already plays the same list, onServiceConnected
     * replaces it with the service's instance so both share one cursor.
     */
    private Playlist playlist;
    private CacheStore cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Text last put in the title view, kept even when the view is missing so onSaveInstanceState
     * can restore it.
     */
    private String statusText;
    /**
     * Single Toast reused by showToast so quick taps replace the text instead of queueing
     * messages.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colors for controls in their on and off states, ARGB with alpha 0xdf until applyColorTheme
     * recomputes them from the theme or accent.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true after onServiceConnected; bindRequested covers the gap between
     * bindService and the connection, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags start false and gate both the context-menu entries and their handlers for
     * ringtone, notification, alarm and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuShown = false;
    /**
     * Phase of the elapsed-time blink; the blinkTimer runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted work runs on the main thread; the track-info callbacks
     * post through it to touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * One checker shared by all instances of this activity, asked with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
        // -1 means the swatch has no title color, so the controls keep their current background;
        // the accent is applied either way.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Any accent except Color.WHITE recolors the controls directly; white makes
        // applyColorTheme use the toolbar theme's foreground.
        applyColorTheme(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267985_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Syncs playlists with the service: an empty service list receives ours with autoplay off;
        // a service list that isSamePlaylist with ours replaces ours and is given to the adapter
        // so both share one instance; a different list is left alone. A pending scroll then plays
        // track 0, and the indicators are reloaded from preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Must follow the assignment of audioService, because updateSeekBar reads it to decide
            // whether the bar is enabled.
            updateSeekBar();
            // Reconnecting while paused restarts the elapsed-time blink that the Paused broadcast
            // would otherwise start.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        // Empty playlist. Service needs to get playlist and state.
                        audioService.setPlaylist(playlist);
                        // startPosition 0 and autoplay off make the service hold the list without
                        // starting playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Only the same playlist is adopted; if the service plays another list,
                        // the activity keeps its own and the receivers ignore the service's
                        // broadcasts.
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    // Only reached when this activity has a playlist, so playTrack(0) has a list
                    // to index.
                    if (scrollPending) {
                        playTrack(0);
                        scrollPending = false;
                    }
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it queues loading of "Audio267985_cache.dat" in the cache service, then starts
     * CacheSyncTask to reconcile cache entries with the playlist and playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio267985_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through this reference, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio267985.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * True only for a non-null URI that differs from lastBadHtml; for example, with lastBadHtml
     * "x", "y" gives true, "x" gives false and null gives false. Nothing here updates lastBadHtml.
     */
    private boolean hasNewBadHtml(String newBadHtml) {
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; whether write access was granted is read
        // back through canWriteSettings.
        if (requestCode == REQUEST_CHECK_SETTINGS_WRITE) {
            if (canWriteSettings()) {
                // With write access granted, the stored action moves on to the storage-permission
                // step with its saved type and row.
                if (pendingType != -1 && pendingIndex != -1) {
                    // Capabilities have been granted. Check for external storage permission.
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                // Without write access the pending action is dropped, so a later grant does not
                // set a sound on its own.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267985_activity_title);

        // The controls come from a ViewStub; NO_ID keeps the id from the inflated layout instead
        // of overriding it, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons absent from the layout are simply skipped; updatePlayPauseButtons looks them up
        // again later.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the list setup below uses it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTint == -1) {
            defaultTint = ResourceUtils.getAppNameId(this);
        }

        // True when a fetch was in flight or the info dialog was showing, which makes the playlist
        // load below pass a max age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, which counts as restoring even when
            // the dialog itself was not showing.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was visible before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A restored activity does not auto-play; only later code sets this.
        scrollPending = false;

        // While the manager is still working, expandability is computed only on a fresh start,
        // since it was saved otherwise; an expansion in progress shows the spinner.
        if (Audio267985_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio267985_track_types, R.array.Audio267985_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio267985_PlaylistManager.isExpanding(this)) {
                // Still expanding
                showRefreshItem();
            }
        } else {
            // Expandable playlists load through the manager with a max age of 0 while track info
            // is shown or restored, otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms;
            // other playlists are built here from the resource arrays with the stored shuffle and
            // repeat modes.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267985_track_types, R.array.Audio267985_track_files);
            if (playlistExpandable) {
                // Load this playlist in the background and populate the list view.
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The storage key and the AUTOMATIC expand mode match those set in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio267985/playlist_747228_698257_267985";
                expander = expander.addTracks(this, R.array.Audio267985_track_files, R.array.Audio267985_track_titles, R.array.Audio267985_track_descriptions, R.array.Audio267985_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.callingActivityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Color.WHITE selects the theme path, so the controls take the toolbar theme's foreground
        // before any swatch arrives.
        applyColorTheme(Color.WHITE);
    }

    private void applyColorTheme(int color) {

        // Color.WHITE means use the toolbar theme's foreground; if the theme attribute is missing,
        // activeColor keeps its old value. A real white accent also takes this path.
        if (color == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor falls back to activeColor, so with no toolbar theme both states look the
        // same.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.getTheme(this, toolbarThemeId), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView timeElapsedView = (TextView)findViewById(R.id.time_current);
        if (timeElapsedView != null) {
            timeElapsedView.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the off color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the on color by mode.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE only retints the current icon with activeColor; SEQUENTIAL and any other value reset
     * the shuffle icon and apply inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (shuffleMode) {
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon in
     * activeColor, and OFF or anything else the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(colorPrimary());
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private int colorPrimary() {
        return ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
    }

    /**
     * SHOW_TRACK_INFO_DIALOG is an AlertDialog over the inflated info layout, kept in
     * trackInfoView, whose OK and cancel clear showingTrackInfo so recreation will not reopen it;
     * GET_TRACK_INFO_DIALOG is an indeterminate progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new
                                DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int button) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel stops the running fetch, forgets the item and removes the
                                // dialog, so the next showDialog builds it anew and
                                // onPrepareDialog starts a new fetch.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: the info dialog is filled from the trackInfo fields, and the
     * progress dialog starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Fields are filled only while the dialog should be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // For artist, album, year, the trackInfoShoutcast text and the description,
                    // heading, divider line and text are shown together when the value is
                    // non-empty and hidden together otherwise, so no empty section remains.
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView
                                                .scrollTo(
                                                        0,
                                                        trackInfoScrollY);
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks how to fetch info: a live stream whose URI differs from lastBadHtml goes to
            // AudioLoader; a live stream matching it shows its info with an empty result; an asset
            // goes to MetadataTask on an asset file descriptor; any other URI goes to
            // UriMetadataTask.
            case GET_TRACK_INFO_DIALOG: {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            AudioLoader loader = new AudioLoader(new Audio267985_TrackInfoLoadCallback(this, item));
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            // No network fetch happens here; showTrackInfo with LoadResult.empty()
                            // fills only the title and description.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(new Audio267985_TrackInfoPlaybackCallback(this, item));
                            trackInfoTask = metadataTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed to the asset path;
                                // folder "music" with uri "a.mp3" opens "music/a.mp3", while a
                                // null or empty folder keeps "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    folder += '/';
                                    uri = folder + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                metadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                Handler myHandler = Audio267985.this.handler;
                                if (myHandler != null) {
                                    myHandler.post(new Audio267985_TrackInfoRefreshTask(this, item));
                                }
                            }
                        } else {
                            UriMetadataTask uriTask = new UriMetadataTask(new Audio267985_TrackInfoPlaybackCallback(this, item));
                            trackInfoTask = uriTask;
                            uriTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation, there is nothing to
                    // fetch: the progress dialog is removed and the failure toast shown.
                    Handler myHandler = handler;
                    if (myHandler != null) {
                        myHandler.post(new Audio267985_TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when a fetch ends; pending state is cleared at once, then the view work is posted to
     * the main thread. A non-empty result adds the current song to the title and builds the
     * trackInfoShoutcast lines; artist, album and year are cleared and the description comes from
     * the item.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        pendingTrackItem = null;
        trackInfoTask = null;
        Handler myHandler = handler;
        if (myHandler != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of "Getting Info..." dialog
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // Set track info fields and show dialog
                    if (result != null && result != LoadResult.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // Title "Radio One" with current song "Tune" becomes "Radio One", two line
                        // separators, then "Tune".
                        if (result.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + result.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online; the following lines give
                        // current and unique listeners, peak, maximum and bitrate, each separated
                        // by the platform line separator.
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + crlf
                                + getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + crlf
                                + getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + crlf
                                + getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners)
                                + crlf
                                + getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        // Without result data the stream section is set empty, which
                        // onPrepareDialog hides.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills fields only when it is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /** The fetch is over. */
    void clearTrackInfoState() {
        // With both cleared, onSaveInstanceState writes no GettingTrackInfo entry and onDestroy
        // has nothing to cancel.
        pendingTrackItem = null;
        trackInfoTask = null;
    }

    /** A new info dialog starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Tags that were not found show as empty. */
    void emptyMissingTags() {
        // A tag left null becomes empty; onPrepareDialog hides the section for both null and empty
        // values.
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running after destruction is cancelled with interruption and the
        // references dropped, so its callback has no item or task state left.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending, so a null item on restore means no
        // fetch was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows and its view exists; otherwise
        // no key is written and restore reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Remember how far the track info was scrolled
                View contentView = trackInfoView.findViewById(R.id.scrollview);
                if (contentView != null) {
                    trackInfoScrollY = contentView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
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

    /**
     * The share item is removed unless shareMenuShown; the refresh item is kept only when
     * needRefreshAction is set, and its reference is stored so a spinner requested earlier can be
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide share menu item
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            // Clearing the reference makes later show and hide calls only update
            // startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the list position and re-expands the playlist; repeat choices apply only when
     * a playlist exists; stop goes to the service as an intent. Share text comes from the
     * service's now-playing text and web link, then from the playlist's current item, then from
     * the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                handled = true;

                String text = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (text.length() == 0) {
                        // The no_track placeholder and empty titles are left out so the share text
                        // is not built from them.
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // Only items with a web link add their URI, separated by one space from any
                    // text already present.
                    if (item2 != null && item2.hasWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the playlist's current item is described
                    // with buildTrackLabel.
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                // When no text was found, the share says the user is listening to the app itself.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTint));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position and the playlist's player state and track before the
        // activity may be destroyed.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each time the menu opens, the radio items matching the stored shuffle and repeat modes are
     * checked, so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                MenuItem item = repeatMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind between the request and the connection. onStop
        // unbinds and resets both flags, whether or not the service has connected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Use bindService() to start and bind to the service we will communicate with
            Intent intent = new Intent("com.mivorio.dev698257.app747228.audio.action.START", null,
                    this, AudioService.class);
            // The player is bound with the START action and PLAYER_TYPE 0.
            intent.putExtra("com.mivorio.dev698257.app747228.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected; cacheConnection starts the sync
        // task once it is.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop has cleared it, so a start without a stop
        // does not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app747228.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app747228.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698257.app747228.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar from the service state, if the service is already connected.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here: EXPANDED re-runs the expansion, SAVED reloads the
        // saved file with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // Get status of this playlist
            PlaylistStatus status = Audio267985_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written through the manager unless a save is already running.
        if (playlistExpandable) {
            if (!Audio267985_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still waiting for its connection, so the pending connection
        // is not left registered; both flags reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped here; setTrackTitle, updateSeekBar and the Stopped branch look
        // them up again.
        trackTitleView = null;
        seekBar = null;

        // A spinner left on the refresh item is cleared, and the pending request with it.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class lays out the screen from audio_main through this hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the display name of the given ringtone type.
     */
    private String getSoundTypeName(int type) {
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names, which are the only
        // types setAsSound receives here; any other type throws IllegalArgumentException.
        String questionMark;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                questionMark = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                questionMark = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                questionMark = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return questionMark;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item carries the action in its group id and the row in its item id, which
        // onContextItemSelected decodes; group 6 is track info, 1 ringtone (needs telephony), 2
        // notification, 3 alarm and 4 share, each added only when its flag allows.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean questionMark = true;
        // The item id holds the row position that onCreateItemContextMenu stored; -1 belongs to
        // another menu and goes to the superclass.
        int position = aItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }
        // Groups 1 to 3 start the permission chain: with write-settings access it goes straight to
        // the storage check, otherwise it asks for that access first and resumes in
        // onActivityResult.
        switch (aItem.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                        return questionMark;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                        return questionMark;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                        return questionMark;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Sharing a row builds its label with buildTrackLabel and falls back to the
                    // app name; a missing item or playlist shows an error toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = buildTrackLabel(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTint));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                break;
            // Setting pendingTrackItem before showDialog lets onPrepareDialog start the fetch for
            // this row.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Groups 11 and 12 download a cacheable, non-live track, with autoplay on and off
            // respectively; the bound service is called directly, otherwise a DOWNLOAD intent
            // carrying the URI and autoplay flag starts the service.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev698257.app747228.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev698257.app747228.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev698257.app747228.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev698257.app747228.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingNow = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingNow) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingNow = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingNow) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            // Rewind: for the playing track the service seeks to 0 and the cache stores 0 under
            // the track URI; for other rows only the cache value is reset. The list is redrawn
            // only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playingNow = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean changed = false;
                    if (playingNow) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting a cached file goes to the bound service, or to a DELETE intent with the URI
            // when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev698257.app747228.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        return questionMark;
    }

    private boolean canWriteSettings() {
        // Below API 23 (Marshmallow) write-settings access comes with installation, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int type,
                                                     final int index) {
        pendingType = type;
        pendingIndex = index;
        // Use our own dialog to explain why this is needed.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev698257.app747228"));
                                startActivityForResult(intent, REQUEST_PERMISSIONS_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending action; if storage permission is missing, it shows the rationale dialog
     * or requests the permission directly, with the type 1 to 3 as the request code so
     * onRequestPermissionsResult maps it back. If already granted, the sound is set at once and
     * the pending action cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed; the user may then request it again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingType equals the type passed in here, so the
                                        // request code again names the sound kind.
                                        ActivityCompat.requestPermissions(Audio267985.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                    }
                                    break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as telephony present; a device reporting PHONE_TYPE_NONE
     * does not.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return true;
        }
        return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, a valid row, not a live stream, and telephony
     * for ringtones; each failure shows a toast naming the sound type. Otherwise
     * SetRingtoneService gets the item, playlist folder and type.
     */
    private void setAsSound(int index, int type) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev698257.app747228.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev698257.app747228.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev698257.app747228.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * One click listener serves both buttons, so callers tell OK from cancel by the which
     * argument; back-button dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app747228.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev698257.app747228.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, merge
     * it with the service and redraw; only LOADED saves it back and restarts the blink if paused,
     * and only EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
     * status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether playing before we do anything else
                boolean wasPlaying = audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio267985_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the new list here, so the merge carries the
                    // service's current track into it.
                    mergePlaylistIfValid(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    {
                        savePlaylist();
                        // wasPlaying is true only with a non-null audioService, so this call is
                        // guarded.
                        if (wasPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        updateSeekBar();
                        if (audioService != null && isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember whether playing before we do anything else
                boolean wasPlaying = audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio267985_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistIfValid(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();

            } else if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a playlist exists and the service's list is the same
        // playlist.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Every broadcast is ignored while the service plays another playlist. STATE_CHANGED sets the
     * buttons, blink and progress for Preparing, Playing, Paused and Stopped, then redraws the
     * list so rows show the new state; other actions update position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev698257.app747228.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev698257.app747228.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698257.app747228.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; an unknown or null name
                // throws from valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Preparing resets progress so the new track starts from 0:00 in the
                        // controls.
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop a real title is cleared, but the no_track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev698257.app747228.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the cached seekBar is updated; after onStop it is null until updateSeekBar
                // finds it again, so positions are dropped in between.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev698257.app747228.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev698257.app747228.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track; a real text arriving while the service is
                // stopped and a real title is shown becomes empty instead.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev698257.app747228.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev698257.app747228.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev698257.app747228.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs off the main thread, walking the playlist to align cache entries with the files on disk
     * and with what the service is doing; it returns true when any entry changed, so the list is
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask<String, Void, Boolean> {

        Audio267985 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(String... categories) {

            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean externalDownloadVisible = PrefsReader.isCachingEnabled();
                boolean cachingEnabled = PrefsReader.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    boolean actualPlayingOrPaused = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a service item; the later playing marks also require
                    // actualPlayingOrPaused.
                    AudioItem playing = actualPlayingOrPaused ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks cancellation on each item, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem next = activity.playlist.getItem(i);
                        if (next != null) {
                            String uri = next.uri;
                            boolean isCurrentTrack = next.isSame(playing);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // Forget cached entries whose file is no longer there
                                if (item.cached && !(externalDownloadVisible && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getString(uri)).exists())) {
                                    activity.cacheService.putBoolean(uri, false);
                                    dirty = true;
                                }
                                CacheItem.CacheType cacheType = item.state;
                                // If caching and the download is queued, retry it.
                                if (cachingEnabled && cacheType == CacheItem.CacheType.QUEUED) {
                                    if (next.isCacheable() && !next.type.isLiveStream()) {
                                        activity.cacheService.download(next.uri, false, false);
                                    }
                                } else if ((cacheType == CacheItem.CacheType.PLAYING ||
                                        cacheType == CacheItem.CacheType.STREAMING)
                                        && (!actualPlayingOrPaused || !isCurrentTrack)) {
                                    activity.cacheService.putTyped(uri, CacheItem.CacheType.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped track keeps its mark.
                            if (actualPlayingOrPaused && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putTyped(uri, CacheItem.CacheType.STREAMING);
                                    } else {
                                        activity.cacheService.putTyped(uri, CacheItem.CacheType.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putTyped(uri, CacheItem.CacheType.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flags are checked, using the same
                    // file test as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem next = activity.playlist.getItem(i);
                        if (next != null) {
                            String uri = next.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(externalDownloadVisible && activity.cacheService != null
                                    && uri != null && uri.length() > 0
                                    && new File(activity.cacheService.getString(uri)).exists())) {
                                activity.cacheService.putBoolean(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String message) {
        // statusText is set even without a view, so the text is still saved and restored.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingThisPlaylist;
        // The pause button shows only when playing applies to this activity's playlist; otherwise
        // the play button shows. Exactly one of the two is visible.
        if (playing) {
            playingThisPlaylist = isPlayingThisPlaylist();
        } else {
            playingThisPlaylist = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev698257.app747228.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev698257.app747228.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                    break;
            }
        }
    }

    /**
     * Example: title "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)". The
     * URI is appended when the item has a web link, and the result is wrapped in the listening_to
     * string. Without a title the URI alone is used. A null item gives listening_to with an empty
     * name.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackName = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Only present parts go in the parentheses, in artist, album, year order; album
                // "Live" and year "2001" without an artist give "Song (Live, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder buffer = new StringBuilder(trackName);
                    buffer.append(" ");
                    buffer.append("(");
                    if (haveArtist) {
                        buffer.append(artist);
                        if (haveAlbum) {
                            buffer.append(", ");
                            buffer.append(album);
                        }
                        if (haveYear) {
                            buffer.append(", ");
                            buffer.append(year);
                        }
                    } else if (haveAlbum) {
                        buffer.append(album);
                        if (haveYear) {
                            buffer.append(", ");
                            buffer.append(year);
                        }
                    } else if (haveYear) {
                        buffer.append(year);
                    }
                    buffer.append(")");
                    trackName = buffer.toString();
                }
                if (item.hasWebLink()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackName = item.uri;
            }
        }
        String label = getString(R.string.listening_to, trackName);

        return label;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity list takes the mode and is reshuffled on SHUFFLE; the service list is
        // reshuffled only when sharesOrderWith says it does not already share order with ours, so
        // a shared list is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.sharesOrderWith(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        {
            // The same private preferences file holds PLAYLIST_MODE and REPEAT_MODE, which
            // loadShuffleMode and loadRepeatMode read back; mode 0 is MODE_PRIVATE.
            SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev698257.app747228.AudioActivity", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
                }
            }
        }
        // Menu selections pass null and show no toast; the indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored as listIndex, with NO_POSITION becoming 0, and
            // refreshList scrolls back to it; the player state name and current index are stored
            // only with a playlist.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev698257.app747228.AudioActivity", 0);
        if (sharedPreferences != null) {
            // A missing REPEAT_MODE key reads as OFF; a stored string that is not a RepeatMode
            // name makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev698257.app747228.AudioActivity", 0);
        if (sharedPreferences != null) {
            // A missing PLAYLIST_MODE key reads as SEQUENTIAL; a stored string that is not a
            // ShuffleMode name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the playlist and the indicator all get the mode before it is persisted, so
        // a later loadRepeatMode returns the same value.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        {
            SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev698257.app747228.AudioActivity", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private void loadPlaylist(long maxAge) {
        // The manager loads Audio267985_playlist.json with maxAge as MAX_AGE_MILLISECS; its answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.action.LOAD",
                null, this, Audio267985_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", "Audio267985_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.action.SAVE",
                null, this, Audio267985_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", "Audio267985_playlist.json");
        // The playlist is published to the manager before the SAVE intent is sent, since the
        // intent carries only the file name.
        Audio267985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio267985));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the scroll position that savePlaybackState stored, defaulting to row 0.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (scrollPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending scroll plays track 0 only when the service is stopped, or paused on
                // another playlist; playback in progress is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                scrollPending = false;
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily because onStop does not clear it but it may be missing from
        // the layout.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Publishes a freshly built playlist with the stored modes to the manager, then sends the
        // resource ids of the track arrays and SAVE_AFTER_EXPANDING so the manager expands and
        // saves it. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent expandIntent = new Intent("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio267985_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio267985/playlist_747228_698257_267985";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        expander.repeatMode = repeatMode;
        expander.callingActivityClassName = this.getClass().getName();
        // This local list shadows the field; the activity's playlist changes only when the
        // PLAYLIST_EXPANDED broadcast arrives.
        Playlist playlist = expander.build();
        Audio267985_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267985_track_files);
        expandIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267985_track_titles);
        expandIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267985_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267985_track_types);
        expandIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", "Audio267985_playlist.json");
        expandIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshItem();
    }

    private void playTrack(int position) {
        // The cursor moves first, then the item comes from the adapter; without an adapter, an
        // item at that position or a bound service, nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev698257.app747228.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the view makes updateSeekBar fetch the new now-playing text.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the seek bar.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays, and stops once the service pauses or
     * stops or the seek bar is gone; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };



    /**
     * Each tick flips the elapsed-time view between visible and invisible; it is started when
     * playback pauses and stopped by the Preparing, Playing and Stopped states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void updateSeekBar() {
        // The bar is enabled only while the service plays this playlist; with a loaded track its
        // maximum, position and total time are set and the progress loop starts if playing. A
        // duration of -1 shows "0:00" as the total.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist;
                        // programmatic progress changes do not feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null in this branch, so the buttons follow the service's
                // playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void showRefreshItem() {
        // With a menu, the refresh item shows a progress view; without one the request is stored
        // so onCreateOptionsMenu shows the spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // The pending request is cleared even when no menu exists.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void mergePlaylistIfValid(Playlist newPlaylist) {
        // Without a service there is nothing to merge into; a null new list is also ignored.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareMerge();
            // When the service's list is not the activity's list but isSamePlaylist with the new
            // one, the service's track carries over: its index stays if the item there matches the
            // service's current item, else that item is looked up in the new list by item, then by
            // URI. For example, a current item found at index 5 sets index 5.
            if (!servicePlaylist.isSameAs(playlist)) {
                if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // Keep the service's current track if it is still valid, else look it up in the new playlist
                    boolean valid = false;
                    int position = servicePlaylist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem items[] = new AudioItem[]{ servicePlaylist.getItem(position),
                                audioService.getCurrentItem()
                        };
                        valid = AudioItem.areSame(items[0], items[1]);
                    }
                    if (!valid) {
                        position = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                } else {
                    // The service plays an unrelated list, so the new list is not handed over.
                    return;
                }
            }
            // The new list takes the service's playback state before the service receives it.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

}
