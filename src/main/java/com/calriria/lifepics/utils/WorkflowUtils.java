package com.calriria.lifepics.utils;

import android.app.Activity;
import android.content.Intent;

import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.products.ProductsActivity;

public class WorkflowUtils {

    /**
     * Discards the current shopping cart and restarts the workflow
     * @param activity the activity starting the workflow over
     */
    public static void cancelPhotoOrder(Activity activity) {
        ShoppingCart.getInstance().clear();
        Intent i = new Intent(activity, ProductsActivity.class);
        // The extra tells ProductsActivity the order was cancelled; continuePhotoOrder omits it.
        i.putExtra(ProductsActivity.EXTRA_CANCEL_ORDER, true);
        // If ProductsActivity is already in the back stack, the activities above it are finished
        // instead of a new copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    /**
     * Preserves the existing shopping cart and restarts the workflow
     * @param activity the activity starting the workflow over
     */
    public static void continuePhotoOrder(Activity activity) {
        ShoppingCart.getInstance().clearForContinuedShopping();
        Intent i = new Intent(activity, ProductsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

}
