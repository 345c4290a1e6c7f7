/*
 * Hosts the photo order flow. A fixed order bar fragment sits in lp_fragment_cart, and a stack of
 * BaseOrderFragment screens sits in lp_fragment_children. pushFragment and popFragment move
 * between screens with back stack transactions. After each change, updateCartStatus recomputes
 * photo and print counts from the ShoppingCart singleton and passes them, with the current
 * screen's order mode, to the bar. The activity also routes Flickr sign-in callbacks from incoming
 * intents and Facebook activity results. Back cancels the whole order, while up navigation asks
 * for confirmation when the stack has entries.
 */
package com.calriria.lifepics.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import com.facebook.Session;
import com.calriria.lifepics.activities.LifePicsActionBarActivity;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.SelectedImages;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.FlickrImageSource;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.utils.AlertUtils;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.utils.WorkflowUtils;

public class OrderActivity extends LifePicsActionBarActivity {

	//region Constants

	public static final int ORDER_MODE_PHOTO_SOURCES = 1;
	public static final int ORDER_MODE_PHOTO_ALBUMS = 2;
	public static final int ORDER_MODE_PHOTO_PHOTOS = 3;
	public static final int ORDER_MODE_PHOTO_FULL_SIZE_PHOTOS = 4;
	public static final int ORDER_MODE_PHOTO_QUANTIFICATION = 5;

	//endregion
	
	//region Member Variables
	
	private OrderBarFragment mOrderCartFragment;

	private ActionBar actionBar;

	//endregion
	
	//region Override Methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtils.getLayout(this, "lp_activity_order"));

		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);

		// Every back stack change, whether from a push, a pop or the system, refreshes the bar for
		// whichever screen is now shown. The cast assumes every child is a BaseOrderFragment.
		this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				BaseOrderFragment f = (BaseOrderFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getId(OrderActivity.this, "lp_fragment_children"));
				
				OrderActivity.this.updateCartStatus(f);
				
				mOrderCartFragment.updateButtonStatus();
			}
		});

		// The listener is registered first, so the back stack change from any push made inside
		// configureView also refreshes the bar.
		this.configureView();

		// On recreation, the launch intent is skipped so a callback handled earlier is not handled
		// again.
		if (savedInstanceState == null) {
			this.takeFlickrCallback(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A callback that reaches an existing instance arrives here instead of through onCreate.
		this.takeFlickrCallback(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards every result to the active Facebook session so it can finish any login it
		// started.
		Session.getActiveSession().onActivityResult(OrderActivity.this, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back does not pop a screen; it hands the whole order to WorkflowUtils to cancel.
		WorkflowUtils.cancelPhotoOrder(this);
	}

	public void showActionBar(boolean show) {
		if (show == true) {
			actionBar.show();
		}
		else {
			actionBar.hide();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	//endregion
	
	//region Custom Methods
	
	private void configureView() {
		FragmentManager fm = getSupportFragmentManager();

		// If its the first time in create, create the fragments (otherwise, fragments will restore themselves)
		if (fm.findFragmentById(ResourceUtils.getId(this, "lp_fragment_cart")) == null) {
			// The new fragment is kept in mOrderCartFragment, which every status update uses.
			mOrderCartFragment = OrderBarFragment.createFragment();

			fm
			.beginTransaction()
			.add(ResourceUtils.getId(this, "lp_fragment_cart"), mOrderCartFragment)
			.commit();
		}
		else {
			mOrderCartFragment = (OrderBarFragment) fm.findFragmentById(ResourceUtils.getId(this, "lp_fragment_cart"));
		}

		if (fm.findFragmentById(ResourceUtils.getId(this, "lp_fragment_children")) == null) {
			PhotoSourcesFragment f = PhotoSourcesFragment.createFragment();

			fm.beginTransaction().add(ResourceUtils.getId(this, "lp_fragment_children"), f).commit();

			// When an existing cart item is being edited, the quantification screen is pushed on
			// top of the sources screen, so going back lands on sources.
			if (ShoppingCart.getInstance().getEditingCartItem() != null) {
				QuantificationsFragment ft = QuantificationsFragment.createFragment();

				this.pushFragment(ft);
			}

			// f is passed directly because commit runs later, so a lookup in the container would
			// not find it yet.
			this.updateCartStatus(f);
		}
	}

	/**
	 * Hands the browser's flickr<key>://auth callback to the Flickr source, which completes the
	 * sign-in.
	 */
	private void takeFlickrCallback(Intent intent) {
		Uri data = intent.getData();
		// With a key string of "abc", the expected scheme is "flickrabc". The null argument is the
		// default passed to getFullString.
		String scheme = "flickr" + ResourceUtils.getFullString(this, "lp_flickr_key", null);

		// Only a VIEW intent whose data carries that exact scheme counts as a Flickr callback.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && scheme.equals(data.getScheme())) {
			FlickrImageSource source = (FlickrImageSource) ImageSourceFactory.getInstance().getImageSourceForSource(this, ImageSource.SourceType.SOURCE_TYPE_FLICKR);
			source.completeAuthentication(data);
		}
	}

	public boolean confirmFragmentReady() {
		BaseOrderFragment currentFragment = getCurrentOrderFragment();
		
		// With no current screen, the stack is treated as ready, so the first push is never
		// blocked.
		return (currentFragment == null || currentFragment.orderShouldAdvance() == true);
	}
	
	public void pushFragment(BaseOrderFragment f) {
		// A screen that is not ready blocks the push, but the bar's buttons are still refreshed
		// below.
		if (confirmFragmentReady() == true) {

			FragmentManager fm = this.getSupportFragmentManager();

			// The four animations are enter, exit, pop-enter and pop-exit. addToBackStack lets a
			// pop restore the replaced screen.
			fm
					.beginTransaction()
					.setCustomAnimations(ResourceUtils.getAnimator(this, "lp_slide_right_in"),
							ResourceUtils.getAnimator(this, "lp_slide_left_out"), ResourceUtils.getAnimator(this, "lp_slide_left_in"),
							ResourceUtils.getAnimator(this, "lp_slide_right_out"))
							.replace(ResourceUtils.getId(this, "lp_fragment_children"), f).addToBackStack(null).commit();
		}

		mOrderCartFragment.updateButtonStatus();
	}

	public BaseOrderFragment getCurrentOrderFragment() {
		FragmentManager fm = this.getSupportFragmentManager();

		return (BaseOrderFragment)fm.findFragmentById(ResourceUtils.getId(this, "lp_fragment_children"));
	}

	public void popFragment() {
		FragmentManager fm = getSupportFragmentManager();

		// This pop runs at once, so the lookup on the next line already sees the restored screen.
		fm.popBackStackImmediate();

		BaseOrderFragment f = (BaseOrderFragment) fm.findFragmentById(ResourceUtils.getId(this, "lp_fragment_children"));

		updateCartStatus(f);

		mOrderCartFragment.updateButtonStatus();
	}

	public void updateCartStatus(BaseOrderFragment currentFragment) {
		FragmentManager fm = getSupportFragmentManager();

		ShoppingCart cart = ShoppingCart.getInstance();

		SelectedImages selectedImages = cart.getSelectedImages();

		// With no screen passed in, the screen currently in the children container is used.
		if (currentFragment == null) {
			currentFragment = (BaseOrderFragment)fm.findFragmentById(ResourceUtils.getId(this, "lp_fragment_children"));
		}

		// Prints are counted as quantity times image count for each item, across both cart items
		// and offered items. For example, a cart item of quantity 2 with 3 images plus an offered
		// item of quantity 1 with 1 image gives 7.
		int printsQuantity = 0;

		if (cart.getCart() != null) {
			for (CartItem iCartItem : cart.getCart().getCartItems()) {
				printsQuantity += (iCartItem.getQuantity() * iCartItem.getImages().size());
			}
		}
		if (cart.getOfferedCartItems() != null) {
			for (CartItem iCartItem : cart.getOfferedCartItems()) {
				printsQuantity += (iCartItem.getQuantity() * iCartItem.getImages().size());
			}
		}

		// The photo count is the number of selected images, which is separate from the print
		// count.
		mOrderCartFragment.setPhotoAndPrintCount(selectedImages.size(), printsQuantity);

		if (currentFragment != null) {
			// Photo grid screens also pass their source folder to the bar.
			if (currentFragment instanceof PhotoImagesFragment) {
				PhotoImagesFragment photoImagesFragment = (PhotoImagesFragment)currentFragment;

				mOrderCartFragment.setOrderMode(currentFragment.getOrderMode(), photoImagesFragment.getSourceFolder());
			}
			else {
				mOrderCartFragment.setOrderMode(currentFragment.getOrderMode());
			}
		}

		mOrderCartFragment.updateButtonStatus();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// With screens on the stack, up navigation asks for confirmation and returns true to mark
		// it handled. Only the positive button runs the default up navigation.
		if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			AlertUtils.showOKCancelAlert(this, ResourceUtils.getString(this, "lp_cancel_are_you_sure_title"), ResourceUtils.getString(this, "lp_cancel_are_you_sure_message"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						OrderActivity.super.onSupportNavigateUp();
					}
				}
			});

			return true;
		}
		else {
			return super.onSupportNavigateUp();
		}
	}

	//endregion
	
}
