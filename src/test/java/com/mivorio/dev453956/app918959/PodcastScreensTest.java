/*
 * Exercises the podcast list and the episode screen over the shared playlist from
 * Podcast35819_PlaylistManager. Rows show cache status and open the episode screen at their index.
 * The episode screen formats date, duration and position, and the goto current track entry follows
 * what is playing. The play mode preference decides between streaming and downloading. Tests edit
 * items through replaceItem before starting an episode screen, which then shows the edited values.
 */
package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Episode list, go to current track, preferences, row click, episode screen, detaching list. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * The episode screen's class name as intents carry it, compared as a string.
     */
    private static final String EPISODE = "com.mivorio.dev453956.app918959.Podcast35819_Episode";

    private final String[] titles = RuntimeEnvironment.getApplication().getResources()
            .getStringArray(R.array.Podcast35819_track_titles);

    private Podcast35819 screen;

    @Before
    public void noCacheYet() {
        // The cache maps are static (one process on a device); each test starts with none.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void startList() {
        screen = AndroidHost.start(Podcast35819.class).get();
        AndroidHost.run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        // The list binds rows only once it is measured and laid out at 480 by 2000. A position
        // with no bound holder makes findViewHolderForAdapterPosition return null, and the call
        // fails with a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Chooses a row's context menu entry as a long press would: menu from the row, choice to the screen. */
    private void chooseRowMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own createContextMenu fills the menu with the entries its long press offers.
        // Titles are matched with contentEquals because getTitle returns a CharSequence.
        row(position).createContextMenu(menu);
        String wanted = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (wanted.contentEquals(item.getTitle())) {
                assertTrue(screen.onContextItemSelected(item));
                // AndroidHost.run lets the work started by the choice finish before the caller
                // checks.
                AndroidHost.run();
                return;
            }
        }
        throw new AssertionError("no menu entry " + wanted);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aRowShowsItsEpisodesCacheStatus() {
        startList();

        // A row's label follows the cache status of its episode; a status change is redrawn.
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        String uri = Podcast35819_PlaylistManager.getSharedPlaylist().getItem(1).uri;
        // A row whose episode has no cache status shows an empty label.
        assertEquals("", ((TextView) row(1).findViewById(R.id.status_text)).getText().toString());
        // The cache service keys status by URI; after AndroidHost.run, row 1 shows DOWNLOADED's
        // label.
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        AndroidHost.run();
        assertEquals(CacheItem.Status.DOWNLOADED.getLabel(screen),
                ((TextView) row(1).findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void rowClickOpensTheEpisodeScreenAtThatRow() {
        startList();

        row(1).performClick();

        Intent intent = nextStarted(screen);
        assertEquals(EPISODE, intent.getComponent().getClassName());
        // The row's position travels as TRACK_INDEX; the default of -1 would show that it is
        // missing.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Activity episode = AndroidHost.start(intent).get();
        assertEquals(titles[1], text(episode, R.id.title_text));
    }

    @Test
    public void episodeScreenShowsTitlePositionDateDescriptionAndDuration() throws Exception {
        startList();
        String date = "Tue, 2 Jan 2018 10:00:00 +0000";
        String description = screen_playlist().getItem(2).description;
        // A duration of 3725 seconds is one hour (3600) plus 125 seconds, or 2 minutes 5 seconds,
        // so it shows as "1:02:05".
        replaceItem(2, screen_playlist().getItem(2).uri, description, date, 3725);

        Activity episode = AndroidHost.start(new Intent(screen, Podcast35819_Episode.class)
                .putExtra("TRACK_INDEX", 2)).get();

        assertEquals(titles[2], text(episode, R.id.title_text));
        // TRACK_INDEX counts from zero and the position text from one, so index 2 shows as "3 of"
        // the title count.
        assertEquals("3 of " + titles.length, text(episode, R.id.track_text));
        // The feed date is parsed with an RFC 822 style pattern in Locale.US. It is expected as a
        // relative time span at minute resolution.
        long time = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(date).getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 60000L, 327680).toString(),
                text(episode, R.id.date_text));
        assertEquals(description, text(episode, R.id.description_text));
        assertEquals("1:02:05", text(episode, R.id.time_total));
        // The item has no artist, so the artist line is hidden.
        assertEquals(View.GONE, episode.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void episodeScreenShowsAnUnreadableDateAsItIsAndAMissingDescriptionAsNone() {
        startList();
        replaceItem(1, screen_playlist().getItem(1).uri, null, "sometime in spring", 0);

        Activity episode = AndroidHost.start(new Intent(screen, Podcast35819_Episode.class)
                .putExtra("TRACK_INDEX", 1)).get();

        // A date that does not parse is shown unchanged, and a null description becomes the
        // no_description string.
        assertEquals("sometime in spring", text(episode, R.id.date_text));
        assertEquals(episode.getString(R.string.no_description), text(episode, R.id.description_text));
        assertEquals("2 of " + titles.length, text(episode, R.id.track_text));
    }

    /** The list's options menu as a user sees it: created, then prepared. */
    private boolean gotoCurrentShown() {
        // Visibility is read after both calls, as a menu the user sees has been created and
        // prepared.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.goto_current_track).isVisible();
    }

    @Test
    public void gotoCurrentTrackOpensTheEpisodePlayedFromTheEpisodeScreenAfterComingBackToTheList() {
        ActivityController<Podcast35819> list = AndroidHost.start(Podcast35819.class);
        screen = list.get();
        AndroidHost.run();
        // Robolectric's media player gets 5000 ms of media for episode 1 with no preparation
        // delay, so play can start on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen_playlist().getItem(1).uri),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Nothing has played yet, so the entry is hidden.
        assertFalse(gotoCurrentShown());

        row(1).performClick();
        // The list is paused and stopped, as when the episode screen covers it.
        list.pause().stop();
        ActivityController<? extends Activity> second = AndroidHost.start(nextStarted(screen));
        assertTrue(shadowOf(second.get()).clickMenuItem(R.id.goto_current_track));
        // Before anything plays, the entry on the episode screen only shows the no_current_track
        // toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        second.get().findViewById(R.id.play).performClick();
        AndroidHost.run();

        // Back: the episode screen goes, the list restarts and reloads its saved playlist.
        second.pause();
        // This is the order of a back press: the episode screen pauses, the list restarts and
        // resumes, then the episode screen stops and is destroyed.
        list.restart().resume();
        second.stop().destroy();
        AndroidHost.run();
        // Episode 1 now plays, so the list shows the entry.
        assertTrue(gotoCurrentShown());

        row(2).performClick();
        list.pause().stop();
        Activity third = AndroidHost.start(nextStarted(screen)).get();
        // From episode 2's screen, the entry switches the screen to the playing episode 1, with
        // its title and "2 of" the count.
        assertTrue(shadowOf(third).clickMenuItem(R.id.goto_current_track));
        assertEquals(titles[1], text(third, R.id.title_text));
        assertEquals("2 of " + titles.length, text(third, R.id.track_text));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // On the list, the entry starts the episode screen at TRACK_INDEX 1.
        assertEquals(1, nextStarted(screen).getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void preferencesChangeThePlayModeThatPlayUses() throws Exception {
        // External storage is mounted so the download mode can write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startList();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.preferences));
        Intent intent = nextStarted(screen);
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("deprecation")
        ListPreference mode = (ListPreference) ((PodcastPreferences) AndroidHost.start(intent).get())
                .findPreference("default_play_mode");
        assertEquals("STREAM", mode.getValue());
        // Setting the value here is what getDefaultPlayMode then reads back as DOWNLOAD.
        mode.setValue("DOWNLOAD");
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // Play on a remote episode now downloads it instead of streaming it.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler serves any path with 4096 bytes of audio/mpeg and counts each request.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode2.mp3";
            replaceItem(1, uri, null, null, 0);
            Activity episode = AndroidHost.start(new Intent(screen, Podcast35819_Episode.class)
                    .putExtra("TRACK_INDEX", 1)).get();
            // Services started so far are cleared, so the check below sees only those that play
            // starts.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

            episode.findViewById(R.id.play).performClick();
            AndroidHost.run();

            // One request and a DOWNLOADED status show that play fetched the file. No started
            // service carries the PLAY action, so nothing was streamed.
            assertEquals(1, requests.get());
            assertEquals(CacheItem.Status.DOWNLOADED, AndroidHost.service(AudioCacheService.class).getStatus(uri));
            for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
                assertNotEquals("com.mivorio.dev453956.app918959.audio.action.PLAY", started.getAction());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theListDropsItsAdapterWhenItLeavesTheWindow() {
        startList();
        RecyclerView list = list();
        // Removing the list from its parent takes it out of the window, after which its adapter is
        // null.
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        assertNull(list.getAdapter());
    }

    /** Gives the shared playlist's item at position these fields, as a feed would; title and type stay. */
    private void replaceItem(int position, String uri, String description, String date, int duration) {
        Playlist playlist = screen_playlist();
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        builder.title = playlist.getItem(position).title;
        builder.type = playlist.getItem(position).type;
        builder.description = description;
        builder.date = date;
        builder.duration = duration;
        // The new item takes the old one's slot, so every row keeps its position.
        playlist.items.set(position, builder.build());
    }

    private Playlist screen_playlist() {
        Playlist playlist = Podcast35819_PlaylistManager.getSharedPlaylist();
        // The shared playlist exists only once a screen has set it up, so every caller starts the
        // list first.
        assertNotNull(playlist);
        return playlist;
    }
}
