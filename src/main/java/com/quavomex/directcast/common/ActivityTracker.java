/*
 * Drives the banner ad view with id adView in an activity through the activity's lifecycle: it
 * loads the ad, then resumes, pauses and destroys it. Each method acts only when
 * RedeemCodeHelper.canUseLevelThree returns true and the layout has that view, and failures in the
 * ad calls are swallowed.
 */
package com.quavomex.directcast.common;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.promotion.RedeemCodeHelper;

public class ActivityTracker
{
    public static void showAd(Activity activity)
    {
        // When this is false, the ad view is left at whatever visibility the layout gives it.
        boolean showAd = RedeemCodeHelper.canUseLevelThree(activity);
        AdView adView;

        // NoClassDefFoundError is caught so that a missing ads library at runtime doesn't crash
        // the activity.
        try
        {
            if (showAd)
            {
                adView = (AdView)activity.findViewById(R.id.adView);
                if (adView != null)
                {
                    adView.setVisibility(View.VISIBLE);
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // Registers the emulator as a test device, so emulator runs request test ads.
                    builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

                    AdRequest request = builder.build();
                    adView.loadAd(request);
                }
            }
        }
        catch (NoClassDefFoundError e)
        {
        }
    }

    public static void resumeAd(Activity activity)
    {
        if (RedeemCodeHelper.canUseLevelThree(activity))
        {
            // The same gate and lookup as showAd, so the resume, pause and destroy calls reach
            // only a view that showAd could have loaded.
            AdView adView = (AdView) activity.findViewById(R.id.adView);
            if (adView != null)
            {
                try
                {
                    adView.resume();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public static void pauseAd(Activity activity)
    {
        if (RedeemCodeHelper.canUseLevelThree(activity))
        {
            AdView adView = (AdView) activity.findViewById(R.id.adView);
            if (adView != null)
            {
                try
                {
                    adView.pause();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public static void destroyAd(Activity activity)
    {
        if (RedeemCodeHelper.canUseLevelThree(activity))
        {
            AdView adView = (AdView) activity.findViewById(R.id.adView);
            if (adView != null)
            {
                try
                {
                    adView.destroy();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

}
