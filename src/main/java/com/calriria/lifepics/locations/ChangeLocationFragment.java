/*
 * Screen for choosing where to search for stores: a text field with a search button, and a list
 * whose first row asks for the current location and whose other rows are earlier entries. Every
 * choice is handed to the host, which the code casts getActivity() to PickupLocationsActivity, so
 * the fragment only works inside that activity. A typed zip code is saved to the location history
 * before the search starts. A picked history entry is searched without being saved again. Showing
 * the fragment raises the soft keyboard and hiding it lowers it.
 */
package com.calriria.lifepics.locations;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calriria.lifepics.MainApplication;
import com.calriria.lifepics.model.LifePicsPreferences;
import com.calriria.lifepics.utils.AlertUtils;
import com.calriria.lifepics.utils.ResourceUtils;

public class ChangeLocationFragment extends Fragment {

	private EditText mLocationField;
	private ListView mList;
	private ImageView mSearchButton;
	private ChangeLocationAdapter mChangeLocationAdapter;
	
	/**
	 * The arguments Bundle is empty, and the fragment reads none.
	 */
	public static ChangeLocationFragment createFragment()
	{
		ChangeLocationFragment frag = new ChangeLocationFragment();
		
		Bundle args = new Bundle();
		
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(ResourceUtils.getLayout(getActivity(),"lp_fragment_change_location"), null);

		mLocationField=(EditText) v.findViewById(ResourceUtils.getId(getActivity(), "lp_edit_location"));
		mList=(ListView) v.findViewById(ResourceUtils.getId(getActivity(), "lp_change_location_list"));
		mSearchButton=(ImageView) v.findViewById(ResourceUtils.getId(getActivity(), "lp_search_button"));
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the adapter's Current Location row. Row n maps to history entry n - 1,
				// the same shift the adapter's getView uses.
				if (position == 0) {
					((PickupLocationsActivity) getActivity()).checkForStoresNearby();
				} else {
					String zipcode = mChangeLocationAdapter.getItem(position-1);
					((PickupLocationsActivity) getActivity()).checkForStoresNearZipcode(zipcode);
				}
			}
		});
		
		mLocationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// Fires on the keyboard's search action, or on any key-down event the field
		    	// reports. Returning true consumes the event, and that includes the case where an
		    	// alert is shown.
		    	if (actionId == EditorInfo.IME_ACTION_SEARCH || ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN)))) {
		    		String zipcode = mLocationField.getText().toString();
					// The same five-digit check as the search button's.
					if (MainApplication.getDigits(zipcode).length() != 5) {
						AlertUtils.showSimpleAlert(getActivity(), ResourceUtils.getString(getActivity(), "lp_bad_zip_code_title"), ResourceUtils.getString(getActivity(), "lp_bad_zip_code"));
						return true;
					}

					// What is saved and searched is the field's text as typed. The five-count
					// applies only to what getDigits returns for it.
					LifePicsPreferences prefs = new LifePicsPreferences(getActivity());
					prefs.addLocationEntryHistory(zipcode);

		    		((PickupLocationsActivity) getActivity()).checkForStoresNearZipcode(zipcode);
		    		return true;
		    	}
		    	return false;
		    }
		});
		
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String zipcode = mLocationField.getText().toString();
                String zipCodeDigits = MainApplication.getDigits(zipcode);

                // Any count other than 5 shows the alert and starts no search. That covers empty
                // text, which gives a count of 0.
                if (zipCodeDigits.length() != 5) {
                    AlertUtils.showSimpleAlert(getActivity(), ResourceUtils.getString(getActivity(), "lp_bad_zip_code_title"), ResourceUtils.getString(getActivity(), "lp_bad_zip_code"));
                } else {
                    LifePicsPreferences prefs = new LifePicsPreferences(getActivity());
                    prefs.addLocationEntryHistory(zipcode);

                    ((PickupLocationsActivity) getActivity()).checkForStoresNearZipcode(zipcode);
                }
			}
		});
		
		configureView(v);
		
		return v;
	}
	
	private void configureView(View v)
	{
		// The adapter reads the history when it is built. onCreateView runs again when the view is
		// recreated, so a new view gets the history as it stands then.
		mChangeLocationAdapter=new ChangeLocationAdapter(getActivity());
		
		mList.setAdapter(mChangeLocationAdapter);
	}
	
	public void showKeyboard()
	{
		InputMethodManager im=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(mLocationField, 0);
	}
	
	public void hideKeyboard()
	{
		InputMethodManager im=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(mLocationField.getWindowToken(), 0);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		// Runs when a FragmentTransaction shows or hides this fragment. The activity does that for
		// its location menu item, before a search and on back.
		if (hidden==false)
		{
			showKeyboard();
		}
		else
		{
			hideKeyboard();
		}
	}
	
}
