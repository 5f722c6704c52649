package com.mivorio.dev453956.app918959;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad library: ads are not rebuilt. No ad is ever shown; an interstitial step
 * runs its launcher at once.
 */
public class AdLoader {

    /** Would load an ad into layout; shows none. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPosition position) {
    }

    /** Would show an interstitial before launcher runs; runs it at once. */
    public static void showInterstitial(Activity activity, Runnable launcher) {
        launcher.run();
    }

    /** Would refresh the loaded ads; there are none. */
    public static void refresh() {
    }
}
