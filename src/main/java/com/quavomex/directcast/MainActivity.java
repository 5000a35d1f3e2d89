/*
 * Runs the app's main window: a drawer list built from SECTIONS drives selectSection, which either
 * starts a separate activity for settings, code redeeming and rating, or shows a top-level
 * fragment in content_frame after clearing the back stack. Browsers opened from those sections,
 * for a samba host, a UPnP device or a cloud store, are pushed with showFragment on top, so Back
 * walks down through them. Back first closes the drawer and then lets a fragment implementing
 * BackHandler consume it. Media shared with the app is handed to CastApplication on creation.
 */
package com.quavomex.directcast;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavomex.directcast.browser.LoaderFactory;
import com.quavomex.directcast.browser.LocalFileBrowserFragment;
import com.quavomex.directcast.browser.MusicTabsFragment;
import com.quavomex.directcast.browser.VideoBrowserFragment;
import com.quavomex.directcast.cloud.CloudListFragment;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.cloud.box.BoxFragment;
import com.quavomex.directcast.cloud.dropbox.DropboxBrowseFragment;
import com.quavomex.directcast.cloud.facebook.FacebookFragment;
import com.quavomex.directcast.cloud.googledrive.GoogleDriveFragment;
import com.quavomex.directcast.cloud.googleplus.GooglePlusFragment;
import com.quavomex.directcast.cloud.onedrive.OneDriveFragment;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.network.SmbHostListFragment;
import com.quavomex.directcast.network.samba.SmbFileBrowserFragment;
import com.quavomex.directcast.network.samba.SmbHostInfo;
import com.quavomex.directcast.network.upnp.UpnpDeviceItem;
import com.quavomex.directcast.network.upnp.UpnpFileBrowser;
import com.quavomex.directcast.permissions.BaseActivity;
import com.quavomex.directcast.playlist.PlayListFragment;
import com.quavomex.directcast.playlist.PlayQueueFragment;
import com.quavomex.directcast.promotion.RedeemCodeActivity;
import com.quavomex.directcast.rating.RatingActivity;
import com.quavomex.directcast.settings.CastPreference;
import com.quavomex.directcast.util.UriMediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The main window: a navigation drawer with the app's sections, each shown as a fragment.
 */
public class MainActivity extends BaseActivity
{
    /**
     * The order is the drawer order: a tap at position i selects SECTIONS[i], so reordering this
     * array reorders the list and its checks together.
     */
    private static final int[] SECTIONS = { R.string.title_local_files, R.string.title_photos, R.string.title_videos,
            R.string.title_music, R.string.title_network, R.string.title_cloud, R.string.title_play_queue,
            R.string.title_play_lists, R.string.title_settings, R.string.title_redeem_code, R.string.title_rating };

    private DrawerLayout drawerLayout;
    private ListView navigation;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigation = (ListView) findViewById(R.id.navigation);

        List<String> titles = new ArrayList<String>();
        for (int section : SECTIONS)
            titles.add(getString(section));
        navigation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        navigation.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 selects local files; position 8 selects settings, which starts
                // CastPreference instead of a fragment.
                selectSection(SECTIONS[position]);
            }
        });

        // The toggle listens to the drawer so the action bar icon follows its open and closed
        // state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_navigation, R.string.close_navigation);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        receiveMedia(getIntent());
        // Only on a first start: after recreation the fragment manager restores the shown
        // fragment, so replacing it or reopening the drawer would discard that state.
        if (savedInstanceState == null)
        {
            selectSection(SECTIONS[0]);
            drawerLayout.openDrawer(navigation);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Synced after the activity has restored the drawer's saved state, so the icon matches it.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes the home button to open or close the drawer; other items go to the
        // superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Shows the section with this title, or starts the activity of an entry. */
    public void selectSection(int titleRes)
    {
        // Closed first, so an activity entry also leaves the drawer shut when the user returns.
        drawerLayout.closeDrawer(navigation);
        Intent intent = createEntryIntent(titleRes);
        if (intent != null)
        {
            startActivity(intent);
            // An entry leaves the checked row, the title and the shown fragment as they were.
            return;
        }
        // Matches by title id, so the checked row follows a selection made in code as well as a
        // tap.
        for (int i = 0; i < SECTIONS.length; i++)
            if (SECTIONS[i] == titleRes)
                navigation.setItemChecked(i, true);
        setTitle(titleRes);
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry at once, so
        // browsers pushed by showFragment do not stay over the new section.
        getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = createSection(titleRes);
        // Replaced without addToBackStack, so Back from a section goes to the activity's default
        // handling; a title in neither switch changes the title but leaves the content.
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    private Fragment createSection(int titleRes)
    {
        switch (titleRes)
        {
            case R.string.title_local_files:
                return new LocalFileBrowserFragment(Environment.getExternalStorageDirectory().getPath());
            case R.string.title_photos:
                return new LoaderFactory();
            case R.string.title_videos:
                return new VideoBrowserFragment();
            case R.string.title_music:
                return new MusicTabsFragment();
            case R.string.title_network:
                return new SmbHostListFragment();
            case R.string.title_cloud:
                return new CloudListFragment();
            case R.string.title_play_queue:
                return new PlayQueueFragment();
            case R.string.title_play_lists:
                return new PlayListFragment();
            default:
                return null;
        }
    }

    private Intent createEntryIntent(int titleRes)
    {
        switch (titleRes)
        {
            case R.string.title_settings:
                return new Intent(this, CastPreference.class);
            case R.string.title_redeem_code:
                return new Intent(this, RedeemCodeActivity.class);
            case R.string.title_rating:
                return new Intent(this, RatingActivity.class);
            default:
                return null;
        }
    }

    /** Media shared with the app (VIEW or SEND) plays once a section is shown and the receiver is connected. */
    private void receiveMedia(Intent intent)
    {
        // SEND carries the item in EXTRA_STREAM; any other action, VIEW included, uses the
        // intent's data URI.
        Uri uri = Intent.ACTION_SEND.equals(intent.getAction()) ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        // A launch without media leaves any earlier received item in place.
        if (uri != null)
            CastApplication.setReceivedMedia(new UriMediaSource(uri));
    }

    public void openSmbHost(SmbHostInfo host)
    {
        // The host URL goes in the fragment's arguments under url; it is pushed on the back stack
        // like every browser here.
        showFragment(withArgument(new SmbFileBrowserFragment(), "url", host.getUrl()));
    }

    public void openDevice(UpnpDeviceItem device)
    {
        showFragment(withArgument(new UpnpFileBrowser(), "device_udn", device.getUdn()));
    }

    /** Shows the browser of a cloud store, by its type. */
    public void openCloudStore(CloudStoreInfo info)
    {
        Fragment fragment;
        // Types are matched exactly and case-sensitively; an unknown type returns before anything
        // is shown.
        if ("Dropbox".equals(info.type))
            fragment = new DropboxBrowseFragment();
        else if ("Google Drive".equals(info.type))
            fragment = new GoogleDriveFragment();
        else if ("Google+".equals(info.type))
            fragment = new GooglePlusFragment();
        else if ("Facebook".equals(info.type))
            fragment = new FacebookFragment();
        else if ("OneDrive".equals(info.type))
            fragment = new OneDriveFragment();
        else if ("Box".equals(info.type))
            fragment = new BoxFragment();
        else
            return;
        Bundle args = new Bundle();
        args.putParcelable("store_info", info);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    private static Fragment withArgument(Fragment fragment, String key, String value)
    {
        Bundle args = new Bundle();
        // A new Bundle replaces any arguments the fragment had; it must be set before the fragment
        // is added.
        args.putString(key, value);
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows a fragment over the current one, on the back stack. */
    public void showFragment(Fragment fragment)
    {
        // commit is asynchronous, and like any commit it throws IllegalStateException after the
        // activity has saved its state.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer and does nothing else.
        if (drawerLayout.isDrawerOpen(navigation))
        {
            drawerLayout.closeDrawer(navigation);
            return;
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A shown fragment implementing BackHandler gets the next chance; true from goBack ends
        // handling there.
        if (shown instanceof BackHandler && ((BackHandler) shown).goBack())
            return;
        super.onBackPressed();
    }
}
