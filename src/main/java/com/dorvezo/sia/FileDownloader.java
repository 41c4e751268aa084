/*
 * Downloads queued files on one worker thread while cancel requests act on the main thread through
 * two concurrent maps. onStartCommand sees every intent first: it stamps a download's key in
 * requested, or checks a CANCEL against requested and notes it in cancelled, and then queues the
 * intent. onHandleIntent takes the queued downloads one at a time and hands each to download,
 * which checks cancelled before connecting, before writing each chunk and once the stream ends.
 * Receivers learn the outcome only from local broadcasts, each built by newBroadcast from the
 * request's own extras.
 */
package com.dorvezo.sia;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after another. The bytes go to TO_PATH plus
 * AudioCacheMap.TEMP_SUFFIX, which is renamed to TO_PATH when it is whole. Every broadcast carries
 * the request's extras (AudioCacheService reads AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT from them): DOWNLOADING once the server answers with an acceptable type,
 * PROGRESS with PROGRESS_BYTES and TOTAL_BYTES (0 when unknown), then DOWNLOADED, CANCELLED or
 * ERROR with ERROR_MESSAGE. A reply whose type is in UNACCEPTABLE_MIME_TYPES is refused with
 * ERROR. A whole download replaces an existing TO_PATH.
 *
 * The CANCEL action is handled as soon as it arrives: it stops the request of its FROM_URI made
 * at or before its TIMESTAMP, queued or running; for a key with no such request it broadcasts
 * CANCELLED at once.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.dorvezo.sia.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dorvezo.sia.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dorvezo.sia.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.dorvezo.sia.extra.TIMESTAMP";
    /**
     * Least gap between two PROGRESS broadcasts, so a fast stream sends about four a second rather
     * than one for every 16 KB chunk.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The TIMESTAMP of each key's request that is queued or running. */
    private final Map<String, Long> requested = new ConcurrentHashMap<String, Long>();
    /** The TIMESTAMP of each key's last CANCEL. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A CANCEL counts only against a request made at or before it: with a request
                // stamped 100, a CANCEL stamped 150 is noted in cancelled, while one stamped 90 is
                // answered with CANCELLED at once and the download goes on.
                Long requestTime = (key != null) ? requested.get(key) : null;
                if ((requestTime != null) && (requestTime <= timestamp)) {
                    cancelled.put(key, timestamp);
                } else {
                    broadcast("CANCELLED", intent);
                }
            } else if (key != null) {
                // A later request for the same key overwrites the stamp, so a CANCEL is matched
                // against the newest request only.
                requested.put(key, timestamp);
            }
        }
        // Every intent, CANCEL included, is queued for the worker thread; onHandleIntent drops the
        // CANCEL ones there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        try {
            download(intent, key, timestamp);
        } finally {
            if (key != null) {
                // The two-argument remove drops the entry only while it still holds this request's
                // stamp, so a newer request for the same key that arrived meanwhile stays
                // cancellable.
                requested.remove(key, timestamp);
            }
        }
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = cancelled.get(key);
        // A cancel stamped at or after the request stops it; an older one does not, so a new
        // request stamped 200 is not stopped by a CANCEL stamped 150 still left in the map.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void download(Intent request, String key, long timestamp) {
        String toPath = request.getStringExtra("com.dorvezo.sia.extra.TO_PATH");
        if ((key == null) || (toPath == null) || (toPath.length() == 0)) {
            broadcastError(request, getString(R.string.download_failed, key));
            return;
        }
        // Checked before connecting, so a request cancelled while it waited in the queue makes no
        // network call.
        if (isCancelled(key, timestamp)) {
            broadcast("CANCELLED", request);
            return;
        }
        File target = new File(toPath);
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = request.getStringExtra("com.dorvezo.sia.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                broadcastError(request, getString(R.string.download_http_error, key, code));
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, request.getStringArrayListExtra("com.dorvezo.sia.extra.UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(request, getString(R.string.download_unacceptable_type, key, type));
                return;
            }
            broadcast("DOWNLOADING", request);

            // getContentLength gives -1 when the server sends no length; max turns it into 0.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            // Starting one interval back makes the very first chunk send PROGRESS at once.
            long lastProgressTime = SystemClock.elapsedRealtime() - PROGRESS_INTERVAL_MS;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before each write, so a cancel stops the copy within one 16 KB
                    // chunk; the partial temp file is removed below, after both streams are
                    // closed.
                    if (isCancelled(key, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(request, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(key, timestamp)) {
                temp.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // Sends the final count even when the last chunk came within the interval, so
            // receivers see the full byte count before DOWNLOADED.
            broadcastProgress(request, bytes, total);
            // The old file is removed first so the rename can put the new one in its place.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(request, getString(R.string.download_failed, key));
                return;
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            temp.delete();
            broadcastError(request, getString(R.string.download_failed, key));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Compares the media type without its parameters, ignoring case. */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if ((contentType == null) || (unacceptable == null)) {
            return false;
        }
        // Example: a type of "Audio/MPEG; charset=x" becomes "audio/mpeg" before it is compared
        // with each listed type.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : unacceptable) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra("com.dorvezo.sia.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.dorvezo.sia.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("ERROR", request);
        intent.putExtra("com.dorvezo.sia.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
    }

    private static Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets each receiver match the broadcast to its request by
        // FROM_URI and TIMESTAMP and read its own keys.
        intent.putExtras(request);
        return intent;
    }
}
