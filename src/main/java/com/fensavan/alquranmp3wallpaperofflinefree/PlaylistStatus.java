/*
 * Names each state a playlist can be in while it is loaded, expanded or saved, including the error
 * and cancelled outcome of each step.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

/**
 * What the playlist manager last did with a playlist.
 */
enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
  EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
