package com.eltato.djsnaketakitaki;

/**
 * Told about every status set on an audio cache item.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
