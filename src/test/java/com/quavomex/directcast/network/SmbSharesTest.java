package com.quavomex.directcast.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.quavomex.directcast.Screens.item;
import static com.quavomex.directcast.Screens.open;
import static com.quavomex.directcast.Screens.playOnReceiver;

import android.Manifest;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SmbSharesTest
{
    static SambaServer samba;

    @BeforeClass
    public static void startSamba() throws Exception
    {
        samba = new SambaServer();
        samba.start();
    }

    @AfterClass
    public static void stopSamba()
    {
        samba.stop();
    }

    @Test
    public void addsAShareBrowsesItAndCastsAVideo() throws Exception
    {
        System.setProperty("directcast.address", "127.0.0.1");
        // Binds the HTTP server, the play queue and the UPnP service that the network section and
        // casting use.
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class, AndroidUpnpServiceImpl.class);
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectSection(R.string.title_network);
        AndroidHost.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SmbHostListFragment);

        // Calls the fragment's menu handler directly with the add action instead of opening a
        // menu.
        activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        AndroidHost.await(() -> activity.getSupportFragmentManager().findFragmentByTag("smb_properties") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("smb_properties")).getDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText("Media server");
        ((EditText) dialog.findViewById(R.id.editHost)).setText("127.0.0.1:4450");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        open(activity, "Media server");
        open(activity, "media/");
        open(activity, "Movies/");
        assertEquals("smb://127.0.0.1:4450/media/Movies/clip.srt", item(activity, "clip.mp4").getSubtitleFile().getName());

        open(activity, "clip.mp4");
        String log = playOnReceiver(activity, receiver);
        // 5000 bytes is the size SambaServer writes for clip.mp4, so the receiver got the whole
        // file as served by the app.
        assertTrue(log, log.contains("/clip.mp4 video/mp4 5000 bytes"));
        System.clearProperty("directcast.address");
    }
}
