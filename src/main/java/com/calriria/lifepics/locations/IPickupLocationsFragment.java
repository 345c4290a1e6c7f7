/*
 * Base type that lets a host pass a store list to any pickup page through setStores, without
 * knowing the page's concrete class.
 */
package com.calriria.lifepics.locations;

import android.support.v4.app.Fragment;

import com.calriria.lifepics.model.purchases.Store;

import java.util.List;

/**
 * A page of the pickup screen that shows the stores that can print the cart.
 */
public abstract class IPickupLocationsFragment extends Fragment {
    public abstract void setStores(List<Store> stores);
}
