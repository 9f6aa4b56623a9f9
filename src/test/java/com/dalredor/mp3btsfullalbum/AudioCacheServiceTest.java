/*
 * Exercises AudioCacheService against a local HTTP server. Each test sends DOWNLOAD, DELETE or
 * SAVE_CACHE intents straight to onStartCommand. It then lets AndroidSystem.waitUntil run the
 * looper and deliver started services until a broadcast or cache status shows the outcome. A
 * receiver registered in setUp records the suffix of each cache broadcast in arrival order. The
 * tests check files on disk, the service's map and the static per-file maps, and tearDown resets
 * that static state so every test starts empty.
 */
package com.dalredor.mp3btsfullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

// The audio cache service with its downloader, saver, loader and updater delivered as
// Android delivers them, downloading from a local HTTP server
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built by appending a suffix to these prefixes, e.g.
     * ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.dalredor.mp3btsfullalbum.AudioCache.action.";
    private static final String BROADCAST = "com.dalredor.mp3btsfullalbum.AudioCache.broadcast.";
    private static final String EXTRA = "com.dalredor.mp3btsfullalbum.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The sample tracks are read relative to the working directory; a missing file fails the test
     * at construction with an AssertionError.
     */
    private final byte[] track = read("stubs/track-server/track1.mp3");
    private final byte[] otherTrack = read("stubs/track-server/track2.mp3");
    private HttpServer server;
    private AudioCacheService cache;

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/track1.mp3", "audio/mpeg", track, 1);
        serve("/other/track1.mp3", "audio/mpeg", otherTrack, 1);
        // An HTML body lets the test check that a non-audio content type is refused.
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes(), 1);
        // 1024 bytes sent 500 times, 10 ms apart, stream for about five seconds, long enough to
        // cancel mid-download.
        serve("/slow.mp3", "audio/mpeg", new byte[1024], 500);
        server.start();
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
        // Taken from system so that intents the service starts for itself reach this same
        // instance.
        cache = system.service(AudioCacheService.class);
        cache.changeFile("album.cache");
    }

    // Serves the body `times` times over, a piece every 10 ms after the first
    private void serve(String path, String type, byte[] body, int times) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // Content-Length is the full total, computed in long arithmetic, e.g. 1024 * 500 =
            // 512000 for the slow file.
            exchange.sendResponseHeaders(200, (long) body.length * times);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < times; i++) {
                    out.write(body);
                    out.flush();
                    if (times > 1) {
                        Thread.sleep(10);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        system.shutDown();
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void download(String url) throws Exception {
        Intent intent = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
        // Called directly rather than through startService, so the intent reaches the test's
        // instance at once.
        cache.onStartCommand(intent, 0, 1);
    }

    private void downloadTrack() throws Exception {
        download(url("/track1.mp3"));
        system.waitUntil(() -> broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void downloadsATrackIntoTheCacheAndStartsAutoplay() throws Exception {
        // The shadow player only accepts data sources it has media info for; this one lasts 1000
        // ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("track"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The play intent is wrapped in an immutable PendingIntent; once sent, it reaches
        // AudioService through the started-service queue that waitUntil drains.
        PendingIntent play = PendingIntent.getService(context, 0,
                AudioService.createPlayIntent(context, "track", "Track 1"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/track1.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        system.waitUntil(() -> broadcasts.contains("DOWNLOADED"));

        String path = cache.getFilePath(url("/track1.mp3"));
        assertArrayEquals(track, Files.readAllBytes(Paths.get(path)));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url("/track1.mp3")).status);
        assertTrue(cache.isFileCached(url("/track1.mp3")));
        // Non-null only if the autoplay intent was sent and delivered to AudioService.
        assertTrue(system.service(AudioService.class).player != null);

        // a second request finds the file in the cache, and leaves the service out of the foreground
        download(url("/track1.mp3"));
        system.waitUntil(() -> broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aUrlWithTheSameLastSegmentGetsAFileOfItsOwn() throws Exception {
        // The two URLs share the last segment track1.mp3 but serve different bytes, so equal paths
        // or mixed-up contents both fail the asserts below.
        downloadTrack();
        // Cleared so the wait below sees only the second download's broadcast.
        broadcasts.clear();
        download(url("/other/track1.mp3"));
        system.waitUntil(() -> broadcasts.contains("DOWNLOADED"));

        String path = cache.getFilePath(url("/track1.mp3"));
        String otherPath = cache.getFilePath(url("/other/track1.mp3"));
        assertNotEquals(path, otherPath);
        assertArrayEquals(track, Files.readAllBytes(Paths.get(path)));
        assertArrayEquals(otherTrack, Files.readAllBytes(Paths.get(otherPath)));
    }

    @Test
    public void refusesHtmlAndMissingFilesAndStopsOnCancel() throws Exception {
        // The HTML page is refused for its content type and the missing path gets the server's
        // 404; both must end in ERROR with no file left behind.
        for (String path : new String[]{"/page.html", "/missing.mp3"}) {
            download(url(path));
            system.waitUntil(() -> cache.getCacheItem(url(path)).status == CacheItem.CacheStatus.ERROR);
            assertFalse(path, new File(cache.getFilePath(url(path))).exists());
        }

        String slow = url("/slow.mp3");
        download(slow);
        // Waiting for DOWNLOADING makes cancelDownload meet a transfer already under way.
        system.waitUntil(() -> cache.getCacheItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        cache.cancelDownload(slow);
        system.waitUntil(() -> cache.getCacheItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        downloadTrack();
        String path = cache.getFilePath(url("/track1.mp3"));
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url("/track1.mp3")), 0, 2);
        system.waitUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url("/track1.mp3")));

        // a delete that ends after the service is destroyed still reaches the cache file's map
        broadcasts.clear();
        downloadTrack();
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url("/track1.mp3")), 0, 3);
        // The service is destroyed right after the DELETE starts, so the deletion finishes without
        // a live service; the static map for album.cache must still lose the entry.
        cache.onDestroy();
        system.waitUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(AudioCacheService.getCacheFor("album.cache").isDownloaded(url("/track1.mp3")));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        downloadTrack();
        // SAVE_CACHE names the file to write, here the same one the service uses.
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "album.cache"), 0, 2);
        system.waitUntil(() -> broadcasts.contains("SAVED"));

        // Dropping the static map for album.cache forces the fresh service to read the saved file
        // instead of sharing the map in memory.
        AudioCacheService.setCacheFor("album.cache", null);
        // A separate AndroidSystem gives a second service instance in the same application, so
        // both see the same files.
        AudioCacheService fresh = new AndroidSystem().service(AudioCacheService.class);
        fresh.changeFile("album.cache");
        system.waitUntil(() -> broadcasts.contains("LOADED"));
        assertTrue(fresh.isFileCached(url("/track1.mp3")));
        assertEquals(cache.getFilePath(url("/track1.mp3")), fresh.getFilePath(url("/track1.mp3")));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        download(url("/track1.mp3"));
        // The file switches while the download runs. The finished download is still recorded under
        // album.cache, the file current when it started, in both the static map and the saved
        // file.
        cache.changeFile("other.cache");
        system.waitUntil(() -> broadcasts.contains("DOWNLOADED"));

        assertFalse(cache.isDownloaded(url("/track1.mp3")));
        assertTrue(AudioCacheService.getCacheFor("album.cache").isFileCached(url("/track1.mp3")));
        try (java.io.InputStream in = context.openFileInput("album.cache")) {
            assertTrue(AudioCacheMap.readFrom(in, 10).isFileCached(url("/track1.mp3")));
        }
    }

    @Test
    public void evictsTheEldestEntryAndDeletesItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Room for two entries; the listener records each removed name with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (name, path, success) -> removed.add(name + " " + success));
        File first = File.createTempFile("first", ".mp3");
        map.setFilePath("first", first.getPath());
        map.setFlag("second", true);
        // The third entry evicts the oldest one, first, whose file path was set, so its temp file
        // is deleted and the listener reports true.
        map.setFlag("third", true);
        assertEquals(List.of("first true"), removed);
        assertFalse(first.exists());
        assertFalse(map.isDownloaded("first"));
        assertTrue(map.isDownloaded("third"));
    }
}
