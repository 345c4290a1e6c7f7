/*
 * Tests the purchase rules on the shared ShoppingCart singleton, which each test empties first
 * because its selection, cart items and edited item carry over between tests. One test has the
 * cart build its offered items from the selected photos and the item under edit. One has a Store
 * price the cart's items from a product's base price plus a finish offset. One checks that
 * SelectedImages and hash sets match photos by id. The item and attribute helpers build
 * generic-size products and priced finish options for these tests.
 */
package com.calriria.lifepics.model.purchases;

import static com.calriria.lifepics.TestSupport.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.webservices.entities.ProductAttribute;

import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The rules the order screens and checkout rest on: which sizes are offered for the selected
 * photos, what a store charges for the cart, and when two photos are the same photo.
 */
public class PurchaseRulesTest {

    /**
     * This is the same singleton the order screens read, so anything a test leaves in it would
     * change the next test's results.
     */
    private final ShoppingCart mCart = ShoppingCart.getInstance();

    @Before
    public void emptyCart() {
        mCart.clear();
    }

    @Test
    public void offeredSizesSplitSquarePhotosFromTheOtherShapesAndTakeTheEditedQuantity() {
        SourceImage square = image("s", 40, 40);
        mCart.getSelectedImages().addImage(square);
        mCart.getSelectedImages().addImage(image("w", 60, 40));
        mCart.getSelectedImages().addImage(image("t", 40, 60));
        // The item under edit is a 5x7 matte item with quantity 3, so the offered 5x7 row starts
        // at 3 and every other row starts at 0.
        mCart.setEditingCartItem(item(5, 7, CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE, 3, square));

        mCart.constructOfferedItems();
        StringBuilder offered = new StringBuilder();
        for (CartItem iItem : mCart.getOfferedCartItems()) {
            // Each offered item is written as width x height:quantity: followed by its photos'
            // ids. The expected text then shows size order, quantities and which photos each size
            // covers: landscape w and portrait t share the four non-square sizes, and square s
            // gets the two square sizes.
            offered.append(String.format("%.0fx%.0f:%d:", iItem.getProduct().getWidth(), iItem.getProduct().getHeight(), iItem.getQuantity()));
            for (SourceImage iImage : iItem.getImages()) {
                offered.append(iImage.getImageId());
            }
            offered.append(' ');
        }
        assertEquals("4x6:0:wt 5x7:3:wt 8x10:0:wt 8x12:0:wt 4x4:0:s 8x8:0:s ", offered.toString());
        // The pending count is 3 because only the edited 5x7 row has prints and all the others are
        // at 0.
        assertEquals(3, mCart.quantityOfPendingCartItems());

        // Square photos alone are offered the square sizes alone.
        mCart.getSelectedImages().clear();
        mCart.getSelectedImages().addImage(square);
        mCart.constructOfferedItems();
        // Rebuilding after the selection changes replaces the six earlier offered items rather
        // than adding to them.
        assertEquals(2, mCart.getOfferedCartItems().size());
        assertTrue(mCart.getOfferedCartItems().get(0).getProduct().isSquareSized());
    }

    @Test
    public void subtotalChargesEveryPrintOfEveryPhotoWithItsFinishAndNothingWhenASizeIsMissing() {
        Product print = Product.getGenericProduct(4, 6);
        print.setBasePrice(new BigDecimal("0.30"));
        // A finish's offset is added to the base price, so glossy costs 0.30 + 0.05 = 0.35 and
        // matte costs 0.30 + 0.02 = 0.32.
        print.setAttributes(Arrays.asList(attribute(11, "Glossy", "0.05"), attribute(12, "Matte", "0.02")));
        Store store = new Store();
        store.getProducts().add(print);
        // compareTo is used because BigDecimal.equals also compares scale, so a zero with a
        // different scale would fail equals.
        assertEquals(0, BigDecimal.ZERO.compareTo(store.getSubtotalForCart()));

        SourceImage a = image("a", 60, 40);
        SourceImage b = image("b", 60, 40);
        // Quantity counts prints per photo. The glossy item charges 2 photos x 2 = 4 prints, 4 x
        // 0.35 = 1.40, and the matte item charges 3 x 0.32 = 0.96, for 2.36 in all.
        mCart.getCart().addCartItems(Arrays.asList(
                item(4, 6, CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY, 2, a, b),
                item(4, 6, CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE, 3, a)));
        // 2 x 2 glossy at 0.35 and 3 matte at 0.32.
        assertEquals(new BigDecimal("2.36"), store.getSubtotalForCart());

        mCart.getCart().addCartItems(Arrays.asList(item(5, 7, CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY, 1, a)));
        // The store has no 5x7 product, so the whole subtotal becomes null rather than the 2.36
        // already priced.
        assertNull(store.getSubtotalForCart());
    }

    @Test
    public void photosAreTheSameWhenTheirIdsAre() {
        // These are two separate objects with the same id and size, as when a photo is fetched
        // twice.
        SourceImage photo = image("content://media/external/images/media/7", 60, 40);
        SourceImage fetchedAgain = image("content://media/external/images/media/7", 60, 40);
        SelectedImages selected = new SelectedImages();
        selected.addImage(photo);

        // containsImage and removeImage both find the other instance, so selection matches photos
        // by id, not by object identity.
        assertTrue(selected.containsImage(fetchedAgain));
        selected.removeImage(fetchedAgain);
        assertEquals(0, selected.size());
        // Checkout uploads each photo once.
        assertEquals(1, new HashSet<SourceImage>(Arrays.asList(photo, fetchedAgain)).size());
    }

    /**
     * The item holds the listed photos in order. Arrays.asList gives a fixed-size list, so callers
     * must not add photos to it.
     */
    private static CartItem item(double width, double height, CartItem.CartItemFinish finish, int quantity, SourceImage... images) {
        CartItem item = new CartItem();
        item.setProduct(Product.getGenericProduct(width, height));
        item.setFinish(finish);
        item.setQuantity(quantity);
        item.setImages(Arrays.asList(images));
        return item;
    }

    /**
     * Value labels the finish option, and PriceOffset is added to the product's base price
     * whenever an item uses that finish.
     */
    private static ProductAttribute attribute(int id, String value, String priceOffset) {
        ProductAttribute attribute = new ProductAttribute();
        attribute.Id = id;
        attribute.Value = value;
        attribute.PriceOffset = new BigDecimal(priceOffset);
        return attribute;
    }
}
