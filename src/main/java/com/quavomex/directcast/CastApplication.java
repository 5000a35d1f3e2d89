/*
 * Holds process-wide state in static fields: onCreate stores the application context, reads two
 * preferences and configures the cast manager, and the other static methods read or lazily fill
 * those fields. The bitmap getters use appContext, so they may only run after onCreate.
 */
package com.quavomex.directcast;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playable.MediaItem;

public class CastApplication extends Application
{
    private static Context appContext;
    private static boolean autoLoadSubtitle = true;
    private static BitmapFactory.Options thumbnailOptions;
    private static Bitmap videoBitmap;
    private static Bitmap emptyPhotoBitmap;
    private static MediaItem receivedMedia;

    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = getApplicationContext();
        // Its return value is not kept; only the call with the application context matters here.
        DatabaseHelper.getInstance(appContext);
        autoLoadSubtitle = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_load_subtitle", true);
        // Stopping on disconnect is on unless termination_policy is "0"; with no stored value the
        // default "1" turns it on.
        getCastManager(this).setStopOnDisconnect(!"0".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("termination_policy", "1")));
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    /** The TV receiver's manager, created on first use (a service may ask before the application). */
    public static VideoCastManager getCastManager(Context context)
    {
        try
        {
            return VideoCastManager.getInstance(context);
        }
        catch (CastException e)
        {
            // On CastException the caller receives null instead of a manager.
            return null;
        }
    }

    public static boolean isAutoLoadSubtitle()
    {
        return autoLoadSubtitle;
    }

    public static void setAutoLoadSubtitle(boolean enabled)
    {
        // Changes only the in-memory flag, not the stored preference, so the next onCreate
        // restores the stored value.
        autoLoadSubtitle = enabled;
    }

    public static synchronized BitmapFactory.Options getThumbnailOptions()
    {
        if (thumbnailOptions == null)
        {
            thumbnailOptions = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, at the cost of the alpha channel.
            thumbnailOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return thumbnailOptions;
    }

    public static synchronized Bitmap getVideoBitmap()
    {
        // Decoded once and then shared; synchronized keeps two threads from decoding it twice.
        if (videoBitmap == null)
            videoBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.video_default);
        return videoBitmap;
    }

    public static synchronized Bitmap getEmptyPhotoBitmap()
    {
        if (emptyPhotoBitmap == null)
            emptyPhotoBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.empty_photo);
        return emptyPhotoBitmap;
    }

    public static int getLoadingImage()
    {
        // Returns the resource id of the placeholder, not the decoded bitmap from
        // getEmptyPhotoBitmap.
        return R.drawable.empty_photo;
    }

    public static MediaItem getReceivedMedia()
    {
        return receivedMedia;
    }

    public static void setReceivedMedia(MediaItem item)
    {
        receivedMedia = item;
    }
}
