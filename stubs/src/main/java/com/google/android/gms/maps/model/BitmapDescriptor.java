// Stand-in for the Google Maps renderer (the served packages have no getMap()): a marker icon,
// either a drawable resource or a bitmap. The stand-in's text view does not draw icons.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int mResourceId;
    final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }
}
