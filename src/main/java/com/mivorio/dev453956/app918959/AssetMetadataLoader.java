/*
 * Extracts track metadata from a bundled asset. The descriptor's byte range goes to a
 * MediaMetadataRetriever, and RemoteMetadataLoader.read turns the retriever into a TrackMetadata.
 */
package com.mivorio.dev453956.app918959;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset through MediaMetadataRetriever on its file descriptor.
 */
public class AssetMetadataLoader extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can cover only a section of
            // a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return RemoteMetadataLoader.read(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read yields empty metadata instead of an exception.
            return TrackMetadata.empty();
        }
        finally {
            // The retriever is released and the descriptor closed after success and after failure
            // alike.
            try {
                retriever.release();
                afd.close();
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }
}
