package com.quavomex.directcast;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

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
        System.setProperty("directcast.address", "127.0.0.1");
        File file = new File(Environment.getExternalStorageDirectory(), "shared.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[3000]);
        out.close();
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class);
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        String log = Screens.playOnReceiver(activity, receiver);
        assertTrue(log, log.matches("(?s).*fetched http://127\\.0\\.0\\.1:\\d+/\\d+/shared\\.mp4 video/mp4 3000 bytes.*"));
        System.clearProperty("directcast.address");
    }
}
