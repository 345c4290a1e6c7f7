/*
 * Describes one orderable print size: identifiers, category, base price and preview data set from
 * outside, plus a list of attributes that carry the finishes and their price offsets. Size
 * matching and squareness are decided from the numeric width and height with small tolerances.
 * Finish availability and finish surcharges are found by scanning the attribute list for the first
 * matching entry, so the attribute list has to be set before any of those methods are called.
 */
package com.calriria.lifepics.model.purchases;

import android.content.Context;

import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.webservices.entities.ProductAttribute;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * This is a model class to hold information about the products that users can order.
 * These products are associated with a CartItem to configure an order for the photos
 */
public class Product implements Serializable {
    private String mProductId;
    private String mSku;
    private String mCategoryId;
    private String mCategoryName;
    private BigDecimal mBasePrice;
    private String mWidthDescription;
    private String mHeightDescription;
    private String mWidthResolution;
    private String mLengthResolution;
    private String mPreviewImageUrl;
    private String mPreviewText;
    private String mMatteFinishId;
    private String mMatteGlossyId;
    private List<ProductAttribute> mAttributes;
    private int mDefaultFinish;
    /**
     * Numeric size used for matching, squareness and the description; the width and height
     * description strings are kept separately and are not used by this class.
     */
    private double mWidth;
    private double mHeight;

    // special case for constructing emulated products that only carry a print size
    public static Product getGenericProduct(double width, double height) {
        // Only category and size are filled in; price, identifiers and attributes stay at their
        // defaults.
        Product product = new Product();
        product.setCategoryId("1");
        product.setCategoryName("Prints");
        product.setWidth(width);
        product.setHeight(height);
        return product;
    }

    public boolean matches(Product product) {
        // consider the products to be the same if it has the same size. Don't worry about category
        boolean widthMatches = Math.abs(mWidth - product.getWidth()) < 0.1;
        boolean heightMatches = Math.abs(mHeight - product.getHeight()) < 0.1;

        return widthMatches && heightMatches;
    }

    public boolean isSquareSized()
    {
        // Uses a tolerance of 0.01: 8 x 8.005 counts as square, while 8 x 8.02 does not.
        return Math.abs(getWidth() - getHeight()) < 0.01;
    }

    public String getImageOrientationDescription(Context context)
    {
        if (isSquareSized())
        {
            // Square sizes get their own text; every other size shares one wording for both
            // orientations.
            return context.getString(ResourceUtils.getString(context,"lp_square"));
        }
        else
        {
            return context.getString(ResourceUtils.getString(context,"lp_landscape_portrait"));
        }
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        this.mProductId = productId;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        this.mSku = sku;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(String categoryId) {
        this.mCategoryId = categoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }

    public String getDescription() {
        // Rounds each side to a whole number, so 3.5 x 5 reads as 4 x 5 Print and the fraction is
        // lost; number formatting follows the default locale.
        return String.format("%.0f\" x %.0f\" Print", getWidth(), getHeight());
    }

    public BigDecimal getBasePrice() {
        return mBasePrice;
    }

    public void setBasePrice(BigDecimal basePrice) {
        this.mBasePrice = basePrice;
    }

    public BigDecimal getMattePriceOffset()
    {
        // Returns the offset of the first attribute whose Value is exactly "Matte",
        // case-sensitive; a null offset and the absence of any such attribute both give zero.
        for (ProductAttribute iAttribute : getAttributes())
        {
            if (iAttribute.Value.equals("Matte"))
            {
                return iAttribute.PriceOffset != null ? iAttribute.PriceOffset : BigDecimal.ZERO;
            }
        }

        return BigDecimal.ZERO;
    }

    public BigDecimal getGlossyPriceOffset()
    {
        for (ProductAttribute iAttribute : getAttributes())
        {
            // An attribute with Id 0 counts as glossy whatever its Value, and the first match in
            // list order wins, so its offset is used even if a "Glossy" entry follows it.
            if (iAttribute.Id == 0 || iAttribute.Value.equals("Glossy"))
            {
                return iAttribute.PriceOffset != null ? iAttribute.PriceOffset : BigDecimal.ZERO;
            }
        }

        return BigDecimal.ZERO;
    }

    public String getWidthDescription() {
        return mWidthDescription;
    }

    public void setWidthDescription(String widthDescription) {
        this.mWidthDescription = widthDescription;
    }

    public String getHeightDescription() {
        return mHeightDescription;
    }

    public void setHeightDescription(String heightDescription) {
        this.mHeightDescription = heightDescription;
    }

    public String getWidthResolution() {
        return mWidthResolution;
    }

    public void setWidthResolution(String widthResolution) {
        this.mWidthResolution = widthResolution;
    }

    public String getLengthResolution() {
        return mLengthResolution;
    }

    public void setLengthResolution(String lengthResolution) {
        this.mLengthResolution = lengthResolution;
    }

    public String getPreviewImageUrl() {
        return mPreviewImageUrl;
    }

    public void setPreviewImageUrl(String previewImageUrl) {
        this.mPreviewImageUrl = previewImageUrl;
    }

    public String getPreviewText() {
        return mPreviewText;
    }

    public void setPreviewText(String previewText) {
        this.mPreviewText = previewText;
    }

    public String getMatteFinishId() {
        return mMatteFinishId;
    }

    public void setMatteFinishId(String matteFinishId) {
        this.mMatteFinishId = matteFinishId;
    }

    public String getMatteGlossyId() {
        return mMatteGlossyId;
    }

    public void setMatteGlossyId(String matteGlossyId) {
        this.mMatteGlossyId = matteGlossyId;
    }

    public boolean isHasMatteFinish() {
        // Uses the same matte test as getMattePriceOffset, so the two agree on whether a matte
        // entry exists.
        for (ProductAttribute iAttribute : getAttributes())
        {
            if (iAttribute.Value.equals("Matte"))
                return true;
        }

        return false;
    }

    public boolean isHasGlossyFinish() {
        for (ProductAttribute iAttribute : getAttributes())
        {
            // Uses the same predicate as getGlossyPriceOffset, including the Id 0 case.
            if (iAttribute.Id == 0 || iAttribute.Value.equals("Glossy"))
                return true;
        }

        return false;
    }

    public int getDefaultFinish() {
        return mDefaultFinish;
    }

    public void setDefaultFinish(int defaultFinish) {
        this.mDefaultFinish = defaultFinish;
    }

    public double getWidth() {
        return mWidth;
    }

    public void setWidth(double width) {
        this.mWidth = width;
    }

    public double getHeight() {
        return mHeight;
    }

    public void setHeight(double height) {
        this.mHeight = height;
    }

    public List<ProductAttribute> getAttributes() {
        return mAttributes;
    }

    /**
     * Stores the list as given; the finish methods read it on each call, so later changes to the
     * list show up in their results.
     */
    public void setAttributes(List<ProductAttribute> attributes) {
        mAttributes = attributes;
    }
}
