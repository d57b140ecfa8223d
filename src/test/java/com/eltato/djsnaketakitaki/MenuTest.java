/*
 * Tests Audio441113's shuffle and repeat controls, sharing and go-to. Each test opens the screen
 * on its two-track playlist and waits until the saved status is SAVED and both rows are laid out.
 * It then clicks indicators, options or context-menu items. Each result is compared in the toast,
 * in the PLAYLIST_MODE and REPEAT_MODE preferences, in the adapter's Playlist and in AudioService.
 * A new Host per test instance clears static state before the activity is built.
 */
package com.eltato.djsnaketakitaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Shuffle, repeat, sharing and go-to from the menus and indicators. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Built as a field initializer, so its constructor resets broadcast managers, cache maps and
     * the current playlist before start() creates the activity.
     */
    private final Host host = new Host();
    private Audio441113 activity;
    private RecyclerView list;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Audio441113.class).setup().get();
        list = activity.findViewById(R.id.recycler);
        // Both conditions are needed: SAVED shows the list has been stored, and two children show
        // the rows exist, so clicks on them reach real views.
        assertTrue(host.until(() -> Audio441113_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED
                && list.getChildCount() == 2));
    }

    private Playlist playlist() {
        // The adapter's Playlist, which the indicators change; the service's list is read
        // separately through getPlaylist.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    private SharedPreferences prefs() {
        // The same preference file the activity's mode changes write to.
        return activity.getSharedPreferences("com.eltato.djsnaketakitaki.AudioActivity", Context.MODE_PRIVATE);
    }

    private Menu optionsMenu() {
        // Invalidating the menu and then stepping the looper rebuilds the toolbar menu, so checked
        // states reflect the latest mode.
        activity.invalidateOptionsMenu();
        host.step();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String sharedText() {
        // Takes the next activity the screen started and requires ACTION_SEND, so the test fails
        // if sharing started nothing or something else.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleIndicatorSwitchesModeReshufflesAndPersists() {
        AudioService service = host.service(AudioService.class);

        activity.findViewById(R.id.indicator_shuffle).performClick();

        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        // Sorting a copy proves the shuffle order is a permutation of 0 and 1 without depending on
        // which order the shuffle chose.
        List<Integer> order = new ArrayList<>(playlist().shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1), order);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The service receives the same order, so its next and previous follow what the screen
        // holds.
        assertEquals(playlist().shuffleOrder, service.getPlaylist().shuffleOrder);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);

        // The menu entry sets SHUFFLE again after the indicator turned it off, so both controls
        // write the same preference.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatIndicatorCyclesThroughTheModesWithToasts() {
        ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
        // Entry i of each array is what click i+1 must produce, from the starting mode through
        // ONE_TRACK, ALL_TRACKS and OFF; OFF keeps the plain repeat icon.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};

        for (int i = 0; i < modes.length; i++) {
            indicator.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(modes[i], playlist().repeatMode);
            assertEquals(modes[i], host.service(AudioService.class).getRepeatMode());
            // getCreatedFromResId gives the drawable resource the indicator was set from.
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        // Each check reads a freshly rebuilt menu, so only the chosen mode should show as checked.
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuDescribesWhatIsPlayingElseTheCurrentItem() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, sharing describes the current item, row 0's Track 1.
        assertEquals("Listening to Track 1", sharedText());

        // The service is given the adapter's playlist so a row click plays from it; the provider
        // reports a 2000 ms track ready at once.
        host.service(AudioService.class).setPlaylist(playlist());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        list.getChildAt(1).performClick();
        assertTrue(host.until(() -> host.service(AudioService.class).isPlaying()));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 2", sharedText());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromARowDescribesTheItemWithItsRemoteUri() {
        AudioItem item = playlist().getItem(0);
        // The item is changed in place on the adapter's playlist, and the shared text puts
        // broadcaster and state in parentheses after the title, followed by this uri.
        item.uri = "http://127.0.0.1:1/files/a.mp3";
        item.broadcaster = "B";
        item.state = "S";

        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        // Group 4 on row 0 goes straight to the activity's handler, which must report it handled.
        assertTrue(activity.onContextItemSelected(share));

        assertEquals("Listening to Track 1 (B, S) http://127.0.0.1:1/files/a.mp3", sharedText());
    }
}
