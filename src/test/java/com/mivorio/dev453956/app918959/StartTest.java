/*
 * Starts the app with the launch intent that the package manager resolves from the manifest,
 * passing it through AndroidHost's full activity lifecycle. It then checks that Podcast35819 is
 * the launched screen and that its visible texts include the screen title and every track title
 * from resources.
 */
package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsAndShowsTheEpisodeRows() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = AndroidHost.start(launch).get();

        assertEquals(Podcast35819.class, activity.getClass());
        List<String> texts = AndroidHost.visibleTexts(activity);
        // The whole text list is the failure message, so a missing title shows what the screen
        // actually displayed.
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.Podcast35819_activity_title)));
        for (String title : app.getResources().getStringArray(R.array.Podcast35819_track_titles)) {
            assertTrue(title + " in " + texts, texts.contains(title));
        }
    }
}
