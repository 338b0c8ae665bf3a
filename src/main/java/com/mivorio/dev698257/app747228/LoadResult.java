/*
 * Turns a comma-separated status text into six integer counts and a song title. parse returns null
 * for malformed input, and empty hands out one shared instance.
 */
package com.mivorio.dev698257.app747228;

/**
 * A SHOUTcast server's status line from /7.html: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song playing.
 */
public final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** The result that stands for nothing known; compared by identity. */
    static LoadResult empty() {
        return EMPTY;
    }

    String getCurrentSong() {
        return songTitle;
    }

    /** Null unless the text holds the six numbers and a song title. */
    static LoadResult parse(String text) {
        // Tags are stripped first, and the split stops at seven fields so commas inside the title
        // survive: "<body>12,1,40,100,9,128,A, B</body>" gives 12 current listeners, bitrate 128
        // and title "A, B".
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, such as "12,1" alone, gives null.
        if (fields.length < 7) return null;
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            // A field that is not an integer makes the whole parse return null rather than a
            // half-filled result.
            return null;
        }
    }
}
