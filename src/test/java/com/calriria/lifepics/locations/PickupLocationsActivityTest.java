/*
 * Opens PickupLocationsActivity the way the cart's pick-up button does, using a cart that
 * CartActivityTest has filled and opened at downtown Denver. The tests check the store list, the
 * map tab, the compass's postal code search, and a search made while the service is stopped.
 * Picking a store in either view puts it in the ShoppingCart singleton, finishes the screen and
 * starts ContactInfoActivity. Work that completes off the main looper is awaited with
 * TestSupport.waitFor or by idling the main looper.
 */
package com.calriria.lifepics.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calriria.lifepics.MainApplication;
import com.calriria.lifepics.TestSupport;
import com.calriria.lifepics.app.R;
import com.calriria.lifepics.cart.CartActivity;
import com.calriria.lifepics.cart.CartActivityTest;
import com.calriria.lifepics.contactinfo.ContactInfoActivity;
import com.calriria.lifepics.model.LifePicsPreferences;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.LifePicsServer;

@RunWith(RobolectricTestRunner.class)
public class PickupLocationsActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    @Before
    public void setUp() throws Exception {
        // The cart is a singleton, so it is refilled before every test; openFromTheCart() relies
        // on it.
        CartActivityTest.fillCart();
    }

    /** The pickup screen as the cart's pick-up button opens it, at downtown Denver. */
    private static PickupLocationsActivity openFromTheCart() throws Exception {
        CartActivity cart = CartActivityTest.openCartInDenver();
        TestSupport.click(cart, R.id.lp_btn_pick_up);
        Intent intent = TestSupport.nextStarted(cart);
        // Built with the intent the cart started, so the screen gets the same extras it would in
        // the app.
        return Robolectric.buildActivity(PickupLocationsActivity.class, intent).setup().get();
    }

    private static ListView storeList(PickupLocationsActivity activity) {
        return (ListView) activity.findViewById(R.id.lp_pickup_locations_list);
    }

    /**
     * Joins the text of the given view in every adapter row, each followed by |. Rows are built
     * fresh with no recycled view, and an empty adapter gives an empty string.
     */
    private static String rows(ListView list, int id) {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            text.append(((TextView) adapter.getView(i, null, list).findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void listsTheCartsStoresNearestFirstWithPricesAndAListTapPicksOne() throws Exception {
        PickupLocationsActivity activity = openFromTheCart();
        ListView list = storeList(activity);

        assertEquals("Mile High Photo Downtown|Mile High Photo Lakewood|", rows(list, R.id.lp_txt_store_name));
        // 2 x (0.29 + 0.00) + 1 x (0.99 + 0.05); 2 x (0.27 + 0.01) + 1 x (0.95 + 0.04)
        assertEquals("$1.62 + tax|$1.55 + tax|", rows(list, R.id.lp_txt_store_price));
        // The postal code box stays hidden until the compass action opens it.
        assertFalse(activity.findViewById(R.id.lp_edit_location).isShown());

        // Stores come in as their products arrive, in any order: the list keeps the nearest first.
        List<Store> stores = new ArrayList<Store>(MainApplication.getSatisfyingStores());
        Collections.reverse(stores);
        ((PickupLocationsAdapter) list.getAdapter()).setStores(stores);
        assertEquals("2001", ((Store) list.getAdapter().getItem(0)).getLocationId());

        Store second = (Store) list.getAdapter().getItem(1);
        // Clicking the row's view picks that store: it becomes the cart's store, this screen
        // finishes, and the contact screen opens.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(second, ShoppingCart.getInstance().getStore());
        assertTrue(activity.isFinishing());
        assertEquals(ContactInfoActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void showsTheStoresAsMarkersAndAnInfoWindowTapPicksOne() throws Exception {
        PickupLocationsActivity activity = openFromTheCart();
        ActionBar bar = activity.getSupportActionBar();
        // The pager is the fragment's root view, which takes the <fragment> tag's id.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pick_locations);

        // Selecting the map tab moves the pager, and moving the pager back selects the first tab.
        // Tabs and pages follow each other in both directions.
        bar.selectTab(bar.getTabAt(1));
        TestSupport.waitFor(() -> pager.getCurrentItem() == 1);
        pager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());

        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the map page. The map itself is a child fragment of that page.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        View map = page.getChildFragmentManager().findFragmentById(R.id.lp_map).getView();
        // Markers are found by the title text they show.
        View marker = find(map, "Mile High Photo Lakewood");
        assertNotNull(find(map, "Mile High Photo Downtown"));

        ((View) marker.getParent()).performClick();
        // Tapping the marker opened its info window, which shows that store's price and address.
        View window = find(map, "$1.55 + tax");
        assertNotNull(find(map, "7200 W Alameda Ave, Lakewood, CO"));
        // The price's row, the adapter's window, then the map's frame that takes the tap.
        ((View) window.getParent().getParent().getParent()).performClick();

        // The tapped window's store, 2004, becomes the cart's store, and the contact screen opens.
        assertEquals("2004", ShoppingCart.getInstance().getStore().getLocationId());
        assertEquals(ContactInfoActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
    }

    private static void compass(PickupLocationsActivity activity) {
        // Clicks the location action, then runs what it posted so the toggled views are in place
        // before the test looks at them.
        shadowOf(activity).clickMenuItem(R.id.lp_action_location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing exactly this text, or null. */
    private static View find(View view, String text) {
        // Searches depth first in child order, so when two views match, the one earlier in the
        // tree wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theCompassSearchesTypedAndSavedPostalCodes() throws Exception {
        // Saved before the screen opens, so the compass list shows it under Current Location.
        new LifePicsPreferences(RuntimeEnvironment.getApplication()).addLocationEntryHistory("10001");
        PickupLocationsActivity activity = openFromTheCart();
        ListView list = storeList(activity);

        compass(activity);
        ListView places = (ListView) activity.findViewById(R.id.lp_change_location_list);
        assertTrue(places.isShown());
        assertEquals("Current Location|10001|", rows(places, R.id.lp_txt_location_name));

        EditText zip = (EditText) activity.findViewById(R.id.lp_edit_location);
        // A four-digit code is refused with the bad postal code alert before any search runs.
        zip.setText("8090");
        TestSupport.click(activity, R.id.lp_search_button);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.lp_bad_zip_code), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        // The keyboard's search key checks it the same way, and neither keeps it.
        zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A code the service does not know ends in the empty list, not an endless progress.
        zip.setText("80203");
        TestSupport.click(activity, R.id.lp_search_button);
        View progress = activity.findViewById(R.id.progress_bar);
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertTrue(activity.findViewById(R.id.list_empty_view).isShown());

        compass(activity);
        zip.setText("80903");
        TestSupport.click(activity, R.id.lp_search_button);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Rocky Mountain Camera Colorado Springs|", rows(list, R.id.lp_txt_store_name));
        // Listed newest first. 80203 is kept even though its search found no store, and the
        // refused 8090 is absent.
        assertEquals("[80903, 80203, 10001]", new LifePicsPreferences(activity).getLocationEntryHistory().toString());
        // A successful search hides the compass's list.
        assertFalse(places.isShown());

        compass(activity);
        // Row 1 is the first saved code below Current Location; choosing it runs that search
        // again.
        places.performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1
                && ((Store) list.getAdapter().getItem(0)).getLocationId().equals("2007"));

        // Back to the device's location.
        compass(activity);
        // Row 0, Current Location, brings back the two stores near the device.
        places.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void aSearchTheServiceCannotAnswerSaysSoAndKeepsTheStoresFound() throws Exception {
        PickupLocationsActivity activity = openFromTheCart();
        EditText zip = (EditText) activity.findViewById(R.id.lp_edit_location);

        // With the service out of reach the user is told, and the stores found before stay known.
        LifePicsServer server = TestSupport.startServers();
        List<Store> found = MainApplication.getNearbyStores();
        server.stop();
        try {
            compass(activity);
            zip.setText("80202");
            TestSupport.click(activity, R.id.lp_search_button);
            View progress = activity.findViewById(R.id.progress_bar);
            // Waits until the progress bar is no longer visible, which is when the failed search
            // has been answered.
            TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(found, MainApplication.getNearbyStores());
        } finally {
            TestSupport.startServers();
        }
    }
}
