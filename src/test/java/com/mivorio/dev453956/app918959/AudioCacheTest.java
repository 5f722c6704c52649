/*
 * Drives the audio cache end to end under Robolectric against a local HttpServer on a free port.
 * setUp clears the static cache registry and serves three paths: /ep sends a small audio body,
 * /page sends HTML, and /slow sends two 2 MiB chunks with a latch-held gap between them. setUp
 * also records the local broadcasts as short action names in events. The screen tests start the
 * podcast list through AndroidHost, append an episode that points at the server and pick row or
 * options menu items, while the service tests call AudioCacheService and FileDownloader directly.
 * Each step is followed by AndroidHost.run or deliver, and waitFor polls where work ends on
 * another thread.
 */
package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Download, cancel, delete and rewind (podcast list row menu), the episode screen's menu and the cache underneath
 * them: AudioCacheService with FileDownloader, AudioCacheSaver/Loader/Updater, as AndroidHost runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Body of every /ep response; its length is the declared Content-Length, and the tests compare
     * downloaded files byte for byte against it.
     */
    static final byte[] AUDIO = "ID3-fake-audio-bytes".getBytes();
    /**
     * Prefix of the FileDownloader intent extras, e.g. X + "FROM_URI".
     */
    static final String X = "com.mivorio.dev453956.app918959.extra.";
    /**
     * /slow declares and sends exactly two of these, so after the first chunk the progress is
     * expected to be 2097152 of 4194304.
     */
    static final int CHUNK = 2097152; // FileDownloader's smallest buffer

    HttpServer server;
    String base;
    /**
     * Counts /ep requests only; a count that does not grow proves that a download was answered
     * without fetching. JUnit makes a new instance for each test, so every test starts at 0.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Opens once /slow has flushed its first chunk; a single countdown serves every later /slow
     * request in the same test.
     */
    final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds back /slow's second chunk until a test or tearDown counts it down.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Action names with the package prefix and ".broadcast" removed, e.g.
     * "...AudioCache.broadcast.DOWNLOADED" becomes "AudioCache.DOWNLOADED".
     */
    final List<String> events = new ArrayList<>();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers null for each cache name the tests touch, so no map left by an earlier test is
        // found; mergeAndDelete later relies on getCache returning null.
        for (String name : new String[] {"audio_cache.dat", "Podcast35819_cache.dat", "a.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer use chunked encoding. The HTML type, not the .mp3
            // path, is what unacceptableMimeTypeIsAnError expects to be refused.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front so the downloader can know the total before any
            // bytes arrive; the notification's maximum is checked against it.
            exchange.sendResponseHeaders(200, 2 * CHUNK);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[CHUNK]);
            // Flushing before the countdown puts the first chunk on the wire before any waiting
            // test wakes.
            body.flush();
            slowRequested.countDown();
            try {
                // The wait is capped at 10 seconds, so a test that never releases the latch cannot
                // hang the handler thread for good.
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(new byte[CHUNK]);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().replace("com.mivorio.dev453956.app918959.", "")
                        .replace(".broadcast", ""));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR",
                "FileDownloader.broadcast.PROGRESS"}) {
            filter.addAction("com.mivorio.dev453956.app918959." + action);
        }
        // A filter rejects an intent that carries a category it lacks, so this lets broadcasts
        // that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AndroidHost.deliver(); // the system of this test first, then the recorder on its broadcasts
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Frees a /slow handler still held on the latch so that stopping the server does not wait
        // on it.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Opens audio_cache.dat and runs pending work, so the cache is loaded before a test starts
     * downloads.
     */
    AudioCacheService openService() {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        service.openCache("audio_cache.dat");
        AndroidHost.run();
        return service;
    }

    Podcast35819 list;
    AudioCacheService cache;

    /** Starts the podcast list and adds a remote episode served by this test; returns its row. */
    int startListWith(String path) {
        list = AndroidHost.start(Podcast35819.class).get();
        AndroidHost.run();
        cache = AndroidHost.service(AudioCacheService.class);
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = base + path;
        builder.title = "Served";
        // The episode goes into the shared playlist the list shows, so its row is the last
        // position.
        Playlist playlist = Podcast35819_PlaylistManager.getSharedPlaylist();
        playlist.items.add(builder.build());
        return playlist.size() - 1;
    }

    /** A long press on the row: its context menu must offer the group, which is then chosen. */
    void rowMenu(int row, int group) {
        // Builds the context menu the way a long press does and chooses the first item in the
        // group; assertTrue requires the screen to report the item as handled.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateItemMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(list.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("row menu lacks group " + group);
    }

    /** Waits until the served slow download has sent its first chunk and that chunk's PROGRESS is handled. */
    void awaitFirstChunk(String uri) throws Exception {
        // Pending work is delivered first, because the request to /slow is expected only after
        // that.
        AndroidHost.deliver();
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
        // Polls up to 200 times at 10 ms (about 2 s), delivering on each round, so the DOWNLOADING
        // check below runs only after a PROGRESS broadcast has been handled.
        for (int i = 0; i < 200 && !events.contains("FileDownloader.PROGRESS"); i++) {
            Thread.sleep(10);
            AndroidHost.deliver();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(uri));
    }

    /** Download from the row menu: QUEUED, DOWNLOADING with the progress notification, DOWNLOADED, file. */
    @Test
    public void downloadFromRowMenu() throws Exception {
        int row = startListWith("/slow/p3.mp3");
        String uri = base + "/slow/p3.mp3";
        rowMenu(row, 12);
        // Right after the menu pick, before anything runs, the entry is only queued.
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(uri));
        awaitFirstChunk(uri);
        // With one chunk of two sent, the progress notification reads 2097152 of 4194304.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(CHUNK, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(2 * CHUNK, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Releasing the second chunk lets the copy finish, and the run then completes it.
        slowRelease.countDown();
        AndroidHost.run();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        // Both chunks land in the file: 2 × 2097152 = 4194304 bytes.
        assertEquals(2 * CHUNK, new File(cache.getFilePath(uri)).length());
        assertTrue(events.contains("AudioCache.DOWNLOADED"));
        assertEquals(CacheItem.Status.DOWNLOADED.getLabel(app), rowStatus(row));
    }

    String rowStatus(int row) {
        // A RecyclerView binds no row until it has been measured and laid out. A 480×4000 exact
        // size leaves room for the appended row, so findViewHolderForAdapterPosition finds it
        // instead of returning null.
        RecyclerView view = (RecyclerView) list.findViewById(R.id.recycler);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        View item = view.findViewHolderForAdapterPosition(row).itemView;
        return ((TextView) item.findViewById(R.id.status_text)).getText().toString();
    }

    /** Cancel download from the row menu while it runs: CANCELLED, no file left. */
    @Test
    public void cancelFromRowMenu() throws Exception {
        int row = startListWith("/slow/p5.mp3");
        String uri = base + "/slow/p5.mp3";
        rowMenu(row, 12);
        awaitFirstChunk(uri);
        // The cancel comes while /slow still holds its second chunk, so the download is mid-copy.
        rowMenu(row, 13);
        AndroidHost.deliver();
        // CANCELLED is expected as soon as the cancel is delivered, before the server has
        // finished.
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
        // Releasing the chunk lets the worker end its copy; the partial file is then expected to
        // be removed on that thread, hence the polling.
        slowRelease.countDown();
        waitFor(() -> !new File(cache.getFilePath(uri)).exists());
        // The late bytes from the server must not turn the entry back into a download.
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
    }

    /** Delete a downloaded episode from the row menu: file gone, DELETED, the toast. */
    @Test
    public void deleteFromRowMenu() throws Exception {
        int row = startListWith("/ep/p6.mp3");
        String uri = base + "/ep/p6.mp3";
        // /ep answers in one response, so a single run completes the download.
        rowMenu(row, 12);
        AndroidHost.run();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // The delete ends on its own thread, so the test polls for the DELETED broadcast before
        // checking the file.
        rowMenu(row, 19);
        waitFor(() -> events.contains("AudioCache.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    /** Rewind from the row menu sets the saved progress back to 0. */
    @Test
    public void rewindFromRowMenu() {
        int row = startListWith("/ep/p7.mp3");
        String uri = base + "/ep/p7.mp3";
        // The progress is set to 5000 first, so the rewind visibly brings it back to 0.
        cache.setProgress(uri, 5000);
        rowMenu(row, 18);
        assertEquals(0, cache.getProgress(uri));
    }

    /** The episode screen's menu downloads with progress text and bar, cancels, downloads again and deletes. */
    @Test
    public void episodeScreenMenus() throws Exception {
        int row = startListWith("/slow/e3.mp3");
        String uri = base + "/slow/e3.mp3";
        // The episode screen is opened on the appended row through the TRACK_INDEX extra.
        Activity episode = AndroidHost.start(new Intent(app, Podcast35819_Episode.class).putExtra("TRACK_INDEX", row)).get();
        // A RoboMenuItem carrying only the id stands for the user's option pick without a menu
        // being inflated.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        awaitFirstChunk(uri);
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Only half of the body has arrived, so the bar must sit strictly between 0 and its
        // maximum.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        AndroidHost.deliver();
        slowRelease.countDown();
        waitFor(() -> !new File(cache.getFilePath(uri)).exists());
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
        assertEquals(CacheItem.Status.CANCELLED.getLabel(app),
                ((TextView) episode.findViewById(R.id.status_text)).getText().toString());

        // Both latches are already counted down by now, so this second /slow request is served
        // straight through, and one run completes it.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        AndroidHost.run();
        assertTrue(cache.isDownloaded(uri));
        // The menu is created and then prepared, as the framework does, because delete's
        // visibility is checked after preparation.
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        waitFor(() -> events.contains("AudioCache.DELETED"));
        // After a delete the screen shows the status_deleted string rather than a CacheItem status
        // label.
        assertEquals(app.getString(R.string.status_deleted),
                ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
    }

    /** Runs the system until the condition holds (a FileDeleteTask ends on its own thread). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of running the system and sleeping 10 ms. The final assert fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AndroidHost.run();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A download lands on disk, is broadcast, and the cache survives a save and a load. */
    @Test
    public void downloadIsSavedAndLoadedBack() throws Exception {
        AudioCacheService service = openService();
        String uri = base + "/ep/one.mp3";
        assertTrue(service.download(uri, false));
        // download has accepted the URI but nothing has run yet, so the status is QUEUED.
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(uri));
        AndroidHost.run();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(events.contains("AudioCache.DOWNLOADED"));
        // A finished download is also expected to save the cache, which broadcasts SAVED.
        assertTrue(events.contains("AudioCache.SAVED"));

        // Asked again without overwrite: already in cache, nothing fetched, no download notification left.
        service.download(uri, false);
        AndroidHost.run();
        // The second request without overwrite is answered from the cache, so the server still
        // counts one hit.
        assertEquals(1, hits.get());
        assertTrue(events.contains("AudioCache.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // With overwrite: fetched again.
        service.download(uri, true);
        AndroidHost.run();
        // With overwrite the episode is fetched again: the second hit.
        assertEquals(2, hits.get());

        // Save/load round trip: a fresh registry loads audio_cache.dat from the private file.
        service.setProgress(uri, 4200);
        // The save is requested as a service intent with an explicit component, the way other
        // parts of the app would ask for it.
        app.startService(new Intent("com.mivorio.dev453956.app918959.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class));
        AndroidHost.run();
        // Reads the private file directly, bypassing the registry, so the assertions check what
        // was written to disk.
        AudioCacheMap loaded = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(4200, loaded.getProgress(uri));
        assertEquals(service.getFilePath(uri), loaded.getFilePath(uri));
    }

    @Test
    public void unacceptableMimeTypeIsAnError() {
        AudioCacheService service = openService();
        String uri = base + "/page/index.mp3";
        // /page sends text/html under a .mp3 path; the test expects the response's Content-Type,
        // not the extension, to decide.
        service.download(uri, false);
        AndroidHost.run();
        assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(events.contains("AudioCache.ERROR"));
        assertFalse(events.contains("AudioCache.DOWNLOADED"));
    }

    /** FileDownloader: OVERWRITE false keeps an existing file (no request); absent, it defaults to true. */
    @Test
    public void overwriteRule() throws Exception {
        // The target file already holds "old", so it can be seen whether the download replaced it.
        File target = new File(app.getFilesDir(), "kept.mp3");
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write("old".getBytes());
        }
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", base + "/ep/kept.mp3")
                .putExtra(X + "TO_PATH", target.getAbsolutePath())
                .putExtra(X + "OVERWRITE", false);
        app.startService(intent);
        AndroidHost.run();
        // Zero hits and unchanged contents show that nothing was fetched; DOWNLOADED is still
        // broadcast for the kept file.
        assertEquals(0, hits.get());
        assertEquals("old", new String(java.nio.file.Files.readAllBytes(target.toPath())));
        assertTrue(events.contains("FileDownloader.DOWNLOADED"));

        // Without the extra, overwrite defaults to true, so the same intent now fetches and
        // replaces the file.
        intent.removeExtra(X + "OVERWRITE");
        app.startService(intent);
        AndroidHost.run();
        assertEquals(1, hits.get());
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(target.toPath()));

        // A folder as the target: the file in it is named after the URL.
        File folder = new File(app.getFilesDir(), "episodes");
        folder.mkdirs();
        // A folder as TO_PATH makes the file inside it be named after the last URL segment,
        // kept.mp3.
        app.startService(intent.putExtra(X + "TO_PATH", folder.getAbsolutePath()));
        AndroidHost.run();
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(new File(folder, "kept.mp3").toPath()));
    }

    /** A cancel must name the running URL and not be older than its timestamp; the partial file goes. */
    @Test
    public void cancelByUrlAndTimestamp() throws Exception {
        File target = new File(app.getFilesDir(), "slow.mp3");
        String uri = base + "/slow/slow.mp3";
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TO_PATH", target.getAbsolutePath()).putExtra(X + "TIMESTAMP", 1000L));
        AndroidHost.deliver();
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));

        // A template for the cancels; each is copied through new Intent(cancel), so extras from
        // one cancel do not leak into the next.
        Intent cancel = new Intent("com.mivorio.dev453956.app918959.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class);
        // Neither of these two cancels stops the download: the first names another URL, and the
        // second's timestamp 999 is older than the running 1000.
        app.startService(new Intent(cancel).putExtra(X + "FROM_URI", base + "/slow/other.mp3"));
        app.startService(new Intent(cancel).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 999L));
        AndroidHost.deliver();
        assertFalse(events.contains("FileDownloader.CANCELLED"));

        // A timestamp equal to the running one, 1000, is enough to cancel.
        app.startService(new Intent(cancel).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 1000L));
        AndroidHost.deliver();
        assertTrue(events.contains("FileDownloader.CANCELLED"));
        slowRelease.countDown();
        waitFor(() -> !target.exists()); // the stopped downloader's worker ends its copy on its own
        // The worker runs to the end of the copy, yet no DOWNLOADED may follow a cancel.
        assertFalse(events.contains("FileDownloader.DOWNLOADED"));
    }

    /** A delete that ends after the service is destroyed still resets the entry and reports DELETED. */
    @Test
    public void deleteEndingAfterTheServiceIsDestroyed() throws Exception {
        AudioCacheService service = openService();
        String uri = base + "/ep/gone.mp3";
        service.download(uri, false);
        AndroidHost.run();
        // The map is taken before the service is destroyed, so the reset can still be checked on
        // the same object afterwards.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(service.deleteCache(uri));
        service.onDestroy(); // before the delete's result reaches the main thread
        waitFor(() -> events.contains("AudioCache.DELETED"));
        assertFalse(map.isDownloaded(uri));
    }

    /** An old per-screen cache file is folded into the open cache and deleted, once. */
    @Test
    public void mergeAndDelete() throws Exception {
        String uri = base + "/ep/old.mp3";
        // The first argument is the map's capacity (evictionDeletesFile shows a capacity of 2
        // evicting at the third entry); 8 is ample for one entry.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress(uri, 777);
        AudioCacheSaver.write(app, "Podcast35819_cache.dat", old);

        AudioCacheService service = openService();
        service.mergeAndDelete("Podcast35819_cache.dat");
        File oldFile = app.getFileStreamPath("Podcast35819_cache.dat");
        // The old file is removed off the main thread, so the test polls until it is gone.
        waitFor(() -> !oldFile.exists());

        assertTrue(service.isInCache(uri));
        assertEquals(777, service.getProgress(uri));
        assertNull(AudioCacheService.getCache("Podcast35819_cache.dat"));
        // A flag stored under "notfound_" plus the file name records that the old per-screen file
        // has been handled.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Podcast35819_cache.dat", false));
    }

    /** A download that finishes after its cache file was closed is recorded there by AudioCacheUpdater. */
    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        // The download is queued while a.dat is the open cache, and audio_cache.dat is opened
        // before anything runs, so the download finishes after its own cache file was closed.
        service.openCache("a.dat");
        String uri = base + "/ep/other.mp3";
        service.download(uri, false);
        service.openCache("audio_cache.dat");
        AndroidHost.run();

        // The entry must not appear in the cache now open, only in a.dat's saved file.
        assertFalse(service.isInCache(uri));
        assertTrue(events.contains("AudioCache.DOWNLOADED"));
        AudioCacheMap saved = AudioCacheLoader.read(app, "a.dat");
        assertTrue(saved.isDownloaded(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
    }

    /** A full map drops its oldest unpinned entry and deletes that entry's file. */
    @Test
    public void evictionDeletesFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? "" : "!")));
        // The cache directory may not exist yet in a fresh test, and createNewFile needs it.
        new File(map.getDirectory()).mkdirs();
        File first = new File(map.getFilePath("http://h/1.mp3"));
        assertTrue(first.createNewFile());
        // Three entries in a map of capacity 2: entry 1 is the oldest, entry 2 is pinned, so
        // adding entry 3 evicts entry 1.
        map.setStatus("http://h/1.mp3", CacheItem.Status.READY);
        map.setPinned("http://h/2.mp3", true);
        map.setStatus("http://h/3.mp3", CacheItem.Status.QUEUED);

        assertFalse(map.isInCache("http://h/1.mp3"));
        assertFalse(first.exists());
        assertEquals(1, deleted.size());
        assertEquals("http://h/1.mp3", deleted.get(0));
        assertTrue(map.isInCache("http://h/2.mp3"));
    }
}
