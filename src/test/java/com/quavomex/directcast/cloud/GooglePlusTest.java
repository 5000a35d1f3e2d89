/*
 * Links a Google+ account and opens an album photo on the TV against a local Picasa-style server.
 * Only starting and stopping the server happen in setup. The account, token, receiver, photo
 * service, and a new album all have to be in place before the Cloud section opens, so they are set
 * up inside the test. The test then checks that a search narrows the album grid, opens the new
 * album and its photo, and confirms that the photo viewer makes the receiver fetch that photo from
 * the server.
 */
package com.quavomex.directcast.cloud;

import static com.quavomex.directcast.Screens.awaitFetched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.cloud.googleplus.GooglePlusFragment;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.PhotoPlayService;
import com.quavomex.directcast.mediaplayer.PhotoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaTree;
import standin.PicasaServer;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest
{
    static final String ACCOUNT = "photos.user@example.org";
    PicasaServer server;

    @Before
    public void start() throws Exception
    {
        server = (PicasaServer) new PicasaServer().start();
        // Only one property is set for this store, with no trailing slash.
        System.setProperty("directcast.picasa", server.url());
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void linksAnAccountAndShowsAnAlbumPhotoOnTheTv() throws Exception
    {
        Account account = new Account(ACCOUNT, "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        // The auth token comes from the server, so requests made with it are ones the server will
        // accept.
        accounts.setAuthToken(account, "", server.issueToken());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        AndroidHost.bindServices(PhotoPlayService.class);
        // an album added to the user's photos
        MediaTree.Node holidays = server.tree.add(server.tree.root, "Holidays", null);
        MediaTree.Node sunset = server.tree.add(holidays, "sunset.png", server.tree.byPath("/Photos/beach.png").bytes);
        // The album is added before the section opens, so the first listing already includes it.
        MainActivity activity = CloudLinks.openCloudSection();
        // Google+ links through the same account chooser as Drive, answered with the account name.
        CloudLinks.linkAndOpen(activity, "Google+", link -> {
            Intent chooser = shadowOf(link.get()).getNextStartedActivity();
            shadowOf(link.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        });
        assertEquals(ACCOUNT, CloudLinks.linkedStore(activity).user);

        GridView grid = (GridView) Screens.shownFragment(activity).getView().findViewById(R.id.gridView);
        // Both albums must be listed before the search, so that the search visibly removes one of
        // them.
        AndroidHost.await(() -> Screens.indexOf(grid, "Holidays") >= 0 && Screens.indexOf(grid, "Photos") >= 0);
        // a search lists only the albums that match
        ((GooglePlusFragment) Screens.shownFragment(activity)).onQueryTextSubmit("holi");
        AndroidHost.await(() -> Screens.indexOf(grid, "Photos") < 0 && Screens.indexOf(grid, "Holidays") >= 0);
        // The tap goes by the row's current position, which is looked up after the search has
        // changed the grid.
        grid.performItemClick(null, Screens.indexOf(grid, "Holidays"), 0);
        AndroidHost.await(() -> Screens.indexOf(grid, "sunset.png") >= 0);
        grid.performItemClick(null, Screens.indexOf(grid, "sunset.png"), 0);
        AndroidHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoPlayerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is only set up, not made visible, because this test checks the fetch rather
        // than the layout.
        Robolectric.buildActivity(PhotoPlayerActivity.class, viewer).setup();
        String log = awaitFetched(receiver);
        // sunset.id is assigned when the node is added, and the receiver must have fetched that
        // exact /media/<id> address.
        assertTrue(log, log.contains("fetched " + server.url() + "/media/" + sunset.id + " image/png"));
    }
}
