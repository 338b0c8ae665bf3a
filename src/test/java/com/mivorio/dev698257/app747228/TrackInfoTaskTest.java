/*
 * Drives AudioLoader, MetadataTask and UriMetadataTask with background work run inline and the
 * main looper idled by hand, recording every callback in one calls list in arrival order. The
 * loader gets a LocalServer's /stream address, while the status text it parses is served at
 * /7.html. The metadata tasks read tags that ShadowMediaMetadataRetriever was given for an asset
 * descriptor or a URI. Each test then checks the order and content of calls, including error codes
 * and cancelled tasks that add nothing.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** AudioLoader, MetadataTask and UriMetadataTask run as the screens run them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private LocalServer server;
    /**
     * Shared by both callbacks: it holds LoadResult objects, "uri code" strings for load errors,
     * and whatever the metadata callback receives, null included.
     */
    private final List<Object> calls = new ArrayList<Object>();

    private final LoadCallback loadCallback = new LoadCallback() {
        @Override
        public void onLoadResult(LoadResult result) {
            calls.add(result);
        }

        @Override
        public void onLoadError(String uri, int code) {
            // Load errors become "<uri> <code>" strings, so a single list can hold both kinds of
            // callback and keep their order.
            calls.add(uri + " " + code);
        }
    };

    private final PlaybackCallback metadataCallback = calls::add;

    @Before
    public void start() throws Exception {
        // doInBackground runs during execute; idle() is then what delivers the result callbacks to
        // calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LocalServer();
    }

    @After
    public void stop() {
        // Each test gets its own server through start(), and it is closed here.
        server.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stream(String page, int status) {
        // ISO-8859-1 maps each character to one byte, so the bytes served are exactly the
        // characters of the page string.
        server.serve("/7.html", status, "text/html", page.getBytes(StandardCharsets.ISO_8859_1));
        return server.url("/stream");
    }

    @Test
    public void audioLoaderReadsTheStreamStatus() {
        // Read in order, the fields are current listeners 12, status 1, peak 40, max 100, unique 9
        // and bitrate 128; the rest, commas included, is the song title.
        String uri = stream("<html><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>", 200);
        new AudioLoader(loadCallback).execute(uri);
        idle();
        assertEquals(1, calls.size());
        LoadResult result = (LoadResult) calls.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, Part 2", result.getCurrentSong());
    }

    @Test
    public void audioLoaderReportsBadPagesAndHttpErrors() {
        String uri = stream("<html>not a status</html>", 200);
        new AudioLoader(loadCallback).execute(uri);
        idle();
        // A page without a status line reports code -1 and is followed by onLoadResult(null),
        // since onLoadError never adds a null.
        assertEquals(uri + " -1", calls.get(0));
        assertNull(calls.get(1));

        calls.clear();
        server.serve("/none", 404, "text/html", new byte[0]);
        String gone = server.url("/stream");
        // With the /7.html context removed, the status request gets an HTTP error, which is
        // reported as code -3 and again followed by a null result and nothing else.
        server.server.removeContext("/7.html");
        new AudioLoader(loadCallback).execute(gone);
        idle();
        assertEquals(gone + " -3", calls.get(0));
        assertNull(calls.get(1));
        assertEquals(2, calls.size());

        calls.clear();
        AudioLoader cancelled = new AudioLoader(loadCallback);
        // Cancelling before execute means neither callback runs, not even the null result.
        cancelled.cancel(true);
        cancelled.execute(uri);
        idle();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void metadataTaskReadsAnAssetsTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio267985/morning.wav");
        // The shadow keys tags by data source, so this descriptor, offset and length must match
        // the source the task opens for the results to be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        // No ARTIST tag is set here, so the artist the task reports comes from ALBUMARTIST.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new MetadataTask(metadataCallback).execute(afd);
        idle();
        MetadataInfo info = (MetadataInfo) calls.get(0);
        assertEquals("Morning", info.title);
        assertEquals("The Band", info.artist);
        assertEquals("Days", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void uriMetadataTaskReadsTagsAndFallsBackToEmpty() {
        String uri = "http://127.0.0.1/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // With both tags set, ARTIST wins: artist is "Singer", not "Other".
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Other");
        new UriMetadataTask(metadataCallback).execute(uri);
        idle();
        assertEquals("Singer", ((MetadataInfo) calls.get(0)).artist);

        String broken = "http://127.0.0.1/broken.mp3";
        // The retriever throwing on this source still produces a callback, but with a MetadataInfo
        // whose fields are null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("bad"));
        new UriMetadataTask(metadataCallback).execute(broken);
        idle();
        MetadataInfo empty = (MetadataInfo) calls.get(1);
        assertNull(empty.title);
        assertNull(empty.artist);

        // Cancelled before execute, this task adds nothing, so calls still holds only the two
        // earlier results.
        UriMetadataTask cancelled = new UriMetadataTask(metadataCallback);
        cancelled.cancel(true);
        cancelled.execute(uri);
        idle();
        assertEquals(2, calls.size());
    }
}
