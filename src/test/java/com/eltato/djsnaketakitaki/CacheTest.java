/*
 * Robolectric tests of the audio cache, each with a fresh Host. The first test seeds the shared
 * and the screen's own cache files, starts the Audio441113 screen, and follows the merge, the
 * check of records against their files, and a save and reload. The second test runs a map through
 * write, read and merge in memory. The third test covers load failures. Because the service
 * answers later, the tests wait on conditions with host.until or on broadcasts gathered by receive
 * rather than asserting at once.
 */
package com.eltato.djsnaketakitaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The audio cache the screen opens, merges, reconciles, saves and loads. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the service's action, broadcast and extra names.
     */
    static final String P = "com.eltato.djsnaketakitaki.";
    static final String SHARED = "audio_cache.dat";
    /**
     * The cache file named after the Audio441113 screen; the start merges it into the shared file
     * and deletes it.
     */
    static final String OWN = "Audio441113_cache.dat";
    static final String A = "http://127.0.0.1:9/files/a.wav";
    static final String B = "http://127.0.0.1:9/files/b.wav";
    static final String C = "http://127.0.0.1:9/files/c.wav";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /** The values of (extra) of each local broadcast (action) from now on. */
    static List<String> receive(Context context, String action, String extra) {
        // Filled as broadcasts arrive, so callers wait on its size or contents.
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // An intent's categories must all appear in the filter, so broadcasts sent with
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getStringExtra(extra));
            }
        }, filter);
        return got;
    }

    /** The record of (key) in the app-private cache file (filename), empty when unreadable. */
    static CacheItem savedRecord(Context context, String filename, String key) {
        // Starts from an empty map, so the result holds only what the file had.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            AudioCacheLoader.readMap(context, filename, map);
        } catch (IOException e) {
            return CacheItem.empty();
        }
        return map.getItem(key);
    }

    private static void record(AudioCacheMap map, String key, String file, CacheItem.Status status) {
        map.setPath(key, file);
        map.setStatus(key, status);
    }

    private void command(String action, String filename) {
        // For example, "SAVE_CACHE" gives the action
        // "com.eltato.djsnaketakitaki.AudioCache.action.SAVE_CACHE".
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(P + "extra.FILENAME", filename));
    }

    @Test
    public void startOpensTheSharedFileMergesTheOwnOneAndSyncsRecords() throws IOException {
        AudioCacheMap shared = new AudioCacheMap(null);
        File dir = new File(shared.getDirectory());
        dir.mkdirs();
        // Only A has a file on disk, so the later check of records against files keeps A and
        // resets B.
        assertTrue(new File(dir, "a.wav").createNewFile());
        record(shared, A, "a.wav", CacheItem.Status.DOWNLOADED);
        record(shared, B, "b.wav", CacheItem.Status.DOWNLOADED); // its file is gone
        AudioCacheSaver.writeMap(host.app, SHARED, shared);
        AudioCacheMap own = new AudioCacheMap(null);
        // C exists only in the own file; finding it in the service proves the merge.
        record(own, C, "c.wav", CacheItem.Status.CANCELLED);
        AudioCacheSaver.writeMap(host.app, OWN, own);
        host.savePlaylist(new String[] {A, B}, new String[] {"A", "B"}, new String[] {"FILE", "FILE"});

        ActivityController<Audio441113> screen = Robolectric.buildActivity(Audio441113.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Passes only once the list shows both playlist tracks, C has been merged in, and the own
        // file has been deleted.
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && cache.hasItem(A) && cache.hasItem(C) && !host.app.getFileStreamPath(OWN).exists()));
        assertEquals(SHARED, cache.currentFile);
        // The deleted own file is remembered as not found, so it is not merged again.
        assertTrue(AudioCacheService.isNotFound(host.app, OWN));
        assertEquals("c.wav", cache.getItem(C).fileName);

        // The sync runs at bind time, before a cold start has loaded the file: the next start
        // reconciles the loaded records with the files.
        screen.stop().start();
        // After the restart, A is saved because its file exists, and B drops to NONE because its
        // file does not.
        assertTrue(host.until(() -> cache.isSaved(A) && cache.getItem(B).status == CacheItem.Status.NONE));
        assertFalse(cache.isSaved(B));

        // SAVE_CACHE writes the map; gone from memory (as in a new process), LOAD_CACHE reads it back.
        List<String> saved = receive(host.app, P + "AudioCache.broadcast.SAVED", P + "extra.FILENAME");
        command("SAVE_CACHE", SHARED);
        assertTrue(host.until(() -> saved.contains(SHARED)));
        AudioCacheMap before = cache.cacheMap;
        // Dropping the registered map makes LOAD_CACHE read the file, and the new map object shows
        // that it did.
        AudioCacheService.registerCache(SHARED, null);
        command("LOAD_CACHE", SHARED);
        assertTrue(host.until(() -> cache.cacheMap != before));
        assertTrue(cache.cacheMap == AudioCacheService.getCache(SHARED));
        assertTrue(cache.isSaved(A));
        assertEquals(CacheItem.Status.NONE, cache.getItem(B).status);

        // A change made while a save runs still counts as one: a save only if changed writes it.
        cache.saveCache(SHARED);
        // The pause lets the save get under way before B changes.
        Host.sleep(5);
        cache.setStatus(B, CacheItem.Status.QUEUED);
        // The second SAVED is the save started above, still only two broadcasts.
        assertTrue(host.until(() -> saved.size() == 2));
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // The third SAVED shows that the change made during the save still marked the map as
        // changed.
        assertTrue(host.until(() -> saved.size() == 3));
    }

    @Test
    public void mapFileRoundTripKeepsNewerRecordsAndMergeTakesTheNewerMap() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        record(map, A, "a.wav", CacheItem.Status.DOWNLOADED);
        map.setSaved(A, true);
        map.setProgress(A, 42);
        record(map, B, "b.wav", CacheItem.Status.ERROR);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));
        byte[] file = bytes.toByteArray();

        AudioCacheMap copy = new AudioCacheMap(null);
        // Setting B before the read shows that the read does not overwrite a record that is newer.
        copy.setStatus(B, CacheItem.Status.PLAYING); // newer than the file
        copy.read(new DataInputStream(new ByteArrayInputStream(file)));
        CacheItem a = copy.getItem(A);
        // The saved flag comes back as pinned, alongside the file name, status and progress.
        assertEquals(Arrays.asList("a.wav", CacheItem.Status.DOWNLOADED, true, 42),
                Arrays.asList(a.fileName, a.status, a.pinned, a.progress));
        // The path is rebuilt from the map's directory and the stored file name.
        assertEquals(new File(map.getDirectory(), "a.wav").getPath(), copy.getPath(A));
        assertEquals(CacheItem.Status.PLAYING, copy.getStatus(B));

        // Another version, or a file cut short, adds nothing.
        AudioCacheMap empty = new AudioCacheMap(null);
        byte[] otherVersion = file.clone();
        otherVersion[3] = 9;
        assertThrows(IOException.class,
                () -> empty.read(new DataInputStream(new ByteArrayInputStream(otherVersion))));
        byte[] cut = Arrays.copyOf(file, file.length - 2);
        assertThrows(IOException.class,
                () -> empty.read(new DataInputStream(new ByteArrayInputStream(cut))));
        // Neither failed read left any record behind.
        assertFalse(empty.hasItem(A));

        // Merging in the map held in memory adds copies of its records, which win over older ones.
        AudioCacheMap other = new AudioCacheMap(null);
        record(other, B, "new.wav", CacheItem.Status.DOWNLOADED);
        record(other, C, "c.wav", CacheItem.Status.QUEUED);
        copy.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, copy.getStatus(B));
        assertEquals(CacheItem.Status.QUEUED, copy.getStatus(C));
        // A, which the other map lacks, keeps its own record.
        assertEquals(CacheItem.Status.DOWNLOADED, copy.getStatus(A));
        // Merged records are copies, so later changes to the other map do not reach this one.
        assertNotSame(other.getItem(C), copy.getItem(C));
    }

    @Test
    public void loaderReportsMissingAndUnreadableFiles() throws IOException {
        List<String> errors = receive(host.app, P + "AudioCache.broadcast.ERROR", P + "extra.FILE");
        // The few bytes here cannot be read as a cache map, so the load fails.
        try (OutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 0, 0, 7});
        }
        command("LOAD_CACHE", "bad.dat");
        assertTrue(host.until(() -> errors.size() == 1));
        // A failed load registers no map under the file name.
        assertNull(AudioCacheService.getCache("bad.dat"));
        // A file that does not exist also ends in an ERROR broadcast when loaded directly.
        command("LOAD_CACHE", "none.dat");
        assertTrue(host.until(() -> errors.size() == 2));

        // A missing file to merge is marked as not found, with no error.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheLoader.FILENAME, "gone.dat")
                .putExtra(AudioCacheLoader.MERGE_AND_DELETE, true));
        assertTrue(host.until(() -> AudioCacheService.isNotFound(host.app, "gone.dat")));
        // Settling lets any late work finish, so an error sent for the merge would be counted
        // before the check.
        host.settle();
        assertEquals(2, errors.size());
    }
}
