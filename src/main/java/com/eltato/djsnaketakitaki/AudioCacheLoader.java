package com.eltato.djsnaketakitaki;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an app-private cache file into the map registered under its name, and registers a new
 * map for it when there is none. The result is broadcast as LOADED, FILE_NOT_FOUND, CANCELLED
 * (no file name) or ERROR, each carrying the FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {
    public static final String FILENAME = "com.eltato.djsnaketakitaki.extra.FILENAME";
    public static final String MERGE_AND_DELETE = "com.eltato.djsnaketakitaki.extra.MERGE_AND_DELETE";

    private static final String BROADCAST = "com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            send("CANCELLED", filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map = AudioCacheService.getCache(filename);
        boolean registered = (map != null);
        if (!registered) {
            map = new AudioCacheMap(null);
        }
        try {
            readMap(this, filename, map);
        } catch (FileNotFoundException e) {
            send("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            send("ERROR", filename, mergeAndDelete);
            return;
        }
        // A new map is registered only once it has been read.
        if (!registered) {
            AudioCacheService.registerCache(filename, map);
        }
        send("LOADED", filename, mergeAndDelete);
    }

    /**
     * Read the app-private file (filename) into (map).
     *
     * @throws FileNotFoundException when there is no such file
     */
    static void readMap(Context context, String filename, AudioCacheMap map)
            throws IOException {
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.read(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // The map has been read already.
            }
        }
    }

    private void send(String result, String filename, boolean mergeAndDelete) {
        Intent i = new Intent();
        i.setAction(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);
        i.putExtra(MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
