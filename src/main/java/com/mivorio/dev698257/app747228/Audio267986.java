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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the TrackListAdapter it creates in refreshPlaylistView, so taps on
 * rows and long presses come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio267986 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnContextMenuListener
{
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reachability is delegated to the static parentChecker shared by instances of this class,
     * with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio267986_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean autoStartEnabled = true;
    /**
     * Static, so one checker instance is shared by instances of this activity in the process.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds -1 until onCreate fills it from ResourceUtils.getAppNameId; the share paths then pass
     * it to ResourceUtils.getAppName to build the fallback "listening to" text, so it is used as a
     * resource id rather than as a color.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * Together with pendingItemIndex, remembers a sound-setting request across the confirm
     * dialogs, the system settings screen and the permission dialog; 1, 2 and 3 stand for
     * ringtone, notification and alarm, matching the context-menu groups, and -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyColorTheme, which runs at the end of onCreate and again
     * when the toolbar swatch arrives; the indicator methods tint with whichever values are
     * current at that moment.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Saved to and restored from the instance bundle under "LastBad7Html"; hasNewBadHtml compares
     * a stream uri against it. Being volatile, a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindPending is set as
     * soon as bindService is called; onStop unbinds when either is true, so a bind still waiting
     * for its connection is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private Audio267986.AudioServiceReceiver audioServiceReceiver;
    private Audio267986.SetRingtoneReceiver ringtoneReceiver;
    private Audio267986.PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private Audio267986.CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    private MenuItem refreshItem;
    /**
     * refreshPending records that the refresh spinner was asked for before the menu item existed,
     * and onCreateOptionsMenu applies it later; needsRefresh decides whether the refresh item
     * stays in the menu at all. Both are carried across recreation in the instance bundle.
     */
    private boolean refreshPending;
    private boolean needsRefresh;
    private Playlist playlist;
    private String statusText;
    /**
     * Set to false in onCreate; onServiceConnected and refreshPlaylistView start track 0 when it
     * is true and then clear it, so whichever of the two runs first with both a playlist and a
     * service does the autoplay.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private CacheStore cacheLoader;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * showingTrackInfo and trackInfoScrollY are saved in onSaveInstanceState so the info dialog's
     * state and description scroll offset survive recreation; the dialog's OK and cancel handlers
     * reset the flag.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * The info dialog reads these strings in onPrepareDialog; a null or empty value hides that
     * section's heading, divider line and text. They are filled by showTrackInfo and saved in the
     * instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched, set before the progress dialog is shown and cleared
     * when the fetch ends or is cancelled; onSaveInstanceState stores it under "GettingTrackInfo"
     * so onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Builds the share text for a track: the title followed by the artist, album and year that are
     * present, in parentheses and comma-separated, then the uri when the item has a web link, all
     * wrapped in the listening_to format string. For title "Song", artist "A", no album and year
     * "1999" the inner text is "Song (A, 1999)"; with only an album "B" it is "Song (B)". When the
     * title is empty the uri is used alone and no tags or link are added; a null item gives an
     * empty inner text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text == null || text.length() == 0) {
                text = item.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) { text = text + ", " + album; }
                        if (hasYear) { text = text + ", " + year; }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) { text = text + ", " + year; }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.hasWebLink()) {
                    text += (text.length() > 0) ? " " : "";
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when the caller says playback is
     * running and the service's playlist is this screen's playlist, play otherwise, so playback of
     * a different playlist still shows play here. Views are looked up once and cached in the
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThisTrack = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to expand the resource-defined tracks. The intent carries only
     * resource ids and the playlist filename, so the empty builder, holding the storage key, the
     * saved shuffle and repeat modes and this class's name, is placed in the manager's static slot
     * before startService is called. The expanded playlist later arrives through the
     * PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks the manager to store it. The
     * refresh spinner is shown until that broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio267986_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio267986/playlist_747228_698257_267986";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.callingActivityClassName = getClass().getName();

        Audio267986_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267986_track_files);
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267986_track_titles);
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267986_track_descriptions);
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267986_track_types);
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", "Audio267986_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Fills the info dialog fields from a stream metadata result. When a song string is present
     * the title becomes the item title, two line separators and the song; the stream section lists
     * online or offline status (non-zero streamStatus means online), current and unique listeners,
     * peak, max and bitrate, one per line. The check against LoadResult.empty() is a reference
     * comparison, so only the object that call returns is skipped. Artist, album and year are
     * cleared, so those sections are hidden, and the description comes from the item.
     */
    private void showTrackInfo(AudioItem item, LoadResult result)
    {
        if (result != null && result != LoadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");

            String metadata = result.getCurrentSong();
            if (metadata.length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + metadata;
            } else {
                trackInfoTitle = item.title;
            }

            if (result.streamStatus != 0) {
                trackInfoShoutcast = getString(R.string.metadata_status_online);
            } else {
                trackInfoShoutcast = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast += lineBreak +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    lineBreak +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineBreak +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineBreak +
                    getString(R.string.metadata_bitrate, result.bitrate);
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
     * Called when a fetch finishes; the task and pending item are cleared at once so
     * onSaveInstanceState no longer records a fetch in progress. The dialog work is posted to
     * handler, which was created on the thread that built the activity, so the progress dialog is
     * removed, the fields are filled, the scroll offset is reset to the top and the info dialog is
     * shown on that thread.
     */
    void showTrackInfoLater(final AudioItem item, final LoadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /** The fetch is over. */
    void clearTrackInfoState()
    {
        pendingTrackItem = null;
        trackInfoTask = null;
    }

    /** A new info dialog starts at the top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** Tags that were not found show as empty. */
    void emptyMissingTags()
    {
        // Called with tags that may be null; converting them to empty strings keeps the later
        // length checks in onPrepareDialog from seeing null.
        if (trackInfoArtist == null) { trackInfoArtist = ""; }
        if (trackInfoAlbum == null) { trackInfoAlbum = ""; }
        if (trackInfoYear == null) { trackInfoYear = ""; }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false. For live
     * streams onPrepareDialog starts a metadata fetch only when this is true, and otherwise shows
     * the dialog with an empty result.
     */
    private boolean hasNewBadHtml(String html)
    {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise the uri is
     * mapped through audioCacheService.getString and a File at that result is checked for
     * existence on disk.
     */
    private boolean cacheFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE id it receives; dismissing with back or outside touch goes to the cancel
     * listener instead, so callers reset their pending state in both places.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Reconciles the cache service's per-track records with the current playlist on a background
     * thread, then refreshes the list when a record changed. The activity field has to be assigned
     * before execute, as cacheConnection does, and the task reads the activity's playlist and
     * services directly. onStop cancels it; the loops check isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio267986 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preference flags are read once per run, so a change during the loop takes
                // effect on the next run.
                boolean cachingEnabled = PrefsReader.isCachingEnabled();
                boolean queueEnabled = PrefsReader.isQueueDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is used in place
                    // of its current item, and samePlaylist is also checked again before the
                    // current-track marks are applied.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String path = item.uri;
                        boolean isCurrent = item.isSame(currentItem);

                        if (activity.audioCacheService.contains(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                // A record marked as cached is downgraded when caching is turned
                                // off or its file no longer exists, e.g. caching on but the file
                                // deleted gives putBoolean(path, false) and a list refresh.
                                if (!(cachingEnabled && activity.cacheFileExists(path))) {
                                    activity.audioCacheService.putBoolean(path, false);
                                    result = true;
                                }
                            }
                            CacheItem.CacheType cacheType = cacheItem.state;
                            // Queued tracks resume downloading when queued downloads are enabled,
                            // except non-cacheable items and live streams. The false third
                            // argument matches the "download only" menu entry, whose intent
                            // fallback sends AUTOPLAY false.
                            if (queueEnabled && cacheType == CacheItem.CacheType.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (cacheType == CacheItem.CacheType.PLAYING || cacheType == CacheItem.CacheType.STREAMING) {
                                if (!samePlaylist || !isCurrent) {
                                    activity.audioCacheService.putTyped(path, CacheItem.CacheType.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING, PLAYING or PAUSED from
                        // the live service state. These writes set result even when the stored
                        // value was already the same, so a run while this playlist plays or is
                        // paused ends with a list refresh.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.putTyped(path, CacheItem.CacheType.STREAMING);
                                    result = true;
                                } else {
                                    activity.audioCacheService.putTyped(path, CacheItem.CacheType.PLAYING);
                                    result = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.putTyped(path, CacheItem.CacheType.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String path = item.uri;
                        if (activity.audioCacheService.contains(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && activity.cacheFileExists(path))) {
                                    activity.audioCacheService.putBoolean(path, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns the boxed boolean result, so this unboxing does not see null.
            // The cancellation check matters because onStop may cancel the task after its work
            // finished but before this runs.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService; a binder of another type would make this cast throw.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            setupSeekBar();
            // A paused service starts the blinking of the current-time text right away, matching
            // what the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) { blinker.start(); }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks receives this playlist without autoplay. When the
                // service already holds the same playlist, the activity adopts the service's
                // instance and points the adapter at it, so both share one current index and
                // state. A different non-empty playlist in the service is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes because the service's modes may differ
            // from what the buttons showed before binding.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so later null checks on
            // it still pass after a disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is loaded before the sync task starts, so the task compares against
            // loaded records. The task created here is the one onStop cancels.
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio267986_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio267986.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private boolean blinkOn = false;

    /**
     * Each tick flips currentTimeView between visible and invisible to show a paused state. Paths
     * that stop the blinker also force the view visible, so playback never resumes with the time
     * hidden mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * runnables posted through it run there.
     */
    private final Handler handler = new Handler();

    /**
     * While the service is playing, reads the position and reschedules itself on the seek bar 1000
     * ms later; once playback stops the chain ends, and setupSeekBar restarts it. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager reads the stored playlist file if it is younger than maxAge milliseconds;
     * onCreate passes 86,400,000 (24 hours) or 0 when a track-info dialog was showing or being
     * fetched. The outcome returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.action.LOAD", null,
                this, Audio267986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", "Audio267986_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * False when either the service or the playlist is missing; otherwise the decision is left to
     * Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on each call because onStop drops the cached reference. It
     * is enabled only while the service is bound and holds this playlist; the maximum is the track
     * duration in the same units as the positions, and a duration or position of -1 shows "0:00".
     * The progress chain starts only when playback is running. Callers include onStart, the
     * service connection, the Playing broadcast, playTrack and the playlist-loaded broadcast.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) { return; }

        boolean enableSeek = (audioService != null && isPlayingThisPlaylist());
        if (enableSeek) {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // titleView is null after onStop or playTrack, so the title is refreshed from the
                // service then and left alone otherwise.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getCurrentPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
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
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service still plays this
                    // playlist; programmatic setProgress calls from the progress chain reach here
                    // with fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Creates the adapter on first use and later only swaps the playlist into it, then scrolls to
     * the "listIndex" stored by savePlaybackState (0 when absent). The autoplay check parses as
     * stopped OR (paused AND a different playlist); for example, paused on this same playlist does
     * not restart, but the pending flag is still cleared.
     */
    private void refreshPlaylistView()
    {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio267986));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) playlistView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                int position = savedState.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands the freshly loaded or expanded playlist to the service while keeping its current
     * track. Callers assign the new playlist to the field first, so isSameAs compares the
     * service's playlist with the new one. When the service holds some other playlist the method
     * returns without replacing it. Otherwise the old index is kept if its item is still the
     * service's current item; if not, the service's item is looked up in the new list, first by
     * item and then by uri. Example: old index 3, service current item found at 5 in the new list,
     * so the new current index is 5.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) { return; }
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepareMerge();
            if (!oldPlaylist.isSameAs(playlist)) {
                if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentIndex = oldPlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1 or one outside the new list leaves the new playlist's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The player state is copied so the new playlist reports the same playing or paused
            // state as the one it replaces.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * SHUFFLE keeps the existing drawable and tints it with themeColor; SEQUENTIAL and unlisted
     * modes reset the drawable and use the dimmer accentColor that applyColorTheme derives.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with
     * themeColor and OFF with accentColor, so the tint tells whether repeat is active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) { return; }

        switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service's list is
     * reshuffled only when there is no local playlist or sharesOrderWith reports that it does not
     * share the local order. The mode name is stored under PLAYLIST_MODE with a synchronous
     * commit, so an immediate getSavedShuffleMode sees it. Menu callers pass null and get no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev698257.app747228.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service takes the mode through setRepeatMode, while the local playlist field is set
     * directly; the name is stored under REPEAT_MODE with commit, and the toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev698257.app747228.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. valueOf returns a constant or throws
     * IllegalArgumentException for an unknown stored name, so the fallback to the playlist, then
     * the service, then SEQUENTIAL runs only when the preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev698257.app747228.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Same pattern as the shuffle mode: REPEAT_MODE defaults to OFF, valueOf throws for an
     * unrecognised name, and the playlist, service and OFF fallbacks apply only when prefs is
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev698257.app747228.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

    /**
     * Before onCreateOptionsMenu has captured the refresh item, the request is stored in
     * refreshPending and replayed when the menu is built; with the item present the progress
     * layout replaces its icon at once.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Inflates the music controls stub, wires the buttons, restores saved state, then either asks
     * the playlist manager for the playlist or builds it at once from resource arrays.
     * setContentView is presumably reached through super.onCreate, since findViewById results are
     * used right after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio267986_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of
            // receiving one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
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
        // Assumes the layout contains the recycler; the fixed-size hint is set before the layout
        // manager is attached.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ResourceUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // These keys mirror onSaveInstanceState. A non-null "GettingTrackInfo" item marks a fetch
        // that was still running, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) { gettingTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through the manager, and the
        // refresh item is kept; otherwise a plain playlist is built here from the four track
        // arrays with the saved modes and shown immediately.
        if (!Audio267986_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio267986_track_types, R.array.Audio267986_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                // A showing or pending info dialog turns the 24-hour allowance into 0, so the
                // manager does not accept the stored file as fresh.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio267986/playlist_747228_698257_267986";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio267986_track_files,
                        R.array.Audio267986_track_titles, R.array.Audio267986_track_descriptions,
                        R.array.Audio267986_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.callingActivityClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio267986_track_types, R.array.Audio267986_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio267986_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, layout);
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyColorTheme to take the foreground color from the toolbar theme, since the
        // swatch color is not known yet.
        applyColorTheme(-1);
    }

    /**
     * Saves scroll position and player state on each pause, so the values are stored before a stop
     * or a kill.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers that onStart registered. The
     * fields are nulled so the next onStart binds and registers again, and the cached title and
     * seek-bar views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio267986_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Both time setters look up their view once and cache it; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * statusText is stored even when the view is missing, so the title is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and asks it to start at the playlist's current
            // index, or 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev698257.app747228.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev698257.app747228.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they move the local current index and redraw the list so the highlight follows,
                // or show an error when there is no playlist.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggling reads the stored mode rather than the playlist's, so the button follows
                // what the indicator shows: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unlisted mode
                // leaves the message null and nothing is changed.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                String message = null;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        break;
                }
                if (message != null) {
                    setRepeatMode(mode, message);
                }
            }
        }
    }

    /**
     * The playlist object goes through the manager's static slot and only the filename rides on
     * the intent; the PLAYLIST_SAVED broadcast that follows is received but ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.action.SAVE", null,
                this, Audio267986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", "Audio267986_playlist.json");
        Audio267986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (-1, meaning none is fully visible, becomes 0) plus the
     * playlist's player state name and current index in the activity's own preferences, separate
     * from the named file that holds the modes. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) { index = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action and the item id is the track index, which onContextItemSelected
     * decodes: 6 track info, 1 ringtone (phones only), 2 notification, 3 alarm, 4 share. An
     * invalid index adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String soundType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundType;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and that a ringtone is asked for only on a phone; the
     * first failure shows its toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type, and reports back to SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int soundType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev698257.app747228.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev698257.app747228.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev698257.app747228.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then checks write access to external storage. When the system wants a
     * rationale, a confirm dialog comes first and a positive answer requests the permission. The
     * request code is the request type, 1 to 3, which onRequestPermissionsResult maps back to the
     * sound type. If already granted the sound is set immediately and the pending fields are
     * cleared.
     */
    private void requestStorageForRingtone(final int requestType, final int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio267986.this,
                                                new String[] { permission },
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio267986.this,
                        new String[] { permission },
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The menu item id carries the track index and the group id the action; an id of -1 goes to
     * the base class. For sound groups on API 23 and later without write-settings access, the
     * chain runs requestWriteSettingsPermission, the settings screen, onActivityResult,
     * requestStorageForRingtone, the permission result and setItemAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String text = buildNowPlayingText(currentItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ResourceUtils.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only the item is stored and the progress dialog shown; onPrepareDialog for that
                // dialog starts the actual fetch from pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingTrackItem = item1;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track with and without autoplay.
                // Without a bound cache service the same request goes to AudioCacheService as a
                // DOWNLOAD intent carrying the uri and the AUTOPLAY flag.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev698257.app747228.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI",
                                        item1.uri);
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
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev698257.app747228.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.mivorio.dev698257.app747228.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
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
                // Pause and stop act only when the pressed row is the current track of the
                // playlist the service is playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Resets a track's saved position: the current track is also sought to 0, and the
                // cache service, if bound, stores 0 for the uri; the list is redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getItemUri(position), 0);
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getItemUri(position), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev698257.app747228.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI",
                                        item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Moves the playlist's current index, takes the row's item from the adapter and, when both it
     * and the service exist, hands the playlist to the service and sends a play intent with the
     * index. titleView is cleared so setupSeekBar takes the title from the service. When the
     * service is not bound yet, the same intent is used to bind and setupSeekBar runs later from
     * onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev698257.app747228.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * These are managed dialogs: showDialog creates one per id through this method and reuses it,
     * while onPrepareDialog fills it before each showing. The inflated info view is kept in
     * trackInfoView for that purpose. OK and cancel clear showingTrackInfo so the dialog is not
     * reopened after recreation; cancelling the progress dialog cancels a running fetch and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate the layout for the dialog
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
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
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(PROGRESS_DIALOG_ID);
                                }
                            }
                        });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty. The
     * description's saved scroll offset is applied in a posted runnable so it runs after the
     * scroll view has been laid out.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artist != null) { artist.setText(trackInfoArtist); artist.setVisibility(View.VISIBLE); }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artist != null) { artist.setVisibility(View.GONE); }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (album != null) { album.setText(trackInfoAlbum); album.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (album != null) { album.setVisibility(View.GONE); }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (year != null) { year.setText(trackInfoYear); year.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (year != null) { year.setVisibility(View.GONE); }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcast != null) { shoutcast.setText(trackInfoShoutcast); shoutcast.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcast != null) { shoutcast.setVisibility(View.GONE); }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (description != null) { description.setText(trackInfoDescription); description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (description != null) { description.setVisibility(View.GONE); }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // Get track info for item
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        AudioLoader task = new AudioLoader(new TrackInfoLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfoLater(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(new TrackInfoPlaybackCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRefreshTask(this, item));
                            }
                        }
                    } else {
                        UriMetadataTask task = new UriMetadataTask(new TrackInfoPlaybackCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // No pending item, e.g. the dialog shown after its item was cleared, posts an
                // error toast instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the text on screen rather than
     * queueing another toast behind it.
     */
    private void showToast(String message)
    {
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

    /**
     * Acts on player broadcasts only while the service plays this playlist; otherwise they are
     * ignored. State changes update the buttons, the blinking time text and the seek bar, then
     * redraw the list so row state marks follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                if ("com.mivorio.dev698257.app747228.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev698257.app747228.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be an AudioService.PlaybackState name. valueOf throws for any
                    // other string, and for a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On Stopped a title other than the no_track text is cleared to empty.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev698257.app747228.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int time = intent.getIntExtra("com.mivorio.dev698257.app747228.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                } else if ("com.mivorio.dev698257.app747228.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String message = intent
                            .getStringExtra("com.mivorio.dev698257.app747228.extra.NOW_PLAYING_TEXT");
                    String newTitle;
                    if (message != null && message.length() != 0) {
                        newTitle = message;
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newTitle = "";
                            }
                        }
                    } else {
                        newTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(newTitle);
                } else if ("com.mivorio.dev698257.app747228.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update for a track change
                } else if ("com.mivorio.dev698257.app747228.broadcast.ERROR".equals(action)) {
                    final String message = intent
                            .getStringExtra("com.mivorio.dev698257.app747228.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app747228.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no feedback is shown
            } else if ("com.mivorio.dev698257.app747228.SetRingtoneService.ERROR".equals(action)) {
                // no feedback is shown
            }
        }
    }

    /**
     * Handles the playlist manager's results. playingThisPlaylist is computed before the field is
     * replaced, so it compares the service against the previous playlist; a service without a
     * playlist also counts as playing this one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Get loaded playlist from the manager and merge it with the service's playlist
                Playlist modifiedPlaylist = Audio267986_PlaylistManager.getCurrentPlaylist();
                if (modifiedPlaylist != null) {
                    playlist = modifiedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        switch (audioService.getState()) {
                            case Paused:
                                if (blinker != null) {
                                    blinker.start();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if ("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // not loading playlist so need to expand
                expandPlaylist();
            } else if ("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, without saving; the refresh spinner is hidden whether
                // or not a playlist was returned.
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                Playlist updatedPlaylist = Audio267986_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must be a PlaylistStatus name; valueOf throws for any other
                    // string. Only ERROR_EXPANDING changes the screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The share item is forced into the action bar when sharing is enabled and removed otherwise.
     * The refresh item is kept only when a refresh is possible, and a spinner requested before the
     * menu existed is applied now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Check marks follow the stored modes each time the menu opens: any shuffle mode other than
     * SEQUENTIAL checks "on", and an unlisted repeat mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle Mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMode = item.getSubMenu();
            if (shuffleMode != null) {
                boolean isRandomMode = (getSavedShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
                item = shuffleMode.findItem(isRandomMode ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (item != null) { item.setChecked(true); }
            }
        }
        // Repeat Mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMode = item.getSubMenu();
            if (repeatMode != null) {
                int resId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMode.findItem(resId);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            // Saves the scroll position before expanding so the list can return to it once the
            // refreshed playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle entries leave result false, so the base class also receives them; the
            // repeat entries do so only when there is no playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
            // With a loaded track the text comes from the service's now-playing text (unless it is
            // the no_track text) plus a web link; otherwise from the local current track. An empty
            // result falls back to "listening to" with the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasWebLink()) {
                        text += (text.length() > 0) ? " " : "";
                        text += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the title text
     * color is passed on, and -1 there makes applyColorTheme use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout layout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleTextColor);
    }

    /**
     * themeColor comes from the argument, or from the toolbar theme's foreground when the argument
     * is -1 and the theme attribute resolves. accentColor is the theme's disabled variant of it,
     * or themeColor itself when the theme is missing. Transport buttons and times use themeColor;
     * the shuffle and repeat indicators start with accentColor until their update methods run.
     */
    private void applyColorTheme(int textColor)
    {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, theme));
            }
        } else {
            themeColor = textColor;
        }
        accentColor = themeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getDisabledColor(ThemeUtils.getTheme(this, theme), themeColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Set from the default display's rotation in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Keys mirror the restore block in onCreate. The description scroll offset is read from the
     * live view only while the info dialog shows; otherwise the stored value is left out and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The two dialog ids select the managed dialogs; REQUEST_WRITE_SETTINGS is an activity-result
     * code, kept apart from the permission request codes 1 to 3.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private boolean playlistExpandable;

    /**
     * The settings screen's result code is not relied on; write access is checked again, and a
     * request still pending continues to the storage step, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStorageForRingtone(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     */
    private boolean isCellularPhone()
    {
        final TelephonyManager telMgr =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telMgr == null
                || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestStorageForRingtone. An empty result
     * array means the request was cancelled and nothing is set. The pending fields are cleared
     * afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the request and, on confirmation, opens the system write-settings screen for this
     * package; the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev698257.app747228"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // A bind is started only when neither bound nor pending, so repeated onStart calls before
        // the connection arrives do not bind twice. The START intent carries player type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev698257.app747228.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev698257.app747228.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null; onStop unregisters them and
        // nulls the fields, so each start-stop cycle registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev698257.app747228.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev698257.app747228.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698257.app747228.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects on a fresh start, in which case the seek bar is
        // disabled; onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
        // a SAVED status reloads with the 24-hour allowance; other statuses leave the list as it
        // is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio267986_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running info fetch is cancelled and the service reference dropped, so no callback
        // reaches the destroyed activity through these fields.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
