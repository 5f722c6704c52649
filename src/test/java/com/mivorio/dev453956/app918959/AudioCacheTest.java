package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService with FileDownloader, AudioCacheSaver/Loader/Updater, as AndroidHost runs them (S1, S2). */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    static final byte[] AUDIO = "ID3-fake-audio-bytes".getBytes();
    static final String X = "com.mivorio.dev453956.app918959.extra.";

    HttpServer server;
    String base;
    final AtomicInteger hits = new AtomicInteger();
    final CountDownLatch slowRequested = new CountDownLatch(1);
    final CountDownLatch slowRelease = new CountDownLatch(1);
    final List<String> events = new ArrayList<>();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"audio_cache.dat", "Podcast35819_cache.dat", "a.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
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
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO);
            body.flush();
            slowRequested.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(AUDIO);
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
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction("com.mivorio.dev453956.app918959." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AndroidHost.deliver(); // the system of this test first, then the recorder on its broadcasts
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    AudioCacheService openService() {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        service.openCache("audio_cache.dat");
        AndroidHost.run();
        return service;
    }

    /** Runs the system until the condition holds (a FileDeleteTask ends on its own thread). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AndroidHost.run();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** S2 + S1: a download lands on disk, is broadcast, and the cache survives a save and a load. */
    @Test
    public void downloadIsSavedAndLoadedBack() throws Exception {
        AudioCacheService service = openService();
        String uri = base + "/ep/one.mp3";
        assertTrue(service.download(uri, false));
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(uri));
        AndroidHost.run();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(events.contains("AudioCache.DOWNLOADED"));
        assertTrue(events.contains("AudioCache.SAVED"));

        // Asked again without overwrite: already in cache, nothing fetched.
        service.download(uri, false);
        AndroidHost.run();
        assertEquals(1, hits.get());
        assertTrue(events.contains("AudioCache.ALREADY_IN_CACHE"));

        // Save/load round trip: a fresh registry loads audio_cache.dat from the private file.
        service.setProgress(uri, 4200);
        app.startService(new Intent("com.mivorio.dev453956.app918959.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class));
        AndroidHost.run();
        AudioCacheMap loaded = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(4200, loaded.getProgress(uri));
        assertEquals(service.getFilePath(uri), loaded.getFilePath(uri));
    }

    @Test
    public void unacceptableMimeTypeIsAnError() {
        AudioCacheService service = openService();
        String uri = base + "/page/index.mp3";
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
        assertEquals(0, hits.get());
        assertEquals("old", new String(java.nio.file.Files.readAllBytes(target.toPath())));
        assertTrue(events.contains("FileDownloader.DOWNLOADED"));

        intent.removeExtra(X + "OVERWRITE");
        app.startService(intent);
        AndroidHost.run();
        assertEquals(1, hits.get());
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(target.toPath()));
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

        Intent cancel = new Intent("com.mivorio.dev453956.app918959.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class);
        app.startService(new Intent(cancel).putExtra(X + "FROM_URI", base + "/slow/other.mp3"));
        app.startService(new Intent(cancel).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 999L));
        AndroidHost.deliver();
        assertFalse(events.contains("FileDownloader.CANCELLED"));

        app.startService(new Intent(cancel).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 1000L));
        AndroidHost.deliver();
        assertTrue(events.contains("FileDownloader.CANCELLED"));
        slowRelease.countDown();
        AndroidHost.run();
        assertFalse(events.contains("FileDownloader.DOWNLOADED"));
        assertFalse(target.exists());
    }

    /** S1: an old per-screen cache file is folded into the open cache and deleted, once. */
    @Test
    public void mergeAndDelete() throws Exception {
        String uri = base + "/ep/old.mp3";
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress(uri, 777);
        AudioCacheSaver.write(app, "Podcast35819_cache.dat", old);

        AudioCacheService service = openService();
        service.mergeAndDelete("Podcast35819_cache.dat");
        File oldFile = app.getFileStreamPath("Podcast35819_cache.dat");
        waitFor(() -> !oldFile.exists());

        assertTrue(service.isInCache(uri));
        assertEquals(777, service.getProgress(uri));
        assertNull(AudioCacheService.getCache("Podcast35819_cache.dat"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Podcast35819_cache.dat", false));
    }

    /** S1: a download that finishes after its cache file was closed is recorded there by AudioCacheUpdater. */
    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        service.openCache("a.dat");
        String uri = base + "/ep/other.mp3";
        service.download(uri, false);
        service.openCache("audio_cache.dat");
        AndroidHost.run();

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
        new File(map.getDirectory()).mkdirs();
        File first = new File(map.getFilePath("http://h/1.mp3"));
        assertTrue(first.createNewFile());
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
