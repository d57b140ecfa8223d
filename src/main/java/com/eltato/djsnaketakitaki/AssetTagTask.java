package com.eltato.djsnaketakitaki;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as an open descriptor. The descriptor is closed when
 * the task is done with it. A file whose tags cannot be read gives empty strings.
 */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    public AssetTagTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (descriptor == null) {
            return emptyTags();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return emptyTags();
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException | RuntimeException e) {
                // A failed close does not keep the tags from the listener.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
