/*
 * Checks the launcher screen on first start in two ways. With a network, the list is built and
 * saved through the manager. Without one, it must be filled at once and no file is written.
 */
package com.eltato.djsnaketakitaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher screen, its title, its track list and its idle controls. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Host host = new Host();

    /**
     * Text of the view with that id, which must be a TextView.
     */
    static String text(Audio441113 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartBuildsTheListThroughTheManagerAndShowsNoTrack() {
        Audio441113 activity = Robolectric.buildActivity(Audio441113.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);

        // Waits for the saved status and for two laid-out rows, not just adapter items.
        assertTrue(host.until(() -> Audio441113_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED
                && list.getChildCount() == 2));
        assertEquals("Taki Taki", activity.getSupportActionBar().getTitle());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track 2", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText());
        // Nothing has been picked yet: placeholder title, zero times, play shown and pause hidden.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void withoutANetworkTheListComesStraightFromTheArrays() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network.
        shadowOf(cm).setActiveNetworkInfo(null);

        Audio441113 activity = Robolectric.buildActivity(Audio441113.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);

        // Asserted right after setup without waiting, so the list is filled synchronously.
        assertEquals(2, list.getAdapter().getItemCount());
        host.settle();
        // Even after pending work ends, no playlist file is written.
        assertFalse(activity.getFileStreamPath("Audio441113_playlist.json").exists());
    }
}
