/*
 * Acts as the system for the tests and for the run entry point. It creates each service on its
 * first intent and reuses it for later ones, and runUntilDone idles the main looper and starts any
 * services the running ones asked for until nothing is pending. One receiver registered in the
 * constructor records every known local broadcast in broadcasts and prints it, so a DeviceHost
 * must be built before any work that broadcasts. The state kept across calls is the map of running
 * controllers, every looper seen so far and a rising start id.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: Robolectric stands in for Android, and this class does the system's part. It starts
 * the service that an intent names, then each service that running services start, runs the main
 * looper until all their work is done, and prints every local broadcast with its extras.
 * <pre>
 * mvn -q test -Dtest=DeviceHost -Dam="INTENT [; INTENT | &amp; INTENT]..." [-Dfiles=FOLDER]
 * </pre>
 * INTENT is written as {@code am startservice} takes it: -n component, -a action, --es/--ez/--ei/--el
 * key value. After ";" the next intent waits for the work to end, after "&amp;" it does not.
 * FOLDER's files are first copied into the app's files folder. Tests drive their jobs through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    private static final String PACKAGE = "com.fensavan.alquranmp3wallpaperofflinefree.";
    /**
     * Pairs of a broadcast prefix and its space-separated action names. The constructor joins each
     * name to the prefix before it, for example the prefix with .AudioCache.broadcast. plus SAVED.
     */
    private static final String[] BROADCASTS = {
            PACKAGE + "AudioCache.broadcast.",
            "SAVED LOADED CANCELLED ERROR DOWNLOADING DOWNLOADED DELETED ALREADY_IN_CACHE STATUS_CHANGE",
            PACKAGE + "FileDownloader.broadcast.", "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
            PACKAGE + "AudioCacheSaver.broadcast.", "SAVED CANCELLED ERROR",
            PACKAGE + "AudioCacheLoader.broadcast.", "LOADED FILE_NOT_FOUND CANCELLED ERROR",
            PACKAGE + "AudioCacheUpdater.broadcast.", "SAVED CANCELLED ERROR",
            PlaylistManager.getPrefix() + "broadcast.",
            "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    // Every local broadcast so far, in order
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One controller per service class, so a second intent for a running service reaches the same
     * instance, as on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Grows and never shrinks, so a looper whose thread has not yet ended is still checked after
     * the service that made it is destroyed.
     */
    private final Set<Looper> loopers = new HashSet<Looper>();
    private int startId;

    public DeviceHost() throws Exception {
        // A new process: no local broadcast receivers of an earlier one
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the receiver passed to set is null. The next getInstance then
        // builds a fresh manager for this application.
        instance.set(null, null);
        // AsyncTask work runs when it is executed; its result still comes on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Steps two entries at a time because even entries are prefixes and the odd entry after
        // each one holds its names.
        for (int i = 0; i < BROADCASTS.length; i += 2)
            for (String name : BROADCASTS[i + 1].split(" "))
                filter.addAction(BROADCASTS[i] + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the package prefix from the action, and keeps only the last dot-separated
                // part of each extra key, so an extra key ending in extra.FILENAME prints as
                // FILENAME=value.
                StringBuilder line = new StringBuilder(intent.getAction().substring(PACKAGE.length()));
                if (intent.getExtras() != null)
                    for (String key : intent.getExtras().keySet())
                        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                                .append(intent.getExtras().get(key));
                System.out.println(line);
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("files");
        if (folder != null)
            for (File file : new File(folder).listFiles())
                Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
        List<String> words = new ArrayList<String>(Arrays.asList(System.getProperty("am", "").trim().split("\\s+")));
        // The added ";" makes the last intent start and be waited for, even when the property does
        // not end with a separator.
        words.add(";");
        List<String> intent = new ArrayList<String>();
        for (String word : words) {
            // Words other than a separator build up the current intent. Each separator turns the
            // words gathered so far into an intent, starts it and clears the list.
            if (!word.equals(";") && !word.equals("&")) {
                intent.add(word);
                continue;
            }
            start(parseIntent(intent));
            intent.clear();
            // Only ";" waits for the work to finish. With "&" the next intent starts while that
            // work may still be pending.
            if (word.equals(";"))
                runUntilDone();
        }
    }

    // An intent written as am startservice takes it
    static Intent parseIntent(List<String> words) {
        Intent intent = new Intent();
        for (int i = 0; i < words.size(); i++) {
            String option = words.get(i);
            if (option.equals("-n")) {
                // Takes the next word as its value. ComponentName.unflattenFromString accepts both
                // package/class and the package/.Class short form.
                intent.setComponent(ComponentName.unflattenFromString(words.get(++i)));
                continue;
            } else if (option.equals("-a")) {
                intent.setAction(words.get(++i));
                continue;
            }
            // Every other option takes two more words, a key and a value, so the index moves past
            // both.
            String key = words.get(++i);
            String value = words.get(++i);
            if (option.equals("--es"))
                intent.putExtra(key, value);
            else if (option.equals("--ez"))
                intent.putExtra(key, Boolean.parseBoolean(value));
            else if (option.equals("--ei"))
                intent.putExtra(key, Integer.parseInt(value));
            else if (option.equals("--el"))
                intent.putExtra(key, Long.parseLong(value));
            else
                throw new IllegalArgumentException("Unknown option " + option);
        }
        return intent;
    }

    // Creates the service that the intent names, unless it runs, and hands it the intent
    @SuppressWarnings("unchecked")
    void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            // The intent is passed in at build time as well, so onCreate sees the same intent that
            // the first startCommand receives.
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        // Flags are 0 and each start gets the next id from 1 up, as successive onStartCommand
        // calls on a device would.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    // Destroys a running service, as Android does on stopService
    void stop(Class<? extends Service> cls) {
        // Records the loopers before destroy, so threads that the service winds down while being
        // destroyed are still waited for.
        loopers.addAll(ShadowLooper.getAllLoopers());
        running.remove(cls).destroy();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Returns the live instance of a service that start has created. The cast is unchecked, so
        // the caller's class must match the key.
        return (T) running.get(cls).get();
    }

    // Runs the main looper and starts the services asked for until no thread has work left
    void runUntilDone() throws Exception {
        // Ends only after two passes in a row that found no service to start and no busy looper.
        // One quiet pass can be followed by a background thread posting new work to the main
        // looper.
        for (int quiet = 0; quiet < 2; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // A started service can queue more work or more services, so the quiet count
                // starts over.
                start(next);
                quiet = 0;
            } else if (loopersIdle()) {
                quiet++;
            } else {
                quiet = 0;
                // A background looper still has work, so this waits briefly and checks again
                // instead of ending.
                Thread.sleep(5);
            }
        }
    }

    // A looper that was quit still counts until its thread ends
    private boolean loopersIdle() {
        // Adds the loopers of threads that began since the last check before it looks at any of
        // them.
        loopers.addAll(ShadowLooper.getAllLoopers());
        for (Looper looper : loopers)
            if (looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                return false;
        return true;
    }
}
