/*
 * Runs an Android service that keeps a key-to-item audio cache, starts the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services, and turns their broadcasts into changes to the
 * cache. Commands arrive as intent actions in onStartCommand, or as direct calls through the
 * binder returned by onBind. Each job reports back through one of three inner receivers, which
 * update the cache or the save/load state and then send the service's own AudioCache broadcasts.
 * Every item change also goes through a listener on the cache map, which broadcasts STATUS_CHANGE
 * and forwards the change to one external listener. Saving and loading are chained: queueLoad
 * saves the current file first, and the saver receiver then loads the queued file.
 */
package com.mivorio.dev698257.app747228;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev698257.app747228.CacheItem.CacheType;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method delegates to the current map in cache. When cache is null, which happens
 * after onDestroy, the method returns a neutral default instead.
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * True from the time startSave launches AudioCacheSaver until a matching SAVED, CANCELLED or
	 * ERROR broadcast arrives.
	 */
	private boolean  saving;
	
	/**
	 * The file being saved. startSave skips a request for this same name, and the saver receiver
	 * acts only on broadcasts that name it.
	 */
	private String savingFile;
	
	/**
	 * The file whose map is now in cache. It is set only when LOADED arrives, and onDestroy saves
	 * the map back to it.
	 */
	private String loadedFile = "";
	
	/**
	 * A file waiting to be loaded once the current save ends. It is cleared whenever that file
	 * starts loading or finishes loading.
	 */
	private String nextFile = "";
	 
	private boolean loading;
	
	/**
	 * The file being loaded. loadCache skips a request for this same name, and the loader receiver
	 * ignores broadcasts for any other name.
	 */
	private String loadingFile;
	
	/**
	 * The one external listener. A second addListener call replaces the first.
	 */
	private CacheStore.Listener listener;
	
	/**
	 * The current map. The loader receiver replaces it with the map it receives, and onDestroy
	 * sets it to null.
	 */
	private CacheStore cache =  new AudioCacheMap();
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the service itself through the binder, so they can call download,
		// queueLoad and the other public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again, instead of onBind.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		PrefsReader.setContext(this);

		// Replaces a missing or EMPTY map so that the listener below is attached to a working map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache =  new AudioCacheMap();

		// Every item change in the map is broadcast as STATUS_CHANGE and then passed to the
		// external listener, if one is set.
		cache.addListener(new CacheStore.Listener() {

			@Override
			public void onItemChanged(final String key, final CacheType type) {
				
				broadcastStatus(key, type);
						
				if (listener != null)
					listener.onItemChanged(key, type);
			}
		});
		
		if (downloaderReceiver == null)
		{
			// Listens to all four FileDownloader broadcasts. FileDownloaderReceiver turns them
			// into DOWNLOADING, DOWNLOADED, CANCELLED or ERROR states on the item.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev698257.app747228.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev698257.app747228.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev698257.app747228.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev698257.app747228.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerLocalReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			// Save results come back through this filter. saving and savingFile start out cleared,
			// so the first save is not treated as a duplicate.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev698257.app747228.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev698257.app747228.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev698257.app747228.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerLocalReceiver(saverReceiver, intentFilter);

				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			// Load results come back through this filter. loading and loadingFile start out
			// cleared, so the first load is not treated as a duplicate.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev698257.app747228.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev698257.app747228.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev698257.app747228.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerLocalReceiver(loaderReceiver, intentFilter);

				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// On API 33 and later the receiver is registered as not exported, so other apps cannot
		// deliver broadcasts to it. Older versions use the plain call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Hands the whole map to AudioCacheSaver as a Parcelable extra, along with the file name. The
	 * cast assumes cache holds an AudioCacheMap.
	 */
	private void startSave(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null)
		{
			// A second save for the file already being saved is dropped, so repeated requests
			// start only one saver.
			if (!filename.equals(savingFile))
			{
				Intent service = new Intent(this, AudioCacheSaver.class);

				service.putExtra("com.mivorio.dev698257.app747228.extra.AUDIO_CACHE", (AudioCacheMap) cache);

				service.putExtra("com.mivorio.dev698257.app747228.extra.FILENAME", filename);

				saving = true;
				savingFile = filename;

				startService(service);				
			}
		}
	}
		
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		// savingFile is cleared here, before startSave runs below. That way the final save is not
		// dropped as a duplicate of a save still in progress.
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
				
		// Writes the loaded map back to its file while cache still holds it. When no file was ever
		// loaded, loadedFile is empty and startSave does nothing.
		startSave(loadedFile);
		
		if (cache != null)
			cache.addListener(null);

		// After this, every CacheStore method on the service returns its default value, and the
		// receivers are already unregistered.
		cache = null;		
	}
	
	@Override
	public int onStartCommand(Intent data, int flags, int startId)
	{
		String action = data.getAction();
		
		if (action.equals("com.mivorio.dev698257.app747228.AudioCache.action.START"))
		{
			;
		}
		else if (action.equals("com.mivorio.dev698257.app747228.AudioCache.action.SAVE_CACHE"))
		{
			String filename = data.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
			
			// SAVE_CACHE and LOAD_CACHE fall back to the same default file name when no FILENAME
			// extra is given.
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev698257.app747228_cache.dat";

			startSave(filename);
		}
		else if (action.equals("com.mivorio.dev698257.app747228.AudioCache.action.LOAD_CACHE"))
		{
			String filename = data.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
			
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev698257.app747228_cache.dat";
			
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev698257.app747228.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev698257.app747228.AudioCache.action.DOWNLOAD"))
		{
            String fromUri = data.getStringExtra("com.mivorio.dev698257.app747228.extra.FROM_URI");
            boolean overwrite = data.getBooleanExtra("com.mivorio.dev698257.app747228.extra.OVERWRITE", false);
            boolean autoPlay = data.getBooleanExtra("com.mivorio.dev698257.app747228.extra.AUTOPLAY", false);
            
			download(fromUri, overwrite, autoPlay);
		}
		else if (action.equals("com.mivorio.dev698257.app747228.AudioCache.action.DELETE"))
		{
            String fromUri = data.getStringExtra("com.mivorio.dev698257.app747228.extra.FROM_URI");

            deleteCachedFile(fromUri);
		}

		// START_NOT_STICKY means Android does not recreate the service if it is killed after a
		// command.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public final CacheItem getItem(String key)
	{
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}
	
	@Override
	public final String getDefaultKey()
	{
		return cache != null ? cache.getDefaultKey() : "";
	}
	
	@Override
	public final void addListener( CacheStore.Listener listener)
	{
		// Stores the listener only. The map's own listener, added in onCreate or after a load, is
		// what calls it.
		this.listener = listener;
	}

	@Override
	public final void putInt(String key, int items)
	{
		if (cache != null)
			cache.putInt(key, items);
	}

	@Override
	public final void putIntTyped(String key, int items, CacheType type)
	{
		if (cache != null)
			cache.putIntTyped(key, items, type);
	}
	
	@Override
	public final void putTyped(String key, CacheType type)
	{
		if (cache != null)
			cache.putTyped(key, type);
	}
	
	@Override
	public final void putString(String key, String item)
	{
		if (cache != null)
			cache.putString(key, item);
	}

	@Override
	public final void putBoolean(String key, boolean item)
	{
		if (cache != null)
			cache.putBoolean(key, item);
	}

	@Override
	public final boolean contains(String key)
	{
		return cache != null ? cache.contains(key) : false;
	}
	
	@Override
	public final boolean remove(String key)
	{
		return cache != null ? cache.remove(key) : false;
	}

	@Override
	public final CacheType getType(String key)
	{
		return cache != null ? cache.getType(key) : CacheType.NONE;
	}
	
	@Override
	public final String getString(String key)
	{
		return cache != null ? cache.getString(key) : "";
	}

	@Override
	public final String getFilePath(String key)
	{
		return cache != null ? cache.getFilePath(key) : "";
	}

	@Override
	public final String getUrl(String key)
	{
		return cache != null ? cache.getUrl(key) : "";
	}
	
	/**
	 * Returns false when there is no map, the URI is empty, or the device is offline. Otherwise it
	 * reports the file as already cached, or queues a download and returns true.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay)
	{
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		// Without overwrite, a download is skipped only when the key's file is cached and the
		// stored path exists. The item is then marked READY and ALREADY_IN_CACHE is sent
		// instead.
		if (!overwrite)
		{			
			if (cache.getItem(fromUri).cached)
			{
				// The key's string holds the local path that was written when the download was
				// queued.
				String toUri = cache.getString(fromUri);
				File file = new File(toUri);
				
				if (file.exists())
				{
					// Marks the cached item READY before the broadcast. This also fires
					// STATUS_CHANGE through the map listener.
					cache.putTyped(fromUri, CacheType.READY);
					
					Intent intent = new Intent();
					
					intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev698257.app747228.extra.TO_PATH", toUri);
					intent.putExtra("com.mivorio.dev698257.app747228.extra.AUTOPLAY", autoPlay);
					
					sendBroadcast(intent);
					
		    		return true;
				}
			}
		}

		if (!PrefsReader.isOnline())
			return false;
    
		// QUEUED is set before the downloader starts. The DOWNLOADING broadcast from
		// FileDownloader later moves the item on to DOWNLOADING.
		cache.putTyped(fromUri, CacheType.QUEUED);

		// The value getDefaultKey returns is used as the directory path, and its parent folders
		// are created as needed.
		File dir = new File(cache.getDefaultKey());

		dir.mkdirs();
		
		// The path getFilePath gives for the URI is stored as the key's string. It is then read
		// back as TO_PATH, so the cached check and deleteCachedFile later look at the same path.
		String url = cache.getFilePath(fromUri);

		cache.putString(fromUri, url);

		Intent service = new Intent(this, FileDownloader.class);
		service.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", fromUri);
		service.putExtra("com.mivorio.dev698257.app747228.extra.TO_PATH", cache.getString(fromUri));
		service.putExtra("com.mivorio.dev698257.app747228.extra.ACCEPT_HEADER", "audio/*");
		service.putExtra("com.mivorio.dev698257.app747228.extra.AUTOPLAY", autoPlay);
		// The downloader is always told not to overwrite, whatever this method's overwrite
		// argument was. Here that argument only controls the already-cached shortcut.
		service.putExtra("com.mivorio.dev698257.app747228.extra.OVERWRITE", false);
        ArrayList<String> uAcceptableMimeTypes = new ArrayList<String>();
        uAcceptableMimeTypes.add("text/html");
        service.putStringArrayListExtra("com.mivorio.dev698257.app747228.extra.UNACCEPTABLE_MIME_TYPES", uAcceptableMimeTypes);

		startService(service);

		return true;
	}

	/**
	 * Sends ERROR with an empty FILE extra. It is used when a save, a load or a download fails
	 * without a message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FILE", "");
        
		sendBroadcast(intent);
	}

	private void broadcastError(String file)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FILE", file);
        
		sendBroadcast(intent);
	}

	private void broadcastError(String file, String errorMessage)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FILE", file);
        
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the CacheType as its enum name. For example, DOWNLOADED is sent as the string
	 * "DOWNLOADED", with the key in FILE.
	 */
	final void broadcastStatus(String key, CacheType type)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.STATUS", type.name());
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FILE", key);
        
		sendBroadcast(intent);
	}

	private void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.TO_PATH", toPath);
        
		sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.TO_PATH", toPath);
        
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.AUTOPLAY", autoPlay);
        
		sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FILENAME", filename);
        
		sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FILENAME", filename);
        
		sendBroadcast(intent);
	}

	/**
	 * Starts AudioCacheLoader for the file unless that file is already loading. The loaded map
	 * arrives later in AudioCacheLoaderReceiver, which swaps it into cache.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null)
		{			
			if (!filename.equals(loadingFile))
			{
				Intent service = new Intent(this, AudioCacheLoader.class);

				service.putExtra("com.mivorio.dev698257.app747228.extra.FILENAME", filename);
				
				loading = true;
				loadingFile = filename;

				startService(service);
				
				// Once the queued file is actually loading, nextFile is cleared so that a later
				// save result does not load it a second time.
				if (filename.equals(nextFile))
					nextFile = "";
			}			
		}
	}

	// Saves the currently loaded cache first; the queued file is loaded once saving finishes.
	public final void queueLoad(String filename)
	{				
		if (filename.length() > 0)
		{
			// With nothing loaded yet, the file loads at once. With another file loaded, that file
			// is saved first and the new one is kept in nextFile. Example: loadedFile is a.dat and
			// queueLoad("b.dat") is called. nextFile becomes b.dat and a.dat is saved. The SAVED
			// broadcast for a.dat then calls loadCache("b.dat"), and LOADED sets loadedFile to
			// b.dat.
			if (loadedFile == null || loadedFile.length() == 0)
				loadCache(filename);
			else if (!filename.equals(loadedFile))
			{
				nextFile = filename;
				startSave(loadedFile);		
			}
			else
				nextFile = "";
		}
	}

	/**
	 * Only an item in DOWNLOADING state sends CANCEL to FileDownloader. The item's type changes
	 * only when the CANCELLED broadcast comes back.
	 */
	public final void cancelDownload(String key)
	{
		if (cache == null || key == null || key.length() == 0)
			return;

		CacheType type = cache.getType(key);

		if (type == CacheType.QUEUED)
			;
		else if (type == CacheType.DOWNLOADING)
		{
			Intent service = new Intent("com.mivorio.dev698257.app747228.FileDownloader.action.CANCEL", null, 
					this.getApplicationContext(), FileDownloader.class);

			service.putExtra("com.mivorio.dev698257.app747228.extra.FROM_URI", key);

			startService (service);					
		}
	}

	/**
	 * Returns false when there is no map, the URI is empty, the device is offline, or the item is
	 * not cached. Returns true for a cached item even when its stored path is empty.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		if (!PrefsReader.isOnline())
			return false;

		if (cache.getItem(fromUri).cached)
		{
			final String toPath = cache.getString(fromUri);

			if (toPath != null && toPath.length() > 0)
			{
				File f = new File(toPath);

				if (f.exists())
				{
					// The file is deleted off the calling thread by FileDeleteTask. The item is
					// marked as not cached only in the callback, and only if the delete worked.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {

						@Override
						public void onDeleted(boolean ok) {

							if (ok)
							{
								cache.putBoolean(fromUri, false);
								cache.putTyped(fromUri, CacheType.READY);

								broadcastDeleted(fromUri, toPath);
							}
							else
							{
								// The failure message is built from a string resource, formatted
								// with the path.
								String errorMessage = getString(R.string.unable_to_delete_file, toPath);
								
								broadcastError(fromUri, errorMessage);
							}
						}						
					});

					task.execute(toPath);

					return true;
				}
				else
				{
					// The file is already gone, so the item is marked as not cached and READY
					// right away, with no DELETED broadcast.
					cache.putBoolean(fromUri, false);
					cache.putTyped(fromUri, CacheType.READY);

					return true;
				}
			}

			return true;
		}

		return false;
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev698257.app747228.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app747228.extra.FILENAME", filename);
        
		sendBroadcast(intent);
	}
	
	/**
	 * Ignores broadcasts for keys that are not in the current map. An item that disappeared after
	 * a cache reload therefore keeps no stale state.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.mivorio.dev698257.app747228.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
				{
		    		String toPath = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.TO_PATH");

					cache.putTyped(fromUri, CacheType.DOWNLOADING);

					broadcastDownloading(fromUri, toPath);
				}
			}
			
			if ("com.mivorio.dev698257.app747228.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
				{
		    		String toPath = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.TO_PATH");

					// The cached flag is set before the DOWNLOADED type. A listener that reacts to
					// the type change then finds the item already cached.
					cache.putBoolean(fromUri, true);
			    	cache.putTyped(fromUri, CacheType.DOWNLOADED);

			    	boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev698257.app747228.extra.AUTOPLAY", false);

			    	broadcastDownloaded(fromUri, toPath, autoPlay);
				}
			}
			else if ("com.mivorio.dev698257.app747228.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
					cache.putTyped(fromUri, CacheType.CANCELLED);
			}
			else if ("com.mivorio.dev698257.app747228.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FROM_URI");
			

				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
				{
					cache.putTyped(fromUri, CacheType.ERROR);

					String errorMessage = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.ERROR_MESSAGE");
					
					// A non-empty downloader message is passed on with the key. Otherwise a bare
					// ERROR with an empty FILE extra is sent.
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastError(fromUri, errorMessage);
					else
						broadcastError();
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts for savingFile. When a save ends as SAVED, CANCELLED or ERROR, the
	 * saving state is cleared and any queued nextFile is loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.mivorio.dev698257.app747228.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
				
				// A result for any other file name is ignored, so a late result from an earlier
				// save cannot clear the state of the current one.
				if (filename != null && filename.equals(savingFile))
				{
					broadcastSaved(filename);

					saving = false;
					savingFile = "";
					
					if (nextFile != null && nextFile.length() > 0)
					{
						loadCache(nextFile);
						nextFile = "";						
					}
				}				
			}
			else if ("com.mivorio.dev698257.app747228.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);

					saving = false;
					savingFile = "";
					
					if (nextFile != null && nextFile.length() > 0)
					{
						loadCache(nextFile);
						nextFile = "";						
					}
				}				
			}
			else if ("com.mivorio.dev698257.app747228.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();

					saving = false;
					savingFile = "";
					
					if (nextFile != null && nextFile.length() > 0)
					{
						loadCache(nextFile);
						nextFile = "";						
					}
				}				
			}
		}
	}

	/**
	 * Acts only on broadcasts for loadingFile. On LOADED, the received map becomes cache and
	 * loadedFile is updated.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.mivorio.dev698257.app747228.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFile))
				{
					loadedFile = filename;
					
		    	    // The received map replaces the old one, so the forwarding listener must be
		    	    // attached to it again below. Without that, item changes would no longer be
		    	    // broadcast or passed to the external listener.
		    	    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev698257.app747228.extra.AUDIO_CACHE");

		    	    if (filename.equals(nextFile))
						nextFile = "";
		    	    
		    	    cache.addListener(new CacheStore.Listener() {

		    			@Override
		    			public void onItemChanged(final String key, final CacheType type) {

		    				broadcastStatus(key, type);
		    						
		    				if (listener != null)
		    					listener.onItemChanged(key, type);
		    			}
		    		});
		    	    
					broadcastLoaded(filename);

					loading = false;
					loadingFile = "";
				}				
			}
			else if ("com.mivorio.dev698257.app747228.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
				
				// A cancelled or failed load leaves both cache and loadedFile unchanged, so the
				// map that was loaded before stays in use.
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);

					loading = false;
					loadingFile = "";
				}				
			}
			else if ("com.mivorio.dev698257.app747228.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();

					loading = false;
					loadingFile = "";
				}				
			}
		}
	}
}
