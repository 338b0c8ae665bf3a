/*
 * Loads, expands and saves one shared playlist in the background, handling one request at a time
 * on the IntentService worker thread and reporting each outcome by broadcast. onHandleIntent
 * dispatches on the intent action. Load reads a file through Playlist.PlaylistFile and checks its
 * age. Expand rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it. Save writes the current playlist. The result
 * lives in a static field, while each step's status is kept in a volatile field and in shared
 * preferences for the static polling helpers; cancel requests are caught in onStartCommand so they
 * can reach work already running.
 */
package com.mivorio.dev698257.app747228;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267986_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on; CANCEL does its work only in onStartCommand.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.action.CANCEL";

    /**
     * Extras read from request intents and also put on outgoing broadcasts; the four resource-id
     * extras default to 0 when absent.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app747228.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app747228.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app747228.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app747228.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app747228.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app747228.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app747228.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev698257.app747228.PlaylistManager.extra.STATUS";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the status
     * name in EXTRA_STATUS so receivers can tell which step ended and why.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file where setStatus stores the status under the key STATUS, which getStatus
     * reads back.
     */
    private static final String PREFS = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager";
    /**
     * Last playlist loaded or expanded. It is static so it outlives the service instance, and
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Kept in fields so a cancel arriving on the main thread can reach the file or expander the
     * worker is using.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audio267986_PlaylistManager() {
        super("Audio267986_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no STATUS entry exists; setStatus stores the enum's name, which valueOf
     * maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks use the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Lets other code seed the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio267986_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Recorded before reading so pollers see LOADING while the file loads.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                // A value of zero or less turns off the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An absent or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel may have arrived from onStartCommand during loading; any of the
                    // three flags counts, and a playlist that was loaded is then dropped.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // We're shutting down.  Don't do anything else.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        // Nothing loaded because file not found, or wasn't recent
                        // enough, or wasn't valid.
                        final Intent i = new Intent();
                        // The status loadPlaylist left, for example STALE when the file was too
                        // old, goes out in EXTRA_STATUS so receivers can tell why nothing loaded.
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    } else {
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                String playlistId = null;

                if (p != null) {
                    playlistId = p.id;
                    // The caller must pass all four ids, since getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    // An empty filename turns saving off; a missing (null) one still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFile)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before expansion starts ends this request with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // Held in the field so onStartCommand or onDestroy can cancel it
                            // mid-expansion; it starts from the current playlist's id and title.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);

                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the current playlist's settings into the builder ...
                                expander.expandMode = p.expandMode;
                                expander.shuffleMode = p.shuffleMode;
                                expander.repeatMode = p.repeatMode;
                                expander.callingActivityClassName = p.callingActivityClassName;

                                // ... then expand the tracks.
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }

                    // Cancellation is checked before p, so a cancelled expansion is reported as
                    // cancelled even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before receivers are
                            // told.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            sendBroadcast(i);
                        }

                        // Saving runs on this same worker thread after the EXPANDED broadcast, so
                        // status moves on to SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            // Save the playlist now expanded.
                            savePlaylist(p, saveFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand; playlistId is still null, so the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requests run in arrival order, so this saves the playlist left by any load or
                // expand queued earlier.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
     * which lets CANCEL reach work in progress instead of waiting behind it. The CANCEL intent is
     * still passed to super, so it is queued too and does nothing once handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stop any load or expansion under way.
                cancelled = true;

                if (playlistFile != null) {
                    // Setting the load mode to CANCEL is how a running PlaylistFile is told to
                    // stop.
                    playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels a pending or running expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and its age is within
     * the limit; otherwise returns null with the reason in status. Example: limit 86,400,000 ms,
     * file modified 90,000,000 ms ago, so fileAge exceeds the limit, status becomes STALE and null
     * is returned; with a limit of 0 the same file is read and marked FRESH.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the file reports cancelled or failed without throwing, no status is set here
                // and the caller still sees LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long fileAge = now - playlistFile.lastModified;

                    // A negative age means lastModified lies in the future; it is treated as stale
                    // too.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; otherwise the
     * playlist is wrapped in a new PlaylistFile, kept in the field so onDestroy can see it, and
     * written.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                boolean success = false;
                try {
                    playlistFile.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (success) {
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } else {
                    error = true;
                }
            }
        } else {
            error = true;
        }

        // Bad arguments and a failed write share this path, so both end with ERROR_SAVING and
        // BROADCAST_ERROR.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is read when the intent is built, so callers set the status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, 0);

        if (prefs != null) {
            SharedPreferences.Editor prefsAdmin = prefs.edit();

            if (prefsAdmin != null) {
                prefsAdmin.putString("STATUS", status.name());
                prefsAdmin.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress.
        if (status != PlaylistStatus.SAVING) {
            // When status is not SAVING, a file still loading or saving is told to cancel through
            // its load mode.
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCEL;
                }
            }
        }

        // The expander is cancelled whatever the status, if it is pending or running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
