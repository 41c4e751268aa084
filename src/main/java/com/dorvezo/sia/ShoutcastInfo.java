package com.dorvezo.sia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a Shoutcast stream as its 7.html page gives it: the body
 * "current,status,peak,max,unique,bitrate,song title". A status other than 0 means the source is
 * online. empty() is the one "no info" instance; callers compare it by identity.
 */
public final class ShoutcastInfo {
    /**
     * empty() must keep returning this one object, as callers test for it with ==.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
    /**
     * Non-greedy and DOTALL: takes the text of the first body, line breaks included.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page: the text of its body (the whole page when it has no body tag) must be
     * six whole numbers and the song title, comma separated; the title may hold commas. Returns
     * null for any other page.
     */
    public static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        // A limit of 7 keeps commas in the title: "5,1,9,100,7,128,Hello, World" gives the title
        // "Hello, World". Fewer than six commas cannot be a status page.
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A field that is not an int, an empty one included, rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
