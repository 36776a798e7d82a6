/*
 * Checks the span count ColumnGridLayoutManager settles on once a RecyclerView of a given pixel
 * width is laid out in a real activity window, under the screen qualifiers set for each test, with
 * the manager attached before or after that layout.
 */
package com.brimevio.turkiat1.sgt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A RecyclerView of the given width in a real window, with a grid of three spans set before or after its first layout. */
    private static int spanCount(boolean afterLayout, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (!afterLayout) {
            recyclerView.setLayoutManager(manager);
        }
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Before any layout pass the manager still has the three spans it was built with.
        assertEquals(3, manager.getSpanCount());
        // Idling the main looper runs the pending layout pass, after which the span count may
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        if (afterLayout) {
            recyclerView.setLayoutManager(manager);
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenTakesTheCountWhoseColumnsAreNearestToTheScreenColumns() {
        // On a large mdpi screen, 2400 px gives 6 spans whichever attach order is used, and 600 px
        // gives 2.
        assertEquals(6, spanCount(true, 2400));
        assertEquals(6, spanCount(false, 2400));
        assertEquals(2, spanCount(true, 600));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheSpanCount() {
        // A normal-size screen keeps the three spans it was built with, even at 2400 px.
        assertEquals(3, spanCount(true, 2400));
    }
}
