// Stand-in for the Google Maps renderer (the served packages have no getMap()): converts between
// positions and screen pixels with Web Mercator (256-pixel tiles) for the camera it was made at,
// the camera target at the centre of a view of the given size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng mTarget;
    private final double mScale;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, float zoom, int width, int height) {
        mTarget = target;
        mScale = 256 * Math.pow(2, zoom);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng position) {
        double x = (worldX(position.longitude) - worldX(mTarget.longitude)) * mScale + mWidth / 2.0;
        double y = (worldY(position.latitude) - worldY(mTarget.latitude)) * mScale + mHeight / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(mTarget.longitude) + (point.x - mWidth / 2.0) / mScale;
        double y = worldY(mTarget.latitude) + (point.y - mHeight / 2.0) / mScale;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    // The world spans 0..1 in both directions: x from longitude -180 eastward, y from the north
    // edge southward.
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
