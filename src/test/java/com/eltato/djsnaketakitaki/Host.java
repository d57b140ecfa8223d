package com.eltato.djsnaketakitaki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric: creates each service once, as the system
 * does, hands its binder to bindService, runs the intents the app starts, and lets the main looper
 * and the services' worker threads run.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    Host() {
        // Each test is a new process: no receivers, cache maps or playlist are left from the last.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio441113_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(new Intent("com.eltato.djsnaketakitaki.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.eltato.djsnaketakitaki.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    private void bindable(Intent intent) {
        Service service = service(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        bound.add(intent.getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what has been started and what the main looper holds, once. */
    boolean step() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            // A bind without an action is no start; the app starts its other services without one.
            if ((intent.getAction() != null) || !bound.contains(intent.getComponent().getClassName())) {
                service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    /** Runs the app until (condition) holds; false after ten seconds without it. */
    boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Runs the app until nothing has been started for a quarter of a second. */
    void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 250) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            sleep(10);
        }
    }

    /**
     * Saves a list of these tracks as the screen's saved playlist, as the app itself does, so that
     * the next start loads it. Entry i of each array describes track i.
     */
    void savePlaylist(String[] files, String[] titles, String[] trackTypes) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null, "Taki Taki");
        expander.assetPath = "Audio441113/playlist_866588_612866_441113";
        expander.ownerClass = Audio441113.class.getName();
        expander.setTracks(files, titles, titles, trackTypes);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio441113_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistStorage(expander.build()).write(out);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
