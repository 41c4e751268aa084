package com.dorvezo.sia;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the Shoutcast status page of a live stream, &lt;scheme://host:port&gt;/7.html of the
 * stream's location, and hands the parsed ShoutcastInfo to its listener, or an error result.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The host did not answer: no connection, a timeout or a broken read. */
    public static final int RESULT_NO_ANSWER = -1;
    /** The location is not an http(s) URL a status page can be found for. */
    public static final int RESULT_BAD_LOCATION = -2;
    /** The host answered with something that is not a 7.html status page. */
    public static final int RESULT_NOT_STATUS_PAGE = -3;

    /**
     * Used for both connect and read, so a silent host ends the task within about ten seconds for
     * each.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener listener;
    private String location;
    private int result;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... locations) {
        // Kept for onPostExecute, which reports it with an error.
        location = locations[0];
        URL statusUrl;
        try {
            URL url = new URL(location);
            // Other schemes are refused before any connection; the cast below needs an
            // HttpURLConnection.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                result = RESULT_BAD_LOCATION;
                return null;
            }
            statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException | NullPointerException e) {
            result = RESULT_BAD_LOCATION;
            return null;
        }
        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 counts as no status page, not as no answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result = RESULT_NOT_STATUS_PAGE;
                return null;
            }
            page = read(connection);
        } catch (IOException e) {
            result = RESULT_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // result is set only on failure, so onPostExecute reads it only when info is null.
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        if (info == null) {
            result = RESULT_NOT_STATUS_PAGE;
        }
        return info;
    }

    /** Reads the page, at most MAX_PAGE_CHARS of it: a status page is short, a stream is endless. */
    private static String read(HttpURLConnection connection) throws IOException {
        // Decoded as UTF-8, whatever charset the response names.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            // The limit is checked before each read, so the page can reach MAX_PAGE_CHARS + 1023
            // chars.
            while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            listener.onError(location, result);
        }
    }
}
