/*
 * Plays a playlist's tracks, driven by action intents through onStartCommand and by direct calls
 * from a bound client. play releases the old player, broadcasts the new track and a Preparing
 * state, and prepares the new player asynchronously; onPrepared starts it, onCompletion advances
 * through the playlist, and onError ends in fail. Every state change goes through setState, which
 * copies it onto the playlist and broadcasts STATE_CHANGED. A PLAY carrying a load intent defers
 * playback until the manager's reload reaches onPlaylistLoaded or notLoadedReceiver.
 */
package com.renvafen.maqaril1;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed, one MediaPlayer per track, and reports its state
 * through local broadcasts. Started by the action intents and bound by the activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; only Playing and Paused have a started player,
     * which is what isLoaded tests.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Track a PLAY intent without TRACK_INDEX starts.
     */
    public int startIndex;

    /**
     * The running service, for the static hooks. Only touched on the main thread.
     */
    private static AudioService instance;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    // Read by the activity's CacheSyncTask on a worker thread
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Echoed in every STATE_CHANGED; a PLAY without PLAYER_TYPE keeps the previous value.
     */
    private int playerType;
    // True while the player reads from a URL rather than an asset or a cached file
    private volatile boolean streaming;
    /**
     * Set by an autoplay PLAY that asked the manager to reload the playlist: the loaded playlist
     * replaces ours and track loadIndex plays.
     */
    private boolean resumeOnLoad;
    /**
     * The index the deferred PLAY asked for, kept until the reload answers.
     */
    private int loadIndex;

    /**
     * Called on the manager's worker thread with every playlist it loads.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps playlist, resumeOnLoad and instance on the main thread,
        // where intents and local broadcasts are handled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Clearing the flag means only the first load after a deferred PLAY replaces the
                // playlist; later loads are ignored.
                if ((service != null) && service.resumeOnLoad) {
                    service.resumeOnLoad = false;
                    service.playlist = loaded;
                    service.play(service.loadIndex);
                }
            }
        });
    }

    /**
     * The manager an autoplay PLAY named found no saved playlist to load: the track plays from the
     * playlist the service holds.
     */
    private final BroadcastReceiver notLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself, so it handles a single reply per deferred PLAY.
            LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
            // If onPlaylistLoaded has already cleared the flag, the track is not started a second
            // time.
            if (resumeOnLoad) {
                resumeOnLoad = false;
                play(loadIndex);
            }
        }
    };

    static void onPlaylistExpanded(Playlist expanded) {
        // The expanded list reaches the service through setPlaylist, so the hook has nothing to do.
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notLoadedReceiver);
        // Cleared so that a load posted after destruction finds no service and does nothing.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra("com.renvafen.maqaril1.extra.PLAYER_TYPE", playerType);
            // Without TRACK_INDEX startIndex is used; -1 means no track is highlighted.
            int index = intent.getIntExtra("com.renvafen.maqaril1.extra.TRACK_INDEX", startIndex);
            // Nothing highlighted: start with the first track in play order
            if ((index == -1) && (playlist != null) && playlist.advance(Playlist.Advance.MANUAL)) {
                index = playlist.getCurrentIndex();
            }

            PendingIntent loadIntent = intent.getParcelableExtra("com.renvafen.maqaril1.extra.PLAYLIST_LOAD_INTENT");
            // Set on every PLAY, so a PLAY without a load intent cancels any deferred one.
            resumeOnLoad = (loadIntent != null);
            if (resumeOnLoad) {
                // Reload the playlist first so it carries the new cache state; onPlaylistLoaded plays
                loadIndex = index;
                String prefix = intent.getStringExtra("com.renvafen.maqaril1.extra.PLAYLIST_MANAGER_PREFIX");
                if (prefix != null) {
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Unregistering first keeps the receiver from being registered twice by
                    // repeated PLAYs.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(notLoadedReceiver);
                    LocalBroadcastManager.getInstance(this).registerReceiver(notLoadedReceiver, filter);
                }
                try {
                    // Playback waits for the reload; if the intent was cancelled the code falls
                    // through and plays at once.
                    loadIntent.send();
                    return START_NOT_STICKY;
                } catch (PendingIntent.CanceledException e) {
                    resumeOnLoad = false;
                }
            }

            AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
            // Same URL and not stopped: a Preparing or Playing track carries on and a Paused one
            // resumes instead of restarting.
            if ((state != PlaybackState.Stopped) && AudioItem.isSameItem(item, currentItem)) {
                if (state == PlaybackState.Paused) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if ((getNextAction().equals(action) || getPrevAction().equals(action)) && (playlist != null)) {
            if (getNextAction().equals(action)) {
                playlist.advance(Playlist.Advance.MANUAL);
            } else {
                playlist.previous();
            }
            if (state == PlaybackState.Stopped) {
                // Only the highlighted track moves; a state broadcast makes the list redraw it
                send(new Intent("com.renvafen.maqaril1.broadcast.TRACK_CHANGED"));
                // The state itself is unchanged; it is broadcast again only so listeners refresh.
                setState(state);
            } else {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the track at index from the beginning, whatever is playing now.
     */
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // An index outside the playlist returns before anything is released, so current playback
        // goes on.
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        send(new Intent("com.renvafen.maqaril1.broadcast.TRACK_CHANGED"));
        send(new Intent("com.renvafen.maqaril1.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.renvafen.maqaril1.extra.NOW_PLAYING_TEXT", item.title));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isLocalAsset()) {
                // The asset path joins folder and file name, e.g. folder "mix" and url "a.mp3"
                // give "mix/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A track the shared cache holds plays from its file; anything else from its URL
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // An uncached track gets the empty path, which is not a file, so it streams; a
                // cached record whose file has gone streams too.
                String path = ((cache != null) && cache.isCached(item.url)) ? cache.getPath(item.url) : "";
                streaming = !new File(path).isFile();
                player.setDataSource(streaming ? item.url : path);
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored by this identity check.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // When advance finds no next track the service stops.
            if ((playlist != null) && playlist.advance(Playlist.Advance.AUTOMATIC)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * The current track could not be played: stop, and report it with a message for the title.
     */
    private void fail() {
        // The message is built before stop, which clears currentItem and would leave the title
        // empty.
        String message = getString(R.string.unable_to_play_track, getCurrentTitle());
        stop();
        send(new Intent("com.renvafen.maqaril1.broadcast.ERROR")
                .putExtra("com.renvafen.maqaril1.extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored on the playlist so code holding only the playlist can read the player
            // state.
            playlist.playerState = newState;
        }
        send(new Intent("com.renvafen.maqaril1.broadcast.STATE_CHANGED")
                .putExtra("com.renvafen.maqaril1.extra.STATE", newState.name())
                .putExtra("com.renvafen.maqaril1.extra.PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    public int getPosition() {
        // -1 while preparing or stopped, when the player has no position to give.
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    public boolean isLoaded() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        // A paused stream reports false, since streaming counts only while Playing.
        return isPlaying() && streaming;
    }

    public String getCurrentTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isLoaded()) {
            player.seekTo(position);
            // The position broadcast goes out only when the seek reached a loaded player.
            send(new Intent("com.renvafen.maqaril1.broadcast.POSITION_CHANGED")
                    .putExtra("com.renvafen.maqaril1.extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.renvafen.maqaril1.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.renvafen.maqaril1.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.renvafen.maqaril1.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.renvafen.maqaril1.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.renvafen.maqaril1.audio.action.NEXT";
    }
}
