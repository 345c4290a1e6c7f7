/*
 * Lets the user pick a pickup store for the photos in the ShoppingCart. Stores are searched either
 * near the device's last known location or near a zip code, and the results are cached through
 * MainApplication.setNearbyStores. Each store's products are then fetched, and only stores able to
 * print every cart item with its chosen finish are kept in mSatisfyingStores. That list is passed
 * to the list and map pages of PickLocationsFragment. ChangeLocationFragment covers that fragment
 * when a location must be chosen and is hidden again when a search starts. Picking a store records
 * it on the cart and moves on to ContactInfoActivity.
 */
package com.calriria.lifepics.locations;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.calriria.lifepics.MainApplication;
import com.calriria.lifepics.cart.CartActivity;
import com.calriria.lifepics.contactinfo.ContactInfoActivity;
import com.calriria.lifepics.model.LifePicsPreferences;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.utils.ActionBarUtils;
import com.calriria.lifepics.utils.AlertUtils;
import com.calriria.lifepics.utils.Dialogs;
import com.calriria.lifepics.utils.ILastLocationFinder;
import com.calriria.lifepics.utils.ImageUtils;
import com.calriria.lifepics.utils.LastLocationFinder;
import com.calriria.lifepics.utils.LegacyLastLocationFinder;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.utils.WorkflowUtils;
import com.calriria.lifepics.webservices.LifePicsWebService;
import com.calriria.lifepics.webservices.LifePicsWebServiceResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PickupLocationsActivity extends ActionBarActivity {
	private ActionBar actionBar;
	/**
	 * Tab labels, in the order of the pager's pages: the list is page 0 and the map is page 1.
	 */
	private String[] tabs = {"List", "Map"};
	/**
	 * One list kept for the screen's whole life. Searches clear it and refill it, and each change
	 * is passed to the pick fragment through setStores.
	 */
	private List<Store> mSatisfyingStores;
	
	private PickLocationsFragment mPickLocationsFragment;
	private ChangeLocationFragment mChangeLocationsFragment;
	/**
	 * Created in checkForStoresNearby and handed to the finder, so fixes that arrive later reach
	 * locationFound.
	 */
	private LocationListener mLocationListener;
	/**
	 * Kept as a field so locationFound can cancel the lookup once a fix has been handled.
	 */
	private ILastLocationFinder locationFinder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.getLayout(this, "lp_pick_locations"));
		
		actionBar = getSupportActionBar();
		actionBar.setTitle("Pickup Locations");
		// The resource string replaces the literal title set just before.
		actionBar.setTitle(ResourceUtils.getString(this, "lp_cart_find_photofinishers"));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		mSatisfyingStores = new ArrayList<Store>();
		
		// Both fragments come from the layout, so they exist once setContentView returns. The
		// methods below use them without a null check.
		mPickLocationsFragment=(PickLocationsFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getId(this, "pick_locations"));
		mChangeLocationsFragment=(ChangeLocationFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getId(this, "chage_locations"));
		// The change-location fragment shows only on demand.
		getSupportFragmentManager().beginTransaction().hide(mChangeLocationsFragment).commit();
        
		for (String t:tabs)
		{
			// Each tab gets the pick fragment as its listener, which moves the pager to the tab's
			// position. notifyDataSetChanged uses the pager adapter that PickLocationsFragment
			// makes in onCreateView, so that fragment's view must already exist here.
			actionBar.addTab(actionBar.newTab().setText(t).setTabListener(mPickLocationsFragment));
			mPickLocationsFragment.notifyDataSetChanged();
		}	
		
		// Keeps the keyboard down when the screen opens. ChangeLocationFragment raises it only
		// when it is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceUtils.getMenu(this, "lp_locations_menu"), menu);

        MenuItem mi;
        Drawable d;

        // Items are reached by index. The icons assume the menu resource lists its items in this
        // order, so reordering the resource puts an icon on the wrong item.
        mi = menu.getItem(0);
        d = ActionBarUtils.generateNumberedShoppingCartIcon(this);
        mi.setIcon(d);

        mi = menu.getItem(1);
        Bitmap bm = ImageUtils.getBitmapWithPrimaryTint(this, ResourceUtils.getDrawable(this, "ic_compass"));
        d = new BitmapDrawable(getResources(), bm);
        mi.setIcon(d);

        mi = menu.getItem(2);
        bm = ImageUtils.getBitmapWithPrimaryTint(this, ResourceUtils.getDrawable(this, "ic_x"));
        d = new BitmapDrawable(getResources(), bm);
        mi.setIcon(d);

        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == ResourceUtils.getId(this, "lp_action_cancel")) {
            int titleId = ResourceUtils.getString(this, "lp_cancel_are_you_sure_title");
            int messageId = ResourceUtils.getString(this, "lp_cancel_are_you_sure_message");

            // Only the positive button acts: it empties the cart and cancels the order workflow.
            // Any other button leaves everything as it was.
            AlertUtils.showOKCancelAlert(this, titleId, messageId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ShoppingCart.getInstance().clear();
                        WorkflowUtils.cancelPhotoOrder(PickupLocationsActivity.this);
                    }
                }
            });

            return true;
        }

		else if (item.getItemId() == ResourceUtils.getId(this, "lp_action_location"))
		{
			// This branch does not return true, so the call goes on to
			// super.onOptionsItemSelected.
			showChangeLocationsFragment();
		}
		
		else if (item.getItemId() == ResourceUtils.getId(this, "lp_action_cart"))
		{
			// The cart opens without closing this screen.
			Intent intent=new Intent(this, CartActivity.class);
			
			startActivity(intent);
			
			return true;
		}
					    	
	    return super.onOptionsItemSelected(item);
	}
	
	private void showChangeLocationsFragment()
	{
		FragmentManager mgr=getSupportFragmentManager();
		
		FragmentTransaction fragmentTransaction = mgr.beginTransaction();
        // Both transactions use the same two animations. The action bar and its tabs are hidden
        // while the location screen shows and restored when it closes.
        fragmentTransaction.setCustomAnimations(ResourceUtils.getAnimator(this, "lp_slide_left_in"), ResourceUtils.getAnimator(this, "lp_slide_left_out"));
        fragmentTransaction.show(mChangeLocationsFragment); 
        fragmentTransaction.hide(mPickLocationsFragment);
        fragmentTransaction.commit();
        
        actionBar.hide();
	}
	
	private void hideChangeLocationsFragment()
    {
    	FragmentManager mgr=getSupportFragmentManager();
        
        FragmentTransaction fragmentTransaction = mgr.beginTransaction();
        fragmentTransaction.setCustomAnimations(ResourceUtils.getAnimator(this, "lp_slide_left_in"), ResourceUtils.getAnimator(this, "lp_slide_left_out"));
        fragmentTransaction.hide(mChangeLocationsFragment);
        fragmentTransaction.show(mPickLocationsFragment); 
        fragmentTransaction.commit();
        
        actionBar.show();
    }
    
    public void selectStore (Store iStore) {
    	// finish only marks the activity to close, so the lines after it still run: the store is
    	// set on the cart and the next screen starts.
    	this.finish();
    	ShoppingCart.getInstance().setStore(iStore);
    	Intent intent=new Intent(this, ContactInfoActivity.class);
        startActivity(intent);    	
    }

    /**
     * Starts a search near the device. With a fix from the last fifteen minutes it goes straight
     * to locationFound. Without one it searches the first stored history entry, or, with no
     * history, opens the location screen so the user can type a zip code. The finder also gets
     * MyLocationListener, so a fix that arrives later can still reach locationFound.
     */
    public void  checkForStoresNearby () {
    	// The shown list is emptied first, so stores from an earlier search don't stay on screen
    	// while this one runs.
    	mSatisfyingStores.clear();
    	setStores(mSatisfyingStores);
    	// A new search: the stores of an earlier search (the cart's or a zip code's) are not reused.
    	MainApplication.setNearbyStores(null);
    	
    	if (mChangeLocationsFragment.isVisible()) {
    		hideChangeLocationsFragment();
    	}
    	
    	// The platform version picks the finder class. Both branches then do the same lookup and
    	// the same fallback.
    	if (MainApplication.SUPPORTS_GINGERBREAD) {
            locationFinder = new LastLocationFinder(this);
            mLocationListener = new MyLocationListener();
            locationFinder.setChangedLocationListener(mLocationListener);

            // The second argument is the cut-off time: now minus 15 * 60 * 1000 = 900,000 ms,
            // fifteen minutes.
            Location location = locationFinder.getLastBestLocation(75, System.currentTimeMillis() - (15 * 60 * 1000));

            if (location != null) {
                this.locationFound(location);
            } else {
                // We can't find the most recent location, and we have to search for location so switch to search page
                // If we have former stores searches, look in the most recent one
                LifePicsPreferences prefs = new LifePicsPreferences(this);
                List<String> zipcodes = prefs.getLocationEntryHistory();
                if (zipcodes.size() > 0) {
                    this.checkForStoresNearZipcode(zipcodes.get(0));
                } else {
                    this.showChangeLocationsFragment();
                }
            }
        } else {
            //android < 2.3
            locationFinder = new LegacyLastLocationFinder(this);
            locationFinder.setChangedLocationListener(mLocationListener);
            mLocationListener = new MyLocationListener();
            locationFinder.setChangedLocationListener(mLocationListener);

            Location location = locationFinder.getLastBestLocation(75, System.currentTimeMillis() - (15 * 60 * 1000));

            if (location != null) {
                this.locationFound(location);
            } else {
                //We can't find the most recent location, and we have to search for location so switch to search page
                //If we have former stores searches, look in the most recent one
                LifePicsPreferences prefs = new LifePicsPreferences(this);
                List<String> zipcodes = prefs.getLocationEntryHistory();
                if (zipcodes.size()>0) {
                    this.checkForStoresNearZipcode(zipcodes.get(0));
                } else {
                    this.showChangeLocationsFragment();
                }
            }
        }
    }

    /**
     * Searches for stores around a fix. The finder is cancelled first, so no more updates arrive
     * for this search. The request is skipped while MainApplication already holds a non-empty
     * store list, so a second fix after a successful search does nothing. checkForStoresNearby
     * sets that list to null, so each new current-location search asks again.
     */
    private void locationFound(Location location) {
        //TODO check to make sure the location is not significantly different than previous
        if (location != null) {
            locationFinder.cancel();

            // If we have made request then dont repeat the request
            if (MainApplication.getNearbyStores() == null ||
                    (MainApplication.getNearbyStores() != null && MainApplication.getNearbyStores().isEmpty())){

                // Recorded in MainApplication before the request is sent, so it stays set even
                // when the search then fails.
                MainApplication.setCurrentUserLocation(location);

                LifePicsWebService service = new LifePicsWebService(this);

                String lat = String.valueOf(location.getLatitude());
                String lon = String.valueOf(location.getLongitude());

                service.findNearbyStores(this, lat, lon,
                        getString(ResourceUtils.getString(this, "lp_store_search_radius")), true,
                        new LifePicsWebServiceResponse() {
                    @Override
                    public void resultHandler(boolean isSuccess, Object response,
                            com.calriria.lifepics.webservices.entities.Error error, String message) {
                        if (isSuccess) {
                            // An empty or null list is handled like a failed request: the user is
                            // told, and pressing OK opens the location screen to enter a zip code.
                            List<Store> stores = (List<Store>) response;

                            //Show map or handle no stores found
                            if (stores != null && stores.size() > 0) {
                                Log.d("LifePics", "found " + stores.size() + " stores");
                                Log.d("Lifepics", "Location Found in pickup calling set stores");

                                // The cache must be set before the product pass, because
                                // getProductsForStores reads the stores back from MainApplication,
                                // not from this response.
                                MainApplication.setNearbyStores(stores);
                                getProductsForStores();
                            } else {
                                //no stores where found
                                Dialogs.showStandardDialog1ButtonNoTitle(
                                        "No stores were found near your location.  Please select a zip code to find stores",
                                        "OK",
                                        PickupLocationsActivity.this,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //Show the change location fragement
                                                PickupLocationsActivity.this.showChangeLocationsFragment();
                                            }
                                        }
                                );
                            }

                        } else {
                            //the request failed
                            Dialogs.showStandardDialog1ButtonNoTitle(
                                    "No stores were found near your location.  Please select a zip code to find stores",
                                    "OK",
                                    PickupLocationsActivity.this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Show the change location fragement
                                            PickupLocationsActivity.this.showChangeLocationsFragment();
                                        }
                                    }
                            );
                        }
                    }
                });
            }
        } else {
            //look for the first zipcode in the history
            LifePicsPreferences prefs = new LifePicsPreferences(this);
            List<String> zipcodes = prefs.getLocationEntryHistory();
            if (zipcodes.size()>0) {
                this.checkForStoresNearZipcode(zipcodes.get(0));
            } else {
                this.showChangeLocationsFragment();
            }
        }
    }
	
	private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // A null update is dropped, so this listener passes locationFound only real fixes.
            if (location == null) return;

            locationFound(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }
    
    /**
     * Searches by zip code. The location screen is closed, the shown list emptied and the list
     * page's progress shown, and the answer arrives in the callback. The zip code is passed to the
     * service as given, so a history entry is searched exactly as it was stored.
     */
    public void checkForStoresNearZipcode(String zipcode)
    {
        if (mChangeLocationsFragment.isVisible()) {
            hideChangeLocationsFragment();
        }

        mSatisfyingStores.clear();
        setStores(mSatisfyingStores);

        // showProgress goes to the list page only.
        mPickLocationsFragment.showProgress();

        LifePicsWebService service = new LifePicsWebService(this);
        service.findNearbyStores(this, zipcode, getString(ResourceUtils.getString(this, "lp_store_search_radius")), true, new LifePicsWebServiceResponse() {

            @Override
            public void resultHandler(boolean isSuccess, Object response,
                    com.calriria.lifepics.webservices.entities.Error error, String message) {
                // A failed search keeps the cached nearby stores; the user is told, and the
                // progress ends on the empty list.
                if (!isSuccess) {
                    Dialogs.showStandardDialog1ButtonNoTitle(
                            "There was a problem locating stores near you.", "OK",
                            PickupLocationsActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue using the app
                                }
                            });
                    setStores(mSatisfyingStores);
                    return;
                }

                // A null response becomes an empty list. That clears the cached nearby stores, and
                // getProductsForStores then shows the empty list.
                List<Store> stores = null;
                if (response == null) {
                    stores = new ArrayList<Store>();
                } else {
                    stores = (List<Store>) response;
                }

                Log.d("Lifepics", "check for stores in pickup calling set stores");
                // Replaces the cached nearby stores; a later current-location search asks again.
                MainApplication.setNearbyStores(stores);
                getProductsForStores();
            }
        });
    }

    /**
     * Builds the satisfying list from the cached stores. One getProducts request is sent for each
     * store that has no products yet. The answers come back separately and in any order, and each
     * one checks its own store and passes the grown list on, so the pages fill in step by step. A
     * failed answer leaves its store out. Stores whose products are already set send no request
     * and are not checked in this pass.
     */
    private void getProductsForStores() {
        // Cleared first, so stores from the previous search do not stay in the list.
        mSatisfyingStores.clear();

        Collection<Store> stores = MainApplication.getNearbyStores();
        if (stores != null && stores.size() > 0) {
            Log.d("LifePics", "Getting products for stores");
            LifePicsWebService service = new LifePicsWebService(this);
            for (final Store iStore : stores) {
                Log.d("LifePics", "Getting product for store " + iStore.getMerchantName());
                if (iStore.getProducts() != null && !iStore.getProducts().isEmpty()) {
                    //already have products do nothing
                } else {
                    //WE have not found produdcts we need to get them
                    service.getProducts(this, iStore, new LifePicsWebServiceResponse() {
                        @Override
                        public void resultHandler(boolean isSuccess, Object response,
                                com.calriria.lifepics.webservices.entities.Error error, String message) {
                            if (isSuccess) {
                                List<Product> products = (List<Product>)response;
                                // Products are kept on the Store object iterated here, which is
                                // what checkSatisfyingStore reads next.
                                iStore.setProducts(products);
                                checkSatisfyingStore(iStore);
                            }
                        }
                    });
                }
            }
        } else {
            Log.d("LifePics", "No stores");
            // Ends the progress that the search showed.
            setStores(mSatisfyingStores);
        }
    }

    /**
     * A store satisfies when every cart item has a matching product in it that offers the item's
     * finish, matte or glossy. Once one item fails, isSatisfied stays false and later items are
     * skipped. With an empty cart the loop never runs and every store satisfies. Example: items A
     * matte and B glossy, and a store whose A offers matte but which has no glossy B. A passes, B
     * fails, so the store is left out.
     */
    private void checkSatisfyingStore(Store store) {
        boolean isSatisfied = true;

        for (CartItem iCartItem : ShoppingCart.getInstance().getCart().getCartItems()) {
            //If we have not already correctly set isSatisfied to false go through more check else do nothing
            if (isSatisfied) {
                isSatisfied = false;
                // An item whose finish is neither matte nor glossy matches no product, so it fails
                // every store.
                for (Product iProduct : store.getProducts()) {
                    if (iCartItem.getProduct().matches(iProduct)) {
                        //the product exists within the store.  Check for the finish
                        if (iCartItem.getFinish() == CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE && iProduct.isHasMatteFinish()) {
                            isSatisfied = true;
                            break;
                        } else if (iCartItem.getFinish() == CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY && iProduct.isHasGlossyFinish()) {
                            isSatisfied = true;
                            break;
                        }
                    }
                }
            }
        }

        if (isSatisfied) {
            Log.d("LifePics", "Store " + store.getMerchantName()+ " id=" + store.getLocationId() + " satisfies");
            mSatisfyingStores.add(store);
        } else {
            Log.d("LifePics", "Store " + store.getMerchantName()+ " id=" + store.getLocationId() + " does not satisfy");
        }

        // Sent after every check, satisfied or not, so the pages update as each answer arrives.
        setStores(mSatisfyingStores);
    }
    
    private void setStores(List<Store> stores)
	{
		// The same list object is passed each time. PickLocationsFragment hands it to both the
		// list page and the map page.
		mPickLocationsFragment.setStores(stores);
	}
    
    public void setTab(int position)
	{
		// Called by the pager when the user swipes. Selecting the tab calls back onTabSelected,
		// which sets the pager to the same page, so tabs and pages stay in step.
		actionBar.setSelectedNavigationItem(position);
	}
    
    @Override
    public void onBackPressed()
    {
        // Back first closes the location screen. Only when that screen is not showing does back
        // leave the activity.
        if (mChangeLocationsFragment.isVisible())
        {
            hideChangeLocationsFragment();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
