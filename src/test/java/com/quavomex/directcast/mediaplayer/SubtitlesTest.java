package com.quavomex.directcast.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.browser.LocalFile;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.service.HttpService;
import com.quavomex.directcast.util.MediaInfoBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OpenSubtitlesServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest
{
    OpenSubtitlesServer server;

    @Before
    public void start() throws Exception
    {
        server = (OpenSubtitlesServer) new OpenSubtitlesServer().start();
        // Both properties are set before the test builds its activity; the loopback address is the
        // host that the later URL assertion requires.
        System.setProperty("directcast.opensubtitles", server.url());
        System.setProperty("directcast.address", "127.0.0.1");
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void downloadsASubtitleSendsItToTheTvAndKeepsItForTheMedia() throws Exception
    {
        // HttpService is bound first because the subtitle URL asserted below has the host, port
        // and numeric id form that this service hands out.
        AndroidHost.bindServices(HttpService.class);
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        final SubtitleActivity activity = Robolectric.buildActivity(SubtitleActivity.class,
                new Intent().putExtra("current_media_title", "clip.mp4")).setup().get();

        activity.findViewById(R.id.search_open_subtitle).performClick();
        // Clicks take effect asynchronously, so the test polls until the dialog fragment appears
        // under its tag, the class's simple name.
        AndroidHost.await(() -> activity.getSupportFragmentManager().findFragmentByTag(SubtitleSearchDialog.class.getSimpleName()) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SubtitleSearchDialog.class.getSimpleName())).getDialog();
        ((TextView) dialog.findViewById(R.id.editTitle)).setText("Clip");
        dialog.findViewById(R.id.search_open_subtitle).performClick();
        final ListView results = (ListView) dialog.findViewById(R.id.list);
        // Waits for exactly one search result, since the click below takes position 0.
        AndroidHost.await(() -> results.getAdapter().getCount() == 1);
        results.performItemClick(null, 0, 0);

        final TextView current = (TextView) activity.findViewById(R.id.current_subtitle);
        AndroidHost.await(() -> "clip.srt".equals(current.getText().toString()));
        AndroidHost.await(() -> receiver.getLog().toString().contains("\"operation\":\"subtitle\""));
        assertTrue(receiver.getLog().toString(), receiver.getLog().toString().matches("(?s).*\"url\":\"http:\\\\/\\\\/127\\.0\\.0\\.1:\\d+\\\\/\\d+\\\\/clip\\.srt\".*"));

        // Resolving the source again shows the pick was stored for clip.mp4, not only shown once.
        MediaItem subtitle = MediaInfoBuilder.resolveSource(new LocalFile("/sdcard/Movies/clip.mp4"));
        assertEquals("clip.srt", subtitle.getDisplayName());
    }
}
