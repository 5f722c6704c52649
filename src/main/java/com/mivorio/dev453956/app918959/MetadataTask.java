package com.mivorio.dev453956.app918959;

import android.os.AsyncTask;

/**
 * Loads a track's metadata in the background and hands the result, or TrackMetadata.empty() when
 * nothing could be read, to the callback on the main thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Callback {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (this.callback != null) {
            this.callback.onMetadataLoaded(metadata);
        }
    }
}
