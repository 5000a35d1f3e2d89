package com.quavomex.directcast;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.permissions.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The main window: a navigation drawer with the app's sections, each shown as a fragment.
 */
public class MainActivity extends BaseActivity
{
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
                selectSection(SECTIONS[position]);
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_navigation, R.string.close_navigation);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Shows the section with this title, or starts the activity of an entry. */
    public void selectSection(int titleRes)
    {
        drawerLayout.closeDrawer(navigation);
        Intent intent = createEntryIntent(titleRes);
        if (intent != null)
        {
            startActivity(intent);
            return;
        }
        for (int i = 0; i < SECTIONS.length; i++)
            if (SECTIONS[i] == titleRes)
                navigation.setItemChecked(i, true);
        setTitle(titleRes);
        getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = createSection(titleRes);
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    private Fragment createSection(int titleRes)
    {
        switch (titleRes)
        {
            default:
                return null;
        }
    }

    private Intent createEntryIntent(int titleRes)
    {
        switch (titleRes)
        {
            default:
                return null;
        }
    }

    /** Shows a fragment over the current one, on the back stack. */
    public void showFragment(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(navigation))
        {
            drawerLayout.closeDrawer(navigation);
            return;
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof BackHandler && ((BackHandler) shown).goBack())
            return;
        super.onBackPressed();
    }
}
