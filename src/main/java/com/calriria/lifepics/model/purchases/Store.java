/*
 * Holds one store's merchant identity, address, payment limits and product catalog, and prices the
 * shared shopping cart against that catalog. Each cart item carries its own Product, which is
 * matched against this store's list to find the local copy with its prices and finish attribute
 * ids. getSubtotalForCart reads the ShoppingCart singleton, so its result depends on whatever the
 * cart holds at call time. Stores order by distance from the user through compareTo. The merchant
 * logo is resolved from a bundled drawable named after the merchant id.
 */
package com.calriria.lifepics.model.purchases;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.webservices.entities.ProductAttribute;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Store implements Comparable<Store> {

  private String mLocationId;
  private String mMerchantId;
  private String mGenericMerchantLogoUrl;
  private Drawable mOptimizedMerchantLogo;
  private String mMerchantName;
  private String mStoreName;
  private String mAddress1, mAddress2, mCity, mState, mPostalCode,
                 mCountry, mPhoneNumber, mDistanceFromUserLocation, mLatitude,
                 mLongitude, mPaymentMinAmount, mPaymentMaxAmount;
  private boolean mSingleFinishOnly;
  /**
   * Starts as an empty list, so getProducts and the lookups below can iterate without a null check
   * unless setProducts is later given null.
   */
  private List<Product> mProducts = new ArrayList<Product>();

  /**
   * Builds a fully populated placeholder store with fixed ids, names and location, plus six
   * products made by Product.getGenericProduct from pairs of size values. Some pairs are equal and
   * some are not.
   */
  public static Store getGenericStore() {
    Store store = new Store();
    store.setMerchantId("0000");
    store.setLocationId("00000");
    store.setMerchantName("Generic Merchant");
    store.setStoreName("Generic Store");
    store.setAddress1("3000 E 1st Ave.");
    store.setCity("Denver");
    store.setState("CO");
    store.setPostalCode("80206");
    store.setPhoneNumber("555-555-1234");
    store.setLatitude("39.717920");
    store.setLongitude("-104.950566");

    store.getProducts().add(Product.getGenericProduct(4.0, 6.0));
    store.getProducts().add(Product.getGenericProduct(5.0, 7.0));
    store.getProducts().add(Product.getGenericProduct(8.0, 10.0));
    store.getProducts().add(Product.getGenericProduct(8.0, 12.0));
    store.getProducts().add(Product.getGenericProduct(4.0, 4.0));
    store.getProducts().add(Product.getGenericProduct(8.0, 8.0));

    return store;
  }

  // region Getters & Setters
  public String getLocationId() { return mLocationId; }
  public void setLocationId(String locationId) { mLocationId = locationId; }

  public String getMerchantId() { return mMerchantId; }
  public void setMerchantId(String merchantId) { mMerchantId = merchantId; }

  public String getGenericMerchantLogoUrl() { return mGenericMerchantLogoUrl; }
  public void setGenericMerchantLogoUrl(String genericMerchantLogoUrl) { mGenericMerchantLogoUrl = genericMerchantLogoUrl; }

  public Drawable getOptimizedMerchantLogo() { return mOptimizedMerchantLogo; }
  public void setOptimizedMerchantLogo(Drawable optimizedMerchantLogo) { mOptimizedMerchantLogo = optimizedMerchantLogo; }

  public String getMerchantName() { return mMerchantName; }
  public void setMerchantName(String merchantName) { mMerchantName = merchantName; }

  public String getStoreName() { return mStoreName; }
  public void setStoreName(String storeName) { mStoreName = storeName; }

  public String getFullAddress() {
    return String.format("%s, %s, %s", mAddress1, mCity, mState);
  }
  public String getAddress1() { return mAddress1; }
  public void setAddress1(String address1) { mAddress1 = address1; }

  public String getAddress2() { return mAddress2; }
  public void setAddress2(String address2) { mAddress2 = address2; }

  public String getCity() { return mCity; }
  public void setCity(String city) { mCity = city; }

  public String getState() { return mState; }
  public void setState(String state) { mState = state; }

  public String getPostalCode() { return mPostalCode; }
  public void setPostalCode(String postalCode) { mPostalCode = postalCode; }

  public String getCountry() { return mCountry; }
  public void setCountry(String country) { mCountry = country; }

  public String getPhoneNumber() { return mPhoneNumber; }
  public void setPhoneNumber(String phoneNumber) { mPhoneNumber = phoneNumber; }

  /**
   * The distance is kept as text; compareTo parses it as a double.
   */
  public String getDistanceFromUserLocation() { return mDistanceFromUserLocation; }
  public void setDistanceFromUserLocation(String distanceFromUserLocation) { mDistanceFromUserLocation = distanceFromUserLocation; }

  public String getLatitude() { return mLatitude; }
  public void setLatitude(String latitude) { mLatitude = latitude; }

  public String getLongitude() { return mLongitude; }
  public void setLongitude(String longitude) { mLongitude = longitude; }

  public String getPaymentMinAmount() { return mPaymentMinAmount; }
  public void setPaymentMinAmount(String paymentMinAmount) { mPaymentMinAmount = paymentMinAmount; }

  public String getPaymentMaxAmount() { return mPaymentMaxAmount; }
  public void setPaymentMaxAmount(String paymentMaxAmount) { mPaymentMaxAmount = paymentMaxAmount; }

  public boolean isSingleFinishOnly() { return mSingleFinishOnly; }
  public void setSingleFinishOnly(boolean singleFinishOnly) { mSingleFinishOnly = singleFinishOnly; }

  public List<Product> getProducts() { return mProducts; }
  /**
   * Returns a new list and leaves the store's own list unchanged. SQUARE keeps products that
   * report square sizing and LANDSCAPE keeps all the others. Any other orientation value hits no
   * case, so nothing is added and the result is empty.
   */
  public List<Product> getProducts(SourceImage.SourceImageOrientation imageOrientation) {
    List<Product> products = new ArrayList<Product>();
    for (Product iProduct : getProducts()) {
      switch (imageOrientation) {
        case SOURCE_IMAGE_ORIENTATION_SQUARE:
          if (iProduct.isSquareSized())
            products.add(iProduct);
          break;
        case SOURCE_IMAGE_ORIENTATION_LANDSCAPE:
          if (! iProduct.isSquareSized())
            products.add(iProduct);
          break;
      }
    }
    return products;
  }
  /**
   * Returns the first product in list order for which this store's copy matches the given one, or
   * null when none does.
   */
  public Product getMatchingProduct(Product product) {
    for (Product iProduct : getProducts()) {
      if (iProduct.matches(product))
        return iProduct;
    }
    return null;
  }
  /**
   * Every product that the given one matches is checked in turn. If it offers the requested
   * finish, the id of its first attribute valued "Glossy" or "None" (for glossy) or "Matte" or
   * "None" (for matte) is returned. A match lacking that finish falls through to the next matching
   * product. The result is 0 when no matching product offers the finish or none of its attributes
   * qualifies.
   */
  public int getFinishingCodeForFinish(
      Product product, CartItem.CartItemFinish itemFinish) {
    List<Product> products = getProducts();

    for (Product iProduct : products) {
      if (product.matches(iProduct)) {
        if (itemFinish == CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY && iProduct.isHasGlossyFinish()) {
          for (ProductAttribute iAttribute : iProduct.getAttributes()) {
            if (iAttribute.Value.equals("Glossy") || iAttribute.Value.equals("None"))
              return iAttribute.Id;
          }
        }

        else if (itemFinish == CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE && iProduct.isHasMatteFinish()) {
          for (ProductAttribute iAttribute : iProduct.getAttributes()) {
            if (iAttribute.Value.equals("Matte") || iAttribute.Value.equals("None"))
              return iAttribute.Id;
          }
        }
      }
    }
    return 0;
  }
  public void setProducts(List<Product> products) { mProducts = products; }
  public BigDecimal getSubtotalForCart() {
    // The running total starts at zero and is replaced on each add, since BigDecimal is immutable.
    BigDecimal subtotalNumber = new BigDecimal(BigDecimal.ZERO.toString());

    for (CartItem iCartItem : ShoppingCart.getInstance().getCart().getCartItems()) {
      Product product = iCartItem.getProduct();
      Product matchingProduct = getMatchingProduct(product);

      // If any cart product is not sold here, the whole subtotal is null rather than a partial
      // sum.
      if (matchingProduct == null)
        return null;

      // Prints are copies per image times the number of images. For example, 2 copies of 3 images
      // is 6 prints, and at a base of 0.20 plus a matte offset of 0.05 the line costs 0.25 × 6 =
      // 1.50.
      int quantity = iCartItem.getQuantity() * iCartItem.getImages().size();
      BigDecimal quantityNumber = BigDecimal.valueOf(quantity);

      BigDecimal priceEach = matchingProduct.getBasePrice();
      // A finish other than glossy or matte leaves the base price unchanged.
      if (iCartItem.getFinish() == CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY)
        priceEach = priceEach.add(matchingProduct.getGlossyPriceOffset());

      else if (iCartItem.getFinish() == CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE)
        priceEach = priceEach.add(matchingProduct.getMattePriceOffset());

      BigDecimal itemTotalNumber = priceEach.multiply(quantityNumber);
      subtotalNumber = subtotalNumber.add(itemTotalNumber);
    }

    return subtotalNumber;
  }
  public String getFormattedSubtotalForCart() {
    BigDecimal subtotal = getSubtotalForCart();
    // Uses the device's default-locale currency format. A null subtotal, meaning some cart product
    // is missing from this store, shows as a zero amount.
    NumberFormat formatter = NumberFormat.getCurrencyInstance();

    if (subtotal != null)
      return formatter.format(subtotal.doubleValue());

    return formatter.format(0.0);
  }
  // endregion

  @Override
  public int compareTo(Store another) {
    // Both stores need a numeric distance string for these parses. Comparison is ascending, so
    // sorting puts the nearest store first.
    Double me = new Double(mDistanceFromUserLocation);
    Double other = new Double(another.mDistanceFromUserLocation);
    return me.compareTo(other);
  }

  public Drawable getBetterMerchantLogo(Context context) {
    Drawable merchantLogo;

    // The resource name is "lp_ic_logo_" followed by the merchant id, so each merchant with a
    // bundled logo has its own drawable.
    String resourceName = String.format("lp_ic_logo_%s", this.getMerchantId());
    try {
      merchantLogo = context.getResources().getDrawable(
          com.calriria.lifepics.utils.ResourceUtils.getDrawable(
              context, resourceName));
    }

    catch (Exception ex) {
      // Any failure to resolve or load the drawable returns null, so callers must handle a store
      // with no logo.
      return null;
    }

    return merchantLogo;
  }
}
