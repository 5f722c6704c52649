package com.mivorio.dev453956.app918959;

import android.os.Environment;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /** External storage is mounted read-write. */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** External storage can at least be read. */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Where downloaded episodes are kept. */
    public static File getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
    }
}
