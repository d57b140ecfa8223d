package com.eltato.djsnaketakitaki;

/** Holds the callback for a stream server's status. */
public interface MediaListener {

    /** Gets the status of a stream server, or an error code for its URL. */
    interface ResultListener {
        void onResult(MediaResult result);

        void onError(String url, int errorCode);
    }
}
