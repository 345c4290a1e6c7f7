/*
 * Drives the bottom navigation bar of the photo ordering flow, which has a back area, a photo
 * count, a middle area and an advance button. onCreateView inflates the layout and finds each
 * widget by resource name, then configureView attaches the click handlers and draws the first
 * state. The parent OrderActivity moves the bar between screens through setOrderMode and updates
 * the count through setPhotoAndPrintCount. Each change runs updateButtonStatus, which sets labels,
 * arrows, colours and visibility from the current mode, the current folder and the ShoppingCart
 * singleton. The advance handler reads the same mode and cart to open the quantification screen,
 * open the cart or show an alert.
 */
package com.calriria.lifepics.order;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calriria.lifepics.cart.CartActivity;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.SourceFolder;
import com.calriria.lifepics.utils.AlertUtils;
import com.calriria.lifepics.utils.ImageUtils;
import com.calriria.lifepics.utils.ResourceUtils;

/**
 * The host activity must be an OrderActivity, because configureView and the click handlers cast
 * getActivity() to that type.
 */
public class OrderBarFragment extends Fragment {
	
	// Views
	private RelativeLayout mPreviousHolder;
	private TextView mPreviousButton;
	private TextView mPhotoCountTextView;
	private RelativeLayout mAdvanceHolder;
	private TextView mAdvanceButton;
	private ImageView mForwardArrow;
	private ImageView mBackArrow;
	private LinearLayout mMiddleHolder;
	
	// Images for the arrows
	private Drawable mPreviousPointer;
	/**
	 * These are primary-tinted copies of the back and forward arrows, built in onActivityCreated.
	 * Every mode except quantification puts mNextPointer back on the forward arrow after
	 * quantification has swapped in the cart icon.
	 */
	private Drawable mNextPointer;
	
	// State
	private int mCurrentOrderMode;
	/**
	 * Its name labels the back button in the photos and full-size modes. When it is null, the
	 * generic image-source label is used instead.
	 */
	private SourceFolder mCurrentFolder;
	
	/**
	 * Attaches an empty arguments bundle, so the fragment is created without any parameters.
	 */
	public static OrderBarFragment createFragment() {
		OrderBarFragment f = new OrderBarFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceUtils
			.getLayout(getActivity(), "lp_fragment_order_cart_bar"), null);
		
		// Each newly created view starts in photo-sources mode. onActivityCreated then reapplies
		// this mode together with whatever folder is stored in mCurrentFolder.
		mCurrentOrderMode = OrderActivity.ORDER_MODE_PHOTO_SOURCES;
		
		// Configure views
		mPreviousHolder = (RelativeLayout) v.
			findViewById(ResourceUtils.getId(getActivity(),
				"lp_back_holder"));
		
		mPreviousButton = (TextView) v.
			findViewById(ResourceUtils.getId(getActivity(),
				"lp_btn_back"));
		
		mAdvanceHolder = (RelativeLayout) v.
			findViewById(ResourceUtils.getId(getActivity(), 
				"lp_forward_holder"));
		
		mAdvanceButton = (TextView) v.
			findViewById(ResourceUtils.getId(getActivity(),
				"lp_btn_forward"));

		mPhotoCountTextView = (TextView) v.
			findViewById(ResourceUtils.getId(getActivity(),
					"lp_txt_photo_count"));
		
		mForwardArrow = (ImageView) v
			.findViewById(ResourceUtils.getId(getActivity(),
				"lp_fwd_arrow"));
			
		mBackArrow = (ImageView) v
				.findViewById(ResourceUtils.getId(getActivity(),
					"lp_back_arrow"));
		
		mMiddleHolder = (LinearLayout) v.
			findViewById(ResourceUtils.getId(getActivity(),
				"lp_middle_holder"));

		// This call must come after all the lookups above, because configureView attaches
		// listeners to these fields and calls updateButtonStatus, which reads them.
		configureView(v);
		
		// Keeps this fragment instance, including its mode and folder fields, when the activity is
		// recreated.
		setRetainInstance(true);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reapplies the stored mode once the activity exists. The arrow images are then set to
		// their tinted defaults by the lines below.
		setOrderMode(mCurrentOrderMode, mCurrentFolder);
		
		// Configure arrow images
		Bitmap bm = ImageUtils
			.getBitmapWithPrimaryTint(getActivity(), ResourceUtils.getDrawable(
					getActivity(), "btn_back_arrow"));
		// Wraps the tinted bitmap with this fragment's resources so that it is drawn at the
		// display density.
		mPreviousPointer = new BitmapDrawable(getResources(), bm);
		
		bm = ImageUtils.getBitmapWithPrimaryTint(getActivity(), ResourceUtils
			.getDrawable(getActivity(), "btn_forward_arrow"));
		mNextPointer = new BitmapDrawable(getResources(), bm);
			
		// Set the defaults for the previous/next arrows
		mForwardArrow.setImageDrawable(mNextPointer);
		mBackArrow.setImageDrawable(mPreviousPointer);	
	}

	/**
	 * A function that allows the parent activity to update the number of 
	 * photos in the user's cart; the print count is not shown
	 * 
	 * @param photoCount	Number of photos in user's cart
	 * @param printCount	Total number of prints for all photos
	 */
	public void setPhotoAndPrintCount(int photoCount, int printCount) {
		// A call made before onCreateView has found the count view is dropped rather than stored,
		// so the count is not shown until the next call.
		if (mPhotoCountTextView != null) {
			mPhotoCountTextView.setText(Integer.toString(photoCount));
		}
	}
	
	/**
	 * Update order mode
	 * @param orderMode Order mode to set
	 */
	public void setOrderMode(int orderMode) {
		setOrderMode(orderMode, null);
	}
	
	/**
	 * Update order mode and current folder
	 * @param orderMode Order mode to set
	 * @param folder Current folder to set
	 */
	public void setOrderMode(int orderMode, SourceFolder folder) {
		mCurrentOrderMode = orderMode;
		// The folder is replaced even when null is passed, so setOrderMode(int) clears any folder
		// set earlier.
		mCurrentFolder = folder;
		
		updateButtonStatus();
	}
	
	/**
	 * Works out every label, arrow, colour and visibility of the bar from mCurrentOrderMode,
	 * mCurrentFolder and the ShoppingCart singleton. It does nothing until the views have been
	 * inflated, because mPreviousHolder is null before then.
	 */
	public void updateButtonStatus() {
		if (mPreviousHolder != null) {
			
			if (getView() != null) {
				// Makes the whole bar visible again, which undoes the GONE set by full-size mode.
				getView().setVisibility(View.VISIBLE);
			}
			
			boolean isSelectedImages = ShoppingCart.getInstance().getSelectedImages().size() > 0;
			boolean isCartItems = ShoppingCart.getInstance().getCart().getCartItems().size() > 0;
			// For example, 3 cart items and no selected images gives true, so the advance label
			// offers a return to the cart, which is where the advance click then goes. Any
			// selected image makes it false, and the label points to size and quantity.
			boolean isCartItemsAndNoSelectedImages = isCartItems && !isSelectedImages;
			
			// Always make back button visible
			mPreviousHolder.setVisibility(View.VISIBLE);
			
			if (getView() != null) {
				getView().setVisibility(View.VISIBLE);
			} 
			
			switch (mCurrentOrderMode) {
				// On the first screen the back area is made INVISIBLE rather than GONE, so it
				// keeps its space in the layout.
				case OrderActivity.ORDER_MODE_PHOTO_SOURCES:
					// On the first screen
					mPreviousHolder.setVisibility(View.INVISIBLE);
					
					if (isCartItemsAndNoSelectedImages) {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_return_to_cart"));
					} else {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_size_and_quantity"));
					}
					
					break;
				case OrderActivity.ORDER_MODE_PHOTO_ALBUMS:
					mPreviousButton.setText(ResourceUtils.getString(getActivity(), "lp_source"));
					mForwardArrow.setImageDrawable(mNextPointer);
					
					mAdvanceHolder.setBackgroundColor(getResources()
						.getColor(ResourceUtils.getColor(getActivity(), 
								"lp_transparent")));
					// Clearing the background after setting the colour leaves the holder with no
					// background at all. This also removes the green rounded shape applied in
					// quantification mode.
					mAdvanceHolder.setBackgroundDrawable(null);
					mAdvanceButton.setTextColor(getResources()
						.getColor(ResourceUtils.getColor(getActivity(),
							"lp_primary_tint_color")));
				
					if (isCartItemsAndNoSelectedImages) {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_return_to_cart"));
					} else {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_size_and_quantity"));
					}
					
					break;
				case OrderActivity.ORDER_MODE_PHOTO_PHOTOS:
					
					// Back button shows the current folder name
					if (mCurrentFolder != null) {
						mPreviousButton.setText(mCurrentFolder.getName());
					} else {
						mPreviousButton.setText(ResourceUtils.getString(getActivity(), "lp_image_source"));
					}
					
					// Reset the next arrow
					mForwardArrow.setImageDrawable(mNextPointer);
										
					mAdvanceHolder.setBackgroundColor(getResources()
						.getColor(ResourceUtils.getColor(getActivity(), 
							"lp_transparent")));
					mAdvanceHolder.setBackgroundDrawable(null);
					mAdvanceButton.setTextColor(getResources()
						.getColor(ResourceUtils.getColor(getActivity(),
							"lp_primary_tint_color")));
					
					if (isCartItemsAndNoSelectedImages) {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_return_to_cart"));
					} else {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_size_and_quantity"));
					}
					
					break;
				// The whole bar is set GONE here, but its labels are still updated so they are
				// correct when another mode makes the bar visible again.
				case OrderActivity.ORDER_MODE_PHOTO_FULL_SIZE_PHOTOS:
					// Hide the bar in this mode
					if (getView() != null) {
						getView().setVisibility(View.GONE);
					}
									
					// Back button shows the current folder name
					if (mCurrentFolder != null) {
						mPreviousButton.setText(mCurrentFolder.getName());
					} else {
						mPreviousButton.setText(ResourceUtils.getString(getActivity(), "lp_image_source"));
					}
					
					// Reset the next arrow
					mForwardArrow.setImageDrawable(mNextPointer);
										
					mAdvanceHolder.setBackgroundColor(getResources()
						.getColor(ResourceUtils.getColor(getActivity(), 
							"lp_transparent")));
					mAdvanceHolder.setBackgroundDrawable(null);
					mAdvanceButton.setTextColor(getResources()
						.getColor(ResourceUtils.getColor(getActivity(),
							"lp_primary_tint_color")));
					
					if (isCartItemsAndNoSelectedImages) {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_return_to_cart"));
					} else {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_size_and_quantity"));
					}
					
					break;
				case OrderActivity.ORDER_MODE_PHOTO_QUANTIFICATION:
					// These two values choose the advance label below. When items are removable
					// and the pending quantity is 0, the button offers removal from the cart; in
					// every other case it offers adding.
					boolean isRemovableCartItems = ShoppingCart.getInstance().allowedToAddEmptyCartItemSet();
					int quantityOfPendingCartItems = ShoppingCart.getInstance().quantityOfPendingCartItems();
					
					mPreviousButton.setText(ResourceUtils.getString(getActivity(), "lp_image_source"));
					// Swaps the forward arrow for a cart icon. The album, photos and full-size
					// modes restore mNextPointer.
					mForwardArrow.setImageDrawable(getResources()
						.getDrawable(ResourceUtils.getDrawable(getActivity(), 
								"ic_cart_inv")));
					
					// A green rounded background with white text marks the add or remove action in
					// this mode. The album, photos and full-size modes reset both the background
					// and the text colour.
					mAdvanceHolder.setBackgroundDrawable(getResources()
						.getDrawable(ResourceUtils.getDrawable(getActivity(), 
							"lp_green_rounded")));
					mAdvanceButton.setTextColor(getResources()
						.getColor(ResourceUtils.getColor(getActivity(), 
							"lp_white_color")));
					
					if (isRemovableCartItems && quantityOfPendingCartItems == 0) {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_remove_from_cart"));
					} else {
						mAdvanceButton.setText(ResourceUtils.getString(getActivity(), "lp_add_to_cart"));
					}
					
					break;
			}
		}
	}
	
	/**
	 * Attaches handlers to the back, middle and advance areas, then refreshes the host's cart
	 * status and the button state. It needs every view field to be assigned already.
	 */
	private void configureView(View v) {
		
		mPreviousHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((OrderActivity) getActivity()).popFragment();
			}
		});
		
		// An empty listener makes the middle area clickable, so taps there are consumed and
		// trigger nothing.
		mMiddleHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing
			}
		});
		
		mAdvanceHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShoppingCart shoppingCart = ShoppingCart.getInstance();
				
				if ((mCurrentOrderMode == OrderActivity.ORDER_MODE_PHOTO_PHOTOS || 
						mCurrentOrderMode == OrderActivity.ORDER_MODE_PHOTO_SOURCES || 
						mCurrentOrderMode == OrderActivity.ORDER_MODE_PHOTO_ALBUMS)) {
					
					// Selected images take priority and open the quantification screen. With none,
					// existing cart items open the cart, and with neither, an alert says there are
					// no images.
					if (shoppingCart.getSelectedImages().size() > 0) {
						QuantificationsFragment f = QuantificationsFragment.createFragment();
						((OrderActivity) getActivity()).pushFragment(f);
						
					} else if (shoppingCart.getCart().getCartItems().size() > 0 ) {
						Intent i = new Intent(getActivity(), CartActivity.class);
						startActivity(i);
					
					} else {
						AlertUtils.showSimpleAlert(
								getActivity(), 
								ResourceUtils.getString(getActivity(), "lp_no_images_title"), 
								ResourceUtils.getString(getActivity(), "lp_no_images_message")
						);
					}

				} else if (mCurrentOrderMode == OrderActivity.ORDER_MODE_PHOTO_QUANTIFICATION) {
					
					// The order flow is left only when the host's confirmFragmentReady returns
					// true. The cart is then opened with the natural-order-flow flag set.
					if (((OrderActivity)getActivity()).confirmFragmentReady()) {
						// Finishing the ordering activity before starting the cart removes it from
						// the back stack, so pressing back in the cart does not return here.
						getActivity().finish();
						Intent i = new Intent(getActivity(), CartActivity.class);
						i.putExtra(CartActivity.EXTRA_NATURAL_ORDER_FLOW, true);
						startActivity(i);
					}
				}
			}
		});
		
		((OrderActivity) getActivity()).updateCartStatus(null);
		updateButtonStatus();
	}
}
