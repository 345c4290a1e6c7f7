/*
 * Shows the shopping cart and counts the nearby stores that can fill it. The activity hosts a
 * CartFragment for the item rows. When the cart has items, it finds the user's location, asks the
 * web service for nearby stores, fetches each store's product list and keeps the stores that offer
 * every cart item in that item's finish. Progress and the resulting store count go to the fragment
 * through searchingForStores and storeLoadComplete, while the nearby and satisfying store lists
 * are published through MainApplication. A 20-second timer also refreshes the count, which ends
 * the wait when no location arrives.
 */
package com.calriria.lifepics.cart;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calriria.lifepics.MainApplication;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;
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

public class CartActivity extends ActionBarActivity {

    /**
     * Boolean intent extra. When true, Back cancels the whole photo order instead of just closing
     * this screen.
     */
    public static final String EXTRA_NATURAL_ORDER_FLOW = "EXTRA_NATURAL_ORDER_FLOW";

    private CartFragment mCartFragment;
    private ActionBar actionBar;

    /**
     * Stores whose products cover every cart item. The list is emptied at the start of each
     * product pass and grows as each store's product response is checked.
     */
    private List<Store> mSatisfyingStores;
    private boolean mBackActionIsACancelFlow;

    /**
     * Set once a location has been used. A non-null value makes onStart skip a new search, so
     * returning to this screen reuses the earlier result.
     */
    private Location lastLocation = null;
    /**
     * Created together with locationFinder in checkForStoresNearby, so a non-null listener is the
     * guard that locationFinder exists before cancel is called on it.
     */
    private LocationListener mLocationListener;
    private ILastLocationFinder locationFinder;

    /**
     * The timeout runnable only calls locationFound(null), which cancels the finder and shows the
     * store count as it stands at that moment.
     */
    private final android.os.Handler mTimeoutHandler = new android.os.Handler();
    private final Runnable mLocationTimeout = new Runnable() {
        @Override
        public void run() {
            locationFound(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackActionIsACancelFlow = getIntent().getBooleanExtra(EXTRA_NATURAL_ORDER_FLOW, false);

        actionBar = getSupportActionBar();
        actionBar.setTitle("Cart");

        setContentView(ResourceUtils.getLayout(this, "lp_activity_cart"));

        actionBar.setHomeButtonEnabled(true);

        mSatisfyingStores = new ArrayList<Store>();
        configureView();
    }

    private void configureView() {
        FragmentManager fm = getSupportFragmentManager();

        // On recreation the fragment manager has already restored the fragment, so it is reused
        // rather than a second copy being added to the same container.
        if (fm.findFragmentById(ResourceUtils.getId(this, "lp_fragment_children")) == null) {
            mCartFragment = CartFragment.createFragment();
            fm.beginTransaction().add(ResourceUtils.getId(this, "lp_fragment_children"), mCartFragment).commit();
        } else {
            mCartFragment = (CartFragment) fm.findFragmentById(ResourceUtils.getId(this, "lp_fragment_children"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // short-circuit if we have a location already
        if (lastLocation != null)
            return;

        // The search only runs for a non-empty cart. With an empty cart, nothing here touches the
        // fragment's spinner or pickup button.
        if (ShoppingCart.getInstance().getCart().getCartItems().size() > 0)
            checkForStoresNearby();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops location updates while the screen is hidden. onStart starts a fresh search later
        // only if no location was used before.
        if (mLocationListener != null)
            locationFinder.cancel();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps it from calling into the fragment after the activity
        // is gone.
        mTimeoutHandler.removeCallbacks(mLocationTimeout);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mBackActionIsACancelFlow)
            WorkflowUtils.cancelPhotoOrder(CartActivity.this);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceUtils.getMenu(this, "lp_cart_menu"), menu);

        // Assumes the inflated menu's first item is the cancel action. Its icon is replaced by the
        // ic_x image tinted with the primary colour.
        MenuItem mi = menu.getItem(0);

        Bitmap bm = ImageUtils.getBitmapWithPrimaryTint(this, ResourceUtils.getDrawable(this, "ic_x"));
        Drawable d = new BitmapDrawable(getResources(), bm);
        mi.setIcon(d);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == ResourceUtils.getId(this, "lp_action_cancel")) {

            int titleId = ResourceUtils.getString(this, "lp_cancel_are_you_sure_title");

            int messageId = ResourceUtils.getString(this, "lp_cancel_are_you_sure_message");

            // Only the positive button cancels the order. Pressing Cancel or dismissing the dialog
            // leaves the cart as it is. Returning true below marks the item as handled.
            AlertUtils.showOKCancelAlert(this, titleId, messageId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        WorkflowUtils.cancelPhotoOrder(CartActivity.this);
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

// shopping cart --------------------------------------------------------------------------------------------------

    private void checkForStoresNearby() {
        // Shows the progress spinner until setStores or storeLoadComplete hides it.
        mCartFragment.searchingForStores(true);
        // Both branches do the same steps with a different finder class: register the listener,
        // then try a cached location right away. The time argument is now minus 15 * 60 * 1000 =
        // 900,000 ms, that is, 15 minutes back.
        if (MainApplication.SUPPORTS_GINGERBREAD) {
            locationFinder = new LastLocationFinder(this);
            mLocationListener = new MyLocationListener();
            locationFinder.setChangedLocationListener(mLocationListener);

            // Set most recent known location of User
            Location location = locationFinder.getLastBestLocation(75, System.currentTimeMillis() - 15 * 60 * 1000);
            // Use the last known location right away if there is one
            if (null != location) {
                locationFound(location);
            }
        } else {
            locationFinder = new LegacyLastLocationFinder(this);
            locationFinder.setChangedLocationListener(mLocationListener);

            mLocationListener = new MyLocationListener();
            locationFinder.setChangedLocationListener(mLocationListener);

            // Set most recent known location of User
            Location location = locationFinder.getLastBestLocation(75, System.currentTimeMillis() - 15 * 60 * 1000);
            // Use the last known location right away if there is one
            if (null != location) {
                locationFound(location);
            }
        }

        // Stop waiting for a location after 20 seconds. The runnable is not removed when a
        // location arrives, so it still fires at 20 s and calls storeLoadComplete, which redraws
        // the count from whatever stores are satisfied by then; onDestroy removes it.
        mTimeoutHandler.postDelayed(mLocationTimeout, 20000L);
    }

    // Listens for location updates
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // A null update is ignored, so the search keeps waiting or ends at the timeout.
            if (location == null)
                return;
            locationFinder.cancel();
            lastLocation = location;
            locationFound(location);
        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

    }

    private void locationFound(Location location) {

        // Cancelling here also covers the cached-location and timeout paths, which do not pass
        // through the listener.
        if (mLocationListener != null)
            locationFinder.cancel();

        // A null location, as sent by the timeout, skips the store search and just shows the
        // current count.
        if (location != null) {
            lastLocation = location;
            MainApplication.setCurrentUserLocation(location);

            LifePicsWebService service = new LifePicsWebService(this);
            String lat = String.valueOf(location.getLatitude());
            String lon = String.valueOf(location.getLongitude());
            // Coordinates and the search-radius string resource are sent to the web service as
            // text. The result comes back in resultHandler.
            service.findNearbyStores(this, lat, lon,
                    getString(ResourceUtils.getString(this, "lp_store_search_radius")),
                    true, new LifePicsWebServiceResponse() {
                        @Override
                        public void resultHandler(boolean isSuccess, Object response,
                                com.calriria.lifepics.webservices.entities.Error error,
                                String message) {

                            if (isSuccess) {
                                List<Store> stores = (List<Store>) response;

                                // A null or empty store list ends the search with the count
                                // unchanged. A non-empty list replaces the app-wide nearby stores
                                // and starts the product checks.
                                if (stores != null && stores.size() > 0) {
                                    Log.d("LifePics", "found " + stores.size() + " stores");
                                    Log.d("Lifepics", "Location Found calling set stores");
                                    MainApplication.setNearbyStores(stores);
                                    getProductsForStores();
                                } else {
                                    mCartFragment.storeLoadComplete();
                                }
                            } else {
                                // On failure only a dialog is shown. The spinner stays until the
                                // pending timeout, if still queued, calls locationFound(null).
                                Dialogs.showStandardDialog1ButtonNoTitle(
                                        "There was a problem locating stores near you.", "OK",
                                        CartActivity.this, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface,
                                                    int i) {
                                                // Continue using the app
                                            }
                                        });
                            }

                        }
                    });
        } else {
            mCartFragment.storeLoadComplete();
        }
    }

    private void getProductsForStores() {
        // Clearing first means a store only counts if it is checked again in this pass.
        mSatisfyingStores.clear();
        Collection<Store> stores = MainApplication.getNearbyStores();
        if (stores != null && stores.size() > 0) {
            Log.d("LifePics", "Getting products for stores");

            LifePicsWebService service = new LifePicsWebService(this);
            for (final Store iStore : stores) {
                Log.d("LifePics", "Getting product for store " + iStore.getMerchantName());

                // Only stores with no product list yet are requested. Each successful response
                // stores the products on the Store and checks it at once, so the count grows one
                // store at a time. A failed request leaves that store uncounted.
                if (iStore.getProducts() == null || iStore.getProducts().isEmpty()) {
                    service.getProducts(this, iStore, new LifePicsWebServiceResponse() {
                        @Override
                        public void resultHandler(boolean isSuccess, Object response,
                                com.calriria.lifepics.webservices.entities.Error error,
                                String message) {

                            if (isSuccess) {
                                List<Product> products = (List<Product>) response;

                                iStore.setProducts(products);
                                checkSatisfyingStore(iStore);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * A store satisfies the cart when every cart item has a matching product offering that item's
     * finish. Example: item A is matte and item B is glossy, and the store has products matching
     * both but offers only matte. A sets isSatisfied true; B finds a match without glossy, so the
     * store is left out.
     */
    private void checkSatisfyingStore(Store store) {
        boolean isSatisfied = true;

        for (CartItem iCartItem : ShoppingCart.getInstance().getCart().getCartItems()) {
            // Once an item fails, isSatisfied stays false and later items are skipped. With no
            // cart items the loop never runs and the store counts.
            if (isSatisfied == true) {
                isSatisfied = false;
                for (Product iProduct : store.getProducts()) {
                    if (iCartItem.getProduct().matches(iProduct)) {
                        // A finish other than matte or glossy never satisfies.
                        if (iCartItem.getFinish() == CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE
                                && iProduct.isHasMatteFinish()) {
                            isSatisfied = true;
                            break;
                        } else if (iCartItem.getFinish() == CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY
                                && iProduct.isHasGlossyFinish()) {
                            isSatisfied = true;
                            break;
                        }
                    }
                }
            }
        }

        if (isSatisfied) {
            Log.d("LifePics",
                    "Store " + store.getMerchantName() + " id=" + store.getLocationId()
                            + " satisfies");
            mSatisfyingStores.add(store);
        } else {
            Log.d("LifePics",
                    "Store " + store.getMerchantName() + " id=" + store.getLocationId()
                            + " does not satisfy");
        }

        // The whole list is republished after each store, so the displayed count rises as
        // responses arrive.
        setStores(mSatisfyingStores);
    }

    /**
     * Synchronized on the activity. It publishes the list, hides the spinner, enables pickup and
     * refreshes the count.
     */
    private synchronized void setStores(List<Store> stores) {
        Log.d("Lifepics", "setStores calling set nearby stores");
        MainApplication.setSatisfyingStores(stores);
        mCartFragment.searchingForStores(false);
        mCartFragment.storeLoadComplete();
    }
}
