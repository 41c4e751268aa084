package com.dorvezo.sia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one screen, in the fixed order the list shows them, with the current track and a
 * play order that shuffle changes. Built by a PlaylistExpander from resource arrays (feed entries
 * fetched and replaced by their episodes) and kept on file by a PlaylistStore.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a playlist is brought up to date: AUTOMATIC expands its feed entries on every build. */
    public enum UpdateMode { AUTOMATIC }

    public enum AdvanceType { MANUAL }

    /**
     * Guards sharedSeeds. It is also the lock that build(), open() and write() pass through, so
     * validateState() can see their results.
     */
    private static final Object LOCK = new Object();
    /**
     * The seed of the last shuffle of each playlist id. A copy that shuffles takes it unless it is
     * already in that order, so two copies of one playlist (the screen's and the service's) keep
     * one play order.
     */
    private static final Map<String, Long> sharedSeeds = new HashMap<String, Long>();
    private static final Random random = new Random();

    public String id;
    public String name;
    /** Asset tracks are the files assets/&lt;audioFolder&gt;/&lt;location&gt;. */
    public String audioFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /** Row of the current track, -1 for none. */
    public int position = -1;
    /** The rows, in the order the list shows them. */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** Seed of the shuffled play order, 0 while never shuffled. */
    public long options;
    /** The shuffled play order (rows), null while never shuffled. */
    public int[] state;

    /** Fields of the channel of an expanded feed. */
    public String updateDate;
    public String albumArtist;
    public String imageUrl;
    public String sourceUrl;

    /**
     * The asset folder defaults to the id. A stored playlist overrides it.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.audioFolder = id;
    }

    //----------------------------------------------------------------------------------------------
    // rows

    public int getTrackCount() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    /**
     * Rows are compared with isSameAs, and the first match wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++)
            if (tracks.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfLocation(String location) {
        if (location != null)
            for (int i = 0; i < tracks.size(); i++)
                if (location.equals(tracks.get(i).location))
                    return i;
        return -1;
    }

    public int getCurrentIndex() {
        return isValidIndex(position) ? position : -1;
    }

    public void setCurrentIndex(int index) {
        // Any index outside the rows, including -1, clears the current track.
        position = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when there is no current track.
        return index != -1 && index == getCurrentIndex();
    }

    //----------------------------------------------------------------------------------------------
    // comparison

    /** The same playlist (same id), whichever copy. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** An equal copy: same id, the same tracks in the same rows and the same current track. */
    public boolean matches(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Playlist))
            return false;
        Playlist other = (Playlist) o;
        // Shuffle order, modes and channel fields are not compared.
        if (!isSameAs(other) || other.getTrackCount() != getTrackCount() || other.getCurrentIndex() != getCurrentIndex())
            return false;
        for (int i = 0; i < tracks.size(); i++)
            if (!tracks.get(i).isSameAs(other.tracks.get(i)))
                return false;
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two never-shuffled copies with the same row count compare equal. Calling this can
        // rebuild state from the seed.
        return other != null && Arrays.equals(shuffledOrder(), other.shuffledOrder());
    }

    /**
     * The shuffled order of the current rows: derived again from the seed when the row count has
     * changed, identity while never shuffled.
     */
    private int[] shuffledOrder() {
        int n = tracks.size();
        // A seed of 0 means never shuffled, so the rows play in list order.
        if (options == 0)
            return permutation(0, n);
        // For example, a seed kept while 5 rows grow to 6 gives a new order over 6 rows. A state
        // of the right length is trusted as it is.
        if (state == null || state.length != n)
            state = permutation(options, n);
        return state;
    }

    /** Rows 0..n-1 in order for seed 0, else shuffled by a Random of that seed. */
    private static int[] permutation(long seed, int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        if (seed != 0) {
            Random r = new Random(seed);
            // This is a Fisher-Yates shuffle. The same seed and row count always give the same
            // order, which is how copies that share a seed agree.
            for (int i = n - 1; i > 0; i--) {
                int j = r.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
        }
        return order;
    }

    //----------------------------------------------------------------------------------------------
    // play order

    /**
     * Gives a new play order. A copy whose order differs from the last shuffle of its playlist
     * takes that order instead, so copies shuffled one after the other agree. The rows and the
     * current track stay.
     */
    public void shuffle() {
        synchronized (LOCK) {
            String key = id != null ? id : "";
            Long seed = sharedSeeds.get(key);
            // A new seed is drawn when no copy has shuffled yet, or when this copy already has the
            // last one. Otherwise this copy adopts the seed another copy drew.
            if (seed == null || seed == options) {
                long next;
                do {
                    next = random.nextLong();
                } while (next == 0 || next == options);
                seed = next;
                sharedSeeds.put(key, seed);
            }
            options = seed;
            state = permutation(options, tracks.size());
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The first move in SHUFFLE mode on a never-shuffled copy creates the order.
            if (options == 0)
                shuffle();
            return shuffledOrder();
        }
        // List order is used, but the stored seed and order are kept for a later switch back to
        // SHUFFLE.
        return permutation(0, tracks.size());
    }

    private static int find(int[] order, int row) {
        for (int k = 0; k < order.length; k++)
            if (order[k] == row)
                return k;
        return -1;
    }

    /**
     * Moves to the track before the current one in play order and returns its row. From the first
     * track it wraps to the last with ALL_TRACKS and otherwise stays; with no current track it goes
     * to the first. -1 for an empty playlist.
     */
    public int previous() {
        int n = tracks.size();
        if (n == 0)
            return -1;
        int[] order = playOrder();
        // With no current track, row -1 is not in the order, so k is -1.
        int k = find(order, getCurrentIndex());
        if (k == -1)
            k = 0;
        else if (k > 0)
            k--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            k = n - 1;
        position = order[k];
        return position;
    }

    /**
     * Moves to the track after the current one in play order and returns its row. Past the last
     * track it wraps to the first with ALL_TRACKS; otherwise it returns -1 and the current track
     * stays. With no current track it goes to the first. A MANUAL move skips on even with
     * ONE_TRACK.
     */
    public int next(AdvanceType type) {
        int n = tracks.size();
        if (n == 0)
            return -1;
        int[] order = playOrder();
        int k = find(order, getCurrentIndex());
        if (k == -1)
            k = 0;
        else if (k + 1 < n)
            k++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            k = 0;
        else
            return -1;
        position = order[k];
        return position;
    }

    //----------------------------------------------------------------------------------------------
    // statics

    /**
     * Makes the calling thread see the playlists as the threads that built, read or shuffled them
     * left them (they do that under the same lock), before it compares copies.
     */
    public static void validateState() {
        synchronized (LOCK) {
            // entering and leaving the lock is the whole job
        }
    }

    /** Whether the resource arrays hold a feed entry, which only an expansion can turn into tracks. */
    public static boolean hasExpandableTracks(Context ctx, int typesRes, int filesRes) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only pairs present in both arrays are checked.
        for (int i = 0; i < types.length && i < files.length; i++)
            if ("feed".equals(types[i]) && files[i] != null && files[i].length() > 0)
                return true;
        return false;
    }

    private static AudioItem.Type typeOf(String type, String location) {
        if ("asset".equals(type))
            return AudioItem.Type.ASSET;
        if ("live".equals(type))
            return AudioItem.Type.LIVE_STREAM;
        if ("remote".equals(type))
            return AudioItem.Type.REMOTE;
        return location != null && location.matches("(?i)https?://.*") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
    }

    private static String at(String[] a, int i) {
        // An index past the end, or a null array or element, gives "".
        return a != null && i < a.length && a[i] != null ? a[i] : "";
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Builds a playlist: tracks from resource arrays (types "asset", "remote", "live" and "feed");
     * build() fetches each feed and puts one REMOTE track per episode in its place.
     */
    public static class PlaylistExpander {
        public String path;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the screen the playlist belongs to. */
        public String ownerClassName;

        /** Carried from the playlist being expanded, so the new one keeps its current track and order. */
        public int position = -1;
        public List<AudioItem> tracks;
        public long options;
        public int[] state;

        /** Carried from the playlist being expanded; a fetched feed's channel replaces them. */
        public String updateDate;
        public String albumArtist;
        public String imageUrl;
        public String sourceUrl;

        private final String name;
        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private volatile HttpURLConnection connection;

        /** A playlist named after the screen (or the app) given. */
        public PlaylistExpander(Context context) {
            // A plain context, or an Activity without a title, falls back to the app's label.
            CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
            if (title == null)
                title = context.getApplicationInfo().loadLabel(context.getPackageManager());
            this.name = title != null ? title.toString() : null;
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** One entry per file; a missing title, description or type is empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A null files array adds nothing. Extra titles, descriptions or types are ignored.
            if (files != null)
                for (int i = 0; i < files.length; i++)
                    entries.add(new String[] { at(files, i), at(titles, i), at(descriptions, i), at(types, i) });
            return this;
        }

        /**
         * The playlist, with every feed entry fetched and expanded; null when a feed cannot be had
         * or when cancelled. Runs on the calling thread.
         */
        public Playlist build() {
            started = true;
            try {
                Playlist playlist = new Playlist(path, name);
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (String[] entry : entries) {
                    if (cancelled)
                        return null;
                    if ("feed".equals(entry[3])) {
                        // Once set, this stays true until build() returns.
                        running = true;
                        List<AudioItem> episodes = fetchFeed(entry[0]);
                        if (episodes == null || cancelled)
                            return null;
                        playlist.tracks.addAll(episodes);
                    } else {
                        playlist.tracks.add(new AudioItem(typeOf(entry[3], entry[0]), entry[0], entry[1], entry[2]));
                    }
                }
                playlist.updateDate = updateDate;
                playlist.albumArtist = albumArtist;
                playlist.imageUrl = imageUrl;
                playlist.sourceUrl = sourceUrl;
                // The seed and order are carried over. If expansion changed the row count,
                // shuffledOrder() derives the order again from the seed.
                playlist.options = options;
                playlist.state = state;
                // The current track is looked up again among the new rows, first as the same track
                // and then by location.
                AudioItem current = tracks != null && position >= 0 && position < tracks.size() ? tracks.get(position) : null;
                // The current track is taken from the carried tracks. If it is found neither as
                // the same track nor by location, there is no current track.
                if (current != null) {
                    int index = playlist.indexOf(current);
                    playlist.setCurrentIndex(index != -1 ? index : playlist.indexOfLocation(current.location));
                } else {
                    // Without carried tracks, the position is kept only if it is a valid row of
                    // the new list.
                    playlist.setCurrentIndex(position);
                }
                // Passing through LOCK publishes the fields set above to any thread that then
                // takes LOCK, as validateState() does.
                synchronized (LOCK) {
                    return playlist;
                }
            } catch (IOException x) {
                // After cancel(), an IOException is the expected result of the disconnect and is
                // not printed.
                if (!cancelled)
                    x.printStackTrace();
                return null;
            } catch (XmlPullParserException x) {
                x.printStackTrace();
                return null;
            } catch (RuntimeException x) {
                // cancel() disconnecting from another thread can fail the fetch inside the JDK
                if (!cancelled)
                    throw x;
                return null;
            } finally {
                running = false;
                started = false;
            }
        }

        /** Stops build(): a running fetch is disconnected and build() returns null. */
        public void cancel() {
            // The flag is set before disconnecting, so when build() wakes from the failed fetch it
            // sees cancelled and returns null quietly.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** build() has been called and has not returned yet. */
        public boolean isStarted() {
            return started;
        }

        /** build() is fetching a feed. */
        public boolean isRunning() {
            return running;
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published before the cancelled check. A cancel() racing with it
            // either sees the connection and disconnects it, or sets the flag before the check
            // reads it.
            connection = c;
            try {
                if (cancelled)
                    return null;
                // 15000 ms is 15 seconds, both for connecting and for each read.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                int code = c.getResponseCode();
                // Any status but 200, a redirect included, becomes an IOException, and build()
                // returns null.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " from " + url);
                InputStream in = c.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * One REMOTE track per RSS item with an enclosure (title, description, enclosure url); the
         * channel's lastBuildDate (or pubDate), author, image and link fill the channel fields.
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding leaves the parser to detect it from the document.
            parser.setInput(in, null);
            AudioItem episode = null;
            boolean inImage = false;
            String channelDate = null, channelPubDate = null, channelAuthor = null, channelImage = null, channelLink = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked on every event, so a cancel during a long feed stops the parse. The null
                // return makes build() return null.
                if (cancelled)
                    return null;
                if (event == XmlPullParser.START_TAG) {
                    // Prefixes are dropped, so "itunes:image" is handled as "image" and
                    // "itunes:summary" as "summary".
                    String tag = localName(parser.getName());
                    if ("item".equals(tag)) {
                        episode = new AudioItem(AudioItem.Type.REMOTE, null, "", "");
                    } else if (episode != null) {
                        if ("title".equals(tag))
                            episode.title = parser.nextText().trim();
                        else if ("description".equals(tag))
                            episode.description = parser.nextText().trim();
                        else if ("summary".equals(tag) && episode.description.length() == 0)
                            episode.description = parser.nextText().trim();
                        else if ("enclosure".equals(tag))
                            episode.location = parser.getAttributeValue(null, "url");
                    } else if ("image".equals(tag)) {
                        String href = parser.getAttributeValue(null, "href");
                        if (href != null) {
                            // The first image href wins. An <image><url> element met later still
                            // replaces it.
                            if (channelImage == null)
                                channelImage = href;
                        } else {
                            inImage = true;
                        }
                    } else if (inImage) {
                        if ("url".equals(tag))
                            channelImage = parser.nextText().trim();
                    } else if ("lastBuildDate".equals(tag)) {
                        channelDate = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        channelPubDate = parser.nextText().trim();
                    } else if ("author".equals(tag)) {
                        channelAuthor = parser.nextText().trim();
                    } else if ("link".equals(tag) && channelLink == null) {
                        String link = parser.nextText().trim();
                        if (link.length() > 0)
                            channelLink = link;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = localName(parser.getName());
                    if ("item".equals(tag) && episode != null) {
                        // Items without an enclosure url are dropped.
                        if (episode.location != null && episode.location.length() > 0)
                            episodes.add(episode);
                        episode = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
            }
            // lastBuildDate is preferred, and pubDate is used only without it.
            if (channelDate == null)
                channelDate = channelPubDate;
            // A channel field is overwritten only when the feed has it. With several feeds, the
            // last feed that has a value wins.
            if (channelDate != null)
                updateDate = channelDate;
            if (channelAuthor != null)
                albumArtist = channelAuthor;
            if (channelImage != null)
                imageUrl = channelImage;
            if (channelLink != null)
                sourceUrl = channelLink;
            return episodes;
        }

        private static String localName(String name) {
            // A name without a colon is returned whole, since indexOf gives -1 and substring
            // starts at 0.
            return name.substring(name.indexOf(':') + 1);
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Keeps a playlist as JSON in a file of the app's files dir, with the time it was written.
     */
    public static class PlaylistStore {
        public enum CancelMode { NONE, CANCEL }

        /** Set to CANCEL to stop open(); a write is always finished, so no file is left half written. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was written (System.currentTimeMillis()). */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: FileNotFoundException when there is none, IOException when it cannot be
         * read. A file that is not a stored playlist leaves hasFailed() true; cancelling leaves
         * isCancelled() true. Either way readPlaylist gives null.
         */
        public void open(Context ctx, String filename) throws IOException {
            started = true;
            playlist = null;
            try {
                if (isCancelled())
                    return;
                running = true;
                // A missing file throws FileNotFoundException here, without setting failed.
                String text = readText(new File(ctx.getFilesDir(), filename));
                if (isCancelled())
                    return;
                try {
                    JSONObject json = new JSONObject(text);
                    long time = json.getLong("timestamp");
                    Playlist read = fromJson(json.getJSONObject("playlist"));
                    // The timestamp and playlist are set together under LOCK, so a reader never
                    // sees one without the other.
                    synchronized (LOCK) {
                        timestamp = time;
                        playlist = read;
                    }
                } catch (JSONException x) {
                    // Only JSON errors mark the file as failed. Other exceptions propagate.
                    failed = true;
                }
            } finally {
                running = false;
                started = false;
            }
        }

        /** The playlist open() read. */
        public Playlist readPlaylist(Context ctx) {
            return isCancelled() || failed ? null : playlist;
        }

        /** Writes the playlist with the current time, replacing the file at once when done. */
        public void write(Context ctx, String filename) throws IOException {
            started = true;
            running = true;
            try {
                // Writing without a playlist counts as a failure, like any other IOException
                // below.
                if (playlist == null)
                    throw new IOException("no playlist to write");
                long time = System.currentTimeMillis();
                String text;
                try {
                    JSONObject json = new JSONObject();
                    json.put("timestamp", time);
                    // Taken under LOCK so that a build or shuffle publishing on another thread is
                    // not serialised half way.
                    synchronized (LOCK) {
                        json.put("playlist", toJson(playlist));
                    }
                    text = json.toString();
                } catch (JSONException x) {
                    throw new IOException(x);
                }
                File file = new File(ctx.getFilesDir(), filename);
                // Writing to a temp file and renaming it means the old file stays whole until the
                // new one is complete. On a failed rename the temp file is removed.
                File temp = new File(file.getPath() + ".tmp");
                Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("cannot replace " + file);
                }
                // The timestamp changes only after the file has really been replaced.
                timestamp = time;
            } catch (IOException x) {
                failed = true;
                throw x;
            } finally {
                running = false;
                started = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** open() or write() has been called and has not returned yet. */
        public boolean isStarted() {
            return started;
        }

        /** open() or write() is reading or writing the file. */
        public boolean isRunning() {
            return running;
        }

        private static String readText(File file) throws IOException {
            Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    text.append(buffer, 0, n);
                return text.toString();
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("audioFolder", p.audioFolder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("position", p.position);
            // The seed is stored so the order can be derived again. The order itself is stored
            // only once it exists.
            json.put("options", p.options);
            if (p.state != null) {
                JSONArray order = new JSONArray();
                for (int row : p.state)
                    order.put(row);
                json.put("state", order);
            }
            // org.json drops a key whose value is null, and string() reads a missing key back as
            // null, so null fields round-trip.
            json.put("updateDate", p.updateDate);
            json.put("albumArtist", p.albumArtist);
            json.put("imageUrl", p.imageUrl);
            json.put("sourceUrl", p.sourceUrl);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                JSONObject t = new JSONObject();
                t.put("type", item.type.name());
                t.put("location", item.location);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("album", item.album);
                t.put("artist", item.artist);
                t.put("year", item.year);
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist(string(json, "id"), string(json, "name"));
            p.audioFolder = string(json, "audioFolder");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // An absent seed reads as 0, that is, never shuffled.
            p.options = json.optLong("options");
            JSONArray order = json.optJSONArray("state");
            if (order != null) {
                p.state = new int[order.length()];
                for (int i = 0; i < p.state.length; i++)
                    p.state[i] = order.getInt(i);
            }
            p.updateDate = string(json, "updateDate");
            p.albumArtist = string(json, "albumArtist");
            p.imageUrl = string(json, "imageUrl");
            p.sourceUrl = string(json, "sourceUrl");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(t.getString("type")), string(t, "location"), string(t, "title"), string(t, "description"));
                item.album = string(t, "album");
                item.artist = string(t, "artist");
                item.year = string(t, "year");
                p.tracks.add(item);
            }
            // The position is stored as it was. getCurrentIndex() checks it against the rows that
            // were read.
            p.position = json.optInt("position", -1);
            return p;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true for both a missing key and a JSON null. Without it, optString would
            // give "null" for a JSON null.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
