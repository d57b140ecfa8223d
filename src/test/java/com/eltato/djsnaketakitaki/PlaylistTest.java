/*
 * Drives the playlist screen and its manager service under Robolectric to check when a saved
 * playlist file is reused or rebuilt, how refresh and manager requests end, and how a built
 * playlist moves between tracks. The tests seed or corrupt the saved JSON file through host, or
 * age its savedAt stamp, and then start the activity. They poll host.until for the saved status,
 * the broadcast count or the rows the adapter holds. Status is read back through the manager's
 * readStatus, and the current list through its static getCurrentPlaylist, which some tests clear
 * or compare by identity.
 */
package com.eltato.djsnaketakitaki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Playlist persistence, and the playlist rules that playing rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist file in the app's private files folder; age and the corrupt-file
     * test edit it in place.
     */
    private static final String FILE = "Audio441113_playlist.json";
    private final Host host = new Host();

    /**
     * Gives the titles in the order the adapter's playlist holds them, or an empty array while the
     * list has no adapter, so callers can poll before loading ends.
     */
    private String[] titles(Audio441113 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        if (list.getAdapter() == null) {
            return new String[0];
        }
        Playlist p = ((PlaylistAdapter) list.getAdapter()).playlist;
        String[] titles = new String[p.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = p.getItem(i).title;
        }
        return titles;
    }

    /**
     * Status as the manager last recorded it, read through the application context.
     */
    private PlaylistStatus status() {
        return Audio441113_PlaylistManager.readStatus(host.app);
    }

    /** Moves the saved file's time stamp (ms) into the past. */
    private void age(long ms) throws Exception {
        // Needs the file to exist and to hold a numeric savedAt field, or it throws; only that
        // field changes, and the rest is written back as parsed.
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", json.getLong("savedAt") - ms);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts save broadcasts to tell the load-and-resave path apart from a rebuild.
     */
    @Test
    public void aListSavedLessThanADayAgoIsLoadedAndAStaleOneRebuilt() throws Exception {
        // One-element array, so the anonymous receiver can raise a count that the polling lambdas
        // read.
        int[] saves = {0};
        IntentFilter filter = new IntentFilter(Audio441113_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // With the default category in the filter, save broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves[0]++;
            }
        }, filter);
        // Two entries, the second a live stream whose type the load must keep.
        host.savePlaylist(new String[]{"a.wav", "http://127.0.0.1:1/radio"}, new String[]{"Saved", "Radio"},
                new String[]{"FILE", "LIVE_STREAM"});
        // 86400000 ms is one day; less one minute, the file is 23 h 59 min old and still counts as
        // fresh.
        age(86400000L - 60000L);

        // The loaded list is the same list, saved again at once, and once more on stop.
        ActivityController<Audio441113> first = Robolectric.buildActivity(Audio441113.class).setup();
        // First save: the loaded list written back right after start.
        assertTrue(host.until(() -> saves[0] == 1));
        assertArrayEquals(new String[]{"Saved", "Radio"}, titles(first.get()));
        Playlist loaded = Audio441113_PlaylistManager.getCurrentPlaylist();
        // The id joins the activity class name with the asset folder path.
        assertEquals(Audio441113.class.getName() + "/Audio441113/playlist_866588_612866_441113", loaded.id);
        assertTrue(loaded.getItem(1).trackType.isLiveStream());
        first.stop();
        // Second save, from stopping the screen; from here on savedAt is the stop time.
        assertTrue(host.until(() -> saves[0] == 2));
        // Now a day plus a minute old, so the next start treats the file as stale.
        age(86400000L + 60000L);

        Audio441113 second = Robolectric.buildActivity(Audio441113.class).setup().get();
        assertTrue(host.until(() -> saves[0] == 3));
        // Rebuilt from the defaults, Track 1 and Track 2, not from the saved titles; that rebuild
        // was the third save.
        assertArrayEquals(new String[]{"Track 1", "Track 2"}, titles(second));
    }

    @Test
    public void anUnreadableFileIsRebuiltLikeAMissingOne() throws Exception {
        // Overwrites the playlist file with text that is not valid JSON.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{ not json".getBytes(StandardCharsets.UTF_8));
        }
        Audio441113 activity = Robolectric.buildActivity(Audio441113.class).setup().get();
        // Both must hold: the rebuild is saved and the two default rows are shown.
        assertTrue(host.until(() -> status() == PlaylistStatus.SAVED && titles(activity).length == 2));
        // The bad content has been replaced by the rebuilt list.
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8).contains("\"Track 2\""));
    }

    @Test
    public void refreshRebuildsTheListWithItsProgressIndicatorOnUntilDone() {
        ActivityController<Audio441113> screen = Robolectric.buildActivity(Audio441113.class).setup();
        Audio441113 activity = screen.get();
        // Lets the first build finish, so the refresh below starts from a saved state.
        assertTrue(host.until(() -> status() == PlaylistStatus.SAVED));
        // Recreates the toolbar menu so the refresh item can be looked up.
        activity.invalidateOptionsMenu();
        host.step();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        assertTrue(activity.onOptionsItemSelected(refresh));
        // The item's expanded action view is the progress indicator; it collapses once the rebuild
        // ends.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertTrue(host.until(() -> !MenuItemCompat.isActionViewExpanded(refresh)));
        assertTrue(host.until(() -> status() == PlaylistStatus.SAVED));

        // A refresh that ends after the screen is left hands the rebuilt list to the service.
        assertTrue(activity.onOptionsItemSelected(refresh));
        screen.pause().stop();
        // Taken after leaving the screen; the rebuilt list must be a new instance, compared by
        // reference.
        Playlist before = Audio441113_PlaylistManager.getCurrentPlaylist();
        assertTrue(host.until(() -> Audio441113_PlaylistManager.getCurrentPlaylist() != before
                && status() == PlaylistStatus.SAVED));
        // Lets the hand-off reach the service before the identity check.
        host.settle();
        assertSame(Audio441113_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void requestsWithoutAListOrFileFailAndCancelStopsALoad() throws Exception {
        Audio441113_PlaylistManager manager = host.service(Audio441113_PlaylistManager.class);
        // Bare action strings, built as the prefix plus "action." plus a name, with no extras.
        String prefix = Audio441113_PlaylistManager.getActionPrefix() + "action.";
        // No current list, so expanding and saving have nothing to work on.
        Audio441113_PlaylistManager.setCurrentPlaylist(null);

        // Each request gets its own start id, 1 to 5, and the test waits for its status before
        // sending the next.
        manager.onStartCommand(new Intent(prefix + "EXPAND"), 0, 1);
        assertTrue(host.until(() -> status() == PlaylistStatus.ERROR_EXPANDING));
        // A load intent that names no file ends in a loading error.
        manager.onStartCommand(new Intent(prefix + "LOAD"), 0, 2);
        assertTrue(host.until(() -> status() == PlaylistStatus.ERROR_LOADING));
        manager.onStartCommand(new Intent(prefix + "SAVE"), 0, 3);
        assertTrue(host.until(() -> status() == PlaylistStatus.ERROR_SAVING));

        host.savePlaylist(new String[]{"a.wav"}, new String[]{"Saved"}, new String[]{"FILE"});
        // The cancel goes in before the load intent; the load then ends as CANCELLED_LOADING, with
        // no list set and the manager idle.
        manager.onStartCommand(new Intent(prefix + "CANCEL"), 0, 4);
        manager.onStartCommand(Audio441113_PlaylistManager.createLoadIntent(host.app, FILE), 0, 5);
        assertTrue(host.until(() -> status() == PlaylistStatus.CANCELLED_LOADING));
        assertNull(Audio441113_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audio441113_PlaylistManager.isBusy(host.app));
    }

    @Test
    public void movesFollowTheShuffleOrderAndTheRepeatMode() {
        // Three tracks a, b, c titled A, B, C; the last two arrays stay empty.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[0], new String[0]);
        Playlist p = expander.build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Play order is 2, 0, 1, so starting at index 2 puts the list at the first position of
        // that order.
        p.shuffleOrder = java.util.Arrays.asList(2, 0, 1);
        p.setCurrentIndex(2);

        // Manual next takes 2 to 0; a track end then takes 0 to 1, the last position in the order.
        assertTrue(p.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.Trigger.TRACK_END));
        assertEquals(1, p.getCurrentIndex());
        // At the end of the order, with the repeat mode the list was built with, a track-end move
        // fails and the index stays 1.
        assertFalse(p.moveToNext(Playlist.Trigger.TRACK_END));
        assertEquals(1, p.getCurrentIndex());

        // ONE_TRACK: a track end stays on 1 and counts as a move, but a manual next from the last
        // position still fails.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.Trigger.TRACK_END));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.moveToNext(Playlist.Trigger.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS: a track end wraps from the last position to the first, index 2; previous
        // then wraps back to the last, index 1.
        assertTrue(p.moveToNext(Playlist.Trigger.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        // Sequential order with repeat off: previous from index 0 fails and leaves the index at 0.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
    }
}
