package com.calriria.lifepics.model.purchases;

import com.calriria.lifepics.model.sources.SourceImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the Master class that holds the users' shopping experience
 */

public class ShoppingCart implements Serializable {

    private static ShoppingCart sInstance = null;

    private Store           mStore;
    private Cart            mCart;
    private List<CartItem>  mOfferedCartItems;
    private SelectedImages  mSelectedImages;
    private CartItem        mEditingCartItem;

    public static ShoppingCart getInstance()
    {
        // Created on the first call and reused from then on.
        if (sInstance == null)
        {
            sInstance = new ShoppingCart();
        }

        return sInstance;
    }

    public ShoppingCart() {
        clear();
    }

    /**
     * Offered items and the editing item go too. Selected images get a new object, so anyone
     * holding the old one no longer sees the cart's selection.
     */
    public void clear() {
        mSelectedImages = new SelectedImages();
        mStore = Store.getGenericStore();
        mCart = new Cart();
        mOfferedCartItems = null;
        mEditingCartItem = null;
    }

    public void clearForContinuedShopping()
    {
        // clear the selected images and reset the store, keeping the cart

        mSelectedImages.clear();
        mStore = Store.getGenericStore();
    }

    public SelectedImages getSelectedImages() {
        return mSelectedImages;
    }

    public Store getStore() {
        return mStore;
    }

    public void setStore(Store store) {
        this.mStore = store;
    }

    public Cart getCart() {
        return mCart;
    }

    public List<CartItem> getOfferedCartItems() {
        return mOfferedCartItems;
    }


    public boolean allowedToAddEmptyCartItemSet() {
        // Only cart contents and the editing item count here; offered items play no part.
        return (mCart.getCartItems().size() > 0 || mEditingCartItem != null);
    }

    public void setOfferedCartItems(List<CartItem> pendingCartItems) {
        mOfferedCartItems = pendingCartItems;
    }

    /**
     * A null offered list gives 0. Quantities are clamped at 0 or more, so no item lowers the sum.
     */
    public int quantityOfPendingCartItems()
    {
        int quantity = 0;

        if (mOfferedCartItems != null)
        {
            for (CartItem iCartItem : mOfferedCartItems)
            {
                quantity += iCartItem.getQuantity();
            }
        }

        return quantity;
    }

    public CartItem getEditingCartItem() {
        return mEditingCartItem;
    }

    public void setEditingCartItem(CartItem editingCartItem) {
        this.mEditingCartItem = editingCartItem;
    }

    public void constructOfferedItems()
    {
        // construct all of the cart items that we can offer, given the selected items and the store

        ArrayList<SourceImage> squareImages = new ArrayList<>();
        ArrayList<SourceImage> landscapesImages = new ArrayList<>();
        List<CartItem> offeredCartItems = new ArrayList<>();

        // add the images into a square pile and a landscape pile

        for (SourceImage iImage : getSelectedImages().getImages())
        {
            // Anything not square, portrait included, goes in the landscape pile.
            if (iImage.isSquareSized())
            {
                squareImages.add(iImage);
            }
            else
            {
                landscapesImages.add(iImage);
            }
        }

        // iterate through the products and then set the images

        for (Product iProduct : getStore().getProducts())
        {
            CartItem cartItem = new CartItem();
            cartItem.setQuantity(0);
            cartItem.setFinish(CartItem.CartItemFinish.CART_ITEM_FINISH_NONE);
            cartItem.setProduct(iProduct);

            // if we are editing, copy over the values
            if (mEditingCartItem != null && mEditingCartItem.getProduct().matches(cartItem.getProduct()))
            {
                // TODO: What if the size options of the product change underneath the editing screen? How would it show relevance?
                // TODO: get the current size offered options, compare. If not equivalent, alert the customer with the new options and pause
                cartItem.setQuantity(mEditingCartItem.getQuantity());
            }

            // Every product of the same shape gets the same list instance.
            if (iProduct.isSquareSized())
            {
                cartItem.setImages(squareImages);
            }
            else
            {
                cartItem.setImages(landscapesImages);
            }

            // only add products into the cart item if there are images for the item

            if (cartItem.getImages().size() > 0)
            {
                offeredCartItems.add(cartItem);
            }
        }

        // Replaces the offered list wholesale, so quantities set on earlier offered items are
        // dropped.
        ShoppingCart.getInstance().setOfferedCartItems(offeredCartItems);

    }
}
