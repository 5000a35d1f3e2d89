/*
 * Checks that the package's launcher intent opens MainActivity, and that its navigation list has
 * 11 rows, including the titles of the five sections listed below, which Screens.indexOf finds by
 * their text.
 */
package com.quavomex.directcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.quavomex.directcast.litex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launcherShowsNavigationWithSections()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavomex.directcast.litex");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView navigation = (ListView) activity.findViewById(R.id.navigation);
        // The count covers every row of the navigation list, not only the five titles checked
        // below.
        assertEquals(11, navigation.getCount());
        // A missing title fails with that title as the assertion's message.
        for (int title : new int[] { R.string.title_local_files, R.string.title_network, R.string.title_cloud,
                R.string.title_play_queue, R.string.title_settings })
            assertTrue(activity.getString(title), Screens.indexOf(navigation, activity.getString(title)) >= 0);
    }
}
