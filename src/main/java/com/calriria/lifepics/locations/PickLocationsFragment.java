package com.calriria.lifepics.locations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.List;

/**
 * Hosts a two-page pager, with the list at 0 and the map at 1. Pager and action bar tabs are kept
 * in step in both directions.
 */
public class PickLocationsFragment extends Fragment implements ActionBar.TabListener {
	private ViewPager pager;
	private FragmentPagerAdapter adapter;
	
	private class PagerAdapter extends FragmentPagerAdapter
	{
		public PagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// Any position other than 0 returns the map fragment. getCount limits positions to 0
			// and 1.
			if (position == 0) {
				return mListFragment;
			} else {
				return mMapFragment;
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The manager hands back the page it already holds for a position, as when this view
			// is made again. That page is the one on screen, so it is the one that gets the stores.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				mListFragment = (PickupLocationsListFragment) fragment;
			} else {
				mMapFragment = (PickupLocationsMapFragment) fragment;
			}
			return fragment;
		}
	}
	
	private PickupLocationsListFragment mListFragment;
	private PickupLocationsMapFragment mMapFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_pick_locations"), null);
		
		pager = (ViewPager) v.findViewById(ResourceUtils.getId(getActivity(), "lp_pager"));
        // Pages are added through the activity's fragment manager, not a child manager.
        adapter = new PagerAdapter(getActivity().getSupportFragmentManager());
        pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				((PickupLocationsActivity) getActivity()).setTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// The page fragments are created here, and replaced by the pages the manager already holds
		// when the pager shows them. showProgress and setStores depend on them, so they must not be
		// called before onCreateView has run.
		mMapFragment = PickupLocationsMapFragment.createFragment();
		mListFragment = PickupLocationsListFragment.createFragment();
		
		return v;
	}
	
	public void showProgress() {
		mListFragment.showProgress();
	}
	
	public void notifyDataSetChanged()
	{
		adapter.notifyDataSetChanged();
	}
	
	public void setStores(List<Store> stores)
	{
		// The list and the map receive the same list instance.
		mListFragment.setStores(stores);
		mMapFragment.setStores(stores);
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// A tab tap moves the pager. The resulting page change calls setTab, which keeps tab and
		// page aligned.
		pager.setCurrentItem(tab.getPosition()); 
	}

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }
}
