/*
 * Runs each playback test twice. Once Audio589373 is the screen under test and Audio589416 the
 * other screen, then the roles swap, with the expected titles passed alongside. Each test opens
 * the screen through open, which waits for its rows. It then taps rows, clicks controls or picks
 * context items, running the services after each step, and checks both the screen's views and
 * AudioService. Time moves only through idle on the main looper. layout gives the view tree a
 * fixed size so rows and the seek bar have real positions.
 */
package com.dorvezo.sia;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playback on each screen: play, pause, stop, next and previous, shuffle, repeat and seek, through the real screen and AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * "{0}" puts the screen class in each test's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audio589373.class, Audio589416.class, "First Track", "Second Track", "Episode 1" },
                { Audio589416.class, Audio589373.class, "Episode 1", "Episode 2", "First Track" } });
    }

    @Parameter(0) public Class<? extends Activity> type;
    @Parameter(1) public Class<? extends Activity> otherType;
    @Parameter(2) public String first;
    @Parameter(3) public String second;
    @Parameter(4) public String otherFirst;
    private AppDriver driver;
    private AudioService service;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        AppDriver.host();
        driver = new AppDriver();
        service = driver.audioService();
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        Activity screen = open(type);
        tap(screen, 1);
        assertEquals(second, text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:10", text(screen, R.id.time_total));
        idle(2100);
        // After 2100 ms the elapsed time reads 0:02, and the seek bar's millisecond progress
        // divided by 1000 gives 2.
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
        // The playing row is marked activated.
        assertTrue(row(screen, 1).isActivated());
    }

    @Test
    public void pauseBlinksPlayResumesAndMenuStopStops() throws Exception {
        Activity screen = open(type);
        tap(screen, 0);
        idle(1000);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        // While paused, the elapsed time blinks, so two readings 500 ms apart differ in
        // visibility.
        int blink = time.getVisibility();
        idle(500);
        assertTrue(blink != time.getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 1000);
        // Resuming leaves the elapsed time shown.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        driver.runServices();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceWhileThisPlaylistPlays() throws Exception {
        Activity screen = open(type);
        tap(screen, 0);
        click(screen, R.id.next);
        assertEquals(second, service.getCurrentItem().title);
        assertEquals(second, text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(first, service.getCurrentItem().title);
    }

    @Test
    public void nextOnlyMovesTheSelectionWhileAnotherPlaylistPlays() throws Exception {
        tap(open(otherType), 0);
        Activity screen = open(type);
        // While another screen's playlist plays, these presses only move the selection here,
        // landing on row 1.
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertTrue(row(screen, 1).isActivated());
        assertEquals(otherFirst, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatCycleToastAreSavedAndTheServiceFollows() throws Exception {
        Activity screen = open(type);
        // Each press of the repeat indicator moves to the next mode and shows its toast, ending
        // with repeat off.
        for (String toast : new String[] { "Repeating current song", "Repeating all songs", "Repeat is off" }) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // The screen is destroyed and reopened, so the checked menu items below must come from the
        // saved settings.
        controller.pause().stop().destroy();
        driver.runServices();

        screen = open(type);
        // A PopupMenu's Menu is enough to run the screen's menu callbacks and read the checked
        // states.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        tap(screen, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Repeat-one takes priority over shuffle: after the track ends, the same first track plays
        // again near its start.
        idle(AppDriver.MEDIA_DURATION + 500);
        assertEquals(first, service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Activity screen = open(type);
        tap(screen, 0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        layout(bar);
        int left = bar.getPaddingLeft();
        // x is the middle of the track between the paddings. The drag runs from the left edge to
        // it.
        int x = left + (bar.getWidth() - left - bar.getPaddingRight()) / 2;
        for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, left }, { MotionEvent.ACTION_MOVE, x }, { MotionEvent.ACTION_UP, x } }) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], bar.getHeight() / 2f, 0));
        }
        driver.runServices();
        int progress = bar.getProgress();
        // Halfway along the bar puts progress near the middle of the track, and the service seeks
        // to exactly that value.
        assertTrue(progress > 4000 && progress < 6000);
        assertEquals(progress, service.getCurrentPosition());
        assertEquals(TimeUtils.formatTime(progress), text(screen, R.id.time_current));
    }

    @Test
    public void rowContextItemsPlayPauseStopAndRewindTheCurrentRow() throws Exception {
        Activity screen = open(type);
        // Either group 14 or 15 is accepted, whichever the row offers, to start playback.
        select(screen, 1, 14, 15);
        assertEquals(second, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        idle(2000);
        // Group 18 rewinds to near 0, 16 pauses, 14 resumes and 17 stops.
        select(screen, 1, 18);
        assertTrue(service.getCurrentPosition() < 100);
        select(screen, 1, 16);
        assertTrue(service.isPaused());
        select(screen, 1, 14);
        assertTrue(service.isPlaying());
        select(screen, 1, 17);
        assertTrue(service.isStopped());
    }

    @Test
    public void aStoppedTrackPlaysOnFromWhereItStoppedUntilRewoundEvenAfterARestart() throws Exception {
        Activity screen = open(type);
        tap(screen, 1);
        idle(3000);
        select(screen, 1, 17);
        screen = restart();
        select(screen, 1, 14, 15);
        // After a stop and a full restart, playing the row continues from at least the 3000 ms
        // reached before.
        assertTrue(service.getCurrentPosition() >= 3000);
        select(screen, 1, 17);
        select(screen, 1, 18);
        // A rewind after the stop makes the next play start from the beginning.
        select(screen, 1, 14, 15);
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 100);
    }

    /** Opens the screen and waits for its rows; Audio589416 fetches its feed from the stand-in host. */
    private Activity open(Class<? extends Activity> screenType) throws Exception {
        controller = Robolectric.buildActivity(screenType).setup();
        final RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Services run on every poll because rows load through them; the list must hold more than
        // one row.
        AppDriver.waitFor(() -> {
            driver.runServices();
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        });
        return controller.get();
    }

    /** Ends the screen and services as closing the app does, then opens the screen in a fresh app. */
    private Activity restart() throws Exception {
        controller.pause().stop().destroy();
        driver.cacheService().onDestroy();
        service.onDestroy();
        driver.runServices();
        // Clears the playlists held statically by both managers, so the fresh app loads them anew.
        Audio589373_PlaylistManager.setLoadedPlaylist(null);
        Audio589416_PlaylistManager.setLoadedPlaylist(null);
        driver = new AppDriver();
        service = driver.audioService();
        return open(type);
    }

    /** Long-presses the row and picks its context item of one of the groups. */
    private void select(Activity screen, int position, int... groups) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem found = null;
        // Scanning from the last item down leaves found at the first matching item in menu order.
        // Groups must be in ascending order because binarySearch requires it.
        for (int i = menu.size() - 1; i >= 0; i--) {
            if (Arrays.binarySearch(groups, menu.getItem(i).getGroupId()) >= 0) {
                found = menu.getItem(i);
            }
        }
        assertNotNull("context item " + groups[0], found);
        // The context item's id is the row position it was created for.
        assertEquals(position, found.getItemId());
        screen.onContextItemSelected(found);
        driver.runServices();
    }

    private View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        layout(list);
        // Layout comes first because the view holder for a row is found only after the list has
        // laid that row out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(Activity screen, int position) throws Exception {
        row(screen, position).performClick();
        driver.runServices();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        driver.runServices();
    }

    private static void layout(View view) {
        View root = view.getRootView();
        // Measures and lays out the whole tree at exactly 480 by 800 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
