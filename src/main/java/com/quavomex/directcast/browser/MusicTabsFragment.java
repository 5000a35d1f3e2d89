/*
 * Hosts the music browser as three swipeable tabs, Songs, Albums and Artists, each a new fragment
 * created by the pager adapter. The pager uses the child fragment manager, and the tab strip
 * follows the pager. The strip's own state is saved under "tab_state" and restored when the view
 * is created again.
 */
package com.quavomex.directcast.browser;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.quavomex.directcast.litex.R;

public class MusicTabsFragment extends Fragment{
	private ViewPager pager;
	private MusicTabsAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {    
		View v= inflater.inflate(R.layout.fragment_music, container, false);
		
		tabStrip=(PagerSlidingTabStrip)v.findViewById(R.id.tabs);
		pager=(ViewPager)v.findViewById(R.id.pager);
		pagerAdapter=new MusicTabsAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		// A 4dp gap between pages, converted to pixels for the current screen density.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabStrip.setViewPager(pager);


		
		// The strip is bound to the pager before its saved state is restored.
		if(savedInstanceState!=null)
		{
			 final Parcelable state = savedInstanceState.getParcelable("tab_state");
		        if (state != null) {
		            tabStrip.onRestoreInstanceState(state);
		        }
		        
		}
		
		return v;
	}
	
	


	private class MusicTabsAdapter extends FragmentStatePagerAdapter{
		final private String [] tabTitles=new String[]{"Songs","Albums","Artists"};

		public MusicTabsAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		/**
		 * Returning null stores no adapter state in the pager's saved state.
		 */
		@Override
		public android.os.Parcelable saveState() {
			
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions follow tabTitles: 0 is songs, 1 is albums, and any other position gives
			// the artists tab.
			if(position==0)
				return new LocalMusicFragment();
			if(position==1)
				return new AlbumFragment();
			return new ArtistFragment();
		}
		
		
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// tabStrip is null if onCreateView has not run, so the strip's state is written only when
		// it exists.
		if(outState!=null&&tabStrip!=null)
			outState.putParcelable("tab_state", tabStrip.onSaveInstanceState());
	}
}
