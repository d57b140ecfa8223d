package com.eltato.djsnaketakitaki;

/**
 * One record of the audio cache: the bare name of its file under the map's directory, its
 * status, whether it is saved (pinned) and its progress.
 */
public class CacheItem {
    /** The file name under the cache directory, without a path. Empty when none is set. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** {@code true} when the file is saved in the cache. */
    public boolean pinned;
    public int progress;

    /** A new record with no file, status NONE, not pinned and no progress. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** The states of a cached item. */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }
}
