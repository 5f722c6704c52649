package com.mivorio.dev453956.app918959;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * An ordered list of AudioItems with a current index, the repeat and shuffle modes, and the
 * player state the rows show. Its path ("Podcast35819/podcast_playlist_5") is its id; the folder
 * part of the path is the audioFolder its ASSET items live in. Saved as JSON by the playlist
 * manager (toJson, fromJson).
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Who moves to the next track: the user (MANUAL) or the end of a track (AUTOMATIC). */
    public enum PlaylistType {
        MANUAL,
        AUTOMATIC
    }

    public enum PlaylistSource {
        MANUAL
    }

    public static class PlaylistBuilder {

        public enum BuildState {
            NONE,
            BUILDING,
            CANCELLED,
            DONE
        }

        private final String sourceTag;
        public String path;
        public BuildState buildState = BuildState.NONE;
        public List<AudioItem> items;
        public long createdAt;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName;

        public PlaylistBuilder(Context context) {
            this.sourceTag = context.getPackageName();
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /** Tracks already played in this round of shuffle, shared by all playlists. */
    private static final Set<Integer> shuffled = new HashSet<Integer>();
    private static final Random random = new Random();

    public final String sourceTag;
    public final String playlistId;
    public final PlaylistSource source;
    public final String audioFolder;
    public final String label;
    public final String path;
    public final PlaylistBuilder.BuildState state;
    public final List<AudioItem> items;
    public final long createdAt;
    public final String itemClassName;
    public final String classNameFragment;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int index = -1;

    private Playlist(PlaylistBuilder builder) {
        this.sourceTag = builder.sourceTag;
        this.path = builder.path;
        this.playlistId = builder.path;
        int slash = builder.path == null ? -1 : builder.path.lastIndexOf('/');
        this.audioFolder = slash == -1 ? "" : builder.path.substring(0, slash);
        this.label = builder.path == null ? null : builder.path.substring(slash + 1);
        this.source = builder.source;
        this.state = builder.buildState;
        this.items = builder.items;
        this.createdAt = builder.createdAt;
        this.itemClassName = builder.itemClassName;
        this.classNameFragment = builder.itemClassName == null ? null
                : builder.itemClassName.substring(builder.itemClassName.lastIndexOf('.') + 1);
        this.shuffleMode = builder.shuffleMode;
        this.repeatMode = builder.repeatMode;
    }

    /**
     * True when the files directory, where the playlist manager keeps the saved playlist, can be
     * written: the playlist is then loaded from (or expanded into) that file, even before the
     * first save.
     */
    public static boolean hasSavedPlaylist(Context context) {
        return context.getFilesDir().canWrite();
    }

    /** Starts a new round of shuffle. */
    public static void reset() {
        shuffled.clear();
    }

    public int size() {
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(this.playlistId, other.playlistId);
    }

    public boolean isValidIndex(int position) {
        return position >= 0 && position < size();
    }

    public AudioItem getItem(int position) {
        return isValidIndex(position) ? this.items.get(position) : null;
    }

    /** The cache key of an item: its uri. */
    public String getItemPath(int position) {
        AudioItem item = getItem(position);
        return item == null ? null : item.uri;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            if (this.items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int position) {
        this.index = position;
    }

    public boolean isCurrent(int position) {
        return position != -1 && position == this.index;
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(this.index);
    }

    /**
     * Moves to the next track. A MANUAL move ignores ONE_TRACK; an AUTOMATIC one (a track ended)
     * stays on the track for ONE_TRACK. Past the end it wraps only for ALL_TRACKS. With SHUFFLE the
     * next track is one not yet played in this round. Returns false, leaving the index, when there
     * is no next track.
     */
    public boolean advance(PlaylistType type) {
        int size = size();
        if (size == 0) {
            return false;
        }
        if (type == PlaylistType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.index)) {
            return true;
        }
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            shuffled.add(this.index);
            List<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (!shuffled.contains(i)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                reset();
                for (int i = 0; i < size; i++) {
                    if (i != this.index || size == 1) {
                        left.add(i);
                    }
                }
            }
            this.index = left.get(random.nextInt(left.size()));
            return true;
        }
        if (this.index + 1 < size) {
            this.index++;
            return true;
        }
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.index = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; before the first it wraps to the last only for ALL_TRACKS.
     * Returns false, leaving the index, when there is none.
     */
    public boolean previous() {
        if (this.index > 0) {
            this.index--;
            return true;
        }
        if (this.repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            this.index = size() - 1;
            return true;
        }
        return false;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", this.path);
        json.put("source", this.source.name());
        json.put("state", this.state.name());
        json.put("shuffleMode", this.shuffleMode.name());
        json.put("repeatMode", this.repeatMode.name());
        json.putOpt("itemClassName", this.itemClassName);
        json.put("createdAt", this.createdAt);
        json.put("index", this.index);
        JSONArray array = new JSONArray();
        for (int i = 0; i < size(); i++) {
            array.put(this.items.get(i).toJson());
        }
        json.put("items", array);
        return json;
    }

    /** Throws JSONException (or IllegalArgumentException for an unknown constant) on a damaged file. */
    public static Playlist fromJson(Context context, JSONObject json) throws JSONException {
        PlaylistBuilder builder = new PlaylistBuilder(context);
        builder.path = json.getString("path");
        builder.source = PlaylistSource.valueOf(json.getString("source"));
        builder.buildState = PlaylistBuilder.BuildState.valueOf(json.getString("state"));
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        builder.itemClassName = json.optString("itemClassName", null);
        builder.createdAt = json.getLong("createdAt");
        JSONArray array = json.getJSONArray("items");
        builder.items = new ArrayList<AudioItem>(array.length());
        for (int i = 0; i < array.length(); i++) {
            builder.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        Playlist playlist = builder.build();
        playlist.index = json.getInt("index");
        return playlist;
    }
}
