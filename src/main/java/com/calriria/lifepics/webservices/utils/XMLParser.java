/*
 * Turns model cart items and contact details into XML fragments as strings. The model Store
 * supplies the finishing codes, and each SourceImage supplies its uploaded ID. All element text
 * goes through appendElement, which escapes the five XML special characters.
 */
package com.calriria.lifepics.webservices.utils;

import android.content.Context;

import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.model.sources.SourceImage;

/**
 * Builds the XML fragments that the cart and order calls send as parameters. Every value is
 * escaped, so a name such as "O'Brien & Co" travels as text.
 */
public class XMLParser {

    private Context mContext;

    public XMLParser(Context context) {
        this.mContext = context;
    }

    /**
     * The item's finish as the store's finishing code, for example
     * &lt;Attributes&gt;&lt;Attribute&gt;&lt;AttributeID&gt;11&lt;/AttributeID&gt;&lt;/Attribute&gt;&lt;/Attributes&gt;.
     * Code 0 means the store has no code for that finish, and the list stays empty.
     */
    public String BuildAttributesXML(CartItem cartItem, Store store) {
        // The store maps the item's product and finish to a numeric code.
        int finishingCode = store.getFinishingCodeForFinish(cartItem.getProduct(), cartItem.getFinish());

        StringBuilder builder = new StringBuilder("<Attributes>");
        // With code 0 the result is an empty Attributes element.
        if (finishingCode != 0) {
            builder.append("<Attribute>");
            appendElement(builder, "AttributeID", String.valueOf(finishingCode));
            builder.append("</Attribute>");
        }
        builder.append("</Attributes>");
        return builder.toString();
    }

    /**
     * One Image element per image of the item, with the ID the upload returned.
     */
    public String BuildImagesXML(CartItem cartItem) {
        StringBuilder builder = new StringBuilder("<Images>");
        // An image whose upload ID is still null yields an empty ImageID element. An item with no
        // images gives an empty Images element.
        for (SourceImage iSourceImage : cartItem.getImages()) {
            builder.append("<Image>");
            appendElement(builder, "ImageID", iSourceImage.getUploadedImageId());
            builder.append("</Image>");
        }
        builder.append("</Images>");
        return builder.toString();
    }

    /**
     * The fields are always written in the order FirstName, LastName, Phone, inside a
     * BillingAddress element.
     */
    public String BuildContactXML(String firstName, String lastName, String phoneNumber) {
        StringBuilder builder = new StringBuilder("<BillingAddress>");
        appendElement(builder, "FirstName", firstName);
        appendElement(builder, "LastName", lastName);
        appendElement(builder, "Phone", phoneNumber);
        builder.append("</BillingAddress>");
        return builder.toString();
    }

    // A null value gives an empty element.
    private void appendElement(StringBuilder builder, String name, String value) {
        builder.append('<').append(name).append('>');
        if (value != null) {
            // The ampersand must be replaced first. Done later, it would also catch the ampersand
            // of each new entity, so a less-than sign would end up as &amp;lt;.
            builder.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;"));
        }
        builder.append("</").append(name).append('>');
    }
}
