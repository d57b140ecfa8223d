package com.eltato.djsnaketakitaki;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's details for the track info dialog. The
 * activity keeps the running one in infoTask so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a file on the main thread. A tag that could not be read is "", never
     * null. Not called when the task was cancelled.
     */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /** Title, artist, album and year, all "". */
    static String[] emptyTags() {
        return new String[]{"", "", "", ""};
    }

    /** Title, artist, album and year from the retriever, each "" when absent. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] == null) {
                tags[i] = "";
            }
        }
        return tags;
    }

    /** Releases the retriever. Newer platforms declare an IOException here; it is ignored. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }

    /** Hands the tags to the listener, if there is one. */
    static void deliver(Listener listener, String[] tags) {
        if (listener != null) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
