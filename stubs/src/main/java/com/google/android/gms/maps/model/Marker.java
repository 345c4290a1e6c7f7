// Stand-in for the Google Maps renderer (the served packages have no getMap()): a marker on a
// GoogleMap. Equality is identity, so it can key a HashMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }
}
