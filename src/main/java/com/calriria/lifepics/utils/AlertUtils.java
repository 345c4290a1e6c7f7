/*
 * Shows two kinds of AlertDialog built from string resource ids. One is an OK-only notice. The
 * other is an OK/Cancel question whose single listener receives both answers.
 */
package com.calriria.lifepics.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alerts whose title and message are string resource ids.
 */
public class AlertUtils {

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog.
     */
    public static void showSimpleAlert(Context context, int titleId, int messageId) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The listener hears both buttons; which tells BUTTON_POSITIVE from BUTTON_NEGATIVE.
     */
    public static void showOKCancelAlert(Context context, int titleId, int messageId, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }
}
