/*
 * Runs playlist work on a background worker as an intent service. LOAD reads a playlist file and
 * checks how old it is, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome goes out as a broadcast, and the status is
 * also written to shared preferences, so other components can query it through the static helpers
 * without binding. The loaded or expanded playlist sits in a static field, so EXPAND and SAVE act
 * on whatever the last LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is caught in
 * onStartCommand and flags the running loader and expander, so the worker can report a cancelled
 * status.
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

public class Audio267984_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; it stays null until a load, an expansion or
   * setCurrentPlaylist stores a playlist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set on the main thread by CANCEL and read on the worker thread, hence volatile; no shown code
   * clears it again for this instance.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy reach into it from the main thread while the
   * worker may still be using it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile loader;
  /**
   * In-memory copy of the persisted status; the status extra of every broadcast is read from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio267984_PlaylistManager()
  {
    super("Audio267984_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when the file loads and is fresh enough. It returns null when the
   * file is stale, missing, fails to load or is cancelled. A failed or cancelled load sets no
   * status here, so the caller's LOADING remains.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null)
    {
      try
      {
        // Taken before loading, so the time the load itself takes does not count toward the age.
        // With the one-day default of 86,400,000 ms, a file changed 90,000,000 ms earlier is
        // STALE. A negative age, meaning a modification time in the future, is also STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.lastModified;
          // a maximum age of zero or less disables the staleness check
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // The contents are read only after the age check passes.
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
        // its own status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus persisted; the preferences name and key must match those in
   * setStatus. valueOf throws if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips saving and goes straight to ERROR_SAVING
   * with an error broadcast. An IOException from save also falls through to that ending, while
   * success returns early and skips it.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so the new status is already stored before any broadcast that
   * follows. A receiver calling getStatus then sees it.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from this.status, so callers set the status before broadcasting.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING, the loader is not switched to CANCEL.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.loadMode = Playlist.PlaylistFile.LoadMode.CANCEL;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService handles intents one at a time on its worker thread, so loads, expansions and
    // saves never overlap.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME");
        // With no extra, the maximum age defaults to one day.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked before the result, so a cancel wins even if a playlist came
          // back. The expander can still be left over from an earlier EXPAND in this instance.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null)
          {
            // The status extra tells receivers why loading failed: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the loader failed without throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
          }
          else if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast, so receivers can fetch it through getCurrentPlaylist.
            // The status stays FRESH.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(loadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands the shared current playlist, so a LOAD or setCurrentPlaylist has to come first.
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME");
          // An empty file name turns off saving whatever the flag says.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          // A CANCEL that arrived before this point ends the request without building an expander.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // Copies the playback settings so the expanded playlist keeps those of the
                // original.
                playlistExpander.expandMode = playlist.expandMode;
                playlistExpander.shuffleMode = playlist.shuffleMode;
                playlistExpander.repeatMode = playlist.repeatMode;
                playlistExpander.callingActivityClassName = playlist.callingActivityClassName;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // As with loading, cancellation is checked before whether a result was produced.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaces the shared playlist before broadcasting its id, so receivers read the
              // expanded version.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // Saves only after a successful expansion, and saves the expanded playlist. The
            // EXPANDED status is then overwritten by SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
        }
      }
      else if ("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches work
    // already in progress instead of waiting behind it.
    if ((intent != null) && ("com.mivorio.dev698257.app747228.Audio267984.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.loadMode = Playlist.PlaylistFile.LoadMode.CANCEL;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service also runs onDestroy, which repeats the cancellation of any loader or
      // expander still active.
      stopSelf();
    }
    // The CANCEL intent is still queued through super, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
