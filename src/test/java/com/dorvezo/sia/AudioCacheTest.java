/*
 * Exercises the audio cache end to end under Robolectric through AppDriver. Commands go to
 * AudioCacheService as intents, and driver.runServices() lets the services act on them. Results
 * are read from the service, from files on disk, from the download notification and from local
 * broadcasts. setUp registers one receiver for the cache broadcasts and the downloader's PROGRESS
 * broadcast, and turns each into a short string in events so tests can compare ordered sequences.
 * The later tests drive the row context handlers and the record sync of both Audio589373 and
 * Audio589416, finding rows by their location in the screen's AudioListAdapter.
 */
package com.dorvezo.sia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.dorvezo.sia.CacheItem.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache, through AudioCacheService, its helper services and both screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String HOST = "http://localhost:8089/", REMOTE = HOST + "remote.mp3", STREAM = HOST + "stream";
    /**
     * X prefixes every extra name. SHARED is the cache file that binding makes the shared cache.
     */
    static final String EP1 = HOST + "episode1.mp3", EP2 = HOST + "episode2.mp3", SHARED = "audio_cache.dat", X = "com.dorvezo.sia.extra.";
    AppDriver driver;
    AudioCacheService cache;
    final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AppDriver.host();
        driver = new AppDriver();
        cache = driver.cacheService();
        IntentFilter filter = new IntentFilter("com.dorvezo.sia.FileDownloader.broadcast.PROGRESS");
        // One filter covers the seven AudioCache broadcast actions as well as the downloader's
        // PROGRESS action.
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED".split(" ")) {
            filter.addAction("com.dorvezo.sia.AudioCache.broadcast." + name);
        }
        // An IntentFilter matches only when it holds every category the intent carries, so this
        // admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The event name is the last dot-separated part of the action, so a STATUS_CHANGE
                // broadcast becomes "STATUS_CHANGE". The STATUS extra is appended when present,
                // giving for example "STATUS_CHANGE QUEUED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1), status = intent.getStringExtra(X + "STATUS");
                // PROGRESS events record the notification's progress and maximum as they stand
                // when the broadcast arrives, as in "PROGRESS 6048/6048".
                events.add(name.equals("PROGRESS") ? name + " " + shown().extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + shown().extras.getInt(Notification.EXTRA_PROGRESS_MAX) : name + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent command(String action, String uri) {
        // Addresses AudioCacheService explicitly with the action name appended to the cache action
        // prefix. The uri may be null for commands that take none.
        return new Intent("com.dorvezo.sia.AudioCache.action." + action, null, driver.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    private void run(Intent intent) throws Exception {
        // Under Robolectric, startService only records the intent, so runServices follows for the
        // services to act on it.
        driver.app.startService(intent);
        driver.runServices();
    }

    /**
     * Makes an empty file at the key's cache path and marks the record downloaded. A later
     * DOWNLOAD then finds it already there, and a DELETE has a file to remove.
     */
    private File cached(String key) throws Exception {
        File file = new File(cache.getFilePath(key));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setItemDownloaded(key, true);
        return file;
    }

    private Notification shown() {
        // Looks up the download notification by its id; tests expect null once nothing is shown.
        return shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    /** Hands the downloader its next request the Android way: it runs on the service's own thread. */
    private void inBackground() {
        // Takes the next recorded start request, checks that it targets FileDownloader, and
        // delivers it by calling onStartCommand. This lets the test decide when each request
        // reaches the downloader.
        Intent intent = shadowOf(driver.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        driver.service(FileDownloader.class).onStartCommand(intent, 0, 1);
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedWithProgressShown() throws Exception {
        run(command("DOWNLOAD", REMOTE));
        // The complete progress step shows up exactly once. The other PROGRESS events are then
        // dropped, so only the status sequence is compared.
        assertTrue(events.remove("PROGRESS 6048/6048"));
        events.removeIf(e -> e.startsWith("PROGRESS"));
        // STATUS_CHANGE DOWNLOADING appears on both sides of the DOWNLOADING broadcast before the
        // record turns DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        assertEquals(6048, new File(cache.getFilePath(REMOTE)).length());
        assertTrue(cache.hasFile(REMOTE));
        // The notification is gone once the download has finished.
        assertNull(shown());
    }

    @Test
    public void htmlReplyIsRefusedWithAnError() throws Exception {
        run(command("DOWNLOAD", HOST + "page.html"));
        assertTrue(events.contains("ERROR"));
        assertEquals(State.ERROR, cache.getCacheItem(HOST + "page.html").state);
        // The refused reply leaves no file at the cache path.
        assertFalse(new File(cache.getFilePath(HOST + "page.html")).exists());
    }

    @Test
    public void fileAlreadyThereIsReportedAndNotFetched() throws Exception {
        File file = cached(REMOTE);
        run(command("DOWNLOAD", REMOTE));
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertEquals(State.READY, cache.getCacheItem(REMOTE).state);
        // The file stays empty, so nothing was fetched over it.
        assertEquals(0, file.length());
        assertNull(shown());
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadEnds() throws Exception {
        driver.audioService().setPlaylist(new Playlist.PlaylistExpander("p", "P").addTracks(new String[] { REMOTE },
                new String[] { "Remote" }, new String[] { "" }, new String[] { "remote" }).build());
        Intent play = new Intent("com.dorvezo.sia.audio.action.PLAY", null, driver.app, AudioService.class).putExtra(X + "TRACK_INDEX", 0);
        // The autoplay PendingIntent wraps a PLAY of track 0 for AudioService. Finishing the
        // download sends it, so REMOTE becomes the current item.
        run(command("DOWNLOAD", REMOTE).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(driver.app, 1, play, 0)));
        assertEquals(REMOTE, driver.audioService().getCurrentItem().location);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        File file = cached(REMOTE);
        run(command("DELETE", REMOTE));
        // Deletion completes asynchronously; the DELETED broadcast marks its end.
        AppDriver.waitFor(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(REMOTE));
    }

    @Test
    public void saveCacheAndLoadCacheRoundTrip() throws Exception {
        // Makes "c.dat" the current cache file, and the services run so the switch completes
        // before the records below are set.
        cache.setCache("c.dat");
        driver.runServices();
        cache.setItemDownloaded(REMOTE, true);
        cache.setPlaybackPosition(REMOTE, 1234);
        run(command("SAVE_CACHE", null));
        assertTrue(events.contains("SAVED"));
        cache.onDestroy();
        // With the service destroyed and null put for "c.dat", the new driver's service holds no
        // map under that name, so LOAD_CACHE must read the saved file.
        AudioCacheService.putCache("c.dat", null);
        driver = new AppDriver();
        cache = driver.cacheService();
        run(command("LOAD_CACHE", null).putExtra(X + "FILENAME", "c.dat"));
        cache.setCache("c.dat"); // takes the loaded map
        assertTrue(cache.hasFile(REMOTE));
        assertEquals(1234, cache.getCacheItem(REMOTE).playbackPosition);
    }

    @Test
    public void bindingSetsTheSharedCacheAndMergesTheScreensFile() throws Exception {
        // Two maps saved under two file names: the shared one holds EP1 as STOPPED, and the
        // screen's own file holds REMOTE as downloaded.
        AudioCacheMap shared = new AudioCacheMap(0, null), own = new AudioCacheMap(0, null);
        shared.setState(EP1, State.STOPPED);
        own.setDownloaded(REMOTE, true);
        shared.save(driver.app.getFileStreamPath(SHARED));
        own.save(driver.app.getFileStreamPath("Audio589373_cache.dat"));
        Robolectric.buildActivity(Audio589373.class).setup();
        driver.runServices();
        // Merging ends with the screen's own file deleted, so the test waits for that before
        // checking the merged records.
        AppDriver.waitFor(() -> !driver.app.getFileStreamPath("Audio589373_cache.dat").exists());
        assertEquals(State.STOPPED, cache.getCacheItem(EP1).state);
        assertTrue(cache.hasFile(REMOTE));
        // The merged record also lands in the map held under SHARED.
        assertTrue(AudioCacheService.getCache(SHARED).isDownloaded(REMOTE));
    }

    @Test
    public void downloadForACacheFileNotLoadedIsWrittenThere() throws Exception {
        cache.setCache(SHARED);
        // The download is requested while SHARED is current. The current file then changes before
        // the request runs, and the result must still go to SHARED on disk rather than into the
        // map now in use.
        cache.download(REMOTE);
        cache.setCache("other.dat");
        driver.runServices();
        assertTrue(events.contains("DOWNLOADED"));
        assertFalse(cache.containsItem(REMOTE));
        assertTrue(AudioCacheMap.load(driver.app.getFileStreamPath(SHARED), 0).isDownloaded(REMOTE));
    }

    private Activity open(ActivityController<? extends Activity> screen, String location) throws Exception {
        driver.runServices();
        // Rows fill in asynchronously, so this polls until the wanted location has a row.
        AppDriver.waitFor(() -> row(screen.get(), location) >= 0);
        return screen.get();
    }

    private static int row(Activity screen, String location) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A missing adapter counts as no row yet.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (location.equals(adapter.getItem(i).location)) {
                return i;
            }
        }
        return -1;
    }

    private void select(Activity screen, int group, String location) {
        // The menu item's id carries the row position and its group selects the handler.
        RoboMenuItem item = new RoboMenuItem(row(screen, location));
        item.setGroupId(group);
        // onContextItemSelected returns true only when the screen handled the item.
        assertTrue(screen.onContextItemSelected(item));
    }

    /** 12 downloads, 19 deletes, 13 cancels a queued download, 11 downloads and plays it, 18 rewinds. */
    private void rowHandlers(Class<? extends Activity> type, String key) throws Exception {
        Activity screen = open(Robolectric.buildActivity(type).setup(), key);
        File file = new File(cache.getFilePath(key));
        select(screen, 12, key);
        driver.runServices();
        assertTrue(file.exists() && cache.hasFile(key));
        select(screen, 19, key);
        AppDriver.waitFor(() -> !cache.hasFile(key));
        assertFalse(file.exists());
        cache.download(STREAM); // a running download: the row's request waits behind it, both are cancelled
        inBackground();
        // The row's request must arrive while STREAM is already DOWNLOADING, so it queues behind
        // it.
        AppDriver.waitFor(() -> cache.getCacheItem(STREAM).state == State.DOWNLOADING);
        select(screen, 12, key);
        // Delivers the row's queued request to the downloader, where it waits for STREAM to
        // finish.
        inBackground();
        select(screen, 13, key);
        cache.cancelDownload(STREAM);
        driver.runServices();
        AppDriver.waitFor(() -> cache.getCacheItem(key).state == State.CANCELLED && cache.getCacheItem(STREAM).state == State.CANCELLED);
        // After both cancels, neither the row's file nor STREAM's partial file with the temp
        // suffix is left.
        assertFalse(file.exists() || new File(cache.getFilePath(STREAM) + AudioCacheMap.TEMP_SUFFIX).exists());
        select(screen, 11, key);
        driver.runServices();
        assertTrue(cache.hasFile(key));
        assertEquals(key, driver.audioService().getCurrentItem().location);
        // The downloaded row plays from its cache file, not as a stream.
        assertFalse(driver.audioService().isStreaming());
        cache.setPlaybackPosition(key, 5000);
        select(screen, 18, key);
        // Rewinding zeroes the stored playback position that was set to 5000 just above.
        assertEquals(0, cache.getCacheItem(key).playbackPosition);
    }

    @Test
    public void rowHandlersOfTheFixedListScreen() throws Exception {
        // REMOTE is a row of the fixed list screen, and EP2 below is a row of the feed.
        rowHandlers(Audio589373.class, REMOTE);
    }

    @Test
    public void rowHandlersOfTheFeedScreen() throws Exception {
        rowHandlers(Audio589416.class, EP2);
    }

    /** Record a is marked downloaded and PLAYING with no file; b is DOWNLOADED, its file there. */
    private void sync(Class<? extends Activity> type, String a, String b) throws Exception {
        // The records contradict the files. a is marked downloaded with no file and PLAYING
        // although nothing plays. b is DOWNLOADED with its file present but is not marked
        // downloaded.
        AudioCacheMap map = new AudioCacheMap(0, null);
        map.setDownloaded(a, true);
        map.setState(a, State.PLAYING);
        map.setState(b, State.DOWNLOADED);
        new File(map.getDirectory()).mkdirs();
        new FileOutputStream(map.getFilePath(b)).close();
        // Held under SHARED, this exact object is what the screens work on, so the test can poll
        // it directly.
        AudioCacheService.putCache(SHARED, map);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        open(screen, b);
        screen.stop().start(); // the sync runs at each binding; the feed screen's rows come after the first
        driver.runServices();
        // The sync corrects both records: b becomes downloaded, a stops being downloaded, and a's
        // PLAYING turns STOPPED.
        AppDriver.waitFor(() -> map.isDownloaded(b) && !map.isDownloaded(a) && map.getState(a) == State.STOPPED);
        ((AudioListAdapter.OnItemClickListener) screen.get()).onItemClick(row(screen.get(), b));
        driver.runServices();
        screen.stop().start();
        driver.runServices();
        AppDriver.waitFor(() -> map.getState(b) == State.PLAYING);
    }

    @Test
    public void syncTaskOfTheFixedListScreenPutsRecordsRight() throws Exception {
        sync(Audio589373.class, STREAM, REMOTE);
    }

    @Test
    public void syncTaskOfTheFeedScreenPutsRecordsRight() throws Exception {
        sync(Audio589416.class, EP1, EP2);
    }
}
