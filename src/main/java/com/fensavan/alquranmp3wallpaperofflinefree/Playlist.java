package com.fensavan.alquranmp3wallpaperofflinefree;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks with its playing state. FileHandler loads and saves it as a JSON file
 * of the app, Expander builds one from track arrays.
 */
class Playlist {
  String playlistId;
  String title;
  int currentIndex;
  long position;
  int playOrder;
  int repeatMode;
  final List<Track> tracks = new ArrayList<Track>();

  static class Track {
    final String path;
    final String title;
    final String description;
    final String trackType;

    Track(String path, String title, String description, String trackType) {
      this.path = path;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    }
  }

  private Playlist(String playlistId, String title) {
    this.playlistId = playlistId;
    this.title = title;
  }

  // The playlist that a FileHandler read
  Playlist(FileHandler loaded, Context context) {
    this(loaded.playlist.playlistId, loaded.playlist.title);
    currentIndex = loaded.playlist.currentIndex;
    position = loaded.playlist.position;
    playOrder = loaded.playlist.playOrder;
    repeatMode = loaded.playlist.repeatMode;
    tracks.addAll(loaded.playlist.tracks);
  }

  static class FileHandler {
    enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

    volatile State state = State.PENDING;
    // Modification time of the file loaded
    long lastModified;
    private Playlist playlist;

    FileHandler() {
    }

    FileHandler(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    void save(Context context, String filename) throws IOException {
      state = State.RUNNING;
      JSONArray tracks = new JSONArray();
      String text;
      try {
        for (Track track : playlist.tracks)
          tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
              .put("description", track.description).put("trackType", track.trackType));
        text = new JSONObject().put("playlistId", playlist.playlistId).put("title", playlist.title)
            .put("currentIndex", playlist.currentIndex).put("position", playlist.position)
            .put("playOrder", playlist.playOrder).put("repeatMode", playlist.repeatMode)
            .put("tracks", tracks).toString();
      } catch (JSONException e) {
        state = State.FAILED;
        throw new IOException(e);
      }
      OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        out.write(text.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      state = State.FINISHED;
    }

    // Stops early, leaving nothing read, when state turns CANCELLED
    void load(Context context, String filename) throws IOException {
      if (!isCancelled())
        state = State.RUNNING;
      File file = context.getFileStreamPath(filename);
      lastModified = file.lastModified();
      StringBuilder text = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
      try {
        for (String line; !isCancelled() && (line = reader.readLine()) != null; )
          text.append(line);
        if (isCancelled())
          return;
        JSONObject json = new JSONObject(text.toString());
        Playlist read = new Playlist(json.getString("playlistId"), json.getString("title"));
        read.currentIndex = json.getInt("currentIndex");
        read.position = json.getLong("position");
        read.playOrder = json.getInt("playOrder");
        read.repeatMode = json.getInt("repeatMode");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          read.tracks.add(new Track(track.getString("path"), track.getString("title"),
              track.getString("description"), track.getString("trackType")));
        }
        if (!isCancelled()) {
          playlist = read;
          state = State.FINISHED;
        }
      } catch (JSONException e) {
        state = State.FAILED;
        throw new IOException(e);
      } finally {
        reader.close();
      }
    }
  }

  static class Expander {
    enum State { PENDING, RUNNING, FINISHED, CANCELLED }

    volatile State state = State.PENDING;
    int currentIndex;
    long position;
    int playOrder;
    int repeatMode;
    private final Playlist playlist;

    Expander(String playlistId, String title) {
      playlist = new Playlist(playlistId, title);
    }

    // Adds a track for each path, with the title, description and type at its index
    Expander addTracks(String[] paths, String[] titles, String[] descriptions, String[] trackTypes) {
      if (!isCancelled())
        state = State.RUNNING;
      for (int i = 0; i < paths.length && !isCancelled(); i++)
        playlist.tracks.add(new Track(paths[i], titles[i], descriptions[i], trackTypes[i]));
      return this;
    }

    Playlist build() {
      playlist.currentIndex = currentIndex;
      playlist.position = position;
      playlist.playOrder = playOrder;
      playlist.repeatMode = repeatMode;
      if (!isCancelled())
        state = State.FINISHED;
      return playlist;
    }

    void cancel() {
      state = State.CANCELLED;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }
  }
}
