package com.mivorio.dev453956.app918959;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: what is known about one audio URI.
 */
public class CacheItem {

    public enum Status {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int labelRes;

        Status(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    public Status status = Status.NONE;
    /** Saved playback position in milliseconds. */
    public int progress;
    /** A pinned entry is never evicted. */
    public boolean pinned;
    /** The file named fileName in the cache directory holds the whole download. */
    public boolean downloaded;
    public String fileName = "";
    public String tempPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
