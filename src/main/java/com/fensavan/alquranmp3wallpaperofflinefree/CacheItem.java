package com.fensavan.alquranmp3wallpaperofflinefree;

/**
 * One audio file of the cache, kept in AudioCacheMap under its URL.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // Where the file is, or is written when downloading
    public String path = "";
    // Set once the file is downloaded; also used as the item's pinned flag
    public boolean downloaded;
    // Items of the lowest priority are dropped first when the cache is full
    public int priority;
    public Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
