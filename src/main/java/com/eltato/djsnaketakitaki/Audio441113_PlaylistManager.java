/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist from an
 * app-private file, expanding the current playlist with entries from string-array resources, and
 * saving a playlist back to a file. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static readStatus and is* helpers can report progress from any
 * context. Outcomes go out as local broadcasts carrying a filename, a playlist id or a status
 * name. A loaded or expanded playlist is kept in the static currentPlaylist and passed to
 * AudioService. Expand and save work on currentPlaylist, so a load or setCurrentPlaylist must come
 * first. ACTION_CANCEL is acted on in onStartCommand on the main thread while onHandleIntent may
 * still be running, and the fields both threads touch are volatile.
 */
package com.eltato.djsnaketakitaki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio441113_PlaylistManager extends IntentService {

    public static final String ACTION_CANCEL = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eltato.djsnaketakitaki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.eltato.djsnaketakitaki.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.eltato.djsnaketakitaki.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.eltato.djsnaketakitaki.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.eltato.djsnaketakitaki.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eltato.djsnaketakitaki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.eltato.djsnaketakitaki.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.eltato.djsnaketakitaki.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.eltato.djsnaketakitaki.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared preferences file holding the last status under PREF_STATUS; it is written by
     * setStatus and read by readStatus without needing a service instance.
     */
    public static final String PREFS_FILENAME = "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL in onStartCommand and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage storage;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives a single service instance; it is the playlist that ACTION_EXPAND and
     * ACTION_SAVE use.
     */
    private static Playlist currentPlaylist;

    public Audio441113_PlaylistManager() {
        super("Audio441113_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is; without this
     * extra, onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio441113_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null for a busy or failed storage, a stale file, a missing file or a read error.
     * Every case sets a status except busy or failed, where the status stays LOADING. Example:
     * with maxAgeMS 86400000 and a file saved two hours earlier, age is 7200000, so the result is
     * FRESH. A savedAtMillis later than now gives a negative age, which counts as STALE unless
     * maxAgeMS is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        long now;
        long age;
        Playlist result = null;
        this.storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                now = System.currentTimeMillis();
                this.storage.load(this, filename);
                if (this.storage.isBusy() || this.storage.state == Playlist.PlaylistStorage.StorageState.FAILED) {
                    result = null;
                } else {
                    age = now - this.storage.savedAtMillis;
                    // a max age of zero or less means the stored playlist never goes stale
                    if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
                        result = new Playlist(this.storage, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This prefix matches the ACTION_ and BROADCAST_ constants. The EXTRA_ constants use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * before any file is opened.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        DataOutputStream out = null;

        setStatus(PlaylistStatus.SAVING);

        this.storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }

        try {
            // While RUNNING, onDestroy leaves this storage alone because the status is SAVING, and
            // only ACTION_CANCEL can mark it CANCELLED.
            storage.state = Playlist.PlaylistStorage.StorageState.RUNNING;

            try {
                // A private file that replaces any existing file of that name.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                storage.write(out);
                storage.state = Playlist.PlaylistStorage.StorageState.DONE;
            } catch (IOException e) {
                // The storage is marked FAILED before the exception is rethrown. The outer catch
                // then sets ERROR_SAVING and sends the error broadcast.
                storage.state = Playlist.PlaylistStorage.StorageState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    // An IOException from flush or close also reaches the outer catch, so the
                    // status becomes ERROR_SAVING even when the state is DONE. The stream is
                    // closed even when flush fails.
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }

            // This is reached only when the write, flush and close all succeed.
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory("android.intent.category.DEFAULT");
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saveIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the enum name so that readStatus can parse it with valueOf. commit writes
     * synchronously, so the new status can be read once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends this.status, so callers set the status before calling this. A null filename or
     * playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistid != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the most recent setStatus call from any instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        // EXPANDING counts as loading.
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        // EXPANDING also counts as saving, so isBusy is true for LOADING, SAVING and EXPANDING.
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /** Busy while loading, expanding or saving. */
    static boolean isBusy(ContextWrapper c) {
        return isLoading(c) || isSaving(c);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A storage still PENDING or RUNNING is marked CANCELLED, unless the status is SAVING, in
        // which case a write in progress is left as it is.
        if (status != PlaylistStatus.SAVING
                && storage != null
                && (storage.state == Playlist.PlaylistStorage.StorageState.PENDING
                    || storage.state == Playlist.PlaylistStorage.StorageState.RUNNING))
        {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
        {
            // Only an expander that is pending or running is cancelled.
            expander.cancel();            
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist;
        if (intent != null) {
            // Intents are handled one at a time on the worker thread, in the order they arrive.
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // ACTION_LOAD
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled when the cancel flag is set, when the storage is
                    // still busy, or when the expander field, which can be left over from an
                    // earlier ACTION_EXPAND in this instance, reports cancellation.
                    if (cancelled || (storage != null && storage.isBusy())
                                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status carried here says why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the storage was busy or failed.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory("android.intent.category.DEFAULT");
                        loadIntent.putExtra(EXTRA_STATUS, this.status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                    else {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before AudioService and the receivers are
                        // notified, so they see the new playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // ACTION_EXPAND
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;                

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistid = playlist.id;
                    // A missing extra gives resource id 0, which getStringArray below rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null saveFile passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    }
                    else if (playlist == null) {
                        expandedPlaylist = null;
                    }
                    else {
                        Resources res = getResources();
                        if (res == null)
                            expandedPlaylist = null;
                        else
                        {
                            // The expander copies the root dir, depth, filter and sort order from
                            // the current playlist. It then takes entries from the four resource
                            // arrays and builds a new playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander == null)
                                expandedPlaylist = null;
                            else
                            {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descResId);
                                String trackTypes[] = res.getStringArray(typeResId);

                                expander.rootDir = playlist.rootDir;
                                expander.depth = playlist.depth;
                                expander.filter = playlist.filter;
                                expander.sortOrder = playlist.sortOrder;

                                expandedPlaylist = expander
                                                .addEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion is never reported as
                    // EXPANDED, even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one. It is what a later
                            // ACTION_SAVE writes.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs only after the expansion broadcast, so the status moves
                        // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFile);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // ACTION_SAVE
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist. If nothing has been loaded, expanded or set, this ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
