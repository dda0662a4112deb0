package com.fensavan.alquranmp3wallpaperofflinefree;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * We slightly extend GridLayoutManager (which only allows to specify a fixed
 * number of columns) to compute the number of columns on tablets depending on
 * the RecyclerView's width and the screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  /** The RecyclerView this layout manager is attached to, if any */
  protected WeakReference<RecyclerView> recyclerViewRef
      = new WeakReference<RecyclerView>(null);

  /** The span count last set on this layout manager */
  protected int spanCount;

  /** The span count given to the constructor, from which the columns are computed */
  protected final int initialSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    initialSpanCount = spanCount;
  }

  /**
   * @param initialSpanCount returned unchanged when no measured RecyclerView is attached
   *                         or the device is not a tablet
   * @return the number of columns to use based on the RecyclerView's width and the
   * screen width.
   */
  protected final int computeSpanCount(int initialSpanCount) {
    // Returned unchanged when no view is attached, the view is unmeasured, or the device is not a
    // tablet.
    int columns = initialSpanCount;
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      // initialSpanCount is still correct
    } else if (recyclerView.getWidth() == 0) {
      // Wait for RecyclerView to be measured before updating columns
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
    } else {
      Context context = recyclerView.getContext();
      boolean isTablet = DisplayUtils.isTablet(context);
      if (isTablet) {
        int width = recyclerView.getWidth();
        final int screenWidth = DisplayUtils.getScreenWidth(context);
        final int maxColumnDiffs = 9;
        int bestCols = columns; // best number of columns
        int bestColDiff = Integer.MAX_VALUE; // best diff with ideal col width
        int lastColDiff = Integer.MAX_VALUE;
        int cols; // number of columns to try
        // Tries columns to columns+8, never fewer than the initial count, and keeps the count
        // whose width is closest to screenWidth/initialColumns. Example: screen 1200, 3 initial
        // columns gives an ideal width of 400. With a view width of 1600: 3 columns → 533 (diff
        // 133), 4 → 400 (diff 0), 5 → 320 (diff 80, getting worse), so the loop stops with 4.
        for (int colDiff = 0; colDiff < maxColumnDiffs; colDiff++) {
          cols = columns + colDiff;
          final int idealColWidth = screenWidth / columns;
          int colWidth = width / cols; // current column width to test
          int widthDiff = Math.abs(colWidth - idealColWidth);
          if (widthDiff >= bestColDiff) {
            // return adjusted number of columns if diff won't get better
            if (widthDiff > lastColDiff) {
              columns = bestCols;
              break;
            }
          } else {
            bestCols = cols;
            bestColDiff = widthDiff;
          }
          lastColDiff = widthDiff;
        }
        columns = bestCols;
      } else { // phone
        recyclerView.getWidth();
      }
    }
    return columns;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    // Recomputed from the count given, so every attach adjusts the columns to the view's
    // current width without building on an earlier adjustment.
    setSpanCount(computeSpanCount(initialSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    // Clears the reference so computeSpanCount stops using a detached view.
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Keeps the field in step with the superclass.
    this.spanCount = spanCount;
  }

  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // removeOnGlobalLayoutListener exists only from API 16; older versions need the deprecated
      // name. Removing the listener first makes it run only once per layout request.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // call setSpanCount to ensure spanCount is set to correct values
      // to use in ColumnGridLayoutManager
      ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
          computeSpanCount(initialSpanCount));
    }
  }
}
