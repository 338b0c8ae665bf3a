/*
 * Tests the cache service, its save and load actions, and FileDownloader. All run against a
 * LocalServer that serves one audio file and one HTML page under audio-like names. The cache
 * service and application come from TestHost. Start commands run through onStartCommand followed
 * by host.settle(), and the results are read from the recorded broadcasts, the files on disk and
 * the server's request count. The last test runs a download on a separate thread against a handler
 * that blocks midway, so a cancel can arrive while bytes are still being read.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache service, its saver and loader, and the file downloader, each from its own start. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Action and extra prefixes; cache actions and broadcasts add "action." or "broadcast." and a
     * name.
     */
    private static final String CACHE = "com.mivorio.dev698257.app747228.AudioCache.";
    private static final String EXTRA = "com.mivorio.dev698257.app747228.extra.";
    private static final byte[] SONG = "RIFF-song-bytes-0123456789".getBytes(StandardCharsets.US_ASCII);

    private final TestHost host = new TestHost();
    private final AudioCacheService cache = host.cacheService;
    /**
     * Created in the constructor, because registering the paths can throw a checked exception.
     */
    private final LocalServer server;

    public CacheServiceTest() throws Exception {
        // The same .mp3 suffix is served with two content types, so the tests can check that the
        // download is accepted or refused by content type.
        server = new LocalServer()
                .serve("/song.mp3", 200, "audio/mpeg", SONG)
                .serve("/page.mp3", 200, "text/html", "<html></html>".getBytes(StandardCharsets.US_ASCII));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Returns, oldest first, the action suffix of every broadcast that starts with the prefix; the
     * tests use it to count repeated broadcasts.
     */
    private List<String> broadcasts(String prefix) {
        List<String> names = new ArrayList<String>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().startsWith(prefix)) names.add(i.getAction().substring(prefix.length()));
        }
        return names;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().equals(action)) found = i;
        }
        return found;
    }

    /**
     * Sends one action with one string extra, then settles so the work the service started has
     * finished before the assertions.
     */
    private void start(String action, String key, String value) {
        cache.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + key, value), 0, 1);
        host.settle();
    }

    @Test
    public void boundServiceForwardsCacheStoreCallsAndBroadcastsChanges() {
        ServiceBinder<?> binder = (ServiceBinder<?>) cache.onBind(new Intent(host.app, AudioCacheService.class));
        assertSame(cache, binder.serviceReference.get());
        final List<String> heard = new ArrayList<String>();
        cache.addListener((key, type) -> heard.add(key + "=" + type));
        cache.putTyped("http://x/a.mp3", CacheItem.CacheType.QUEUED);
        cache.putInt("http://x/a.mp3", 1200);
        assertTrue(cache.contains("http://x/a.mp3"));
        assertEquals(1200, cache.getItem("http://x/a.mp3").position);
        assertEquals("QUEUED", last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://x/a.mp3", last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals(2, heard.size());
        // Removing an existing key returns true, and a key that is absent reads back as type NONE,
        // not null.
        assertTrue(cache.remove("http://x/a.mp3"));
        assertFalse(cache.contains("http://x/a.mp3"));
        assertEquals(CacheItem.CacheType.NONE, cache.getType("http://x/a.mp3"));
    }

    @Test
    public void saveThenLoadRestoresTheMap() {
        cache.putTyped("k1", CacheItem.CacheType.READY);
        cache.putBoolean("k1", true);
        // SAVE_CACHE writes the file under the app's files directory and broadcasts its name.
        start("SAVE_CACHE", "FILENAME", "a.dat");
        assertTrue(new File(host.app.getFilesDir(), "a.dat").isFile());
        assertEquals("a.dat", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        cache.remove("k1");

        // Loading brings back k1 with both its type and its cached flag, after it was removed from
        // memory.
        start("LOAD_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.getItem("k1").cached);
        assertEquals(CacheItem.CacheType.READY, cache.getType("k1"));

        // Loading a file that does not exist clears the map but still broadcasts LOADED, which
        // makes two LOADED broadcasts in total.
        start("LOAD_CACHE", "FILENAME", "missing.dat");
        assertFalse(cache.contains("k1"));
        assertEquals(2, broadcasts(CACHE + "broadcast.LOADED").size());
    }

    @Test
    public void queueLoadSavesTheLoadedFileFirst() {
        // first.dat does not exist yet, so the map starts empty. queueLoad then saves the current
        // map to first.dat before loading second.dat, and the new file proves that the save ran
        // first.
        start("LOAD_CACHE", "FILENAME", "first.dat");
        cache.putTyped("k", CacheItem.CacheType.READY);
        cache.queueLoad("second.dat");
        host.settle();
        assertTrue(new File(host.app.getFilesDir(), "first.dat").isFile());
        assertEquals("second.dat", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // second.dat is missing, so after the load the entry added under first.dat is gone.
        assertFalse(cache.contains("k"));
    }

    @Test
    public void downloadStoresTheFileAndMarksItDownloaded() throws Exception {
        String url = server.url("/song.mp3");
        // The file is named after the URL's last path segment and placed in the directory from
        // getDefaultKey(). The string stored for the URL is that file's path.
        start("DOWNLOAD", "FROM_URI", url);
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheType.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(cache.getString(url));
        assertEquals(new File(cache.getDefaultKey(), "song.mp3"), file);
        assertTrue(java.util.Arrays.equals(SONG, Files.readAllBytes(file.toPath())));
        assertEquals(file.getPath(), last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, server.requests.get());

        // A second download of a cached URL broadcasts ALREADY_IN_CACHE and sends no request, so
        // the count stays 1.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(url, last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, server.requests.get());

        // DELETE removes the file and resets the entry to READY with cached false, so the entry
        // stays while the file goes.
        start("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheType.READY, cache.getType(url));
        assertFalse(cache.getItem(url).cached);
        assertEquals(url, last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void refusedAndOfflineDownloads() {
        String page = server.url("/page.mp3");
        // The page is served as text/html, so the download is refused. The URL's type becomes
        // ERROR, and an ERROR broadcast names it.
        start("DOWNLOAD", "FROM_URI", page);
        assertEquals(CacheItem.CacheType.ERROR, cache.getType(page));
        assertEquals(page, last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));

        cache.putTyped("http://x/b.mp3", CacheItem.CacheType.DOWNLOADING);
        // Cancelling an entry that is downloading starts FileDownloader with its cancel action and
        // the same URL.
        cache.cancelDownload("http://x/b.mp3");
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.CANCEL_ACTION, cancel.getAction());
        assertEquals("http://x/b.mp3", cancel.getStringExtra(FileDownloader.FROM_URI_KEY));

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false without starting any service.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/song.mp3"), false, false));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /**
     * Builds a FileDownloader intent with a source URL and a target path. A directory target gets
     * the URL's file name.
     */
    private Intent download(String url, File to) {
        return new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.FROM_URI_KEY, url)
                .putExtra(FileDownloader.TO_PATH_KEY, to.getPath());
    }

    @Test
    public void fileDownloaderReportsProgressAndErrors() throws Exception {
        File dir = host.app.getCacheDir();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // runIntent handles the intent on this thread. TOTAL_BYTES equals the payload length
        // because the server sends a Content-Length header.
        TestHost.runIntent(downloader, download(server.url("/song.mp3"), dir));
        assertEquals(Integer.valueOf(SONG.length).longValue(),
                last("com.mivorio.dev698257.app747228.FileDownloader.broadcast.PROGRESS")
                        .getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(new File(dir, "song.mp3").isFile());

        // The same request with OVERWRITE false finds the file already there. It makes no new
        // server request, yet it still broadcasts DOWNLOADED, which makes two in total.
        TestHost.runIntent(downloader, download(server.url("/song.mp3"), dir).putExtra(FileDownloader.OVERWRITE_KEY, false));
        assertEquals(1, server.requests.get());
        assertEquals(2, broadcasts(FileDownloader.DOWNLOADED_ACTION).size());

        // An intent with no target path fails with the invalid-parameters message.
        TestHost.runIntent(downloader, new Intent().putExtra(FileDownloader.FROM_URI_KEY, "http://x/c.mp3"));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                last(FileDownloader.ERROR_ACTION).getStringExtra(FileDownloader.ERROR_MESSAGE_KEY));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The handler declares twice the payload length, sends half and blocks on the release
        // latch, so the client is still reading when the cancel arrives.
        server.server.createContext("/slow.mp3", exchange -> {
            requested.countDown();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.getResponseBody().flush();
            try {
                // The wait is capped at 10 s so the handler thread ends even if release is never
                // counted down.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        final String url = server.url("/slow.mp3");
        final File to = new File(host.app.getCacheDir(), "slow.mp3");
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> {
            try {
                TestHost.runIntent(downloader, download(url, to));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so failures are wrapped; they surface
                // on the worker thread, not in the test.
                throw new AssertionError(e);
            }
        });
        worker.start();
        // The request latch makes sure the download has started before the cancel is sent; without
        // it the cancel could come before any download was running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel goes through onStartCommand from the test thread, while the worker is still
        // inside its download.
        downloader.onStartCommand(new Intent(FileDownloader.CANCEL_ACTION).putExtra(FileDownloader.FROM_URI_KEY, url), 0, 2);
        release.countDown();
        // The join is capped at 10 s. The assertions then expect a CANCELLED broadcast, no
        // DOWNLOADED broadcast and the partial file deleted.
        worker.join(10000);
        assertEquals(url, last(FileDownloader.CANCELLED_ACTION).getStringExtra(FileDownloader.FROM_URI_KEY));
        assertTrue(broadcasts(FileDownloader.DOWNLOADED_ACTION).isEmpty());
        assertFalse(to.exists());

        // The worker later takes the queued cancel requests, matching or not: no download, no error.
        TestHost.runIntent(downloader, new Intent(FileDownloader.CANCEL_ACTION).putExtra(FileDownloader.FROM_URI_KEY, "http://x/other.mp3"));
        assertNull(last(FileDownloader.ERROR_ACTION));
    }
}
