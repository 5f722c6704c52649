/*
 * Lists podcast episodes held in a Playlist and drives playback, downloading, sharing and ringtone
 * actions for them through the audio, audio-cache, playlist-manager and ringtone services. onStart
 * binds the audio and cache services and registers four local broadcast receivers, and onStop
 * saves the playlist, cancels the cache sync, unbinds the services and unregisters the receivers.
 * The playlist is either built in onCreate from four parallel string arrays or loaded and expanded
 * by the playlist manager service, which hands its result back through a shared static playlist
 * plus a broadcast. When a service connects, the activity's playlist is matched against the one
 * the audio service already holds, and a background CacheSyncTask reconciles each item's cache
 * status with storage and the player.
 */
package com.mivorio.dev453956.app918959;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Podcast35819 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.ItemActionListener, EpisodeAdapter.ItemMenuListener {
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The loading dialog starts a
     * metadata loader in onPrepareDialog, and when the result arrives showTrackInfo removes the
     * loading dialog and shows the track info dialog in its place.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Request code for the system screen that grants permission to modify settings.
     * onActivityResult matches on it to resume the ringtone, notification or alarm action that was
     * waiting for that permission.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so every instance of this activity shares the value. It gates the download and
     * download-and-play entries of the episode context menu.
     */
    private static boolean allowDownload = true;
    /**
     * Shared helper that isParentReachable asks whether the parent activity can be reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * These three flags gate context menu groups 3, 2 and 1 (alarm, notification, ringtone) in
     * onContextItemSelected. While a flag is false, a selection in its group is consumed and
     * returns true without doing anything.
     */
    private boolean allowAlarm = false;
    private boolean allowNotification = false;
    private boolean allowRingtone = false;
    /**
     * Adds the share entry (group 4) to each episode's context menu and lets onContextItemSelected
     * act on it.
     */
    private boolean allowShare = true;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either by onServiceConnected or by refreshList, and then reset to -1 so a
     * later reconnect does not start the same track again.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it decides whether this activity adopts the service's
     * playlist or pushes its own, starts a cache sync, and plays any pending auto-play track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Podcast35819.this.audioService = (AudioService) serviceBinder.service.get();
            Podcast35819.this.audioBound = true;

            // Both must exist before reconciling. The playlist may still be loading through the
            // playlist manager, in which case the PLAYLIST_LOADED broadcast does this work later
            // through syncWithService.
            if (Podcast35819.this.playlist != null && Podcast35819.this.audioService != null) {

                Playlist servicePlaylist = Podcast35819.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist, this activity takes over the
                // service's instance only when isSameAs matches, so the list shows the live index
                // and player state. When the two differ, the service keeps its own playlist and
                // this one is not pushed. An empty or missing service playlist is replaced by this
                // activity's playlist.
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0) {

                    if (Podcast35819.this.playlist.isSameAs(servicePlaylist)) {

                        Podcast35819.this.playlist = servicePlaylist;
                        Podcast35819.this.audioService.playerType = 2;
                        Podcast35819.this.audioService.setAutoPlay(true);

                        EpisodeAdapter episodeAdapter = (EpisodeAdapter) Podcast35819.this.recyclerView.getAdapter();
                        if (episodeAdapter != null) {
                            episodeAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Podcast35819.this.audioService.setPlaylist(Podcast35819.this.playlist);
                    Podcast35819.this.audioService.playerType = 2;
                    Podcast35819.this.audioService.setAutoPlay(true);
                }

                // Runs a sync now that the player state is known, so the rows for playing,
                // streaming or paused items show the right status.
                Podcast35819.this.startCacheSync();

                // A pending auto-play track takes priority over scrollPending, which plays track
                // 0. Both are cleared so the next connection does not repeat the action.
                if (Podcast35819.this.autoPlayTrack >= 0) {

                    Podcast35819.this.playTrack(Podcast35819.this.autoPlayTrack);

                    Podcast35819.this.autoPlayTrack = -1;

                    Podcast35819.this.scrollPending = false;
                }
                else if (Podcast35819.this.scrollPending) {

                    Podcast35819.this.playTrack(0);

                    Podcast35819.this.scrollPending = false;
                }
            }

            // Rebuilds the options menu so that onPrepareOptionsMenu can re-evaluate the
            // go-to-current-track item against the newly bound service.
            Podcast35819.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Clears only the flag. audioService keeps its reference until onDestroy, so code that
            // checks audioService for null can still reach the old service object.
            Podcast35819.this.audioBound = false;
        }
    };
    /**
     * Together with bindRequested, this stops onStart from binding twice while a bind is still
     * pending. onStop unbinds if either one is set.
     */
    private boolean audioBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean bindRequested = false;
    /**
     * Visibility applied on the next blinker run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Each run alternates currentTimeView between visible and invisible, producing a blinking time
     * display. Scheduling depends on RepeatingTask.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (Podcast35819.this.currentTimeView != null) {

                if (Podcast35819.this.blinkVisible) {

                    Podcast35819.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {

                    Podcast35819.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Podcast35819.this.blinkVisible = !Podcast35819.this.blinkVisible;
            }
        }
    });
    /**
     * Bound cache service, or null before connection and after onStop. The adapter, the menu
     * builders and CacheSyncTask all read it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService. On connect it opens the shared cache file, calls
     * mergeAndDelete with this activity's own cache file, hands the service to the adapter and
     * starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Podcast35819.this.cacheService = (AudioCacheService) serviceBinder.service.get();
            Podcast35819.this.cacheBound = true;

            Podcast35819.this.cacheService.openCache("audio_cache.dat");
            Podcast35819.this.cacheService.mergeAndDelete("Podcast35819_cache.dat");

            // Re-enables auto-play on the audio service only when it is playing this same
            // playlist, leaving another list's playback settings alone.
            if (Podcast35819.this.audioService != null   &&
                Podcast35819.this.playlist != null &&
                Podcast35819.this.playlist.isSameAs(Podcast35819.this.audioService.getPlaylist())) {
                Podcast35819.this.audioService.setAutoPlay(true);
            }

            // The adapter needs the cache service to draw download and progress state for each
            // row.
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) Podcast35819.this.recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheService(Podcast35819.this.cacheService);
            }

            Podcast35819.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            Podcast35819.this.cacheBound = false;
            // Drops episodeSource along with the binding and removes the cache service from the
            // adapter, so rows stop querying a disconnected service.
            Podcast35819.this.episodeSource = null;

            EpisodeAdapter episodeAdapter = (EpisodeAdapter) Podcast35819.this.recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheService(null);
            }
        }
    };
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set when onStart issues startService and bindService for the cache, so that a pending bind
     * is not repeated. onStop clears it together with cacheBound.
     */
    private boolean cacheStarted;
    /**
     * The most recent sync task. startCacheSync replaces it on each run, and onStop cancels the
     * one held here.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheControl episodeSource;
    /**
     * Stays at -1 until onCreate resolves it through NavigationHelper.getDefaultIcon. The share
     * actions pass it to NavigationHelper.getTitle for the fallback text.
     */
    int defaultIconRes = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-shown action with an icon;
     * otherwise it removes the item.
     */
    private boolean showShareAction = true;
    /**
     * Set true while a configuration-change instance is being retained and reset to false in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Both this flag and refreshNeeded are saved across recreation under
     * "StartProgressWhenActionReady" and "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * refreshNeeded keeps the refresh item in the menu. refreshPending is a start of its progress
     * that was requested before the item existed.
     */
    private boolean refreshNeeded;
    /**
     * Refresh item found by the last onCreateOptionsMenu, or null when the item was removed.
     * showRefreshAction expands its action view and hideRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the first service connection or refreshList plays track 0. onCreate resets it to
     * false.
     */
    private boolean scrollPending;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track index that are waiting for a
     * permission; -1 means none. They survive the trip through the settings screen or the
     * permission prompt and are cleared once that ends or is refused.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionTrack = -1;
    /**
     * True when a saved playlist exists. It makes onRestart reload or expand the list and makes
     * onStop save it. It is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed in onStart from the default play mode preference.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Copies the service position into the seek bar and time label. It re-posts itself every
     * second only while the service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (Podcast35819.this.audioService != null) {

                SeekBar seekBar = Podcast35819.this.seekBar;
                if (seekBar != null) {

                    int position = Podcast35819.this.audioService.getPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        Podcast35819.this.setCurrentTimeText(FormatUtils.formatTime(position));
                    }
                    else {

                        seekBar.setProgress(position);
                        Podcast35819.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast35819.this.audioService.isPlaying()) {

                        // Posting through the seek bar ties the next update to that view's
                        // handler.
                        seekBar.postDelayed(Podcast35819.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    protected LinearLayoutManager layoutManager;
    private int lastSeekPosition = -536870913;
    private int lastTrackIndex = -536870913;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewBadHtml compares against it
     * so that the stream is not queried again. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Metadata loader currently running for the loading dialog. It is cancelled when that dialog
     * is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread. showTrackInfo relies on this to touch dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    private SeekBar seekBar;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    private String statusText;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Track info dialog state. setTrackInfo fills it, onPrepareDialog renders it and
     * onSaveInstanceState saves every field so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched. A non-null value means the loading dialog is active;
     * it is parcelled under "GettingTrackInfo" and cleared by showTrackInfo, by cancel and by
     * onDestroy.
     */
    AudioItem pendingAudioItem;

    /**
     * Receives cache service broadcasts. Status changes and cache file loads redraw the list, a
     * deletion shows a toast when the uri belongs to this playlist, and an error shows its
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app918959.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = Podcast35819.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app918959.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev453956.app918959.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast35819.this.playlist != null) {

                    Podcast35819.this.playlist.indexOf(uri);
                }
            }
            else if ("com.mivorio.dev453956.app918959.AudioCache.broadcast.DELETED".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    Podcast35819.this.playlist != null &&
                    Podcast35819.this.playlist.indexOf(uri) != -1) {

                    Toast.makeText(Podcast35819.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev453956.app918959.AudioCache.broadcast.LOADED".equals(action)) {

                // Reacts only to the two cache files that cacheConnection opens. For those it
                // starts a fresh sync before redrawing, so rows reflect the loaded entries.
                String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat")              ||
                     filename.equals("Podcast35819_cache.dat"))   ) {

                    Podcast35819.this.startCacheSync();

                    RecyclerView.Adapter adapter = Podcast35819.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev453956.app918959.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.mivorio.dev453956.app918959.AudioCache.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast35819.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives audio service broadcasts for state, position and errors. Every action is ignored
     * unless the service is playing this playlist, so playback from another list does not move
     * this seek bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Podcast35819.this.isPlayingThisPlaylist()) {
                return;
            }
            else if ("com.mivorio.dev453956.app918959.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.mivorio.dev453956.app918959.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Podcast35819.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app918959.broadcast.POSITION_CHANGED".equals(action)) {

                // getSeekBar finds the bar on first use and sets its maximum to the current
                // duration before the position is applied.
                if (Podcast35819.this.getSeekBar() != null) {

                    int position = intent.getIntExtra("com.mivorio.dev453956.app918959.extra.SEEK_POSITION", 0);
                    Podcast35819.this.seekBar.setProgress(position);

                    Podcast35819.this.setCurrentTimeText(FormatUtils.formatTime(position));
                }
            }
            else if ("com.mivorio.dev453956.app918959.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev453956.app918959.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev453956.app918959.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.ERROR_MESSAGE");
                if (error != null) {

                    Podcast35819.this.setStatusText(error);
                }
            }
        }
    }

    /**
     * Receives playlist manager broadcasts. Loaded or expanded results are picked up from the
     * manager's shared static playlist; a failed load falls back to expanding from resources; an
     * expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Parsed as "service is null, or (service has a playlist and it is not the same
                // one)". The new playlist is pushed to the service only when the service exists
                // and either holds no playlist or holds this same one, so a different list that is
                // playing is not replaced.
                boolean updateService = true;
                if (Podcast35819.this.audioService == null ||
                    Podcast35819.this.audioService.getPlaylist() != null &&
                    !Podcast35819.this.audioService.getPlaylist().isSameAs(Podcast35819.this.playlist)) {

                    updateService = false;
                }

                // Repeat is reset to OFF on every load, and shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast35819.this.getShuffleMode();

                Playlist savedPlaylist = Podcast35819_PlaylistManager.getSharedPlaylist();
                if (savedPlaylist != null) {

                    Podcast35819.this.playlist = savedPlaylist;
                    Podcast35819.this.playlist.repeatMode = repeatMode;
                    Podcast35819.this.playlist.shuffleMode = shuffleMode;

                    // syncWithService runs first so the new playlist takes the service's current
                    // index and player state before the list is redrawn, and only then is the
                    // playlist saved back to file.
                    Podcast35819.this.syncWithService(Podcast35819.this.playlist);
                    Podcast35819.this.refreshList();
                    Podcast35819.this.savePlaylist();

                    if (updateService) {
                        Podcast35819.this.audioService.setPlaylist(Podcast35819.this.playlist);
                        Podcast35819.this.audioService.playerType = 2;
                    }

                    Podcast35819.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                Podcast35819.this.expandPlaylist();
            }
            else if ("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = true;
                if (Podcast35819.this.audioService == null ||
                    Podcast35819.this.audioService.getPlaylist() != null &&
                    !Podcast35819.this.audioService.getPlaylist().isSameAs(Podcast35819.this.playlist)) {

                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast35819.this.getShuffleMode();

                Playlist expandedPlaylist = Podcast35819_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {

                    Podcast35819.this.playlist = expandedPlaylist;
                    Podcast35819.this.playlist.repeatMode = repeatMode;
                    Podcast35819.this.playlist.shuffleMode = shuffleMode;

                    // Unlike the loaded case, no save happens here: expandPlaylist already asked
                    // the manager to save after expanding.
                    Podcast35819.this.syncWithService(Podcast35819.this.playlist);
                    Podcast35819.this.refreshList();

                    if (updateService) {
                        Podcast35819.this.audioService.setPlaylist(Podcast35819.this.playlist);
                        Podcast35819.this.audioService.playerType = 2;
                    }

                    Podcast35819.this.supportInvalidateOptionsMenu();
                }

                // Stops the refresh progress even when no expanded playlist was available.
                Podcast35819.this.hideRefreshAction();
            }
            else if ("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // Enum.valueOf throws IllegalArgumentException for a name that PlaylistStatus
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_EXPANDING:

                        Podcast35819.this.hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app918959.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev453956.app918959.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Wraps the play intent built by buildPlayIntent as a service PendingIntent under the caller's
     * request code. The download-and-play item passes RequestCodes.next() so its intent is kept
     * apart from other pending ones.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String trackTitle, int requestCode) {

        Intent i = buildPlayIntent(context, playlist, track, trackTitle);
        PendingIntent pi = PendingIntent.getService(context, requestCode, i, 0);

        return pi;
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type, the
     * playlist id when there is a playlist, and the manager prefix. It also carries a pending
     * intent that asks the playlist manager to load this activity's playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String trackTitle) {

        Intent i = new Intent("com.mivorio.dev453956.app918959.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", track);
        i.putExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 2);

        if (playlist != null) {

            i.putExtra("com.mivorio.dev453956.app918959.extra.PLAYLIST_ID", playlist.playlistId);
        }

        i.putExtra("com.mivorio.dev453956.app918959.extra.PLAYLIST_MANAGER_PREFIX", Podcast35819_PlaylistManager.getPrefix());

        // The title extra is added only when non-empty, so a null or blank title leaves the extra
        // out entirely.
        if (trackTitle != null && !trackTitle.isEmpty()) {

            i.putExtra("com.mivorio.dev453956.app918959.extra.TITLE", trackTitle);
        }

        String filename = "Podcast35819_playlist.json";
        Intent loadIntent = Podcast35819_PlaylistManager.createLoadIntent(context, filename);
        i.putExtra("com.mivorio.dev453956.app918959.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return i;
    }

    /**
     * Opens the episode detail screen for the tapped row. Negative positions are ignored. The
     * playlist is passed through the manager's shared static slot rather than the intent, and the
     * launch goes through the interstitial ad loader.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast35819.this, Podcast35819_Episode.class);
        // CLEAR_TOP reuses an existing detail activity in the task instead of stacking a second
        // one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Playlist selectedPlaylist = Podcast35819.this.playlist;
        Podcast35819_PlaylistManager.setSharedPlaylist(selectedPlaylist);

        EpisodeLauncher launcher = new EpisodeLauncher(Podcast35819.this, intent);
        AdLoader.showInterstitial(Podcast35819.this, launcher);
    }

    /**
     * Builds the episode context menu. Each entry's group id encodes the action and its item id is
     * the row position, which onContextItemSelected reads back. Only valid positions get a menu at
     * all.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {

        if (this.playlist != null && this.playlist.isValidIndex(position)) {

            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {

                menu.setHeaderTitle(selectedItem.title);
            }
            else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, none of the playback or download entries are added;
            // only the share entry can appear.
            if (this.cacheService != null) {

                boolean currentTrack;

                // A remote item that is not local and not yet downloaded gets the download,
                // cancel, stream, pause, stop and rewind entries. Every other item gets play,
                // pause, stop, rewind and delete entries.
                if (selectedItem != null                             &&
                    selectedItem.isRemote()                          &&
                    !selectedItem.isLocal()                          &&
                    !this.cacheService.isDownloaded(selectedItem.uri)) {

                    if (allowDownload) {

                        String currentUri = selectedItem.uri;
                        CacheItem.Status status;

                        // Download is offered only when the cache has the item in none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. For example, a QUEUED item shows
                        // neither download entry.
                        boolean canDownload = this.cacheService != null                                           &&
                                              (status = this.cacheService.getStatus(currentUri)) != CacheItem.Status.QUEUED &&
                                              status != CacheItem.Status.DOWNLOADING                            &&
                                              status != CacheItem.Status.DOWNLOADED                             &&
                                              status != CacheItem.Status.PLAYING;

                        if (canDownload) {

                            // Download-and-play is hidden while the item is streaming; plain
                            // download still appears.
                            if (this.cacheService.getStatus(selectedItem.uri) != CacheItem.Status.STREAMING) {

                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.cacheService != null &&
                        this.cacheService.getStatus(selectedItem.uri) == CacheItem.Status.DOWNLOADING) {

                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUri = selectedItem.uri;
                    CacheItem.Status streamStatus;

                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded or playing.
                    boolean canStream = this.cacheService != null                                                  &&
                                        (streamStatus = this.cacheService.getStatus(streamUri)) != CacheItem.Status.STREAMING &&
                                        streamStatus != CacheItem.Status.DOWNLOADING                               &&
                                        streamStatus != CacheItem.Status.DOWNLOADED                                &&
                                        streamStatus != CacheItem.Status.PLAYING;

                    if (canStream) {

                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // The row counts as current only when the service holds this same playlist and
                    // its current index is this position.
                    currentTrack = this.audioService                       != null                 &&
                                   this.playlist.isSameAs(this.audioService.getPlaylist()             ) &&
                                   this.playlist.isCurrent(position                                   );

                    if (currentTrack                  &&
                        this.audioService.isPlaying()    ) {

                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    if (currentTrack                   &&
                        (this.audioService.isPlaying() ||
                         this.audioService.isPaused()   )) {

                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                        // Rewind appears for the current track when the player position is past
                        // zero. Any other row gets it when the cache has a saved progress above
                        // zero.
                        if (this.audioService != null &&
                            this.audioService.getPosition() > 0) {

                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.cacheService.getProgress(selectedItem.uri) > 0) {

                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else {

                    currentTrack = this.audioService                       != null                 &&
                                   this.playlist.isSameAs(this.audioService.getPlaylist()             ) &&
                                   this.playlist.isCurrent(position                                   );

                    // Reads the state copied onto the playlist by syncWithService instead of
                    // querying the service.
                    AudioService.PlayerState currentStatus = this.playlist.playerState;

                    // Play is offered unless this row is the current track and is playing, so a
                    // paused current track still gets it.
                    if (!currentTrack || currentStatus != AudioService.PlayerState.Playing) {

                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (currentTrack) {

                        // Pause covers Preparing as well, so playback can be stopped before it
                        // starts.
                        if (currentStatus == AudioService.PlayerState.Playing                                                ||
                            currentStatus == AudioService.PlayerState.Preparing) {

                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if (currentStatus != AudioService.PlayerState.Stopped) {

                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null &&
                            this.audioService.getPosition() > 0) {

                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.cacheService.getProgress(selectedItem.uri) > 0) {

                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache reports as downloaded.
                    if (selectedItem != null && this.cacheService.isDownloaded(selectedItem.uri)) {

                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid position, with or without the cache service.
            if (this.allowShare) {

                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Podcast35819_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared helper to decide whether the parent is
        // reachable.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen. If the permission is now granted and an action is still
     * pending, the flow continues with the storage permission. Otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	switch (requestCode) {
    	case WRITE_SETTINGS_REQUEST_CODE:

    		if (canWriteSettings()) {

    			if (this.pendingPermissionAction != -1   &&
    				this.pendingPermissionTrack  != -1     ) {

    				requestStoragePermission(this.pendingPermissionAction, this.pendingPermissionTrack);
    			}
    		}
    		else {

    			this.pendingPermissionAction = -1;
    			this.pendingPermissionTrack = -1;
    		}
    	}

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play pushes this playlist to the service and starts it at the
     * playlist's current index. Previous and next go through the service only while it plays this
     * playlist; otherwise they just move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {

        AudioService audioService;

        audioService = this.audioService;

        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 2;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist, playback starts at index 0.
                    int trackIndex = 0;
                    if (this.playlist != null) {

                        trackIndex = this.playlist.getIndex();
                    }

                    serviceIntent.putExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 2);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {

                if (isPlayingThisPlaylist()) {

                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                else {

                    if (this.playlist != null) {

                        Playlist playlist = this.playlist;
                        playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                else {

                    if (this.playlist != null) {

                        Playlist playlist = this.playlist;
                        playlist.advance(Playlist.PlaylistType.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int stringId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                     shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                     stringId = R.string.audio_shuffle_is_on;
                 }
                 else {

                     shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                     stringId = R.string.audio_shuffle_is_off;
                 }

                String text = getString(stringId);
            }
            else if (viewId == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
                // time. With no playlist the mode starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:

                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                        String repeatingCurrentSong = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatingCurrentSong);
                        break;

                    case ONE_TRACK:

                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                        String repeatingAllSongs = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatingAllSongs);
                        break;

                    case ALL_TRACKS:

                        repeatMode = Playlist.RepeatMode.OFF;

                        String repeatIsOff = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatIsOff);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set by onCreateItemMenu and the group id selects the
     * action. An id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent serviceIntent;

        int itemId = item.getItemId();
        if (itemId == -1) {

            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1: { // set as ringtone

                if (this.allowRingtone) {

                  // Changing ringtone-type settings first needs write-settings permission on API
                  // 23 and later, then storage permission. The action code passed along equals the
                  // group id and is later used as the permission request code.
                  if (canWriteSettings()) {

                    requestStoragePermission(1, itemId);
                  }
                  else {

                      requestSettingsPermission(1, itemId);
                  }
                }
                break;
            }

            case 2: { // set as notification

                if (this.allowNotification) {

                  if (canWriteSettings()) {

                    requestStoragePermission(2, itemId);
                  }
                  else {

                      requestSettingsPermission(2, itemId);
                  }
                }
                break;
            }

            case 3: { // set as alarm

                if (this.allowAlarm) {

                  if (canWriteSettings()) {

                    requestStoragePermission(3, itemId);
                  }
                  else {

                      requestSettingsPermission(3, itemId);
                  }
                }
                break;
            }

            case 4: { // share action

                if (this.allowShare) {

                    int messageId;
                    Intent shareIntent = null;
                    if (this.playlist != null) {

                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {

                            String text = describeItem(audioItem);
                            if (text.length() == 0) {

                            	String contentTitle = NavigationHelper.getTitle(this, this.defaultIconRes);
                                text = getString(R.string.listening_to, contentTitle);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {

                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {

                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6: { // show track info

                if (this.playlist != null) {

                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {

                        this.pendingAudioItem = audioItem;
                        // Only records the item. onPrepareDialog for the loading dialog starts the
                        // metadata fetch.
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            }

            case 11: { // download and play

                if (this.playlist != null) {

                    AudioItem audioItem = this.playlist.getItem(itemId);

                    // Live streams cannot be downloaded, so both download actions skip them.
                    if (audioItem != null    &&
                        audioItem.isRemote() &&
                        !audioItem.streamInfo.isLive()) {

                        int requestCode = RequestCodes.next();
                        PendingIntent pi = createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (pi != null) {

                            // With the cache bound, the call goes directly to it. Otherwise the
                            // same request is sent as a DOWNLOAD intent, which also starts the
                            // cache service.
                            if (this.cacheService != null) {

                                this.cacheService.downloadWithAutoplay(audioItem.uri, false, true, pi);
                            }
                            else {

                                Context context = this.getApplicationContext();

                                serviceIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY_INTENT", pi);

                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {

                            int messageId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // download

                if (this.playlist != null) {

                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null    &&
                        audioItem.isRemote() &&
                        !audioItem.streamInfo.isLive()) {

                        if (this.cacheService == null) {

                            Context context = this.getApplicationContext();

                            serviceIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                        else {

                            this.cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            }

            case 13: { // cancel download

                if (this.playlist != null     &&
                    this.cacheService != null   ) {

                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {

                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Stream and play share one path; playTrack picks the source.
            case 14: // stream
            case 15: { // play

                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // pause

                // Pause and stop act only when this row is the service's current track of this
                // same playlist; otherwise they do nothing.
                boolean currentTrack = this.audioService                       != null                 &&
                                       this.playlist != null                                            &&
                                       this.playlist.isSameAs(this.audioService.getPlaylist()             ) &&
                                       this.playlist.isCurrent(itemId                                     );

                if (currentTrack) {

                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);

                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    startService(serviceIntent);
                }
                break;
            }

            case 17: { // stop

                boolean currentTrack = this.audioService                       != null                   &&
                                       this.playlist != null                                              &&
                                       this.playlist.isSameAs(this.audioService.getPlaylist()             ) &&
                                       this.playlist.isCurrent(itemId                                     );

                if (currentTrack) {

                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);

                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case 18: { // rewind

                // For the current track, rewinding seeks the player to 0 and clears saved
                // progress. For any other row, only the saved progress is cleared, which needs the
                // cache service. The list is redrawn only if something was reset.
                if (this.audioService != null && this.playlist != null) {

                    boolean rewind = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrent(itemId)) {

                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {

                          this.cacheService.setProgress(this.playlist.getItemPath(itemId), 0);
                        }

                        rewind = true;
                    }
                    else if (this.cacheService != null) {

                        this.cacheService.setProgress(this.playlist.getItemPath(itemId), 0);

                        rewind = true;
                    }

                    if (rewind) {

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { // delete

                if (this.playlist != null) {

                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null) {

                        // Without a bound cache service, the delete goes out as a DELETE intent to
                        // the cache service instead.
                        if (this.cacheService == null) {

                            Context context = this.getApplicationContext();

                            serviceIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", audioItem.uri);

                            startService(serviceIntent);
                        }
                        else {

                            this.cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown groups fall through to the superclass. Every group handled above returns
                // true, even when its flag blocked the action.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, then either asks the playlist
     * manager to load a saved playlist, builds one from the resource arrays, or, while the manager
     * is busy, only restores the refresh indicators.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        int index;
        int count;

        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35819_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultIconRes == -1) {

            this.defaultIconRes = NavigationHelper.getDefaultIcon(this);
        }

        // true when the track info dialog was showing or being loaded
        boolean showingTrackInfo;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means metadata loading was underway, so the activity is
            // treated as showing track info even if the flag was false.
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {

                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {

                setStatusText(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {

            showingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {

            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.scrollPending = false;

        // While the manager is loading or expanding, no second load or build is started; its
        // broadcast delivers the playlist later.
        boolean busy = Podcast35819_PlaylistManager.isLoadingOrExpanding(this);

        if (!busy) {

            // With a saved playlist, loading uses a 24-hour maximum age (24 × 60 × 60 × 1000 =
            // 86,400,000 ms). A max age of 0 is passed instead while track info was showing.
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (this.playlistExpandable) {

                this.refreshNeeded = true;

                long maxAgeMs = 0;

                if (!this.showingTrackInfo && !showingTrackInfo) {

                    int hours = 24;
                    long minuteMs = 60 * 1000;
                    long hourMs = minuteMs * 60;

                    maxAgeMs = hourMs * hours;
                }

                loadPlaylist(maxAgeMs);
            }
            else {

                // With no saved playlist, items are built from four parallel resource arrays that
                // must all have the same length. If any array is missing or the lengths differ,
                // for example five files but four titles, items stays null while the build is
                // still stamped and marked DONE.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast35819/podcast_playlist_5";

                builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;

                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Podcast35819_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast35819_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast35819_track_descriptions);
                String[] typeNames = resources.getStringArray(R.array.Podcast35819_track_types);

                builder.items = null;
                builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;

                AudioItem.AudioItemType type;
                build: {
                    if (files != null          &&
                        titles != null         &&
                        descriptions != null   &&
                        typeNames != null      &&
                        files.length == titles.length          &&
                        files.length == descriptions.length    &&
                        files.length == typeNames.length         ) {

                        builder.items = new ArrayList<AudioItem>(files.length);

                        for (index = 0, count = files.length; index < count; ++index) {

                            // A cancelled build leaves the labelled block, skipping the timestamp
                            // and the DONE state.
                            if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {

                                break build;
                            }

                            String file = files[index];

                            String typeName = typeNames[index];
                            // Enum.valueOf throws for any type name that AudioItemType does not
                            // define.
                            type = AudioItem.AudioItemType.valueOf(typeName);

    					    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();

    					    itemBuilder.uri = file;

    					    String title = titles[index];
    					    itemBuilder.title = title;

    					    String desc = descriptions[index];
    					    itemBuilder.description = desc;

    					    itemBuilder.type = type;

    					    AudioItem audioItem = itemBuilder.build();

    					    builder.items.add(audioItem);
                        }
                    }

                    builder.createdAt = System.currentTimeMillis();
                	builder.buildState = Playlist.PlaylistBuilder.BuildState.DONE;
                }

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev453956.app918959.Podcast35819_Episode";

                Playlist playlist = builder.build();

                this.playlist = playlist;
                refreshList();
            }
        }
        else {

            // On a fresh start while the manager is busy, expandability is recomputed from
            // storage. During an expansion, showRefreshAction starts the progress, or defers it
            // until the menu exists.
            if (savedInstanceState == null) {

                this.playlistExpandable = Playlist.hasSavedPlaylist(this);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Podcast35819_PlaylistManager.isExpanding(this)) {

               showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Podcast35819.this, layout, AdConfig.AdPosition.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {

            this.rotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once. Later showDialog calls reuse it until removeDialog is
     * called. Closing the track info dialog clears showingTrackInfo; cancelling the loading dialog
     * cancels the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

        case DIALOG_TRACK_INFO:

            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Podcast35819.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        Podcast35819.this.showingTrackInfo = false;
                    }

                }).create();

            break;

        case DIALOG_LOADING_TRACK_INFO:

            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (Podcast35819.this.metadataTask != null) {

                            Podcast35819.this.metadataTask.cancel(true);
                            Podcast35819.this.metadataTask = null;

                            Podcast35819.this.pendingAudioItem = null;

                            Podcast35819.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });

            break;

        default:

            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item;
        int itemId;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The item's visibility is set twice along with its icon; the net effect is an
        // always-shown share action.
        if (this.showShareAction) {

            itemId = R.id.share;

            item = menu.findItem(itemId);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            itemId = R.id.share;

            menu.removeItem(itemId);
        }

        // The refresh item exists only for playlists that can be expanded. A start that was
        // requested before the menu existed, recorded in refreshPending, is applied now that the
        // item is known.
        if (this.refreshNeeded) {

            itemId = R.id.refresh;

            item = menu.findItem(itemId);

            // May be null when the inflated menu has no refresh item, in which case
            // showRefreshAction records a pending start instead.
            this.refreshMenuItem = item;

            if (this.refreshPending) {

                showRefreshAction();
            }
        }
        else {

            itemId = R.id.refresh;

            this.refreshMenuItem = null;

            menu.removeItem(itemId);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
    }

    /**
     * Cancels the metadata loader and drops the pending item and the service reference so late
     * callbacks find nothing to show.
     */
    @Override
    public void onDestroy() {

        if (this.metadataTask != null) {

            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingAudioItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean handled = true;

        switch(item.getItemId()) {
        case R.id.preferences:

            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;

        // Both shuffle items leave handled false, so the superclass receives them.
        case R.id.shuffle_mode_off: // Shuffle off

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            handled = false;
            break;

        case R.id.shuffle_mode_on: // Shuffle on

            shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            handled = false;
            break;

        // Menu repeat selections set the mode without a toast message.
        case R.id.repeat_mode_off: // Repeat off

            Playlist playlist = this.playlist;
            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else {

                handled = false;
            }

            break;

        case R.id.repeat_mode_single: // Repeat single

            playlist = this.playlist;
            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else {

                handled = false;
            }

            break;

        case R.id.repeat_mode_all: // Repeat all

            playlist = this.playlist;
            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else {

                handled = false;
            }

            break;

        // Opens the detail screen on the service's current track only when the service holds this
        // same playlist and an index is set; otherwise it shows a "no current track" toast.
        case R.id.goto_current_track: // Goto current track

            boolean isCurrent = false;
            int index = -1;

            playlist = this.playlist;
            if (playlist != null     &&
                this.audioService != null) {

                isCurrent = playlist.isSameAs(this.audioService.getPlaylist());
                index = playlist.getIndex();
            }

            if (isCurrent
                && index != -1) {

                intent = new Intent(this, Podcast35819_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("TRACK_INDEX", index);

                Playlist selectedPlaylist = this.playlist;
                Podcast35819_PlaylistManager.setSharedPlaylist(selectedPlaylist);
                startActivity(intent);
            }

            else {
                int stringId = R.string.no_current_track;

                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }

            break;

        case R.id.share: // share

            // Prefers the service's current track, using its title and then its uri. Without a
            // service track it falls back to describing the playlist's current item, and finally
            // to a generic "listening to" text using the screen title.
            String text = "";

            if (this.audioService != null && this.audioService.hasTrack()) {

                String trackTitle = this.audioService.getTrackTitle();

                if (trackTitle != null && trackTitle.length() > 0) {

                    String noTrackText = getString(R.string.no_track);

                    if (!trackTitle.equals(noTrackText)) {

                        text = getString(R.string.listening_to, trackTitle);
                    }
                }

                AudioItem audioItem = this.audioService.getCurrentItem();

                if (audioItem != null) {

                    if (text.length() > 0) {

                        text = text + " ";
                    }

                    text = text + audioItem.uri;
                }
            }
            else if (this.playlist != null &&
                     this.playlist.getIndex() != -1) {

                text = describeItem(this.playlist.getCurrentItem());
            }

            if (text.length() == 0) {

            	String contentTitle = NavigationHelper.getTitle(this, this.defaultIconRes);
                text = getString(R.string.listening_to, contentTitle);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);

            break;

        case R.id.stop:

            if (this.audioService != null) {

                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            break;

        // Saving the scroll position first lets refreshList restore it once the expanded playlist
        // arrives.
        case R.id.refresh:

            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;

        default:
            handled = false;
        }

        if (!handled) {

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the list position on every pause so that restoreScrollPosition can use it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        this.retainingConfig = false;
    }

    /**
     * Runs on each showDialog. For the track info dialog it fills each section from the saved
     * fields and hides heading, line and text together when a value is empty. For the loading
     * dialog it starts the matching metadata loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:

            // Nothing is rendered unless the dialog is flagged as showing and its view has been
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            int resId = R.id.title_text;
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(resId);
            if (titleTextView != null) {

                // An empty or missing title shows the "no title" string.
                String title = getString(R.string.track_has_no_title);
                String trackInfoTitle = this.trackInfoTitle;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                    title = trackInfoTitle;
                }
                titleTextView.setText(title);
            }

            resId = R.id.artist_heading;
            View artistHeading = this.trackInfoView.findViewById(resId);

            resId = R.id.artist_line;
            View artistLine = this.trackInfoView.findViewById(resId);

            resId = R.id.artist_text;
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(resId);

            String artist = this.trackInfoArtist;
            boolean hasArtist = artist != null && artist.length() > 0;

            if (hasArtist) {

                if (artistHeading != null) {

                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {

                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {

                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (artistHeading != null) {

                     artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {

                     artistLine.setVisibility(View.GONE);
                }

                if (artistTextView != null) {

                    artistTextView.setVisibility(View.GONE);
                }
            }

            resId = R.id.album_heading;
            View albumHeading = this.trackInfoView.findViewById(resId);

            resId = R.id.album_line;
            View albumLine = this.trackInfoView.findViewById(resId);

            resId = R.id.album_text;
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(resId);

            String album = this.trackInfoAlbum;
            boolean hasAlbumName = album != null && album.length() > 0;

            if (hasAlbumName) {

                if (albumHeading != null) {

                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {

                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {

                    albumTextView.setText(album);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (albumHeading != null) {

                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {

                    albumLine.setVisibility(View.GONE);
                }

                if (albumTextView != null) {

                    albumTextView.setVisibility(View.GONE);
                }
            }

            resId = R.id.year_heading;
            View yearHeading = this.trackInfoView.findViewById(resId);

            resId = R.id.year_line;
            View yearLine = this.trackInfoView.findViewById(resId);

            resId = R.id.year_text;
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(resId);

            String year = this.trackInfoYear;
            boolean hasYear = year != null && year.length() > 0;

            if (hasYear) {

                if (yearHeading != null) {

                     yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {

                     yearLine.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {

                    yearTextView.setText(year);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (yearHeading != null) {

                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {

                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {

                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

            String trackInfoShoutcast = this.trackInfoShoutcast;
            boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

            if (hasShoutcast) {

                if (shoutcastHeadingView != null) {

                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }

                if (shoutcastLineView != null) {

                    shoutcastLineView.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {

                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (shoutcastHeadingView != null) {

                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {

                     shoutcastLineView.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {

                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            resId = R.id.description_heading;
            View descriptionHeading = this.trackInfoView.findViewById(resId);

            resId = R.id.description_line;
            View descriptionLine = this.trackInfoView.findViewById(resId);

            resId = R.id.description_text;
            TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(resId);

            String description = this.trackInfoDescription;
            boolean hasDescription = description != null && description.length() > 0;

            if (hasDescription) {

                if (descriptionHeading != null) {

                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {

                     descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {

                    descriptionTextView.setText(description);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    resId = R.id.scrollview;

                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(resId);

                    if (scrollView != null) {

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling immediately would use the old content height.
                        Runnable runnable = new Runnable() {

                            @Override
                            public void run() {

                                scrollView.scrollTo(0, Podcast35819.this.trackInfoScrollY);
                            }
                        };

                        scrollView.post(runnable);
                    }
                }
            }
            else {

                if (descriptionHeading != null) {

                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {

                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {

                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_LOADING_TRACK_INFO:

            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {

                // A live stream is queried only if it is not the last one known to return no
                // figures; otherwise an empty result is shown at once.
                if (audioItem.streamInfo.isLive()) {

                    if (Podcast35819.this.isNewBadHtml(audioItem.uri)) {

    				    Podcast35819.this.pendingAudioItem = audioItem;

                        MetadataTask.Callback callback = new MetadataTask.Callback() {

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                Podcast35819.this.showTrackInfo(audioItem, metadata);
                            }
                        };

                        MetadataLoader shoutcastLoader = new MetadataLoader(callback);
                        Podcast35819.this.metadataTask = shoutcastLoader;

                        shoutcastLoader.execute(new String[] { audioItem.uri });
                    }
                    else {

                        Podcast35819.this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {

                	Podcast35819.this.pendingAudioItem = audioItem;

                	MetadataTask.Callback callback = new MetadataTask.Callback() {

                	    @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            Podcast35819.this.showTrackInfo(audioItem, metadata);
                        }
                    };

                    // Bundled assets are read through a file descriptor, and anything else is
                    // fetched remotely by uri.
                    if (audioItem.isAsset()) {

                        AssetMetadataLoader loader = new AssetMetadataLoader(callback);
                        Podcast35819.this.metadataTask = loader;

                        try {

                            String path = audioItem.uri;
                            String audioFolder = Podcast35819.this.playlist.audioFolder;

                            if (audioFolder != null &&
                                !"".equals(audioFolder)) {

                                // The playlist's audio folder prefixes the asset path, so a folder
                                // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                path = audioFolder + "/" + path;
                            }

                            AssetFileDescriptor afd = Podcast35819.this.getAssets().openFd(path);

                            loader.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {

                            e.printStackTrace();

                            Podcast35819.this.metadataTask = null;
                            Podcast35819.this.pendingAudioItem = null;

                            if (Podcast35819.this.mainHandler != null) {

                                Podcast35819.this.mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            Podcast35819.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else {

                        RemoteMetadataLoader remoteLoader = new RemoteMetadataLoader(callback);
                        Podcast35819.this.metadataTask = remoteLoader;

                        remoteLoader.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else {

                // With no pending item, for example after a restore that lost it, the loading
                // dialog is removed in a posted runnable rather than directly inside
                // onPrepareDialog.
                if (Podcast35819.this.mainHandler != null) {

                    Podcast35819.this.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                Podcast35819.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        });
                }
            }
            break;

        default:

            break;
        }
    }

    /**
     * The go-to-current-track item is shown only when the service holds this same playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean canGoToCurrentTrack;
        MenuItem item;

        int itemId = R.id.goto_current_track;
        item = menu.findItem(itemId);

        if (item != null) {

            canGoToCurrentTrack = false;

            if (this.playlist != null     &&
                this.audioService != null) {

                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                int index = this.playlist.getIndex();

                if (isCurrent
                    && index != -1) {

                    canGoToCurrentTrack = true;
                }
            }
            item.setVisible(canGoToCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending action numbers, so 1, 2 and 3 map to ringtone, notification
     * and alarm. Each applies to pendingPermissionTrack only when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1 : {

                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2 : {

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3 : {

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default : {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared for every request code, whether the permission was granted or
        // not.
        this.pendingPermissionAction = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * When the activity returns to the front, an expanded playlist is expanded again, and a saved
     * one is reloaded with the same 24-hour maximum age used in onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus status = Podcast35819_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                long maxAgeMs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the instance is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state under the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingAudioItem != null) {

            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        boolean showingTrackInfo = this.showingTrackInfo;
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && this.trackInfoView != null) {

            int viewId = R.id.scrollview;
            View view = this.trackInfoView.findViewById(viewId);
            if (view != null) {

                // The scroll offset is read from the live view so the dialog can reopen at the
                // same place.
                this.trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);

        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the play mode preference, binds the audio service, starts and binds the cache service,
     * and registers the four receivers. Each step is guarded so that repeated starts without a
     * stop do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context;
        Intent intent;

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.audioBound && !this.bindRequested) {

            this.bindRequested = true;

            context = this;

            intent = new Intent("com.mivorio.dev453956.app918959.audio.action.START", null, context, AudioService.class);

            intent.putExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 2);

            // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
            // does the playlist matching.
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound

            &&
            !this.cacheStarted) {

            this.cacheStarted = true;

            context = this.getApplicationContext();

            intent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.START", null, context, AudioCacheService.class);
            // The cache service is started as well as bound, so it can keep running after onStop
            // unbinds.
            startService(intent);

            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheBound) {

            // A binding that is still alive reopens the cache files directly.
            if (this.cacheService != null) {

                this.cacheService.openCache("audio_cache.dat");
                this.cacheService.mergeAndDelete("Podcast35819_cache.dat");
            }
        }

        // A null receiver field means nothing is registered. onStop unregisters each receiver and
        // sets it back to null so the next start registers it again.
        if (this.cacheReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app918959.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();

            if (this.cacheReceiver != null) {

                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }

        if (this.audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app918959.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {

                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app918959.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev453956.app918959.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {

                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {

                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * The order matters: the playlist is saved before the services are released; the cache save
     * request receives the cache service before the field is cleared; and the cached views are
     * dropped so later lookups search the layout again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {

            // A save is skipped while the manager is already saving or expanding, since the
            // expansion saves on its own.
            if (!Podcast35819_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {

            boolean mayInterruptIfRunning = true;
            this.cacheSyncTask.cancel(mayInterruptIfRunning);
            this.cacheSyncTask = null;
        }

        // The unbind also covers a bind that was requested but not yet connected.
        if (this.audioBound || this.bindRequested) {

            unbindService(this.audioConnection);

            this.audioBound = false;
            this.bindRequested = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {

            adapter.setCacheService(null);
        }

        // cacheService may already be null here if the cache never connected.
        AudioCacheService.requestCacheSave(Podcast35819.this, Podcast35819.this.cacheService);

        if (this.cacheBound || this.cacheStarted) {

            unbindService(this.cacheConnection);

            this.cacheBound = false;
            this.cacheStarted = false;

            this.cacheService = null;
        }

        if (this.cacheReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        // A color of -1 is ignored and the previous toolbar color is kept.
        if (color != -1) {

            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the loader state at once, then does the dialog work on the main handler because
     * loader callbacks may arrive on another thread. Removing the loading dialog before showing
     * the info dialog keeps only one visible.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.pendingAudioItem = null;

        Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {

            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    Podcast35819.this.removeDialog(DIALOG_LOADING_TRACK_INFO);

                    Podcast35819.this.setTrackInfo(audioItem, metadata);
                    Podcast35819.this.trackInfoScrollY = 0;

                    Podcast35819.this.showingTrackInfo = true;
                    Podcast35819.this.showDialog(DIALOG_TRACK_INFO);

                    // A live stream whose status page gave no figures is not queried again.
                    if (metadata == TrackMetadata.empty() && Podcast35819.this.isNewBadHtml(audioItem.uri)) {
                        Podcast35819.this.lastBadHtml = audioItem.uri;
                    }
                }
            };

            mainHandler.post(runnable);
        }
    }

    /**
     * Fills the dialog fields from the item and, when real metadata exists, from the stream
     * status. The metadata description is appended to the title after a blank line, and a
     * five-line summary covers online state, current and unique listeners, peak, maximum and
     * bitrate.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {

        String description;
        // Identity comparison with the shared empty instance marks a result with no figures.
        if (metadata != null && metadata != TrackMetadata.empty()) {

            String newLine = System.getProperty("line.separator");

            if (metadata.getDescription().length() > 0) {

                this.trackInfoTitle = audioItem.title + newLine + newLine + metadata.getDescription();
            }
            else {

                this.trackInfoTitle = audioItem.title;
            }

            description = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {

            this.trackInfoTitle = audioItem.title;
            description = "";
        }

        this.trackInfoShoutcast = description;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age in
     * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {

        String filename = "Podcast35819_playlist.json";

        Intent intent = new Intent("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.action.LOAD", null, this, Podcast35819_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri" wrapped in the "listening
     * to" string. Missing parts are dropped, so title "Ep 1" with artist "Ann" and album "Show"
     * gives "Ep 1 (Ann, Show)" followed by a space and the uri. Without a title, only the uri is
     * used.
     */
    private String describeItem(AudioItem audioItem) {

        String description = "";
        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;

                String date = audioItem.date;

                boolean hasArtist;
                if (artist == null || artist.length() <= 0){

                    hasArtist = false;
                }
                else {

                    hasArtist = true;
                }

                boolean hasAlbum;
                if (album == null || album.length() <= 0){

                    hasAlbum = false;
                }
                else {

                    hasAlbum = true;
                }

                boolean hasDate;
                if (date == null || date.length() <= 0){

                    hasDate = false;
                }
                else {

                    hasDate = true;
                }

                if (hasArtist ||
                    hasAlbum  ||
                    hasDate      ) {

                    title += " (";

                    if (hasArtist) {

                        title += artist;

                        if (hasAlbum) {

                            title += ", " + album;
                        }

                        if (hasDate) {

                            // The parsed date is used directly, and formatting shows an
                            // abbreviated date with no time.
                            Date dateValue = DateParser.parse(date);

                            title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {

                        title += album;

                        if (hasDate) {

                            Date dateValue = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {

                        Date dateValue = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) {

                    description = title + " ";
                }

                description += audioItem.uri;
            }
            else {

                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {

                    description = audioItem.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Supplies the shuffle mode used when building, loading or expanding a playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {

            Playlist playlist = this.playlist;

            if (playlist != null) {

                shuffleMode = playlist.shuffleMode;
            }
            else {

                AudioService audioService = this.audioService;

                if (audioService != null) {

                    shuffleMode = audioService.getShuffleMode();
                }
                else {

                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist and cache
     * service. It then restores the scroll position and handles any pending auto-play once a
     * service exists.
     */
    private void refreshList() {

        RecyclerView recyclerView;
        EpisodeAdapter adapter;

        recyclerView = this.recyclerView;
        if (recyclerView == null) {

            return;
        }

        if (this.recyclerView.getAdapter() == null) {

            Context context = this;
            EpisodeAdapter.ItemActionListener actionListener = this;
            EpisodeAdapter.ItemMenuListener menuListener = this;
            Playlist playlist = this.playlist;
            AudioCacheService cacheService = this.cacheService;

            adapter = new EpisodeAdapter(context, actionListener, menuListener, playlist, cacheService);

            this.recyclerView.setAdapter(adapter);
        }
        else {

            adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {

                    adapter.setCacheService(this.cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {

            if (this.autoPlayTrack >= 0) {

                Playlist selectedPlaylist = this.playlist;
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean isSelectedPlaylist = selectedPlaylist.isSameAs(servicePlaylist);

                // The pending track plays only when the service is preparing, or is paused on a
                // different playlist. In any case the request is consumed.
                if (this.audioService.isPreparing()                                                  ||
                    (this.audioService.isPaused()                                                    &&
                     (!isSelectedPlaylist                                                     ))) {

                    playTrack(Podcast35819.this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else if (this.scrollPending) {

                Playlist selectedPlaylist = this.playlist;
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean isSelectedPlaylist = selectedPlaylist.isSameAs(servicePlaylist);

                if (this.audioService.isPreparing()                                                  ||
                    (this.audioService.isPaused()                                                    &&
                     (!isSelectedPlaylist                                                     ))) {

                    playTrack(0);
                }
            }
            else {

                // With nothing pending there is no flag to clear.
                return;
            }
            this.scrollPending = false;
        }
    }

    /**
     * Moves the playlist index, pushes the playlist to the service and sends a PLAY intent with
     * the index and any saved position. An item is played only when the adapter can return it and
     * the service is bound; the index still moves either way.
     */
    private void playTrack(int position) {

        if (this.playlist != null) {

            this.playlist.setIndex(position);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {

            audioItem = adapter.getItem(position);
        }
        else {

            audioItem = null;
        }

        if (audioItem != null && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", position);

            if (this.cacheService != null) {

                // resume from the saved playback position
                int seekTo = this.cacheService.getProgress(audioItem.uri);
                // A saved position of 0 is still sent; only negative values are left out.
                if (seekTo >= 0) {

                    intent.putExtra("com.mivorio.dev453956.app918959.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            // Forces the next setStatusText call to look up the title view again.
            this.trackTitleView = null;

            // A play request made while unbound also binds, so that the connection callback can
            // finish the setup.
            if (!this.audioBound) {

                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type, that the device is a phone. The first
     * failure shows a toast; otherwise the item and audio folder are handed to SetRingtoneService.
     */
    private void setAsRingtone(int track, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (this.playlist != null) {

                AudioItem audioItem;
                if (this.playlist.isValidIndex(track)) {

                    audioItem = this.playlist.getItem(track);
                }
                else {

                    audioItem = null;
                }

                if (audioItem != null) {

                    if (audioItem.streamInfo.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev453956.app918959.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev453956.app918959.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev453956.app918959.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int stringId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {

            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else {

            stringId = R.string.alarm_sound;
        }

        return getString(stringId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {

        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service and playlist and stores its name under "REPEAT_MODE". A
     * single Toast is reused, so rapid taps replace the message instead of queuing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (this.audioService != null) {

            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {

            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev453956.app918959.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {

            if (this.toast == null) {

                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {

                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the pending action and asks the user to open the write-settings screen. Accepting
     * starts it for a result handled in onActivityResult; declining or cancelling clears the
     * pending action.
     */
    private void requestSettingsPermission(int action, int track) {

        this.pendingPermissionAction = action;
        this.pendingPermissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener settingsOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String packageName = "com.mivorio.dev453956.app918959";
                        Uri data = Uri.parse("package:" + packageName);

                        intent.setData(data);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE :

                        Podcast35819.this.pendingPermissionAction = -1;
                        Podcast35819.this.pendingPermissionTrack = -1;
                        break;

                    default :

                        Podcast35819.this.pendingPermissionAction = -1;
                        Podcast35819.this.pendingPermissionTrack = -1;
                }
            }
        };

        DialogInterface.OnCancelListener settingsOnCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                Podcast35819.this.pendingPermissionAction = -1;
                Podcast35819.this.pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(message, settingsOnClickListener, settingsOnCancelListener);
    }

    /**
     * Records the action, then requests storage permission, showing the rationale dialog first
     * when the system asks for one. The action number doubles as the request code. If permission
     * is already granted, the ringtone step runs at once and the pending state is cleared.
     */
    private void requestStoragePermission(int action, int track) {

        String message;

        this.pendingPermissionAction = action;
        this.pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :

                                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Podcast35819.this, permissions, Podcast35819.this.pendingPermissionAction);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE :

                                Podcast35819.this.pendingPermissionAction = -1;
                                Podcast35819.this.pendingPermissionTrack = -1;
                                break;

                            default :

                                Podcast35819.this.pendingPermissionAction = -1;
                                Podcast35819.this.pendingPermissionTrack = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        Podcast35819.this.pendingPermissionAction = -1;
                        Podcast35819.this.pendingPermissionTrack = -1;
                    }
                };

                message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else {

                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else {

            switch (action) {
                case 1 :

                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2 :

                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3 :

                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingPermissionAction = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition, which is 0 when nothing has been saved yet.
     */
    private void restoreScrollPosition() {

        int listIndex = 0;

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {

            String key = "listIndex";
            int defaultValue = 0;

            listIndex = sharedPreferences.getInt(key, defaultValue);

            if (this.layoutManager != null) {

                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state name and current index in the activity's private preferences.
     */
    private void saveListPosition() {

        if (this.layoutManager != null) {

            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {

                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {

                    String key = "listIndex";

                    editor.putInt(key, index);
                    if (this.playlist != null) {

                        String stateKey = "playerState";
                        String name = this.playlist.playerState.name();

                        editor.putString(stateKey, name);

                        String indexKey = "currentTrack";
                        index = this.playlist.getIndex();

                        editor.putInt(indexKey, index);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Places an empty playlist with this activity's path, modes and item class into the shared
     * slot, then sends the manager the resource ids of the four arrays to fill it from, asking for
     * a save afterwards. The refresh progress starts at once.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast35819_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Podcast35819/podcast_playlist_5";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev453956.app918959.Podcast35819_Episode";

        Podcast35819_PlaylistManager.setSharedPlaylist(builder.build());

        int filesResId = R.array.Podcast35819_track_files;
        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.FILES_RES_ID", filesResId);

        int titlesResId = R.array.Podcast35819_track_titles;
        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

        int descriptionsResId = R.array.Podcast35819_track_descriptions;
        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);

        int typesResId = R.array.Podcast35819_track_types;
        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

        String filename = "Podcast35819_playlist.json";
        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through the shared slot before starting the SAVE
     * request, since the intent itself carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.action.SAVE", null, this, Podcast35819_PlaylistManager.class);

        String filename = "Podcast35819_playlist.json";
        intent.putExtra("com.mivorio.dev453956.app918959.PlaylistManager.extra.FILENAME", filename);

        Playlist sharedPlaylist = this.playlist;
        Podcast35819_PlaylistManager.setSharedPlaylist(sharedPlaylist);

        startService(intent);
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void syncWithService(Playlist newPlaylist) {

        // Without a service or a new playlist, nothing is synced or pushed.
        if (this.audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.reset();

                Playlist current = this.playlist;
                // The playlists count as equal when they are the same object or match field by
                // field; only a mismatch leads to index recovery.
                boolean isEqual = true;
                if (current != servicePlaylist) {

                    if (current instanceof Playlist) {

                        Playlist other = current;
                        if (!ObjectUtils.equal(servicePlaylist.sourceTag, other.sourceTag)     ||
                            !ObjectUtils.equal(servicePlaylist.playlistId, other.playlistId)   ||
                            !ObjectUtils.equal(servicePlaylist.source, other.source)           ||
                            !ObjectUtils.equal(servicePlaylist.audioFolder, other.audioFolder) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode) ||
                            !ObjectUtils.equal(servicePlaylist.state, other.state)             ||
                            !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)   ||
                            !ObjectUtils.equal(servicePlaylist.label, other.label)             ||
                            !ObjectUtils.equal(servicePlaylist.items, other.items)             ||
                            !ObjectUtils.equal(servicePlaylist.path, other.path)) {

                            isEqual = false;
                        }
                    }
                    else {

                        isEqual = false;
                    }
                }

                if (!isEqual) {

                    // A new playlist that is not the same list as the service's is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {

                        return;
                    }

                    int index = servicePlaylist.getIndex();
                    // When the service's index is unset or no longer points at its playing item,
                    // the index is found again in the new playlist, first by item equality and
                    // then by uri. If nothing is playing, the index stays -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {

                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {

                            index = -1;
                            if (newPlaylist.items != null) {

                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {

                                    if (currentItem.equals(newPlaylist.items.get(i))) {

                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {

                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {

                            index = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 leaves the new playlist's own index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            // Reached whenever a service and a new playlist exist, including when the service held
            // no playlist before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Each call starts a new sync task and stores it as the current one.
     */
    private void startCacheSync() {

        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {

            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * True only when the cache is bound, the name is non-empty and the file at the cache's path
     * exists.
     */
    private boolean cachedFileExists(String fileName) {

        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Finds the seek bar on first use and refreshes its maximum from the service duration on every
     * call. Returns null when the layout has no seek bar.
     */
    private SeekBar getSeekBar() {

        if (this.seekBar == null) {

            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null && this.audioService != null) {

            this.seekBar.setMax(this.audioService.getDuration());
        }
        return this.seekBar;
    }

    private void setCurrentTimeText(String timeText) {

        if (this.currentTimeView == null) {

            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {

            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * True when the bound service holds a playlist that isSameAs this one; the receivers and
     * transport buttons gate on it.
     */
    private boolean isPlayingThisPlaylist() {

        boolean isPlayingThisPlaylist;

        if (this.audioService != null &&
            this.playlist != null                                           &&
            this.playlist.isSameAs(this.audioService.getPlaylist())) {

            isPlayingThisPlaylist = true;
        }
        else
        {
            isPlayingThisPlaylist = false;
        }

        return isPlayingThisPlaylist;
    }

    /**
     * A null uri is never treated as new, so a null uri is never queried.
     */
    private boolean isNewBadHtml(final String uri) {

        boolean isNewBadHtml = false;

        if (uri != null &&
            !uri.equals(this.lastBadHtml)) {

            isNewBadHtml = true;
        }

        return isNewBadHtml;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhone() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Collapses the refresh action view and drops any deferred start.
     */
    private void hideRefreshAction() {

        if (this.refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * If the menu item does not exist yet, refreshPending records the request and
     * onCreateOptionsMenu applies it later. Once applied, the flag goes back to false.
     */
    private void showRefreshAction() {

        boolean showRefresh;

        if (this.refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

            showRefresh = false;
        }
        else {

            showRefresh = true;
        }

        this.refreshPending = showRefresh;
    }

    /**
     * Write-settings permission exists only from API 23 on; earlier versions report true.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {

            canWriteSettings = Settings.System.canWrite(this);
        }
        else {

            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Stores the text so it can be saved in the instance state, and shows it in the track title
     * view when that view exists.
     */
    private void setStatusText(String status) {

        this.statusText = status;

        if (this.trackTitleView == null) {

            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {

            this.trackTitleView.setText(status);
        }
    }

    // Reconciles the cache state of every playlist item with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once: onStop and onDestroy clear these fields while the pass may still run.
            AudioCacheService cacheService = Podcast35819.this.cacheService;
            AudioService audioService = Podcast35819.this.audioService;
            Playlist playlist = Podcast35819.this.playlist;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageReadable;
                // Both mounted and read-only storage let files be checked; any other state treats
                // every downloaded file as missing.
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageReadable = false;
                } else {
                    storageReadable = true;
                }
                boolean canDownload = ConnectivityHelper.canDownload();
                if (audioService != null) {
                    boolean isCurrentPlaylist = Podcast35819.this.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast35819.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = Podcast35819.this.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A downloaded flag with no file behind it is cleared. A
                                // DOWNLOADED status without the flag gets the flag when the file
                                // exists, and is reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && Podcast35819.this.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && Podcast35819.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading when the connectivity check
                                // allows it; live streams are left queued.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its status from the player: STREAMING or
                            // PLAYING while it plays, PAUSED when paused. Any other player state
                            // leaves its cache status alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked against the
                    // files; play statuses are left untouched.
                    int count = Podcast35819.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = Podcast35819.this.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && Podcast35819.this.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && Podcast35819.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast35819.this.playlist != null) {
                AudioCacheService service = cacheService;
            }
            // The boolean is autoboxed to Object and cast back to Boolean in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && Podcast35819.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast35819.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
