/*
 * Declares the calls a client makes on the audio cache. It covers progress and status updates by
 * url, starting a download that may autoplay through a PendingIntent, pinning and deleting, and
 * lookups by id of a record, its saved state and its cached file path.
 */
package com.eltato.djsnaketakitaki;

import android.app.PendingIntent;

/**
 * The calls that clients make on the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheApi {
    public abstract void setProgress(String url, int progress);

    public abstract void setStatus(String url, CacheItem.Status status);

    public abstract boolean download(String url, boolean overwrite, boolean autoplay,
                                     PendingIntent autoplayIntent);

    public abstract void setPinned(String url, boolean isPinned);

    public abstract boolean deleteCache(String url);

    public abstract CacheItem getItem(String id);

    public abstract boolean hasItem(String id);

    public abstract boolean isSaved(String id);

    public abstract String getCachedPath(String id);
}
