package com.eltato.djsnaketakitaki;

/** Gets the tags of a track; metadata may be null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
