/*
 * Keeps a map of cached audio entries for one current cache file and drives separate downloader,
 * loader, saver and updater services through intents, reacting to their local broadcasts. A
 * download goes from download(), which marks the entry QUEUED, stores its path, starts
 * FileDownloader and records the url as pending, to FileDownloaderReceiver, which updates the
 * entry's status and lowers the active-download count. When that count reaches zero, the map is
 * saved if it changed and the service leaves the foreground. Maps are shared with the other
 * services through the static registry keyed by cache file name. Change tracking compares
 * lastActivityTime, stamped on each status change, with lastSaveTime. loadingFilename and
 * savingFilename hold at most one load and one save per file name.
 */
package com.eltato.djsnaketakitaki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods delegate to cacheMap. Each one checks cacheMap for null, because
 * onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements
        AudioCacheApi {
    /**
     * Stamped by every status change through mapStatusListener and after a load completes.
     * hasChanged compares it with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFilename, to the time that save
     * started, so changes made while it ran still count. A cancelled or failed save leaves the map
     * marked as changed.
     */
    private long lastSaveTime;
    /** When the save of savingFilename was started. */
    private long saveStartTime;
    /**
     * Raised once per download that download() starts, and lowered by the receivers. It is clamped
     * at zero, and each time it reaches zero a save is triggered and the foreground notification
     * is removed.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so progress updates rewrite the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate. Used to post download progress under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;

    /**
     * Created lazily and set back to null whenever it empties, so every reader has to allow for
     * null, as isPending does.
     */
    private Set<String> pendingUrls;

    /** The file name of the current cache map. */
    String currentFile = "";
    /** The cache file being loaded. */
    private String loadingFilename;
    /** The cache file being saved. */
    private String savingFilename;
    /** The cache file, if any, waiting to be loaded once saving is complete. */
    private String pendingLoad = "";

    /**
     * Passed to every map this service adopts. A successful deletion becomes a DELETED broadcast;
     * a failed one becomes an ERROR broadcast carrying the path in a message.
     */
    private AudioCacheMap.Listener mapListener =
            new AudioCacheMap.Listener() {
                @Override
                public final void onDeleted(String key, String path, boolean deleted) {
                    if (deleted) {
                        sendDeleted(key, path);
                    } else {
                        sendCacheError(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /** The cache map of the current file. */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the current map as its status listener. Every status change it reports marks the
     * map as changed, is broadcast as STATUS_CHANGE and is then forwarded to the client listener.
     */
    private StatusListener mapStatusListener =
            new StatusListener() {
                @Override
                public final void onStatusChanged(String url, CacheItem.Status status) {
                    // Stamping the time here is what makes hasChanged() true after any status
                    // change, so the next idle point or onDestroy saves the map.
                    lastActivityTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.STATUS_CHANGE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.eltato.djsnaketakitaki.extra.STATUS", status.name());
                    i.putExtra("com.eltato.djsnaketakitaki.extra.FILE", url);
                    localBroadcastManager.sendBroadcast(i);
                    // Forwarded only when a client listener has been set.
                    if (statusListener != null) {
                        statusListener.onStatusChanged(url, status);
                    }
                }
            };
    /** The client-side status listener. */
    private StatusListener statusListener;

    /**
     * The four receivers are created and registered in onCreate and unregistered in onDestroy. The
     * null checks there keep a receiver from being registered twice.
     */
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Assigned in onCreate. Every send method and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Cache maps registered by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * {@code true} if (#filename) has been marked as not found.
     */
    static boolean isNotFound(Context context, String filename) {
        // Returns false for an empty name without reading preferences. Otherwise it reads the
        // boolean stored under "notfound_" plus the name in the "AudioCacheService" preferences;
        // for example, "a.cache" is looked up as "notfound_a.cache". A missing key reads as false.
        boolean rc = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                rc = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return rc;
    }

    /** Save the cache map if it has changed. */
    private void saveIfChanged() {
        // Always targets currentFile. startSave returns at once when currentFile is empty.
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Start saving a cache map.
     */
    private void startSave(String filename, AudioCacheMap map) {
        // Returns without doing anything for a null or empty name or a null map, so saveIfChanged
        // is harmless before any file is current.
        if (filename == null || filename.length() <= 0 ||
                map == null) {
            return;
        }
        // A second request for the file already being saved is dropped. A different file replaces
        // savingFilename, and the earlier save's result broadcasts are then ignored by the saver
        // receiver because they no longer match.
        if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered under that name
            // before the saver starts.
            AudioCacheService.registerCache(filename, map);
            intent.putExtra("com.eltato.djsnaketakitaki.extra.FILENAME", filename);
            savingFilename = filename;
            // saveStartTime becomes lastSaveTime only when SAVED arrives. Example: the save starts
            // at 1000, a status change at 1500 sets lastActivityTime to 1500, SAVED sets
            // lastSaveTime to 1000, and hasChanged() stays true because 1500 > 1000.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Get the registered cache map for (filename).
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, and before any map has been registered, because
        // the registry is created lazily.
        return (filename != null && filename.length() > 0 &&
                cacheMaps != null) ?
                cacheMaps.get(filename) : null;
    }

    /**
     * Register a cache with the service.
     */
    public static void registerCache
            (String filename, AudioCacheMap map) {
        // A null map removes the entry for that name. A null or empty name is ignored. The
        // registry is a ConcurrentHashMap, so it can take concurrent gets and puts without extra
        // locking.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps =
                        new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Record that file (filename) has not been found.
     */
    private static void markNotFound(Context context,
                                     String filename) {
        // Writes the same "notfound_" key that isNotFound reads. apply() writes in the background,
        // but isNotFound on the same preferences sees the value at once. A null or empty name is
        // ignored.
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /** {@code true} if the map has changed. */
    private boolean hasChanged() {
        // Strictly greater, so a status change stamped in the same millisecond as the save's start
        // counts as unchanged.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Merge the current map into the loaded cache map of (filename),
     * make it current and delete its data file.
     */
    private boolean unloadCache(String filename) {
        // Only acts on a file other than the current one that has a registered map. That map
        // absorbs the current map's entries and becomes current under currentFile, the loaded
        // file's data file is deleted, the file is marked not found and it is unregistered.
        // Returns true only in that case.
        boolean rc = false;
        if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFile)) {
            AudioCacheMap map = getCache(filename);
            // Move the map to the current map.
            if (map != null) {
                if (map != null) {
                    // The adopted map is rewired to this service's listeners, so its deletions and
                    // status changes keep reaching the broadcasts and change tracking.
                    map.listener = mapListener;
                    map.statusListener = mapStatusListener;
                    // The merge is skipped when both references are the same object, so a map is
                    // never merged into itself.
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    // Registering under currentFile means the next save of currentFile writes the
                    // merged map.
                    registerCache(currentFile, cacheMap);
                }
                // Delete the loaded data file.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // Runs in the background, and its result is ignored: a file that cannot be
                    // deleted is not reported.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            // Do nothing.
                        }
                    }).execute(path);
                }
                // After this, isNotFound reports true for the file name.
                AudioCacheService.markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Create a notification builder for the service.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id "audio_cache" matches the channel that onCreate creates on API 26 and
        // later. The builder keeps its title, icon and ongoing flag, and callers change only the
        // text and progress.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Get the name of a content file, excluding the path.
     *
     * @param path the content file's path
     */
    private static String fileNameOf(String path) {
        // Example: "/data/x/song.mp3" gives "song.mp3". The backslash is searched only when no
        // slash is present, so "C:\\a\\b.mp3" gives "b.mp3". A name with no separator comes back
        // unchanged, and null gives "".
        if (path == null) {
            return ("");
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return (path);
    }

    /**
     * Add a url to the set of pending downloads.
     */
    private void addPending(String url) {
        // Adding a url that is already in the set has no effect, so a url added both by download()
        // and by the DOWNLOADING handler appears only once.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Send a global error.
     */
    final void sendError() {
        // Carries an empty FILE extra and no message, so receivers cannot tell which file failed.
        Intent i = new Intent();
        i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.eltato.djsnaketakitaki.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Save the current cache map to (filename).
     */
    final void saveCache(String filename) {
        // Always writes the current map, whatever file name is passed in, so saving under another
        // name writes the current entries to that file.
        startSave(filename, cacheMap);
    }

    @Override // AudioCacheApi
    public final void setProgress(String url, int progress) {
        // Does nothing after onDestroy, when cacheMap is null.
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override // AudioCacheApi
    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Send a downloadedFile broadcast.
     *
     * @param url  the url of the file
     * @param path the path of the file
     */
    final void sendDownloaded(String url, String path) {
        // Sent both for downloads of the current map and for results from the updater for other
        // cache files.
        Intent i = new Intent();
        i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", url);
        i.putExtra("com.eltato.djsnaketakitaki.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Replace the current audio cache map with (filename)'s.
     */
    final void setCurrentFile(String filename, boolean deleteCurrent) {
        // If no map is registered for the file, an empty map is created and registered and its
        // contents are loaded in the background. When the LOADED handler calls this again, the map
        // registered under the name at that point is adopted instead.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // Create a map for the new file.
            cacheMap = new AudioCacheMap(mapListener);
            // A new map only receives mapListener from its constructor, so the status listener has
            // to be attached here.
            cacheMap.statusListener = mapStatusListener;
            // Register the new map.
            registerCache(filename, cacheMap);
            // Load its contents in the background.
            loadCache(filename);
        } else {
            map.listener = mapListener;
            map.statusListener = mapStatusListener;
            // Merge the current map into it,
            // if requested and if it isn't the same map.
            if (deleteCurrent && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile changes at once, even while the load is still running, so downloads started
        // now are tagged with the new file name.
        currentFile = filename;
    }

    @Override // AudioCacheApi
    public final boolean download(String url,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent) {
        // Do nothing if we already have a download
        // for this url pending.
        if (isPending(url)) {
            return true;
        }

        // Create a notification.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Download the file.
        if (cacheMap != null &&
                url != null && url.length() > 0) {
            // With overwrite off, a saved entry whose file still exists is reported as
            // ALREADY_IN_CACHE and marked READY, and its autoplay intent is sent at once. It is not
            // added to the pending set.
            if (!overwrite && cacheMap.isSaved(url)) {
                // It's already in the cache.
                String path = cacheMap.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    // Setting READY fires mapStatusListener, which stamps the change time and
                    // broadcasts STATUS_CHANGE before ALREADY_IN_CACHE is sent.
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent i = new Intent();
                    i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", url);
                    i.putExtra("com.eltato.djsnaketakitaki.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(i);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // The autoplay intent is no longer valid.
                        }
                    }
                    return true;
                }
            }
            // With no network the method returns false, and the entry's status is left unchanged.
            if (NetworkChecker.isAvailable()) {
                // The counter is raised and the service enters the foreground only for a download
                // that starts. The receivers lower the counter for downloads they see finish,
                // cancel or fail.
                activeDownloads++;
                // Every started download calls startForeground with the same notification id, so
                // repeated calls replace one notification instead of adding more.
                startForeground(R.id.audio_download_notification,
                        notification);
                // QUEUED is set before the path exists, so listeners see the queued state first.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // Create the cache directory.
                File file = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; a directory that already exists is fine.
                file.mkdirs();
                // Add the url, then download its file.
                // We'll receive a DOWNLOADED or ERROR broadcast
                // in FileDownloaderReceiver.onReceive().
                String path = cacheMap.makePath(url);
                cacheMap.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", url);
                intent.putExtra("com.eltato.djsnaketakitaki.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.eltato.djsnaketakitaki.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current when it started.
                // FileDownloaderReceiver compares this tag with currentFile to decide which map
                // owns the result.
                intent.putExtra("com.eltato.djsnaketakitaki.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                intent.putExtra("com.eltato.djsnaketakitaki.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // The downloader always receives OVERWRITE false. The overwrite parameter here
                // only decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.eltato.djsnaketakitaki.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                // The downloader is given text/html as a MIME type it must not accept.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.eltato.djsnaketakitaki.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                startService(intent);
                // The url becomes pending only after the downloader has been started. The
                // receivers use this membership to decide whether to lower activeDownloads.
                addPending(url);
                return true;
            }
        }
        // Reached when the map is null, the url is empty or the network is unavailable.
        return false;
    }

    /**
     * Start loading a cache map.
     */
    final void loadCache(String filename) {
        // A repeated request for the file already loading is dropped. The loader receiver clears
        // loadingFilename on LOADED, CANCELLED, ERROR or FILE_NOT_FOUND, which allows the file to
        // be loaded again.
        if (filename != null && filename.length() > 0 &&
                    !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.eltato.djsnaketakitaki.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Once this load has started, a matching waiting load in pendingLoad is dropped so it
            // does not start a second time.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Send a deleted broadcast.
     *
     * @param url  the url of the file
     * @param path the path of the file
     */
    final void sendDeleted(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", url);
        i.putExtra("com.eltato.djsnaketakitaki.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override //AudioCacheApi
    public final void setPinned(String url, boolean isPinned) {
        if (cacheMap != null) {
            // Pinning maps directly onto the entry's saved flag, the same flag that download() and
            // deleteCache() check.
            cacheMap.setSaved(url, isPinned);
        }
    }

    /**
     * Send a cacheError broadcast.
     *
     * @param message the reason why this broadcast was sent
     * @param file    the file being cached
     */
    final void sendCacheError(String file, String message) {
        // The url or key goes in FILE and the text in ERROR_MESSAGE, under the same ERROR action
        // that sendError uses.
        Intent i = new Intent();
        i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.eltato.djsnaketakitaki.extra.ERROR_MESSAGE", message);
        i.putExtra("com.eltato.djsnaketakitaki.extra.FILE", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * {@code true} if the url is pending download.
     */
    final boolean isPending(String url) {
        // Safe to call while pendingUrls is null; a null url is never pending.
        return (pendingUrls != null &&
                url != null && pendingUrls.contains(url));
    }

    public final boolean queueDownload(String url) {
        // Starts a download with no overwrite and no autoplay, so an entry that is already cached
        // and whose file exists is only reported as ALREADY_IN_CACHE.
        return download(url, false, false, null);
    }

    @Override
    public final boolean deleteCache(String url) {
        // Returns false when the url is empty or the entry is not saved. Otherwise it returns
        // true, even if nothing was deleted. Deleting a local file needs no network.
        if (cacheMap != null &&
                url != null && url.length() > 0) {
            if (cacheMap.isSaved(url)) {
                String path = cacheMap.getPath(url);
                // With a null or empty path, the entry stays saved and nothing is changed.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // The file is deleted in the background. The entry is only marked unsaved and
                    // DELETED broadcast once the callback reports success; a failure sends an
                    // ERROR broadcast with the path.
                    if (file.exists()) {
                        FileDeleter deleter =
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setSaved(url, false);
                                    // Setting the status to READY fires the status listener, so
                                    // the change is stamped and a later save records the unsaved
                                    // entry.
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    sendDeleted(url, path);
                                } else {
                                    sendCacheError(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                        return true;
                    } else {
                        // When the file is already gone, the entry is cleared at once and no
                        // DELETED broadcast is sent.
                        cacheMap.setSaved(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String id) {
        // Returns CacheItem.empty() instead of null when the map is gone.
        return (cacheMap != null) ? cacheMap.getItem(id) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String id) {
        // False after onDestroy, when cacheMap is null.
        return (cacheMap != null) ? cacheMap.hasItem(id) : false;
    }

    @Override
    public final boolean isSaved(String id) {
        return (cacheMap != null) ? cacheMap.isSaved(id) : false;
    }

    @Override
    public final String getCachedPath(String id) {
        // Returns "" instead of null when the map is gone.
        return (cacheMap != null) ? cacheMap.getPath(id) : "";
    }

    /**
     * Send a loadedCache broadcast.
     *
     * @param filename the cache file whose data has been loaded
     */
    final void sendLoaded(String filename) {
        // Sent after a normal load of the current file and after a merge-and-delete load.
        Intent i = new Intent();
        i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.eltato.djsnaketakitaki.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Send a cancelled broadcast.
     *
     * @param filename the cache file whose loading or saving has been cancelled
     */
    final void sendCancelled(String filename) {
        // Used for both cancelled loads and cancelled saves, so receivers only get the file name
        // to tell them apart.
        Intent i = new Intent();
        i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.eltato.djsnaketakitaki.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Audio cache updater receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies from AudioCacheUpdater, which startSetDownloaded asks to record
         * downloads that belong to another cache file. The count is lowered only while the key is
         * still pending, so a download that FileDownloaderReceiver has already counted off is not
         * counted twice.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eltato.djsnaketakitaki.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra("com.eltato.djsnaketakitaki.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path =
                            intent.getStringExtra("com.eltato.djsnaketakitaki.extra.PATH");
                    // The autoplay intent is sent before any bookkeeping, whether or not the key
                    // is pending. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent is no longer valid.
                            }
                        }
                    }
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        sendDownloaded(key, path);
                        // The count is clamped to zero because urls added by the DOWNLOADING
                        // handler were never counted up. Reaching zero saves the current map if it
                        // changed and removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still produces a DOWNLOADED broadcast, but the
                        // count stays as it is.
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.eltato.djsnaketakitaki.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled updates send no broadcast to clients; only the pending set and the
                // count change.
                String key =
                        intent.getStringExtra("com.eltato.djsnaketakitaki.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.eltato.djsnaketakitaki.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Failed updates are not reported to clients either; only the pending set and the
                // count change.
                String key =
                        intent.getStringExtra("com.eltato.djsnaketakitaki.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * File downloader receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A result updates the current map when it is tagged with currentFile or when the current
         * map already has the url. A DOWNLOADED result tagged with another file is also passed to
         * the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The download belongs to the current cache map
            // if it names the current file.
            String filename = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not belonging, so such results update the current map only
            // when it already has the url.
            boolean belongsToCurrentFile = filename != null &&
                    filename.equals(currentFile);

            // This check is not chained with the ones below, but each action string is different,
            // so at most one branch runs.
            if ("com.eltato.djsnaketakitaki.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (belongsToCurrentFile ||
                                cacheMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Adds the url to the pending set without raising activeDownloads. The clamp
                    // to zero at each end-of-download step keeps the count from going negative.
                    addPending(url);
                    Intent i = new Intent();
                    i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", url);
                    i.putExtra("com.eltato.djsnaketakitaki.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
            if ("com.eltato.djsnaketakitaki.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (belongsToCurrentFile ||
                            cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.TO_PATH");
                        // The saved flag is set before the status change, so listeners that react
                        // to DOWNLOADED already see the entry as saved.
                        cacheMap.setSaved(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent is no longer valid.
                                }
                            }
                        }

                        // Evaluated before the url is removed below; the removal would otherwise
                        // make isPending false and the count would never drop.
                        boolean doUpdate =
                                belongsToCurrentFile || isPending(url);

                        // The url is removed even when doUpdate is false, so a result that is not
                        // counted still leaves the pending set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        sendDownloaded(url, path);

                        if (doUpdate) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map took the result, so the updater records
                    // the file for its own cache file. startSetDownloaded ignores a null or empty
                    // tag or path.
                    if (!belongsToCurrentFile) {
                        String path = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.TO_PATH");
                        startSetDownloaded(AudioCacheService.this,
                                filename, url, path, intent);
                    }
                }
            } else if ("com.eltato.djsnaketakitaki.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (belongsToCurrentFile ||
                                cacheMap.hasItem(url))) {
                    // A missing extra reads as 0. Both values are narrowed to int for the progress
                    // bar, so only totals up to Integer.MAX_VALUE pass through unchanged.
                    final long progressBytes =
                            intent.getLongExtra("com.eltato.djsnaketakitaki.extra.PROGRESS_BYTES", 0);
                    long totalBytes =
                            intent.getLongExtra("com.eltato.djsnaketakitaki.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.TO_PATH");
                    String fileName = (path != null) ?
                            fileNameOf(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the ongoing foreground notification
                    // shows the file name and progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.eltato.djsnaketakitaki.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (belongsToCurrentFile ||
                                cacheMap.hasItem(url))) {
                    // The entry's status changes before the count, so listeners see CANCELLED even
                    // when the count is not lowered.
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    // The count is lowered only for downloads that belong to the current file or
                    // are still pending, matching what download() counted.
                    if (belongsToCurrentFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.eltato.djsnaketakitaki.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (belongsToCurrentFile ||
                                cacheMap.hasItem(url))) {
                    // The ERROR status is broadcast through the status listener before the error
                    // broadcast that follows.
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.ERROR_MESSAGE");
                    // The message goes in ERROR_MESSAGE with the url in FILE. With no message,
                    // the generic error carries an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        sendCacheError(url, errorMessage);
                    } else {
                        sendError();
                    }
                    // Same rule as for cancelled downloads: only owned or pending downloads lower
                    // the count.
                    if (belongsToCurrentFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache file saver receiver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only results for the file in savingFilename are handled; replies from an older save of
         * another name are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eltato.djsnaketakitaki.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the map as saved up to the moment the save started, not up to now.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.eltato.djsnaketakitaki.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.eltato.djsnaketakitaki.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    // Clearing the name allows the same file to be saved again.
                    savingFilename = "";
                    // A waiting load starts only after the save has ended, whether it was saved,
                    // cancelled or failed.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.eltato.djsnaketakitaki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.eltato.djsnaketakitaki.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The failure is reported with an empty FILE, not the cache file name.
                    sendError();
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Cache file loader receiver.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader replies. Results flagged MERGE_AND_DELETE fold another file's map into
         * the current one through unloadCache. Other results are matched against currentFile or
         * loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // LOADED is broadcast only if unloadCache found a registered map for the file.
                    if (intent.getBooleanExtra("com.eltato.djsnaketakitaki.extra.MERGE_AND_DELETE", false)) {
                        if (unloadCache(filename)) {
                            // Stamping marks the merged map as changed, so the merged entries are
                            // saved to the current file later.
                            lastActivityTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Adopts the loaded map. Because deleteCurrent is true, entries collected
                        // in the placeholder map while loading are merged in.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file's map stays registered under its name; the load is done.
                        loadingFilename = "";
                    }
                }
            } else if ("com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
                // A missing file in merge-and-delete mode is only recorded, with no broadcast. In
                // a normal load, a missing file for the current load is reported as a generic
                // error.
                if (intent.getBooleanExtra("com.eltato.djsnaketakitaki.extra.MERGE_AND_DELETE", false)) {
                    // Make sure it doesn't accidentally go back into the map.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
                // Errors in merge-and-delete mode are not reported.
                if (!intent.getBooleanExtra("com.eltato.djsnaketakitaki.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Hands the service itself to bound clients through ServiceBinder.
     */
    @Override // Service
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>
                (this);
    }

    /**
     * The broadcast manager is obtained first because each receiver registration below uses it.
     * The notification channel is created before any download can call startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // The channel exists only on API 26 and later. It is low importance, hidden on the lock
        // screen and set to use no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already creates a map, so a new one is made only when the map is
        // missing or is AudioCacheMap.EMPTY.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The field initializer attaches only mapListener, so the status listener has to be set
        // here.
        cacheMap.statusListener = mapStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.eltato.djsnaketakitaki.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.eltato.djsnaketakitaki.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.eltato.djsnaketakitaki.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.eltato.djsnaketakitaki.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.eltato.djsnaketakitaki.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.eltato.djsnaketakitaki.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.eltato.djsnaketakitaki.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.eltato.djsnaketakitaki.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, intentFilter);
                // A fresh registration starts with no save in progress.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.eltato.djsnaketakitaki.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, intentFilter);
                // A fresh registration starts with no load in progress.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.eltato.djsnaketakitaki.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.eltato.djsnaketakitaki.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.eltato.djsnaketakitaki.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no later results change this service's state.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save still starts, but its result is not received here because saverReceiver is
        // already unregistered.
        saveIfChanged();
        // The listeners are detached so the map, which can stay in the static registry, no longer
        // calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        // With cacheMap null, every API method returns its default through the null checks.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags, int startId) {
        // The action decides which operation runs; START and SET_ITEM only keep the service
        // started.
        String action = intent.getAction();
        if (action.equals("com.eltato.djsnaketakitaki.AudioCache.action.START")) {
            // Nothing to do: the service is now running.
        } else if (action.equals("com.eltato.djsnaketakitaki.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty, the
            // save or load is ignored further down.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, a map with no status change since its last completed save
            // is not written.
            if (intent.getBooleanExtra("com.eltato.djsnaketakitaki.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.eltato.djsnaketakitaki.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.eltato.djsnaketakitaki.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.eltato.djsnaketakitaki.AudioCache.action.DOWNLOAD")) {
            // The result of download() is ignored here, so a failed start sends no reply to the
            // caller.
            download(intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FROM_URI"),
                    intent.getBooleanExtra("com.eltato.djsnaketakitaki.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.eltato.djsnaketakitaki.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.eltato.djsnaketakitaki.extra.FROM_URI"));
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless
        // there are start intents waiting.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Ask the updater to record a download that belongs to another cache file.
     */
    private static void startSetDownloaded(AudioCacheService service,
                                           String filename, String url, String path,
                                           Intent intent) {
        // All three values must be non-empty; otherwise nothing is started.
        if (filename != null && !filename.isEmpty() &&
                url != null && !url.isEmpty() &&
                path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.eltato.djsnaketakitaki.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, service.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // All extras from the downloader broadcast are copied, including AUTOPLAY and
                // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads. The three extras set
                // next override any copies with the same names.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.eltato.djsnaketakitaki.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.eltato.djsnaketakitaki.extra.KEY", url);
            updaterIntent.putExtra("com.eltato.djsnaketakitaki.extra.PATH", path);
            // Started as a foreground service.
            ContextCompat.startForegroundService(service, updaterIntent);
        }
    }
}
