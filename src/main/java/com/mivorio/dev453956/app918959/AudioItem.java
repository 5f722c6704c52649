/*
 * An immutable value for one playlist episode, with three ways in and out. A builder serves code
 * that fills fields one by one, package-private JSON methods serve saving, and Parcelable serves
 * passing through intents such as AudioService's CURRENT_ITEM extra. isSameItem, areSame and
 * hashCode look only at uri, while equals compares every field.
 */
package com.mivorio.dev453956.app918959;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One episode of a playlist. An ASSET uri is relative to the playlist's audioFolder, a LOCAL uri
 * is a file path on the device, and REMOTE and LIVE uris are URLs (LIVE is a live stream, which
 * is never downloaded). The duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    public enum AudioItemType {
        ASSET,
        LOCAL,
        REMOTE,
        LIVE
    }

    /**
     * Says whether the item is a live stream. It is derived from the type in the constructor and
     * never set on its own.
     */
    public static class StreamInfo {

        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return this.live;
        }
    }

    public static class AudioItemBuilder {

        public String uri;
        public String title;
        public String description;
        public String date;
        public String artist;
        public String album;
        public int duration;
        /**
         * A builder left untouched makes a REMOTE item with null strings and a duration of 0.
         */
        public AudioItemType type = AudioItemType.REMOTE;

        public AudioItem build() {
            return new AudioItem(this.uri, this.title, this.description, this.date, this.artist, this.album, this.duration, this.type);
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String date;
    public final String artist;
    public final String album;
    public final int duration;
    public final AudioItemType type;
    public final StreamInfo streamInfo;

    /**
     * A shared sentinel whose uri, title and description are empty strings, so callers such as
     * AudioService.markCache can call uri.length() on it without a null check.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, 0, AudioItemType.REMOTE);

    AudioItem(String uri, String title, String description, String date, String artist, String album, int duration, AudioItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.date = date;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.type = type;
        // LIVE is the only type that yields a live StreamInfo.
        this.streamInfo = new StreamInfo(type == AudioItemType.LIVE);
    }

    /**
     * The item that stands for "nothing": an empty uri, matching no playlist item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.type == AudioItemType.ASSET;
    }

    public boolean isLocal() {
        return this.type == AudioItemType.LOCAL;
    }

    public boolean isRemote() {
        // LIVE counts as remote too, since both play from a URL.
        return this.type == AudioItemType.REMOTE || this.type == AudioItemType.LIVE;
    }

    /**
     * Same episode: the same uri (the other fields may differ between two copies).
     */
    public boolean isSameItem(AudioItem other) {
        // A null other is never the same item.
        return other != null && ObjectUtils.equal(this.uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null on either side gives false, including when both are null.
        return a != null && a.isSameItem(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(this.uri, other.uri) && ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.description, other.description) && ObjectUtils.equal(this.date, other.date)
                && ObjectUtils.equal(this.artist, other.artist) && ObjectUtils.equal(this.album, other.album)
                && this.duration == other.duration && this.type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing uri alone stays consistent with equals, since equal items always share a uri.
        // Items that differ only in other fields simply share a hash.
        return this.uri == null ? 0 : this.uri.hashCode();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", this.uri);
        json.put("title", this.title);
        json.put("description", this.description);
        // The optional fields go in with putOpt, and fromJson reads them back with optString(...,
        // null).
        json.putOpt("date", this.date);
        json.putOpt("artist", this.artist);
        json.putOpt("album", this.album);
        json.put("duration", this.duration);
        // The type is stored by enum name, so a saved name that no longer matches a constant makes
        // fromJson's valueOf throw IllegalArgumentException.
        json.put("type", this.type.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // uri and type are required, and getString throws JSONException when either is absent. A
        // missing duration reads as 0 through optInt.
        return new AudioItem(json.getString("uri"), json.optString("title", null), json.optString("description", null),
                json.optString("date", null), json.optString("artist", null), json.optString("album", null),
                json.optInt("duration"), AudioItemType.valueOf(json.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel, field by field.
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.date);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeInt(this.duration);
        // The type travels as its name and is rebuilt with valueOf.
        out.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), AudioItemType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
