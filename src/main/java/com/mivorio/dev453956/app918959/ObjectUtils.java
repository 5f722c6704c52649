package com.mivorio.dev453956.app918959;

/**
 * Null-safe comparison used when two playlists are compared field by field.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
