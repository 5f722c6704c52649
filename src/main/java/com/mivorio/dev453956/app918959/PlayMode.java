package com.mivorio.dev453956.app918959;

/**
 * How Play gets a remote episode: STREAM plays it from its URL, DOWNLOAD downloads it first and
 * plays the file once it is there.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
