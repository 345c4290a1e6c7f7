/*
 * Builds the cart screen: one row per item in the shared ShoppingCart, buttons to keep shopping or
 * choose a pickup location, and an area that shows either a store-search spinner or the count of
 * nearby stores. The hosting activity drives that area by calling searchingForStores and
 * storeLoadComplete as its location and store lookups progress. The pickup button starts disabled
 * and is only enabled once a search reports that it has finished. Since the activity does not
 * search for an empty cart, the button stays disabled in that case.
 */
package com.calriria.lifepics.cart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calriria.lifepics.MainApplication;
import com.calriria.lifepics.locations.PickupLocationsActivity;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.order.OrderActivity;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.utils.WorkflowUtils;

import java.util.List;

public class CartFragment extends Fragment {

    private Button mContinueShoppingButton;
    private Button mPickUpButton;

    private ViewGroup mCartItemsLayout;
    private TextView mEmptyCartTextView;

    private List<CartItem> mCartItems;

    private TextView mLocationsNearby;
    private RelativeLayout mProgressBar;
    private RelativeLayout mLocationsNearbyHolder;

    private LinearLayout mPickUpPrintsHolder;

    private ScrollView mScrollView;

    /**
     * Factory used by CartActivity when no fragment is in the container yet.
     */
    public static CartFragment createFragment() {
        return new CartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View v = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_cart"), null);
        mCartItemsLayout = (ViewGroup) v.findViewById(ResourceUtils.getId(getActivity(),
                "lp_layout_cart_items"));

        mContinueShoppingButton = (Button) v.findViewById(ResourceUtils.getId(getActivity(),
                "lp_btn_continue_shopping"));
        mPickUpButton = (Button) v.findViewById(ResourceUtils.getId(getActivity(),
                "lp_btn_pick_up"));

        mEmptyCartTextView = (TextView) v.findViewById(ResourceUtils.getId(getActivity(),
                "lp_txt_cart_empty"));

        mLocationsNearby = (TextView) v.findViewById(ResourceUtils.getId(getActivity(),
                "lp_locations_nearby_text"));
        mLocationsNearbyHolder = (RelativeLayout) v.findViewById(ResourceUtils.getId(getActivity(),
                "lp_locations_nearby"));
        mProgressBar = (RelativeLayout) v.findViewById(ResourceUtils.getId(getActivity(),
                "progress_bar"));

        mPickUpPrintsHolder = (LinearLayout) v.findViewById(ResourceUtils.getId(getActivity(),
                "lp_pick_up_prints_holder"));
        mScrollView = (ScrollView) v.findViewById(ResourceUtils.getId(getActivity(),
                "lp_cart_scroll"));

        // Stays disabled until searchingForStores(false) runs. Nothing in this class disables it
        // again.
        mPickUpButton.setEnabled(false);

        // Rows are added before the scroll is posted, so the scroll-to-bottom has content to
        // reach.
        assembleCartItems();
        configureView(v);

        // Posted so the scroll runs after the new rows are laid out. The direct fullScroll in
        // configureView runs before layout and may have no effect.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        return v;
    }

    private void configureView(View v) {
        mContinueShoppingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkflowUtils.continuePhotoOrder(getActivity());
            }
        });

        // Opens the pickup location list on top of the cart without closing it.
        mPickUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PickupLocationsActivity.class);

                startActivity(i);
            }
        });

        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * INVISIBLE keeps the hidden view's space, so swapping the spinner and the store count does
     * not shift the layout. Ending a search also enables the pickup button for good.
     */
    public void searchingForStores(boolean isSearching) {
        if (isSearching) {
            mProgressBar.setVisibility(View.VISIBLE);
            mLocationsNearbyHolder.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mLocationsNearbyHolder.setVisibility(View.VISIBLE);
            mPickUpButton.setEnabled(true);
        }
    }

    /**
     * May run several times per search: once per checked store and again at the activity's
     * timeout. Each call re-reads MainApplication's satisfying stores, counts a null list as 0,
     * and formats the number into the lp_locations_close_number string.
     */
    public void storeLoadComplete() {
        searchingForStores(false);
        // calculate and display number of stores
        String locationsText = getString(
                ResourceUtils.getString(getActivity(), "lp_locations_close_number"),
                MainApplication.getSatisfyingStores() != null ? MainApplication
                        .getSatisfyingStores().size() : 0);
        mLocationsNearby.setText(locationsText);
    }

    private void assembleCartItems() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Rows are built once, from the cart as it stands when the view is created. Later cart
        // changes do not add or remove rows.
        mCartItems = ShoppingCart.getInstance().getCart().getCartItems();
        if (mCartItems.size() > 0) {
            for (final CartItem iCartItem : mCartItems) {
                View cartItem = inflater.inflate(
                        ResourceUtils.getLayout(getActivity(), "lp_cart_item"), null);

                ImageView previewImageView = (ImageView) cartItem.findViewById(ResourceUtils
                        .getId(getActivity(), "lp_img_preview_image"));
                TextView orientationTextView = (TextView) cartItem.findViewById(ResourceUtils
                        .getId(getActivity(), "lp_txt_orientation"));
                TextView photosPrintsTextView = (TextView) cartItem.findViewById(ResourceUtils
                        .getId(getActivity(), "lp_txt_photos_prints"));
                TextView editButton = (TextView) cartItem.findViewById(ResourceUtils.getId(
                        getActivity(), "lp_btn_edit"));

                // Only items with a positive quantity get a thumbnail, taken from their first
                // image. Other items keep the layout's default image.
                if (iCartItem.getQuantity() > 0) {
                    SourceImage topImage = iCartItem.getImages().get(0);
                    ImageSource imageSource = ImageSourceFactory.getInstance()
                            .getImageSourceForSource(getActivity(), topImage.getImageSourceType());
                    imageSource.fetchThumbnailForImage(getActivity(), topImage, previewImageView,
                            false);

                }

                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Editing takes the item out of the cart and marks it as the item being
                        // edited, then closes the cart and opens OrderActivity.
                        ShoppingCart.getInstance().getCart().removeCartItem(iCartItem);
                        ShoppingCart.getInstance().setEditingCartItem(iCartItem);
                        getActivity().finish();
                        Intent intent = new Intent(getActivity(), OrderActivity.class);
                        startActivity(intent);
                    }
                });
                orientationTextView.setText(iCartItem.getProduct().getImageOrientationDescription(
                        getActivity()));
                photosPrintsTextView.setText(iCartItem.getDescription(getActivity()));
                mCartItemsLayout.addView(cartItem);
            }

            mCartItemsLayout.setVisibility(View.VISIBLE);
            mEmptyCartTextView.setVisibility(View.GONE);
            mPickUpPrintsHolder.setVisibility(View.VISIBLE);
        } else {
            mCartItemsLayout.setVisibility(View.GONE);
            mEmptyCartTextView.setVisibility(View.VISIBLE);
            mPickUpPrintsHolder.setVisibility(View.INVISIBLE);
        }
    }
}
