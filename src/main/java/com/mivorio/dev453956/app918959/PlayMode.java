package com.mivorio.dev453956.app918959;

/**
 * How Play gets a remote episode: STREAM plays it from its URL, DOWNLOAD downloads it, and a later
 * Play plays the downloaded file.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
