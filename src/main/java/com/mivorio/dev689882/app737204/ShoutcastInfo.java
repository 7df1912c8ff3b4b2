/*
 * Holds a station's Shoutcast status, made only by parse from a status page or as the shared EMPTY
 * instance. parse keeps only the page body, decodes its HTML to text, splits it into at most seven
 * fields and maps them by position into the constructor's order.
 */
package com.mivorio.dev689882.app737204;

import android.text.Html;

/**
 * A station's status as its Shoutcast status page (7.html) tells it: on air or not, listeners
 * now (and of them, distinct addresses), the peak and the maximum, the bitrate in kbit/s and the
 * song playing.
 */
public class ShoutcastInfo {

    /**
     * The one instance returned by empty() and by every failed parse, which is why callers can
     * compare by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 1 when a source is on air, else 0. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The info of a station whose status is unknown; callers compare by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing, "" when the station names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page, whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * (the title may hold commas); empty() when the page is no such thing.
     */
    @SuppressWarnings("deprecation")
    static ShoutcastInfo parse(String page) {
        // The regex drops everything up to and including the opening body tag and everything from
        // the closing tag on; fromHtml then turns the rest into text, decoding entities.
        String body = Html.fromHtml(page.replaceAll("(?is).*<body[^>]*>|</body>.*", "")).toString();
        // The limit keeps commas inside the title: "5,1,10,100,4,128,A, B" gives the title "A, B".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A non-number in any of the first six fields, or one outside int range, yields
                // EMPTY.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        // Fields map out of order: "5,1,10,100,4,128,Song" gives online 1, current 5, unique 4,
        // peak 10, max 100 and bitrate 128.
        return new ShoutcastInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
                fields[6].trim());
    }
}
