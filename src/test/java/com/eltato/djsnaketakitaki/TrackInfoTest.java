/*
 * Checks the track-info dialog opened from the context menu in several cases. Tags come from
 * Robolectric's metadata retriever for asset and remote files, and live streams get a status page
 * fetched from a stub server. It also covers the remembered failed status address, cancelling
 * through the progress dialog, and the state kept across recreation. Tests register metadata or a
 * status line first, start with a saved two-entry list, and open info for a row with showInfo.
 * They then read the shown fields or the activity's trackInfo fields. statusLineParsing calls the
 * status-line parser directly.
 */
package com.eltato.djsnaketakitaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubs.StubServer;

/** The track-info dialog from the context menu, and its state across recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * stub answers with a status line once setStatus is called; deadStub never gets one, and the
     * tests expect its fetch to fail.
     */
    private final StubServer stub = new StubServer(new File("target"));
    private final StubServer deadStub = new StubServer(new File("target"));
    /**
     * Kept so the recreation test can recreate the screen.
     */
    private ActivityController<Audio441113> controller;
    private Audio441113 activity;

    @After
    public void close() {
        stub.close();
        deadStub.close();
    }

    /** Starts the screen, with these tracks saved as its playlist unless files is null. */
    private void start(String[] files, String... types) throws Exception {
        // With null the default list is used; otherwise the titles are fixed as Radio A and Radio
        // B, so callers pass two files.
        if (files != null) {
            host.savePlaylist(files, new String[]{"Radio A", "Radio B"}, types);
        }
        controller = Robolectric.buildActivity(Audio441113.class).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        host.settle();
    }

    /**
     * A menu item whose item id is the row index and whose group picks the action; group 6 is
     * track info.
     */
    static MenuItem entry(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /** Asks for track info on row (index): a progress dialog, then the info dialog. */
    private void showInfo(int index) {
        activity.onContextItemSelected(entry(6, index));
        // The progress dialog shows at once, and the info dialog comes when the flag is set.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.until(() -> activity.showingTrackInfo));
    }

    /** Taps the info dialog's OK. */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run before the flag is checked.
        host.step();
        assertFalse(activity.showingTrackInfo);
    }

    private String shown(int id) {
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        TextView view = info.findViewById(id);
        // null for a hidden field, so a test can tell a hidden line from an empty one.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetAndRemoteTrackInfoShowTheFileTags() throws Exception {
        // Asset descriptors are told apart by their offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Built from the asset's real start offset, so it matches any descriptor for the same
        // asset.
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio441113/playlist_866588_612866_441113/track_1.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Taki Taki");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Snake");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Carte Blanche");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        String remote = stub.url("files/remote.mp3");
        // Remote sources are keyed by URL, here with empty headers.
        DataSource remoteSource = DataSource.toDataSource(remote, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Selena");
        // Row 0 is the asset, row 1 the remote file.
        start(new String[]{"track_1.wav", remote}, "FILE", "FILE");

        showInfo(0);
        assertEquals("Taki Taki", shown(R.id.title_text));
        assertEquals("DJ Snake", shown(R.id.artist_text));
        assertEquals("Carte Blanche", shown(R.id.album_text));
        assertEquals("2018", shown(R.id.year_text));
        // A plain file shows no status line.
        assertNull(shown(R.id.shoutcast_text));

        // No title tag: the item's own title. (Robolectric prepares a managed dialog only when it
        // creates it, so a second request is read from the fields the dialog shows.)
        closeInfo();
        showInfo(1);
        assertEquals("Radio B", activity.trackInfoTitle);
        assertEquals("Selena", activity.trackInfoArtist);
        // A missing album tag leaves an empty string.
        assertEquals("", activity.trackInfoAlbum);
    }

    @Test
    public void liveStreamInfoShowsTheStatusPage() throws Exception {
        // Arguments as the assertions read them: 12 listeners, 1 for online, 30 peak, 100 max, 20
        // unique, 128 kbps, then the song.
        stub.setStatus(12, 1, 30, 100, 20, 128, "Cardi B, Ozuna - Taki Taki");
        start(new String[]{stub.url("stream"), "track_1.wav"}, "LIVE_STREAM", "FILE");

        showInfo(0);
        String nl = System.getProperty("line.separator");
        // The item title, a blank line, then the song.
        assertEquals("Radio A" + nl + nl + "Cardi B, Ozuna - Taki Taki", shown(R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 12 (20 unique)" + nl + "Peak listeners: 30" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        // A good fetch records no bad address.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void failedStatusFetchIsRememberedAndNotRepeated() throws Exception {
        String uri = deadStub.url("stream");
        start(new String[]{uri, "track_1.wav"}, "LIVE_STREAM", "FILE");

        showInfo(0);
        // Without a status, the title is the item's alone and the status line is hidden.
        assertEquals("Radio A", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(uri, activity.lastBadHtml);
        // One status request, to 7.html.
        assertEquals(1, deadStub.requestCount("7.html"));

        closeInfo();
        // The same address again: no new request, and the status field is empty.
        showInfo(0);
        assertEquals("Radio A", activity.trackInfoTitle);
        assertEquals("", activity.trackInfoShoutcast);
        assertEquals(1, deadStub.requestCount("7.html"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // Default list; its row 0 is the one asked about.
        start(null);

        activity.onContextItemSelected(entry(6, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask task = activity.infoTask;
        assertNotNull(task);
        // What the dialog runs when the user cancels it; the task's result is not handled yet.
        shadowOf(progress).getOnCancelListener().onCancel(progress);

        // Cancelling clears the task and the pending item; after settle no info dialog shows, and
        // the progress dialog is still the last one made.
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        assertNull(activity.pendingItem);
        host.settle();
        assertFalse(activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void dialogAndFlagsSurviveRecreation() throws Exception {
        // 3 listeners, 0 for offline, 5 peak, 50 max, 4 unique, 64 kbps.
        stub.setStatus(3, 0, 5, 50, 4, 64, "Song");
        String bad = deadStub.url("stream");
        // Row 0 fails its fetch and is remembered as bad; row 1 succeeds and its dialog stays
        // open.
        start(new String[]{bad, stub.url("stream")}, "LIVE_STREAM", "LIVE_STREAM");
        showInfo(0);
        closeInfo();
        showInfo(1);

        // Offline now, so a fresh start would drop the refresh entry; the restored flag keeps it.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // recreate hands over the saved state, and the new instance replaces activity.
        controller.recreate();
        activity = controller.get();
        host.settle();

        assertTrue(activity.showingTrackInfo);
        // The platform restores a managed dialog by creating and preparing it again; Robolectric
        // keeps them out of the saved state, so that step is done here (2 = DIALOG_TRACK_INFO).
        activity.showDialog(2);
        String nl = System.getProperty("line.separator");
        assertEquals("Radio B" + nl + nl + "Song", shown(R.id.title_text));
        assertEquals("Offline" + nl + "Listeners: 3 (4 unique)" + nl + "Peak listeners: 5" + nl
                + "Max listeners: 50" + nl + "Bitrate: 64 kbps", shown(R.id.shoutcast_text));
        // The bad address survives recreation too.
        assertEquals(bad, activity.lastBadHtml);
        activity.invalidateOptionsMenu();
        host.step();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void statusLineParsing() {
        // The song is everything after the sixth comma; the body tag may carry attributes.
        MediaResult r = ShoutcastInfoTask.parse("<HTML><body bgcolor=\"white\">5, 1,9,50,7,128, A, B,C </body>");
        // Six numeric fields, then the song, with the bitrate sixth (128 here); the song "A, B,C"
        // keeps its commas and comes back trimmed.
        assertEquals(128, r.bitrate);
        assertEquals("A, B,C", r.getSongTitle());
        // Six commas and nothing after them give an empty song.
        assertEquals("", ShoutcastInfoTask.parse("<body>0,0,0,0,0,0,</body>").getSongTitle());

        // Too few fields, a field that is no number, no body: no result.
        for (String page : new String[]{"<body>5,1,9,50,7,128</body>", "<body>5,1,x,50,7,128,Song</body>",
                "5,1,9,50,7,128,Song", "<body></body>", ""}) {
            // The page doubles as the failure message; the cases are six fields with no song, x as
            // a field, no body tag, an empty body and empty text.
            assertNull(page, ShoutcastInfoTask.parse(page));
        }
    }
}
