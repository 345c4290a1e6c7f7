/*
 * Shows ContactInfoFragment inside the lp_fragment_children container of the shared
 * lp_activity_cart layout, under a fixed action-bar title.
 */
package com.calriria.lifepics.contactinfo;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.calriria.lifepics.utils.ResourceUtils;

/**
 * Hosts the contact details step of the checkout.
 */
public class ContactInfoActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayout(this, "lp_activity_cart"));
        getSupportActionBar().setTitle("Contact Info");

        // After re-creation the FragmentManager restores the fragment by itself, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(ResourceUtils.getId(this, "lp_fragment_children"), ContactInfoFragment.createFragment())
                    .commit();
        }
    }
}
