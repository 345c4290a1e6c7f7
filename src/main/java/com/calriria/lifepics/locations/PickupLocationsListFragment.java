/*
 * Shows pickup stores as a ListView with a progress overlay. onCreateView builds the list and its
 * adapter, and onActivityCreated fills it with a copy of the application-wide satisfying stores.
 * showProgress and setStores toggle between the overlay and the list. Both use views created in
 * onCreateView, so they must not be called before it.
 */
package com.calriria.lifepics.locations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calriria.lifepics.MainApplication;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class PickupLocationsListFragment extends IPickupLocationsFragment {

	private PickupLocationsAdapter mPickupLocationsAdapter;
	private ListView mList;
	private RelativeLayout mProgressBar;

	public static PickupLocationsListFragment createFragment() {
		PickupLocationsListFragment fragment = new PickupLocationsListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		// Retained across configuration changes; onCreate sets this again, so an instance built
		// without this factory is retained too.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_pickup_locations_list"), null);

		mList = (ListView) view.findViewById(ResourceUtils.getId(getActivity(), "lp_pickup_locations_list"));
        mProgressBar = (RelativeLayout) view.findViewById(ResourceUtils.getId(getActivity(), "progress_bar"));

		// The activity serves as both the adapter's context and its click target.
		mPickupLocationsAdapter = new PickupLocationsAdapter(this.getActivity(), this.getActivity());

		mList.setAdapter(mPickupLocationsAdapter);
		// Whenever the adapter count is 0, the ListView shows list_empty_view in place of rows.
		mList.setEmptyView(view.findViewById(ResourceUtils.getId(getActivity(), "list_empty_view")));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Copying into a fresh list means a null or empty application list still yields a non-null
		// empty list, which brings up the empty view.
		List<Store> satisfyingStores = new ArrayList<Store>();
		if (MainApplication.getSatisfyingStores() != null && !MainApplication.getSatisfyingStores().isEmpty()) {
			satisfyingStores.addAll(MainApplication.getSatisfyingStores());
		}

		setStores(satisfyingStores);
	}

	public void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the list's layout space while the overlay shows.
		mList.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void setStores(List<Store> stores) {
		mPickupLocationsAdapter.setStores(stores);

		mList.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
	}

}
