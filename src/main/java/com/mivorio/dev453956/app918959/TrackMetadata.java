package com.mivorio.dev453956.app918959;

/**
 * What a metadata load found for one track: the stream status and listener figures of a SHOUTcast
 * server, the bitrate in kbit/s, and a description (the song title, or the file's tags).
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 when the stream is up (or the file could be read), else 0. */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String description = "";

    /** The one instance that stands for no metadata; callers compare it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getDescription() {
        return this.description;
    }
}
