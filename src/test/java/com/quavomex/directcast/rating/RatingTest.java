/*
 * Checks RatingActivity: its button starts the store page for the litex package through a market:
 * URI, and its check box stores do_not_show_rating as 1 in the database's system values.
 */
package com.quavomex.directcast.rating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingTest
{
    @Test
    public void ratesTheAppInTheStoreAndCanStopAsking() throws Exception
    {
        Activity activity = Robolectric.buildActivity(RatingActivity.class).setup().get();
        activity.findViewById(R.id.button).performClick();
        assertEquals("market://details?id=com.quavomex.directcast.litex", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.checkBox).performClick();
        // The default 0 makes this fail if the click stored nothing at all.
        assertEquals(1, DatabaseHelper.getInstance(activity).getSystemInt("do_not_show_rating", 0));
    }
}
