/*
 * Each start raises a pending count and puts the service in the foreground. The worker thread then
 * writes the registered map and broadcasts the outcome, and the save that brings the count to zero
 * leaves the foreground. writeMap, createChannel and buildNotification are static so that
 * AudioCacheUpdater can share them.
 */
package com.eltato.djsnaketakitaki;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the map registered under FILENAME to that app-private file. It is started with
 * startForegroundService(), so it stays in the foreground until every save it was given is
 * done. The result is broadcast as SAVED, CANCELLED (no map registered) or ERROR, each
 * carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The same string as AudioCacheLoader.FILENAME, so one extra names the file for both services
     * and for their broadcasts.
     */
    private static final String FILENAME = "com.eltato.djsnaketakitaki.extra.FILENAME";
    /**
     * The action of each broadcast is this prefix plus the result, as in
     * "...AudioCacheSaver.broadcast.SAVED".
     */
    private static final String BROADCAST = "com.eltato.djsnaketakitaki.AudioCacheSaver.broadcast.";
    /**
     * Differs from AudioCacheUpdater's 411132, so the two services post separate foreground
     * notifications.
     */
    private static final int NOTIFICATION_ID = 411131;

    /** Saves started but not yet handled. */
    private final AtomicInteger pending = new AtomicInteger();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand, so the channel exists before
        // startForeground posts on it.
        createChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The count goes up here and down in onHandleIntent. With two quick starts it reaches 2:
        // the first save brings it to 1 and keeps the foreground, and the second brings it to 0
        // and stops it.
        pending.incrementAndGet();
        // Called on every start, since a service started with startForegroundService() must call
        // startForeground. The same id reuses one notification.
        startForeground(NOTIFICATION_ID,
                buildNotification(this, getString(R.string.saving_audio_cache)));
        // IntentService queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A null intent passes a null file name on to getCache.
            String filename = (intent != null) ? intent.getStringExtra(FILENAME) : null;
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                send("CANCELLED", filename);
            } else {
                try {
                    writeMap(this, filename, map);
                    send("SAVED", filename);
                } catch (IOException e) {
                    send("ERROR", filename);
                }
            }
        } finally {
            // Runs in finally, so CANCELLED and ERROR saves also count down. The reset to zero
            // makes the next start count from one.
            if (pending.decrementAndGet() <= 0) {
                pending.set(0);
                stopForeground(true);
            }
        }
    }

    /** Write (map) to the app-private file (filename), replacing it. */
    static void writeMap(Context context, String filename, AudioCacheMap map)
            throws IOException {
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // An IOException from close is not caught here, so onHandleIntent broadcasts ERROR.
            out.close();
        }
    }

    /**
     * Create the "audio_cache" notification channel on Android O and later, as
     * AudioCacheService does.
     */
    static void createChannel(Context context) {
        // Notification channels exist only from Android O. Earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel =
                        new NotificationChannel("audio_cache",
                                context.getString(R.string.audio_manager_notification_channel),
                                NotificationManager.IMPORTANCE_LOW);
                // Hidden on the lock screen, with no badge, light or vibration, to match
                // IMPORTANCE_LOW.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /** A quiet ongoing notification on the "audio_cache" channel. */
    static Notification buildNotification(Context context, String title) {
        // setOnlyAlertOnce keeps the repeated startForeground calls from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void send(String result, String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
