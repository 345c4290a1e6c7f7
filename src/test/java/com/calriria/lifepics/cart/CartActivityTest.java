/*
 * Robolectric tests of the cart screen against the local servers. They cover counting the nearby
 * stores that can print every item, the item rows and thumbnails, editing an item, abandoning an
 * edit, the location timeout, and the cancel question. Every test starts from the same two-item
 * cart in the ShoppingCart singleton. The static helpers reset the app-wide fields of
 * MainApplication, which outlive a single test.
 */
package com.calriria.lifepics.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calriria.lifepics.MainApplication;
import com.calriria.lifepics.TestSupport;
import com.calriria.lifepics.app.R;
import com.calriria.lifepics.locations.PickupLocationsActivity;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.order.OrderActivity;
import com.calriria.lifepics.order.PhotoSourcesFragment;
import com.calriria.lifepics.products.ProductsActivity;
import com.calriria.lifepics.webservices.utils.AppPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    /**
     * Runs once per class, so the servers keep running for every test below.
     */
    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    /**
     * Fresh app-wide store state, a started partner session, and a cart of 2 x 4x6 Glossy and
     * 1 x 5x7 Matte (each one image). Also used by the pickup screen's tests.
     */
    @Before
    public void setUp() throws Exception {
        fillCart();
    }

    /**
     * Waits until AppPreferences holds a non-empty session ID before touching the cart, so the
     * screens built afterwards find a started session.
     */
    public static void fillCart() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        TestSupport.waitFor(() -> !new AppPreferences(app).getSessionID().isEmpty());
        // These static fields survive between tests, so clearing them keeps one test's location
        // and stores out of the next test.
        MainApplication.setCurrentUserLocation(null);
        MainApplication.setNearbyStores(null);
        MainApplication.setSatisfyingStores(null);
        // clear runs before the items are added, so items and edits left by earlier tests are
        // gone.
        ShoppingCart.getInstance().clear();
        ShoppingCart.getInstance().getCart().addCartItems(Arrays.asList(
                item(4, 6, 2, CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY),
                item(5, 7, 1, CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE)));
    }

    /**
     * Builds a device-source item with one image whose thumbnail comes from the local server. The
     * id and URL end in the width as a double, for example "cart-4.0".
     */
    private static CartItem item(double width, double height, int quantity, CartItem.CartItemFinish finish) {
        SourceImage image = new SourceImage();
        image.setImageId("cart-" + width);
        image.setImageSourceType(ImageSource.SourceType.SOURCE_TYPE_DEVICE);
        image.setThumbnailUrl("http://localhost:8765/lorempixel/60/40/cart" + width);
        CartItem item = new CartItem();
        // A generic product of the given size, not one taken from a store's list.
        item.setProduct(Product.getGenericProduct(width, height));
        item.setQuantity(quantity);
        item.setFinish(finish);
        item.getImages().add(image);
        return item;
    }

    /** The device's fix, taken now. */
    public static void setDeviceLocation(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // Both fine and coarse location are granted, so whichever one the app checks is present.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Accuracy 50 and the current time make the fix recent and usable by any freshness check.
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation records the fix as the network provider's last known location and
        // notifies registered listeners.
        shadowOf(manager).simulateLocation(fix);
    }

    /** Builds the cart screen at downtown Denver and waits until every nearby store has answered. */
    public static CartActivity openCartInDenver() throws Exception {
        // The fix is set before the activity is built, so the screen's first location lookup
        // already finds it.
        setDeviceLocation(39.7392, -104.9903);
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        // The wait ends only once the nearby list exists and every store in it has a non-empty
        // product list.
        TestSupport.waitFor(() -> MainApplication.getNearbyStores() != null
                && MainApplication.getNearbyStores().stream().allMatch(s -> !s.getProducts().isEmpty()));
        return activity;
    }

    @Test
    public void countsTheStoresThatCarryEveryItemInItsFinish() throws Exception {
        final CartActivity activity = openCartInDenver();

        // Five stores within 25 miles; 2002 has 5x7 in glossy only, 2003 4x6 in matte only, 2005
        // no 5x7: only 2001 and 2004 count.
        assertEquals(5, MainApplication.getNearbyStores().size());
        // The ids are sorted, so the check does not depend on the order the stores were added.
        assertEquals("2001,2004", MainApplication.getSatisfyingStores().stream()
                .map(Store::getLocationId).sorted().collect(Collectors.joining(",")));
        // The fix set by openCartInDenver becomes the app's current location.
        assertEquals(39.7392, MainApplication.getCurrentUserLocation().getLatitude(), 1e-6);

        TextView count = (TextView) activity.findViewById(R.id.lp_locations_nearby_text);
        // The count text is formatted from the same string resource with 2, the number of stores
        // that can print everything.
        assertEquals(activity.getString(R.string.lp_locations_close_number, 2), count.getText().toString());
        assertTrue(activity.findViewById(R.id.lp_btn_pick_up).isEnabled());

        // Pick up is enabled and leads to the pickup locations screen.
        TestSupport.click(activity, R.id.lp_btn_pick_up);
        assertEquals(PickupLocationsActivity.class.getName(),
                TestSupport.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void showsTheItemsAndContinuesShoppingWithTheCart() throws Exception {
        // No stores are waited for here; only the item rows and the continue button are checked.
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();

        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.lp_layout_cart_items);
        // There is one row per cart item, in cart order: the 4x6 glossy line first, then the 5x7
        // matte line.
        assertEquals(2, rows.getChildCount());
        assertEquals(activity.getString(R.string.lp_landscape_portrait), text(rows.getChildAt(0), R.id.lp_txt_orientation));
        // Quantity 2 uses the plural description string and quantity 1 the single one. The sizes
        // are passed as the doubles 4.0 and 6.0.
        assertEquals(activity.getString(R.string.lp_cart_item_description, 2, 4.0, 6.0, "Glossy"), text(rows.getChildAt(0), R.id.lp_txt_photos_prints));
        assertEquals(activity.getString(R.string.lp_cart_item_description_single, 1, 5.0, 7.0, "Matte"), text(rows.getChildAt(1), R.id.lp_txt_photos_prints));
        final ImageView thumbnail = (ImageView) rows.getChildAt(1).findViewById(R.id.lp_img_preview_image);
        // The thumbnail arrives later, so the test waits until the image view has a drawable.
        TestSupport.waitFor(() -> thumbnail.getDrawable() != null);

        TestSupport.click(activity, R.id.lp_btn_continue_shopping);
        Intent intent = TestSupport.nextStarted(activity);
        assertEquals(ProductsActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP returns to the existing products screen instead of stacking a new one. Because
        // there is no cancel extra, that screen may ask its startup question, and the cart keeps
        // both items.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(intent.hasExtra("EXTRA_CANCEL_ORDER"));
        assertEquals(2, ShoppingCart.getInstance().getCart().getCartItems().size());
    }

    @Test
    public void editTakesTheItemOutToTheOrderScreen() {
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        // first is the 4x6 glossy item.
        CartItem first = ShoppingCart.getInstance().getCart().getCartItems().get(0);

        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.lp_layout_cart_items);
        rows.getChildAt(0).findViewById(R.id.lp_btn_edit).performClick();

        // Edit moves the item out of the cart into the editing slot, leaving one item, and the
        // cart screen finishes in favour of the order screen.
        assertSame(first, ShoppingCart.getInstance().getEditingCartItem());
        assertEquals(1, ShoppingCart.getInstance().getCart().getCartItems().size());
        assertTrue(activity.isFinishing());
        assertEquals(OrderActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void cancellingAnEditedItemLeavesNothingForTheNextOrder() {
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.lp_layout_cart_items)).getChildAt(0).findViewById(R.id.lp_btn_edit).performClick();
        // Pressing back on the order screen abandons the edit.
        Robolectric.buildActivity(OrderActivity.class).setup().get().onBackPressed();

        // A fresh order screen starts at photo sources with no selected images. The cart is then
        // empty: the other item is gone too, not just the edited one.
        OrderActivity next = Robolectric.buildActivity(OrderActivity.class).setup().get();
        assertTrue(next.getCurrentOrderFragment() instanceof PhotoSourcesFragment);
        assertEquals(0, ShoppingCart.getInstance().getSelectedImages().size());
        assertEquals(0, ShoppingCart.getInstance().getCart().getCartItems().size());
    }

    @Test
    public void withoutALocationTheWaitEndsAfter20SecondsAndNotOnceTheCartIsGone() {
        CartActivity shown = Robolectric.buildActivity(CartActivity.class).setup().get();
        // This second screen is destroyed at once; everything below checks only the first screen,
        // which still shows its spinner.
        Robolectric.buildActivity(CartActivity.class).setup().pause().stop().destroy();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.progress_bar).getVisibility());

        // idleFor moves the main looper clock 21 seconds ahead and runs the delayed tasks that
        // fall due. With no fix, the count shows 0 and pick up is still enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        TextView count = (TextView) shown.findViewById(R.id.lp_locations_nearby_text);
        assertEquals(shown.getString(R.string.lp_locations_close_number, 0), count.getText().toString());
        assertTrue(shown.findViewById(R.id.lp_btn_pick_up).isEnabled());
    }

    @Test
    public void cancelAsksAndOnlyOkCancelsTheOrder() {
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.lp_action_cancel);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.lp_cancel_are_you_sure_message), shadowOf(question).getMessage().toString());
        // Cancel is answered first, and the cart keeps both items.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShoppingCart.getInstance().getCart().getCartItems().size());

        shadowOf(activity).clickMenuItem(R.id.lp_action_cancel);
        // OK empties the cart and starts the next screen with EXTRA_CANCEL_ORDER true, which makes
        // the products screen skip its startup question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShoppingCart.getInstance().getCart().getCartItems().size());
        Intent intent = TestSupport.nextStarted(activity);
        assertNotNull(intent);
        assertTrue(intent.getBooleanExtra("EXTRA_CANCEL_ORDER", false));
    }

    /**
     * Returns the text of the TextView with the given id inside one row.
     */
    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
