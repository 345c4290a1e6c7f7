/*
 * Turns the photos selected for printing into cart items. configureView asks the ShoppingCart
 * singleton to build the offered items, sets their finishes and lists them. The user then changes
 * quantity and finish in place on those same objects. orderShouldAdvance moves the items that have
 * a quantity into the cart and resets the selection. The fragment keeps no order state of its own,
 * so it depends on ShoppingCart's selected images, offered items and editing item being read and
 * cleared in this order.
 */
package com.calriria.lifepics.order;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calriria.lifepics.adapters.EnhancedArrayAdapter;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sizes and quantities: one row per print size that the cart's store offers for the selected
 * photos' shape, each with a quantity and a matte or glossy finish.
 */
public class QuantificationsFragment extends BaseOrderFragment {

    private ListView mListView;

    public static QuantificationsFragment createFragment() {
        return new QuantificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_quantifications"), null);
        // The root view is tagged with this step's order mode.
        v.setTag(OrderActivity.ORDER_MODE_PHOTO_QUANTIFICATION);

        mListView = (ListView) v.findViewById(ResourceUtils.getId(getActivity(), "lp_quantifications_list"));

        configureView();

        // The fragment is retained, but onCreateView still reruns configureView after a
        // configuration change, which calls constructOfferedItems again.
        setRetainInstance(true);
        return v;
    }

    @Override
    public void onResume() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("Sizes");
        super.onResume();
    }

    private void configureView() {
        ShoppingCart cart = ShoppingCart.getInstance();
        CartItem editingCartItem = cart.getEditingCartItem();

        // An item being edited brings its photos back as the selection.
        if (editingCartItem != null && cart.getSelectedImages().size() == 0) {
            for (SourceImage iImage : editingCartItem.getImages()) {
                cart.getSelectedImages().addImage(iImage);
            }
        }

        // This must come after the selection is restored, because the offered items are built for
        // the current selection.
        cart.constructOfferedItems();

        // Glossy unless the edited item of that size says otherwise.
        for (CartItem iCartItem : cart.getOfferedCartItems()) {
            // Example: when editing a matte item whose product matches this row's product, the row
            // starts matte; a NONE finish, or any other row, falls back to glossy.
            if (editingCartItem != null && editingCartItem.getProduct().matches(iCartItem.getProduct())
                    && editingCartItem.getFinish() != CartItem.CartItemFinish.CART_ITEM_FINISH_NONE) {
                iCartItem.setFinish(editingCartItem.getFinish());
            } else {
                iCartItem.setFinish(CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY);
            }
        }

        // The adapter holds the cart's offered-items list, so each row edits the same CartItem
        // that orderShouldAdvance later reads.
        mListView.setAdapter(new QuantificationsAdapter(getActivity(), cart.getOfferedCartItems()));
    }

    /**
     * Called after every plus or minus press, so OrderActivity can refresh its order bar from the
     * new quantities.
     */
    private void quantitiesChanged() {
        ((OrderActivity) getActivity()).updateCartStatus(this);
    }

    @Override
    public int getOrderMode() {
        return OrderActivity.ORDER_MODE_PHOTO_QUANTIFICATION;
    }

    /**
     * Moves the sizes with a quantity into the cart, ends any edit and clears the selection.
     * Refuses when nothing would be added and the cart allows no empty set.
     */
    @Override
    public boolean orderShouldAdvance() {
        ShoppingCart cart = ShoppingCart.getInstance();
        List<CartItem> chosenCartItems = new ArrayList<CartItem>();

        // Null after a previous advance has cleared the offered items, in which case nothing
        // counts as chosen.
        if (cart.getOfferedCartItems() != null) {
            for (CartItem iCartItem : cart.getOfferedCartItems()) {
                if (iCartItem.getQuantity() > 0) {
                    chosenCartItems.add(iCartItem);
                }
            }
        }

        // Example: quantities 0, 2 and 1 choose two items. All zeros advance only if the cart
        // allows an empty set; otherwise nothing is changed.
        if (chosenCartItems.isEmpty() && !cart.allowedToAddEmptyCartItemSet()) {
            return false;
        }

        // The items are added first and the offered list is dropped afterwards, so the chosen
        // objects are already in the cart when the offered list is set to null.
        cart.getCart().addCartItems(chosenCartItems);
        cart.setEditingCartItem(null);
        cart.setOfferedCartItems(null);
        cart.getSelectedImages().clear();

        return true;
    }

    /**
     * Declared as an inner class so its click handlers can call this fragment's quantitiesChanged.
     */
    private class QuantificationsAdapter extends EnhancedArrayAdapter<CartItem> {

        public QuantificationsAdapter(Context context, List<CartItem> cartItems) {
            super(context, 0, cartItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayout(getContext(), "lp_list_item_quantification"), null);
            }

            // Declared final so each row's listeners act on the item bound now. The listeners are
            // replaced on every bind, so a recycled row never acts on its old item.
            final CartItem cartItem = getItem(position);
            TextView titleTextView = (TextView) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_txt_title"));
            final TextView quantityTextView = (TextView) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_txt_quantity"));
            RadioButton matteButton = (RadioButton) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_radio_matte"));
            RadioButton glossyButton = (RadioButton) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_radio_glossy"));

            titleTextView.setText(cartItem.getProduct().getDescription() + " - "
                    + cartItem.getProduct().getImageOrientationDescription(getContext()));
            quantityTextView.setText(String.valueOf(cartItem.getQuantity()));
            // Both buttons are set explicitly, so an item with a NONE finish shows neither one
            // checked.
            matteButton.setChecked(cartItem.getFinish() == CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE);
            glossyButton.setChecked(cartItem.getFinish() == CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY);

            convertView.findViewById(ResourceUtils.getId(getContext(), "lp_btn_minus")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updates the item and its text directly, without notifyDataSetChanged, so the
                    // list isn't redrawn on each press.
                    cartItem.setQuantity(cartItem.getQuantity() - 1);
                    quantityTextView.setText(String.valueOf(cartItem.getQuantity()));
                    quantitiesChanged();
                }
            });
            convertView.findViewById(ResourceUtils.getId(getContext(), "lp_btn_plus")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cartItem.setQuantity(cartItem.getQuantity() + 1);
                    quantityTextView.setText(String.valueOf(cartItem.getQuantity()));
                    quantitiesChanged();
                }
            });
            matteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the item changes; quantitiesChanged is not called when the finish
                    // changes.
                    cartItem.setFinish(CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE);
                }
            });
            glossyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cartItem.setFinish(CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY);
                }
            });

            return convertView;
        }
    }
}
