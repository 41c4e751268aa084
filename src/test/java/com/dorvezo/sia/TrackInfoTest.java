/*
 * Tests for the "Track info" context-menu action on the fixed-playlist and feed screens. Each test
 * builds its screens through fixedScreen and feedScreen, then edits the AudioItem objects held by
 * the adapter (type and location) to pick the case. selectTrackInfo builds a row's real context
 * menu and fires its "Track info" item. The screen shows managed dialog 3, a ProgressDialog, while
 * a TrackInfoTask runs, then replaces it with dialog 2, whose title, description, tag and
 * Shoutcast fields are read by text and assertShown. Local HTTP servers and an unanswered socket
 * control what the status fetch sees.
 */
package com.dorvezo.sia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** "Track info" from a row's context menu on both screens: spinner, then the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A fresh driver per test instance; feedController is kept so a test can recreate the feed
     * screen it built.
     */
    private final AppDriver driver = new AppDriver();
    private ActivityController<Audio589416> feedController;

    @Test
    public void liveStreamRowShowsNowPlayingSongAndStatus() throws Exception {
        // The host's song title and max listeners are set before any screen is built, and the
        // dialogs below must echo them.
        AppDriver.host().setSongTitle("Night Song, live");
        AppDriver.host().setMaxListeners(57);
        Audio589373 fixed = fixedScreen();
        Audio589416 feed = feedScreen();
        // Feed row 0 is turned into a live stream; the fixed list's row 3 is used with its own
        // type.
        liveItem(feed, 0, "http://localhost:8089/stream");
        for (Activity screen : new Activity[] { fixed, feed }) {
            String title = item(screen, screen == fixed ? 3 : 0).title;
            Dialog info = openTrackInfo(screen, screen == fixed ? 3 : 0);
            // The title text joins the row title, a blank line and the current song title.
            assertEquals(title + "\n\nNight Song, live", text(info, R.id.title_text));
            String status = text(info, R.id.shoutcast_text);
            // Only the start and the max-listeners and bitrate lines are fixed; the listener count
            // is not checked.
            assertTrue(status, status.startsWith("Stream is online\nListeners: "));
            assertTrue(status, status.contains("\nMax listeners: 57\nBitrate: 32 kbps"));
            assertShown(info, "shoutcast", true);
            assertShown(info, "artist", false);
        }
    }

    @Test
    public void assetAndRemoteRowsShowTitleDescriptionAndTags() throws Exception {
        Audio589373 fixed = fixedScreen();
        // Rows 0 and 2 of the fixed list show title and description, with neither tags nor the
        // Shoutcast block.
        for (int row : new int[] { 0, 2 }) {
            Dialog info = openTrackInfo(fixed, row);
            assertEquals(item(fixed, row).title, text(info, R.id.title_text));
            assertEquals(item(fixed, row).description, text(info, R.id.description_text));
            assertShown(info, "artist", false);
            assertShown(info, "shoutcast", false);
            // The dialog is removed so that the next open fills a fresh one.
            forget(fixed, info);
        }
        Audio589416 feed = feedScreen();
        AudioItem episode = item(feed, 1);
        // Metadata is registered under the episode's location, so the tag task finds the artist
        // and year; the album was not given and stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(episode.location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Author");
        ShadowMediaMetadataRetriever.addMetadata(episode.location, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = openTrackInfo(feed, 1);
        assertEquals(episode.title, text(info, R.id.title_text));
        assertEquals(episode.description, text(info, R.id.description_text));
        assertEquals("Stand-in Author", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertShown(info, "album", false);
        assertShown(info, "shoutcast", false);
    }

    @Test
    public void anAssetRowsSpinnerOutlivesARotationWhileThePlaylistReloads() throws Exception {
        Audio589416 feed = feedScreen();
        // Pointing the loaded playlist's folder at the fixed list's assets and making row 0 an
        // asset called track1.wav makes the feed read that row as an asset.
        Audio589416_PlaylistManager.getLoadedPlaylist().audioFolder = "Audio589373/playlist_0";
        AudioItem asset = item(feed, 0);
        asset.type = AudioItem.Type.ASSET;
        asset.location = "track1.wav";
        selectTrackInfo(feed, 0);
        Audio589416 again = feedController.recreate().get(); // its playlist comes with the next LOAD
        again.showDialog(3); // Android restores the open spinner; Robolectric's managed dialogs do not outlive a recreate
        ShadowActivity turned = shadowOf(again);
        // The info dialog must appear on the recreated activity, showing that the task's result
        // reaches the new instance.
        AppDriver.waitFor(() -> turned.getDialogById(2) != null && turned.getDialogById(2).isShowing());
        assertEquals(asset.title, text(turned.getDialogById(2), R.id.title_text));
    }

    @Test
    public void statusPageThatIsNoSevenHtmlIsRememberedAndTheDialogStillOpens() throws Exception {
        // Counting fetches shows whether a failed status page is remembered instead of fetched
        // again.
        AtomicInteger fetches = new AtomicInteger();
        HttpServer notFound = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notFound.createContext("/", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        notFound.start();
        try {
            String location = "http://localhost:" + notFound.getAddress().getPort() + "/stream";
            Audio589373 fixed = fixedScreen();
            item(fixed, 3).location = location;
            Audio589416 feed = feedScreen();
            liveItem(feed, 0, location);
            for (Activity screen : new Activity[] { fixed, feed }) {
                int row = screen == fixed ? 3 : 0;
                // Each row is opened twice per screen so the second open can show that no new
                // fetch happens.
                for (int time = 1; time <= 2; time++) {
                    ShadowToast.reset();
                    Dialog info = openTrackInfo(screen, row);
                    assertEquals(item(screen, row).title, text(info, R.id.title_text));
                    assertShown(info, "shoutcast", false);
                    // Worked through: fixed first open 1, fixed second open still 1, feed first
                    // open 2, feed second open still 2.
                    assertEquals(screen == fixed ? 1 : 2, fetches.get());
                    // Only the feed screen's first open toasts "Unable to get track info"; the
                    // fixed screen never does, and the feed's second open does not.
                    assertEquals(screen == feed && time == 1 ? "Unable to get track info" : null, ShadowToast.getTextOfLatestToast());
                    forget(screen, info);
                }
            }
        } finally {
            notFound.stop(0);
        }
    }

    @Test
    public void cancellingTheSpinnerCancelsTheTask() throws Exception {
        Audio589373 fixed = fixedScreen();
        Audio589416 feed = feedScreen();
        for (Activity screen : new Activity[] { fixed, feed }) {
            // The loopback socket accepts the connection but never answers, so the task stays
            // blocked in its fetch.
            ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            liveItem(screen, screen == fixed ? 3 : 0, "http://localhost:" + silent.getLocalPort() + "/stream");
            selectTrackInfo(screen, screen == fixed ? 3 : 0);
            Dialog spinner = shadowOf(screen).getDialogById(3);
            assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
            // The task is taken from the screen before the cancel, so its state can be checked
            // afterwards.
            TrackInfoTask task = screen == fixed ? fixed.trackInfoTask : feed.trackInfoTask;
            // accept waits until the task has connected, so the cancel happens while the fetch is
            // in progress.
            Socket fetch = silent.accept();
            spinner.cancel();
            AppDriver.idle();
            assertTrue(task.isCancelled());
            assertNull(shadowOf(screen).getDialogById(3));
            // Closing the sockets lets the blocked read end so the task can finish; after that no
            // info dialog and no toast may appear.
            fetch.close();
            silent.close();
            AppDriver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            AppDriver.idle();
            assertNull(shadowOf(screen).getDialogById(2));
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    private Audio589373 fixedScreen() throws Exception {
        Audio589373 screen = Robolectric.buildActivity(Audio589373.class).setup().get();
        driver.runServices();
        return screen;
    }

    private Audio589416 feedScreen() throws Exception {
        // AppDriver.host() is called before the feed screen is built, and the controller is kept
        // for recreate.
        AppDriver.host();
        feedController = Robolectric.buildActivity(Audio589416.class).setup();
        Audio589416 screen = feedController.get();
        driver.runServices();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The feed's two episodes arrive asynchronously, so the screen is returned only once both
        // rows are there.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return screen;
    }

    private static AudioItem item(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((AudioListAdapter) list.getAdapter()).getItem(row);
    }

    /** Long-presses the row as Android does (the row builds its context menu) and picks "Track info". */
    private static void selectTrackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out the list at 480 by 2000 makes it bind view holders; otherwise
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own itemView fills the menu, so the test picks from exactly the items the app
        // adds.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if ("Track info".equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no Track info item");
    }

    /** Picks "Track info", sees the spinner, and waits until the info dialog replaces it. */
    private static Dialog openTrackInfo(Activity screen, int row) throws Exception {
        selectTrackInfo(screen, row);
        ShadowActivity shadow = shadowOf(screen);
        // The spinner must already show right after the item is picked, before any result arrives.
        assertTrue(shadow.getDialogById(3) instanceof ProgressDialog && shadow.getDialogById(3).isShowing());
        // Robolectric's removeDialog forgets the dialog without dismissing it: a closed spinner is a removed one.
        AppDriver.waitFor(() -> shadow.getDialogById(3) == null && shadow.getDialogById(2) != null && shadow.getDialogById(2).isShowing());
        return shadow.getDialogById(2);
    }

    /**
     * Closes the info dialog. Robolectric calls onPrepareDialog only when it creates a managed
     * dialog (Android does on every showDialog), so the test removes it to have the next one filled.
     */
    private static void forget(Activity screen, Dialog info) {
        info.dismiss();
        screen.removeDialog(2);
    }

    /**
     * The item is changed in place, and the screen reads the same object when the row is picked.
     */
    private static void liveItem(Activity screen, int row, String location) {
        item(screen, row).type = AudioItem.Type.LIVE_STREAM;
        item(screen, row).location = location;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A missing view fails as an assertion rather than as a NullPointerException.
        assertNotNull(view);
        return view.getText().toString();
    }

    /** A field shows its heading, line and text, or hides all three. */
    private static void assertShown(Dialog dialog, String field, boolean shown) {
        android.content.res.Resources res = dialog.getContext().getResources();
        for (String part : new String[] { "_heading", "_line", "_text" }) {
            // The ids are looked up by name, such as "artist_heading", "artist_line" and
            // "artist_text", and each must be VISIBLE or GONE.
            View view = dialog.findViewById(res.getIdentifier(field + part, "id", "com.dorvezo.sia"));
            assertEquals(field + part, shown ? View.VISIBLE : View.GONE, view.getVisibility());
        }
    }
}
