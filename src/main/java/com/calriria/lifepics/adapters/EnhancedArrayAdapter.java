/*
 * An ArrayAdapter whose replace-all operation refreshes attached views once, instead of once for
 * each change.
 */
package com.calriria.lifepics.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ArrayAdapter that can swap its whole contents at once.
 */
public class EnhancedArrayAdapter<T> extends ArrayAdapter<T> {

    public EnhancedArrayAdapter(Context context, int resource) {
        super(context, resource, new ArrayList<T>());
    }

    public EnhancedArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /**
     * Replaces the contents with the given items; null leaves the adapter empty.
     */
    public void clearAndAddAll(Collection<? extends T> items) {
        // With notification off, clear() and addAll() don't each refresh the list.
        // notifyDataSetChanged() then refreshes once, and in ArrayAdapter it also turns automatic
        // notification back on, so later add calls refresh as usual.
        setNotifyOnChange(false);
        clear();
        if (items != null) {
            addAll(items);
        }
        notifyDataSetChanged();
    }
}
