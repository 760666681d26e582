/*
 * Runs the same two tests against each of ten playlist manager services. A row carries the class
 * and its action prefix, read from whichever static getter that class offers. It also carries
 * static setter and getter references for the class's current playlist, so the tests can seed and
 * inspect state that the service keeps outside any instance. Each test clears that playlist and
 * listens for five broadcast actions. It then starts a fresh service instance for each command and
 * reads the broadcasts back one by one in the order they arrived.
 */
package com.jaldanix.storynonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The ten playlist managers, driven as the player screens drive them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every extra key, both those sent to the service and the STATUS and FILENAME
     * extras read from its broadcasts.
     */
    private static final String EXTRA = "com.jaldanix.storynonet.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                row(Audioplayer_1592489594_501b8804ff_PlaylistManager.class, Audioplayer_1592489594_501b8804ff_PlaylistManager.getActionPrefix(),
                        Audioplayer_1592489594_501b8804ff_PlaylistManager::setCurrentPlaylist, Audioplayer_1592489594_501b8804ff_PlaylistManager::getCurrentPlaylist),
                row(Audioplayer_1592489594_50393f4b39_PlaylistManager.class, Audioplayer_1592489594_50393f4b39_PlaylistManager.getActionPrefix(),
                        Audioplayer_1592489594_50393f4b39_PlaylistManager::setCurrentPlaylist, Audioplayer_1592489594_50393f4b39_PlaylistManager::getCurrentPlaylist),
                row(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.class, Audioplayer_1592489595_4dfe9b043b_PlaylistManager.prefix(),
                        Audioplayer_1592489595_4dfe9b043b_PlaylistManager::setCurrentPlaylist, Audioplayer_1592489595_4dfe9b043b_PlaylistManager::getCurrentPlaylist),
                row(Audioplayer_1592489595_b7bb2e1174_PlaylistManager.class, Audioplayer_1592489595_b7bb2e1174_PlaylistManager.getPrefix(),
                        Audioplayer_1592489595_b7bb2e1174_PlaylistManager::setCurrentPlaylist, Audioplayer_1592489595_b7bb2e1174_PlaylistManager::getCurrentPlaylist),
                row(Audioplayer_1592489596_6a13288d40_PlaylistManager.class, Audioplayer_1592489596_6a13288d40_PlaylistManager.getActionPrefix(),
                        Audioplayer_1592489596_6a13288d40_PlaylistManager::setCurrentPlaylist, Audioplayer_1592489596_6a13288d40_PlaylistManager::getCurrentPlaylist),
                row(Audioplayer_1592489597_4078e5f902_PlaylistManager.class, Audioplayer_1592489597_4078e5f902_PlaylistManager.getActionPrefix(),
                        Audioplayer_1592489597_4078e5f902_PlaylistManager::setLoadedPlaylist, Audioplayer_1592489597_4078e5f902_PlaylistManager::getLoadedPlaylist),
                row(Audioplayer_1592489597_8608bdec6c_PlaylistManager.class, Audioplayer_1592489597_8608bdec6c_PlaylistManager.getActionPrefix(),
                        Audioplayer_1592489597_8608bdec6c_PlaylistManager::setCurrentPlaylist, Audioplayer_1592489597_8608bdec6c_PlaylistManager::getCurrentPlaylist),
                row(Audioplayer_1592489598_1855efad17_PlaylistManager.class, Audioplayer_1592489598_1855efad17_PlaylistManager.getActionPrefix(),
                        Audioplayer_1592489598_1855efad17_PlaylistManager::setLoadedPlaylist, Audioplayer_1592489598_1855efad17_PlaylistManager::getLoadedPlaylist),
                row(Audioplayer_1592489598_4bfabae396_PlaylistManager.class, Audioplayer_1592489598_4bfabae396_PlaylistManager.getActionPrefix(),
                        Audioplayer_1592489598_4bfabae396_PlaylistManager::setCurrentPlaylist, Audioplayer_1592489598_4bfabae396_PlaylistManager::getCurrentPlaylist),
                row(Audioplayer_1592489598_4d7682e3f9_PlaylistManager.class, Audioplayer_1592489598_4d7682e3f9_PlaylistManager.getActionPrefix(),
                        Audioplayer_1592489598_4d7682e3f9_PlaylistManager::setCurrentPlaylist, Audioplayer_1592489598_4d7682e3f9_PlaylistManager::getCurrentPlaylist));
    }

    /**
     * The simple class name goes first so that it names each run and, through the constructor, the
     * playlist file.
     */
    private static Object[] row(Class<?> manager, String prefix, Consumer<Playlist> setter, Supplier<Playlist> getter) {
        return new Object[] {manager.getSimpleName(), manager, prefix, setter, getter};
    }

    private final Class<? extends android.app.Service> manager;
    private final String prefix;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final Supplier<Playlist> getCurrentPlaylist;
    private final AppDriver driver = new AppDriver();
    private final Application app = driver.app;
    private final String filename;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String name, Class<?> manager, String prefix, Consumer<Playlist> setter, Supplier<Playlist> getter) {
        this.manager = (Class<? extends android.app.Service>) manager;
        this.prefix = prefix;
        this.setCurrentPlaylist = setter;
        this.getCurrentPlaylist = getter;
        // For example Audioplayer_1592489594_501b8804ff_PlaylistManager.playlist, a different file
        // for each row.
        this.filename = name + ".playlist";
    }

    @Before
    public void listen() {
        // The playlist is held statically, so a value left by an earlier test or row is cleared
        // before anything runs.
        setCurrentPlaylist.accept(null);
        // Registered before any command so that no broadcast is missed; only these five actions
        // are counted.
        driver.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void stopListening() {
        driver.close();
    }

    /**
     * Each call builds a new service from an explicit intent whose action is prefix + "action." +
     * action, and runs onCreate and then onStartCommand with flags 0 and start id 1. maxAge is in
     * milliseconds. SAVE_AFTER_EXPANDING is always true here, which is why EXPAND is followed by a
     * PLAYLIST_SAVED broadcast.
     */
    private void start(String action, String filename, long maxAge) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /**
     * n is the running count of broadcasts received since listen, so the calls in a test use 1, 2,
     * 3 in turn; a null status skips the STATUS check.
     */
    private void assertBroadcast(int n, String broadcast, String status) {
        Intent intent = driver.await(n);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        if (status != null) assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    private static String[] titles(Playlist playlist) {
        return Arrays.stream(playlist.items).map(item -> item.title).toArray(String[]::new);
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() {
        // Nothing has been saved under this name yet, so LOAD reports PLAYLIST_NOT_LOADED with
        // status NOT_FOUND.
        start("LOAD", filename, 0);
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // A header with no items is seeded. EXPAND must fill the items from the resource arrays
        // and keep every header field, and because of SAVE_AFTER_EXPANDING it must also save the
        // result.
        Playlist header = new Playlist(filename, "Fables");
        header.description = "Old stories";
        header.author = "Aesop";
        header.genre = "Fable";
        header.coverImage = "fox.png";
        setCurrentPlaylist.accept(header);
        start("EXPAND", filename, 0);
        assertBroadcast(2, "PLAYLIST_EXPANDED", null);
        assertBroadcast(3, "PLAYLIST_SAVED", null);
        Playlist expanded = getCurrentPlaylist.get();
        String[] arrayTitles = app.getResources().getStringArray(R.array.audio_titles);
        assertArrayEquals(arrayTitles, titles(expanded));
        assertEquals(app.getResources().getStringArray(R.array.audio_files)[2], expanded.items[2].url);
        // The third track's type, passed in through TRACK_TYPES_RES_ID, is expected to be
        // playlist.
        assertEquals("playlist", expanded.items[2].type);
        assertEquals(Arrays.asList(filename, "Fables", "Old stories", "Aesop", "Fable", "fox.png"), Arrays.asList(
                expanded.id, expanded.title, expanded.description, expanded.author, expanded.genre, expanded.coverImage));
        // Expanding must also publish the playlist to AudioService's static playlist.
        assertEquals("Fables", AudioService.playlist.title);
        assertArrayEquals(arrayTitles, titles(AudioService.playlist));

        // Clearing first shows that the next LOAD really reads the file written by the save,
        // author included.
        setCurrentPlaylist.accept(null);
        start("LOAD", filename, 0);
        assertBroadcast(4, "PLAYLIST_LOADED", null);
        Playlist loaded = getCurrentPlaylist.get();
        assertArrayEquals(arrayTitles, titles(loaded));
        assertEquals("Aesop", loaded.author);

        // An empty filename is reported as ERROR with ERROR_LOADING, not as PLAYLIST_NOT_LOADED.
        start("LOAD", "", 0);
        assertBroadcast(5, "ERROR", "ERROR_LOADING");
    }

    @Test
    public void staleOrUnreadableFilesAndMissingPlaylistsAreReported() throws Exception {
        // Worked case: the file is written, the test sleeps 20 ms, and LOAD allows a maximum age
        // of 10 ms, so the file is too old and the status is STALE.
        Playlist.PlaylistFile old = new Playlist.PlaylistFile(new Playlist(filename, "Old"));
        old.save(app, filename);
        Thread.sleep(20);
        start("LOAD", filename, 10);
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", "STALE");

        // Overwrites the same file with text that is not valid JSON; mode 0 is private mode, which
        // replaces the contents.
        try (FileOutputStream out = app.openFileOutput(filename, 0)) {
            out.write("{not json".getBytes());
        }
        start("LOAD", filename, 0);
        assertBroadcast(2, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");

        // The playlist was cleared before the test and neither load succeeded, so EXPAND and then
        // SAVE are expected to fail with ERROR broadcasts.
        start("EXPAND", filename, 0);
        assertBroadcast(3, "ERROR", "ERROR_EXPANDING");

        start("SAVE", filename, 0);
        assertBroadcast(4, "ERROR", "ERROR_SAVING");
        // The fourth broadcast, at index 3, is the save error, and it must name the file.
        assertNotNull(driver.broadcasts.get(3).getStringExtra(EXTRA + "FILENAME"));
    }
}
