package com.calriria.lifepics.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.calriria.lifepics.model.purchases.ShoppingCart;

/**
 * Static class handles all non-action-bar resources that can be added to the action bar.
 *
 */
public class ActionBarUtils {

    /**
     * Returns a custom menu item containing the number of items currently in the user's shopping cart.
     *
     * @param context The hosting {@link android.app.Activity}
     * @return The converted drawable
     */
    public static Drawable generateNumberedShoppingCartIcon(Context context) {
        Bitmap bitmap = ImageUtils.getBitmapWithPrimaryTint(context, ResourceUtils.getDrawable(context, "lp_ic_cart"));

        Canvas canvas = new Canvas(bitmap);
        String cartItemText = String.valueOf(ShoppingCart.getInstance().getCart().getCartItems().size());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(ResourceUtils.getColor(context, "lp_primary_tint_color")));
        paint.setTextSize(24);
        Rect bounds = new Rect();
        paint.getTextBounds(cartItemText, 0, cartItemText.length(), bounds);
        // Centres the count right of a 13px left inset: a 48px icon with 10px-wide text gives (48
        // - 13 - 10) / 2 + 13 = 25.
        int xPos = ((bitmap.getWidth() - 13) - bounds.width()) / 2 + 13; // in 24pt font ~13px in from edge. Better way to do this based on font?
        // drawText expects a baseline, so half the text height is added to centre the text, then
        // it is raised 2px: a 48px icon with 16px text gives 29.
        int yPos = ((bitmap.getHeight() - 2) + bounds.height()) / 2 - 2; // right on the center of the cart as well

        canvas.drawText(cartItemText, xPos, yPos, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
