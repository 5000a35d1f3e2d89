package com.quavomex.directcast.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.DirectCastMediaPlayerActivity;
import com.quavomex.directcast.network.samba.SmbMediaFile;
import com.quavomex.directcast.playable.MediaItem;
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

    private static ListView shownList(MainActivity activity)
    {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    private static void open(final MainActivity activity, final String name) throws Exception
    {
        AndroidHost.await(() -> indexOf(shownList(activity), name) >= 0);
        int position = indexOf(shownList(activity), name);
        shownList(activity).performItemClick(null, position, position);
    }

    private static int indexOf(ListView list, String name)
    {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            String text = item instanceof MediaItem ? ((MediaItem) item).getMimeType() : ((NetworkItem) item).getTitle();
            if (name.equals(text))
                return i;
        }
        return -1;
    }

    @Test
    public void addsAShareBrowsesItAndCastsAVideo() throws Exception
    {
        System.setProperty("directcast.address", "127.0.0.1");
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class, AndroidUpnpServiceImpl.class);
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectSection(R.string.title_network);
        AndroidHost.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SmbHostListFragment);

        activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        AndroidHost.await(() -> activity.getSupportFragmentManager().findFragmentByTag("smb_properties") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("smb_properties")).getDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText("Media server");
        ((EditText) dialog.findViewById(R.id.editHost)).setText("127.0.0.1:4450");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        open(activity, "Media server");
        open(activity, "media/");
        open(activity, "Movies/");
        AndroidHost.await(() -> indexOf(shownList(activity), "clip.mp4") >= 0);
        SmbMediaFile clip = (SmbMediaFile) shownList(activity).getAdapter().getItem(indexOf(shownList(activity), "clip.mp4"));
        assertEquals("smb://127.0.0.1:4450/media/Movies/clip.srt", clip.getParent().getName());

        open(activity, "clip.mp4");
        AndroidHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(DirectCastMediaPlayerActivity.class, player).setup();
        AndroidHost.await(() -> receiver.G() == MediaStatus.PLAYER_STATE_IDLE && receiver.getLog().toString().contains("fetched"));
        assertTrue(receiver.getLog().toString(), receiver.getLog().toString().contains("/clip.mp4 video/mp4 5000 bytes"));
        System.clearProperty("directcast.address");
    }
}
