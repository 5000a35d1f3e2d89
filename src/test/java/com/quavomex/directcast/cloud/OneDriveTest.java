/*
 * Runs the OneDrive section end to end against a local server. The server's three OneDrive host
 * properties are set, and the account is linked by following the sign-in redirects in the web
 * view. One test browses two folder levels, casts a video that has a subtitle, checks the
 * receiver's fetch address, and then checks the subtitle screen. The other expires the server's
 * tokens before resolving a queued video and its subtitle, so the resolve must succeed after the
 * token expires.
 */
package com.quavomex.directcast.cloud;

import static com.quavomex.directcast.Screens.item;
import static com.quavomex.directcast.Screens.open;
import static com.quavomex.directcast.Screens.playOnReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.cloud.onedrive.OneDriveApi;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.SubtitleActivity;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OneDriveServer;

@RunWith(RobolectricTestRunner.class)
public class OneDriveTest
{
    OneDriveServer server;
    MainActivity activity;

    @Before
    public void linkAccount() throws Exception
    {
        server = (OneDriveServer) new OneDriveServer().start();
        for (String host : new String[] { "onedrive_api", "onedrive_login", "onedrive_relay" })
            System.setProperty("directcast." + host, server.url());
        activity = CloudLinks.openCloudSection();
        CloudLinks.linkAndOpen(activity, "OneDrive", link -> CloudLinks.browse(link.get()));
        assertEquals("OneDrive User", CloudLinks.linkedStore(activity).user);
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void browsesAndCastsAVideoWithItsSubtitle() throws Exception
    {
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        // The account's root holds a SkyDrive folder, which contains Movies.
        open(activity, "SkyDrive");
        open(activity, "Movies");
        // The item's subtitle is known from the listing, before the video is opened.
        assertEquals("clip.srt", item(activity, "clip.mp4").getSubtitleFile().getDisplayName());
        open(activity, "clip.mp4");
        String log = playOnReceiver(activity, receiver);
        // The receiver fetches the server's /content/<id> address directly.
        assertTrue(log, log.contains("fetched " + server.url() + "/content/2 video/mp4 4000 bytes"));
        // the subtitle screen shows the subtitle loaded with the video
        SubtitleActivity subtitles = Robolectric.buildActivity(SubtitleActivity.class).setup().get();
        TextView current = (TextView) subtitles.findViewById(R.id.current_subtitle);
        // The subtitle name may be set after setup has finished, so the test waits for it instead
        // of asserting at once.
        AndroidHost.await(() -> "clip.srt".equals(current.getText().toString()));
    }

    @Test
    public void expiredTokenIsRefreshedAndQueuedItemResolved() throws Exception
    {
        // With the tokens expired, the resolve below only succeeds if the app gets a fresh token
        // first.
        server.expireTokens();
        QueueItem queued = new QueueItem();
        queued.fileSize = CloudLinks.linkedStore(activity).storeId;
        queued.filePath = "file.2";
        queued.mimeType = "video/mp4";
        // The video and its subtitle are both referenced by the server's ids, not by their paths.
        queued.subtitle = "file.3";
        MediaItem resolved = OneDriveApi.resolveQueueItem(queued);
        assertEquals("clip.mp4", resolved.getDisplayName());
        // Both names come back from the server, since the queue item holds only ids.
        assertEquals("clip.srt", resolved.getSubtitleFile().getDisplayName());
    }
}
