/*
 * Exercises the cache downloads of Audio441113 under Robolectric. Each test saves a one-track
 * playlist whose file a StubServer serves from a temporary folder, then launches the screen. It
 * picks row 0's context-menu entries through onContextItemSelected. It then polls
 * AudioCacheService records, files on disk, notifications and local broadcasts through Host.until,
 * which runs started intents and the main looper between polls. Because of that polling, every
 * check waits for the service's worker rather than expecting a result when the choice returns. The
 * server is made in setUp and closed in tearDown.
 */
package com.eltato.djsnaketakitaki;

import static com.eltato.djsnaketakitaki.CacheTest.P;
import static com.eltato.djsnaketakitaki.CacheTest.SHARED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.StubServer;

/** Downloads into the cache from the row context menu, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Body size in bytes, 200 * 1024 = 204800; the tests compare it with the cached file's length
     * and with the progress notification's maximum.
     */
    private static final int SIZE = 200 * 1024;
    /**
     * Gives each test a fresh root for the server to serve from, so song.wav written there is
     * reachable as files/song.wav.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private AudioCacheService cache;
    private StubServer stub;
    /**
     * The track's remote address, which is also the key the cache stores its record under.
     */
    private String url;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        byte[] body = new byte[SIZE];
        // A fixed seed gives the same 204800 bytes on every run.
        new Random(1).nextBytes(body);
        // Written before the server is made, so the url built below already points at an existing
        // file.
        Files.write(folder.getRoot().toPath().resolve("song.wav"), body);
        stub = new StubServer(folder.getRoot());
        url = stub.url("files/song.wav");
        // Saved before start() runs, so the activity loads this single FILE track titled Song as
        // row 0.
        host.savePlaylist(new String[] {url}, new String[] {"Song"}, new String[] {"FILE"});
    }

    @After
    public void tearDown() {
        // Closing the server in an After method frees it even when a test fails partway.
        stub.close();
    }

    private Audio441113 start() {
        // Builds, creates and shows the activity in one call.
        Audio441113 activity = Robolectric.buildActivity(Audio441113.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits up to ten seconds for an adapter with at least one row; after that, settle runs
        // the app until nothing has been started for 250 ms, so loading work ends before a menu
        // entry is chosen.
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        host.settle();
        return activity;
    }

    /** The row context menu's entry of (group) for list row (index). */
    private static boolean choose(Audio441113 activity, int group, int index) {
        // The item id carries the row index and the group id selects the entry; calling the
        // activity's handler directly stands for a long press followed by a choice.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    private CacheItem.Status status(String key) {
        // Rereads the record each time, so polling it inside until sees the status the worker last
        // set.
        return cache.getItem(key).status;
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() {
        Audio441113 activity = start();
        assertTrue(choose(activity, 12, 0));
        // Group 12 on row 0 must end with status DOWNLOADED; a partial write would then fail the
        // length check below.
        assertTrue(host.until(() -> status(url) == CacheItem.Status.DOWNLOADED));
        File file = new File(cache.getCachedPath(url));
        assertEquals(SIZE, file.length());
        assertTrue(cache.isSaved(url));
        // The record is written to the shared cache file.
        assertTrue(host.until(() -> CacheTest.savedRecord(host.app, SHARED, url).pinned));
        // Asked again, it is found in the cache, with no download notification left behind.
        assertTrue(choose(activity, 12, 0));
        // settle gives the repeated request time to post whatever it would, so the null check is
        // not made too early.
        host.settle();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));

        // Registered before group 19 is chosen, so a DELETED broadcast sent right away is still
        // caught; its FROM_URI extra is what lands in the list.
        List<String> deleted = CacheTest.receive(host.app, P + "AudioCache.broadcast.DELETED", P + "extra.FROM_URI");
        assertTrue(choose(activity, 19, 0));
        assertTrue(host.until(() -> deleted.contains(url)));
        // Once the broadcast names the url, both the file and the saved flag must be gone.
        assertFalse(file.exists());
        assertFalse(cache.isSaved(url));
    }

    @Test
    public void playAndDownloadPlaysTheLocalCopy() {
        List<DataSource> played = new ArrayList<>();
        // Records every DataSource handed to a shadow player and reports a 2000 ms track prepared
        // without delay, so the list's last entry is what the service played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        Audio441113 activity = start();
        // Group 11 on row 0 must start playback.
        assertTrue(choose(activity, 11, 0));
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.until(audio::isPlaying));
        String local = cache.getCachedPath(url);
        assertTrue(new File(local).exists());
        // The checks show the cached file was played: the last source is the local path and
        // isStreaming is false, while the current item still reports the remote url.
        assertEquals(DataSource.toDataSource(local), played.get(played.size() - 1));
        assertFalse(audio.isStreaming());
        assertEquals(url, audio.getCurrentItem().uri);

        // Asked again once it is in the cache, it plays the local copy at once.
        assertTrue(choose(activity, 17, 0));
        // Group 17 stops playback first, so the next group 11 has to start it again with the file
        // already cached.
        assertTrue(host.until(() -> !audio.isPlaying()));
        assertTrue(choose(activity, 11, 0));
        assertTrue(host.until(audio::isPlaying));
    }

    @Test
    public void cancelEndsARunningDownloadWithoutAFile() {
        Audio441113 activity = start();
        // Slowing the server keeps the transfer running while the progress is read and the cancel
        // is sent.
        stub.setDelayMillis(30);
        assertTrue(choose(activity, 12, 0));
        // The progress notification shows while it runs.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification reports progress above zero, which shows the
        // transfer has begun.
        assertTrue(host.until(() -> {
            Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }));
        assertEquals(CacheItem.Status.DOWNLOADING, status(url));
        // While running, the record is DOWNLOADING and the notification's maximum is the full
        // 204800 bytes.
        assertEquals(SIZE, shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Group 13 on row 0 must move the running download to CANCELLED.
        assertTrue(choose(activity, 13, 0));
        assertTrue(host.until(() -> status(url) == CacheItem.Status.CANCELLED));
        // Neither the file nor a part of it is left.
        assertArrayEquals(new String[0], new File(cache.getCachedPath(url)).getParentFile().list());
    }

    @Test
    public void htmlPagesAndHttpErrorsAreRefused() {
        // Each ERROR broadcast appends its message extra to this list.
        List<String> errors = CacheTest.receive(host.app, P + "AudioCache.broadcast.ERROR", P + "extra.ERROR_MESSAGE");
        String page = stub.url("page.html");
        String missing = stub.url("files/none.wav");
        for (String from : new String[] {page, missing}) {
            // Sent straight to the service, bypassing the activity; Host.step delivers these
            // because they carry an action.
            host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app,
                    AudioCacheService.class).putExtra(P + "extra.FROM_URI", from));
        }
        // Both must fail: page.html is refused for content type text/html, and none.wav gets HTTP
        // 404 because the folder has no such file.
        assertTrue(host.until(() -> errors.size() == 2));
        assertTrue(errors.contains(host.app.getString(R.string.download_refused_content_type, "text/html")));
        assertTrue(errors.contains(host.app.getString(R.string.download_failed_http, 404)));
        for (String from : new String[] {page, missing}) {
            // Each failed url keeps an ERROR record and leaves no file at its cached path.
            assertEquals(CacheItem.Status.ERROR, status(from));
            assertFalse(new File(cache.getCachedPath(from)).exists());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() {
        Audio441113 activity = start();
        assertTrue(choose(activity, 12, 0));
        // Before it ends, another screen switches the service to its own cache file.
        cache.setCurrentFile("Other_cache.dat", false);
        // The download still completes into SHARED, the file it began under, even though the
        // service has switched files meanwhile.
        assertTrue(host.until(() -> CacheTest.savedRecord(host.app, SHARED, url).pinned));
        CacheItem item = CacheTest.savedRecord(host.app, SHARED, url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(AudioCacheService.getCache(SHARED).isSaved(url));
        assertEquals(SIZE, new File(AudioCacheService.getCache(SHARED).getPath(url)).length());
        // The service's map after the switch holds no record for the url.
        assertFalse(cache.hasItem(url));
    }
}
