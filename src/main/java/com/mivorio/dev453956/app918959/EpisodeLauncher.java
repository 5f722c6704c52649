package com.mivorio.dev453956.app918959;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the episode screen once the interstitial step has run.
 */
public class EpisodeLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public EpisodeLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.activity.startActivity(this.intent);
    }
}
