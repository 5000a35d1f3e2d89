/*
 * Browses a UPnP media server, casts from it, and then checks the failure path for a folder that
 * has vanished. A fresh UpnpMediaServer runs around each test. Its device is added straight to the
 * registry of the bound AndroidUpnpServiceImpl, so the network section lists it without discovery.
 * The test opens the server and Movies, checks clip.mp4's subtitle URL and plays it on the
 * receiver. It then goes back, removes /Photos from the server's tree, opens it and expects the
 * list's empty view to show the operation-failed text.
 */
package com.quavomex.directcast.network;

import static com.quavomex.directcast.Screens.item;
import static com.quavomex.directcast.Screens.open;
import static com.quavomex.directcast.Screens.playOnReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.ListView;
import android.widget.TextView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.network.samba.SmbHostInfo;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.UpnpMediaServer;

@RunWith(RobolectricTestRunner.class)
public class UpnpServersTest
{
    UpnpMediaServer server;

    @Before
    public void start() throws Exception
    {
        server = (UpnpMediaServer) new UpnpMediaServer().start();
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void browsesAMediaServerAndCastsAVideo() throws Exception
    {
        // the lite version offers one network source: no share is saved here
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Saved SMB hosts are cleared so the list holds only the UPnP server; each host is deleted
        // by its lastSeen value, the key deleteSmbHost takes.
        for (SmbHostInfo host : db.getSmbHosts())
            db.deleteSmbHost(host.lastSeen);
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class);
        AndroidUpnpService upnp = (AndroidUpnpService) AndroidHost.bindService(AndroidUpnpServiceImpl.class);
        // Registering the device directly means the test depends on no network announcement
        // reaching the registry.
        upnp.getRegistry().addDevice(server.device());
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectSection(R.string.title_network);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof SmbHostListFragment);

        open(activity, "Stand-in media server");
        open(activity, "Movies");
        // The subtitle is served by the media server itself as item 3, beside the video at item 2.
        assertEquals(server.url() + "/media/3", item(activity, "clip.mp4").getSubtitle());
        open(activity, "clip.mp4");
        String log = playOnReceiver(activity, receiver);
        // "fetched" with the media server's own URL and its 4000-byte size shows the receiver
        // pulled the video from that server.
        assertTrue(log, log.contains("fetched " + server.url() + "/media/2 video/mp4 4000 bytes"));

        // a folder the server no longer holds: the list leaves its loading state and says so
        ((BackHandler) Screens.shownFragment(activity)).goBack();
        // The node is removed by the id that byPath finds, so the next browse of Photos fails
        // while its row is still on screen.
        server.tree.nodes.remove(server.tree.byPath("/Photos").id);
        open(activity, "Photos");
        ListView list = Screens.shownList(activity);
        // Passes only when the empty view is shown with the failure text; a list left in its
        // loading state keeps this wait from succeeding.
        AndroidHost.await(() -> list.getEmptyView() != null && list.getEmptyView().isShown()
                && activity.getString(R.string.operation_failed).equals(((TextView) list.getEmptyView()).getText().toString()));
    }
}
