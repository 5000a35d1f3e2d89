/*
 * Opens the local files screen on a Movies folder holding a 100000-byte clip.mp4 and an empty
 * notes.txt, then checks tapping, queue limits and long-press queuing. Setup waits until the
 * folder lists only clip.mp4, so each test starts on that single entry.
 */
package com.quavomex.directcast.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest
{
    MainActivity activity;
    ListView list;
    VideoCastManager receiver;

    @Before
    public void openLocalFiles() throws Exception
    {
        System.setProperty("directcast.address", "127.0.0.1");
        // Folder and files are created before the activity starts, so its first listing already
        // includes them.
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(movies, "clip.mp4"));
        out.write(new byte[100000]);
        out.close();
        new File(movies, "notes.txt").createNewFile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class);
        receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment in content_frame is a ListFragment right after startup, and its list is
        // kept for all tests.
        list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        AndroidHost.await(() -> list.getAdapter().getCount() > 0);
        // Opens the first listed entry, then waits for a one-item list named clip.mp4; notes.txt
        // must not be listed for this to pass.
        list.performItemClick(null, 0, 0);
        AndroidHost.await(() -> list.getAdapter().getCount() == 1 && ((LocalFile) list.getAdapter().getItem(0)).getDisplayName().equals("clip.mp4"));
    }

    @After
    public void clear()
    {
        System.clearProperty("directcast.address");
    }

    @Test
    public void castsTheTappedFileThroughTheAppServer() throws Exception
    {
        list.performItemClick(null, 0, 0);
        String log = Screens.playOnReceiver(activity, receiver);
        // IDLE_REASON_FINISHED shows playback ran to the end, not only that the file was fetched.
        assertEquals(log, MediaStatus.IDLE_REASON_FINISHED, receiver.getIdleReason());
        assertTrue(log, log.matches(".*fetched http://127\\.0\\.0\\.1:\\d+/\\d+/clip\\.mp4 video/mp4 100000 bytes.*"));
    }

    @Test
    public void liteVersionKeepsFiveItemsInTheQueue() throws Exception
    {
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        db.clearQueue();
        // Five queued entries; the long press below must leave the count at five and show the
        // lite_playlist_prompt dialog instead.
        for (int i = 0; i < 5; i++)
            db.addToQueue("clip.mp4", "/sdcard/Movies/clip.mp4", null, "video/mp4", 100, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(5, db.getPlayQueueSize());
        assertEquals(activity.getString(R.string.lite_playlist_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void longPressQueuesTheFile() throws Exception
    {
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        db.clearQueue();
        // With an empty queue, one long press adds exactly one entry titled by the file's display
        // name.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(1, db.getPlayQueueSize());
        assertEquals("clip.mp4", db.getPlayQueue().get(0).title);
    }
}
