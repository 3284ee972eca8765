/*
 * Parses a stream status page into listener counts, bitrate and song title, and offers one shared
 * empty instance for a missing page.
 */
package com.pelririx.ostspidermansongs;

/**
 * A stream's status as its SHOUTcast-style status page (7.html) gives it; status 0 = offline.
 */
public class TrackInfo2 {
    /**
     * Title "" and every count 0, so its status reads as offline.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    private TrackInfo2(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one "no info" instance; callers compare with ==. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the page named none. */
    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Reads a 7.html page, "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE" inside tags; the song title is everything after the sixth comma.
     * Returns null for a null page or one of another form.
     */
    public static TrackInfo2 parse(String html) {
        if (html == null) {
            return null;
        }
        // Strips tags, then splits at most seven ways so commas inside the title stay in it:
        // "5,1,9,100,4,128,Band - Song" gives parts[0] "5" and parts[6] "Band - Song".
        String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            // Any count that is not an integer rejects the whole page with null, rather than
            // returning a partly filled object.
            TrackInfo2 info = new TrackInfo2(parts[6].trim());
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
