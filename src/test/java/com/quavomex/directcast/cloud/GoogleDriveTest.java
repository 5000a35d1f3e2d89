/*
 * Runs the Google Drive section against a local server. Instead of a web sign-in, the test puts an
 * account and a server-issued token into the shadow AccountManager and answers the app's account
 * chooser with that account's name. One test casts a video and expects the receiver to fetch the
 * Drive download address with the token in its query. Another submits a search while a folder is
 * still loading and waits for the AsyncTask serial executor to drain, so that only the search
 * result remains. The last resolves a queued file id to its title and type.
 */
package com.quavomex.directcast.cloud;

import static com.quavomex.directcast.Screens.open;
import static com.quavomex.directcast.Screens.playOnReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.cloud.googledrive.DriveFileResolver;
import com.quavomex.directcast.cloud.googledrive.GoogleDriveFragment;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest
{
    static final String ACCOUNT = "drive.user@example.org";
    DriveServer server;
    String token;
    MainActivity activity;

    @Before
    public void linkAccount() throws Exception
    {
        server = (DriveServer) new DriveServer().start();
        // The trailing slash is part of the base address the app receives.
        System.setProperty("directcast.drive", server.url() + "/");
        Account account = new Account(ACCOUNT, "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        // the token the device holds for the Drive scope, as the credential asks for it
        token = server.issueToken();
        accounts.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive.readonly", token);
        // Without GET_ACCOUNTS the app could not list the device account that the chooser returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity = CloudLinks.openCloudSection();
        CloudLinks.linkAndOpen(activity, "Google Drive", link -> {
            Intent chooser = shadowOf(link.get()).getNextStartedActivity();
            // The chooser is answered with RESULT_OK and the account name, just as the system
            // picker returns a choice.
            shadowOf(link.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        });
        assertEquals(ACCOUNT, CloudLinks.linkedStore(activity).user);
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void castsAVideoFromItsDownloadAddress() throws Exception
    {
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        open(activity, "Movies");
        open(activity, "clip.mp4");
        String log = playOnReceiver(activity, receiver);
        // The receiver fetches the download address directly, with alt=media and the device's
        // token in the query, not through the app's server.
        assertTrue(log, log.contains("fetched " + server.url() + "/download/2?alt=media&access_token=" + token + " video/mp4 4000 bytes"));
    }

    @Test
    public void aSearchWhileAFolderLoadsListsOnlyWhatItFinds() throws Exception
    {
        open(activity, "Movies");
        // the search comes before the folder's page has loaded
        ((GoogleDriveFragment) Screens.shownFragment(activity)).onQueryTextSubmit("clip");
        // both loads have ended once the loads' executor runs what comes after them
        AtomicBoolean ended = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        AndroidHost.await(() -> ended.get());
        // The loads' results are posted back to the main thread, so the main looper is idled
        // before the adapter is read.
        ShadowLooper.idleMainLooper();
        // The folder's own listing must not be merged into the results, which leaves only the
        // single match.
        assertEquals(1, Screens.shownList(activity).getAdapter().getCount());
        assertEquals("clip.mp4", ((MediaItem) Screens.shownList(activity).getAdapter().getItem(0)).getDisplayName());
    }

    @Test
    public void queuedFileResolves() throws Exception
    {
        QueueItem queued = new QueueItem();
        queued.fileSize = CloudLinks.linkedStore(activity).storeId;
        queued.filePath = "5";
        // Id 5 is beach.png on this server, and its type is reported as image/png.
        MediaItem photo = DriveFileResolver.resolve(queued);
        assertEquals("beach.png", photo.getTitle());
        assertEquals("image/png", photo.getMimeType());
    }
}
