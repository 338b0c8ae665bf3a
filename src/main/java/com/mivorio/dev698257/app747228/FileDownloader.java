/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage by broadcast, keyed by the source URI. onHandleIntent reads the request extras and calls
 * download. download resolves the target file, holds a Wi-Fi lock, announces the start and streams
 * the body through DownloadHelper with a ProgressReporter that broadcasts progress. onStartCommand
 * runs on the main thread and sets the cancel flags that the worker reads.
 */
package com.mivorio.dev698257.app747228;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	private volatile boolean cancelled;
	/**
	 * Set by onHandleIntent for the current request so that onStartCommand can match a cancel's
	 * URI against it; volatile because the two run on different threads.
	 */
	private volatile String fromUri;
	/**
	 * Replaced on each download; a cancel sets its flag so onProgress stops broadcasting and
	 * returns true.
	 */
	ProgressReporter reporter;

	/**
	 * Returns the written file. It returns the existing file when overwrite is false and the file
	 * exists. It returns null for null arguments, a null connection or an IOException, and only
	 * the IOException case also broadcasts an error.
	 */
	private File download(String from, String to, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite) {
		if(from == null || to == null) return null;

		File file = new File(to);

		if(file.isDirectory()) {
			String f = URLUtil.guessFileName(from, null, null);
			if(f == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, f);
		}

		// Skips the network entirely, and onHandleIntent still reports this existing file as
		// downloaded.
		if(!overwrite && file.exists()) {
			return file;
		}

		File result = null;
		WifiManager.WifiLock wakeLock = null;

		try {
			final String path = file.getAbsolutePath();

			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wakeLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if(wakeLock != null) {
				// Not reference counted, so the single release in finally frees the lock however
				// often acquire ran.
				wakeLock.setReferenceCounted(false);

	            // A failing acquire is only logged, so the download still goes ahead without the
	            // lock.
	            try
	            {
	                wakeLock.acquire();
	            }
	            catch(UnsupportedOperationException e)
	            {
	                e.printStackTrace();
	            }
			}
			

			// Sent before any connection opens, carrying the resolved absolute path even for a
			// directory target.
			Intent intent = new Intent();
			intent.setAction(DOWNLOADING_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FROM_URI_KEY, from);
			intent.putExtra(TO_PATH_KEY, path);
			sendBroadcast(intent);

			final ProgressReporter progressReporter = this.reporter = new ProgressReporter(from);
			HttpURLConnection conn = DownloadHelper.openConnection(from, acceptHeader, null, 30000, 60000);
			if(conn != null) {
				do {
					// Checked before any bytes are saved. FileNotFoundException is an IOException,
					// so it lands in the catch below and is broadcast as an error, with result
					// still null.
					if(unacceptableTypes != null && DownloadHelper.hasUnacceptableType(conn, unacceptableTypes)) {
						throw new FileNotFoundException("Unacceptable content-type.");
					}

					DownloadHelper.saveToFile(conn, file, progressReporter);
				} while(false);
				result = file;
			}

		}
		catch(IOException e) {
			e.printStackTrace();
			broadcastError(from, e.getMessage());
		}
		finally {
			// isHeld covers the case where acquire failed and the lock was never taken.
			if(wakeLock != null && wakeLock.isHeld())
			    wakeLock.release();
		}

		return result;
	}

	/**
	 * Bridges DownloadHelper callbacks to progress broadcasts: downloaded sums every addTotalBytes
	 * amount and is sent alongside the count that onProgress receives.
	 */
	private final class ProgressReporter implements DownloadHelper.DownloadListener {
		private long downloaded;
		private String fromUri;
		boolean cancelled;
		
		ProgressReporter(String uri) {
			fromUri = uri;
		}

		@Override
		public final boolean onProgress(long totalDownloaded) {
			if(!cancelled) broadcastProgress(fromUri, totalDownloaded, downloaded);
			return cancelled;
		}

		@Override
		public final void addTotalBytes(long downloaded) {
			this.downloaded += downloaded;
		}
	}

	// set to cancel any download in progress
    @Override
    public void onDestroy() {
        // Flags both the service and the live reporter, so a download still running at teardown
        // ends in a cancelled broadcast.
        cancelled = true;
        if(reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was dealt with in onStartCommand; queued, it is no download.
		if(CANCEL_ACTION.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(FROM_URI_KEY);
	    String toPath = intent.getStringExtra(TO_PATH_KEY);
	    String acceptHeader = intent.getStringExtra(ACCEPT_HEADER_KEY);
	    ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_KEY);
	    // Overwrite defaults to true, so a request without the extra fetches the file again.
	    boolean overwrite = intent.getBooleanExtra(OVERWRITE_KEY, true);

	    if(fromUri != null && toPath != null) {
	    	File file = download(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite);

	    	// Checked before the result, so a cancel wins even when download returned a file.
	    	if(cancelled) { // cancelled
	    		broadcastCancelled(fromUri);
			}
	    	else if(file != null) { // downloaded
				final boolean autoPlay = intent.getBooleanExtra(AUTOPLAY_KEY, false);
				broadcastDownloaded(fromUri, file.getAbsolutePath(), autoPlay);
			}
		}
		else {
			// Reached when the URI or path extra is missing; fromUri may itself be null here.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
	    	String action = intent.getAction();
	    	if(action != null && action.equals(CANCEL_ACTION)) {
	    		String uri = intent.getStringExtra(FROM_URI_KEY);
	    		// && binds tighter than ||. A cancel without a URI stops whatever is running, one
	    		// with a non-empty URI stops only a matching current download, and an empty URI
	    		// stops nothing.
	    		if(uri == null || uri.length() > 0 && uri.equals(fromUri)) {
	    			cancelled = true;
	    			if(reporter != null) reporter.cancelled = true;
	    			broadcastCancelled(fromUri);
	    			stopSelf();
	    		}
	    	}
    	}

        // The superclass still queues the cancel intent, and onHandleIntent skips it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

	// broadcast stuff

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
	    intent.setAction(DOWNLOADED_ACTION);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(FROM_URI_KEY, fromUri);
	    intent.putExtra(TO_PATH_KEY, toPath);
	    intent.putExtra(AUTOPLAY_KEY, autoPlay);
	    sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_KEY, fromUri);
		intent.putExtra(ERROR_MESSAGE_KEY, message);
		sendBroadcast(intent);
	}

	/**
	 * Puts totalBytes under PROGRESS_BYTES_KEY and downloadedBytes under TOTAL_BYTES_KEY;
	 * ProgressReporter passes its onProgress count first and its addTotalBytes sum second.
	 */
	private void broadcastProgress(String fromUri, long totalBytes, long downloadedBytes) {
		Intent intent = new Intent();
		intent.setAction(PROGRESS_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_KEY, fromUri);
		intent.putExtra(PROGRESS_BYTES_KEY, totalBytes);
		intent.putExtra(TOTAL_BYTES_KEY, downloadedBytes);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(CANCELLED_ACTION);
		intent.putExtra(FROM_URI_KEY, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/**
	 * CANCEL_ACTION is sent to this service, and the other actions are broadcast by it with
	 * CATEGORY_DEFAULT.
	 */
	public static final String CANCEL_ACTION = "com.mivorio.dev698257.app747228.FileDownloader.action.CANCEL";
	public static final String DOWNLOADED_ACTION = "com.mivorio.dev698257.app747228.FileDownloader.broadcast.DOWNLOADED";
	public static final String DOWNLOADING_ACTION = "com.mivorio.dev698257.app747228.FileDownloader.broadcast.DOWNLOADING";
	public static final String ERROR_ACTION = "com.mivorio.dev698257.app747228.FileDownloader.broadcast.ERROR";
	public static final String CANCELLED_ACTION = "com.mivorio.dev698257.app747228.FileDownloader.broadcast.CANCELLED";
	private static final String PROGRESS_ACTION = "com.mivorio.dev698257.app747228.FileDownloader.broadcast.PROGRESS";

	public static final String FROM_URI_KEY = "com.mivorio.dev698257.app747228.extra.FROM_URI";
	public static final String TO_PATH_KEY = "com.mivorio.dev698257.app747228.extra.TO_PATH";
	public static final String AUTOPLAY_KEY = "com.mivorio.dev698257.app747228.extra.AUTOPLAY";
	public static final String ERROR_MESSAGE_KEY = "com.mivorio.dev698257.app747228.extra.ERROR_MESSAGE";
	public static final String ACCEPT_HEADER_KEY = "com.mivorio.dev698257.app747228.extra.ACCEPT_HEADER";
	public static final String UNACCEPTABLE_MIME_TYPES_KEY = "com.mivorio.dev698257.app747228.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String OVERWRITE_KEY = "com.mivorio.dev698257.app747228.extra.OVERWRITE";

	private static final String PROGRESS_BYTES_KEY = "com.mivorio.dev698257.app747228.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES_KEY = "com.mivorio.dev698257.app747228.extra.TOTAL_BYTES";
}
