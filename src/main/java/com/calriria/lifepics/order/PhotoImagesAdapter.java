/*
 * Fills a grid with photo thumbnails from one image source and, whenever the source reports more
 * images, adds one extra trailing cell after the last photo. Each position gets one of two view
 * types: type 0 is a photo cell and type 1 is the trailing cell, and getCount adds one position
 * for the trailing cell. A photo cell shows a check overlay while the shared cart's selected
 * images contain that photo. It starts a thumbnail fetch only when the recycled view was last
 * bound to a different image id.
 */
package com.calriria.lifepics.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calriria.lifepics.adapters.EnhancedArrayAdapter;
import com.calriria.lifepics.model.purchases.SelectedImages;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.utils.ImageUtils;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.List;

public class PhotoImagesAdapter extends EnhancedArrayAdapter<SourceImage> {

    private LayoutInflater mInflater;
    private ImageSource mImageSource;
    /**
     * Kept so getSourceImages can hand it out and so its size can locate the trailing cell.
     */
    private List<SourceImage> mSourceImages;

    public PhotoImagesAdapter(Context context, ImageSource imageSource, List<SourceImage> images) {
        super(context, 0, images);

        mInflater = LayoutInflater.from(context);
        mImageSource = imageSource;
        mSourceImages = images;
    }

    /**
     * Appends moreImages onto the given images list itself, so the caller's list grows and must
     * accept add.
     */
    public PhotoImagesAdapter(Context context, ImageSource imageSource, List<SourceImage> images, List<SourceImage> moreImages) {
        super(context, 0, images);

        mInflater = LayoutInflater.from(context);
        mImageSource = imageSource;
        mSourceImages = images;

        for (SourceImage sourceImage : moreImages) {
            mSourceImages.add(sourceImage);
        }
    }

    @Override
    public int getCount() {
        // With 20 photos and more images available, the count is 21: positions 0–19 are photos and
        // position 20 is the trailing cell.
        return (mImageSource.isMoreImages() ? super.getCount() + 1 : super.getCount());
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts let the grid recycle photo cells and the trailing cell separately, so a
        // convertView never arrives in the other kind's shape.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        boolean isMoreItems = mImageSource.isMoreImages();

        // The trailing cell sits one past the last photo. With 20 photos, position 20 gives type 1
        // and positions 0–19 give type 0.
        if (isMoreItems && position == mSourceImages.size()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                convertView = mInflater.inflate(ResourceUtils.getLayout(getContext(), "lp_list_item_photo_image"), null);
            }

            SourceImage image = getItem(position);
            SelectedImages selectedImages = ShoppingCart.getInstance().getSelectedImages();

            ImageView iconImageView = (ImageView) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_img_photo"));
            ImageView iconImageMaskView = (ImageView) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_img_check_mask"));
            ViewGroup checkLayout = (ViewGroup) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_layout_check"));

            final int resourceId = ResourceUtils.getDrawable(getContext(), "lp_ic_select_check_mask");

            // The tag holds the image id the view was last bound to. A recycled view already
            // showing this image keeps its picture and skips the fetch. Otherwise it is first
            // reset to a transparent image, so the previous photo is not shown while the new
            // thumbnail loads.
            if (iconImageView.getTag() == null || !iconImageView.getTag().equals(image.getImageId())) {
                iconImageView.setTag(image.getImageId());
                iconImageView.setImageResource(ResourceUtils.getDrawable(getContext(), "lp_transparent"));
                iconImageMaskView.setImageDrawable(ImageUtils.getDrawableWithPrimaryTint(getContext(), resourceId));
                mImageSource.fetchThumbnailForImage(getContext(), image, iconImageView, true);
            }

            // Set on every bind, even when the tag matches, because selection can change between
            // binds without the image changing.
            checkLayout.setVisibility(selectedImages.containsImage(image) ? View.VISIBLE : View.GONE);
        } else {
            // The trailing cell has no per-position content, so it is only inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(ResourceUtils.getLayout(getContext(), "lp_list_item_photo_image_more"), null);
            }
        }

        return convertView;
    }

    /**
     * Returns the list the adapter holds, not a copy.
     */
    public List<SourceImage> getSourceImages() {
        return mSourceImages;
    }

}
