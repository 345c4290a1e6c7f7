/*
 * Shows the stored location history under a fixed first row labelled Current Location, for the
 * change-location list. The history is read from LifePicsPreferences once, when the adapter is
 * built. Row 0 is tinted with the primary color and every other row is black.
 */
package com.calriria.lifepics.locations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calriria.lifepics.adapters.EnhancedArrayAdapter;
import com.calriria.lifepics.model.LifePicsPreferences;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.List;

public class ChangeLocationAdapter extends EnhancedArrayAdapter<String> {
    private LayoutInflater mInflater;
    private ImageSource mImageSource;
    private List<String> mHistoryEntries;

    public ChangeLocationAdapter(Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);

        loadPreviousEntries();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Layouts and ids are looked up by name at run time through ResourceUtils. A recycled
            // row already holds the inflated layout, so only a new row inflates it.
            int inflateId = ResourceUtils.getLayout(this.getContext(), "lp_list_item_location_current");
            v = mInflater.inflate(inflateId, null);
        }

        TextView tv = (TextView) v.findViewById(ResourceUtils.getId(this.getContext(), "lp_txt_location_name"));

        if (position == 0) {
            tv.setTextColor(this.getContext().getResources().getColor(ResourceUtils.getColor(this.getContext(), "lp_primary_tint_color")));
            // First row is always the current location entry
            tv.setText("Current Location");
        } else {
            tv.setTextColor(this.getContext().getResources().getColor(ResourceUtils.getColor(this.getContext(), "lp_black_color")));
            // Rows are shifted by one for the Current Location row: row 3 shows history entry 2.
            tv.setText(mHistoryEntries.get(position -1));
        }

        return v;
    }

    @Override
    public int getCount() {
        // One extra row for Current Location. With three stored entries the count is 4, and with
        // no history it is 1.
        return mHistoryEntries.size() + 1;
    }

    private void loadPreviousEntries() {
        LifePicsPreferences prefs = new LifePicsPreferences(this.getContext());
        mHistoryEntries = prefs.getLocationEntryHistory();
        // The entries also go into the ArrayAdapter's own list, which is what getItem reads. The
        // fragment calls getItem(position - 1) and expects it to match what row position shows.
        clear();
        for (String iEntry : mHistoryEntries) {
            add(iEntry);
        }
        notifyDataSetInvalidated();
    }
}
