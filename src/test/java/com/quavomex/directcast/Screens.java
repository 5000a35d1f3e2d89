package com.quavomex.directcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.DirectCastMediaPlayerActivity;
import com.quavomex.directcast.network.NetworkItem;
import com.quavomex.directcast.playable.MediaItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reading and tapping the main window's sections as a user does.
 */
public class Screens
{
    public static Fragment shownFragment(MainActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static ListView shownList(MainActivity activity)
    {
        return ((ListFragment) shownFragment(activity)).getListView();
    }

    /** The position of the row showing this name, or -1. */
    public static int indexOf(AdapterView<?> list, String name)
    {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            String text = item instanceof MediaItem ? ((MediaItem) item).getDisplayName()
                    : item instanceof NetworkItem ? ((NetworkItem) item).getTitle() : String.valueOf(item);
            if (name.equals(text))
                return i;
        }
        return -1;
    }

    /** Waits for the row of this name in the shown list, then taps it. */
    public static void open(final MainActivity activity, final String name) throws Exception
    {
        AndroidHost.await(() -> indexOf(shownList(activity), name) >= 0);
        int position = indexOf(shownList(activity), name);
        shownList(activity).performItemClick(null, position, position);
    }

    public static MediaItem item(MainActivity activity, String name) throws Exception
    {
        AndroidHost.await(() -> indexOf(shownList(activity), name) >= 0);
        return (MediaItem) shownList(activity).getAdapter().getItem(indexOf(shownList(activity), name));
    }

    /** Follows the now-playing screen that a tap started, until the receiver has fetched the media. */
    public static String playOnReceiver(Activity activity, VideoCastManager receiver) throws Exception
    {
        startPlayer(activity);
        return awaitFetched(receiver);
    }

    /** Follows the now-playing screen that a tap started; the screen, or null for another activity. */
    public static DirectCastMediaPlayerActivity startPlayer(Activity activity) throws Exception
    {
        AndroidHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        if (!DirectCastMediaPlayerActivity.class.getName().equals(player.getComponent().getClassName()))
            return null;
        return Robolectric.buildActivity(DirectCastMediaPlayerActivity.class, player).setup().get();
    }

    /** Waits until the receiver has fetched what it was given and gone idle; its log. */
    public static String awaitFetched(VideoCastManager receiver) throws Exception
    {
        AndroidHost.await(() -> receiver.getLog().toString().contains("fetched"));
        // the receiver's status reaches the app through the main looper
        ShadowLooper.idleMainLooper();
        AndroidHost.await(() -> receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_IDLE);
        return receiver.getLog().toString();
    }
}
