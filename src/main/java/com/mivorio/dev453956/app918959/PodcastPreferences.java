package com.mivorio.dev453956.app918959;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast preferences screen. Its one setting is the default play mode: stream, or download
 * first. The stored value is the PlayMode constant's name.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_DEFAULT_PLAY_MODE = "default_play_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DEFAULT_PLAY_MODE, PlayMode.STREAM.name());
        return PlayMode.valueOf(name);
    }
}
