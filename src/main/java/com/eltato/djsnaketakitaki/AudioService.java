package com.eltato.djsnaketakitaki;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer. Commands arrive as intents (PLAY, PAUSE,
 * STOP, NEXT, PREVIOUS), and every change is reported as a local broadcast. Clients that bind get
 * a ServiceBinder. Everything runs on the main thread.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";

    public static final String ACTION_START = "com.eltato.djsnaketakitaki.audio.action.START";
    public static final String ACTION_PLAY = "com.eltato.djsnaketakitaki.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.eltato.djsnaketakitaki.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.eltato.djsnaketakitaki.audio.action.STOP";
    public static final String ACTION_NEXT = "com.eltato.djsnaketakitaki.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.eltato.djsnaketakitaki.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.eltato.djsnaketakitaki.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.eltato.djsnaketakitaki.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.eltato.djsnaketakitaki.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.eltato.djsnaketakitaki.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.eltato.djsnaketakitaki.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.eltato.djsnaketakitaki.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.eltato.djsnaketakitaki.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.eltato.djsnaketakitaki.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.eltato.djsnaketakitaki.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.eltato.djsnaketakitaki.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.eltato.djsnaketakitaki.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.eltato.djsnaketakitaki.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.eltato.djsnaketakitaki.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.eltato.djsnaketakitaki.broadcast.ERROR";

    /** The shared cache map that tells whether a remote item has a downloaded copy. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** How many times an item that failed to play is tried again before ERROR is sent. */
    private static final int MAX_RETRIES = 3;

    /** The names are what the STATE extra carries. */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /** The running service, for onPlaylistLoaded and onPlaylistExpanded. Null when none runs. */
    private static AudioService instance;
    private static Handler mainHandler;

    /**
     * Retries of the current item so far. The activity sets it back to 0 with each new playlist
     * or user command; the service does so itself when it moves to another item.
     */
    public int retryCount;

    /** Whether a retry resumes at the position reached rather than at the start. */
    private boolean continuePlayback;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** True once the player has been prepared; position and duration are known only then. */
    private boolean prepared;
    /** False when a pause came in while the player was still preparing. */
    private boolean startWhenPrepared;
    /** The position (ms) to seek to once prepared. */
    private int startPosition;
    /** The item loaded in the player. It stays set after a stop, but then counts as no track. */
    private AudioItem currentItem;
    /** The playlist index of currentItem, -1 before anything was played. */
    private int trackIndex = -1;
    /** True while a remote item plays from the network rather than from a downloaded copy. */
    private boolean streaming;

    /** A PLAY that waits for the playlist of this id to be loaded; null when none waits. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    private final MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != player) {
                        return;
                    }
                    prepared = true;
                    if (startPosition > 0) {
                        mp.seekTo(startPosition);
                    }
                    if (startWhenPrepared) {
                        mp.start();
                        setState(State.Playing);
                    }
                }
            };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != player) {
                        return;
                    }
                    // The playlist decides: the next item, the same one again (ONE_TRACK), the
                    // first one (ALL_TRACKS), or nothing at the end of the list.
                    if ((playlist != null) && playlist.moveToNext(Playlist.Trigger.TRACK_END)) {
                        retryCount = 0;
                        playIndex(playlist.getCurrentIndex());
                    } else {
                        stop();
                    }
                }
            };

    private final MediaPlayer.OnErrorListener errorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp == player) {
                        Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
                        onPlayFailed();
                    }
                    // Handled, so no completion follows.
                    return true;
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pendingPlaylistId = null;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            pendingPlaylistId = null;
            if ((playlist != null) && playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                retryCount = 0;
                playIndex(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            pendingPlaylistId = null;
            if ((playlist != null) && playlist.moveToPrevious()) {
                retryCount = 0;
                playIndex(playlist.getCurrentIndex());
            }
        }
        // ACTION_START only creates the service.

        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names a playlist the service does not hold waits for it: the load intent it
     * carries is sent, and onPlaylistLoaded plays the track. Otherwise TRACK_INDEX of the held
     * playlist is played, or resumed when it is the paused current item. The item already playing
     * or preparing is left alone. PLAYER_TYPE and PLAYLIST_MANAGER_PREFIX are not read: there is
     * one player type and one playlist manager, whose load intent comes with the request.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);

        pendingPlaylistId = null;

        if ((playlistId != null) &&
                ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "The playlist load intent was cancelled");
                    pendingPlaylistId = null;
                }
            }
            return;
        }

        if (playlist == null) {
            return;
        }

        index = findIndex(playlist, index, title);

        if (!playlist.isValidIndex(index)) {
            return;
        }

        if ((player != null) && (index == trackIndex) &&
                AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                playlist.setCurrentIndex(index);
                resume();
                return;
            }
            if ((state == State.Playing) || (state == State.Preparing)) {
                playlist.setCurrentIndex(index);
                return;
            }
        }

        playIndex(index);
    }

    /**
     * With a title, the index of the first item of that title when the item at index has another
     * one (the list may have changed since the request was made). An index off the list becomes
     * the current index, or 0.
     */
    private static int findIndex(Playlist p, int index, String title) {
        if ((title != null) && (title.length() > 0)) {
            AudioItem item = p.getItem(index);
            if ((item == null) || !title.equals(item.title)) {
                int count = p.getCount();
                for (int n = 0; n < count; n++) {
                    AudioItem other = p.getItem(n);
                    if ((other != null) && title.equals(other.title)) {
                        return n;
                    }
                }
            }
        }
        if (!p.isValidIndex(index)) {
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        return index;
    }

    /** Makes index the current one and plays its item from the start. */
    private void playIndex(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }

        boolean changed = (index != trackIndex) || !AudioItem.isSame(item, currentItem);

        playlist.setCurrentIndex(index);
        trackIndex = index;

        if (changed) {
            Intent i = newBroadcast(BROADCAST_TRACK_CHANGED);
            i.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(i);
        }

        startItem(item, 0);
    }

    /** Loads item into a new player and prepares it; it starts at position (ms) once prepared. */
    private void startItem(AudioItem item, int position) {
        releasePlayer();

        currentItem = item;
        startPosition = position;
        startWhenPrepared = true;
        streaming = false;

        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        player = mp;

        setState(State.Preparing);
        sendNowPlayingText();

        try {
            setDataSource(mp, item);
            mp.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            onPlayFailed();
        } catch (RuntimeException e) {
            // IllegalArgumentException or IllegalStateException from the player.
            Log.w(TAG, "Unable to play " + item.uri, e);
            onPlayFailed();
        }
    }

    /**
     * An asset item is read from the APK assets under the playlist folder. A remote or live-stream
     * item plays from its downloaded copy when the shared cache has one, else from its URI.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        boolean liveStream = (item.trackType != null) && item.trackType.isLiveStream();

        if (item.isRemote() || liveStream) {
            String path = getSavedPath(item.uri);
            if (path != null) {
                mp.setDataSource(path);
            } else {
                streaming = true;
                mp.setDataSource(item.uri);
            }
        } else {
            String folder = (playlist != null) ? playlist.folder : null;
            String assetPath = ((folder != null) && (folder.length() > 0))
                    ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        }
    }

    /** The path of the saved copy of uri, or null when there is none or its file is gone. */
    private static String getSavedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if ((cache != null) && (uri != null) && cache.isSaved(uri)) {
            String path = cache.getPath(uri);
            if ((path != null) && (path.length() > 0) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * The current item could not be played. It is tried again while retryCount allows; after
     * that playback stops and ERROR is sent.
     */
    private void onPlayFailed() {
        int position = startPosition;
        if (prepared && (player != null)) {
            try {
                position = player.getCurrentPosition();
            } catch (IllegalStateException e) {
                // keep startPosition
            }
        }

        releasePlayer();

        AudioItem item = currentItem;
        if (item == null) {
            stop();
            return;
        }

        if (retryCount < MAX_RETRIES) {
            retryCount++;
            boolean liveStream = (item.trackType != null) && item.trackType.isLiveStream();
            startItem(item, (continuePlayback && !liveStream) ? position : 0);
            return;
        }

        stop();

        String name = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        Intent i = newBroadcast(BROADCAST_ERROR);
        i.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, name));
        broadcastManager.sendBroadcast(i);
    }

    private void pause() {
        if (state == State.Playing) {
            if (player != null) {
                player.pause();
            }
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // It stays paused once prepared.
            startWhenPrepared = false;
            setState(State.Paused);
        }
    }

    private void resume() {
        if (player == null) {
            return;
        }
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            startWhenPrepared = true;
            setState(State.Preparing);
        }
    }

    /** Releases the player. The now-playing text goes back to "". */
    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
            sendNowPlayingText();
        }
        stopSelf();
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        prepared = false;
        if (mp != null) {
            mp.release();
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent i = newBroadcast(BROADCAST_STATE_CHANGED);
        i.putExtra(EXTRA_STATE, newState.name());
        i.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(i);
    }

    private void sendNowPlayingText() {
        Intent i = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        i.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(i);
    }

    private static Intent newBroadcast(String action) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a remote item plays from the network, not from a downloaded copy. */
    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    /** True while an item is preparing, playing or paused. */
    public boolean hasTrack() {
        return (state != State.Stopped) && (currentItem != null);
    }

    /** The item preparing, playing or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return hasTrack() ? currentItem : null;
    }

    /** In ms; -1 when unknown (nothing prepared). */
    public int getDuration() {
        if ((player != null) && prepared) {
            try {
                return player.getDuration();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /** In ms; -1 when unknown (nothing prepared). */
    public int getCurrentPosition() {
        if ((player != null) && prepared) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Seeks the current item; before it is prepared, it starts there. Sends POSITION_CHANGED. */
    public void seekTo(int ms) {
        if ((player == null) || !hasTrack()) {
            return;
        }
        if (prepared) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
        Intent i = newBroadcast(BROADCAST_POSITION_CHANGED);
        i.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcastManager.sendBroadcast(i);
    }

    /** The current item's title while there is a track, "" otherwise. */
    public String getNowPlayingText() {
        if (hasTrack() && (currentItem.title != null)) {
            return currentItem.title;
        }
        return "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The item in the player is not changed; the next PLAY, NEXT or track end uses this list. */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Called by the playlist manager (on its worker thread) with a loaded playlist. A PLAY waiting
     * for a playlist of its id gets it and plays; a held playlist that isSameAs it is replaced,
     * keeping the current index.
     */
    static void onPlaylistLoaded(final Playlist p) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (p != null)) {
                    service.playlistLoaded(p);
                }
            }
        });
    }

    /**
     * Called by the playlist manager (on its worker thread) after an expansion. A held playlist
     * that isSameAs p is replaced by it, keeping the current index.
     */
    static void onPlaylistExpanded(final Playlist p) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (p != null)) {
                    service.replacePlaylist(p);
                }
            }
        });
    }

    private static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        synchronized (AudioService.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(task);
    }

    private void playlistLoaded(Playlist p) {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(p.id)) {
            int index = findIndex(p, pendingIndex, pendingTitle);
            pendingPlaylistId = null;
            playlist = p;
            retryCount = 0;
            if (p.isValidIndex(index)) {
                playIndex(index);
            }
        } else {
            replacePlaylist(p);
        }
    }

    private void replacePlaylist(Playlist p) {
        if ((playlist == null) || (playlist == p) || !playlist.isSameAs(p)) {
            return;
        }
        int index = playlist.getCurrentIndex();
        if (p.isValidIndex(index)) {
            p.setCurrentIndex(index);
        }
        p.playerState = state;
        playlist = p;
    }
}
