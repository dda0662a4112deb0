/*
 * Keeps the item map for the active audio cache file and drives the helper services that download
 * items, save the map, load it and update other cache files, reacting to the local broadcasts they
 * send back. Requests come in as start commands or as direct calls through the binder;
 * startDownload marks an item queued, raises a foreground notification and hands the URL to
 * FileDownloader, whose broadcasts then move the item through downloading, downloaded, cancelled
 * or error and count the active downloads down. When that count reaches zero the map is saved if
 * it changed after the last confirmed save, and the foreground notification is dropped. A static
 * map keyed by cache file name lets this service and its helpers reach the same AudioCacheMap
 * objects, while currentFile, loadingFile, savingFile and pendingFile keep a load or save of the
 * same file from being started twice while it runs. Item status changes come back through
 * statusForwarder, which stamps the change time and re-broadcasts them.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the AudioCacheController for bound clients, who get this instance from onBind and
 * call its item methods directly; every such method works on whatever map cacheMap holds at the
 * time of the call.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    // Maximum cache size.
    private static final int MAX_CACHE_SIZE = 1024;

    // Broadcast Receiver to receive intent broadcasts, currently these are broadcasted from FileDownloader
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receives SAVED, CANCELLED and ERROR from AudioCacheSaver; registered in onCreate and
     * unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receives AudioCacheLoader results, both plain loads of the current file and merge-and-delete
     * loads of other files.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives AudioCacheUpdater results for downloads that finished while a different cache file
     * was current.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Count of downloads shown in the foreground notification: raised once per
     * startForegroundNotification call and lowered when a tracked download ends. Example: two
     * downloads start, giving 2; the first finishes, leaving 1 and the notification stays; the
     * second finishes, reaching 0, which saves the map if it changed and stops the foreground
     * state. Each decrement site clamps the value back to 0.
     */
    private int activeDownloads;

    // Used to broadcast Intents
    LocalBroadcastManager broadcastManager;

    /**
     * Set in onCreate; used to create the notification channel and to post download progress.
     */
    private NotificationManager notificationManager;

    /**
     * Built lazily once and reused, so each progress update edits the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Name of the current cache file
    String currentFile = "";

    // If non-empty, then the next file to be loaded into cache
    private String pendingFile = "";

    /**
     * Optional in-process listener; statusForwarder calls it after the status broadcast whenever
     * it is non-null.
     */
    private AudioCacheController.CacheStatusListener listener = null;

    /**
     * Stamped when an item status changes or a load result replaces the map; hasChangedSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a confirmed SAVED result, and then to the time that save was started.
     */
    private long lastSaveTime;

    // Set of URLs whose downloads are intended for this cache
    private Set<String> pendingDownloads;

    /**
     * Hands the service itself to clients through a ServiceBinder, so bound callers use the
     * controller methods without intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Exposes the size limit that every map in this service is built with.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    // Cache maps shared by file name
    private static Map<String, AudioCacheMap> caches;

    /**
     * Attached to every map this service installs; a deletion reported by the map becomes a
     * DELETED broadcast on success, or an ERROR broadcast whose message names the path that could
     * not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String message = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorFor(fromUri, message);
            }
        }
    };

    /**
     * Registers or removes the map kept for a cache file name; empty or null names are ignored. A
     * null map removes the entry, as ConcurrentHashMap takes no null values.
     */
    static public void putCacheMap(String id, AudioCacheMap cacheMap) {
        if (id == null || id.length() <= 0)
            return;
        // Created on first use; until then getCacheMap returns null for every name.
        if (caches == null)
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (caches == null)
            return;
        if (cacheMap != null)
            caches.put(id, cacheMap);
        else
            caches.remove(id);
    }

    // Records that a cache file was not found
    private static void markNotFound(Context context, String id) {
        // Sets the boolean "notfound_" plus the id in the private preferences file named
        // "AudioCacheService"; for id "cache1" the key is "notfound_cache1". apply writes it in
        // the background without blocking the caller.
        if (id == null || id.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + id, true);
            editor.apply();
        }
    }

    /**
     * Each call counts one more download; calling startForeground again with the same notification
     * id replaces the shown notification rather than adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Name of the cache file currently being saved
    private String savingFile;
    // When that save was started
    private long savingTime;

    // Audio file cache
    AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

    /**
     * Starts AudioCacheSaver for one cache file. The intent carries only the file name, so the map
     * is first published in the static caches under that name. A request for the file already
     * being saved is dropped, not queued; its later changes stay newer than lastSaveTime, so a
     * later saveIfChanged picks them up.
     */
    private void startSaver(String id, AudioCacheMap cacheMap) {
        if (id == null || id.length() <= 0)
            return;
        if (cacheMap == null)
            return;
        if (id.equals(savingFile))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Must run before the saver is started so the map can be found under id when the saver
        // looks it up.
        putCacheMap(id, cacheMap);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME", id);
        // savingFile lets the saver receiver ignore results for other files, and savingTime
        // becomes lastSaveTime if this save is confirmed.
        savingFile = id;
        savingTime = System.currentTimeMillis();
        // On API level O and later a service started this way is expected to call startForeground
        // soon after it starts.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    // Asks AudioCacheUpdater to mark the item as downloaded in another cache file
    private void startCacheUpdater(String cacheFile, String key, String path, Intent source) {
        // Hands a finished download to AudioCacheUpdater so another cache file can record it; any
        // empty or null argument stops the request.
        if (cacheFile == null || cacheFile.isEmpty() || key == null || key.isEmpty() || path == null
                || path.isEmpty())
            return;
        Intent intent = new Intent("com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // Extras from the downloader intent are copied first, carrying AUTOPLAY and
        // AUTOPLAY_INTENT along so the updater's SAVED reply can start playback; the three puts
        // after it overwrite any same-named extras.
        if (source != null)
            intent.putExtras(source.getExtras());
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUDIO_CACHE_FILENAME", cacheFile);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.KEY", key);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Creates the notification channel, makes sure a live map with the status forwarder is
     * installed, and registers the four receivers. Each receiver is only created while its field
     * is null, so it is registered once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one getNotificationBuilder uses, or
        // notifications on API level O and later have no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int channelImportance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
            // Low importance plus no lights, vibration, badge or lock screen content keeps the
            // download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map; it is replaced only when it is null or
        // the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        // Field initializers run in source order, so cacheMap is built before statusForwarder has
        // a value; the listener can only be attached here.
        cacheMap.statusListener = statusForwarder;
        if (downloaderReceiver == null) {
            // One filter covers all five downloader actions; it lists CATEGORY_DEFAULT, so
            // broadcasts that carry that category still match.
            IntentFilter extraFilters = new IntentFilter(AudioCacheService.FileDownloaderReceiver.DOWNLOADED);
            extraFilters.addAction(AudioCacheService.FileDownloaderReceiver.DOWNLOADING);
            extraFilters.addAction(AudioCacheService.FileDownloaderReceiver.PROGRESS);
            extraFilters.addAction(AudioCacheService.FileDownloaderReceiver.CANCELLED);
            extraFilters.addAction(AudioCacheService.FileDownloaderReceiver.ERROR);
            extraFilters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,
                        extraFilters);
        }
        if (saverReceiver == null) {
            IntentFilter extraFilters = new IntentFilter(AudioCacheService.AudioCacheSaverReceiver.SAVED);
            extraFilters.addAction(AudioCacheService.AudioCacheSaverReceiver.CANCELLED);
            extraFilters.addAction(AudioCacheService.AudioCacheSaverReceiver.ERROR);
            extraFilters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                        extraFilters);
                // Starts with no save in flight, so the first startSaver call is not taken for a
                // duplicate.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter extraFilters = new IntentFilter(AudioCacheService.AudioCacheLoaderReceiver.LOADED);
            extraFilters.addAction(AudioCacheService.AudioCacheLoaderReceiver.FILE_NOT_FOUND);
            extraFilters.addAction(AudioCacheService.AudioCacheLoaderReceiver.CANCELLED);
            extraFilters.addAction(AudioCacheService.AudioCacheLoaderReceiver.ERROR);
            extraFilters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                        extraFilters);
                // Starts with no load in flight, so loadCache accepts the first request.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter extraFilters = new IntentFilter(AudioCacheService.AudioCacheUpdaterReceiver.SAVED);
            extraFilters.addAction(AudioCacheService.AudioCacheUpdaterReceiver.CANCELLED);
            extraFilters.addAction(AudioCacheService.AudioCacheUpdaterReceiver.ERROR);
            extraFilters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver,
                        extraFilters);
        }
    }

    /**
     * Unregisters the receivers, saves if anything changed, then detaches the map. savingFile is
     * cleared before saveIfChanged, so a save still running for the current file does not block
     * this final one; the result of that final save is no longer received by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may still sit in the static caches, so its listeners are cleared to stop it
        // calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Handles actions sent to the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action name. SAVE_CACHE and LOAD_CACHE use the FILENAME extra, or
        // currentFile when that extra is empty; DOWNLOAD and DELETE take the item URL from
        // FROM_URI.
        String action = intent.getAction();
        // START needs no work of its own: starting the service is enough to run onCreate and
        // register the receivers.
        if (action.equals("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.action.START")) {
        } else if (action.equals("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.action.SAVE_CACHE")) {
            String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
            if ((id == null || id.length() == 0) && currentFile != null && currentFile.length() > 0)
                id = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed after the last
            // confirmed save; for example lastChangeTime 5000 and lastSaveTime 5000 means no save
            // is started.
            if ((!onlyIfChanged) || hasChangedSinceSave())
                saveCache(id);
        } else if (action.equals("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.action.LOAD_CACHE")) {
            String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
            if ((id == null || id.length() == 0) && currentFile != null && currentFile.length() > 0)
                id = currentFile;
            loadCache(id);
        } else if (action.equals("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI");
            // OVERWRITE makes startDownload skip its already-cached check; AUTOPLAY and the
            // PendingIntent are passed along so playback can start once the file arrives.
            boolean overwrite = intent.getBooleanExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY: if the process is killed the system does not recreate the service
        // unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    // Handles results from AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Action names broadcast by AudioCacheUpdater; they must match the strings that service
         * sends for this receiver to see them.
         */
        static final String SAVED = "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheUpdater.broadcast.SAVED";
        static final String CANCELLED = "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheUpdater.broadcast.CANCELLED";
        static final String ERROR = "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheUpdater.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED result always re-broadcasts DOWNLOADED for the key; the active download
            // count is lowered only when the key was tracked in pendingDownloads.
            if (SAVED.equals(action)) {
                String key = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A cancelled PendingIntent means there is nothing to play, so the
                            // exception is swallowed and the result is still processed.
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            // The set is dropped when emptied so isPendingDownload can answer
                            // false without scanning, and addPendingDownload recreates it.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        --activeDownloads;
                        // Reaching zero ends the last tracked download: the map is saved if
                        // changed and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if (CANCELLED.equals(action)) {
                // A cancelled or failed update only releases its pending slot and count; no
                // DOWNLOADED broadcast is sent for it.
                String key = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (ERROR.equals(action)) {
                String key = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file AudioCacheLoader is working on; set by loadCache and cleared when the
     * loader reports a result for it.
     */
    private String loadingFile;

    // Notification for download manager
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created with the "audio_cache" channel from onCreate and marked ongoing
        // so the user cannot swipe it away while downloads run.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Handles broadcasts from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Action names broadcast by FileDownloader. Every branch below only acts on a URL when the
         * download belongs to the current cache file or the item is already in the active map.
         */
        static final String PROGRESS =
                "com.fensavan.alquranmp3wallpaperofflinefree.FileDownloader.broadcast.PROGRESS";
        static final String DOWNLOADED =
                "com.fensavan.alquranmp3wallpaperofflinefree.FileDownloader.broadcast.DOWNLOADED";
        static final String DOWNLOADING =
                "com.fensavan.alquranmp3wallpaperofflinefree.FileDownloader.broadcast.DOWNLOADING";
        static final String CANCELLED =
                "com.fensavan.alquranmp3wallpaperofflinefree.FileDownloader.broadcast.CANCELLED";
        static final String ERROR =
                "com.fensavan.alquranmp3wallpaperofflinefree.FileDownloader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AUDIO_CACHE_FILENAME echoes currentFile as it was when startDownload sent the
            // request. Example: started under "a", then switched to "b"; current is "a",
            // currentFile is "b", so isCurrent is false.
            String current = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (current != null && current.equals(currentFile));
            if (DOWNLOADING.equals(action)) {
                String url = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH");
                        cacheMap.setState(url, CacheItem.Status.DOWNLOADING);
                        // Adding to the set is harmless when startDownload already added the URL.
                        addPendingDownload(url);
                        broadcastDownloading(url, toPath);
                    }
                }
            }
            if (DOWNLOADED.equals(action)) {
                String url = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH");
                        // The item is flagged as downloaded before its state changes, so a
                        // listener woken by the state change already sees the flag.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setState(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Downloads for the current file always count down; downloads for another
                        // file only do so when this instance still tracks them as pending, so a
                        // result meant for a different request does not lower the count.
                        boolean wasPending = false;
                        if (!isCurrent) {
                            if (isPendingDownload(url))
                                wasPending = true;
                        } else {
                            wasPending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, toPath);
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file is handed to AudioCacheUpdater so
                    // that file records it; this happens even when the active map also holds the
                    // item, and the updater's reply comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH");
                        startCacheUpdater(current, url, path, intent);
                    }
                }
            } else if (PROGRESS.equals(action)) {
                String url = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        long bytes = intent.getLongExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.PROGRESS_BYTES",
                                0);
                        long totalBytes = intent.getLongExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TOTAL_BYTES",
                                0);
                        String toPath = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH");
                        // Keeps only the last path segment for the notification text:
                        // "/dir/sura.mp3" gives "sura.mp3", a backslash is tried only when no
                        // slash is found, and a null path shows an empty text.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int x = fileName.lastIndexOf('/');
                            if (x < 0)
                                x = fileName.lastIndexOf('\\');
                            if (x >= 0)
                                fileName = fileName.substring(x + 1);
                        }
                        // The byte counts are cast to int to fit setProgress, whose last argument
                        // false draws a determinate bar.
                        Notification n =
                                getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes,
                                        (int) bytes, false).build();
                        // Posting under the foreground notification id updates that same
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if (CANCELLED.equals(action)) {
                String url = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        // A cancelled item keeps its map entry with the CANCELLED state; the count
                        // is lowered under the same rule as a finished download.
                        cacheMap.setState(url, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (ERROR.equals(action)) {
                String url = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        // The downloader's message, when present, goes out in the FILE extra of
                        // the AudioCache ERROR broadcast; otherwise broadcastError sends one with
                        // an empty FILE.
                        cacheMap.setState(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Failed downloads release their pending slot and count under the same
                        // rule as cancelled ones.
                        if (isCurrent || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Action names broadcast by AudioCacheSaver. A result is handled only when its file name
         * equals savingFile, so results from any earlier, superseded save are ignored.
         */
        static final String SAVED =
                "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheSaver.broadcast.SAVED";
        static final String CANCELLED =
                "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheSaver.broadcast.CANCELLED";
        static final String ERROR =
                "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVED.equals(action)) {
                String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
                if (id != null && id.equals(savingFile)) {
                    // Only a confirmed save advances lastSaveTime, to the time it was started, so
                    // changes made while it was written stay marked. Cancelled or failed saves leave
                    // the cache marked as changed.
                    lastSaveTime = savingTime;
                    // Every outcome clears savingFile and then starts the load queued in
                    // pendingFile, if any; loadCache clears pendingFile itself when it matches,
                    // and the assignment after it clears it in any case.
                    broadcastSaved(id);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (CANCELLED.equals(action)) {
                String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
                if (id != null && id.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime untouched, so hasChangedSinceSave stays
                    // true and the next saveIfChanged tries again.
                    broadcastCancelled(id);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (ERROR.equals(action)) {
                String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
                if (id != null && id.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Action names broadcast by AudioCacheLoader; FILE_NOT_FOUND and ERROR are ignored for
         * merge-and-delete loads except for the not-found flag.
         */
        static final String LOADED =
                "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheLoader.broadcast.LOADED";
        static final String FILE_NOT_FOUND =
                "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        static final String CANCELLED =
                "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheLoader.broadcast.CANCELLED";
        static final String ERROR =
                "com.fensavan.alquranmp3wallpaperofflinefree.AudioCacheLoader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADED.equals(action)) {
                String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
                if (id != null && id.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.fensavan.alquranmp3wallpaperofflinefree.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete folds another cache file into the active one: the map found
                    // under id receives the current map through merge, becomes cacheMap and is
                    // registered under currentFile. The source file is then deleted in the
                    // background, flagged not found and removed from caches, and lastChangeTime is
                    // bumped so the next saveIfChanged writes the merged map under currentFile.
                    if (mergeAndDelete) {
                        // Merging the current file into itself would delete the active cache file,
                        // so that case returns early.
                        if (id == null || id.length() <= 0 || id.equals(currentFile))
                            return;
                        AudioCacheMap map = AudioCacheService.getCacheMap(id);
                        if (map != null) {
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusForwarder;
                                if (map != cacheMap) {
                                    if (cacheMap != null)
                                        map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Registering under currentFile lets later saves and switchCache
                                // find the merged map.
                                AudioCacheService.putCacheMap(currentFile, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(id);
                            String delete = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete result is not needed: the file is marked not found
                                // whether or not removal succeeds.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                });
                                task.execute(delete);
                            }
                            markNotFound(AudioCacheService.this, id);
                            if (id != null && id.length() > 0 && caches != null)
                                caches.remove(id);
                            // Counts as a change so the merged map is written by the next
                            // conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(id);
                        }
                    } else {
                        // A plain load is applied only when its file is still current; a result
                        // for a file switched away from in the meantime is dropped, and
                        // loadingFile then stays set for it.
                        if (id.equals(currentFile)) {
                            // switchCache installs the loaded map from caches and merges items
                            // held in the previous map into it.
                            switchCache(id, true);
                            if (id.equals(pendingFile))
                                pendingFile = "";
                            // Loading counts as a change, so the next conditional save writes the
                            // map back under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(id);
                            loadingFile = "";
                        }
                    }
                }
            } else if (FILE_NOT_FOUND.equals(action)) {
                String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.MERGE_AND_DELETE",
                        false);
                // A missing file during merge-and-delete only records the not-found flag; a
                // missing file during a normal load of loadingFile is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, id);
                } else {
                    if (id != null && id.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (CANCELLED.equals(action)) {
                String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
                // Only the file being loaded is reported, and loadingFile is cleared so the same
                // file can be requested again.
                if (id != null && id.equals(loadingFile)) {
                    broadcastCancelled(id);
                    loadingFile = "";
                }
            } else if (ERROR.equals(action)) {
                String id = intent.getStringExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge-and-delete loads are ignored; other errors are reported only
                // for the file being loaded.
                if (!mergeAndDelete) {
                    if (id != null && id.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string after onDestroy has cleared the map.
     */
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    // Process CacheStatusListener events
    private AudioCacheController.CacheStatusListener statusForwarder = new AudioCacheController.CacheStatusListener() {
        // Each status change in the active map stamps lastChangeTime, so the next saveIfChanged or
        // ONLY_IF_CHANGED request writes it, then goes out as a STATUS_CHANGE broadcast and to
        // listener.
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (listener != null)
                listener.onStatusChanged(fileName, status);
        }
    };

    private void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which receivers can turn back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.STATUS", status.name());
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the active map under the given name; startSaver ignores empty names and a save already
     * running for that name.
     */
    void saveCache(String id) {
        startSaver(id, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a file; empty names and the file already loading are ignored.
     * loadingFile is set before the start so the receiver can match the result, and a matching
     * pendingFile entry is cleared since its load is now under way.
     */
    void loadCache(String id) {
        if (id == null || id.length() <= 0)
            return;
        if (id.equals(loadingFile))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME", id);
        loadingFile = id;
        startService(intent);
        if (id.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Downloads without overwrite or autoplay, returning what startDownload returns.
     */
    public boolean queueDownload(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to
     * FileDownloader, and false when there is no map, the URL is empty or the network is
     * unavailable.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url))
            return true;
        if (cacheMap == null || url == null || url.length() <= 0)
            return false;
        // A cached item whose file still exists is reported as READY through ALREADY_IN_CACHE
        // without using the network; when the file is gone the code falls through and downloads it
        // again.
        if (!overwrite && cacheMap.isCached(url)) {
            String toPath = cacheMap.getPath(url);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setState(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, toPath);
                return true;
            }
        }
        // Checked before the notification so a refused request does not raise activeDownloads.
        if (!NetworkChecker.isAvailable())
            return false;
        // Counted and shown only once the download is really requested; its end counts it down.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        cacheMap.setState(url, CacheItem.Status.QUEUED);
        // The cache directory is created if missing so the downloader can write into it; an
        // existing directory is left as is.
        File dirFile = new File(cacheMap.getDirectory());
        dirFile.mkdirs();
        // The temporary path is stored in the map first, so TO_PATH is read back from the map
        // exactly as recorded.
        String tempToPath = cacheMap.getTempPath(url);
        cacheMap.setPath(url, tempToPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI", url);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH", cacheMap.getPath(url));
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUTOPLAY", autoplay);
        // Receivers compare this value with currentFile to tell whether the download still belongs
        // to the active cache.
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether the cache check above is skipped; the
        // downloader is always sent false.
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(intent);
        // Tracked after the request is sent; the later DOWNLOADING broadcast adds the same URL
        // again with no effect.
        addPendingDownload(url);
        return true;
    }

    /**
     * Returns false when there is no map, the URL is empty or the item is not cached. An empty
     * path returns true at once; otherwise deletion runs in a FileDeleteTask and its outcome
     * arrives later as DELETED or ERROR.
     */
    public boolean deleteItem(final String fromUrl) {
        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0)
            return false;
        if (!cacheMap.isCached(fromUrl))
            return false;
        final String path = cacheMap.getPath(fromUrl);
        if (path == null || path.length() <= 0)
            return true;
        File file = new File(path);
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public final void onResult(boolean success) {
                    if (success) {
                        // The item stays in the map with the downloaded flag cleared and state
                        // READY, so it can be downloaded again.
                        cacheMap.setDownloaded(fromUrl, false);
                        cacheMap.setState(fromUrl, CacheItem.Status.READY);
                        broadcastDeleted(fromUrl, path);
                    } else {
                        String message = getString(R.string.unable_to_delete_file, path);
                        broadcastErrorFor(fromUrl, message);
                    }
                }
            });
            task.execute(path);
        } else {
            // A file that is already gone only resets the item; no DELETED broadcast is sent in
            // this case.
            cacheMap.setDownloaded(fromUrl, false);
            cacheMap.setState(fromUrl, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * This and the setters below forward to the active map and do nothing when onDestroy has
     * cleared it.
     */
    public void setItemState(String fromUrl, CacheItem.Status state) {
        if (cacheMap != null)
            cacheMap.setState(fromUrl, state);
    }

    public void setItemPriority(String fromUrl, int priority) {
        if (cacheMap != null)
            cacheMap.setPriority(fromUrl, priority);
    }

    public void setItemPriorityAndState(String fromUrl, int priority, CacheItem.Status state) {
        if (cacheMap != null)
            cacheMap.setPriorityAndState(fromUrl, priority, state);
    }

    /**
     * Pinning is stored through the same setDownloaded flag that a finished download sets.
     */
    public void setItemPinned(String fromUrl, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUrl, pinned);
    }

    public CacheItem getItem(String fromUrl) {
        // With no map an empty CacheItem is returned instead of null.
        return (cacheMap != null) ? cacheMap.getItem(fromUrl) : CacheItem.empty();
    }

    public boolean isItemReady(String fromUrl) {
        // Ready here only means the map holds an entry for the URL; the item's state is not
        // checked.
        return (cacheMap != null) ? cacheMap.hasItem(fromUrl) : false;
    }

    public boolean isCached(String fromUrl) {
        return (cacheMap != null) ? cacheMap.isCached(fromUrl) : false;
    }

    public String getItemPath(String fromUrl) {
        // Getters return an empty string rather than null when there is no map.
        return (cacheMap != null) ? cacheMap.getPath(fromUrl) : "";
    }

    public String getItemFileName(String fromUrl) {
        return (cacheMap != null) ? cacheMap.getFileName(fromUrl) : "";
    }

    /**
     * The broadcast helpers below all add CATEGORY_DEFAULT and send through LocalBroadcastManager,
     * so only receivers inside this process see them.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra for failures not tied to one item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR naming the item in FILE and the text in ERROR_MESSAGE.
     */
    void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI", fromPath);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI", fromPath);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI", fromPath);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fensavan.alquranmp3wallpaperofflinefree.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.FROM_URI", fromPath);
        intent.putExtra("com.fensavan.alquranmp3wallpaperofflinefree.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current file only when something changed after the last confirmed save; with an
     * empty currentFile startSaver returns without saving.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Strictly greater: a change stamped at the same millisecond a confirmed save started counts
     * as saved. Example: change 1000, save started 1000 gives false.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    // Switch to a different audio cache
    void switchCache(String id, boolean mergePreviousItems) {
        // When no map is registered for id, a fresh empty map is installed and registered and a
        // load is requested, without merging the previous items. Otherwise the found map gets this
        // service's listeners and, if asked, receives the previous map through merge before it
        // becomes active.
        AudioCacheMap map = getCacheMap(id);
        if (map == null) {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusForwarder;
            putCacheMap(id, cacheMap);
            loadCache(id);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusForwarder;
            if (mergePreviousItems) {
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // currentFile changes last, after cacheMap points at the map for the new file.
        currentFile = id;
    }

    /**
     * Returns null for empty names and before any map has been registered.
     */
    static public AudioCacheMap getCacheMap(String id) {
        if (id != null && id.length() > 0 && caches != null)
            return caches.get(id);
        return null;
    }

    /**
     * The set is created lazily because receivers drop it to null once it empties.
     */
    private void addPendingDownload(String downloadUrl) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(downloadUrl);
    }

    /**
     * False for a null URL or when no downloads are tracked.
     */
    boolean isPendingDownload(String downloadUrl) {
        return (pendingDownloads != null && downloadUrl != null && pendingDownloads.contains(downloadUrl));
    }
}
