/*
 * Subclasses get the Up arrow turned on in onCreate. Pressing it goes to
 * WorkflowUtils.cancelPhotoOrder rather than to parent-activity navigation.
 */
package com.calriria.lifepics.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.calriria.lifepics.utils.WorkflowUtils;

/**
 * Base of the order screens: the action bar shows Up, and Up leaves the order.
 */
public class LifePicsActionBarActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        WorkflowUtils.cancelPhotoOrder(this);
        // Returning true marks Up as handled, so no parent activity is started.
        return true;
    }
}
