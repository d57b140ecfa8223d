package com.eltato.djsnaketakitaki;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache records, keyed by url. The loader, saver and updater threads read and write
 * the map while the main thread changes it, so the records are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    /** The version written at the start of a cache file. read() refuses any other. */
    private static final int FILE_VERSION = 1;

    /** A shared map with no listeners. A service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told about deletions. The map itself deletes nothing. */
    public Listener listener;
    /** Told about every setStatus() call. */
    public StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items =
            new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /** {@code true} if there is a record for (key). */
    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The record for (key), or a new empty record when there is none. The empty record is not
     * added to the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /** The status of (key), NONE when there is no record. */
    public CacheItem.Status getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.status != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Set the status of (key), creating its record if needed, and tell the status listener.
     * The listener is told even when the status is unchanged.
     */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || key.length() == 0) {
            return;
        }
        CacheItem item = obtain(key);
        item.status = (status != null) ? status : CacheItem.Status.NONE;
        StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(key, item.status);
        }
    }

    /** Set the progress of an existing record. Keys without a record are ignored. */
    public void setProgress(String key, int progress) {
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    /** {@code true} if (key) has a record that is saved. */
    public boolean isSaved(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.pinned;
    }

    /**
     * Mark (key) as saved or not. Saving creates the record if needed. Unsaving a key without a
     * record does nothing.
     */
    public void setSaved(String key, boolean saved) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (saved) {
            obtain(key).pinned = true;
        } else {
            CacheItem item = items.get(key);
            if (item != null) {
                item.pinned = false;
            }
        }
    }

    /**
     * The full path of the file for (key). A key with a record that names a file gives that
     * file under getDirectory(). A key that is itself a bare file name gives that name under
     * getDirectory(). Anything else gives "".
     */
    public String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null && item.fileName != null && item.fileName.length() > 0) {
            return new File(getDirectory(), item.fileName).getPath();
        }
        if (key.indexOf('/') < 0 && key.indexOf('\\') < 0) {
            return new File(getDirectory(), key).getPath();
        }
        return "";
    }

    /** Store the file name of (path) in the record for (key), creating the record if needed. */
    public void setPath(String key, String path) {
        if (key == null || key.length() == 0) {
            return;
        }
        obtain(key).fileName = fileNameOf(path);
    }

    /**
     * A path under getDirectory() for the file of (url). The name is a hash of the whole url,
     * so it differs for each url, followed by the url's last path segment with anything other
     * than letters, digits, '-' and '_' replaced. The segment's extension is kept.
     */
    public String makePath(String url) {
        String segment = (url != null) ? url : "";
        int cut = segment.indexOf('#');
        if (cut >= 0) {
            segment = segment.substring(0, cut);
        }
        cut = segment.indexOf('?');
        if (cut >= 0) {
            segment = segment.substring(0, cut);
        }
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        String base = segment;
        String extension = "";
        int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            base = segment.substring(0, dot);
            extension = sanitize(segment.substring(dot + 1), 10);
        }
        base = sanitize(base, 48);
        StringBuilder name = new StringBuilder(hashOf(url));
        if (base.length() > 0) {
            name.append('_').append(base);
        }
        if (extension.length() > 0) {
            name.append('.').append(extension);
        }
        return new File(getDirectory(), name.toString()).getPath();
    }

    /** The cache folder on the app's external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.eltato.djsnaketakitaki/files/audio_cache").getPath();
    }

    /**
     * Add copies of the records of (other), the map held in memory, which is newer than this
     * one: its records replace this map's records of the same key.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), copyOf(entry.getValue()));
        }
    }

    /**
     * Read records written by write(). Nothing is added unless the whole stream reads. Records
     * already in the map are kept, since they are newer than the file.
     */
    public void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Bad audio cache item count " + count);
        }
        Map<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
        for (int n = 0; n < count; n++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.status = statusOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            loaded.put(key, item);
        }
        for (Map.Entry<String, CacheItem> entry : loaded.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Write the records: a version int and a count, then for each record its key, file name,
     * status name, pinned flag and progress.
     */
    public void write(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries =
                new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF((item.status != null ? item.status : CacheItem.Status.NONE).name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** The record for (key), created and added when there is none. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.progress = item.progress;
        return copy;
    }

    /** The status with (name), NONE for a name this version does not know. */
    private static CacheItem.Status statusOf(String name) {
        try {
            return CacheItem.Status.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.Status.NONE;
        }
    }

    /** The part of (path) after its last '/' or '\', or "" for null. */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(pos + 1);
    }

    /** (text) with characters other than letters, digits, '-' and '_' replaced by '_'. */
    private static String sanitize(String text, int maxLength) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < text.length() && sb.length() < maxLength; n++) {
            char c = text.charAt(n);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /** Sixteen hex digits of the SHA-1 of (url). */
    private static String hashOf(String url) {
        String text = (url != null) ? url : "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int n = 0; n < 8; n++) {
                sb.append(Character.forDigit((digest[n] >> 4) & 0xf, 16));
                sb.append(Character.forDigit(digest[n] & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        } catch (UnsupportedEncodingException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    /** Told when a cached file has been deleted, or could not be. */
    public interface Listener {
        void onDeleted(String key, String path, boolean deleted);
    }
}
