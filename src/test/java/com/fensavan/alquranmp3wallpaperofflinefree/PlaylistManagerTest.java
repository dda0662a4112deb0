/*
 * Tests PlaylistManager's save, load, expand and cancel actions by starting intents through host
 * and reading the broadcasts it records. Tests set the current playlist through a static setter
 * before starting work, and read results back through getCurrentPlaylist, getStatus and the
 * loading, saving and expanding checks. Errors are checked as ordered lists of status strings, one
 * for each failing intent, in the order the intents were started.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

import static com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final DeviceHost host = new DeviceHost();

    /**
     * Declares Exception because field initializers run inside the constructor.
     */
    public PlaylistManagerTest() throws Exception {
    }

    // A first playlist, made as a caller in the app makes one
    private static Playlist playlist(int tracks) {
        String[] paths = new String[tracks];
        for (int i = 0; i < tracks; i++)
            paths[i] = "http://a/" + i + ".mp3";
        Playlist.Expander expander = new Playlist.Expander("p1", "First");
        // These state values differ from defaults so tests can check that loading and expanding
        // keep them: loading keeps position 1500, and expanding keeps index 1 and repeat mode 2.
        expander.currentIndex = 1;
        expander.position = 1500;
        expander.playOrder = 1;
        expander.repeatMode = 2;
        // Passes the same array for all four track fields.
        return expander.addTracks(paths, paths, paths, paths).build();
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, PlaylistManager.class);
    }

    // The STATUS extras of the broadcasts named, in order
    private List<String> statuses(String broadcast) {
        List<String> statuses = new ArrayList<String>();
        // Checks only the action, so broadcasts from every intent started in a test are collected
        // together.
        for (Intent intent : host.broadcasts)
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast))
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
        return statuses;
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        setCurrentPlaylist(playlist(2));
        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "first.json"));
        host.runUntilDone();
        assertEquals("first.json", host.broadcasts.get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(host.app.getFileStreamPath("first.json").exists());
        assertEquals(PlaylistStatus.SAVED, getStatus(host.app));
        assertFalse(isSavingOrExpanding(host.app));

        // A save with no filename and a save with no current playlist must each broadcast
        // ERROR_SAVING.
        host.start(intent(ACTION_SAVE));
        host.runUntilDone();
        setCurrentPlaylist(null);
        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "first.json"));
        host.runUntilDone();
        assertEquals(List.of("ERROR_SAVING", "ERROR_SAVING"), statuses("ERROR"));
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        new Playlist.FileHandler(playlist(2)).save(host.app, "first.json");
        setCurrentPlaylist(null);
        host.start(createLoadIntent(host.app, "first.json"));
        host.runUntilDone();
        assertEquals("p1", host.broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("http://a/1.mp3", getCurrentPlaylist().tracks.get(1).path);
        assertEquals(1500, getCurrentPlaylist().position);
        // Loading must hand the same instance to AudioService, not a copy.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertFalse(isLoadingOrExpanding(host.app));
    }

    @Test
    public void doesNotLoadStaleMissingUnreadableOrUnnamedFiles() throws Exception {
        new Playlist.FileHandler(playlist(2)).save(host.app, "old.json");
        File old = host.app.getFileStreamPath("old.json");
        // Moves the file's time back by twice MAX_AGE_MILLISECS so it counts as too old to load.
        old.setLastModified(old.lastModified() - 2 * MAX_AGE_MILLISECS);
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        // All four intents are queued before running, so the statuses come out in start order. The
        // unnamed load is reported as ERROR, while the other three are reported as
        // PLAYLIST_NOT_LOADED.
        for (String filename : new String[] {"old.json", "missing.json", "bad.json"})
            host.start(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, filename));
        host.start(intent(ACTION_LOAD));
        host.runUntilDone();
        assertEquals(List.of("STALE", "NOT_FOUND", "ERROR_LOADING"), statuses("PLAYLIST_NOT_LOADED"));
        assertEquals(List.of("ERROR_LOADING"), statuses("ERROR"));
    }

    // Expands with one of Android's own arrays for all four, as the app ships none
    private Intent expand() {
        int types = android.R.array.phoneTypes;
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, types).putExtra(EXTRA_TITLES_RES_ID, types)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, types).putExtra(EXTRA_TRACK_TYPES_RES_ID, types);
    }

    @Test
    public void expandsTheCurrentPlaylistKeepingItsState() throws Exception {
        int types = android.R.array.phoneTypes;
        setCurrentPlaylist(playlist(2));
        host.start(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "expanded.json"));
        host.runUntilDone();
        Playlist expanded = getCurrentPlaylist();
        assertEquals("p1", host.broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // The expanded tracks come from the resource array, with the first path equal to its first
        // entry and the count equal to its length.
        assertEquals(host.app.getResources().getStringArray(types)[0], expanded.tracks.get(0).path);
        assertEquals(host.app.getResources().getStringArray(types).length, expanded.tracks.size());
        assertEquals(1, expanded.currentIndex);
        assertEquals(2, expanded.repeatMode);
        assertSame(expanded, AudioService.playlist);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());

        setCurrentPlaylist(null);
        // Expanding with no current playlist must broadcast ERROR_EXPANDING.
        host.start(intent(ACTION_EXPAND));
        host.runUntilDone();
        assertEquals(List.of("ERROR_EXPANDING"), statuses("ERROR"));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        // A 5000-track file gives the load a large amount of work when the cancel is queued right
        // behind it.
        new Playlist.FileHandler(playlist(5000)).save(host.app, "long.json");
        host.start(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "long.json"));
        host.start(intent(ACTION_CANCEL));
        host.runUntilDone();
        // Stops the manager between the two runs so the expansion starts in a fresh service.
        host.stop(PlaylistManager.class);
        setCurrentPlaylist(playlist(2));
        host.start(expand());
        host.start(intent(ACTION_CANCEL));
        host.runUntilDone();
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses("ERROR"));
        // The final status reflects the last cancelled action, which is the expansion.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(host.app));
    }
}
