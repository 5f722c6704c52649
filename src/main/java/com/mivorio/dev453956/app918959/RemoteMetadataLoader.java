/*
 * Gives the metadata task a remote source: the URL is the only parameter, and the tags read
 * through MediaMetadataRetriever become a TrackMetadata. Any failure to open or read the URL
 * yields the shared empty instance.
 */
package com.mivorio.dev453956.app918959;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file through MediaMetadataRetriever on its URL.
 */
public class RemoteMetadataLoader extends MetadataTask<String> {

    private static final int[] DESCRIPTION_KEYS = {
        MediaMetadataRetriever.METADATA_KEY_TITLE,
        MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM,
        MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    public RemoteMetadataLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] is the URL; the overload with a header map is the one that opens remote
            // URLs, here with no headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return read(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            // Callers compare this result by identity to detect no metadata.
            return TrackMetadata.empty();
        }
        finally {
            try {
                // release() is declared to throw IOException in newer APIs, hence the inner catch.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The description is the title, artist, album and year that are present, one per line; the
     * bitrate is given in kbit/s. A readable file counts as online.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        // Set before any tag is read, so a readable file with no tags still counts as online.
        metadata.online = 1;

        StringBuilder description = new StringBuilder();
        for (int key : DESCRIPTION_KEYS) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                if (description.length() > 0) {
                    // Title "Ep 1" and album "Show" with no artist or year give "Ep 1", a line
                    // break, then "Show".
                    description.append(System.getProperty("line.separator"));
                }
                description.append(value);
            }
        }
        metadata.description = description.toString();

        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                // "128000" becomes 128; a value that does not parse leaves bitrate at 0.
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return metadata;
    }
}
