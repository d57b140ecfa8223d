package com.eltato.djsnaketakitaki;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given as its URI. A file whose tags cannot be read gives
 * empty strings.
 */
public class RemoteTagTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    public RemoteTagTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if ((uri == null) || (uri.length() == 0)) {
            return emptyTags();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return emptyTags();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
