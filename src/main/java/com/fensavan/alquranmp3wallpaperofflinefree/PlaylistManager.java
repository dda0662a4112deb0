/*
 * Runs load, expand, save and cancel requests for playlists on the worker thread of an
 * IntentService, which handles them one at a time. Each step writes a status both to a field and
 * to private shared preferences, so other components can query it through the static checks
 * without holding the service. A loaded or expanded playlist is kept in a static field that is
 * shared within the process, and each outcome is announced as a local broadcast. Cancel requests
 * arrive on the main thread and set volatile flags that the worker checks after each load or
 * expansion. Expand and save act on the static playlist, so a load or an earlier expand must have
 * set it first.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves playlists on a background thread so that file I/O does not
 * block the main thread.
 * <p>
 * This also manages expanding playlists with tracks from resource arrays.
 */
public class PlaylistManager extends IntentService {

  /**
   * Default maximum age of a loaded playlist; older playlists are treated as stale.
   */
  static final long MAX_AGE_MILLISECS = 24 * DateUtils.HOUR_IN_MILLIS;

  /**
   * Prefix of the action names and of the broadcast actions; the extras use their own literal
   * prefix, not this one.
   */
  static final String PREFIX = "com.fensavan.alquranmp3wallpaperofflinefree.Audioplayer_1577416827_65bf4fdc81.PlaylistManager.";

  static final String ACTION_LOAD = PREFIX + "action.LOAD";
  static final String ACTION_SAVE = PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

  static final String EXTRA_FILENAME = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fensavan.alquranmp3wallpaperofflinefree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Playlist currently being loaded, saved or expanded.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Handler for the current load or save; volatile because the main thread (onStartCommand,
   * onDestroy) sets its state while the worker uses it.
   */
  private volatile Playlist.FileHandler playlistLoader;

  /**
   * Expander for the current expand request; volatile for the same reason as the loader.
   */
  private volatile Playlist.Expander playlistExpander;

  /**
   * Last status set on this instance; broadcastError and the not-loaded broadcast send its name,
   * so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Only set to true in onStartCommand; it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled = false;

  /** Name of the shared preferences that hold the current status. */
  private static final String FILENAME_PREFS = "com.fensavan.alquranmp3wallpaperofflinefree.Audioplayer_1577416827_65bf4fdc81.PlaylistManager";

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
   * when maxage is above 0; the one-day default applies only when the extra is missing.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the status from shared preferences, so it works from any context; UNKNOWN when no status
   * was ever written.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /** Saves the playlist to the given file and broadcasts the result. */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename counts as failure and is reported as
    // ERROR_SAVING with the filename.
    boolean success = false;
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.FileHandler(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          success = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (success) {
          setStatus(PlaylistStatus.SAVED);
          // Notify caller of success
          broadcastPlaylistSaved(filename);
        }
      }
    }
    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // Notify caller of failure.
      broadcastError(filename, null);
    }
  }

  /**
   * The status sent is the field's value at call time, which is why each caller sets the error
   * status first.
   */
  private void broadcastError(String filename, String playlistID) {

    Intent intent = new Intent();
    intent.setAction(PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, which is acceptable here since callers run on the worker thread.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void putStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences prefs = this.getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Loads a playlist from the given file. Returns null if it is missing, stale,
   * cancelled or could not be read.
   */
  private Playlist loadPlaylist(String filename, long maxage) {

    // Returns null without setting a new status when the loader is cancelled or FAILED, leaving
    // the caller's LOADING status in place.
    Playlist playlist = null;
    playlistLoader = new Playlist.FileHandler();
    if (playlistLoader != null) {
      try {
        // The time is taken before the load, so the age is measured from the start of the request.
        long timestamp = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if ((!playlistLoader.isCancelled()) &&
            (playlistLoader.state != Playlist.FileHandler.State.FAILED)) {
          // Example: with maxage of one day and a file modified 30 hours earlier, the age is 30
          // hours, which is above the limit, so STALE. A negative age (modified in the future) is
          // also stale.
          long playlistage = timestamp - playlistLoader.lastModified;
          if ((maxage > 0) && ((playlistage < 0) || (playlistage > maxage))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the playlist becomes the static current one and
            // before the broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone so it can finish writing; a pending or running load and a
    // pending or running expansion are cancelled.
    if ((status != PlaylistStatus.SAVING)
        && (playlistLoader != null)
        && ((playlistLoader.state == Playlist.FileHandler.State.PENDING)
        || (playlistLoader.state == Playlist.FileHandler.State.RUNNING))) {
      playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
    }
    if ((playlistExpander != null)
        && ((playlistExpander.state == Playlist.Expander.State.PENDING)
        || (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Requests are handled in arrival order, so a save or expand queued after a load sees the
    // playlist that load set.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(
            EXTRA_FILENAME);
        final long maxage = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        Playlist playlist = null;
        if ((filename != null) && (!"".equals(filename))) {
          playlist = loadPlaylist(filename, maxage);
          // Any of the three cancel sources turns the result into CANCELLED_LOADING, even if a
          // playlist was read.
          if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled()))
              && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
            if (playlist != null) {
              /*
               * Notify caller of success. Set field playlist statically to make
               * it available to multiple callers within the same process.
               */
              setCurrentPlaylist(playlist);
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                    EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // The status sent may be NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the loader
              // was cancelled or failed.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(
                  EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(
                  EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          final String playlistID = playlist.playlistId;
          // Missing ids default to 0, and getStringArray throws Resources.NotFoundException for an
          // id that does not exist, so callers must supply all four array ids.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes the empty check, so with the flag set the save is
          // attempted and ends as ERROR_SAVING.
          boolean save = ((!"".equals(filename)) &&
                          intent.getBooleanExtra(
                              EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist expanded = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.playlistId);
          } else {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                playlistExpander = new Playlist.Expander(playlist.playlistId, playlist.title);
                if (playlistExpander != null) {
                  String[] paths = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  // Carry over state from the current playlist. We check for cancelled state afterwards.
                  playlistExpander.currentIndex = playlist.currentIndex;
                  playlistExpander.position = playlist.position;
                  playlistExpander.playOrder = playlist.playOrder;
                  playlistExpander.repeatMode = playlist.repeatMode;
                  // Tracks are built from four parallel resource arrays: paths, titles,
                  // descriptions and track types.
                  expanded = playlistExpander.addTracks(paths, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // A cancellation seen after building takes precedence, so a built playlist is discarded
          // rather than published.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else {
            if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Order: AudioService first, then the static playlist and broadcast, then the
              // optional save, which writes the expanded tracks and moves the status to SAVING and
              // SAVED or ERROR_SAVING.
              AudioService.onPlaylistExpanded(expanded);
              /*
               * Notify caller of success. Set field playlist statically to
               * make it available to multiple callers within the same process.
               */
              if (expanded != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expanded);
                broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID, expanded.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              if (save) {
                savePlaylist(expanded, filename);
              }
            } else if (!cancelled) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        } else {
          // No current playlist means no load or expand has set one yet.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current, which may be null, giving ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // already handled in onStartCommand()
      }
    }
  }

  /** Called whenever new intents come in */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request. stopSelf leads to onDestroy, which cancels
    // again; the cancel intent is still queued and ignored by onHandleIntent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Not synchronized; both load and expand replace it, and readers on other threads see whichever
   * write came last.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Receivers use this to build broadcast action names, such as the prefix followed by
   * "broadcast.PLAYLIST_LOADED".
   */
  public static String getPrefix() {
    return PREFIX;
  }
}
