/*
 * Runs the same three checks on each of ten player screen classes. All of them are
 * Audioplayer_1592489595_4dfe9b043b or its subtypes, so they share trackList, controls and the
 * context menu. Every test gets a fresh StoryServer on port 8765 and a bound AudioCacheService,
 * and closes both afterwards. The screens are observed only from outside, through intents recorded
 * in driver.started, toasts, dialogs and broadcasts. The static open, listed and select helpers
 * are also used by the other screen tests.
 */
package com.jaldanix.storynonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The ten player screens, opened in Robolectric with their services run as the platform would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Soundboard actions are this prefix plus a name such as PLAY, URL or SKIP; lastSent matches
     * on the whole string.
     */
    private static final String SOUNDBOARD = "com.jaldanix.storynonet.soundboard.action.";

    /**
     * The single element of each row, the screen class, names each run.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1592489594_501b8804ff.class}, {Audioplayer_1592489594_50393f4b39.class},
                {Audioplayer_1592489595_4dfe9b043b.class}, {Audioplayer_1592489595_b7bb2e1174.class},
                {Audioplayer_1592489596_6a13288d40.class}, {Audioplayer_1592489597_4078e5f902.class},
                {Audioplayer_1592489597_8608bdec6c.class}, {Audioplayer_1592489598_1855efad17.class},
                {Audioplayer_1592489598_4bfabae396.class}, {Audioplayer_1592489598_4d7682e3f9.class}});
    }

    private final Class<? extends Audioplayer_1592489595_4dfe9b043b> screen;
    private final AppDriver driver = new AppDriver();
    private StoryServer server;
    private String[] files;
    private String[] titles;
    private String[] descriptions;

    public PlayerScreenTest(Class<? extends Audioplayer_1592489595_4dfe9b043b> screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        server = new StoryServer(8765);
        files = driver.app.getResources().getStringArray(R.array.audio_files);
        titles = driver.app.getResources().getStringArray(R.array.audio_titles);
        descriptions = driver.app.getResources().getStringArray(R.array.audio_descriptions);
        driver.bind(AudioCacheService.class);
    }

    @After
    public void stop() {
        driver.close();
        server.stop();
    }

    /** Opens the screen and waits until it lists its tracks. */
    static Audioplayer_1592489595_4dfe9b043b open(AppDriver driver, Class<? extends Audioplayer_1592489595_4dfe9b043b> screen) {
        Audioplayer_1592489595_4dfe9b043b activity = driver.open(screen);
        // Neither the adapter nor cacheOwner is assumed to be set when driver.open returns, so
        // this polls until both are.
        driver.until(() -> activity.trackList.getAdapter() != null && activity.cacheOwner != null);
        return activity;
    }

    /**
     * Reads the row texts back from the adapter; each item must be a String, or the cast throws.
     */
    static String[] listed(Audioplayer_1592489595_4dfe9b043b activity) {
        ListAdapter adapter = activity.trackList.getAdapter();
        String[] listed = new String[adapter.getCount()];
        for (int i = 0; i < listed.length; i++) listed[i] = (String) adapter.getItem(i);
        return listed;
    }

    /** The intents handed to SoundboardService, by action. */
    private Intent lastSent(String action) {
        // Scans every recorded start in order and keeps the last match, so it gives the newest
        // intent with that action, or null if none was sent.
        Intent last = null;
        for (Intent intent : driver.started) if ((SOUNDBOARD + action).equals(intent.getAction())) last = intent;
        return last;
    }

    /**
     * Simulates choosing context item menuItem on a row: the fake menu item reports an
     * AdapterContextMenuInfo whose position and id are both position, as if that row had been
     * long-pressed.
     */
    static void select(Audioplayer_1592489595_4dfe9b043b activity, int menuItem, int position) {
        activity.onContextItemSelected(new RoboMenuItem(menuItem) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(activity.trackList, position, position);
            }
        });
    }

    @Test
    public void listsPlaysAndControlsTheTracks() {
        Audioplayer_1592489595_4dfe9b043b activity = open(driver, screen);
        assertArrayEquals(titles, listed(activity));

        // Tapping the second row is expected to send PLAY with the first two URLs and index 1,
        // which points at the tapped track, and to show the controls.
        shadowOf(activity.trackList).performItemClick(1);
        driver.until(() -> lastSent("PLAY") != null);
        Intent play = lastSent("PLAY");
        assertArrayEquals(new String[] {files[0], files[1]}, play.getStringArrayExtra(AudioService.EXTRA_URLS));
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_INDEX, -1));
        assertEquals(View.VISIBLE, activity.controls.getVisibility());

        // Buttons and actions pair by index: each click must produce a soundboard intent with the
        // matching action before the next button is clicked.
        int[] buttons = {R.id.play, R.id.pause, R.id.skip, R.id.rewind, R.id.stop};
        String[] actions = {"PLAY_IF_PAUSED", "PAUSE_IF_PLAYING", "SKIP", "REWIND", "STOP"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            String action = actions[i];
            driver.until(() -> lastSent(action) != null);
        }
        // Advances one second of main-looper time; by then the stop is expected to have hidden the
        // controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.controls.getVisibility());

        // The listener is registered before reopening so the new screen's PLAYLIST_LOADED
        // broadcast cannot be missed; await(1) waits for that first one.
        driver.listen(activity.playlistActionPrefix() + "broadcast.PLAYLIST_LOADED");
        Audioplayer_1592489595_4dfe9b043b reopened = open(driver, screen);
        driver.await(1);
        assertArrayEquals(titles, listed(reopened));
    }

    @Test
    public void aPlaylistTrackPlaysItsFirstEntryOrShowsTheKeptMessage() {
        Audioplayer_1592489595_4dfe9b043b activity = open(driver, screen);
        server.playlist = "#EXTM3U\n#EXTINF:60,The Lion and the Mouse\nlion.mp3\nhttp://localhost:8765/stories/ant.mp3\n";
        shadowOf(activity.trackList).performItemClick(2);
        driver.until(() -> lastSent("URL") != null);
        assertEquals("http://localhost:8765/stories/lion.mp3", lastSent("URL").getStringExtra(AudioService.EXTRA_URL));
        assertEquals("The Lion and the Mouse", lastSent("URL").getStringExtra(AudioService.EXTRA_TITLE));

        // A header with no entries must give the playlist_empty toast, formatted with the row's
        // file entry.
        server.playlist = "#EXTM3U\n";
        shadowOf(activity.trackList).performItemClick(2);
        String empty = driver.app.getString(R.string.playlist_empty, files[2]);
        driver.until(() -> empty.equals(ShadowToast.getTextOfLatestToast()));

        // While playlist is null the server answers every .m3u request with 404, which must give
        // playlist_unreadable.
        server.playlist = null;
        shadowOf(activity.trackList).performItemClick(2);
        String unreadable = driver.app.getString(R.string.playlist_unreadable, files[2]);
        driver.until(() -> unreadable.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackInfoShowsTheTagsOrTheTrackOrTellsItFailed() {
        Audioplayer_1592489595_4dfe9b043b activity = open(driver, screen);
        // Tags are registered for files[0] before item 1, track info, is chosen on row 0.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Fox");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Aesop");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Fables");
        select(activity, 1, 0);
        // The progress dialog must already be showing when select returns; the info dialog comes
        // later, so it is polled for.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        driver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // Either the listed title or the tag title is accepted, but the artist and the album must
        // appear on consecutive lines.
        assertTrue(Arrays.asList(titles[0], "Tagged Fox").contains(String.valueOf(shadowOf(info).getTitle())));
        String tags = String.valueOf(shadowOf(info).getMessage());
        assertTrue(tags, tags.contains("Aesop\nFables"));
        info.dismiss();

        select(activity, 1, 2);
        AlertDialog playlistInfo = ShadowAlertDialog.getLatestAlertDialog();
        // For a playlist row the dialog is checked straight after select, without polling, so it
        // must be a new dialog that is already showing.
        assertTrue(playlistInfo != info && playlistInfo.isShowing());
        assertTrue(Arrays.asList(titles[2], "").contains(String.valueOf(shadowOf(playlistInfo).getTitle())));
        String text = String.valueOf(shadowOf(playlistInfo).getMessage());
        assertTrue(text, text.contains(files[2]) || text.contains(descriptions[2]));
        playlistInfo.dismiss();

        // Makes the retriever throw for files[1], which must end in the unable_to_get_track_info
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException("unreadable"));
        select(activity, 1, 1);
        String failed = driver.app.getString(R.string.unable_to_get_track_info);
        driver.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }
}
