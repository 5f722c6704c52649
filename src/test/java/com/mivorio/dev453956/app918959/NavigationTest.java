/*
 * Checks moves between screens. Each name in the activity_000_classes array, other than the
 * launcher, has a toolbar menu entry on the launcher, titled by its <name>_activity_title string,
 * and choosing it starts that class. The episode screen's Up button returns to the launcher with
 * CLEAR_TOP and finishes itself.
 */
package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every top-level screen is reached from the launcher screen's menu, and Up leaves the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static MenuItem itemTitled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        // No match gives null, so a missing title fails the test at the getItemId call.
        return null;
    }

    @Test
    public void launcherMenuOpensEveryWebsiteScreen() {
        Activity launcher = AndroidHost.start(Podcast35819.class).get();
        Menu menu = ((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu();
        Intent intent = null;
        for (String name : launcher.getResources().getStringArray(R.array.activity_000_classes)) {
            if (!name.equals("Podcast35819")) {
                // The title resource is looked up by name at run time, e.g. "Website690990" looks
                // up Website690990_activity_title.
                String title = launcher.getString(launcher.getResources()
                        .getIdentifier(name + "_activity_title", "string", launcher.getPackageName()));
                assertTrue(menu.performIdentifierAction(itemTitled(menu, title).getItemId(), 0));
                intent = shadowOf(launcher).getNextStartedActivity();
                assertEquals(launcher.getPackageName() + "." + name, intent.getComponent().getClassName());
            }
        }
        // The intent holds the last screen started, and the check below expects it to be
        // Website690990. So the array's last non-launcher entry must be that screen; the intent
        // stays null if the array names only the launcher.
        Activity website = AndroidHost.start(intent).get();
        assertTrue(AndroidHost.visibleTexts(website).contains(launcher.getString(R.string.Website690990_activity_title)));
    }

    @Test
    public void upFromEpisodeReturnsToPodcastList() {
        Podcast35819 launcher = (Podcast35819) AndroidHost.start(Podcast35819.class).get();
        launcher.onEpisodeClick(0);
        Activity episode = AndroidHost.start(shadowOf(launcher).getNextStartedActivity()).get();
        assertNotNull(((Toolbar) episode.findViewById(R.id.toolbar)).getNavigationIcon());
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast35819.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back the existing list instead of stacking a new one above the episode
        // screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }
}
