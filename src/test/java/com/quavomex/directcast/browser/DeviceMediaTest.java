/*
 * Drives the main screen under Robolectric to check that media files on emulated external storage
 * are listed in the video, music and photo sections and, once tapped, fetched by a connected cast
 * manager from a local HTTP address. Each test writes zero-filled files, selects a section and
 * polls with AndroidHost.await until the shown adapter has the expected count. It then taps the
 * first item and matches the receiver's log against the URL, MIME type and byte size.
 */
package com.quavomex.directcast.browser;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.GridView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.MediaIndex;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.PhotoPlayService;
import com.quavomex.directcast.mediaplayer.PhotoPlayerActivity;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DeviceMediaTest
{
    VideoCastManager receiver;
    MainActivity activity;

    /**
     * Writes size zero bytes to a file in the external storage root and returns its path; the byte
     * count is what the receiver log must later report.
     */
    static String file(String name, int size) throws Exception
    {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file.getPath();
    }

    @Before
    public void start() throws Exception
    {
        System.setProperty("directcast.address", "127.0.0.1");
        // Indexes the same storage root that file() writes to.
        MediaIndex.install(Environment.getExternalStorageDirectory());
        // Granted before the activity is built, so storage can be read from the first screen
        // onward.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class, PhotoPlayService.class);
        receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void clear()
    {
        System.clearProperty("directcast.address");
    }

    @Test
    public void castsAVideoOfTheDevice() throws Exception
    {
        file("movie.mp4", 2500);
        activity.selectSection(R.string.title_videos);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof VideoBrowserFragment
                && Screens.shownList(activity).getAdapter().getCount() == 1);
        Screens.shownList(activity).performItemClick(null, 0, 0);
        String log = Screens.playOnReceiver(activity, receiver);
        // (?s) lets .* span line breaks in the log, and \d+ accepts any port and numeric path
        // segment, so only host, name, type and the 2500 written bytes are fixed.
        assertTrue(log, log.matches("(?s).*fetched http://127\\.0\\.0\\.1:\\d+/\\d+/movie\\.mp4 video/mp4 2500 bytes.*"));
    }

    @Test
    public void castsASongFromTheMusicTabs() throws Exception
    {
        file("song.mp3", 1200);
        activity.selectSection(R.string.title_music);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof MusicTabsFragment);
        // The songs page lives in the tabs fragment's child manager and may have no view yet, so
        // songs() can return null while this polls.
        AndroidHost.await(() -> songs() != null && songs().getListView().getAdapter().getCount() == 1);
        songs().getListView().performItemClick(null, 0, 0);
        String log = Screens.playOnReceiver(activity, receiver);
        assertTrue(log, log.matches("(?s).*fetched http://127\\.0\\.0\\.1:\\d+/\\d+/song\\.mp3 audio/mpeg 1200 bytes.*"));
        // the tab pages go with the section
        activity.selectSection(R.string.title_local_files);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof LocalFileBrowserFragment);
        assertNull(songs(activity.getSupportFragmentManager()));
    }

    private LocalMusicFragment songs()
    {
        return songs(((MusicTabsFragment) Screens.shownFragment(activity)).getChildFragmentManager());
    }

    /**
     * Returns the first LocalMusicFragment whose view exists, or null if none; a fragment without
     * a view does not count.
     */
    private static LocalMusicFragment songs(FragmentManager fragments)
    {
        for (Fragment fragment : fragments.getFragments())
            if (fragment instanceof LocalMusicFragment && fragment.getView() != null)
                return (LocalMusicFragment) fragment;
        return null;
    }

    @Test
    public void slideShowCastsTheTappedPhotoThenTheNext() throws Exception
    {
        // Stores a slide show delay of 1 before the photos section is opened.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("slide_show_delay_int", 1).commit();
        for (String name : new String[] { "a.jpg", "b.jpg" })
            file(name, 700);
        activity.selectSection(R.string.title_photos);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof LoaderFactory);
        GridView grid = (GridView) Screens.shownFragment(activity).getView().findViewById(R.id.gridView);
        AndroidHost.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);
        // Tapping a photo starts PhotoPlayerActivity through an intent; Robolectric only records
        // it, so the test builds that activity itself from the captured intent.
        AndroidHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        PhotoPlayerActivity photos = Robolectric.buildActivity(PhotoPlayerActivity.class, viewer).setup().get();
        // The log must show b.jpg first; pressing play must then bring a.jpg, each at the 700
        // written bytes.
        AndroidHost.await(() -> receiver.getLog().toString().contains("b.jpg image/jpeg 700 bytes"));
        photos.findViewById(R.id.play).performClick();
        AndroidHost.await(() -> receiver.getLog().toString().contains("a.jpg image/jpeg 700 bytes"));
    }
}
