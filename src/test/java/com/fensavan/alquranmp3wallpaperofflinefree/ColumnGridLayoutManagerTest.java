/*
 * Checks how many columns ColumnGridLayoutManager ends up with for a given column count under two
 * screen configurations. The helper builds a real activity, lays the RecyclerView out, detaches it
 * and attaches it again, and then reads getSpanCount. A wide tablet screen changes the count,
 * while a phone screen keeps the count it was given.
 */
package com.fensavan.alquranmp3wallpaperofflinefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // Columns of a grid of the given count in a RecyclerView that fills an activity, once laid out,
    // then detached and attached again, as when its screen comes back from the back stack
    private static int columns(int given) {
        // setup takes the activity through create, start and resume, so the view attached below
        // gets a real window size to measure against.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, given);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        // Runs the layout pass that is posted to the main looper; without this the span count
        // would be read before any layout had happened.
        shadowOf(Looper.getMainLooper()).idle();
        // Swapping in another view detaches the RecyclerView, and setting it back attaches it
        // again. The second idle then lays it out after the return.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
    public void onATabletTheColumnsFollowTheViewWidth() {
        // At 1600dp wide and mdpi, a given count of 3 becomes 4 once laid out.
        assertEquals(4, columns(3));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void onAPhoneTheColumnsStayAsGiven() {
        // At 640dp wide, the given count of 3 is left unchanged.
        assertEquals(3, columns(3));
    }
}
