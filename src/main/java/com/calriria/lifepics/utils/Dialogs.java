package com.calriria.lifepics.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Builds modal message dialogs from the lp_message_dialog layouts, which must contain a text view
 * with id text and, for the titled versions, one with id title.
 */
public class Dialogs {

    /**
     * button1 becomes the positive and button2 the negative button; each is added only when both
     * its text and listener are non-null.
     */
    public static void showStandardDialog2Button(String titleText, String text, String button1text, String button2text, Activity currentActivity, DialogInterface.OnClickListener button1onclick, DialogInterface.OnClickListener button2onclick){
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

        // Get the layout inflater
        LayoutInflater inflater = currentActivity.getLayoutInflater();

        View view = inflater
                .inflate(ResourceUtils.getLayout(currentActivity, "lp_message_dialog"), null);
        // View ids are looked up without the lp_ prefix, unlike the layout name.
        TextView title = (TextView) view
                .findViewById(ResourceUtils.getId(currentActivity, "title"));
        title.setText(titleText);
        TextView tv = (TextView) view
                .findViewById(ResourceUtils.getId(currentActivity, "text"));
        tv.setText(text);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        if (button1text != null && button1onclick != null) {
            // The message view is attached only in this branch, so without both button1 text and
            // listener the dialog shows neither the message nor a positive button.
            builder.setView(view)
                    // Add action buttons
                    .setPositiveButton(button1text, button1onclick);
        }
        if (button2text != null && button2onclick != null) {
            builder.setNegativeButton(button2text, button2onclick);
        }
        // Back and outside taps cannot dismiss this dialog, so at least one button must be
        // supplied or it can never close.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Same as showStandardDialog2Button but with the untitled layout, so no title view is looked
     * up.
     */
    public static void showStandardDialog2ButtonNoTitle(String text, String button1text, String button2text, Activity currentActivity, DialogInterface.OnClickListener button1onclick, DialogInterface.OnClickListener button2onclick){
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

        // Get the layout inflater
        LayoutInflater inflater = currentActivity.getLayoutInflater();

        View view = inflater
                .inflate(ResourceUtils.getLayout(currentActivity, "lp_message_dialog_notitle"), null);
        TextView tv = (TextView) view
                .findViewById(ResourceUtils.getId(currentActivity, "text"));
        tv.setText(text);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        if (button1text != null && button1onclick != null) {
            builder.setView(view)
                    // Add action buttons
                    .setPositiveButton(button1text, button1onclick);
        }
        if (button2text != null && button2onclick != null) {
            builder.setNegativeButton(button2text, button2onclick);
        }
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public static void showStandardDialog1Button(String titleText, String text, String button1text, Activity currentActivity, DialogInterface.OnClickListener button1onclick){
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

        // Get the layout inflater
        LayoutInflater inflater = currentActivity.getLayoutInflater();

        View view = inflater
                .inflate(ResourceUtils.getLayout(currentActivity, "lp_message_dialog"), null);
        TextView title = (TextView) view
                .findViewById(ResourceUtils.getId(currentActivity, "title"));
        title.setText(titleText);
        TextView tv = (TextView) view
                .findViewById(ResourceUtils.getId(currentActivity, "text"));
        tv.setText(text);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        if (button1text != null && button1onclick != null) {
            builder.setView(view)
                    // Add action buttons
                    .setPositiveButton(button1text, button1onclick);
        }
        // Cancelable is left at its default here, so Back dismisses the dialog without calling
        // button1onclick.
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public static void showStandardDialog1ButtonNoTitle(String text, String button1text, Activity currentActivity, DialogInterface.OnClickListener button1onclick){
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

        // Get the layout inflater
        LayoutInflater inflater = currentActivity.getLayoutInflater();

        View view = inflater
                .inflate(ResourceUtils.getLayout(currentActivity, "lp_message_dialog_notitle"), null);
        TextView tv = (TextView) view
                .findViewById(ResourceUtils.getId(currentActivity, "text"));
        tv.setText(text);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        if (button1text != null && button1onclick != null) {
            builder.setView(view)
                    // Add action buttons
                    .setPositiveButton(button1text, button1onclick);
        }
        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
