/*
 * Drives both screens with AppDriver, which supplies the application and runs the services they
 * start. One receiver records each manager broadcast, along with the podcast manager's stored
 * status at that moment. Tests then compare the sequence heard with the rows shown. The podcast
 * screen keeps its list in FILE in the files directory. As the expected sequences show, a fresh
 * file is loaded; a missing, day-old or unreadable one makes the manager expand the feed; and each
 * load or expand is followed by a save.
 */
package com.dorvezo.sia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvezo.sia.stubs.StandInHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Loading, expanding and saving the playlists of both screens, through the screens, their managers and the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Action prefixes of the two managers: broadcasts are prefix + broadcast.NAME, commands prefix
     * + action.NAME.
     */
    private static final String A1 = "com.dorvezo.sia.Audio589373.PlaylistManager.";
    private static final String A2 = "com.dorvezo.sia.Audio589416.PlaylistManager.";
    /**
     * Prefix for the managers' extras, such as STATUS and FILENAME.
     */
    private static final String EXTRA = "com.dorvezo.sia.PlaylistManager.extra.";
    private static final String FILE = "Audio589416_playlist.json";

    private AppDriver driver;
    private Context app;
    /** Each manager broadcast: its action's last part and its STATUS extra. */
    private final List<String> heard = new ArrayList<String>();
    /** Audio589416's stored status as each broadcast arrived. */
    private final List<PlaylistStatus> stored = new ArrayList<PlaylistStatus>();

    @Before
    public void setUp() throws Exception {
        // Loaded playlists are static, so they are cleared here or a list from an earlier test
        // would carry over.
        Audio589373_PlaylistManager.setLoadedPlaylist(null);
        Audio589416_PlaylistManager.setLoadedPlaylist(null);
        driver = new AppDriver();
        app = driver.app;
        AppDriver.host();
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] { A1, A2 })
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                filter.addAction(prefix + "broadcast." + name);
        // A broadcast sent with CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(), status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the action's last segment and the status, so PLAYLIST_NOT_LOADED with
                // STATUS NOT_FOUND is logged as "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
                // Reads the podcast manager's stored status as each broadcast arrives, so a test
                // can check what was stored at that point.
                stored.add(Audio589416_PlaylistManager.readStatus(driver.app));
            }
        }, filter);
    }

    /**
     * setup() creates, starts and resumes the screen; running the services then lets its load or
     * expand, and the following save, finish.
     */
    private ActivityController<Audio589416> openPodcast() throws Exception {
        ActivityController<Audio589416> screen = Robolectric.buildActivity(Audio589416.class).setup();
        driver.runServices();
        return screen;
    }

    /** Leaves the screen; its onStop saves the playlist. */
    private void close(ActivityController<Audio589416> screen) throws Exception {
        screen.pause().stop().destroy();
        driver.runServices();
        // Empties both logs so that the next open's broadcasts are checked alone.
        heard.clear();
        stored.clear();
    }

    private static AudioListAdapter rows(Activity screen) {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * The refresh item's action view: non-null while an expand runs and null once it ends, as the
     * refresh tests assert.
     */
    private static View spinner(Activity screen) {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView();
    }

    @Test
    public void fixedPlaylistIsBuiltFromResourcesWithTheSavedModes() throws Exception {
        // The fixed screen reads its modes from these preferences, and the audio service is
        // expected to end up with them.
        app.getSharedPreferences("com.dorvezo.sia.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio589373 screen = Robolectric.buildActivity(Audio589373.class).setup().get();
        driver.runServices();
        assertEquals(4, rows(screen).getItemCount());
        assertEquals(AudioItem.Type.LIVE_STREAM, rows(screen).getItem(3).type);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService().getRepeatMode());
        assertEquals(asList(), heard); // no manager round trip
    }

    @Test
    public void firstOpenExpandsTheFeedShowsItsEpisodesAndSavesThem() throws Exception {
        Audio589416 screen = openPodcast().get();
        // With no file yet, the load reports NOT_FOUND; the feed is then expanded and saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(2, rows(screen).getItemCount());
        AudioItem e = rows(screen).getItem(1);
        assertEquals(asList("Episode 2", "The second placeholder episode.", "http://localhost:8089/episode2.mp3"), asList(e.title, e.description, e.location));
        Playlist p = Audio589416_PlaylistManager.getLoadedPlaylist(); // the channel's fields
        assertEquals(asList("Mon, 01 Jan 2024 12:00:00 GMT", "Stand-in Author", "http://localhost:8089/cover.png", "http://localhost:8089/feed.xml"),
                asList(p.updateDate, p.albumArtist, p.imageUrl, p.sourceUrl));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void reopeningLoadsTheSavedFileWithinADayAndExpandsAnOlderOrUnreadableOne() throws Exception {
        // The first run writes the file, and closing saves it again.
        close(openPodcast());
        ActivityController<Audio589416> again = openPodcast();
        // Reopened within a day, the file is loaded, with FRESH stored when PLAYLIST_LOADED
        // arrives, and then saved again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.FRESH, stored.get(0));
        assertEquals(2, rows(again.get()).getItemCount());
        close(again);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp back 25 hours (25 × 3600 × 1000 ms), past one day, so the next
        // open reports STALE and expands.
        json.put("timestamp", json.getLong("timestamp") - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        ActivityController<Audio589416> third = openPodcast();
        assertEquals(2, rows(third.get()).getItemCount());
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        close(third);
        // Content that is not JSON gives ERROR_LOADING and again a full expand.
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        assertEquals(2, rows(openPodcast().get()).getItemCount());
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShowing() throws Exception {
        Audio589416 screen = openPodcast().get();
        heard.clear();
        assertNull(spinner(screen));
        // The spinner shows as soon as the item is clicked, before any service runs, and is gone
        // once the expand and save are done.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(spinner(screen));
        driver.runServices();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNull(spinner(screen));
    }

    @Test
    public void refreshOfAFeedThatCannotBeFetchedReportsAnErrorAndKeepsTheRows() throws Exception {
        Audio589416 screen = openPodcast().get();
        heard.clear();
        StandInHost host = AppDriver.host();
        // Stopping the host makes the feed fetch fail; finally restarts it even if the click or
        // the services throw.
        host.stop();
        try {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            driver.runServices();
        } finally {
            host.start();
        }
        // A failed refresh is a single ERROR with ERROR_EXPANDING and no save; the spinner goes
        // and the two earlier rows stay.
        assertEquals(asList("ERROR ERROR_EXPANDING"), heard);
        assertNull(spinner(screen));
        assertEquals(2, rows(screen).getItemCount());
    }

    @Test
    public void managersReportCancelsAndMissingFilenames() throws Exception {
        // Without a filename both commands fail: a load intent built with null gives
        // ERROR_LOADING, and a SAVE with no FILENAME extra gives ERROR_SAVING.
        app.startService(Audio589373_PlaylistManager.loadIntent(app, null));
        app.startService(new Intent(A1 + "action.SAVE", null, app, Audio589373_PlaylistManager.class));
        // For each manager, a CANCEL queued ahead of LOAD and EXPAND turns both into cancelled
        // errors, while CANCEL itself broadcasts nothing.
        for (String prefix : new String[] { A1, A2 })
            for (String action : new String[] { "CANCEL", "LOAD", "EXPAND" })
                app.startService(new Intent(prefix + "action." + action, null, app,
                        prefix.equals(A1) ? Audio589373_PlaylistManager.class : Audio589416_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        Audio589373_PlaylistManager.setLoadedPlaylist(new Playlist("Audio589373/playlist_0", "Player"));
        Audio589416_PlaylistManager.setLoadedPlaylist(new Playlist("Audio589416/playlist_1", "Podcast"));
        driver.runServices();
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING",
                "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
        // The podcast manager's last stored status is that of its cancelled expand.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio589416_PlaylistManager.readStatus(driver.app));
    }

    @Test
    public void returningReloadsASavedPlaylistAndExpandsAnExpandedOne() throws Exception {
        ActivityController<Audio589416> screen = openPodcast();
        screen.pause().stop();
        driver.runServices(); // onStop saves the playlist
        heard.clear();
        // Returning to the stopped screen reloads the file it has just saved.
        screen.restart().resume();
        driver.runServices();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        screen.pause().stop();
        driver.runServices();
        // what the manager stores between expanding and saving the result
        app.getSharedPreferences(A2.substring(0, A2.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        heard.clear();
        screen.restart().resume();
        // With EXPANDED stored, the return shows the spinner at once, and the manager expands and
        // saves instead of loading.
        assertNotNull(spinner(screen.get()));
        driver.runServices();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }
}
