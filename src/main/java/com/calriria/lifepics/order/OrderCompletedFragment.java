/*
 * Fills the screen shown after an order is placed, using the store held by the ShoppingCart
 * singleton. onCreateView finds each widget by resource name and then calls configureView.
 * configureView builds the pickup message and the phone label and wires the buttons. Those buttons
 * open map directions, open the dialer with the store number, or pass control to WorkflowUtils to
 * continue or cancel the photo order.
 */
package com.calriria.lifepics.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.utils.WorkflowUtils;

public class OrderCompletedFragment extends Fragment {
	
	// Views
	private TextView mPickupDescriptionTextView;
	private Button mDirectionsButton;
	private Button mCallStoreButton;
	private Button mContinueButton;
	private Button mDoneButton;
	
	public static OrderCompletedFragment createFragment() {
		return new OrderCompletedFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceUtils
			.getLayout(getActivity(), "lp_fragment_order_completed"), null);

		mDirectionsButton = (Button) v.
			findViewById(ResourceUtils.getId(getActivity(), 
				"lp_btn_directions"));
		
		mCallStoreButton = (Button) v.
				findViewById(ResourceUtils.getId(getActivity(), 
					"lp_btn_call_store"));
		
		mPickupDescriptionTextView = (TextView) v.
			findViewById(ResourceUtils.getId(getActivity(), 
				"lp_txt_pickup_description"));

		mContinueButton = (Button) v.
			findViewById(ResourceUtils.getId(getActivity(),
				"lp_btn_continue_shopping"));
		
		mDoneButton = (Button) v.
			findViewById(ResourceUtils.getId(getActivity(), 
				"lp_btn_done"));
			
		configureView(v);
		
		setRetainInstance(true);
		
		return v;
	}
	
	private void configureView(View v) {
		
		// The cart must already hold a store here, because its merchant name, address and phone
		// number are read straight away.
		Store store = ShoppingCart.getInstance().getStore();
		// ResourceUtils looks up the id of a format string, and Fragment.getString fills it with
		// the merchant name and the upper-cased full address. The result is parsed as HTML further
		// down.
		String storeDescription = getString(
			ResourceUtils.getString(getActivity(), 
			"lp_order_is_in_message"),
			store.getMerchantName(), 
			store.getFullAddress().toUpperCase()
		);
		
		// The label shows the phone number parsed as HTML, while the dial handler builds its URI
		// from the raw number.
		mCallStoreButton.setText(Html.fromHtml(store.getPhoneNumber()));
		
		mDirectionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start an intent to invoke the maps app and get directions
				Store store = ShoppingCart.getInstance().getStore();
				// Builds a maps web link with an empty start address and the store's latitude and
				// longitude as the destination. ACTION_VIEW then opens it in whichever app handles
				// the link.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	                    Uri.parse("http://maps.google.com/maps?saddr=&daddr=" 
	                    		+ store.getLatitude() + "," + store.getLongitude()));
				startActivity(intent);
			}
		});
		
		mCallStoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Make the phone call to the store
				String uri = "tel:" + ShoppingCart.getInstance().getStore().getPhoneNumber() ;
				// ACTION_DIAL opens the dialer with the number already entered but does not place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});
		
		mPickupDescriptionTextView.setText(Html.fromHtml(storeDescription));
		
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkflowUtils.continuePhotoOrder(getActivity());
			}
		});

		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkflowUtils.cancelPhotoOrder(getActivity());
			}
		});
	}
}
