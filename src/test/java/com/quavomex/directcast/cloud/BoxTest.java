/*
 * Runs the Box section end to end under Robolectric against a local server. Before each test it
 * starts the server, points the app's three Box host properties at it, opens the Cloud section,
 * links an account by letting the sign-in web view follow the server's redirects, and opens the
 * account's browser. The browse test checks a photo thumbnail and then the receiver's fetch log
 * for a cast video. The queue test expires the server's tokens first and then resolves and reads a
 * queued file from an offset. After each test the server is stopped.
 */
package com.quavomex.directcast.cloud;

import static com.quavomex.directcast.Screens.item;
import static com.quavomex.directcast.Screens.open;
import static com.quavomex.directcast.Screens.playOnReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.cloud.box.BoxMediaFactory;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import standin.BoxServer;

@RunWith(RobolectricTestRunner.class)
public class BoxTest
{
    BoxServer server;
    MainActivity activity;

    @Before
    public void linkAccount() throws Exception
    {
        // The server has to be running before its url() is read for the host properties just
        // below.
        server = (BoxServer) new BoxServer().start();
        for (String host : new String[] { "box_api", "box_login", "box_relay" })
            System.setProperty("directcast." + host, server.url());
        activity = CloudLinks.openCloudSection();
        CloudLinks.linkAndOpen(activity, "Box", link -> CloudLinks.browse(link.get()));
        // linkedStore picks the store with the highest storeId, which is the account linkAndOpen
        // just added.
        assertEquals("box.user@example.org", CloudLinks.linkedStore(activity).user);
    }

    @After
    public void stop()
    {
        // Each test starts its own server in setup, so this one must be stopped here.
        server.stop();
    }

    @Test
    public void browsesAndCastsAVideoThroughTheAppServer() throws Exception
    {
        // The cast manager is connected before any item is played, since playOnReceiver reads what
        // this receiver logs.
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        open(activity, "Photos");
        assertNotNull(item(activity, "beach.png").getThumbnail());
        // Goes back up from the Photos folder so Movies can be opened from the account's root.
        activity.onBackPressed();
        open(activity, "Movies");
        open(activity, "clip.mp4");
        String log = playOnReceiver(activity, receiver);
        assertTrue(log, log.matches(".*fetched http://127\\.0\\.0\\.1:\\d+/\\d+/clip\\.mp4 video/mp4 4000 bytes.*"));
    }

    @Test
    public void queuedFileResolvesAndReadsFromAnOffsetAfterTheTokenExpired() throws Exception
    {
        server.expireTokens();
        QueueItem queued = new QueueItem();
        // fileSize carries the linked store's id here, and filePath carries the server's id for
        // clip.mp4.
        queued.fileSize = CloudLinks.linkedStore(activity).storeId;
        queued.filePath = "2";
        MediaItem clip = BoxMediaFactory.fromPlaylistItem(queued);
        assertEquals("clip.mp4", clip.getTitle());
        InputStream in = clip.openStreamAt(1000);
        int length = 0;
        while (in.read() >= 0)
            length++;
        // Reading from offset 1000 of the 4000-byte clip counts the remaining 4000 - 1000 = 3000
        // bytes, one read() at a time until it returns -1.
        assertEquals(3000, length);
    }
}
