/*
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, so the
 * three never run at once. Whichever step runs last leaves its playlist in the static shared slot.
 * EXPAND reads path, modes and item class from the playlist already in that slot, so one must be
 * there first. SAVE writes whatever the slot holds when it runs. Each step records a status in
 * preferences before and after its work, which the static is…/isLoading… helpers read from other
 * components.
 */
package com.mivorio.dev453956.app918959;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads, expands and saves the podcast playlist on its worker thread. The playlist travels
 * through the shared slot; each outcome is broadcast locally under getPrefix() + ".broadcast."
 * and recorded as a PlaylistStatus in preferences.
 */
public class Podcast35819_PlaylistManager extends IntentService {

    /**
     * PREFIX builds every action, broadcast name and the preferences file name, e.g. PREFIX +
     * ".action.LOAD".
     */
    private static final String PREFIX = "com.mivorio.dev453956.app918959.Podcast35819.PlaylistManager";
    /**
     * Every extra key is EXTRA plus a name, e.g. EXTRA + "FILENAME"; EXTRA is a different string
     * from PREFIX, so keys must be built from EXTRA.
     */
    private static final String EXTRA = "com.mivorio.dev453956.app918959.PlaylistManager.extra.";

    /**
     * Written on the worker thread and read from others; volatile makes each new reference visible
     * across threads.
     */
    private static volatile Playlist sharedPlaylist;

    public Podcast35819_PlaylistManager() {
        super("Podcast35819_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    public static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /** A LOAD of the saved file at any age (no MAX_AGE_MILLISECS extra). */
    public static Intent createLoadIntent(Context context, String filename) {
        // The action string must match the one onHandleIntent compares against; the explicit class
        // means only this service receives it.
        Intent intent = new Intent(PREFIX + ".action.LOAD", null, context, Podcast35819_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    public static PlaylistStatus readStatus(Context context) {
        // Same file and key that writeStatus uses; before any step has run there is no value and
        // the result is NONE.
        String name = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE).getString("status", null);
        return name == null ? PlaylistStatus.NONE : PlaylistStatus.valueOf(name);
    }

    public static boolean isLoadingOrExpanding(Context context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static boolean isSavingOrExpanding(Context context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can hand null to onHandleIntent; nothing is recorded or broadcast then.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String filename = intent.getStringExtra(EXTRA + "FILENAME");

        // An action matching none of the three is ignored, with no status written and no reply.
        if ((PREFIX + ".action.LOAD").equals(action)) {
            // A missing MAX_AGE_MILLISECS extra reads as 0, which load treats as no age limit.
            load(filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        }
        else if ((PREFIX + ".action.EXPAND").equals(action)) {
            expand(intent, filename);
        }
        else if ((PREFIX + ".action.SAVE").equals(action)) {
            // SAVING is written here because save() does not write it; expand writes it itself
            // before its own save.
            writeStatus(PlaylistStatus.SAVING);
            save(sharedPlaylist, filename);
        }
    }

    // A missing, too old or unreadable file all reply PLAYLIST_NOT_LOADED, which makes the screen expand.
    private void load(String filename, long maxAgeMs) {
        // Written before the file is touched, so isLoadingOrExpanding is true for the whole read.
        writeStatus(PlaylistStatus.LOADING);

        File file = new File(getFilesDir(), filename);
        // With maxAgeMs 3600000 and a file changed 600000 ms ago, age 600000 passes; 0 accepts any
        // age. A missing file fails isFile before age matters.
        long age = System.currentTimeMillis() - file.lastModified();
        if (file.isFile() && (maxAgeMs == 0 || age <= maxAgeMs)) {
            try {
                FileInputStream in = new FileInputStream(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The whole file is gathered in memory first, because JSONObject parses only
                    // complete text.
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                // Decoded as UTF-8, the encoding save writes; fromJson also restores the saved
                // index.
                Playlist playlist = Playlist.fromJson(this, new JSONObject(bytes.toString("UTF-8")));
                // The slot is filled before the reply, so a PLAYLIST_LOADED receiver already finds
                // the playlist there.
                sharedPlaylist = playlist;
                writeStatus(PlaylistStatus.LOADED);
                reply("PLAYLIST_LOADED", null);
                return;
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                // Any read or parse failure falls through to NOT_LOADED below.
                e.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.NOT_LOADED);
        reply("PLAYLIST_NOT_LOADED", null);
    }

    // Builds the items from the four arrays as Podcast35819.onCreate does; the rest of the playlist
    // comes from the empty template the screen put in the shared slot.
    private void expand(Intent intent, String filename) {
        writeStatus(PlaylistStatus.EXPANDING);

        Playlist playlist;
        try {
            Resources resources = getResources();
            // A missing id extra reads as 0; getStringArray(0) throws Resources.NotFoundException,
            // which the catch turns into ERROR_EXPANDING.
            String[] files = resources.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
            String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
            String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
            String[] typeNames = resources.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));

            // Only path, source, modes and item class are taken from the template; the index
            // starts again at -1.
            Playlist template = sharedPlaylist;
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = template.path;
            builder.source = template.source;
            builder.shuffleMode = template.shuffleMode;
            builder.repeatMode = template.repeatMode;
            builder.itemClassName = template.itemClassName;
            // Replaced by DONE before build(), so the built playlist always carries DONE.
            builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;

            // If the four arrays differ in length no items are built; items stays null and size()
            // reads 0.
            if (files.length == titles.length && files.length == descriptions.length && files.length == typeNames.length) {
                builder.items = new ArrayList<AudioItem>(files.length);
                for (int index = 0; index < files.length; ++index) {
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    // An unknown type name makes valueOf throw IllegalArgumentException, caught
                    // below.
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(typeNames[index]);
                    builder.items.add(itemBuilder.build());
                }
            }
            builder.createdAt = System.currentTimeMillis();
            builder.buildState = Playlist.PlaylistBuilder.BuildState.DONE;
            playlist = builder.build();
        }
        catch (Resources.NotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            reply("ERROR", PlaylistStatus.ERROR_EXPANDING);
            return;
        }

        // Published before the reply, as in load.
        sharedPlaylist = playlist;
        boolean saveAfter = intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
        // Going straight to SAVING keeps isSavingOrExpanding true until the file is written.
        writeStatus(saveAfter ? PlaylistStatus.SAVING : PlaylistStatus.EXPANDED);
        // PLAYLIST_EXPANDED goes out before the save starts; with SAVE_AFTER_EXPANDING a
        // PLAYLIST_SAVED or ERROR follows later.
        reply("PLAYLIST_EXPANDED", null);

        if (saveAfter) {
            // Saves the playlist just built, not whatever the slot holds by then.
            save(playlist, filename);
        }
    }

    private void save(Playlist playlist, String filename) {
        try {
            // A null playlist takes the same ERROR_SAVING path as a write failure.
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            // Serialized before the file is opened, so a JSONException leaves the old file intact.
            byte[] data = playlist.toJson().toString().getBytes("UTF-8");
            // Opening truncates the file, so the new data replaces the previous contents.
            FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
            try {
                out.write(data);
            }
            finally {
                out.close();
            }
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            reply("ERROR", PlaylistStatus.ERROR_SAVING);
            return;
        }
        writeStatus(PlaylistStatus.SAVED);
        reply("PLAYLIST_SAVED", null);
    }

    private void writeStatus(PlaylistStatus status) {
        // commit() stores the value before returning, so the status is written before the reply
        // that follows it.
        getSharedPreferences(PREFIX, Context.MODE_PRIVATE).edit().putString("status", status.name()).commit();
    }

    private void reply(String name, PlaylistStatus status) {
        // For example reply("ERROR", ERROR_SAVING) sends PREFIX + ".broadcast.ERROR" with EXTRA +
        // "STATUS" set to "ERROR_SAVING".
        Intent intent = new Intent(PREFIX + ".broadcast." + name);
        if (status != null) {
            intent.putExtra(EXTRA + "STATUS", status.name());
        }
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
