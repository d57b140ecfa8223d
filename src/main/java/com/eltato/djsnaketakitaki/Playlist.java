package com.eltato.djsnaketakitaki;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index, play order and modes. The id names the list: a seed
 * list, the list expanded from it and the list reloaded from storage share it, so isSameAs holds
 * between them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /** What moves the list on: the user, or the end of a track. */
    public enum Trigger { MANUAL, TRACK_END }

    public String name;
    public String id;
    public String owner;
    public String folder;
    public String label;
    /** The current index, -1 for none. */
    public int position = -1;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String rootDir;
    public int depth;
    /** A regular expression that the file names of the list's entries match; null keeps all. */
    public String filter;
    /** "title" or "uri" sorts the entries by that field; null keeps their order. */
    public String sortOrder;

    private static Random random;

    private Playlist() {
    }

    /** A playlist read back by (storage). */
    Playlist(PlaylistStorage storage, Context context) {
        JSONObject json = storage.json;
        name = json.optString("name", null);
        id = json.optString("id", null);
        owner = json.optString("owner", null);
        folder = json.optString("folder", null);
        label = json.optString("label", null);
        position = json.optInt("position", -1);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
        rootDir = json.optString("rootDir", null);
        depth = json.optInt("depth");
        filter = json.optString("filter", null);
        sortOrder = json.optString("sortOrder", null);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                    o.optString("uri", null), AudioItem.TrackType.parse(o.optString("trackType")));
            item.broadcaster = o.optString("broadcaster", null);
            item.city = o.optString("city", null);
            item.state = o.optString("state", null);
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
    }

    static void ensureInitialized() {
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /** Whether the list goes through the playlist manager: only while the device has a network. */
    static boolean isExpandable(Context context) {
        return NetworkChecker.isAvailable();
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** Null off the list. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return position;
    }

    void setCurrentIndex(int index) {
        position = index;
    }

    AudioItem getCurrentItem() {
        return getItem(position);
    }

    boolean isCurrentTrack(int index) {
        return isValidIndex(index) && (index == position);
    }

    boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** Makes a new random play order. */
    void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. The end of a track under ONE_TRACK stays on the
     * same track. At the end of the order only ALL_TRACKS wraps round; otherwise the index stays
     * and the answer is false.
     */
    boolean moveToNext(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        if ((trigger == Trigger.TRACK_END) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return isValidIndex(position);
        }
        int step = orderIndexOf(position) + 1;
        if (step >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        position = orderAt(step);
        return true;
    }

    /** Moves to the previous track of the play order; only ALL_TRACKS wraps round to the last. */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int step = orderIndexOf(position) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = items.size() - 1;
        }
        position = orderAt(step);
        return true;
    }

    /**
     * The shuffle order while shuffling, made anew when there is none that fits the list; null for
     * the list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int orderIndexOf(int index) {
        List<Integer> order = playOrder();
        return (order != null) ? order.indexOf(index) : (isValidIndex(index) ? index : -1);
    }

    private int orderAt(int step) {
        List<Integer> order = playOrder();
        return (order != null) ? order.get(step) : step;
    }

    private JSONObject toJson(long savedAtMillis) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("savedAt", savedAtMillis);
        json.put("name", name);
        json.put("id", id);
        json.put("owner", owner);
        json.put("folder", folder);
        json.put("label", label);
        json.put("position", position);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("rootDir", rootDir);
        json.put("depth", depth);
        json.put("filter", filter);
        json.put("sortOrder", sortOrder);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject o = new JSONObject();
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("uri", item.uri);
            o.put("broadcaster", item.broadcaster);
            o.put("city", item.city);
            o.put("state", item.state);
            o.put("trackType", item.trackType.name());
            array.put(o);
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, with the time it was saved.
     * state says how far a load or save got; the manager sets it to CANCELLED to stop a load.
     */
    static class PlaylistStorage {
        enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile StorageState state = StorageState.PENDING;
        long savedAtMillis;
        private Playlist playlist;
        private JSONObject json;

        PlaylistStorage() {
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isBusy() {
            return (state == StorageState.PENDING) || (state == StorageState.RUNNING);
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read as a playlist. A cancel during the read leaves the state CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((state != StorageState.CANCELLED) && ((n = in.read(buffer)) > 0)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == StorageState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAt");
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            state = StorageState.DONE;
        }

        /** Writes the playlist, stamped with the current time. */
        void write(DataOutputStream out) throws IOException {
            try {
                savedAtMillis = System.currentTimeMillis();
                out.write(playlist.toJson(savedAtMillis).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays: entry i of files, titles,
     * descriptions and track types describes track i.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, DONE, CANCELLED }

        String id;
        String name;
        String assetPath;
        String ownerClass;
        String rootDir;
        int depth;
        String filter;
        String sortOrder;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();

        /** A new list named after the activity's title. */
        PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        /** The expansion of the list (id). */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Takes every entry of the arrays as it is. */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            entries.clear();
            for (int i = 0; i < files.length; i++) {
                entries.add(entry(files, titles, descriptions, trackTypes, i));
            }
        }

        /**
         * The expansion step: adds the entries whose file names match filter, sorted by sortOrder.
         * A cancel stops it between entries.
         */
        PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.RUNNING;
            }
            List<AudioItem> added = new ArrayList<AudioItem>();
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                if ((filter == null) || files[i].matches(filter)) {
                    added.add(entry(files, titles, descriptions, trackTypes, i));
                }
            }
            if ("title".equals(sortOrder) || "uri".equals(sortOrder)) {
                final boolean byTitle = "title".equals(sortOrder);
                Collections.sort(added, new Comparator<AudioItem>() {
                    @Override
                    public int compare(AudioItem a, AudioItem b) {
                        return byTitle ? String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title))
                                : String.valueOf(a.uri).compareToIgnoreCase(String.valueOf(b.uri));
                    }
                });
            }
            entries.addAll(added);
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        private static AudioItem entry(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes, int i) {
            return new AudioItem((i < titles.length) ? titles[i] : "",
                    (i < descriptions.length) ? descriptions[i] : "", files[i],
                    AudioItem.TrackType.parse((i < trackTypes.length) ? trackTypes[i] : null));
        }

        /**
         * The list's folder is the asset path, or the root directory of the list it expands; the
         * id is the owner class and folder unless one was given.
         */
        Playlist build() {
            Playlist p = new Playlist();
            p.folder = (assetPath != null) ? assetPath : rootDir;
            p.rootDir = (rootDir != null) ? rootDir : assetPath;
            p.id = (id != null) ? id : ownerClass + "/" + p.folder;
            p.name = name;
            p.label = name;
            p.owner = ownerClass;
            p.depth = depth;
            p.filter = filter;
            p.sortOrder = sortOrder;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items = new ArrayList<AudioItem>(entries);
            p.position = p.items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
