/*
 * Tests AudioService's rules by calling onStartCommand directly and advancing the main looper,
 * with playback run by Robolectric's ShadowMediaPlayer. setUp gives every data source the same
 * duration and remembers the last one prepared. It also gathers the message of each ERROR
 * broadcast into errors. Most tests use playlist(), built from Audio589373's resource arrays, then
 * move time with idle to play through, finish or leave tracks. Tests that replace the cache map
 * held for "audio_cache.dat" assert against that map directly.
 */
package com.dorvezo.sia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AudioService's rules: state changes, end of track by repeat mode, stored positions, cache files, the load-intent path, errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceRulesTest {
    private static final String REMOTE = "http://localhost:8089/remote.mp3";
    private static final String X = "com.dorvezo.sia.extra.";

    private AppDriver driver;
    private AudioService service;
    private DataSource lastSource;
    private final List<String> errors = new ArrayList<String>();

    @Before
    public void setUp() {
        driver = new AppDriver();
        // Every source gets AppDriver.MEDIA_DURATION. lastSource records which one was prepared
        // last, so a test can tell a cache file from a URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            lastSource = source;
            // A preparation delay of zero lets preparing complete without waiting.
            return new MediaInfo(AppDriver.MEDIA_DURATION, 0);
        });
        service = driver.audioService();
        IntentFilter filter = new IntentFilter("com.dorvezo.sia.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @Test
    public void stateFollowsActionsAndAudioFocusAndShowsInTheNotification() {
        service.setPlaylist(playlist());
        send(play(0));
        assertTrue(service.isPlaying());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("First Track", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the playback notification reopens Audio589373.
        assertEquals(Audio589373.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        idle(1000);
        // A transient loss pauses and the following gain resumes.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After a permanent loss, a later gain does not resume: playback stays paused and the
        // foreground notification is dropped.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused() && shadowOf(service).isForegroundStopped());
        send(play(0));
        // Playing the same track again continues from the position reached before the pauses, at
        // least 1000 ms.
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1000);

        service.onStartCommand(play(1), 0, 1); // a PAUSE while it prepares keeps it from starting
        send(new Intent(service.getPauseAction()));
        // The track is prepared but held paused at position 0.
        assertTrue(service.isPrepared() && service.isPaused());
        assertEquals(0, service.getCurrentPosition());

        send(new Intent(service.getStopAction()));
        // STOP releases the player and leaves no notifications behind.
        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals(0, shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist());
        send(play(1));
        // With the starting repeat mode, finishing index 1 moves on to the remote track at index
        // 2.
        finishTrack();
        assertPlaying("Remote Track");
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same track from position 0.
        finishTrack();
        assertPlaying("Remote Track");
        assertEquals(0, service.getCurrentPosition());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(play(3));
        // ALL_TRACKS wraps from the last index, 3, back to index 0.
        finishTrack();
        assertPlaying("First Track");
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(play(3));
        // With repeat OFF, NEXT on the last track keeps Live Radio, and its end stops playback.
        send(new Intent(service.getNextAction()));
        assertPlaying("Live Radio");
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedItemPlaysFromItsCacheFile() {
        // Keeps the held map so it can be restored, since the map put here would otherwise stay
        // for later tests.
        AudioCacheMap before = AudioCacheService.getCache("audio_cache.dat"), cache = new AudioCacheMap(10, null);
        cache.setDownloaded(REMOTE, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        service.setPlaylist(playlist());
        try {
            // Index 2 is the remote track; its record is downloaded, so the cache file path is
            // what gets prepared.
            send(play(2));
        } finally {
            AudioCacheService.putCache("audio_cache.dat", before);
        }
        assertPlaying("Remote Track");
        assertEquals(DataSource.toDataSource(cache.getFilePath(REMOTE)), lastSource);
        assertFalse(service.isStreaming());
    }

    @Test
    public void aTrackLeftKeepsItsPositionOneFinishedKeepsZeroALiveStreamKeepsNone() {
        AudioCacheMap cache = new AudioCacheMap(0, null);
        AudioCacheService.putCache("audio_cache.dat", cache);
        service.setPlaylist(playlist());
        send(play(2));
        idle(2000);
        send(play(3));
        // Leaving the remote track after 2000 ms stores that position in its record.
        assertEquals(2000, cache.getItem(REMOTE).playbackPosition);
        String live = service.getCurrentItem().location;
        idle(2000);
        send(play(2));
        // The live stream gets no record at all.
        assertFalse(cache.contains(live));
        // Coming back to the remote track resumes at the stored 2000 ms.
        assertEquals(2000, service.getCurrentPosition());
        finishTrack();
        assertPlaying("Live Radio");
        // Finishing the track resets its stored position to 0, and playback moves on to Live
        // Radio.
        assertEquals(0, cache.getItem(REMOTE).playbackPosition);
    }

    @Test
    public void aPlayNamingAnotherPlaylistSendsItsLoadIntentAndPlaysOnceLoaded() throws Exception {
        Playlist saved = playlist();
        // Saves the playlist as Audio589373's playlist file, and loadIntent builds the intent that
        // reads it back.
        new Playlist.PlaylistStore(saved).write(driver.app, "Audio589373_playlist.json");
        Intent load = Audio589373_PlaylistManager.loadIntent(driver.app, "Audio589373_playlist.json");
        send(play(1).putExtra(X + "PLAYLIST_ID", saved.id).putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(driver.app, 7, load, 0)));
        // The named playlist is not loaded, so the service sends the load intent and stays stopped
        // with no playlist.
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());
        // Running the services loads the playlist, and the waiting PLAY of index 1 then starts.
        driver.runServices();
        assertEquals(saved.id, service.getPlaylist().id);
        assertPlaying("Second Track");
        // Once the id matches the loaded playlist, PLAY starts at once.
        send(play(0).putExtra(X + "PLAYLIST_ID", saved.id));
        assertPlaying("First Track");
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aPlayWaitingForTheFixedListPlaysOnceItIsExpanded() throws Exception {
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(driver.app);
        empty.path = "Audio589373/playlist_0";
        Audio589373_PlaylistManager.setLoadedPlaylist(empty.build()); // as the screen does before it expands
        String p = "com.dorvezo.sia.PlaylistManager.extra.";
        // The EXPAND request carries the four resource arrays that the fixed list is built from.
        Intent expand = new Intent("com.dorvezo.sia.Audio589373.PlaylistManager.action.EXPAND", null, driver.app, Audio589373_PlaylistManager.class)
                .putExtra(p + "FILES_RES_ID", R.array.Audio589373_track_files).putExtra(p + "TITLES_RES_ID", R.array.Audio589373_track_titles)
                .putExtra(p + "DESCRIPTIONS_RES_ID", R.array.Audio589373_track_descriptions).putExtra(p + "TRACK_TYPES_RES_ID", R.array.Audio589373_track_types);
        send(play(1).putExtra(X + "PLAYLIST_ID", empty.path).putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(driver.app, 8, expand, 0)));
        driver.runServices();
        assertPlaying("Second Track");
        // Expansion fills in all four tracks.
        assertEquals(4, service.getPlaylist().getTrackCount());
    }

    @Test
    public void errorsStopPlaybackAndAreBroadcastWithAMessage() {
        // Each failing PLAY adds one message, in this order. A PLAY before any playlist gives "No
        // playlist", and index 9 is out of range. A playlist id with no load intent is reported
        // using the TITLE extra.
        send(play(0));
        service.setPlaylist(playlist());
        send(play(9));
        send(play(1).putExtra(X + "PLAYLIST_ID", "Audio589416/playlist_1").putExtra(X + "TITLE", "Episode 1"));
        // Preparing the remote URL now throws, so a PLAY by URL stops playback with an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
        send(play(2)); // by its URL, which fails
        assertTrue(service.isStopped());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(AppDriver.MEDIA_DURATION, 0);
            // Schedules a media error 1000 ms into playback, so Live Radio starts and then stops
            // within the 2000 ms idle below.
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        send(play(3));
        assertPlaying("Live Radio");
        idle(2000);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("No playlist", "Could not get the selected item", "Unable to load the playlist of Episode 1",
                "Unable to play Remote Track", "Unable to play Live Radio"), errors);
    }

    /** Audio589373's fixed playlist: two assets, a remote file and a live stream. */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(driver.app);
        expander.path = "Audio589373/playlist_0";
        return expander.fromResources(driver.app, R.array.Audio589373_track_files, R.array.Audio589373_track_titles,
                R.array.Audio589373_track_descriptions, R.array.Audio589373_track_types).build();
    }

    private Intent play(int index) {
        return new Intent(service.getPlayAction()).putExtra(X + "TRACK_INDEX", index);
    }

    private void send(Intent intent) {
        // Delivers the intent directly, as the system would, then lets pending work run.
        service.onStartCommand(intent, 0, 1);
        AppDriver.idle();
    }

    private void assertPlaying(String title) {
        assertEquals(title, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    private static void finishTrack() {
        // Idling for the full media duration takes the current track to its end.
        idle(AppDriver.MEDIA_DURATION);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
