package com.fensavan.alquranmp3wallpaperofflinefree;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time, and broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, ERROR or CANCELLED (when the service is stopped meanwhile). No partial file is
 * left behind.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.fensavan.alquranmp3wallpaperofflinefree.extra.";

    // Time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", fromUri);
        reply.putExtra(EXTRA + "TO_PATH", toPath);
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        broadcast(reply, AudioCacheService.FileDownloaderReceiver.DOWNLOADING);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = System.currentTimeMillis();
                        Intent progress = new Intent(reply);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        broadcast(progress, AudioCacheService.FileDownloaderReceiver.PROGRESS);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast(reply, AudioCacheService.FileDownloaderReceiver.CANCELLED);
            } else if (part.renameTo(new File(toPath))) {
                reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
                broadcast(reply, AudioCacheService.FileDownloaderReceiver.DOWNLOADED);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(reply, AudioCacheService.FileDownloaderReceiver.ERROR);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(Intent reply, String action) {
        reply.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
    }
}
