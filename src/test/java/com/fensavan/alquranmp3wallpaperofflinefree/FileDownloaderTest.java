/*
 * Tests how AudioCacheService and FileDownloader download, cache, cancel and delete audio against
 * a real local HTTP server, driven by intents passed to host. Each test binds the service, starts
 * intents, runs host until the work is done, then checks the broadcasts that received collects,
 * the files on disk and the service's item records. The server's handler writes half of each body,
 * flushes, and for /slow paths waits on slowRest before writing the rest. That pause lets a test
 * stop a download while it is still in progress.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

import static com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheServiceTest.ACTION;
import static com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheServiceTest.BROADCAST;
import static com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheServiceTest.EXTRA;
import static com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheServiceTest.bind;
import static com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheServiceTest.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The whole response body for .mp3 paths, compared byte for byte with the file that is
     * downloaded.
     */
    private final byte[] audio = "ID3 a few bytes of audio".getBytes();
    /**
     * Holds the second half of a /slow response until the test counts it down.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private final DeviceHost host = new DeviceHost();
    private HttpServer server;

    /**
     * Declares Exception because field initializers run inside the constructor.
     */
    public FileDownloaderTest() throws Exception {
    }

    // Serves audio/mpeg for .mp3 paths, an HTML page for others, 404 under /missing; /slow.mp3
    // sends its second half only when slowRest is counted down.
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads that port back, so tests
        // never collide on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? audio : "<html>Not audio</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The 404 applies whatever the extension, so /missing.mp3 still sends an audio/mpeg
            // body with an error code. The fixed length makes the client expect the full body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first half before the optional wait lets the client receive data,
                // and so report DOWNLOADING, while the rest is held back.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.startsWith("/slow"))
                    slowRest.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // Wraps the exception because the handler may throw only IOException.
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting on /slow before the server stops, so stop(0) does not
        // leave it blocked.
        slowRest.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns null when no download notification is showing.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Builds an explicit DOWNLOAD intent for the service; callers add extras such as AUTOPLAY.
     */
    private Intent download(String url) {
        return new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        AudioCacheService service = bind(host);
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(url("/001.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.runUntilDone();
        String path = received(host, BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(1, received(host, BROADCAST + "DOWNLOADING").size());
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getItemPath(url("/001.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/001.mp3")).status);
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for the same URL must be answered from the cache rather than downloaded
        // again, and must leave no notification behind.
        host.start(download(url("/001.mp3")));
        host.runUntilDone();
        assertEquals(1, received(host, BROADCAST + "ALREADY_IN_CACHE").size());
        assertNull(downloadNotification());
    }

    @Test
    public void anHttpErrorOrAnHtmlPageEndsInAnErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = bind(host);
        host.start(download(url("/missing.mp3")));
        host.runUntilDone();
        // The first error comes from the status code and the second from the text/html content
        // type. The test expects neither to leave a file in the cache directory.
        host.start(download(url("/page")));
        host.runUntilDone();
        assertTrue(received(host, BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "FILE").contains("404"));
        assertTrue(received(host, BROADCAST + "ERROR").get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page")).status);
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void aDownloaderStoppedMidwayCancelsAndLeavesNoFile() throws Exception {
        AudioCacheService service = bind(host);
        host.start(download(url("/slow.mp3")));
        // The service hands the download to another service, and Robolectric does not start it by
        // itself, so the test starts the next started service by hand.
        host.start(shadowOf(host.app).getNextStartedService());
        // Idles the main looper until the first half has arrived, so the stop below hits a
        // download that is still running.
        while (received(host, BROADCAST + "DOWNLOADING").isEmpty())
            shadowOf(Looper.getMainLooper()).idle();
        host.stop(FileDownloader.class);
        // Releasing the rest after the stop lets the server handler finish. The test still expects
        // CANCELLED and no file.
        slowRest.countDown();
        host.runUntilDone();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("/slow.mp3")).status);
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws Exception {
        bind(host);
        // Starts FileDownloader directly with its own target path and cache filename, so the
        // record must go into other.json.
        host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/002.mp3"))
                .putExtra(EXTRA + "TO_PATH", new File(host.app.getFilesDir(), "002.mp3").getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.json"));
        host.runUntilDone();
        assertEquals(url("/002.mp3"), received(host, BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // A separate map loaded from other.json shows that the entry was written to that file.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.load(host.app, "other.json");
        assertTrue(other.isCached(url("/002.mp3")));
    }

    @Test
    public void deletesADownloadedItemAndRefusesAnUncachedOne() throws Exception {
        AudioCacheService service = bind(host);
        host.start(download(url("/003.mp3")));
        host.runUntilDone();
        String path = service.getItemPath(url("/003.mp3"));
        host.start(new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("/003.mp3")));
        host.runUntilDone();
        assertEquals(path, received(host, BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists() || service.isCached(url("/003.mp3")));
        // Deleting a URL that was never cached returns false rather than failing.
        assertFalse(service.deleteItem(url("/never.mp3")));
    }

    // A device with no network
    @Implements(NetworkChecker.class)
    public static class Offline {
        /**
         * Replaces the network check for tests that list Offline in their shadows, so the code
         * under test always sees no network.
         */
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class)
    public void offlineACachedFileIsDeletedAndNoDownloadStarts() throws Exception {
        // Builds and saves a cache map that records 004 as downloaded at a real file, then
        // switches the service to that map.
        File file = new File(host.app.getFilesDir(), "004.mp3");
        file.createNewFile();
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath(url("/004.mp3"), file.getPath());
        stored.setDownloaded(url("/004.mp3"), true);
        stored.save(host.app, "offline.json");
        AudioCacheService service = bind(host);
        service.switchCache("offline.json", false);
        host.runUntilDone();
        // While offline, this download must not start, so no notification appears, but deleting
        // the cached 004 must still remove both its file and its entry.
        host.start(download(url("/005.mp3")));
        host.start(new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("/004.mp3")));
        host.runUntilDone();
        assertFalse(file.exists() || service.isCached(url("/004.mp3")));
        assertNull(downloadNotification());
    }
}
