package com.mivorio.dev453956.app918959;

/**
 * STAND-IN: ads are not rebuilt. This holds only the ad positions the screens name.
 */
public class AdConfig {

    public enum AdPosition {
        CONTENT,
        BANNER
    }
}
