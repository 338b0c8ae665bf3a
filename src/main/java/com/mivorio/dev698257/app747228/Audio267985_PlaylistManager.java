/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action. Each job records its progress in a persisted status, which
 * readStatus and the isLoading, isSaving and isExpanding helpers read back. Each job reports its
 * outcome by broadcast. The loaded or expanded playlist is kept in a static field shared with the
 * rest of the app. Cancellation arrives through onStartCommand on the main thread: it sets a
 * volatile flag and signals the storage or expander held in the volatile fields, so the worker
 * sees it while a job is still running.
 */
package com.mivorio.dev698257.app747228;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267985_PlaylistManager extends IntentService {
	
	// shared preferences used to persist the status
	private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev698257.app747228.Audio267985.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	// static, used to share the current playlist between threads
	private static Playlist currentPlaylist;

    // volatiles, used to share status info between threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read on the worker thread; it is never reset, so it lasts for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    // volatiles, used to store processing objects
    private volatile Playlist.PlaylistFile playlistStorage; // used for save & load
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can reach the job
     * running in onHandleIntent; the fields keep the last object even after its job ends.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status from preferences, so any component with a context can check progress
	 * without a service instance; UNKNOWN if nothing was stored, and Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
	    		status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return status;
    }
    
    /**
     * Updates the in-memory status used by broadcasts and onDestroy, then commits it synchronously
     * so readStatus on another thread sees it when this returns.
     */
    private void writeStatus(PlaylistStatus status) {
    	this.status = status;
	    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
	    		editor.commit();
	    	}
	    }
    }
    
    /**
     * Carries the current status name, so receivers can tell NOT_FOUND, STALE, CANCELLED_LOADING
     * and the other outcomes apart; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(intent);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so either check reports an
     * expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	if (status != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
    		return true;
    	}
    	return false;
    }
        
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	if (status != null && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)) {
    		return true;
    	}
    	return false;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	if (status != null && status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }
    
    public Audio267985_PlaylistManager() {
		super("Audio267985_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker handles intents one at
			// a time; this runs at once on the main thread while a job may be running, and the
			// intent still goes to super and is queued, where onHandleIntent ignores it.
			if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.loadMode = Playlist.PlaylistFile.LoadMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load or an expansion is cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) { // don't cancel the storage if we're saving
			if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
				playlistStorage.loadMode = Playlist.PlaylistFile.LoadMode.CANCEL;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// load action?
			if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME");
				// Defaults to one day; zero or a negative value means no age limit, as checked in
				// loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back; playlistExpander may still
					// hold an expander from an earlier EXPAND intent, whose cancelled flag also
					// counts here.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// if playlist loaded successfully
						if (playlist != null) {
							Intent response = new Intent();
							response.setAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	response.addCategory(Intent.CATEGORY_DEFAULT);
					    	// store current playlist
					    	currentPlaylist = playlist;
					    	// send broadcast to say we've loaded the new playlist
					    	response.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", filename);
					    	sendBroadcast(response);
						}
					}
					else {
						// if playlist failed to load
						Intent response = new Intent();
						response.setAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	response.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
				    	// ERROR_LOADING.
				    	response.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.STATUS", status.name());
				    	response.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", filename);
				    	sendBroadcast(response);
					}
				}
				else {
					// no filename given
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// playlist expand action?
			else if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				// get playlist
				Playlist currentPlaylist = Audio267985_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id; // keep for later
					// extract info from intent
					int filesResId = intent.getIntExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME");
					// A null filename with the flag set still reaches savePlaylist, which then
					// reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// expand playlist
					else if (currentPlaylist != null) {
						// get resources
						Resources res = getResources();
						if (res != null) {
							// create playlist expander object
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								// load resources
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// configure
								playlistExpander.expandMode = currentPlaylist.expandMode;
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;
								playlistExpander.callingActivityClassName = currentPlaylist.callingActivityClassName;
								// expand playlist
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// cancelled?
				if (currentPlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				// expanded playlist?
				else if (playlist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					// if expanded successfully
					if (playlist != null) {
						Intent response = new Intent();
						response.setAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    	response.addCategory(Intent.CATEGORY_DEFAULT);
				    	// store the expanded playlist
				    	Audio267985_PlaylistManager.setCurrentPlaylist(playlist);
				    	// send broadcast to say we've expanded the playlist
				    	response.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    	sendBroadcast(response);
					}
					// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					// if playlist failed to expand
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// playlist save action?
			else if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist the static field holds; a null playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(Audio267985_PlaylistManager.getCurrentPlaylist(), filename);
			}
			// cancel action?
			else if ("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel has nothing to do here; the cancel is done in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistFile();
		if (playlistStorage != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long curTimeMillis = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// is there a maximum age set on the playlist?
					long playlistAgeMillis = curTimeMillis - playlistStorage.lastModified;
					// Example: with maxAgeMillis 86,400,000, a file modified two hours earlier has
					// age 7,200,000 and is read as FRESH. One modified two days earlier is STALE
					// and null is returned. A negative age, from a modification time after now, is
					// also STALE.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						playlist = playlistStorage.read(this);
						writeStatus(PlaylistStatus.FRESH);
					}
					else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A cancelled or failed load throws nothing and leaves the status at LOADING;
				// onHandleIntent then decides the outcome.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success writes SAVED and broadcasts PLAYLIST_SAVED; bad input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// if playlist & filename ok
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistFile(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				// success
		    	// send broadcast to say we've saved the playlist
				Intent response = new Intent();
				response.setAction("com.mivorio.dev698257.app747228.Audio267985.PlaylistManager.broadcast.PLAYLIST_SAVED");
				response.addCategory(Intent.CATEGORY_DEFAULT);
		    	response.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(response);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// fall through if unsuccessful
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
}
