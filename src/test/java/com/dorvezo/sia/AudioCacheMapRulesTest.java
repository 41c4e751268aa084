/*
 * Checks AudioCacheMap on its own under Robolectric. Each test builds its maps through map(),
 * which points the map directory at the app cache directory. It also records every deletion
 * callback and every status-listener call in the shared told list. The tests then assert on the
 * records, on files on disk and on that list. They cover which setters notify, how file names come
 * from keys, copying between maps, least-recently-used eviction past capacity, and the save and
 * load round trip.
 */
package com.dorvezo.sia;

import com.dorvezo.sia.CacheItem.State;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules of AudioCacheMap that the audio cache rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapRulesTest {
    static final String K = "http://localhost:8089/a b.mp3";
    final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * Holds "deleted <key> <ok>" from the deletion callback and "<key> <state>" from the status
     * listener, in the order they fire, so tests can compare exact sequences.
     */
    final List<String> told = new ArrayList<String>();

    private AudioCacheMap map(int capacity) {
        // The directory is set through a static call before construction, so every map built here
        // resolves paths under the same cache directory.
        AudioCacheMap.setDirectory(dir.getPath());
        AudioCacheMap map = new AudioCacheMap(capacity, (key, path, ok) -> told.add("deleted " + key + " " + ok));
        map.statusListener = (key, state) -> told.add(key + " " + state);
        return map;
    }

    @Test
    public void listenerIsToldOfChangesOnly() {
        AudioCacheMap map = map(0);
        // An unknown key yields the shared null instance rather than null.
        assertSame(CacheItem.getNullInstance(), map.getItem(K));
        map.setState(K, State.QUEUED);
        map.setState(K, State.QUEUED);
        map.setProgress(K, 5);
        map.setDownloaded(K, true);
        map.setDownloaded(K, true);
        map.setPlaybackPosition(K, 7);
        map.setPlaybackPosition(K, 7);
        // Seven calls give only three reports. Each one carries the record's current state,
        // QUEUED, not the field that changed. A call that sets a value the record already holds
        // adds nothing.
        assertEquals(Arrays.asList(K + " QUEUED", K + " QUEUED", K + " QUEUED"), told);
    }

    @Test
    public void filePathsAreMadeFromKeysAndResolveAgainFromTheirName() {
        AudioCacheMap map = map(0);
        String path = map.getFilePath(K);
        // The colon, both slashes and the space in K each become an underscore, so the file name
        // starts with "http___".
        assertEquals(new File(dir, "http___localhost_8089_a_b.mp3").getAbsolutePath(), path);
        map.setState(K, State.NONE);
        // Resolving a record's stored fileName gives the same absolute path as resolving its key.
        assertEquals(path, map.getFilePath(map.getItem(K).fileName));
        // Builds a run of 200 'a' characters by replacing the NULs of a fresh char array.
        String tail = new String(new char[200]).replace('\0', 'a');
        String one = new File(map.getFilePath("http://x/" + tail)).getName();
        assertTrue(one.length() <= 120);
        // Two long keys that differ only in host still get different names after being cut to at
        // most 120 characters.
        assertNotEquals(one, new File(map.getFilePath("http://y/" + tail)).getName());
    }

    @Test
    public void copyFromPutsIndependentCopiesOverAndTellsNoOne() {
        AudioCacheMap from = map(0), to = map(0);
        from.setPlaybackPosition(K, 7);
        to.setPlaybackPosition(K, 1);
        to.setState("other", State.READY);
        // Cleared so that anything copyFrom reported would show up alone.
        told.clear();
        to.copyFrom(from);
        assertTrue(told.isEmpty());
        from.setPlaybackPosition(K, 9);
        // A later change to the source leaves the copy at 7, so the target does not share record
        // objects with the source.
        assertEquals(7, to.getItem(K).playbackPosition);
        // Records that only the target had survive the copy.
        assertTrue(to.contains("other"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedGoesAndOnlyADownloadedFileIsDeleted() throws Exception {
        AudioCacheMap map = map(2);
        map.setDownloaded("a", true);
        map.setState("b", State.READY);
        File a = new File(map.getFilePath("a")), b = new File(map.getFilePath("b"));
        assertTrue(a.createNewFile() && b.createNewFile());
        // Reading "a" makes it the most recently used, so adding "c" as a third record evicts "b"
        // instead.
        map.getItem("a");
        map.setState("c", State.QUEUED);
        assertTrue(map.contains("a") && !map.contains("b"));
        // With "c" and "a" held, "d" evicts "a". Its file is deleted because it was marked
        // downloaded, and the callback reports ok true. That happens asynchronously, hence the
        // wait.
        map.setState("d", State.QUEUED);
        AppDriver.waitFor(() -> told.contains("deleted a true"));
        assertFalse(a.exists());
        // "b" was never marked downloaded, so its file outlives its record and no deletion is
        // reported for it.
        assertTrue(b.exists());
        assertFalse(told.contains("deleted b true"));
    }

    @Test
    public void saveAndLoadKeepEveryRecordButItsProgress() throws Exception {
        AudioCacheMap map = map(0);
        map.setDownloaded(K, true);
        map.setState(K, State.PAUSED);
        map.setPlaybackPosition(K, 42);
        map.setProgress(K, 50);
        map.setState("x", State.ERROR);
        File file = new File(dir, "m.dat");
        map.save(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The file is JSON with a version number and an items array whose entries are keyed by
        // "key".
        assertEquals(1, json.getInt("version"));
        assertEquals(K, json.getJSONArray("items").getJSONObject(0).getString("key"));
        CacheItem item = AudioCacheMap.load(file, 0).getItem(K);
        assertTrue(item.downloaded);
        assertEquals(State.PAUSED, item.state);
        assertEquals(42, item.playbackPosition);
        // Progress is not persisted: the 50 set above comes back as 0.
        assertEquals(0, item.progress);
        assertEquals(map.getItem(K).fileName, item.fileName);
        // A separate load of the same file restores the other record's ERROR state too.
        assertEquals(State.ERROR, AudioCacheMap.load(file, 0).getState("x"));
    }
}
