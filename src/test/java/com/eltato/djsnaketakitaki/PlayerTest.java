/*
 * Drives playback of Audio441113 through AudioService under Robolectric's shadow MediaPlayer.
 * Every source reports three seconds and prepares at once, and a create listener records each
 * player the service makes, so tests can read the last data source and count tries. Each test
 * launches the screen on its two-track list or on files named in launchRemote. It then taps rows,
 * clicks controls or chooses context-menu groups, and moves the main looper's clock with advance.
 * Host.until and settle run the started intents and the looper between actions; the service and
 * views change only once they do.
 */
package com.eltato.djsnaketakitaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.StubServer;

/**
 * Playing the list through AudioService: play, pause, stop, next, previous, seek, repeat at a
 * track's end and the row actions on the playing track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    /**
     * Taken after host is built: the Host constructor resets static state and creates each service
     * once, and service() returns that same instance later.
     */
    private final AudioService service = host.service(AudioService.class);
    /** Every MediaPlayer the service made, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private StubServer server;
    private Audio441113 activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Every source plays for three seconds, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Appends shadows in creation order, so players.size() counts the tries and last() is the
        // newest player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    private void launch() {
        activity = Robolectric.buildActivity(Audio441113.class).setup().get();
        list = activity.findViewById(R.id.recycler);
        // Waits for at least one row, then settles for 250 ms of quiet, so loading ends before a
        // row is tapped.
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        host.settle();
    }

    /** Saves a list of these stub-server files (title = name) and launches the screen on it. */
    private String[] launchRemote(String... names) throws IOException {
        // Nothing is written to the folder here, so each named file is absent on the server unless
        // a test adds it.
        server = new StubServer(folder.getRoot());
        String[] urls = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = server.url("files/" + names[i]);
            // Titles are the file names, so the error text later reads missing.wav.
            types[i] = "FILE";
        }
        host.savePlaylist(urls, names, types);
        launch();
        return urls;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void tap(int row) {
        list.getChildAt(row).performClick();
        // A tap fails the test unless playback starts within ten seconds.
        assertTrue(host.until(service::isPlaying));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // settle runs started intents until 250 ms pass with none, so the service has acted before
        // the test asserts.
        host.settle();
    }

    /** Chooses the row's context-menu entry of this group, as a long press would. */
    private void context(int group, int row) {
        // The added item has the group as its group id and the row as its item id.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, row, Menu.NONE, "x"));
        host.settle();
    }

    private static void advance(int ms) {
        // idleFor moves the looper's clock and runs what falls due, which drives the shadow
        // players and the screen's timers without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the row shows as the current one, once the list has been laid out again. */
    private boolean isCurrentRow(int row) {
        // 100 ms lets a pending relayout run before the activated state is read.
        advance(100);
        return list.getChildAt(row).isActivated();
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItsAssetAndShowsTheMovingTime() {
        launch();
        tap(1);

        // The item's uri is the bare name track_2.wav, and it is not streamed.
        assertEquals("track_2.wav", service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The 3000 ms total shows as 0:03; each 1000 ms advance moves the shown time one second.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        advance(1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aRemoteItemStreamsFromItsUriUnlessASavedCopyExists() throws IOException {
        String[] urls = launchRemote("a.wav", "b.wav", "c.wav");
        // b has a saved copy; c's record is saved but its file is gone.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // makePath gives the location the cache would use; creating its parent and writing one
        // byte makes b's copy really exist.
        String copy = cache.makePath(urls[1]);
        new File(copy).getParentFile().mkdirs();
        Files.write(new File(copy).toPath(), new byte[] {1});
        cache.setPath(urls[1], copy);
        cache.setSaved(urls[1], true);
        // c gets the same kind of saved record but no file is written at its path.
        cache.setPath(urls[2], cache.makePath(urls[2]));
        cache.setSaved(urls[2], true);

        tap(0);
        // Row 0 has no record and streams its url; row 1 plays the saved path; row 2 streams
        // because its saved file is absent.
        assertEquals(DataSource.toDataSource(urls[0]), last().getDataSource());
        assertTrue(service.isStreaming());

        tap(1);
        assertEquals(DataSource.toDataSource(copy), last().getDataSource());
        assertFalse(service.isStreaming());

        tap(2);
        assertEquals(DataSource.toDataSource(urls[2]), last().getDataSource());
        assertTrue(service.isStreaming());
    }

    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }

    @Test
    public void pausePlayAndStopDriveTheServiceAndAPausedTimeBlinks() {
        launch();
        tap(0);
        // After pausing at 0:01, the time view blinks in 500 ms phases: INVISIBLE, VISIBLE,
        // INVISIBLE as each advance passes.
        advance(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        // It goes on from where it was paused.
        assertEquals("0:01", text(R.id.time_current));
        // Resuming ends the blinking with the time view visible.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // Stop is an options-menu item; afterwards the title reads No track and the time returns
        // to 0:00.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        launch();
        // Shuffle goes on first, so next and previous consult the shuffle order.
        click(R.id.indicator_shuffle);
        // Track 2 first: in list order it is the last, so a move forward proves the shuffle order.
        tap(1);
        // The service's order is fixed by hand to [1, 0], so next from Track 2 must go to Track 1;
        // a random order could not be asserted.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));

        click(R.id.next);
        assertTrue(host.until(service::isPlaying));
        assertEquals("Track 1", playing());
        assertEquals("Track 1", text(R.id.track_title));

        // Previous from Track 1 goes back to Track 2 in that same order.
        click(R.id.prev);
        assertTrue(host.until(service::isPlaying));
        assertEquals("Track 2", playing());
    }

    @Test
    public void aListBuiltWhileShuffleIsOnFollowsAShuffleOrder() {
        // Written before launch, so the list is built while SHUFFLE and ALL_TRACKS are already
        // set.
        host.app.getSharedPreferences("com.eltato.djsnaketakitaki.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        launch();
        tap(0);
        click(R.id.next);
        assertTrue(host.until(service::isPlaying));

        for (Playlist p : Arrays.asList(((PlaylistAdapter) list.getAdapter()).playlist, service.getPlaylist())) {
            List<Integer> order = new ArrayList<>(p.shuffleOrder);
            // Next from index 0 must land on the entry after 0 in the order, wrapping: with order
            // [1, 0], indexOf(0) is 1, (1 + 1) % 2 is 0, and order[0] is 1; the adapter's and the
            // service's playlists must both agree.
            assertEquals(order.get((order.indexOf(0) + 1) % 2).intValue(), p.getCurrentIndex());
            Collections.sort(order);
            assertEquals(Arrays.asList(0, 1), order);
        }
    }

    @Test
    public void nextOffTheServiceListMovesTheRowAndWithoutAListToasts() {
        activity = Robolectric.buildActivity(Audio441113.class).setup().get();
        list = activity.findViewById(R.id.recycler);
        // The list is not loaded yet.
        activity.findViewById(R.id.next).performClick();
        // Before the list loads, next only shows the error_no_playlist toast.
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        host.settle();
        // The service holds another screen's list.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("other", "Other");
        other.setTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""}, new String[] {"FILE"});
        // The service now holds a one-track list from another screen, so prev and next on this
        // screen move its current row instead.
        service.setPlaylist(other.build());

        click(R.id.prev);
        assertTrue(isCurrentRow(0));
        click(R.id.next);
        assertTrue(isCurrentRow(1));
        assertFalse(isCurrentRow(0));
        click(R.id.prev);
        assertTrue(isCurrentRow(0));
        // No player was created and the service stays stopped, so the moves changed only the row.
        assertTrue(players.isEmpty());
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBarDragSeeksThePlayerAndShowsTheTime() {
        launch();
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // The listener is called directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();

        // The range allows for playback time passing after the seek.
        assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void atATrackEndTheServiceRepeatsWrapsOrStopsByRepeatMode() {
        launch();
        // With repeat of one track, 3500 ms passes the 3000 ms end and Track 2 plays again on a
        // second player.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tap(1);
        advance(3500);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", playing());
        assertEquals(2, players.size());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // With ALL_TRACKS, the end of Track 2, the last row, wraps to Track 1.
        advance(3000);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", playing());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // With OFF, Track 1 goes on to Track 2, and the end of Track 2 stops the service.
        advance(3000);
        assertEquals("Track 2", playing());
        advance(3000);
        host.settle();
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void rowActionsPlayPauseStopAndRewindThePlayingTrack() {
        launch();
        // Group 14 on row 1 starts Track 2.
        context(14, 1);
        assertTrue(host.until(service::isPlaying));
        assertEquals("Track 2", playing());

        // Pause acts only on the playing row.
        context(16, 0);
        // Group 16 on row 0 leaves playback running; on row 1 it pauses, and group 15 resumes.
        assertTrue(service.isPlaying());
        context(16, 1);
        assertTrue(service.isPaused());
        context(15, 1);
        assertTrue(service.isPlaying());

        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The record is given PLAYING status and progress 1500 by hand, so the rewind must reset
        // the stored progress as well.
        cache.setStatus("track_2.wav", CacheItem.Status.PLAYING);
        cache.setProgress("track_2.wav", 1500);
        advance(1500);
        // Group 18 on row 1 brings the position under 500 ms, the view to 0:00 and the record's
        // progress to 0.
        context(18, 1);
        assertTrue(service.getCurrentPosition() < 500);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, cache.getItem("track_2.wav").progress);

        // Group 17 on the playing row stops it and shows the play button again.
        context(17, 1);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void anItemThatCannotPlayIsRetriedThenShowsTheError() throws IOException {
        String[] urls = launchRemote("missing.wav");
        // addException makes the shadow player throw IOException for that url's source, so every
        // try fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[0]), new IOException("404"));

        list.getChildAt(0).performClick();
        host.settle();

        // The first try and three retries.
        assertEquals(4, players.size());
        // After the retries the service is stopped and the title shows unable_to_play with the
        // track's name.
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.unable_to_play, "missing.wav"), text(R.id.track_title));
    }
}
