/*
 * Records one finished download in a cache file that may not be loaded. The map comes from
 * AudioCacheService if registered, else from disk via AudioCacheLoader.read, else starts empty
 * when no file exists yet. The entry gets the downloaded file's name, is pinned and marked
 * DOWNLOADED, and the whole map is written back with AudioCacheSaver.write. The service runs in
 * the foreground under the saver's notification id and notification while it works.
 */
package com.mivorio.dev453956.app918959;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download finished for a cache file that is not the open one. KEY is
 * marked downloaded at PATH in AUDIO_CACHE_FILENAME (its registered map, else its file) and the
 * file saved. Replies SAVED, CANCELLED or ERROR with the request's extras, KEY and PATH.
 * Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate because a service started with startForegroundService must enter the
        // foreground promptly.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no reply at all.
        if (!"com.mivorio.dev453956.app918959.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.PATH");
        String action = "ERROR";
        // An empty or missing file name, or a missing key or path, skips the work and the reply
        // says ERROR.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the entry goes into a new map of the
                        // default size.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the last path segment is kept, because the map resolves file names against
                // its own cache directory. For example, a PATH ending in /abc_ep1.mp3 stores
                // abc_ep1.mp3.
                map.setFileName(key, new File(path).getName());
                // setDownloaded also pins the entry so eviction keeps it. setStatus then keeps
                // downloaded true and tells any status listener if the status changed.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // When cancelled, the changes are made to the map but the file is not written.
                if (cancelled) {
                    action = "CANCELLED";
                } else {
                    AudioCacheSaver.write(this, filename, map);
                    action = "SAVED";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev453956.app918959.AudioCacheUpdater.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, then KEY and PATH are put again, so the reply
        // carries both keys even when their values are null.
        reply.putExtras(intent);
        reply.putExtra("com.mivorio.dev453956.app918959.extra.KEY", key);
        reply.putExtra("com.mivorio.dev453956.app918959.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
