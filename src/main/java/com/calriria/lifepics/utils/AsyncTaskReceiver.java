/*
 * Lets any code signal a subclass instance through the app's in-process LocalBroadcastManager
 * rather than a system-wide broadcast. A sender builds an intent with GetIntent, which puts its
 * Bundle under the BUNDLE extra, then dispatches it with Send. A receiver gets it only if it has
 * called registerReceiver first and the intent's action equals its ACTION. It should call
 * unregisterReceiver when done.
 */
package com.calriria.lifepics.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public abstract class AsyncTaskReceiver extends BroadcastReceiver {

    private static final String ASYNC_TASK_RECEIVER = "AsyncTaskReceiver";
    public static final String BUNDLE = "bundle";

    /**
     * The action given here must match a receiver's ACTION exactly, since registerReceiver filters
     * on that string alone.
     */
    public static Intent GetIntent(String ACTION, Bundle b) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(BUNDLE, b);
        return intent;
    }

    public static void Send(Context context, Intent intent) {
        Log.d(ASYNC_TASK_RECEIVER, "Send: " + intent.getAction());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected String ACTION;
    protected final String TAG = this.getClass().getSimpleName();

    //The ACTION defaults to the canonical name of this receiver's class
    protected AsyncTaskReceiver()
    {
        // For example, a subclass com.x.FooReceiver listens for the action "com.x.FooReceiver", so
        // senders can use that class name as the action.
        ACTION = this.getClass().getCanonicalName();
    }
    protected AsyncTaskReceiver(String action)
    {
        ACTION = action;
    }

    public void registerReceiver(Context context)
    {
        Log.d(ASYNC_TASK_RECEIVER, String.format("Registered receiver for %s in %s", ACTION, context.getClass().getName()));
        // LocalBroadcastManager.getInstance keeps one manager per application, so registering and
        // unregistering through different contexts still reach the same registry.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(Context context)
    {
        Log.d(ASYNC_TASK_RECEIVER, String.format("Unregistered receiver for %s in %s", ACTION, context.getClass().getName()));
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public String getAction() {
        return ACTION;
    }
}
