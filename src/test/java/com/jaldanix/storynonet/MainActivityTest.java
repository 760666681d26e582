/*
 * Checks the start screen's player grid on a portrait configuration. The grid must sit below the
 * action bar, hold ten items with the expected first label, use the column count
 * ColumnGridLayoutManager computes, and start a player activity on click. The second test drives
 * the layout manager alone through attach, global layout, a narrow width and landscape.
 */
package com.jaldanix.storynonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start screen's grid of players, on a 1080 px wide portrait screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
public class MainActivityTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void stop() {
        driver.close();
    }

    @Test
    public void showsTheTenPlayersInColumnsAndOpensOne() {
        MainActivity main = driver.open(MainActivity.class);
        // Runs pending main-thread work so the grid is filled and laid out before it is measured.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.findViewById(R.id.players);
        ColumnGridLayoutManager columns = (ColumnGridLayoutManager) grid.getLayoutManager();
        int[] gridAt = new int[2];
        grid.getLocationInWindow(gridAt);
        assertTrue("the grid starts below the action bar", gridAt[1] >= main.getActionBar().getHeight());
        assertEquals(10, grid.getChildCount());
        assertEquals(main.getString(R.string.label_1592489594_501b8804ff), ((TextView) grid.getChildAt(0)).getText());
        // The span count in use must equal what computeSpanCount(2) gives at this width.
        assertEquals(columns.computeSpanCount(2), columns.getSpanCount());
        // Items 0 and 1 share a row, and the item at index spanCount starts the next row down.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        assertTrue(grid.getChildAt(columns.getSpanCount()).getTop() > grid.getChildAt(0).getTop());

        // A click on the fourth item is expected to open Audioplayer_1592489595_b7bb2e1174.
        grid.getChildAt(3).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Audioplayer_1592489595_b7bb2e1174.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theColumnCountFollowsTheWidthOnlyInPortraitAndOnceLaidOut() {
        ColumnGridLayoutManager columns = new ColumnGridLayoutManager(driver.app, 2);
        RecyclerView grid = new RecyclerView(driver.app);
        grid.setLayoutManager(columns);
        // The grid has not been laid out yet, and computeSpanCount returns the given 2.
        assertEquals(2, columns.computeSpanCount(2));

        columns.onAttachedToWindow(grid);
        // Attaching alone leaves 2. The count changes only once a global layout is dispatched, and
        // reaches 4 at a width of 2000 px.
        assertEquals(2, columns.getSpanCount());
        grid.layout(0, 0, 2000, 100);
        grid.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, columns.getSpanCount());
        // At 600 px wide, computeSpanCount drops to a single column.
        grid.layout(0, 0, 600, 100);
        assertEquals(1, columns.computeSpanCount(2));

        // In landscape, even 5000 px gives back the default 2, so width counts only in portrait.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, driver.app.getResources().getConfiguration().orientation);
        grid.layout(0, 0, 5000, 100);
        assertEquals(2, columns.computeSpanCount(2));
    }
}
