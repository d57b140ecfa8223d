/*
 * Checks the context-menu action that copies a track into a public sound folder, registers it with
 * the media provider and makes it the default ringtone, notification sound or alarm. A
 * MediaProvider registered under the media authority keeps rows in memory. A receiver gathers the
 * service's success and error broadcasts into outcomes, and choose tells whether a menu pick
 * started SetRingtoneService. Each test launches on either the default two-track list or a saved
 * list of stub-served remote entries. It then checks the copied files, provider rows, system
 * defaults, toasts and the settings and permission prompts.
 */
package com.eltato.djsnaketakitaki;

import static com.eltato.djsnaketakitaki.TrackInfoTest.entry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Setting a track as ringtone, notification sound or alarm from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    /**
     * Every success or error broadcast, in arrival order; outcome waits for the next one.
     */
    private final List<Intent> outcomes = new ArrayList<>();
    private MediaProvider media;
    private Audio441113 activity;
    /**
     * Set only by launchRemote, hence the null check on close.
     */
    private StubServer stub;

    /** Stands in for the device's media provider: rows in memory, files from their _data path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The row at list position i has the id i + 1; rows are only ever added, so ids stay
         * valid.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection, selection and order: returns the _id of every row whose
            // _data equals args[0], so callers must pass the path as the first argument.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString(MediaColumns.DATA).equals(args[0])) {
                    cursor.addRow(new Object[]{i + 1});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values don't reach the row.
            rows.add(new ContentValues(values));
            // The new id is the row count, e.g. the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private String column(Uri uri, String name) {
            // Maps an id back to its row, e.g. id 1 to index 0.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(name);
        }

        @Override
        public String getType(Uri uri) {
            return column(uri, MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at the row's _data path read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(column(uri, MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes nothing and reports 0 rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        // Registered under the media authority, so media URIs the app resolves land here.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        // Both outcomes go to one receiver.
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent);
            }
        }, filter);
    }

    @After
    public void close() {
        if (stub != null) {
            stub.close();
        }
    }

    private void launch() {
        activity = Robolectric.buildActivity(Audio441113.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits for at least one row, then lets pending work finish.
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        host.settle();
    }

    /** Starts the screen on remote sounds served by the stub from (dir), a live stream last. */
    private void launchRemote(File dir) throws Exception {
        stub = new StubServer(dir);
        // Row 0 is served from dir, row 1 names page.html, row 2 names none.wav, which is never
        // written to dir, and row 3 is a live stream.
        host.savePlaylist(new String[]{stub.url("files/tone.wav"), stub.url("page.html"), stub.url("files/none.wav"),
                stub.url("stream")}, new String[]{"Tone", "Page", "None", "Radio"},
                new String[]{"FILE", "FILE", "FILE", "LIVE_STREAM"});
        // Storage permission is granted up front here, unlike the permission test, which refuses
        // it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
    }

    /** Picks context entry (group) on row (index); true when it started SetRingtoneService. */
    private boolean choose(int group, int index) {
        activity.onContextItemSelected(entry(group, index));
        // peek leaves the intent queued; null means no service was started.
        Intent started = shadowOf(host.app).peekNextStartedService();
        return (started != null) && started.getComponent().getClassName().equals(SetRingtoneService.class.getName());
    }

    /** Waits for the next outcome broadcast and gives its action. */
    private String outcome() {
        // The count after the next broadcast: with two gathered, it waits for three and returns
        // the third action.
        int n = outcomes.size() + 1;
        assertTrue(host.until(() -> outcomes.size() == n));
        return outcomes.get(n - 1).getAction();
    }

    private byte[] asset(String name) throws Exception {
        // Bytes of the bundled track, to compare with the copy the service writes.
        try (InputStream in = host.app.getAssets().open("Audio441113/playlist_866588_612866_441113/" + name)) {
            return in.readAllBytes();
        }
    }

    private static File folder(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * Runs all three entries on row 1 in turn, each adding one broadcast and one provider row.
     */
    @Test
    public void eachEntryCopiesTheTrackAndMakesItThatDefault() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // Parallel arrays: group i + 1 picks types[i], whose copy goes to folders[i] and whose row
        // sets flags[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};

        for (int i = 0; i < 3; i++) {
            // Row 1 of the default list is Track 2.
            assertTrue(choose(i + 1, 1));
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, outcome());
            // Broadcast i and provider row i belong to pick i, since each pick adds exactly one of
            // each.
            Intent set = outcomes.get(i);
            assertEquals(types[i], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

            // The copy keeps the asset's file name, in the public folder for that type.
            File copy = new File(folder(folders[i]), "track_2.wav");
            assertArrayEquals(asset("track_2.wav"), Files.readAllBytes(copy.toPath()));
            ContentValues row = media.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaColumns.DATA));
            assertEquals("Track 2", row.getAsString(MediaColumns.TITLE));
            for (int j = 0; j < 3; j++) {
                // Only the chosen type's flag is true.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            // The URI in the broadcast is what the system now holds as that type's default.
            assertEquals(set.getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI),
                    RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
        }
    }

    @Test
    public void writeSettingsScreenComesFirstAndARefusedPermissionWritesNothing() {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS;
        // Write-settings access is refused for this app's uid and package.
        shadowOf(ops).setMode(op, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();

        // Group 2 is the notification sound; instead of starting the service, the pick shows a
        // dialog.
        assertFalse(choose(2, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before reading the started activity.
        host.step();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.eltato.djsnaketakitaki", settings.intent.getDataString());

        // The user allows it and comes back; the storage prompt follows and is refused.
        shadowOf(ops).setMode(op, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings screen returns RESULT_CANCELED, yet the storage prompt follows once access
        // is allowed.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, prompt.requestedPermissions);
        // Denying storage ends the flow before any copy.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        host.settle();
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(outcomes.isEmpty());
        assertTrue(media.rows.isEmpty());
        // Track 1 is what row 0 would have copied.
        assertFalse(new File(folder(Environment.DIRECTORY_NOTIFICATIONS), "track_1.wav").exists());
    }

    @Test
    public void refusalsComeAsToastsAndStartNothing() throws Exception {
        launchRemote(Files.createTempDirectory("stub").toFile());

        // Group 3 on row 3: the alarm from a live stream.
        assertFalse(choose(3, 3));
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // Row 9 is past the four rows.
        assertFalse(choose(2, 9));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, the ringtone group is refused.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(1, 0));
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // Storage was still mounted for the three picks above, so their toasts come from the other
        // checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(choose(2, 0));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        host.settle();
        assertTrue(outcomes.isEmpty());
        // None of the refusals reached the stub's server.
        assertEquals(0, stub.requestCount("files/tone.wav"));
    }

    @Test
    public void remoteSoundIsCopiedAndAMissingOneIsAnError() throws Exception {
        File dir = Files.createTempDirectory("stub").toFile();
        // The served tone holds the bytes of the bundled track_1.wav.
        byte[] tone = asset("track_1.wav");
        Files.write(new File(dir, "tone.wav").toPath(), tone);
        launchRemote(dir);
        File folder = folder(Environment.DIRECTORY_NOTIFICATIONS);

        // Notification sound from row 0, the served tone.wav.
        assertTrue(choose(2, 0));
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, outcome());
        // Kept to show that the later failures leave this default as it is.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);

        // A missing file, then the same sound gone from the server: each an ERROR.
        new File(dir, "tone.wav").delete();
        // Row 2 was never served, and row 0 is now gone from the server.
        for (int index : new int[]{2, 0}) {
            assertTrue(choose(2, index));
            assertEquals(SetRingtoneService.ACTION_ERROR, outcome());
        }
        // The failures leave no file beside the first copy, which keeps its bytes, and they add no
        // provider row.
        assertArrayEquals(new String[]{"tone.wav"}, folder.list());
        assertArrayEquals(tone, Files.readAllBytes(new File(folder, "tone.wav").toPath()));
        assertEquals(1, media.rows.size());
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
