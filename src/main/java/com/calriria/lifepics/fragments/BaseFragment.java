/*
 * Gives subclasses a single modal ProgressDialog. Its field is only read and written inside
 * runOnUiThread, so the three cases below never run at the same time.
 */
package com.calriria.lifepics.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

/**
 * Fragment that can show the progress of a long task as a modal text.
 */
public class BaseFragment extends Fragment {

    private ProgressDialog mProgressDialog;

    /**
     * Shows the text as progress, or hides the progress when text is null. Safe to call from any
     * thread: the dialog is changed on the activity's UI thread.
     */
    public void updateProgressText(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing and clearing the field means the next non-null text opens a fresh
                // dialog, and a repeated null does nothing.
                if (text == null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                } else if (mProgressDialog == null) {
                    // The dialog is indeterminate and not cancelable, so Back can't dismiss it;
                    // only a later null text removes it.
                    mProgressDialog = ProgressDialog.show(activity, null, text, true, false);
                } else {
                    mProgressDialog.setMessage(text);
                }
            }
        });
    }
}
