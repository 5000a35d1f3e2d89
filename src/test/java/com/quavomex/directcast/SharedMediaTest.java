package com.quavomex.directcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SharedMediaTest
{
    @Test
    public void mediaSharedWithTheAppPlaysOnTheTv() throws Exception
    {
        File file = new File(Environment.getExternalStorageDirectory(), "shared.mp4");
        FileOutputStream out = new FileOutputStream(file);
        // 3000 zero bytes give a known size to match in the receiver's log line.
        out.write(new byte[3000]);
        out.close();
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        String log = Screens.awaitFetched(share(file, receiver));
        // The port and the numeric path segment before the file name are matched by any digits.
        assertTrue(log, log.matches("(?s).*fetched http://127\\.0\\.0\\.1:\\d+/\\d+/shared\\.mp4 video/mp4 3000 bytes.*"));
    }

    @Test
    public void aSharedFileThatCannotBeOpenedIsAnsweredNotFound() throws Exception
    {
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        // The file is never written, so the request for it fails.
        share(new File(Environment.getExternalStorageDirectory(), "missing.mp4"), receiver);
        AndroidHost.await(() -> receiver.getLog().toString().contains("failed"));
        assertTrue(receiver.getLog().toString(), receiver.getLog().toString().matches("(?s).*failed \\S+/missing\\.mp4\\S*: java\\.io\\.IOException: HTTP 404.*"));
    }

    /** Shares the file with the app, as another app does, and follows the player it starts. */
    private static VideoCastManager share(File file, VideoCastManager receiver) throws Exception
    {
        System.setProperty("directcast.address", "127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // bindServices also empties the play queue, so nothing queued by an earlier test plays on.
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class);
        receiver.connect();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4");
        Screens.startPlayer(Robolectric.buildActivity(MainActivity.class, view).setup().get());
        return receiver;
    }

    @After
    public void clear()
    {
        System.clearProperty("directcast.address");
    }
}
