/*
 * Drives the podcast screen's row menu actions and checks what leaves the screen: the share
 * intent's text, the track info dialog filled from media tags or from a stream's status page
 * served by a local HTTP server, and a downloaded episode copied into the media store as the
 * default notification sound. Each test starts the screen through AndroidHost, reads its private
 * playlist by reflection and appends rows with addItem. The static fake media data and the server
 * are cleared in tearDown, so one test's sources do not leak into the next. A last test reads
 * Glide's decode format.
 */
package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Share, track info, set as ringtone and the Glide module, through the podcast screen and Glide. */
@RunWith(RobolectricTestRunner.class)
public class MetaTest {

    /**
     * Both fields are set by startScreen, which every test that uses them calls first.
     */
    private Podcast35819 screen;
    private Playlist playlist;
    /**
     * Only the live stream test starts a server, so tearDown checks it for null.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // Robolectric keeps media metadata and the descriptor transform in static state, so they
        // are dropped after every test.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private void startScreen() throws Exception {
        screen = AndroidHost.start(Podcast35819.class).get();
        AndroidHost.run();
        // The playlist is the screen's own private object, so rows that addItem appends go
        // straight into the list the screen holds.
        playlist = (Playlist) field("playlist").get(screen);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds fields declared on Podcast35819 itself, private ones included;
        // setAccessible lets get and set reach them.
        Field field = Podcast35819.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private int addItem(String uri, AudioItem.AudioItemType type, String artist, String date) {
        // Every added item gets the title "Extra"; the returned index is the new last row, e.g. 3
        // after three rows.
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        builder.title = "Extra";
        builder.type = type;
        builder.artist = artist;
        builder.date = date;
        playlist.items.add(builder.build());
        return playlist.size() - 1;
    }

    /** Picks the row menu's entry of the given group, as a long press on the row offers it. */
    private void rowMenu(int position, int group) {
        // The screen fills a real context menu for this row, so the entry chosen is one it
        // actually offers.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateItemMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry with a matching group wins; this class uses group 2 for the
            // notification sound, 4 for share and 6 for track info.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Groups 1-3 and 6 have no entry while the screen's flags are off: the action as such.
        RoboMenuItem item = new RoboMenuItem(position);
        // The fallback item's id is the row position, the only row data it carries.
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private String share(int position) {
        // The screen answers share by starting an ACTION_SEND activity, and its EXTRA_TEXT is what
        // the tests compare.
        rowMenu(position, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Track info in its two steps: the loading dialog starts the load, its result opens the info dialog. */
    private View trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it: drop the last track info dialog.
        screen.removeDialog(field("DIALOG_TRACK_INFO").getInt(null));
        rowMenu(position, 6);
        // This polls for up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main
        // looper so a result posted by the load is handled. The loading ProgressDialog is skipped,
        // so only the info dialog ends the wait.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        // Reached when no info dialog showed in time, so a load that never finishes fails the test
        // instead of blocking it.
        throw new AssertionError("no track info dialog");
    }

    private static String text(View info, int id) {
        TextView view = info.findViewById(id);
        // A hidden field counts as null, which lets tests assert that a whole section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void shareSendsTitleArtistDateAndUri() throws Exception {
        startScreen();
        AudioItem welcome = playlist.getItem(0);
        // With no artist and no date, the text is "Listening to", the title and the URI, each
        // separated by a single space.
        assertEquals("Listening to " + welcome.title + " " + welcome.uri, share(0));

        int row = addItem("https://example.com/extra.mp3", AudioItem.AudioItemType.REMOTE, "Host", "2020-01-15");
        // The expected date is formatted the same way, date only and abbreviated, so it matches
        // whatever locale the test runs in.
        String date = DateUtils.formatDateTime(screen, DateParser.parse("2020-01-15").getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals("Listening to Extra (Host, " + date + ") https://example.com/extra.mp3", share(row));

        // Without an artist, the parentheses hold the date alone rather than "Host, date".
        row = addItem("https://example.com/dated.mp3", AudioItem.AudioItemType.REMOTE, null, "2020-01-15");
        assertEquals("Listening to Extra (" + date + ") https://example.com/dated.mp3", share(row));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        startScreen();
        // Every data source opened from a file descriptor maps to the key "welcome", so the tags
        // registered under that key are what the retriever returns for the asset in row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "welcome");
        DataSource source = DataSource.toDataSource("welcome");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // A tag bitrate of 128000 shows as 128 in the bitrate line.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");

        View info = trackInfo(0);
        String nl = System.lineSeparator();
        // The title block is the title, a blank line, then artist and year, each on its own line.
        assertEquals("Welcome" + nl + nl + "The Hosts" + nl + "2020", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals(playlist.getItem(0).description, text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheShoutcastStatusPage() throws Exception {
        List<String> agents = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // The assertions below map this comma list to an online status, 3 of 7 current
            // listeners, peak 10, max 100 and bitrate 128. The remaining text is the song title,
            // with &amp; decoded to &.
            byte[] page = "<html><body>3,1,10,100,7,128,Song &amp; Artist, live</body></html>".getBytes(StandardCharsets.UTF_8);
            // A context matches by path prefix, so the handler still checks the exact path.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        startScreen();

        // A stream at base + "/;" has its status page at base + "/7.html", the one path served
        // with 200.
        View info = trackInfo(addItem(base + "/;", AudioItem.AudioItemType.LIVE, null, null));
        String nl = System.lineSeparator();
        assertEquals("Extra" + nl + nl + "Song & Artist, live", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + nl
                + screen.getString(R.string.metadata_current_listeners, 3, 7) + nl
                + screen.getString(R.string.metadata_peak_listeners, 10) + nl
                + screen.getString(R.string.metadata_max_listeners, 100) + nl
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // The status page was fetched with a User-Agent starting with "Mozilla".
        assertTrue(agents.get(0).startsWith("Mozilla"));

        // No status page next to the stream: the title alone, no stream section.
        info = trackInfo(addItem(base + "/none/stream", AudioItem.AudioItemType.LIVE, null, null));
        assertEquals("Extra", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void setAsNotificationCopiesTheDownloadedFileAndMakesItTheDefault() throws Exception {
        // Storage is mounted and write access granted before the screen starts, so the copy into
        // the notifications folder can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startScreen();
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.PREFIX + "RINGTONE_SET");
        filter.addAction(SetRingtoneService.PREFIX + "ERROR");
        // SetRingtoneService replies through local broadcasts, and the receiver keeps their
        // actions in arrival order.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        // With this flag on, the row menu offers its own group 2 entry instead of rowMenu's
        // fallback item.
        field("allowNotification").set(screen, true);

        AudioItem episode = playlist.getItem(1);
        // The episode's cache file is written directly with four known bytes, so the copy can be
        // compared byte for byte.
        File downloaded = new File(AudioCacheMap.filePathFor(episode.uri));
        downloaded.getParentFile().mkdirs();
        byte[] audio = { 1, 2, 3, 4 };
        Files.write(downloaded.toPath(), audio);

        // Group 2 asks for the row's file as notification sound; AndroidHost.run follows so the
        // copy and the reply are done before the checks.
        rowMenu(1, 2);
        AndroidHost.run();
        // The default notification URI now points at the media store row of the copy.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = screen.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(audio, ByteStreams.toByteArray(copy));
        }
        try (Cursor row = screen.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
            // The copy is named after the episode, filed under the notifications directory and
            // flagged with IS_NOTIFICATION set to 1.
            assertTrue(copy.getName().startsWith("episode2"));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
        assertEquals(SetRingtoneService.PREFIX + "RINGTONE_SET", replies.get(0));

        // An episode that was never downloaded has nothing to copy.
        rowMenu(2, 2);
        AndroidHost.run();
        // Row 2 has no cache file, so the second reply is ERROR.
        assertEquals(SetRingtoneService.PREFIX + "ERROR", replies.get(1));
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        // getDecodeFormat is private to Glide and is reached by reflection. Glide.get builds the
        // shared instance with the modules listed in the manifest, whose format setting shows
        // here.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
