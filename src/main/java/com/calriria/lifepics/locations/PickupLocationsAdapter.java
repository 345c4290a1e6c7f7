/*
 * Backs the pickup-store list. setStores copies and sorts the given stores into the adapter's own
 * list and refreshes the view. getView builds each row with a logo, name, address plus distance,
 * and a price line. Tapping a row passes that store to the hosting activity's selectStore, so the
 * activity given to the constructor must be a PickupLocationsActivity. Layouts and view ids are
 * looked up by name through ResourceUtils at run time.
 */
package com.calriria.lifepics.locations;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PickupLocationsAdapter extends BaseAdapter {

	/**
	 * Starts empty and is only cleared and refilled in place by setStores, so a new adapter
	 * reports a count of 0.
	 */
	private List<Store> mStores = new ArrayList<Store>();
	private LayoutInflater mInflater;
	private Activity activity;
    private Context context;

    /**
     * The context drives inflation and resource lookup by name. The activity is used for logos,
     * strings and the click callback, which casts it to PickupLocationsActivity.
     */
    public PickupLocationsAdapter(Context context, Activity activity) {
		mInflater = LayoutInflater.from(context);
        this.activity = activity;
        this.context = context;
	}

	@Override
	public Store getItem(int position) {
		if (mStores != null) {
			return mStores.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids follow list order and change whenever
		// setStores reorders the stores.
		return position;
	}

	@Override
	public int getCount() {
		if (mStores != null) {
			return mStores.size();
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a fresh row; convertView is not reused.
        View view = mInflater.inflate(ResourceUtils.getLayout(context, "lp_list_item_store"), null);

		final Store store = getItem(position);
        ImageView logoImageView = (ImageView) view.findViewById(ResourceUtils.getId(context, "lp_img_store_logo"));
		TextView nameTextView = (TextView) view.findViewById(ResourceUtils.getId(context, "lp_txt_store_name"));
		TextView addressTextView = (TextView) view.findViewById(ResourceUtils.getId(context, "lp_txt_store_address"));
		TextView priceTextView = (TextView) view.findViewById(ResourceUtils.getId(context, "lp_txt_store_price"));

        // A locally supplied merchant logo wins; otherwise Picasso loads the generic logo URL into
        // the image view asynchronously.
        Drawable betterLogo = store.getBetterMerchantLogo(activity);
        if (betterLogo != null) {
            logoImageView.setImageDrawable(betterLogo);
        } else {
            Picasso.with(activity).load(store.getGenericMerchantLogoUrl()).into(logoImageView);
        }

		nameTextView.setText(store.getStoreName());
		// The distance text from the store is appended in parentheses after the full address.
		addressTextView.setText(store.getFullAddress() + " (" + store.getDistanceFromUserLocation() + ")");
		
		// The formatted string resource receives the subtotal's toString, or "0.0" when the store
		// has no subtotal for the cart.
		String priceString = activity.getString(ResourceUtils.getString(context, "lp_price_plus_tax"),
                (store.getSubtotalForCart() != null) ? store.getSubtotalForCart().toString() : "0.0");
			
		priceTextView.setText(priceString);;

		// The final store is captured by the listener, so each row reports its own store no matter
		// when it is tapped.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((PickupLocationsActivity) activity).selectStore(store);
			}
		});

		return view;
	}
	
	/**
	 * Copies the caller's list, nearest first (stores come in as their products arrive), so later
	 * changes to that list do not show until this is called again.
	 */
	public void setStores(List<Store> stores) {
		// A null argument throws at addAll after the old rows have already been cleared.
		mStores.clear();		
		mStores.addAll(stores);
		// Ordering comes from Store's own Comparable implementation; notifyDataSetChanged then
		// makes the ListView re-query getCount and getView.
		Collections.sort(mStores);
		notifyDataSetChanged();
	}
}
