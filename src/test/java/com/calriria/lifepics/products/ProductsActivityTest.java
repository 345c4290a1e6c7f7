/*
 * Starts the products screen under Robolectric against the test servers and checks what a launch
 * does. It should list six print sizes, show a startup question in an alert dialog, and pass the
 * intent that opens the order screen and its photo-source list. A second test stores a "no" answer
 * through LifePicsPreferences and checks that a launch carrying the cancel-order extra shows no
 * new dialog. The servers are started once for the class and shared by both tests.
 */
package com.calriria.lifepics.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calriria.lifepics.TestSupport;
import com.calriria.lifepics.app.R;
import com.calriria.lifepics.model.LifePicsPreferences;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.order.OrderActivity;
import com.calriria.lifepics.webservices.utils.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        // The first test waits for a non-empty session ID, so the servers must already run before
        // any activity is built.
        TestSupport.startServers();
    }

    @Test
    public void startShowsSizesAsksForSamplesAndOpensTheOrderWithTheSources() throws Exception {
        final ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();

        // The application started the partner session.
        TestSupport.waitFor(() -> !new AppPreferences(activity).getSessionID().isEmpty());

        ListView sizes = (ListView) activity.findViewById(R.id.lp_products_list);
        assertEquals(6, sizes.getAdapter().getCount());
        // The adapter's items are the label strings themselves, which is why row 0 compares to a
        // String.
        assertEquals("4\" x 6\" Print", sizes.getAdapter().getItem(0));

        // The question is shown during setup, so the latest dialog is already visible without
        // running the looper.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSupport.click(activity, R.id.lp_btn_order_prints);
        Intent intent = TestSupport.nextStarted(activity);
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records the started intent, so the order activity is built from it by
        // hand to see the sources it lists for those extras.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        ListView sources = (ListView) order.findViewById(R.id.lp_photo_sources_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            // getName needs a Context, so each name is resolved against the order activity; the
            // comma after every name, the last included, is part of the expected string.
            names.append(((ImageSource) sources.getAdapter().getItem(i)).getName(order)).append(',');
        }
        assertEquals("Device Photos,Facebook,Flickr,Instagram,LoremPixel,", names.toString());
    }

    @Test
    public void noStopsTheQuestionAndACancelledOrderDoesNotAsk() {
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the click posted to the main looper before the preference is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new LifePicsPreferences(activity).getAskForLoremPixelOnStartup());

        // The preference is set back to true so that only the cancel extra can explain why no
        // dialog appears.
        new LifePicsPreferences(activity).setAskForLoremPixelOnStartup(true);
        // Dialogs are counted before and after instead of reading the latest one, because the
        // first activity's dialog is still in ShadowDialog's list.
        int shown = ShadowDialog.getShownDialogs().size();
        Intent cancelled = new Intent(activity, ProductsActivity.class).putExtra("EXTRA_CANCEL_ORDER", true);
        Robolectric.buildActivity(ProductsActivity.class, cancelled).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
