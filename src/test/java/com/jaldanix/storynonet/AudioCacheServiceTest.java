/*
 * Exercises AudioCacheService and AudioCacheMap against a StoryServer whose base address prefixes
 * every track. AppDriver collects the service's local broadcasts and runs its started intents.
 * Cache file names carry the test method's name, so files from one test cannot feed another. Each
 * wait goes through driver.await or driver.until, which fail after ten seconds. The checks cover
 * status order, cache hits, deletion, HTTP and content-type errors, cancelling, saving and
 * reloading the map, merging, recording into another file, and eviction.
 */
package com.jaldanix.storynonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Downloads into the audio cache from an HTTP server of the test's own on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every awaited action is this prefix plus a suffix such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.jaldanix.storynonet.AudioCache.broadcast.";
    private static final String EXTRA = "com.jaldanix.storynonet.extra.";

    @Rule
    public final TestName testName = new TestName();
    private final AppDriver driver = new AppDriver();
    private StoryServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        server = new StoryServer(0);
        base = server.base();
        driver.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED",
                BROADCAST + "LOADED");
        // AppDriver keeps one controller per class, so these direct calls and any later started
        // intents reach this same service instance.
        service = driver.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        // Closing the driver first unregisters the receiver and destroys the service, then the
        // server stops.
        driver.close();
        server.stop();
    }

    private String cacheFile(String name) {
        // For example, cacheFile("a") in theMapIsSavedAndReadBack gives
        // theMapIsSavedAndReadBack-a.cache.
        return testName.getMethodName() + "-" + name + ".cache";
    }

    private Intent downloaded(String url) {
        // AppDriver's await keeps the last match found on each pass, so this returns the latest
        // DOWNLOADED broadcast for url seen when the wait ends.
        return driver.await(BROADCAST + "DOWNLOADED", EXTRA + "FROM_URI", url);
    }

    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : driver.broadcasts) {
            // STATUS_CHANGE carries the address under FILE rather than FROM_URI. The statuses are
            // kept in the order they were received.
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsATrackAnswersWhenItIsCachedAndDeletesIt() throws Exception {
        service.setActiveFile(cacheFile("a"));
        String url = base + "fox.mp3";
        assertTrue(service.download(url, false, false, null));
        String path = downloaded(url).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getItemPath(url), path);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(StoryServer.STORY, Files.readAllBytes(new File(path).toPath()));
        // Exactly this sequence is expected, with nothing before QUEUED and nothing after
        // DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // DOWNLOADING already announces the final path, the same one DOWNLOADED reports.
        assertEquals(path, driver.await(BROADCAST + "DOWNLOADING", EXTRA + "FROM_URI", url).getStringExtra(EXTRA + "TO_PATH"));
        // Compares list positions to check that DOWNLOADING arrived before DOWNLOADED.
        assertTrue(driver.broadcasts.indexOf(driver.await(BROADCAST + "DOWNLOADING", EXTRA + "FROM_URI", url))
                < driver.broadcasts.indexOf(downloaded(url)));

        // A second request for a cached address is expected to answer ALREADY_IN_CACHE and to
        // leave the service out of the foreground.
        service.download(url, false, false, null);
        driver.await(BROADCAST + "ALREADY_IN_CACHE", EXTRA + "FROM_URI", url);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deletion must report the same path, remove the file and make isItemCached false.
        assertTrue(service.deleteCacheFile(url));
        assertEquals(path, driver.await(BROADCAST + "DELETED", EXTRA + "FROM_URI", url).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void refusedAddressesAndPagesEndInError() {
        String missing = base + "missing.mp3";
        String page = base + "page.mp3";
        service.download(missing, false, false, null);
        // Waits on the item status first, then for the ERROR broadcast whose FILE extra carries
        // the message, here HTTP 404 Not Found.
        driver.until(() -> service.getItem(missing).status == CacheItem.ItemStatus.ERROR);
        driver.await(BROADCAST + "ERROR", EXTRA + "FILE", "HTTP 404 Not Found");

        service.download(page, false, false, null);
        driver.until(() -> service.getItem(page).status == CacheItem.ItemStatus.ERROR);
        driver.await(BROADCAST + "ERROR", EXTRA + "FILE", "Unacceptable content type text/html");
        // A refused content type must leave no file at the item's path.
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        String url = base + "slow.mp3";
        service.download(url, false, false, null);
        // The cancel goes out only after DOWNLOADING has named the path. Afterwards, neither the
        // path nor the path plus .part may exist.
        String path = driver.await(BROADCAST + "DOWNLOADING", EXTRA + "FROM_URI", url).getStringExtra(EXTRA + "TO_PATH");
        service.cancelDownload(url);
        driver.until(() -> service.getItem(url).status == CacheItem.ItemStatus.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void theMapIsSavedAndReadBack() throws Exception {
        String a = cacheFile("a");
        String url = base + "fox.mp3";
        service.setActiveFile(a);
        service.download(url, false, false, null);
        String path = downloaded(url).getStringExtra(EXTRA + "TO_PATH");
        driver.await(BROADCAST + "SAVED", EXTRA + "FILENAME", a);
        // The saved file is removed and a SAVE_CACHE intent is sent, so the file reappearing shows
        // that this action writes it.
        driver.app.getFileStreamPath(a).delete();
        driver.app.startService(new Intent("com.jaldanix.storynonet.AudioCache.action.SAVE_CACHE")
                .setClass(driver.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", a));
        driver.until(() -> driver.app.getFileStreamPath(a).exists());
        // Cleared so that the following awaits match only broadcasts sent from here on.
        driver.broadcasts.clear();

        // Switching to b is expected to hide the item and to save a again.
        service.setActiveFile(cacheFile("b"));
        assertFalse(service.hasItem(url));
        driver.await(BROADCAST + "SAVED", EXTRA + "FILENAME", a);
        // After registerCacheMap(a, null), setActiveFile(a) is expected to send LOADED for a and
        // to find the item at its old path.
        AudioCacheService.registerCacheMap(a, null);
        service.setActiveFile(a);
        driver.await(BROADCAST + "LOADED", EXTRA + "FILENAME", a);
        assertTrue(service.isItemCached(url));
        assertEquals(path, service.getItemPath(url));
    }

    @Test
    public void anotherCacheFileIsMergedAndDeleted() throws Exception {
        String other = cacheFile("other");
        // A map built with 10 and no listener holds one flagged entry, and is saved under the
        // other name before merging.
        AudioCacheMap otherMap = new AudioCacheMap(10, null);
        otherMap.setItemFileName("http://localhost/hare.mp3", "hare.mp3");
        otherMap.setItemFlag("http://localhost/hare.mp3", true);
        otherMap.save(driver.app, other);
        service.setActiveFile(cacheFile("a"));
        // The merge is expected to send LOADED for the other file, make its entry cached in the
        // active map, and delete that file, which until polls for.
        service.mergeAndDeleteCache(other);
        driver.await(BROADCAST + "LOADED", EXTRA + "FILENAME", other);
        assertTrue(service.isItemCached("http://localhost/hare.mp3"));
        driver.until(() -> !driver.app.getFileStreamPath(other).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String a = cacheFile("a");
        String url = base + "fox.mp3";
        service.setActiveFile(a);
        service.download(url, false, false, null);
        // The active file changes while the download runs, and the result is still expected to
        // land in a's saved map rather than in b.
        service.setActiveFile(cacheFile("b"));
        downloaded(url);
        assertFalse(service.hasItem(url));
        assertTrue(AudioCacheMap.load(driver.app, a).isItemCached(url));
    }

    @Test
    public void theOldestItemIsEvictedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Built with 2, with a listener that records each deleted key and appends " failed" when
        // success is false.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        File first = null;
        // Each key gets a generated file name, a real file at that path and then its flag. The
        // third flag is expected to evict key 1 alone and to delete its file.
        for (String key : new String[] {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3"}) {
            map.setItemFileName(key, map.createFileName(key));
            File file = new File(map.getItemPath(key));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), StoryServer.STORY);
            map.setItemFlag(key, true);
            if (first == null) first = file;
        }
        assertEquals(Arrays.asList("http://localhost/1.mp3"), deleted);
        assertFalse(first.exists());
        assertFalse(map.hasItem("http://localhost/1.mp3"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemFileName("http://localhost/2.mp3", "elsewhere.mp3");
        // Merging is expected to keep this map's generated file name for key 2 over the other
        // map's elsewhere.mp3.
        map.merge(other);
        assertEquals(map.createFileName("http://localhost/2.mp3"), map.getItemFileName("http://localhost/2.mp3"));
    }
}
