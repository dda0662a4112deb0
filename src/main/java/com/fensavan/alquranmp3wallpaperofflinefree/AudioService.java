package com.fensavan.alquranmp3wallpaperofflinefree;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist that the playlist manager hands in as the one to play.
 */
class AudioService {
  static Playlist playlist;

  static void onPlaylistLoaded(Playlist playlist) {
    AudioService.playlist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist) {
    AudioService.playlist = playlist;
  }
}
