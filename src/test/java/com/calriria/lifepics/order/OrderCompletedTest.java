/*
 * Drives the order-completed screen under Robolectric with one item in the shared cart. It checks
 * the intent each of the four buttons starts, in click order: a map view, a dial, a return to the
 * products screen that keeps the cart, and a return that empties it.
 */
package com.calriria.lifepics.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.calriria.lifepics.TestSupport;
import com.calriria.lifepics.app.R;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.products.ProductsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OrderCompletedTest {

    @Test
    public void directionsAndCallStartTheirIntentsContinueKeepsTheCartAndDoneClearsIt() {
        // The cart's store is the generic one: 3000 E 1st Ave., 39.717920,-104.950566, 555-555-1234.
        ShoppingCart.getInstance().clear();
        // The cart is a process-wide singleton, cleared just above, so the counts checked at the
        // end start from exactly this one item.
        ShoppingCart.getInstance().getCart().addCartItems(Collections.singletonList(new CartItem()));
        OrderCompletedActivity activity = Robolectric.buildActivity(OrderCompletedActivity.class).setup().get();
        // The call button's label and the dial URI further down must carry the same number, the
        // store's phone.
        assertEquals("555-555-1234", ((TextView) activity.findViewById(R.id.lp_btn_call_store)).getText().toString());

        TestSupport.click(activity, R.id.lp_btn_directions);
        Intent maps = TestSupport.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=&daddr=39.717920,-104.950566", maps.getDataString());

        TestSupport.click(activity, R.id.lp_btn_call_store);
        Intent call = TestSupport.nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-555-1234", call.getDataString());

        // Only the done button may empty the cart, so the count is read after each of the last two
        // clicks: 1 after continue, 0 after done.
        TestSupport.click(activity, R.id.lp_btn_continue_shopping);
        Intent again = TestSupport.nextStarted(activity);
        assertEquals(ProductsActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(again.hasExtra("EXTRA_CANCEL_ORDER"));
        assertEquals(1, ShoppingCart.getInstance().getCart().getCartItems().size());

        TestSupport.click(activity, R.id.lp_btn_done);
        Intent done = TestSupport.nextStarted(activity);
        assertEquals(ProductsActivity.class.getName(), done.getComponent().getClassName());
        // getBooleanExtra falls back to false, so this passes only when the activity put the extra
        // as true.
        assertTrue(done.getBooleanExtra("EXTRA_CANCEL_ORDER", false));
        assertEquals(0, ShoppingCart.getInstance().getCart().getCartItems().size());
    }
}
