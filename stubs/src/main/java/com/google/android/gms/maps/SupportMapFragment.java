// Stand-in for the Google Maps renderer (the served packages have no getMap()): a fragment that
// holds a GoogleMap from its creation and shows it as the map's text view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    /**
     * The real getMap() can return null before the map is ready; this one never does.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mMap.createView(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap.destroyView();
    }
}
