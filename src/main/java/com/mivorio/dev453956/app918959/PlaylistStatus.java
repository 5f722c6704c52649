package com.mivorio.dev453956.app918959;

/**
 * What Podcast35819_PlaylistManager last did with the playlist. It is kept in preferences, so it
 * outlives the process; its name is the STATUS extra of an ERROR broadcast.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_EXPANDING,
    ERROR_SAVING
}
