/*
 * Prints rather than checks. It binds AudioCacheService, launches MainActivity on a 1080 by 1920
 * dp portrait mdpi screen, and lists its title, the number of laid-out grid cells, the column
 * count and each cell's text. It then taps the first cell, opens the activity that the tap
 * requested and prints that screen's tracks.
 */
package com.jaldanix.storynonet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in Robolectric, its host here: launches MainActivity and prints what it shows,
 * then opens the first player screen and prints its tracks. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
public class StartApp {
    private final AppDriver driver = new AppDriver();

    @After
    public void stop() {
        driver.close();
    }

    @Test
    public void start() throws ClassNotFoundException {
        driver.bind(AudioCacheService.class);
        MainActivity main = driver.open(MainActivity.class);
        // Idling lets the RecyclerView lay out first, because getChildCount counts only attached
        // child views, not the adapter's items.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.findViewById(R.id.players);
        StringBuilder screen = new StringBuilder(main.getTitle() + ": " + grid.getChildCount() + " players in "
                + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns\n");
        for (int i = 0; i < grid.getChildCount(); i++) {
            screen.append("  ").append(((TextView) grid.getChildAt(i)).getText()).append('\n');
        }

        grid.getChildAt(0).performClick();
        // Robolectric records the started intent but does not launch it. The class the intent
        // names is therefore loaded by reflection and opened through the driver, and asSubclass
        // throws if it is not a player screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Audioplayer_1592489595_4dfe9b043b opened = PlayerScreenTest.open(driver,
                Class.forName(intent.getComponent().getClassName()).asSubclass(Audioplayer_1592489595_4dfe9b043b.class));
        screen.append(opened.getTitle()).append(": tracks\n");
        for (String title : PlayerScreenTest.listed(opened)) screen.append("  ").append(title).append('\n');
        System.out.print(screen);
    }
}
