package com.eltato.djsnaketakitaki;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A missing path, or a file that is not there, counts as
        // not deleted.
        boolean deleted = false;
        if (paths != null && paths.length > 0 &&
                paths[0] != null && paths[0].length() > 0) {
            deleted = new File(paths[0]).delete();
        }
        return Boolean.valueOf(deleted);
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onComplete(deleted != null && deleted.booleanValue());
        }
    }

    /** Told on the main thread whether the file was deleted. */
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }
}
