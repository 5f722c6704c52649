package com.mivorio.dev453956.app918959;

/**
 * What the episode list reads from the cache: status and saved progress per URI.
 */
public interface AudioCacheControl {

    CacheItem.Status getStatus(String uri);

    int getProgress(String uri);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
