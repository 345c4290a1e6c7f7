/*
 * Shows one row per image source, with the source's icon and name. All rows share one layout, so
 * any recycled row can be reused for any position.
 */
package com.calriria.lifepics.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calriria.lifepics.adapters.EnhancedArrayAdapter;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.List;

public class PhotoSourcesAdapter extends EnhancedArrayAdapter<ImageSource> {

    private LayoutInflater mInflater;

    public PhotoSourcesAdapter(Context context, List<ImageSource> imageSources) {
        super(context, 0, imageSources);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The icon and the title are both overwritten on every bind, so a recycled row never keeps the
     * previous source's values.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(ResourceUtils.getLayout(getContext(), "lp_list_item_photo_source"), null);
        }

        ImageSource imageSource = getItem(position);
        ImageView iconImageView = (ImageView) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_img_icon"));
        TextView titleTextView = (TextView) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_txt_title"));

        iconImageView.setImageDrawable(imageSource.getIcon(getContext()));
        titleTextView.setText(imageSource.getName(getContext()));

        return convertView;
    }

}
