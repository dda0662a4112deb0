/*
 * Checks two rules of AudioCacheMap through its public calls: which item it drops when it holds
 * more than its capacity, and which entries merge copies from another map. A null second argument
 * to the constructor is enough for both tests.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioCacheMapTest {

    @Test
    public void dropsTheLowestPriorityThenTheLeastRecentlyUsedButNoDownloadedItem() {
        // Capacity 3 with four keys set: pinned, old, low and new. Adding new overflows the map,
        // and low goes because its priority of 1 is below the others' 5.
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setDownloaded("pinned", true);
        map.setPriority("old", 5);
        map.setPriority("low", 1);
        map.setPriority("new", 5);
        assertFalse(map.hasItem("low"));
        // Reading old makes it the most recently used, so when next overflows the map again, new
        // is the oldest of the priority 5 items and is dropped, while the downloaded pinned item
        // stays.
        map.getItem("old");
        map.setPriority("next", 5);
        assertFalse(map.hasItem("new"));
        assertTrue(map.hasItem("pinned") && map.hasItem("old") && map.hasItem("next"));
    }

    @Test
    public void mergeTakesMissingItemsAndDownloadedOnes() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("both", "mine");
        map.setPath("downloaded there", "mine");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("both", "theirs");
        other.setPath("downloaded there", "theirs");
        other.setDownloaded("downloaded there", true);
        other.setPath("only there", "theirs");
        // Only both has a path on each side. It keeps mine, but downloaded there takes theirs
        // because the other map marks it downloaded, and only there is copied because this map
        // lacks it.
        map.merge(other);
        assertEquals("mine", map.getPath("both"));
        assertEquals("theirs", map.getPath("downloaded there"));
        assertEquals("theirs", map.getPath("only there"));
    }
}
