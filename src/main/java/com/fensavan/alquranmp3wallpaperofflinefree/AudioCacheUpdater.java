package com.fensavan.alquranmp3wallpaperofflinefree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a URL downloaded at a path in a cache file that is not the current one: in the map
 * registered for that file when there is one, else in the file, which is then saved. Broadcasts
 * SAVED with the extras it was given, or ERROR with the KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.KEY");
        String path = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.PATH");
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
        Intent reply;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(id);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                if (getFileStreamPath(id).exists())
                    map.load(this, id);
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.Status.DOWNLOADED);
            map.save(this, id);
            reply = new Intent(AudioCacheService.AudioCacheUpdaterReceiver.SAVED);
            reply.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply = new Intent(AudioCacheService.AudioCacheUpdaterReceiver.ERROR);
            reply.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.KEY", key);
        }
        stopForeground(true);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
