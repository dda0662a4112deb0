package com.fensavan.alquranmp3wallpaperofflinefree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService under the file name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.MERGE_AND_DELETE",
                false);
        String action;
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            map.load(this, id);
            AudioCacheService.putCacheMap(id, map);
            action = AudioCacheService.AudioCacheLoaderReceiver.LOADED;
        } catch (FileNotFoundException e) {
            action = AudioCacheService.AudioCacheLoaderReceiver.FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = AudioCacheService.AudioCacheLoaderReceiver.ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME", id);
        reply.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
