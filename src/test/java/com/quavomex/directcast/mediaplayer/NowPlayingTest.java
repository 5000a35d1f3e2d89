/*
 * Plays a local play queue of three files on the receiver and drives it from the player screen.
 * The test writes three 5,000,000-byte files to external storage and queues them in the database.
 * It opens the play queue section, plays the first row, then pauses, resumes, skips, and stops.
 * After each control it waits for both the receiver's state and the button's look to change.
 * Finally it checks the order of events in the receiver's log, that the stop was recorded as a
 * cancel, and that the third file was never loaded.
 */
package com.quavomex.directcast.mediaplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playlist.PlayQueueFragment;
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
public class NowPlayingTest
{
    @Test
    public void pausesResumesSkipsAndStopsWhatTheQueuePlays() throws Exception
    {
        // The app's server needs this address to build file URLs for the receiver, and the
        // property is cleared after the test.
        System.setProperty("directcast.address", "127.0.0.1");
        // The HTTP service serves the local files, and the queue service plays the queue.
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class);
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String name : new String[] { "one.mp4", "two.mp4", "three.mp4" })
        {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            FileOutputStream out = new FileOutputStream(file);
            // five seconds of play on the receiver
            out.write(new byte[5000000]);
            out.close();
            // Each file is queued by its title and its path on external storage, with video/mp4 as
            // the type.
            db.addToQueue(name, file.getPath(), null, "video/mp4", 100, 0);
        }
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectSection(R.string.title_play_queue);
        // The queue screen is ready only when it shows all three rows.
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof PlayQueueFragment
                && Screens.shownList(activity).getAdapter().getCount() == 3);
        // Tapping row 0 starts one.mp4 on the receiver.
        Screens.shownList(activity).performItemClick(null, 0, 0);
        DirectCastMediaPlayerActivity screen = Screens.startPlayer(activity);
        Button playPause = (Button) screen.findViewById(R.id.playPause);
        View next = screen.findViewById(R.id.next);

        // The button is clicked only once playback runs and the button is showing, so the click is
        // not lost.
        AndroidHost.await(() -> receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING && playPause.getVisibility() == View.VISIBLE);
        playPause.performClick();
        // After the pause, the button's label switches to Play, and after the resume below it
        // switches back to Pause.
        AndroidHost.await(() -> receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED && "Play".equals(playPause.getText().toString()));
        playPause.performClick();
        AndroidHost.await(() -> receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING && "Pause".equals(playPause.getText().toString()));
        next.performClick();
        // Next loads two.mp4 into the receiver, which then logs that title with its type.
        AndroidHost.await(() -> receiver.getLog().toString().contains("two.mp4 (video/mp4)") && receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING);
        screen.findViewById(R.id.stop).performClick();
        // Stopping leaves the receiver idle and hides the next button.
        AndroidHost.await(() -> receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_IDLE && next.getVisibility() == View.GONE);

        String log = receiver.getLog().toString();
        // (?s) lets . match line breaks, so the pattern checks the order one, pause, play, two,
        // stop across the whole log.
        assertTrue(log, log.matches("(?s).*one\\.mp4 \\(video/mp4\\), pause, play, .*two\\.mp4 \\(video/mp4\\).*, stop.*"));
        // A stop from the screen is recorded as a cancel, not as the end of the media.
        assertTrue(MediaStatus.IDLE_REASON_CANCELED == receiver.getIdleReason());
        // The stop came while two.mp4 was playing, so the queue never advanced to the third file.
        assertFalse(log, log.contains("three.mp4"));
    }

    @After
    public void clear()
    {
        // Clears the address set at the start of the test, so later tests do not inherit it.
        System.clearProperty("directcast.address");
    }
}
