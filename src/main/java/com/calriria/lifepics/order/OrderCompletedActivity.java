/*
 * Shows OrderCompletedFragment in the lp_fragment_children container of the lp_activity_cart
 * layout, under a fixed title, in the same pattern as ContactInfoActivity.
 */
package com.calriria.lifepics.order;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.calriria.lifepics.utils.ResourceUtils;

/**
 * Hosts the screen shown once the order has been placed.
 */
public class OrderCompletedActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayout(this, "lp_activity_cart"));
        getSupportActionBar().setTitle("Order Complete");

        // The fragment is added only on first creation; a restored activity gets it back from its
        // FragmentManager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(ResourceUtils.getId(this, "lp_fragment_children"), OrderCompletedFragment.createFragment())
                    .commit();
        }
    }
}
