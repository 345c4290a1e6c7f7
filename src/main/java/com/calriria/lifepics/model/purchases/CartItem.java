/*
 * Holds one configured line of an order: a product, how many prints of it, the paper finish and
 * the images it applies to, and turns these into localized description text. Android string
 * resources are looked up by name through ResourceUtils, and the description reads the product's
 * width and height, so a product must be set before describing the item.
 */
package com.calriria.lifepics.model.purchases;

import android.content.Context;

import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.utils.ResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * These are quantity based items that the customer has configured
 */
public class CartItem implements Serializable {
    /**
     * NONE is the state a new or cleared item starts in; the descriptions treat it the same as
     * matte.
     */
    public enum CartItemFinish {
        CART_ITEM_FINISH_NONE,
        CART_ITEM_FINISH_MATTE,
        CART_ITEM_FINISH_GLOSSY,
    }

    private Product     mProduct;
    private int         mQuantity;
    private CartItemFinish mFinish;
    private List<SourceImage> mImages;

    public CartItem() {
        clear();
    }

    /**
     * Resets only the finish and the image list; quantity and product keep their values, so a
     * fresh item starts with quantity 0 and no product.
     */
    public void clear() {
        mFinish = CartItemFinish.CART_ITEM_FINISH_NONE;
        mImages = new ArrayList<>();
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        // no negative quantities
        this.mQuantity = Math.max(quantity, 0);
    }

    public CartItemFinish getFinish() {
        return mFinish;
    }

    public void setFinish(CartItemFinish finish) {
        mFinish = finish;
    }

    public List<SourceImage> getImages() {
        return mImages;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so several items given the same list see
     * each other's changes.
     */
    public void setImages(List<SourceImage> images) {
        mImages = images;
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        mProduct = product;
    }

    public String getDescription(Context context) {
        if (getQuantity() == 1)
        {
            return context.getString(ResourceUtils.getString(context,"lp_cart_item_description_single"),
                    getQuantity(), getProduct().getWidth(), getProduct().getHeight(), getFinishDescription(context));
        }
        else
        {
            return context.getString(ResourceUtils.getString(context,"lp_cart_item_description"),
                    getQuantity(), getProduct().getWidth(), getProduct().getHeight(), getFinishDescription(context));
        }
    }

    public String getFinishDescription(Context context) {
        // only glossy or matte are described; anything other than glossy reads as matte

        CartItemFinish finish = getFinish();

        if (finish == CartItemFinish.CART_ITEM_FINISH_GLOSSY)
        {
            return context.getString(ResourceUtils.getString(context,"lp_order_glossy"));
        }
        else
        {
            return context.getString(ResourceUtils.getString(context,"lp_order_matte"));
        }

    }
}
