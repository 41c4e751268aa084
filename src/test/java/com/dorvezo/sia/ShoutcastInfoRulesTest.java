/*
 * Tests for Shoutcast status parsing and for the background tasks that fetch track info.
 * ShoutcastInfo.parse is fed page bodies directly. ShoutcastInfoTask is pointed at local HTTP
 * servers, a closed port and malformed locations, and fetchError collects the error code it
 * reports through its listener. The tag tasks run against Robolectric's
 * ShadowMediaMetadataRetriever, whose metadata and exceptions are registered per data source
 * before each task executes.
 */
package com.dorvezo.sia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The 7.html parser, the status task's results and the tag tasks' results. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoRulesTest {

    @Test
    public void parserReadsTheSevenFieldsOfAStatusBodyAndRejectsOtherPages() {
        // The fields are read in order: 3 listeners, status 1, peak 7, max 32, unique 2, bitrate
        // 128, and everything after the sixth comma as the title, so the commas inside "Song, with
        // commas" survive while the markup and the space before 7 are dropped.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\"><BODY>3,1, 7,32,2,128, Song, with commas </body></html>");
        assertEquals("3 1 7 32 2 128 Song, with commas", info.currentListeners + " " + info.status + " " + info.peakListeners + " "
                + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
        // An empty seventh field gives an empty title, not null.
        assertEquals("", ShoutcastInfo.parse("0,0,0,0,0,0,").getSongTitle());
        // Each page is rejected: one with no numbers, one with only six fields, one with a
        // non-numeric field, and an empty one.
        for (String page : new String[] { "<html><body><h1>404 Not Found</h1></body></html>", "<html><body>1,1,1,32,1,128</body></html>",
                "<html><body>1,1,x,32,1,128,Song</body></html>", "" }) {
            // The page is passed as the assertion message, so a failure names the body that was
            // accepted.
            assertNull(page, ShoutcastInfo.parse(page));
        }
    }

    @Test
    public void statusTaskTellsWhyItGotNoInfo() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1); // the host answers, but not with a status page
            exchange.close();
        });
        HttpServer streaming = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        streaming.createContext("/", exchange -> {
            // A Shoutcast server may send the stream itself for /7.html: endless non-status bytes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                while (true) {
                    // The loop ends only when the client closes its side and the write throws.
                    out.write(new byte[1024]);
                }
            } catch (IOException closed) {
                exchange.close();
            }
        });
        server.start();
        streaming.start();
        int closedPort;
        // Opening and closing a ServerSocket on port 0 yields a port on which nothing listens
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            // Each location maps to one code: a refused connection is no answer, a non-HTTP or
            // schemeless location is a bad location, and both a 404 and an endless non-status body
            // count as not a status page.
            assertEquals(ShoutcastInfoTask.RESULT_NO_ANSWER, fetchError("http://localhost:" + closedPort + "/stream"));
            assertEquals(ShoutcastInfoTask.RESULT_BAD_LOCATION, fetchError("ftp://localhost/stream"));
            assertEquals(ShoutcastInfoTask.RESULT_BAD_LOCATION, fetchError("stream"));
            assertEquals(ShoutcastInfoTask.RESULT_NOT_STATUS_PAGE, fetchError("http://localhost:" + server.getAddress().getPort() + "/stream"));
            assertEquals(ShoutcastInfoTask.RESULT_NOT_STATUS_PAGE, fetchError("http://localhost:" + streaming.getAddress().getPort() + "/stream"));
        } finally {
            // Both servers are stopped even when an assertion fails, with no delay.
            server.stop(0);
            streaming.stop(0);
        }
    }

    /** Runs the status task on a location it gets no info for; returns its error result. */
    private static int fetchError(String location) throws Exception {
        // The listener hands its values back through an AtomicReference and a one-element array,
        // because the anonymous class can only capture effectively final locals.
        AtomicReference<String> failed = new AtomicReference<String>();
        int[] result = new int[1];
        new ShoutcastInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(ShoutcastInfo trackInfo) {
                // Any successful info fails the test, since each location here must produce an
                // error.
                throw new AssertionError("info from " + location);
            }

            @Override
            public void onError(String failedLocation, int trackInfoResult) {
                result[0] = trackInfoResult;
                failed.set(failedLocation);
            }
        }).execute(location);
        // The test waits until onError has run, then checks that it names the exact location it
        // was given.
        AppDriver.waitFor(() -> failed.get() != null);
        assertEquals(location, failed.get());
        return result[0];
    }

    @Test
    public void tagTasksReadTagsAndGiveNullForAnUnreadableItem() throws Exception {
        // The DataSource is built from the same descriptor, offset and length the task receives,
        // so the registered album matches what the task reads.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio589373/playlist_0/track1.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Assets");
        AtomicReference<TrackTags> tags = new AtomicReference<TrackTags>();
        new AssetTrackInfoTask(tags::set).execute(afd);
        AppDriver.waitFor(() -> tags.get() != null);
        assertEquals("Assets", tags.get().album);
        // Only the album was registered, so the artist stays null.
        assertNull(tags.get().artist);

        String location = "http://localhost:8089/missing.mp3";
        // Registering an exception for this location makes the retriever fail, so UrlTrackInfoTask
        // must deliver null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(location), new IllegalArgumentException("no media"));
        AtomicReference<Boolean> told = new AtomicReference<Boolean>();
        // told records whether the result was null; waiting on it being set avoids confusing "not
        // yet called" with a non-null result.
        new UrlTrackInfoTask(result -> told.set(result == null)).execute(location);
        AppDriver.waitFor(() -> told.get() != null);
        assertEquals(true, told.get());
    }
}
