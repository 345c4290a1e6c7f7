package com.calriria.lifepics.model.purchases;

import java.util.ArrayList;
import java.util.List;

/**
 * This is our raw shopping cart. We keep it as quantity based line items.
 */

public class Cart {
    private String mOrderNumber;
    private List<CartItem> mCartItems;

    public Cart() {
        clear();
    }

    /**
     * Replaces the list rather than emptying it, so a list taken earlier from getCartItems keeps
     * its old items.
     */
    public void clear() {
        mOrderNumber = null;
        mCartItems = new ArrayList<>();
    }

    public void addCartItems(List<CartItem> cartItems) {
        mCartItems.addAll(cartItems);
    }

    /**
     * CartItem has no equals, so only that same instance is removed, and only its first
     * occurrence.
     */
    public void removeCartItem(CartItem oldCartItem) {
        mCartItems.remove(oldCartItem);
    }


    /**
     * Returns the live list; changes made by the caller change the cart.
     */
    public List<CartItem> getCartItems() {
        return mCartItems;
    }
}
