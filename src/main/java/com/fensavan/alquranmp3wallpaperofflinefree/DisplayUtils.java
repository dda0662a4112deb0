package com.fensavan.alquranmp3wallpaperofflinefree;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts.
 */
class DisplayUtils {

  // A tablet's smallest screen width is at least 600dp
  static boolean isTablet(Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  // The screen's width in portrait, in pixels: its shorter side
  static int getScreenWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
