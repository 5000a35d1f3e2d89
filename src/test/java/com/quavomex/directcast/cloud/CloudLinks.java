package com.quavomex.directcast.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.GridView;

import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.Screens;
import com.quavomex.directcast.cloud.oauth.OAuthWebView;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Links a cloud account from the Cloud section as a user does: the store picker, the sign-in
 * activity (whose web page the test stands in for), its result back to the list, then a tap on
 * the account opens its browser.
 */
public class CloudLinks
{
    public interface SignIn
    {
        void signIn(ActivityController<? extends Activity> linkActivity) throws Exception;
    }

    /** The pages a web view opens for this address, following the redirects. */
    public static List<String> pagesOf(String url) throws IOException
    {
        List<String> pages = new ArrayList<String>();
        while (url != null)
        {
            pages.add(url);
            if (!url.startsWith("http"))
                break;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            url = connection.getHeaderField("Location");
        }
        return pages;
    }

    /** The browser's part in a sign-in activity: its web view opens the page it loaded, and each page it is sent on to. */
    public static void browse(Activity signIn) throws IOException
    {
        WebView web = (WebView) signIn.findViewById(R.id.oauthview);
        for (String page : pagesOf(shadowOf(web).getLastLoadedUrl()))
            ((OAuthWebView.PageListener) signIn).pageStarted(page);
    }

    /** The account linked last. */
    public static CloudStoreInfo linkedStore(MainActivity activity)
    {
        CloudStoreInfo last = null;
        for (CloudStoreInfo store : com.quavomex.directcast.database.DatabaseHelper.getInstance(activity).getCloudStores())
            if (last == null || store.storeId > last.storeId)
                last = store;
        return last;
    }

    public static MainActivity openCloudSection() throws Exception
    {
        System.setProperty("directcast.address", "127.0.0.1");
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class);
        // the user let the app read the storage when it first asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectSection(R.string.title_cloud);
        // no frames are drawn here, so the drawer closes at once instead of sliding
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(activity.findViewById(R.id.navigation), false);
        AndroidHost.await(() -> Screens.shownFragment(activity) instanceof CloudListFragment);
        return activity;
    }

    public static void linkAndOpen(MainActivity activity, String type, SignIn signIn) throws Exception
    {
        CloudListFragment list = (CloudListFragment) Screens.shownFragment(activity);
        GridView grid = (GridView) list.getView().findViewById(R.id.gridView);
        int linked = grid.getAdapter().getCount();
        list.onStoreTypeSelected(type);
        Intent request = shadowOf(activity).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup();
        Activity link = controller.get();
        signIn.signIn(controller);
        AndroidHost.await(() -> link.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
        AndroidHost.await(() -> grid.getAdapter().getCount() == linked + 1);
        long storeId = linkedStore(activity).storeId;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((CloudStoreInfo) grid.getAdapter().getItem(i)).storeId == storeId)
                grid.performItemClick(null, i, i);
        AndroidHost.await(() -> !(Screens.shownFragment(activity) instanceof CloudListFragment));
    }
}
