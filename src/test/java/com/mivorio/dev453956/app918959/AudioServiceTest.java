/*
 * Checks AudioService through the podcast list and episode screens under Robolectric, with
 * ShadowMediaPlayer told that every source lasts LENGTH ms and that file descriptors resolve to
 * one known asset. startList starts the list, registers media info for the playlist's remote
 * items, fetches the service and records its four broadcasts. The click, chooseRowMenu and send
 * helpers each run the system afterwards. later advances the main looper's clock so that playback
 * reaches a position or the end of a track, and assertPlaying checks that the service and the
 * playlist agree on the current track.
 */
package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService through the screens (play, episode play/seek, download and play, repeat), and its rules (repeat, prev, load, error, statuses). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Duration in ms given to every known source; later(LENGTH) carries a track that is playing
     * from near its start to its end.
     */
    private static final int LENGTH = 10000;
    private static final String BROADCAST = "com.mivorio.dev453956.app918959.broadcast.";

    private Podcast35819 screen;
    private Playlist playlist;
    private AudioService service;
    /**
     * Keeps whole intents so their extras can be read; last() searches them from the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void knowTheMedia() {
        // The cache maps are static (one process on a device); each test starts with none.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // An asset is opened as a file descriptor; every descriptor stands for the bundled episode.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        know("asset");
    }

    @After
    public void stopServer() {
        // Only downloadAndPlayPlaysTheDownloadedFile creates a server, so the other tests leave
        // this null.
        if (server != null) {
            server.stop(0);
        }
    }

    private static void assertNear(int expected, int actual) {
        // Allows under 200 ms of drift, e.g. expected 2000 with actual 1950 passes, but 2200
        // fails.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 200);
    }

    private static void know(String source) {
        // MediaInfo takes a duration and a preparation delay; a delay of 0 lets the player prepare
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(LENGTH, 0));
    }

    private void startList() {
        screen = AndroidHost.start(Podcast35819.class).get();
        AndroidHost.run();
        playlist = Podcast35819_PlaylistManager.getSharedPlaylist();
        // Starts at 1: the test expects item 0 not to stream, and it is opened as a file
        // descriptor covered by the "asset" transform.
        for (int i = 1; i < playlist.size(); i++) {
            know(playlist.getItem(i).uri);
        }
        service = AndroidHost.service(AudioService.class);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "POSITION_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        LocalBroadcastManager.getInstance(screen).registerReceiver(receiver, filter);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AndroidHost.run();
    }

    private void chooseRowMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches on the title text rather than the group; contentEquals is used because
            // getTitle returns a CharSequence.
            if (screen.getString(titleRes).contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                AndroidHost.run();
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleRes));
    }

    private void send(String action) {
        // An explicit component with an action that carries the audio prefix, e.g.
        // "...audio.action.PREV".
        screen.startService(new Intent("com.mivorio.dev453956.app918959.audio.action." + action, null, screen, AudioService.class));
        AndroidHost.run();
    }

    private static void later(int ms) {
        // idleFor moves the looper's clock forward and runs the callbacks that fall due; run then
        // handles what those callbacks queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AndroidHost.run();
    }

    private void assertPlaying(int track) {
        // The service state, both track indices and the current item must all agree, so a skip
        // that updates only one of them fails.
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(track, service.trackIndex);
        assertEquals(track, playlist.getIndex());
        assertEquals(playlist.getItem(track), service.getCurrentItem());
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void listButtonsPlayPauseStopAndSkip() {
        startList();

        click(screen, R.id.play);
        assertPlaying(0);
        assertFalse(service.isStreaming());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra("com.mivorio.dev453956.app918959.extra.STATE"));
        assertEquals(2, last("STATE_CHANGED").getIntExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 0));
        // After 2000 ms the seek bar must lag no more than a second behind the player, since it is
        // refreshed by a timer, and the time label must match the bar.
        later(2000);
        assertNear(2000, service.getPosition());
        assertEquals(LENGTH, service.getDuration());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        assertTrue(bar.getProgress() >= 1000 && bar.getProgress() <= service.getPosition());
        assertEquals(FormatUtils.formatTime(bar.getProgress()), ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        // Resuming continues from the paused position (about 2000) rather than from the start.
        click(screen, R.id.play);
        assertPlaying(0);
        assertNear(2000, service.getPosition());

        click(screen, R.id.next);
        assertPlaying(1);
        assertTrue(service.isStreaming());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", -1));
        click(screen, R.id.prev);
        assertPlaying(0);

        click(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // A stopped player reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void episodeScreenPlaysPausesAndSeeks() {
        startList();
        Activity episode = AndroidHost.start(new Intent(screen, Podcast35819_Episode.class).putExtra("TRACK_INDEX", 2)).get();

        click(episode, R.id.play);
        assertPlaying(2);
        assertTrue(service.isStreaming());
        later(3000);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() <= service.getPosition());
        assertEquals(FormatUtils.formatTime(bar.getProgress()), ((TextView) episode.findViewById(R.id.time_current)).getText().toString());

        // Calling the listener with fromUser true stands for a drag. The seek is expected both to
        // move the player to 7000 and to store 7000 as the episode's cached progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        AndroidHost.run();
        assertNear(7000, service.getPosition());
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        assertEquals(7000, cache.getProgress(playlist.getItem(2).uri));

        click(episode, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertNear(7000, service.getPosition());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            byte[] body = new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Storage is reported as mounted before the list starts, as in AudioCacheTest's downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startList();
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
        builder.title = "Local episode";
        // Item 1 is replaced by an episode that this server serves.
        playlist.items.set(1, builder.build());
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        // The player is told about the cached file's path, since that file, not the URL, is what
        // is expected to be played.
        know(cache.getFilePath(builder.uri));

        chooseRowMenu(1, R.string.audio_context_menu_download_and_play);

        // Download-and-play is expected to finish the file before playing it, without the stream
        // being used.
        assertTrue(new File(cache.getFilePath(builder.uri)).isFile());
        assertPlaying(1);
        assertTrue(service.isCachedPlayback());
        assertFalse(service.isStreaming());
    }

    @Test
    public void repeatMenuIsAppliedStoredAndFollowedAtTheEndOfTheList() {
        startList();
        int lastTrack = playlist.size() - 1;

        // The indicator steps OFF -> ONE_TRACK -> ALL_TRACKS -> OFF; the menu sets a mode.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        // ALL_TRACKS: after the last track the first one plays.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev453956.app918959.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        chooseRowMenu(lastTrack, R.string.audio_context_menu_stream);
        assertPlaying(lastTrack);
        // With ALL_TRACKS, the end of the last track wraps to track 0.
        later(LENGTH);
        assertPlaying(0);

        // ONE_TRACK: the track plays again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        // The mode is read back through the service's playlist to show that the menu reaches it.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        later(LENGTH);
        assertPlaying(0);
        // The replay still broadcasts TRACK_CHANGED, carrying index 0.
        assertEquals(0, last("TRACK_CHANGED").getIntExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", -1));

        // OFF: the next track plays, but nothing after the last.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        // With OFF, the end of track 0 moves on to track 1.
        later(LENGTH);
        assertPlaying(1);
        chooseRowMenu(lastTrack, R.string.audio_context_menu_stream);
        later(LENGTH);
        // After the last track with OFF, playback stops and the index stays on the last track.
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(lastTrack, playlist.getIndex());
    }

    @Test
    public void prevAtTheStartPlaysTheFirstTrackFromItsBeginning() {
        startList();
        click(screen, R.id.play);
        // Four seconds in, PREV on track 0 has no earlier track and is expected to restart track 0
        // from position 0.
        later(4000);

        send("PREV");

        assertPlaying(0);
        assertNear(0, service.getPosition());
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() throws Exception {
        startList();
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(screen);
        other.path = "Elsewhere/other_playlist";
        other.items = new ArrayList<>();
        other.items.add(playlist.getItem(1));
        // The service is given a different playlist first, so the play intent must make it load
        // the list's playlist before playing index 2.
        service.setPlaylist(other.build());

        Podcast35819.createPlayPendingIntent(screen, playlist, 2, "x", RequestCodes.next()).send();
        AndroidHost.run();

        assertEquals(playlist.playlistId, service.getPlaylist().playlistId);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(2, service.trackIndex);
        assertEquals(playlist.getItem(2).uri, service.getCurrentItem().uri);
    }

    @Test
    public void aPlayErrorIsBroadcastAndShown() {
        startList();
        // Opening item 1's URI throws, which makes playback fail at the start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("gone"));

        chooseRowMenu(1, R.string.audio_context_menu_stream);

        String message = screen.getString(R.string.audio_service_play_error, playlist.getItem(1).title);
        assertEquals(message, last("ERROR").getStringExtra("com.mivorio.dev453956.app918959.extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // The same message must also be shown on the list screen, not only broadcast.
        assertTrue(AndroidHost.visibleTexts(screen).contains(message));
    }

    @Test
    public void playingPausedAndStoppedShowAsCacheStatuses() {
        startList();
        Activity episode = AndroidHost.start(new Intent(screen, Podcast35819_Episode.class).putExtra("TRACK_INDEX", 1)).get();
        TextView status = (TextView) episode.findViewById(R.id.status_text);

        click(episode, R.id.play);
        // The status line shows the player states as cache labels: STREAMING while playing, PAUSED
        // when paused, and an empty text once stopped.
        assertEquals(CacheItem.Status.STREAMING.getLabel(episode), status.getText().toString());
        click(episode, R.id.pause);
        assertEquals(CacheItem.Status.PAUSED.getLabel(episode), status.getText().toString());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        AndroidHost.run();
        assertEquals("", status.getText().toString());
    }
}
