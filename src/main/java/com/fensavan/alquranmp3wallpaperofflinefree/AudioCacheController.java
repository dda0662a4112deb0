package com.fensavan.alquranmp3wallpaperofflinefree;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheController {

    // Told of each status change of a cached item, keyed by its URL
    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
