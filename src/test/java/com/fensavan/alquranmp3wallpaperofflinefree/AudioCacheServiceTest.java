/*
 * Drives AudioCacheService the way the app and the system do: intents are started through
 * DeviceHost, and results are read back from the local broadcasts that DeviceHost records. Action,
 * broadcast and extra names are the prefixes below plus a suffix such as SAVE_CACHE, SAVED or
 * FILENAME. Each test binds first to get the live service and then mixes direct calls with
 * intents, calling runUntilDone so that queued work and any service it starts finish before the
 * asserts. Files are written to and read from the app's files folder.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String EXTRA = "com.fensavan.alquranmp3wallpaperofflinefree.extra.";
    static final String ACTION = "com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.action.";
    static final String BROADCAST = "com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.";

    final DeviceHost host = new DeviceHost();

    public AudioCacheServiceTest() throws Exception {
    }

    // Starts AudioCacheService and binds to it, as a caller in the app does
    @SuppressWarnings("unchecked")
    static AudioCacheService bind(DeviceHost host) throws Exception {
        // Sends the START action first so that the service is created and running before onBind is
        // called on the same instance.
        host.start(new Intent(ACTION + "START", null, host.app, AudioCacheService.class));
        // The cast only holds because the service returns a ServiceBinder from onBind. getService
        // then yields the object whose methods the tests call.
        return ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent()))
                .getService();
    }

    static List<Intent> received(DeviceHost host, String action) {
        List<Intent> intents = new ArrayList<Intent>();
        // Keeps the order in which the broadcasts arrived, so get(0) is the first broadcast with
        // that action.
        for (Intent intent : host.broadcasts)
            if (intent.getAction().equals(action))
                intents.add(intent);
        return intents;
    }

    @Test
    public void savesTheCacheOnlyIfChangedWhenAsked() throws Exception {
        AudioCacheService service = bind(host);
        service.setItemState("http://a/1.mp3", CacheItem.Status.QUEUED);
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved.json"));
        host.runUntilDone();
        assertEquals("saved.json", received(host, BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Reads the file back into a fresh map, so the status checked is the one written to disk
        // and not the one held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app, "saved.json");
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("http://a/1.mp3").status);

        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntilDone();
        assertEquals(1, received(host, BROADCAST + "SAVED").size());

        // A change made once the saver has written the file is saved by the next save if changed
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "later.json"));
        // Starts the service that SAVE_CACHE asked for directly, without idling the main looper,
        // so the service has not yet handled the end of the save when the change below is made.
        host.start(shadowOf(host.app).getNextStartedService());
        // Polls until the file exists, which shows that the write has happened, and then makes the
        // change.
        while (!host.app.getFileStreamPath("later.json").exists())
            Thread.sleep(1);
        Thread.sleep(2);
        service.setItemState("http://a/2.mp3", CacheItem.Status.READY);
        host.runUntilDone();
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "later.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntilDone();
        // Loads into the same map as before; the assert only needs the item added after the write
        // to be present in later.json.
        saved.load(host.app, "later.json");
        assertTrue(saved.hasItem("http://a/2.mp3"));
    }

    @Test
    public void switchesToACacheFileAndLoadsIt() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath("http://a/2.mp3", "/music/2.mp3");
        stored.setDownloaded("http://a/2.mp3", true);
        // The file is written before the service is bound, so the only way its entries can reach
        // the service is by loading it.
        stored.save(host.app, "stored.json");
        AudioCacheService service = bind(host);

        service.switchCache("stored.json", true);
        host.runUntilDone();
        // The LOADED broadcast names the file it loaded, which is how a caller matches a result to
        // its request.
        assertEquals("stored.json", received(host, BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://a/2.mp3"));
        assertEquals("/music/2.mp3", service.getItemPath("http://a/2.mp3"));

        // LOAD_CACHE without a file name loads the current file again, merging what the service holds
        service.setItemState("http://a/held.mp3", CacheItem.Status.READY);
        host.start(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runUntilDone();
        // A second LOADED broadcast shows that the reload finished, and the assert below checks
        // that the loaded item and the held item both survived it.
        assertEquals(2, received(host, BROADCAST + "LOADED").size());
        assertTrue(service.isCached("http://a/2.mp3") && service.isItemReady("http://a/held.mp3"));

        host.start(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "missing.json"));
        host.runUntilDone();
        // A file that does not exist gives one ERROR broadcast, and the earlier LOADED broadcasts
        // are not joined by another.
        assertEquals(1, received(host, BROADCAST + "ERROR").size());
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://a/old.mp3", true);
        old.save(host.app, "old.json");
        AudioCacheService service = bind(host);
        service.setItemState("http://a/new.mp3", CacheItem.Status.READY);

        // This starts the loader service itself, with no action, rather than going through
        // AudioCacheService. The loaded file's item must still reach the bound service.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntilDone();
        assertEquals("old.json", received(host, BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The old file's downloaded item is added and the item already held stays, and then the
        // file is removed.
        assertTrue(service.isCached("http://a/old.mp3") && service.isItemReady("http://a/new.mp3"));
        assertFalse(host.app.getFileStreamPath("old.json").exists());
    }

    @Test
    public void boundCallersReadAndSetItems() throws Exception {
        AudioCacheService service = bind(host);
        service.setItemPriorityAndState("http://a/3.mp3", 7, CacheItem.Status.QUEUED);
        service.setItemPinned("http://a/3.mp3", true);
        // The direct calls broadcast their change, so runUntilDone delivers STATUS_CHANGE before
        // it is read.
        host.runUntilDone();
        Intent change = received(host, BROADCAST + "STATUS_CHANGE").get(0);
        assertEquals("http://a/3.mp3", change.getStringExtra(EXTRA + "FILE"));
        // The status travels as the enum constant's name, a string, not as the enum value.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(7, service.getItem("http://a/3.mp3").priority);
        assertTrue(service.isCached("http://a/3.mp3"));
        // A URI that was never set reads as not ready rather than failing.
        assertFalse(service.isItemReady("http://a/none.mp3"));
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemWithItsFileWhenFull() throws Exception {
        File music = new File(host.app.getFilesDir(), "music");
        File file = new File(music, "4.mp3");
        File undeletable = new File(music, "5");
        // Creating inside through mkdirs also creates the music folder that createNewFile needs.
        // It leaves 5 as a folder that is not empty, so deleting it as a file fails.
        new File(undeletable, "inside").mkdirs();
        file.createNewFile();
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath("http://a/4.mp3", file.getPath());
        stored.setPath("http://a/5.mp3", undeletable.getPath());
        stored.save(host.app, "full.json");
        AudioCacheService service = bind(host);
        // Loads the two stored entries, so they are the oldest items when the new ones arrive.
        service.switchCache("full.json", false);
        host.runUntilDone();

        // Adding as many new READY items as the maximum size pushes both stored entries out of the
        // cache.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++)
            service.setItemState("http://b/" + i, CacheItem.Status.READY);
        host.runUntilDone();
        assertFalse(file.exists() || service.isItemReady("http://a/4.mp3") || service.isItemReady("http://a/5.mp3"));
        // The entry whose file was deleted is reported by DELETED with its URI in FROM_URI.
        assertEquals("http://a/4.mp3", received(host, BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        Intent error = received(host, BROADCAST + "ERROR").get(0);
        // The entry whose path could not be deleted is still dropped, but it is reported by ERROR
        // with the URI and the path in the message.
        assertEquals("http://a/5.mp3", error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete file " + undeletable.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
