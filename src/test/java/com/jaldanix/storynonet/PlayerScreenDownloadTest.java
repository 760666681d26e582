/*
 * Drives the context-menu download and delete on Audioplayer_1592489595_4dfe9b043b against a live
 * StoryServer and a bound AudioCacheService. A download should leave a file at the path that the
 * screen's cacheOwner gives for the first URL. Tapping that track should then hand AudioService
 * the local path rather than the URL. Downloading again and deleting each answer with their own
 * toast.
 */
package com.jaldanix.storynonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Download and Delete download on a player screen, through the bound audio cache. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenDownloadTest {
    private final AppDriver driver = new AppDriver();
    private StoryServer server;

    @Before
    public void start() throws Exception {
        server = new StoryServer(8765);
        driver.bind(AudioCacheService.class);
    }

    @After
    public void stop() {
        driver.close();
        server.stop();
    }

    /**
     * Passes only once the latest toast shows the message; an earlier toast with that text that a
     * newer one has replaced does not count.
     */
    private void awaitToast(int message) {
        String text = driver.app.getString(message);
        driver.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadsATrackPlaysItFromTheCacheAndDeletesIt() {
        Audioplayer_1592489595_4dfe9b043b activity = PlayerScreenTest.open(driver, Audioplayer_1592489595_4dfe9b043b.class);
        String url = driver.app.getResources().getStringArray(R.array.audio_files)[0];
        PlayerScreenTest.select(activity, 2, 0);
        awaitToast(R.string.download_finished);
        String path = activity.cacheOwner.getItemPath(url);
        assertTrue(new File(path).exists());
        // The cache map file is named after the screen class and is polled for rather than checked
        // once, since it may be written after the download toast.
        File map = driver.app.getFileStreamPath(Audioplayer_1592489595_4dfe9b043b.class.getSimpleName() + ".cache");
        driver.until(map::exists);

        shadowOf(activity.trackList).performItemClick(0);
        // Intents pile up in driver.started, so only the newest one is taken as the play request,
        // and only once it carries URLs.
        driver.until(() -> !driver.started.isEmpty() && driver.started.get(driver.started.size() - 1).hasExtra(AudioService.EXTRA_URLS));
        Intent play = driver.started.get(driver.started.size() - 1);
        assertEquals(path, play.getStringArrayExtra(AudioService.EXTRA_URLS)[0]);

        PlayerScreenTest.select(activity, 2, 0);
        awaitToast(R.string.download_already_cached);
        PlayerScreenTest.select(activity, 3, 0);
        awaitToast(R.string.download_deleted);
        assertFalse(new File(path).exists());
    }
}
