/*
 * Robolectric tests for the fixed-playlist screen Audio589373 and the feed screen Audio589416,
 * driven through their lists, options menus and toolbars. Each test builds its activities with
 * Robolectric, then calls driver.runServices() so the work the screens start gets run, and polls
 * with AppDriver.waitFor where a result arrives later. The helpers read the state back through
 * Robolectric shadows: optionsMenu rebuilds and returns the menu, share fires the share item and
 * returns the sent text, rows lists the adapter's titles and upButton finds the toolbar's
 * navigation button. Several tests run the same checks over both screens in a loop.
 */
package com.dorvezo.sia;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void fixedPlaylistScreenShowsItsRows() throws Exception {
        AppDriver driver = new AppDriver();
        Audio589373 screen = Robolectric.buildActivity(Audio589373.class).setup().get();
        // Services are run only after setup, so the list and title are checked once that work has
        // had its turn.
        driver.runServices();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The fixed playlist yields four rows, and the title view reads "No track" because nothing
        // has been played yet.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Audio Player", screen.getActionBar().getTitle().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void feedScreenShowsTheEpisodesOfItsExpandedFeed() throws Exception {
        Audio589416 screen = openFeedScreen(new AppDriver());
        assertEquals("Podcast", screen.getActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), rows(screen));
    }

    @Test
    public void optionsMenuChecksShuffleAndRepeatAsSaved() throws Exception {
        AppDriver driver = new AppDriver();
        // The modes are written before any screen is built, so each screen sees them when it first
        // creates its menu; commit writes synchronously, so the values are there at once.
        driver.app.getSharedPreferences("com.dorvezo.sia.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        // The fixed screen is built first, then the feed screen is opened; both must show the same
        // checked items.
        for (Activity screen : new Activity[] { Robolectric.buildActivity(Audio589373.class).setup().get(), openFeedScreen(driver) }) {
            Menu menu = optionsMenu(screen);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        }
        // a mode chosen from the menu is saved and checked when the menu opens again
        Activity screen = Robolectric.buildActivity(Audio589373.class).setup().get();
        // performIdentifierAction returns true only when the screen handled the item.
        assertTrue(optionsMenu(screen).performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals("ALL_TRACKS", driver.app.getSharedPreferences("com.dorvezo.sia.AudioActivity", 0).getString("REPEAT_MODE", null));
        // optionsMenu invalidates and rebuilds the menu, so this check reflects the saved value
        // and not a stale menu.
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        AppDriver driver = new AppDriver();
        for (Activity screen : new Activity[] { Robolectric.buildActivity(Audio589373.class).setup().get(), openFeedScreen(driver) }) {
            // Resetting here makes the latest toast belong to this loop pass, not to the previous
            // screen.
            ShadowToast.reset();
            assertTrue(optionsMenu(screen).performIdentifierAction(R.id.goto_current_track, 0));
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheAppNameWhenNothingPlaysElseTheTrack() throws Exception {
        AppDriver driver = new AppDriver();
        Audio589416 feed = openFeedScreen(driver);
        for (Activity screen : new Activity[] { Robolectric.buildActivity(Audio589373.class).setup().get(), feed }) {
            // With nothing playing, both screens share the same fixed text.
            assertEquals("Listening to Sia Audio", share(screen));
        }
        // Pressing play on the feed screen and waiting until the audio service plays makes the
        // shared text name the first episode and its location.
        feed.findViewById(R.id.play).performClick();
        driver.runServices();
        AppDriver.waitFor(() -> driver.audioService().isPlaying());
        assertEquals("Listening to Episode 1 http://localhost:8089/episode1.mp3", share(feed));
    }

    @Test
    public void upLeadsFromTheFeedScreenToItsParentOnly() throws Exception {
        AppDriver driver = new AppDriver();
        Activity top = Robolectric.buildActivity(Audio589373.class).setup().get();
        assertNull(upButton(top)); // first of activity_000_classes: no parent
        Activity feed = openFeedScreen(driver);
        upButton(feed).performClick();
        // The up press starts the parent screen with FLAG_ACTIVITY_CLEAR_TOP and finishes the feed
        // screen, checked here in that order.
        Intent up = shadowOf(feed).getNextStartedActivity();
        assertEquals(Audio589373.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(feed.isFinishing());
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheFeedExpands() throws Exception {
        AppDriver driver = new AppDriver();
        assertNull(optionsMenu(Robolectric.buildActivity(Audio589373.class).setup().get()).findItem(R.id.refresh)); // fixed list
        Audio589416 screen = openFeedScreen(driver);
        Menu menu = optionsMenu(screen);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Before a refresh the item has no action view; performing it puts a ProgressBar there,
        // and running the services removes it again once the feed has expanded, leaving the same
        // two episodes.
        assertNull(refresh.getActionView());
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        driver.runServices();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), rows(screen));
    }

    /** Opens the feed screen: no saved file, so the manager's LOAD fails and the screen has the feed expanded. */
    private static Audio589416 openFeedScreen(AppDriver driver) throws Exception {
        AppDriver.host();
        Audio589416 screen = Robolectric.buildActivity(Audio589416.class).setup().get();
        driver.runServices();
        // The feed's rows arrive asynchronously, so the screen is returned only once both episodes
        // are listed.
        AppDriver.waitFor(() -> rows(screen).size() == 2);
        return screen;
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<String>();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // While the list has no adapter yet this yields an empty list, so waitFor can keep polling
        // instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static Menu optionsMenu(Activity screen) {
        // Invalidating and idling the main looper rebuilds the menu from the current state before
        // the shadow's menu is read.
        screen.invalidateOptionsMenu();
        AppDriver.idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu);
        return menu;
    }

    private static String share(Activity screen) {
        assertTrue(optionsMenu(screen).performIdentifierAction(R.id.share, 0));
        // getNextStartedActivity takes the intent the share item started; it must be ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static View upButton(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The first ImageButton child is taken as the up button; null is returned when the toolbar
        // has none, as on the top screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }
}
