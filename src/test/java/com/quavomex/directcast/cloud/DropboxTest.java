/*
 * Runs the Dropbox section end to end against a local server. The app is given a single transport
 * address rather than separate host addresses. Linking passes through the Dropbox SDK's own
 * sign-in activity. The test rewrites the browser page that activity opens so it points at the
 * local server, follows the redirects to the final app address, and hands that address back as the
 * browser's reply. One test casts a video and checks the subtitle paired with it. The other
 * resolves a queued file along with its subtitle.
 */
package com.quavomex.directcast.cloud;

import static com.quavomex.directcast.Screens.item;
import static com.quavomex.directcast.Screens.open;
import static com.quavomex.directcast.Screens.playOnReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dropbox.core.android.AuthActivity;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.cloud.dropbox.DropboxMediaResolver;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest
{
    DropboxServer server;
    MainActivity activity;

    @Before
    public void linkAccount() throws Exception
    {
        server = (DropboxServer) new DropboxServer().start();
        // One property covers every Dropbox request, unlike the per-host properties the other
        // stores set.
        System.setProperty("directcast.dropbox_transport", server.url());
        activity = CloudLinks.openCloudSection();
        CloudLinks.linkAndOpen(activity, "Dropbox", link -> {
            // the SDK's sign-in activity opens the web page in a browser, which ends at the app's db- address
            Intent auth = shadowOf(link.get()).getNextStartedActivity();
            ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
            String page = shadowOf(authActivity.get()).getNextStartedActivity().getDataString().replaceFirst("^https://[^/]*", server.url());
            List<String> pages = CloudLinks.pagesOf(page);
            // The last page in the redirect chain is delivered to AuthActivity as a new VIEW
            // intent, the way a browser returns to the app.
            authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(pages.get(pages.size() - 1))));
            // Pausing and resuming the link activity reproduces the user coming back to it after
            // the SDK's screen.
            link.pause().resume();
        });
        assertEquals("Dropbox User", CloudLinks.linkedStore(activity).user);
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void castsAVideoWithItsSubtitleThroughTheAppServer() throws Exception
    {
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        open(activity, "Movies");
        // The item listed under Movies already carries its subtitle before it is opened.
        assertEquals("clip.srt", item(activity, "clip.mp4").getSubtitleFile().getDisplayName());
        open(activity, "clip.mp4");
        String log = playOnReceiver(activity, receiver);
        assertTrue(log, log.matches(".*fetched http://127\\.0\\.0\\.1:\\d+/\\d+/clip\\.mp4 video/mp4 4000 bytes.*"));
    }

    @Test
    public void queuedFileResolvesWithItsSubtitle() throws Exception
    {
        QueueItem queued = new QueueItem();
        // fileSize holds the store id. The subtitle field holds a path, a comma, and a further
        // value, and the test checks only the path.
        queued.fileSize = CloudLinks.linkedStore(activity).storeId;
        queued.filePath = "/movies/clip.mp4";
        queued.title = "clip.mp4";
        queued.subtitle = "/movies/clip.srt,38";
        MediaItem clip = DropboxMediaResolver.resolve(queued);
        // The size comes back as 4000 even though the queue item's fileSize holds the store id, so
        // the resolver must have read it from the server.
        assertEquals(4000, clip.getFileSize());
        assertEquals("/movies/clip.srt", clip.getSubtitleFile().getName());
    }
}
