/*
 * Shows a list of SourceImage objects in a ViewPager, starting at a given page, with two buttons.
 * One button toggles the current image in or out of the ShoppingCart singleton's selected images.
 * The other pops this screen off OrderActivity's stack and shows the action bar again.
 * createFragment stores the list and start index in the arguments Bundle, and configureView reads
 * them back once the views have been found in onCreateView. updateSelectedButton keeps the toggle
 * button's icon in step with the cart. It runs at setup, on every page change and after every
 * toggle.
 */
package com.calriria.lifepics.order;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calriria.lifepics.adapters.FullSizeImagePageAdapter;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.utils.ImageUtils;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;

public class FullSizePhotoImagesFragment extends BaseOrderFragment {

    //region Constants

    private static final String ARG_SOURCE_IMAGES = "ARG_SOURCE_IMAGES";
    private static final String ARG_START_INDEX = "ARG_START_INDEX";

    //endregion

    //region Member Variables

    private ViewPager mViewPager;
    private Button mSelectedButton;
    private Button mDoneButton;

    private PhotoImagesAdapter mPhotoImagesAdapter;

    private FullSizeImagePageAdapter mViewPageAdapter;

    private ShoppingCart mImageSelectionGroup;

    private Drawable mSelectedDrawable;
    private Drawable mUnselectedDrawable;

    //endregion

    //region Constructor

    public static FullSizePhotoImagesFragment createFragment(ArrayList<SourceImage> images, int startIndex) {
        FullSizePhotoImagesFragment f = new FullSizePhotoImagesFragment();

        Bundle args = new Bundle();
        // ArrayList is Serializable; configureView casts the value back to ArrayList<SourceImage>
        // without a check.
        args.putSerializable(ARG_SOURCE_IMAGES, images);
        // The int is boxed to an Integer here, and configureView reads it back with getInt.
        args.putSerializable(ARG_START_INDEX, startIndex);

        f.setArguments(args);

        return f;
    }

    //endregion

    //region Override Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_full_size_photo_images"), null);

        // Tags the root view with the same mode value that getOrderMode returns.
        v.setTag(OrderActivity.ORDER_MODE_PHOTO_FULL_SIZE_PHOTOS);

        this.mViewPager = (ViewPager)v.findViewById(ResourceUtils.getId(getActivity(), "lp_vp_images"));

        this.mSelectedButton = (Button)v.findViewById(ResourceUtils.getId(getActivity(), "lp_btn_selected"));
        this.mDoneButton = (Button)v.findViewById(ResourceUtils.getId(getActivity(), "lp_done_button"));

        // configureView uses mViewPager and both buttons, so it must run after the findViewById
        // calls above.
        this.configureView();

        // A retained instance keeps its fields across configuration changes, so the null checks in
        // configureView skip rebuilding the two drawables when the view is recreated.
        this.setRetainInstance(true);

        return v;
    }

    @Override
    public int getOrderMode() {
        return OrderActivity.ORDER_MODE_PHOTO_FULL_SIZE_PHOTOS;
    }

    @Override
    public boolean orderShouldAdvance() {
        // Always true, so OrderActivity.confirmFragmentReady never blocks a push while this screen
        // is current.
        return true;
    }

    //endregion

    //region Custom Methods

    private void configureView() {
        ArrayList<SourceImage> images = (ArrayList<SourceImage>)this.getArguments().getSerializable(ARG_SOURCE_IMAGES);
        // If the key is absent, getInt returns 0 and the pager opens on the first image.
        int startIndex = this.getArguments().getInt(ARG_START_INDEX);

        this.mViewPageAdapter = new FullSizeImagePageAdapter(this.getActivity().getSupportFragmentManager(), images);
        this.mViewPager.setAdapter(this.mViewPageAdapter);
        // The listener is attached after this call, so no onPageSelected call sets the icon for
        // the start page; the final updateSelectedButton call does that.
        this.mViewPager.setCurrentItem(startIndex);

        this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page selection matters here, because the icon depends only on which image
                // is showing.
                FullSizePhotoImagesFragment.this.updateSelectedButton();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        this.mSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentIndex = FullSizePhotoImagesFragment.this.mViewPager.getCurrentItem();
                // The pager's current index is used directly as the index into the adapter's image
                // list.
                SourceImage currentImage = FullSizePhotoImagesFragment.this.mViewPageAdapter.getImages().get(currentIndex);

                // This is a toggle: if the image is already selected it is removed, otherwise it
                // is added. For example, tapping twice on the same page leaves the cart as it was.
                if (ShoppingCart.getInstance().getSelectedImages().containsImage(currentImage) == true) {
                    ShoppingCart.getInstance().getSelectedImages().removeImage(currentImage);
                }
                else {
                    ShoppingCart.getInstance().getSelectedImages().addImage(currentImage);
                }

                // The page has not changed, so the icon must be refreshed here by hand.
                FullSizePhotoImagesFragment.this.updateSelectedButton();
            }
        });

        // The casts assume the host activity is OrderActivity.
        this.mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OrderActivity)FullSizePhotoImagesFragment.this.getActivity()).popFragment();
                ((OrderActivity)FullSizePhotoImagesFragment.this.getActivity()).showActionBar(true);
            }
        });

        // The selected icon is the primary-tinted mask with the check bitmap merged over it. It is
        // built only once per retained instance.
        if (this.mSelectedDrawable == null) {
            int markId = ResourceUtils.getDrawable(getActivity(), "lp_ic_select_check_mask");
            int checkId = ResourceUtils.getDrawable(getActivity(), "lp_ic_select_check");

            Bitmap markBitmap = ImageUtils.getBitmapWithPrimaryTint(this.getActivity(), markId);
            Bitmap checkBitmap = BitmapFactory.decodeResource(this.getResources(), checkId);

            this.mSelectedDrawable = ImageUtils.getMergedDrawables(this.getActivity(), markBitmap, checkBitmap);
            // setCompoundDrawables draws a drawable at its current bounds, so without these 50 by
            // 50 pixel bounds the icon would have no size.
            this.mSelectedDrawable.setBounds(0, 0, 50, 50);
        }

        // The unselected icon is the tinted mask alone, with the same bounds as the selected one
        // so the button does not change size.
        if (this.mUnselectedDrawable == null) {
            int markId = ResourceUtils.getDrawable(getActivity(), "lp_ic_select_check_mask");

            Bitmap markBitmap = ImageUtils.getBitmapWithPrimaryTint(this.getActivity(), markId);

            this.mUnselectedDrawable = new BitmapDrawable(this.getResources(), markBitmap);
            this.mUnselectedDrawable.setBounds(0, 0, 50, 50);
        }

        this.updateSelectedButton();
    }

    /**
     * Shows the selected icon when the current page's image is in the cart and the unselected one
     * otherwise, always in the left position.
     */
    private void updateSelectedButton() {
        int currentIndex = this.mViewPager.getCurrentItem();
        SourceImage currentImage = this.mViewPageAdapter.getImages().get(currentIndex);

        if (ShoppingCart.getInstance().getSelectedImages().containsImage(currentImage) == true) {
            this.mSelectedButton.setCompoundDrawables(this.mSelectedDrawable, null, null, null);
        }
        else {
            this.mSelectedButton.setCompoundDrawables(this.mUnselectedDrawable, null, null, null);
        }
    }

    //endregion

}
