/*
 * Runs one MediaPlayer at a time for the current playlist and keeps three views of its state in
 * step: the state field, the playlist's playerState, and the current item's status in the shared
 * cache map audio_cache.dat. Commands arrive as start intents (PLAY, PAUSE, STOP, PREV, NEXT) or
 * as direct calls from bound screens. Each track change releases the old player, builds a new one
 * and prepares it asynchronously. onPrepared starts it, and onCompletion or onError moves on.
 * Results go out as TRACK_CHANGED, STATE_CHANGED, POSITION_CHANGED and ERROR local broadcasts.
 */
package com.mivorio.dev453956.app918959;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an ASSET from the playlist's audioFolder, a
 * LOCAL file, a downloaded copy from the audio cache, else the stream URL. Screens bind to it
 * (ServiceBinder) and send it the actions below; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have prepared
     * media.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Prefixes for action, extra and broadcast names. A start intent's action is matched against
     * ACTION plus the command word, such as PLAY.
     */
    private static final String ACTION = "com.mivorio.dev453956.app918959.audio.action.";
    private static final String EXTRA = "com.mivorio.dev453956.app918959.extra.";
    private static final String BROADCAST = "com.mivorio.dev453956.app918959.broadcast.";
    /** The shared cache file the screens open; its map holds the downloaded files. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** Who set the playlist: 2 for the podcast screens. */
    public int playerType;
    /** The playlist index of the loaded (or last) track, -1 for none. */
    public int trackIndex = -1;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /** When a track ends, go on to the next one by the repeat mode; else stop. */
    private boolean autoPlay;
    /**
     * These are chosen in play for the track being loaded; the public getters ignore them once
     * Stopped.
     */
    private boolean streaming;
    private boolean cachedPlayback;
    /**
     * A seek requested while preparing, applied in onPrepared; 0 means start from the beginning.
     */
    private int seekOnPrepare;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the service, so it runs on the main thread. It drives the once-a-second
     * position updates.
     */
    private final Handler handler = new Handler();

    // A PLAY for a playlist the service does not hold waits here for the playlist manager.
    private String pendingPlaylistId;
    private int pendingTrack;
    private int pendingSeek;
    /**
     * Exists only while a load is pending. It is unregistered on the first PLAYLIST_LOADED, on a
     * cancelled send, or in onDestroy.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * Reposts itself each second only while Playing, so pausing or stopping ends the loop on the
     * next tick.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (AudioService.this.state == PlayerState.Playing) {
                AudioService.this.broadcastPosition();
                AudioService.this.handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind may switch the player type; without the extra the previous value stays.
        this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            // A null intent or one without an action is ignored.
            return START_NOT_STICKY;
        }
        this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        if (action.equals(getPlayAction())) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAYLIST_ID naming another playlist, or any id when none is held, must be fetched
            // first. Without an id, or with the held id, the held playlist plays.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.playlistId))) {
                requestPlaylist(intent, playlistId, track, seek);
            }
            else {
                play(track, seek);
            }
        }
        else if (action.equals(getPauseAction())) {
            pause();
        }
        else if (action.equals(getStopAction())) {
            stop();
        }
        else if (action.equals(getPrevAction())) {
            if (this.playlist != null) {
                // Before the first track (without ALL_TRACKS) the first track starts again.
                this.playlist.previous();
                // Seek 0 restarts the chosen track. If it is the track already loaded, play only
                // seeks to 0 and resumes it instead of reloading.
                play(this.playlist.getIndex(), 0);
            }
        }
        else if (action.equals(getNextAction())) {
            // When advance returns false, nothing is played and the current track keeps going.
            if (this.playlist != null && this.playlist.advance(Playlist.PlaylistType.MANUAL)) {
                play(this.playlist.getIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A playlist load still pending is abandoned.
        if (this.loadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loadReceiver);
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** A handed playlist that holds the current track at trackIndex is pointed at it. */
    public void setPlaylist(Playlist playlist) {
        // The current item is read from the old playlist before it is replaced.
        AudioItem current = hasTrack() ? getCurrentItem() : null;
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = this.state;
            // Matching by uri lets a reloaded copy of the same playlist keep its position;
            // otherwise the new playlist's own index is left as it was.
            if (AudioItem.areSame(playlist.getItem(this.trackIndex), current)) {
                playlist.setIndex(this.trackIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return this.state == PlayerState.Preparing;
    }

    /** Prepared media: playing or paused. */
    public boolean hasMediaLoaded() {
        return this.state == PlayerState.Playing || this.state == PlayerState.Paused;
    }

    /** The loaded track comes from its URL. */
    public boolean isStreaming() {
        return this.state != PlayerState.Stopped && this.streaming;
    }

    /** The loaded track comes from its downloaded copy. */
    public boolean isCachedPlayback() {
        return this.state != PlayerState.Stopped && this.cachedPlayback;
    }

    /** Milliseconds into the loaded track, -1 without prepared media. */
    public int getPosition() {
        return hasMediaLoaded() ? this.player.getCurrentPosition() : -1;
    }

    /** Length of the loaded track in milliseconds, -1 without prepared media. */
    public int getDuration() {
        return hasMediaLoaded() ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasMediaLoaded()) {
            this.player.seekTo(position);
        }
        else if (this.state == PlayerState.Preparing) {
            // While preparing, the seek is saved for onPrepared; when Stopped it is dropped.
            this.seekOnPrepare = position;
        }
    }

    /** The playlist's item at trackIndex; AudioItem.empty() when there is none, never null. */
    public AudioItem getCurrentItem() {
        AudioItem item = this.playlist == null ? null : this.playlist.getItem(this.trackIndex);
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasTrack() {
        return this.playlist != null && this.playlist.isValidIndex(this.trackIndex);
    }

    public String getTrackTitle() {
        return hasTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    /**
     * Plays track (an invalid index means the playlist's index, else 0) from seek ms. A PLAY for
     * the loaded track resumes it instead, moving to seek when one is given (not -1).
     */
    private void play(int track, int seek) {
        // A missing or empty playlist makes PLAY do nothing.
        if (this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        if (!this.playlist.isValidIndex(track)) {
            // Example: track -1 on a playlist whose index is 3 plays track 3; if the playlist's
            // index is invalid too, track 0 plays.
            track = this.playlist.isValidIndex(this.playlist.getIndex()) ? this.playlist.getIndex() : 0;
        }
        // The same track with prepared media is resumed, not reloaded. A track still Preparing has
        // no loaded media, so it is loaded again from scratch.
        if (track == this.trackIndex && hasMediaLoaded()) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (this.state == PlayerState.Paused) {
                this.player.start();
                setState(PlayerState.Playing);
            }
            return;
        }

        // The outgoing track is marked STOPPED before trackIndex moves, because markCache acts on
        // the current item.
        if (this.state != PlayerState.Stopped) {
            markCache(CacheItem.Status.STOPPED);
        }
        releasePlayer();
        this.playlist.setIndex(track);
        this.trackIndex = track;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", track));

        AudioItem item = this.playlist.getItem(track);
        // A negative seek, such as -1 for "no seek", becomes 0.
        this.seekOnPrepare = Math.max(seek, 0);
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // A remote item recorded as downloaded in the shared map plays from that file, and every
        // other remote item streams. Assets and local files are neither streaming nor cached
        // playback.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        this.cachedPlayback = item.isRemote() && cache != null && cache.isDownloaded(item.uri);
        this.streaming = item.isRemote() && !this.cachedPlayback;
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Example: audioFolder "audio" and uri "ep1.mp3" open the asset "audio/ep1.mp3".
                if (this.playlist.audioFolder != null && !"".equals(this.playlist.audioFolder)) {
                    path = this.playlist.audioFolder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else if (this.cachedPlayback) {
                this.player.setDataSource(cache.getFilePath(item.uri));
            }
            else {
                this.player.setDataSource(item.uri);
            }
            // The state becomes Preparing before prepareAsync, so a seekTo during preparation is
            // stored in seekOnPrepare.
            setState(PlayerState.Preparing);
            this.player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException e) {
            // A data source that cannot be opened or set fails just like a playback error.
            fail();
        }
    }

    private void pause() {
        // Only a playing track pauses. The position is broadcast once here because the updater
        // loop ends when the state leaves Playing.
        if (this.state == PlayerState.Playing) {
            this.player.pause();
            setState(PlayerState.Paused);
            broadcastPosition();
        }
    }

    private void stop() {
        if (this.state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    private void releasePlayer() {
        // The updater is removed first so it never asks a released player for its position.
        this.handler.removeCallbacks(this.positionUpdater);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Only a positive stored seek is applied before starting.
        if (this.seekOnPrepare > 0) {
            mediaPlayer.seekTo(this.seekOnPrepare);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS wraps after the last, OFF stops after it. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        releasePlayer();
        // With autoPlay and a next track chosen by the repeat mode, the next track starts at once;
        // otherwise the service stops and broadcasts Stopped.
        if (this.autoPlay && this.playlist != null && this.playlist.advance(Playlist.PlaylistType.AUTOMATIC)) {
            // The finished track is marked here while trackIndex still points at it. Setting the
            // state straight to Stopped then makes play skip its own marking and the Stopped
            // broadcast.
            markCache(CacheItem.Status.STOPPED);
            // No Stopped broadcast: the next track starts preparing at once.
            this.state = PlayerState.Stopped;
            play(this.playlist.getIndex(), 0);
        }
        else {
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void fail() {
        // The message is built while the failing item is still current, so its title names that
        // track.
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_service_play_error, getCurrentItem().title)));
        releasePlayer();
        setState(PlayerState.Stopped);
        // ERROR is set after setState has marked STOPPED, so the entry ends up showing ERROR.
        markCache(CacheItem.Status.ERROR);
    }

    /** Sets the loaded track's status in the shared audio cache (the rows and the episode screen show it). */
    private void markCache(CacheItem.Status status) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        String uri = getCurrentItem().uri;
        // Skipped without a registered map, or with the empty item, whose blank uri would
        // otherwise create an entry.
        if (cache != null && uri.length() > 0) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Sends the playlist manager's load intent and plays track once PLAYLIST_LOADED brings the
     * playlist with that id.
     */
    private void requestPlaylist(Intent intent, String playlistId, int track, int seek) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without the load intent or the manager prefix, the request is dropped and nothing plays.
        if (loadIntent == null || prefix == null) {
            return;
        }
        // A newer request overwrites these, so the latest pending PLAY wins when the playlist
        // arrives.
        this.pendingPlaylistId = playlistId;
        this.pendingTrack = track;
        this.pendingSeek = seek;
        // At most one receiver is registered; a second request reuses it.
        if (this.loadReceiver == null) {
            this.loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loaded) {
                    // One-shot: the receiver removes itself on the first PLAYLIST_LOADED, even if
                    // that broadcast carries another playlist id.
                    AudioService.this.broadcastManager.unregisterReceiver(this);
                    AudioService.this.loadReceiver = null;
                    Playlist playlist = Podcast35819_PlaylistManager.getSharedPlaylist();
                    if (playlist != null && playlist.playlistId.equals(AudioService.this.pendingPlaylistId)) {
                        // Stopping and clearing trackIndex keeps setPlaylist from reusing the old
                        // position. It also makes play load the new track instead of resuming the
                        // old one.
                        stop();
                        AudioService.this.trackIndex = -1;
                        setPlaylist(playlist);
                        play(AudioService.this.pendingTrack, AudioService.this.pendingSeek);
                    }
                }
            };
            this.broadcastManager.registerReceiver(this.loadReceiver, new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED"));
        }
        try {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent drops the receiver, so a later request can register
            // afresh.
            this.broadcastManager.unregisterReceiver(this.loadReceiver);
            this.loadReceiver = null;
        }
    }

    private void setState(PlayerState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // The playlist mirrors the state so code holding only the playlist can read it.
            this.playlist.playerState = newState;
        }
        // Playing, Paused and Stopped map to the cache statuses STREAMING or PLAYING, PAUSED and STOPPED.
        if (newState == PlayerState.Playing) {
            // Removing before posting keeps a single update loop, for example when resuming from
            // Paused.
            this.handler.removeCallbacks(this.positionUpdater);
            this.handler.post(this.positionUpdater);
            markCache(this.streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        }
        else if (newState == PlayerState.Paused) {
            markCache(CacheItem.Status.PAUSED);
        }
        else if (newState == PlayerState.Stopped) {
            markCache(CacheItem.Status.STOPPED);
        }
        // Every state change, Preparing included, is broadcast with the player type and the
        // current item.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", this.playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
    }

    private void broadcastPosition() {
        // The position is -1 when no media is prepared.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", getPosition())
                .putExtra(EXTRA + "FILE", getCurrentItem().uri));
    }

    private void broadcast(Intent intent) {
        this.broadcastManager.sendBroadcast(intent);
    }
}
