/*
 * Follows the playlist's life across screen starts by recording the manager's local broadcasts in
 * order. A start with no usable file reports not loaded, expands and saves, and a later start
 * loads the saved file. A file older than a day, a damaged file or the refresh entry leads to a
 * new expand. After each, assertShownAndSaved checks that the list, the JSON file and the stored
 * status agree.
 */
package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The podcast screen's playlist is expanded, saved and loaded by Podcast35819_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every recorded action starts with this prefix, and only the rest is kept, e.g.
     * "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = "com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager.broadcast.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getFilesDir(), "Podcast35819_playlist.json");
    private final String[] titles = app.getResources().getStringArray(R.array.Podcast35819_track_titles);
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // ERROR is registered too, so a failure shows up in replies instead of going unnoticed.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        AndroidHost.deliver(); // the system of this test first, then the recorder on its broadcasts
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    private ActivityController<Podcast35819> start() {
        ActivityController<Podcast35819> controller = AndroidHost.start(Podcast35819.class);
        AndroidHost.run();
        return controller;
    }

    private void close(ActivityController<Podcast35819> controller) {
        // The screen goes through pause, stop and destroy, then AndroidHost.run. Clearing replies
        // afterwards means the next start is checked on its own.
        controller.pause().stop().destroy();
        AndroidHost.run();
        replies.clear();
    }

    /** The screen lists every episode and the file holds them all. */
    private void assertShownAndSaved(ActivityController<Podcast35819> controller) throws Exception {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Parsing the file back with Playlist.fromJson proves it holds complete JSON, not just
        // that it exists.
        Playlist saved = Playlist.fromJson(app, new JSONObject(json));
        assertEquals(titles.length, saved.size());
        assertEquals(titles[1], saved.getItem(1).title);
        // Besides the file, the status read back must be SAVED.
        assertEquals(PlaylistStatus.SAVED, Podcast35819_PlaylistManager.readStatus(app));
    }

    @Test
    public void freshStartExpandsAndSavesAndNextStartLoads() throws Exception {
        assertFalse(file.exists());
        ActivityController<Podcast35819> first = start();
        // With no file, the order is not loaded, then expand, then save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), replies);
        assertShownAndSaved(first);
        close(first);

        ActivityController<Podcast35819> second = start();
        // The second start loads first and never expands, so the saved file is reused.
        assertEquals("PLAYLIST_LOADED", replies.get(0));
        assertFalse(replies.contains("PLAYLIST_EXPANDED"));
        assertShownAndSaved(second);
    }

    @Test
    public void fileOlderThanMaxAgeExpandsAgain() throws Exception {
        close(start());
        long day = 24 * 60 * 60 * 1000L;
        // An age of one day and one minute is just past a one-day limit, so the next start treats
        // the file as too old.
        assertTrue(file.setLastModified(System.currentTimeMillis() - day - 60000));

        ActivityController<Podcast35819> next = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), replies);
        // The new save rewrote the file, so its age falls back below a day.
        assertTrue(System.currentTimeMillis() - file.lastModified() < day);
        assertShownAndSaved(next);
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        ActivityController<Podcast35819> controller = start();
        // The start's own replies are dropped, so only the refresh is compared; it goes straight
        // to expand and save with no load step.
        replies.clear();
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.refresh));
        AndroidHost.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), replies);
        assertShownAndSaved(controller);
    }

    @Test
    public void damagedFileLeadsToExpand() throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The JSON object is cut off after "uri":, so loading fails. It is reported as not
            // loaded, and the same expand and save as a fresh start follow.
            out.write("{\"items\": [{\"uri\": ".getBytes(StandardCharsets.UTF_8));
        }
        ActivityController<Podcast35819> controller = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), replies);
        assertShownAndSaved(controller);
    }
}
