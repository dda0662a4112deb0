package com.fensavan.alquranmp3wallpaperofflinefree;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache keyed by their URL. It holds at most maxSize items; downloaded
 * (pinned) items are never dropped. Its methods are called from the main thread and from the
 * saver's worker thread, so each one is synchronized.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    AudioCacheController.CacheStatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;

    // In access order, so the least recently used item comes first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    // The URL without its scheme, made a file name, so equal names on other paths don't clash
    String getFileName(String url) {
        return url.replaceFirst("^[A-Za-z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
    }

    String getTempPath(String url) {
        return new File(getDirectory(), getFileName(url)).getPath();
    }

    synchronized String getPath(String url) {
        return getItem(url).path;
    }

    synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    synchronized boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setState(String url, CacheItem.Status status) {
        item(url).status = status;
        statusChanged(url, status);
    }

    synchronized void setPriority(String url, int priority) {
        item(url).priority = priority;
    }

    synchronized void setPriorityAndState(String url, int priority, CacheItem.Status status) {
        CacheItem item = item(url);
        item.priority = priority;
        item.status = status;
        statusChanged(url, status);
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    // Takes the other map's items that this one lacks or holds only as not downloaded
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || (!item.downloaded && entry.getValue().downloaded))
                    put(entry.getKey(), entry.getValue());
            }
        }
    }

    // Writes the items, least recently used first, to the app's file id
    synchronized void save(Context context, String id) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("priority", item.priority)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(id, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Adds the items of the app's file id; FileNotFoundException when there is no such file
    synchronized void load(Context context, String id) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(id), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; )
                text.append(line);
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.priority = object.getInt("priority");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                put(object.getString("url"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            put(url, item);
        }
        return item;
    }

    private void put(String url, CacheItem item) {
        if (!items.containsKey(url) && items.size() >= maxSize)
            dropOne();
        items.put(url, item);
    }

    // Drops the lowest-priority, least recently used item that is not downloaded, with its file
    private void dropOne() {
        String url = null;
        CacheItem dropped = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            if (!item.downloaded && (dropped == null || item.priority < dropped.priority)) {
                url = entry.getKey();
                dropped = item;
            }
        }
        if (dropped == null)
            return;
        items.remove(url);
        File file = new File(dropped.path);
        if (dropped.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null)
                deleteListener.onDeleted(url, dropped.path, success);
        }
    }

    private void statusChanged(String url, CacheItem.Status status) {
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }
}
