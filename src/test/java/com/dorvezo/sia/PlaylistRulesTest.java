/*
 * Checks the Playlist rules on small lists built through PlaylistExpander; each test makes its own
 * lists, so only the files PlaylistStore writes are shared between tests. The index tests move the
 * current row and read back what each repeat or shuffle mode allows. The store tests write a file
 * and then open it, or open files that cannot give a playlist.
 */
package com.dorvezo.sia;

import android.content.Context;

import com.dorvezo.sia.Playlist.PlaylistExpander;
import com.dorvezo.sia.Playlist.PlaylistStore;
import com.dorvezo.sia.Playlist.RepeatMode;
import com.dorvezo.sia.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static com.dorvezo.sia.Playlist.AdvanceType.MANUAL;
import static org.junit.Assert.*;

/** The Playlist rules that playback and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Row i gets title T<i> and a location ending in t<i>.mp3, so a separately made AudioItem for
     * row 1 can match it; the last two arrays stay null.
     */
    private static Playlist playlist(String id, int n) {
        String[] files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost/t" + i + ".mp3";
            titles[i] = "T" + i;
        }
        return new PlaylistExpander(id, "List").addTracks(files, titles, null, null).build();
    }

    @Test
    public void currentIndexIsAValidRowOrMinusOne() {
        Playlist p = playlist("p", 3);
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.isValidIndex(2) && !p.isValidIndex(3) && !p.isValidIndex(-1));
        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2));
        assertSame(p.getItem(2), p.getCurrentItem());
        // 3 is one past the last of 3 rows, so the current track is cleared to -1 rather than kept
        // at 2; isCurrentIndex still answers false for -1.
        p.setCurrentIndex(3);
        assertTrue(p.getCurrentIndex() == -1 && !p.isCurrentIndex(-1) && p.getCurrentItem() == null);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        assertEquals(0, p.next(MANUAL)); // no current track: the first
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(MANUAL)); // OFF: nothing past the end, and the index stays
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Under OFF, previous on the first row stays at 0 instead of wrapping.
        assertEquals(0, p.previous());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 gives 2, the last of 3 rows, and makes it
        // current, so next from there gives 0.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(MANUAL));
        p.repeatMode = RepeatMode.ONE_TRACK; // a manual skip still moves on
        assertEquals(1, p.next(MANUAL));
        // An empty list has no first row, so next gives -1.
        assertEquals(-1, playlist("e", 0).next(MANUAL));
    }

    @Test
    public void shufflePlaysEveryRowOnceAndKeepsCopiesInOneOrder() {
        Playlist a = playlist("shuffled", 10), b = playlist("shuffled", 10);
        a.shuffleMode = ShuffleMode.SHUFFLE;
        int[] order = new int[10];
        Set<Integer> rows = new HashSet<Integer>();
        // Ten manual skips give ten distinct rows, so each of the 10 rows plays once before the
        // eleventh skip gives -1.
        for (int k = 0; k < 10; k++)
            rows.add(order[k] = a.next(MANUAL));
        assertEquals(10, rows.size());
        assertEquals(-1, a.next(MANUAL));
        for (int k = 8; k >= 0; k--)
            assertEquals(order[k], a.previous());
        assertEquals("T3", a.getItem(3).title); // the rows keep their order
        // b never played, yet one shuffle() leaves it in a's order; after a reshuffles, another
        // shuffle() on b follows it again.
        b.shuffle();
        assertTrue(b.hasSameOrder(a));
        // options carries the shuffle state, so reshuffling has to change its value.
        long seed = a.options;
        a.shuffle();
        assertNotEquals(seed, a.options);
        b.shuffle();
        assertTrue(b.hasSameOrder(a));
    }

    @Test
    public void copiesAreTheSamePlaylistAndMatchWithTheSameRowsAndCurrentTrack() {
        Playlist a = playlist("p", 3), b = playlist("p", 3);
        assertTrue(a.isSameAs(b));
        assertFalse(a.isSameAs(playlist("q", 3)) || a.isSameAs(null));
        // matches also compares the current index and the rows' fields; each step below changes
        // one of them on one side only.
        assertTrue(a.matches(b));
        b.setCurrentIndex(1);
        assertFalse(a.matches(b));
        a.setCurrentIndex(1);
        assertTrue(a.matches(b));
        b.getItem(2).title = "Other";
        assertFalse(a.matches(b));
        assertFalse(a.matches(playlist("p", 2)) || a.matches("p"));
    }

    @Test
    public void indexOfFindsTheSameTrackAndIndexOfLocationItsUrl() {
        Playlist p = playlist("p", 3);
        // A separate item with row 1's location and title but another description is found at 1,
        // so the description takes no part in indexOf.
        AudioItem copy = new AudioItem(AudioItem.Type.REMOTE, "http://localhost/t1.mp3", "T1", "another description");
        assertEquals(1, p.indexOf(copy));
        copy.title = "Renamed";
        assertEquals(-1, p.indexOf(copy));
        // indexOfLocation compares the location only, so the renamed copy is found again.
        assertEquals(1, p.indexOfLocation(copy.location));
        assertEquals(-1, p.indexOfLocation(null));
    }

    @Test
    public void expanderCancelStopsAFeedFetchThatGetsNoAnswer() throws Exception {
        // Binds an ephemeral port (0) on localhost with a backlog of 1 and never writes a reply,
        // so a fetch from it just waits.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            PlaylistExpander e = new PlaylistExpander("p", "List").addTracks(new String[] { "http://localhost:" + silent.getLocalPort() + "/feed.xml" },
                    null, null, new String[] { "feed" });
            // build() blocks until the fetch ends or is cancelled, so it runs on its own thread.
            FutureTask<Playlist> build = new FutureTask<Playlist>(e::build);
            new Thread(build).start();
            try (Socket fetch = silent.accept()) {
                new BufferedReader(new InputStreamReader(fetch.getInputStream())).readLine(); // asked, waiting for the answer
                // cancel() from this thread ends the blocked build with null; the 5-second bound
                // turns a hang into a failure.
                e.cancel();
                assertNull(build.get(5, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    public void storeReadsBackWhatItWrote() throws Exception {
        // Changes every kind of state the file must keep: current index, repeat mode, shuffle
        // order, a list field and an item field.
        Playlist p = playlist("p", 3);
        p.setCurrentIndex(2);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffle();
        p.albumArtist = "Author";
        p.getItem(0).year = "2024";
        PlaylistStore out = new PlaylistStore(p);
        out.write(ctx, "p.json");
        PlaylistStore in = new PlaylistStore();
        in.open(ctx, "p.json");
        Playlist read = in.readPlaylist(ctx);
        assertEquals(out.timestamp, in.timestamp);
        assertTrue(read.matches(p) && read.hasSameOrder(p));
        assertEquals(RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Author", read.albumArtist);
        assertEquals("2024", read.getItem(0).year);
    }

    @Test
    public void storeReportsMissingBrokenAndCancelledFilesAndANullPlaylist() throws Exception {
        try {
            new PlaylistStore().open(ctx, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Valid JSON holding only a timestamp: open does not throw but marks the store failed, and
        // readPlaylist then gives null.
        Files.write(new File(ctx.getFilesDir(), "broken.json").toPath(), "{\"timestamp\":1}".getBytes("UTF-8"));
        PlaylistStore broken = new PlaylistStore();
        broken.open(ctx, "broken.json");
        assertTrue(broken.hasFailed());
        assertNull(broken.readPlaylist(ctx));
        new PlaylistStore(playlist("p", 1)).write(ctx, "p.json");
        PlaylistStore cancelled = new PlaylistStore();
        // CANCEL set before open makes readPlaylist give null even for the good file written just
        // above.
        cancelled.cancelMode = PlaylistStore.CancelMode.CANCEL;
        cancelled.open(ctx, "p.json");
        assertNull(cancelled.readPlaylist(ctx));
        // A store made without a playlist: write throws IOException and leaves hasFailed true.
        PlaylistStore empty = new PlaylistStore();
        try {
            empty.write(ctx, "q.json");
            fail();
        } catch (IOException expected) {
            assertTrue(empty.hasFailed());
        }
    }
}
