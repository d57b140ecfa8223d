package com.eltato.djsnaketakitaki;

/**
 * A stream server's status as read from its SHOUTcast status page. empty() is the one shared
 * "no result" instance; callers compare with it by identity.
 */
public class MediaResult {
    private static final MediaResult EMPTY = new MediaResult(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is down, otherwise up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle;

    /** The arguments are in the order of the fields on the status page. */
    MediaResult(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song now playing, "" when none. */
    public String getSongTitle() {
        return (songTitle != null) ? songTitle : "";
    }

    public static MediaResult empty() {
        return EMPTY;
    }
}
