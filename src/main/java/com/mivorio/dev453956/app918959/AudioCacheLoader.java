/*
 * Loads a saved audio cache file on IntentService's worker thread and reports the outcome by local
 * broadcast. read decodes the file with AudioCacheMap.readFrom at the default cache size. The map
 * is registered with AudioCacheService only if the service was not destroyed meanwhile. Other code
 * then reaches that map through getCache under the same file name.
 */
package com.mivorio.dev453956.app918959;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map, registers it with AudioCacheService and replies
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * onDestroy writes this on the main thread and the worker thread reads it, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = read(this, filename);
            // A read that finishes after onDestroy is dropped instead of registered.
            if (cancelled) {
                action = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                action = "LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev453956.app918959.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back unread, defaulting to false, so the receiver of the
        // reply can act on it.
        reply.putExtra("com.mivorio.dev453956.app918959.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // try-with-resources closes the stream even when decoding fails partway. openFileInput
        // throws FileNotFoundException for a missing file, which the caller reports as
        // FILE_NOT_FOUND.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        }
    }
}
