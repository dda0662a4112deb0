package com.fensavan.alquranmp3wallpaperofflinefree;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file, and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
        startForeground(NOTIFICATION_ID, getNotification(this));
        String action = AudioCacheService.AudioCacheSaverReceiver.ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(id);
        if (map != null) {
            try {
                map.save(this, id);
                action = AudioCacheService.AudioCacheSaverReceiver.SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // Shown while a cache file is written, on the channel that AudioCacheService creates
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
