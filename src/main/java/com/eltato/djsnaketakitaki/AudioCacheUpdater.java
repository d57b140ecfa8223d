package com.eltato.djsnaketakitaki;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records a finished download in the map of another cache file and saves that file. The map is
 * the one registered under the file name, else the one read from the file, else a new one. It
 * is registered once saved. It is started with startForegroundService(), so it stays in the
 * foreground until every update it was given is done. The result is broadcast as SAVED (with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT), or CANCELLED or ERROR (with KEY).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String SET_DOWNLOADED = "com.eltato.djsnaketakitaki.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.eltato.djsnaketakitaki.AudioCacheUpdater.broadcast.";
    private static final String AUDIO_CACHE_FILENAME = "com.eltato.djsnaketakitaki.extra.AUDIO_CACHE_FILENAME";
    private static final String KEY = "com.eltato.djsnaketakitaki.extra.KEY";
    private static final String PATH = "com.eltato.djsnaketakitaki.extra.PATH";
    private static final String AUTOPLAY = "com.eltato.djsnaketakitaki.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.eltato.djsnaketakitaki.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 411132;

    /** Updates started but not yet handled. */
    private final AtomicInteger pending = new AtomicInteger();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.createChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pending.incrementAndGet();
        startForeground(NOTIFICATION_ID,
                AudioCacheSaver.buildNotification(this, getString(R.string.updating_audio_cache)));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                setDownloaded(intent);
            }
        } finally {
            if (pending.decrementAndGet() <= 0) {
                pending.set(0);
                stopForeground(true);
            }
        }
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(KEY);
        String path = intent.getStringExtra(PATH);
        // Another action, or a missing file name, key or path, is cancelled.
        if (!SET_DOWNLOADED.equals(intent.getAction()) ||
                filename == null || filename.length() == 0 ||
                key == null || key.length() == 0 ||
                path == null || path.length() == 0) {
            sendResult("CANCELLED", key);
            return;
        }
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            map = new AudioCacheMap(null);
            try {
                AudioCacheLoader.readMap(this, filename, map);
            } catch (FileNotFoundException e) {
                // No file yet: the new map starts empty.
            } catch (IOException e) {
                // An unreadable file is left as it is rather than overwritten.
                sendResult("ERROR", key);
                return;
            }
        }
        map.setPath(key, path);
        map.setSaved(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        try {
            AudioCacheSaver.writeMap(this, filename, map);
        } catch (IOException e) {
            sendResult("ERROR", key);
            return;
        }
        AudioCacheService.registerCache(filename, map);

        Intent i = new Intent();
        i.setAction(BROADCAST + "SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(KEY, key);
        i.putExtra(PATH, path);
        i.putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            i.putExtra(AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void sendResult(String result, String key) {
        Intent i = new Intent();
        i.setAction(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
