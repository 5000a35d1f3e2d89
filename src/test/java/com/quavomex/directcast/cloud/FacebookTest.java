/*
 * Runs the Facebook section end to end against a local server whose media tree the tests can add
 * to. Setup points the three Facebook host properties at the server and connects the receiver
 * before linking, so every test shares one connected receiver. One test casts a video added after
 * linking. Another opens an album photo in the photo viewer and checks its layout, rotation, empty
 * caption, and the receiver's fetch. Another goes back while a folder loads and then reopens it.
 * The last resolves a queued photo to its direct address.
 */
package com.quavomex.directcast.cloud;

import static com.quavomex.directcast.Screens.awaitFetched;
import static com.quavomex.directcast.Screens.open;
import static com.quavomex.directcast.Screens.playOnReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.cloud.facebook.FacebookClient;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.PhotoPlayService;
import com.quavomex.directcast.mediaplayer.PhotoPlayerActivity;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FacebookServer;
import standin.MediaTree;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
    FacebookServer server;
    MainActivity activity;
    VideoCastManager receiver;

    @Before
    public void linkAccount() throws Exception
    {
        server = (FacebookServer) new FacebookServer().start();
        for (String host : new String[] { "facebook_graph", "facebook_dialog", "facebook_relay" })
            System.setProperty("directcast." + host, server.url());
        // Connected here rather than in each test, because both the video and the photo tests read
        // this receiver's log.
        receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        activity = CloudLinks.openCloudSection();
        CloudLinks.linkAndOpen(activity, "Facebook", link -> CloudLinks.browse(link.get()));
        assertEquals("Facebook User", CloudLinks.linkedStore(activity).user);
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void castsAnUploadedVideo() throws Exception
    {
        // The video is added to the tree root after the account was linked, with 6000 zero bytes,
        // so the Videos listing must come from the server at open time.
        MediaTree.Node party = server.tree.add(server.tree.root, "party.mp4", new byte[6000]);
        open(activity, "Videos");
        open(activity, "party.mp4");
        String log = playOnReceiver(activity, receiver);
        // The receiver fetched straight from the server's /media/<id> address, not through the
        // app's local server, and got all 6000 bytes.
        assertTrue(log, log.contains("fetched " + server.url() + "/media/" + party.id + " video/mp4 6000 bytes"));
    }

    @Test
    public void showsAnAlbumPhotoOnTheTv() throws Exception
    {
        // The preference is committed before the viewer starts, so the viewer sees it when it
        // reads its settings.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("slide_show_delay_int", 1).commit();
        // The photo viewer works with PhotoPlayService, which has to be bound before the viewer is
        // built.
        AndroidHost.bindServices(PhotoPlayService.class);
        open(activity, "Photos");
        // Two levels named Photos are opened in turn before the photo can be reached.
        open(activity, "Photos");
        open(activity, "beach.png");
        // The viewer starts asynchronously after the tap, so the test waits for a started intent
        // before taking it.
        AndroidHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoPlayerActivity.class.getName(), viewer.getComponent().getClassName());
        // visible() makes the views lay out, which is what gives the height and top and bottom
        // values checked below real numbers.
        PhotoPlayerActivity photos = Robolectric.buildActivity(PhotoPlayerActivity.class, viewer).setup().visible().get();
        // the photo and its controls show above the ad
        View ad = photos.findViewById(R.id.adView);
        assertTrue(ad.getVisibility() == View.VISIBLE && photos.findViewById(R.id.pager).getHeight() > 0
                && photos.findViewById(R.id.controls).getBottom() <= ad.getTop());
        // the photo shown turns with the spin button, and this source shows no caption
        ViewGroup pager = (ViewGroup) photos.findViewById(R.id.pager);
        // The pager adds its page only after the photo loads.
        AndroidHost.await(() -> pager.getChildCount() > 0);
        photos.findViewById(R.id.spinRight).performClick();
        // One click on spinRight turns the displayed image from 0 to 90 degrees.
        assertEquals(90f, pager.getChildAt(0).findViewById(R.id.imgDisplay).getRotation(), 0f);
        assertEquals("", ((TextView) pager.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        String log = awaitFetched(receiver);
        // Image 5 is the same id the queued-photo test resolves to /media/5.
        assertTrue(log, log.contains("fetched " + server.url() + "/media/5 image/png"));
    }

    @Test
    public void backToTheRootWhileAFolderLoadsLeavesItsRowsOpen() throws Exception
    {
        open(activity, "Videos");
        // back before the videos have loaded
        ((BackHandler) Screens.shownFragment(activity)).goBack();
        open(activity, "Videos");
        // Even though the first load was abandoned by going back, the second open must end up
        // listing clip.mp4.
        AndroidHost.await(() -> Screens.indexOf(Screens.shownList(activity), "clip.mp4") >= 0);
    }

    @Test
    public void queuedPhotoResolvesWithItsImage() throws Exception
    {
        QueueItem queued = new QueueItem();
        queued.fileSize = CloudLinks.linkedStore(activity).storeId;
        queued.filePath = "5";
        // The queue item's mime type is image/jpeg, and the assertion checks only the direct
        // address built from the server address and id 5.
        queued.mimeType = "image/jpeg";
        MediaItem photo = FacebookClient.resolveItem(queued);
        assertEquals(server.url() + "/media/5", photo.getDirectUrl());
    }
}
