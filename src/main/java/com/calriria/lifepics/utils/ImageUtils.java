package com.calriria.lifepics.utils;

import android.content.Context;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Static utility methods for manipulating images.
 *
 */
public class ImageUtils {

    /**
     * Returns a {@link android.graphics.Bitmap} that represents the original passed in without
     * modifying the source.
     *
     * @param context The hosting {@link android.app.Activity} for this image or drawable.
     * @param resourceId The target image.
     * @return The converted bitmap.
     */
    public static Bitmap getBitmapWithPrimaryTint(Context context, int resourceId) {
        // This is a colour resource id, not a colour value; it is resolved later. A missing
        // lp_primary_tint_color gives 0, and resolving 0 throws Resources.NotFoundException.
        int overlayColorId = ResourceUtils.getColor(context, "lp_primary_tint_color");
        return getBitmapWithOverlayColorId(context, resourceId, overlayColorId);
    }

    /**
     * Returns a {@link android.graphics.Bitmap} that represents the original passed in without
     * modifying the source.
     *
     * @param context The hosting {@link android.app.Activity} for this image or drawable.
     * @param resourceId The target image.
     * @return The converted bitmap.
     */
    public static Bitmap getBitmapWithSecondaryTint(Context context, int resourceId) {
        int overlayColorId = ResourceUtils.getColor(context, "lp_secondary_tint_color");
        return getBitmapWithOverlayColorId(context, resourceId, overlayColorId);
    }


    /**
     * Returns a {@link android.graphics.drawable.Drawable} that represents the original passed in without
     * modifying the source.
     *
     * @param context The hosting {@link android.app.Activity} for this image or drawable.
     * @param resourceId The target image.
     * @return The converted drawable.
     */
    public static Drawable getDrawableWithPrimaryTint(Context context, int resourceId) {
        int overlayColorId = ResourceUtils.getColor(context, "lp_primary_tint_color");
        return getDrawableWithOverlayColorId(context, resourceId, overlayColorId);
    }

    /**
     * Returns a {@link android.graphics.drawable.Drawable} that represents the original passed in without
     * modifying the source.
     *
     * @param context The hosting {@link android.app.Activity} for this image or drawable.
     * @param resourceId The target image.
     * @return The converted drawable.
     */
    public static Drawable getDrawableWithSecondaryTint(Context context, int resourceId) {
        int overlayColorId = ResourceUtils.getColor(context, "lp_secondary_tint_color");
        return getDrawableWithOverlayColorId(context, resourceId, overlayColorId);
    }

    /**
     * Returns the provided drawable resource with the specified overlay color applied.
     *
     * @param context The hosting {@link android.app.Activity}
     * @param resourceId The image to change
     * @param overlayColorId The color resource id of the overlay
     * @return The drawable representation with configured overlay
     */
    public static Drawable getDrawableWithOverlayColorId(Context context, int resourceId, int overlayColorId) {
        return new BitmapDrawable(context.getResources(), getBitmapWithOverlayColorId(context, resourceId, overlayColorId));
    }

    /**
     * Returns the provided drawable resource with the specified overlay color applied.
     * @param context The hosting {@link android.app.Activity}
     * @param resourceId The image to change
     * @param overlayColorId The color resource id of the overlay
     * @return Returns a bitmap with colors merged.
     */
    public static Bitmap getBitmapWithOverlayColorId(Context context, int resourceId, int overlayColorId) {
        Paint paint = new Paint();
        int overlayColor = context.getResources().getColor(overlayColorId);

        // resourceId must name a bitmap image: decodeResource returns null for XML drawables, and
        // getWidth would then throw.
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), resourceId);
        Bitmap backbm = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(backbm);

        paint.setColorFilter(new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.OVERLAY));
        c.drawBitmap(source, 0, 0, paint);

        paint.setColor(overlayColor);
        paint.setStyle(Paint.Style.FILL);
        // The paint still carries the OVERLAY filter; the filled rectangle covers the whole of
        // backbm, hiding the bitmap drawn just before.
        c.drawRect(0, 0, source.getWidth(), source.getHeight(), paint);

        Bitmap mask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        c = new Canvas(mask);
        // SRC_ATOP with a solid colour replaces every pixel's colour by the overlay colour while
        // keeping the source alpha, giving a tinted silhouette.
        paint.setColorFilter(new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP));
        c.drawBitmap(source, 0, 0, paint);

        paint.setColorFilter(null);
        // Tolerance 0 with TARGET draws backbm only onto mask pixels whose colour exactly equals
        // the overlay colour.
        paint.setXfermode(new AvoidXfermode(overlayColor, 0, AvoidXfermode.Mode.TARGET));
        c.drawBitmap(backbm, 0, 0, paint);
        // The result is a new mutable bitmap; the decoded source is not changed.
        return mask;
    }

    /**
     * Returns the two drawables merged in the order specified.
     *
     * @param context The hosting {@link android.app.Activity} for this image or drawable.
     * @param bottomBitmap The bottom-most image.
     * @param topBitmap The top-most transparent image.
     * @return The converted drawable.
     */
    public static Drawable getMergedDrawables(Context context, Bitmap bottomBitmap, Bitmap topBitmap) {
        Paint paint = new Paint();

        // Output takes the bottom bitmap's size; the top bitmap is drawn unscaled at the origin,
        // and anything beyond that size is clipped.
        Bitmap backbm = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(backbm);

        c.drawBitmap(bottomBitmap, 0, 0, paint);
        c.drawBitmap(topBitmap, 0, 0, paint);
        return new BitmapDrawable(context.getResources(), backbm);
    }

    /**
     * Draws the store's logo at half size over the map node icon.
     */
    public static Bitmap generateStoreLocationMarker(Context context, String storeName) {

        Drawable[] layers = new Drawable[2];
        layers[0] = context.getResources().getDrawable(ResourceUtils.getDrawable(context, "lp_ic_node"));
        // storeName is a drawable name, looked up with the lp_ prefix added if absent.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceUtils.getDrawable(context, storeName));
        // Integer halving with nearest-neighbour sampling: an 80x60 logo becomes 40x30. A 1px side
        // would become 0, which createScaledBitmap rejects.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, false);
        layers[1] = new BitmapDrawable(context.getResources(), scaled);

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        // The output size is the larger of the two layers' intrinsic sizes; the node layer is
        // drawn first, underneath the logo.
        Bitmap bm = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        layerDrawable.draw(canvas);

        return bm;
    }
}
