/*
 * Exercises the play queue and saved play lists. Before each test three zero-filled files go to
 * external storage and are queued in order, and MainActivity is built. The tests check load order
 * when the queue plays through. They delete a file so the receiver's fetch gets HTTP 404 and an
 * error broadcast, and queue an entry that cannot be loaded, expecting a toast and nothing sent.
 * Two more save a play list and load it back, and delete a play list with a swipe and a
 * confirmation.
 */
package com.quavomex.directcast.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayQueueTest
{
    DatabaseHelper db;
    MainActivity activity;

    @Before
    public void queueThreeFiles() throws Exception
    {
        // Served files get loopback URLs that the receiver in the test can fetch.
        System.setProperty("directcast.address", "127.0.0.1");
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class);
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String name : new String[] { "first.mp4", "second.mp4", "third.mp4" })
        {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            FileOutputStream out = new FileOutputStream(file);
            // Each file holds 100 bytes per character of its name: first.mp4 and third.mp4 have 9
            // characters, so 900 bytes, and second.mp4 has 1000.
            out.write(new byte[name.length() * 100]);
            out.close();
            // All three rows pass 100 and 0 as the last two arguments. The third test queues a row
            // with 102 and 999 instead, and the app cannot load that row.
            db.addToQueue(name, file.getPath(), null, "video/mp4", 100, 0);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void playsEachItemOnceInOrder() throws Exception
    {
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        activity.selectSection(R.string.title_play_queue);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof PlayQueueFragment);
        ListView queue = Screens.shownList(activity);
        AndroidHost.await(() -> queue.getAdapter().getCount() == 3);
        // Clicking the first row starts playback from the head of the queue.
        queue.performItemClick(null, 0, 0);
        // Waiting for third.mp4 at 900 bytes, the last item, means the whole queue has played.
        AndroidHost.await(() -> receiver.getLog().toString().contains("third.mp4 video/mp4 900 bytes"));
        List<String> loads = new ArrayList<String>();
        for (String line : receiver.getLog())
            if (line.startsWith("load "))
                loads.add(line.replaceAll("^load .*/([^/ ]+) \\(.*$", "$1"));
        // Comparing whole lists shows each item was loaded exactly once and in queue order; a
        // repeat would add an entry.
        assertEquals(Arrays.asList("first.mp4", "second.mp4", "third.mp4"), loads);
    }

    @Test
    public void aFileTheReceiverCannotFetchIsReportedAsAnError() throws Exception
    {
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        // The file is deleted after it was queued, so its row stays but the HTTP service has
        // nothing to serve for it.
        new File(Environment.getExternalStorageDirectory(), "first.mp4").delete();
        // A one-element array lets the anonymous receiver set a flag that the await lambda reads,
        // since captured locals must be effectively final.
        final boolean[] error = new boolean[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // OR-ing keeps the flag set once any notification carried the error, even if later
                // ones do not.
                error[0] |= intent.getBooleanExtra("PlayQueueService.state.error", false);
            }
        }, new IntentFilter("PlayQueueService.notification"));
        activity.selectSection(R.string.title_play_queue);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof PlayQueueFragment
                && Screens.shownList(activity).getAdapter().getCount() == 3);
        Screens.shownList(activity).performItemClick(null, 0, 0);
        AndroidHost.await(() -> error[0]);
        // The receiver's log records the failed fetch of first.mp4 with the 404 from the HTTP
        // service.
        assertTrue(receiver.getLog().toString(), receiver.getLog().toString().contains("first.mp4: java.io.IOException: HTTP 404"));
    }

    @Test
    public void anItemThatCannotBeLoadedIsReportedAndNotSent() throws Exception
    {
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        // The log snapshot taken before the click must still equal the log afterwards, which
        // proves nothing reached the receiver.
        String log = receiver.getLog().toString();
        // Removes the three rows from setup, so the list holds only this entry, as the count of 1
        // checks.
        db.clearQueue();
        // a Dropbox file queued from an account since deleted
        db.addToQueue("gone.mp4", "/movies/gone.mp4", null, "video/mp4", 102, 999);
        activity.selectSection(R.string.title_play_queue);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof PlayQueueFragment
                && Screens.shownList(activity).getAdapter().getCount() == 1);
        Screens.shownList(activity).performItemClick(null, 0, 0);
        AndroidHost.await(() -> activity.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(log, receiver.getLog().toString());
    }

    @Test
    public void savesTheQueueAsAPlayListAndPlaysItBack() throws Exception
    {
        // savePlayQueueToPlayList returns the number of rows saved, here the three from setup.
        assertEquals(3, db.savePlayQueueToPlayList("Evening"));
        // With the queue empty, the count of 3 checked later can only come from loading the list
        // back.
        db.clearQueue();
        activity.selectSection(R.string.title_play_lists);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof PlayListFragment);
        ListView lists = Screens.shownList(activity);
        AndroidHost.await(() -> lists.getAdapter().getCount() == 1);
        // Clicking the list loads its items into the queue and switches to the queue screen.
        lists.performItemClick(null, 0, 0);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof PlayQueueFragment);
        assertEquals(3, db.getPlayQueueSize());
        // Index 1 holding second.mp4 shows the saved order survived the round trip.
        assertEquals("second.mp4", db.getPlayQueue().get(1).title);
    }

    @Test
    public void aSwipedPlayListIsDeletedAfterItsConfirmation() throws Exception
    {
        // Existing lists are removed first so exactly one row shows.
        for (PlayListItem list : db.getPlayLists())
            db.deletePlayList(list.id);
        db.savePlayQueueToPlayList("Evening");
        activity.selectSection(R.string.title_play_lists);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof PlayListFragment);
        ListView lists = Screens.shownList(activity);
        // Waits on child views instead of the adapter count, because the swipe needs a row that
        // has been laid out.
        AndroidHost.await(() -> lists.getChildCount() == 1);
        int[] row = new int[2];
        lists.getChildAt(0).getLocationOnScreen(row);
        // The vertical middle of the row in screen coordinates; the horizontal positions are set
        // per event below.
        float y = row[1] + lists.getChildAt(0).getHeight() / 2f;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
            lists.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 1 : lists.getWidth() - 1, y, 0));
        // Compares against the dialog held before the swipe, so an older dialog cannot satisfy the
        // wait.
        AndroidHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The adapter reaching 0 and the database having no lists together show the delete was
        // stored, not only removed from the view.
        AndroidHost.await(() -> lists.getAdapter().getCount() == 0);
        assertTrue(db.getPlayLists().isEmpty());
    }
}
