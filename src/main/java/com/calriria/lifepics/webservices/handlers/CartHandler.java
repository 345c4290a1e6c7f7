/*
 * Parses an XML cart description with SAX into one Cart, using the same flag-driven scheme as
 * AddItemToCartHandler. startElement sets per-element flags and creates objects, characters routes
 * text into fields, and endElement clears flags and appends finished objects. It also tracks
 * CartSummary and CartDetail, so most item fields are read only inside CartDetail, and Quantity
 * and Subtotal inside CartSummary are ignored. Totals such as Tax and GrandTotal are read
 * anywhere. The Cart is created once with the handler, so each parse needs a fresh instance.
 */
package com.calriria.lifepics.webservices.handlers;

import com.calriria.lifepics.webservices.entities.Cart;
import com.calriria.lifepics.webservices.entities.CartItem;
import com.calriria.lifepics.webservices.entities.Image;
import com.calriria.lifepics.webservices.entities.ProductAttribute;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class to handle parsing information retrieved from calls querying for information on a cart.
 */
public class CartHandler extends DefaultHandler{
	
	//Fields
	private Cart cart = new Cart();
	/**
	 * Objects under construction, replaced at CartItemID, Image and Attribute start tags and
	 * filled by characters() until the next replacement.
	 */
	private CartItem cartItem = null;
	private Image image = null;
	private ProductAttribute productAttribute = null;
	/**
	 * Per-element flags, set at the start tag and cleared at the end tag of the same name;
	 * characters() reads them to route text.
	 */
	private boolean inCartID = false;
	private boolean inTax = false;
	private boolean inDiscount = false;
	private boolean inMinimumOrderFee = false;
	private boolean inGrandTotal = false;
	private boolean inErrorInfo = false;
	private boolean inError = false;
	private boolean inCode = false;
	private boolean inMessage = false;
	// The current element's text so far. The parser may split it across characters() calls, so
	// numbers and IDs are taken from the whole of it.
	private StringBuilder text = new StringBuilder();
	/**
	 * Set between CartSummary tags; Quantity and Subtotal text read while it is up is dropped,
	 * whereas Tax, Discount, MinimumOrderFee and GrandTotal are still taken.
	 */
	private boolean inCartSummary = false;
	/**
	 * Set between CartDetail tags; every item, image and attribute field except Value is read only
	 * while it is up.
	 */
	private boolean inCartDetail = false;
	private boolean inCartItem = false;
	private boolean inCartItemID = false;
	private boolean inProductID = false;
	private boolean inDescription = false;
	private boolean inQuantity = false;
	private boolean inPrice = false;
	private boolean inSubtotal = false;
	private boolean inImage = false;
	private boolean inImageID = false;
	private boolean inImageTitle = false;
	private boolean inPath = false;
	private boolean inAttribute = false;
	private boolean inAttributeID = false;
	private boolean inGroupName = false;
	private boolean inValue = false;
	private boolean inPriceOffset = false;
	
	//Public Methods
	/**
	 * Gets the parsed data.
	 * @return the parsed data.
	 */
	public Cart getParsedData() {
		// Returns the handler's single Cart; read it once parsing has finished.
		return this.cart;
	}
	
	/**
	 * Clears the text buffer so numbers come from the current element only, raises the flag for
	 * the local name matched ignoring case, and creates the objects that CartDetail, CartItemID,
	 * Image, Attribute and Error children fill.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		this.text.setLength(0);
		if(localName.equalsIgnoreCase("CartID")){
			this.inCartID = true;
		}else if(localName.equalsIgnoreCase("CartSummary")){
			this.inCartSummary = true;
		}else if(localName.equalsIgnoreCase("CartDetail")){
			// A new list per CartDetail; CartItem elements that close inside it are appended to
			// this list.
			this.cart.CartItems = new ArrayList<CartItem>();
			this.inCartDetail = true;
		}else if(localName.equalsIgnoreCase("CartItem")){
			this.inCartItem = true;
		}else if(localName.equalsIgnoreCase("CartItemID")){
			// The item starts at CartItemID, so that element must come first among the item's
			// children, or ProductID, Image and Attribute data goes to the previously built item.
			this.cartItem = new CartItem();
			this.cartItem.Attributes = new ArrayList<ProductAttribute>();
			this.cartItem.Pics = new ArrayList<Image>();
			this.inCartItemID = true;
		}else if(localName.equalsIgnoreCase("ProductID")){
			this.inProductID = true;
		}else if(localName.equalsIgnoreCase("Description")){
			this.inDescription = true;
		}else if(localName.equalsIgnoreCase("Image")){
			this.image = new Image();
			this.inImage = true;
		}else if(localName.equalsIgnoreCase("ImageID")){
			this.inImageID = true;
		}else if(localName.equalsIgnoreCase("ImageTitle")){
			this.inImageTitle = true;
		}else if(localName.equalsIgnoreCase("Path")){
			this.inPath = true;
		}else if(localName.equalsIgnoreCase("Attribute")){
			this.productAttribute = new ProductAttribute();
			this.inAttribute = true;
		}else if(localName.equalsIgnoreCase("AttributeID")){
			this.inAttributeID = true;
		}else if(localName.equalsIgnoreCase("GroupName")){
			this.inGroupName = true;
		}else if(localName.equalsIgnoreCase("Value")){
			this.inValue = true;
		}else if(localName.equalsIgnoreCase("PriceOffset")){
			this.inPriceOffset = true;
		}else if(localName.equalsIgnoreCase("Quantity")){
			this.inQuantity = true;
		}else if(localName.equalsIgnoreCase("Price")){
			this.inPrice = true;
		}else if(localName.equalsIgnoreCase("Subtotal")){
			this.inSubtotal = true;
		}else if(localName.equalsIgnoreCase("Tax")){
			this.inTax = true;
		}else if(localName.equalsIgnoreCase("Discount")){
			this.inDiscount = true;
		}else if(localName.equalsIgnoreCase("MinimumOrderFee")){
			this.inMinimumOrderFee = true;
		}else if(localName.equalsIgnoreCase("GrandTotal")){
			this.inGrandTotal = true;
		}else if(localName.equalsIgnoreCase("ErrorInfo")){
			this.inErrorInfo = true;
		}else if(localName.equalsIgnoreCase("Error")){
			this.inError = true;
			// Each Error start tag replaces cart.Error; Code, Message and error Description write
			// into the newest one.
			this.cart.Error = new com.calriria.lifepics.webservices.entities.Error();
		}else if(localName.equalsIgnoreCase("Code")){
			this.inCode = true;
		}else if(localName.equalsIgnoreCase("Message")){
			this.inMessage = true;
		}
	}

	/**
	 * Lowers the closing element's flag and appends finished items, images and attributes to their
	 * lists.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equalsIgnoreCase("CartID")){
			this.inCartID = false;
		}else if(localName.equalsIgnoreCase("CartSummary")){
			this.inCartSummary = false;
		}else if(localName.equalsIgnoreCase("CartDetail")){
			this.inCartDetail = false;
		}else if(localName.equalsIgnoreCase("CartItem")){
			// An item is added only if its CartItem closes inside CartDetail; one closing
			// elsewhere is not listed.
			if(this.inCartDetail){
				this.cart.CartItems.add(this.cartItem);
			}
			this.inCartItem = false;
		}else if(localName.equalsIgnoreCase("CartItemID")){
			this.inCartItemID = false;
		}else if(localName.equalsIgnoreCase("ProductID")){
			this.inProductID = false;
		}else if(localName.equalsIgnoreCase("Description")){
			this.inDescription = false;
		}else if(localName.equalsIgnoreCase("Image")){
			this.inImage = false;
			// Images and attributes are appended without a CartDetail check, to whichever item was
			// created last.
			this.cartItem.Pics.add(this.image);
		}else if(localName.equalsIgnoreCase("ImageID")){
			this.inImageID = false;
		}else if(localName.equalsIgnoreCase("ImageTitle")){
			this.inImageTitle = false;
		}else if(localName.equalsIgnoreCase("Path")){
			this.inPath = false;
		}else if(localName.equalsIgnoreCase("Attribute")){
			this.inAttribute = false;
			this.cartItem.Attributes.add(this.productAttribute);
		}else if(localName.equalsIgnoreCase("AttributeID")){
			this.inAttributeID = false;
		}else if(localName.equalsIgnoreCase("GroupName")){
			this.inGroupName = false;
		}else if(localName.equalsIgnoreCase("Value")){
			this.inValue = false;
		}else if(localName.equalsIgnoreCase("PriceOffset")){
			this.inPriceOffset = false;
		}else if(localName.equalsIgnoreCase("Quantity")){
			this.inQuantity = false;
		}else if(localName.equalsIgnoreCase("Price")){
			this.inPrice = false;
		}else if(localName.equalsIgnoreCase("Subtotal")){
			this.inSubtotal = false;
		}else if(localName.equalsIgnoreCase("Tax")){
			this.inTax = false;
		}else if(localName.equalsIgnoreCase("Discount")){
			this.inDiscount = false;
		}else if(localName.equalsIgnoreCase("MinimumOrderFee")){
			this.inMinimumOrderFee = false;
		}else if(localName.equalsIgnoreCase("GrandTotal")){
			this.inGrandTotal = false;
		}else if(localName.equalsIgnoreCase("ErrorInfo")){
			this.inErrorInfo = false;
		}else if(localName.equalsIgnoreCase("Error")){
			this.inError = false;
		}else if(localName.equalsIgnoreCase("Code")){
			this.inCode = false;
		}else if(localName.equalsIgnoreCase("Message")){
			this.inMessage = false;
		}
	}

	/**
	 * String fields grow by appending each chunk in value, while numeric fields are reparsed from
	 * whole, the element's text since its start tag, so the last chunk leaves the full number. For
	 * example, a Price of 9.99 split as 9. and 99 gives 9, then 9.99. Integer fields keep their
	 * old value when parsing fails, while decimal fields are set to zero.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String value = new String(ch,start,length);
		String whole = this.text.append(ch, start, length).toString();
		if(this.inCartID){
			if(this.cart.Id == null){
				this.cart.Id = value;
			}else{
				this.cart.Id += value;
			}
		}else if(this.inCartDetail && this.inCartItemID){
			try{
				this.cartItem.ID = Integer.parseInt(whole);
			}catch(Exception e){}
		}else if(this.inCartDetail && this.inProductID){
			try{
				this.cartItem.ProductID = Integer.parseInt(whole);
			}catch(Exception e){}
		}else if(this.inDescription){
			// Description under Error belongs to the error; otherwise only an item's Description
			// inside CartDetail is kept.
			if(this.inError){
				if(this.cart.Error.mDescription == null){
					this.cart.Error.mDescription = value;
				}else{
					this.cart.Error.mDescription += value;
				}
			}else if(this.inCartDetail && this.inCartItem){
				if(this.cartItem.Description == null){
					this.cartItem.Description = value;
				}else{
					this.cartItem.Description += value;
				}
			}
		}else if(this.inCartDetail && this.inImageID){
			if(this.image.ImageID == null){
				this.image.ImageID = value;
			}else{
				this.image.ImageID += value;
			}
		}else if(this.inCartDetail && this.inImageTitle){
			if(this.image.ImageTitle == null){
				this.image.ImageTitle = value;
			}else{
				this.image.ImageTitle += value;
			}
		}else if(this.inCartDetail && this.inPath){
			if(this.image.Path == null){
				this.image.Path = value;
			}else{
				this.image.Path += value;
			}
		}else if(this.inCartDetail && this.inAttributeID){
			try{
				this.productAttribute.Id = Integer.parseInt(whole);
			}catch(Exception e){}
		}else if(this.inCartDetail && this.inGroupName){
			if(this.productAttribute.GroupName == null){
				this.productAttribute.GroupName = value;
			}else{
				this.productAttribute.GroupName += value;
			}
		}else if(this.inValue){
			if(this.productAttribute.Value == null){
				this.productAttribute.Value = value;
			}else{
				this.productAttribute.Value += value;
			}
		}else if(this.inCartDetail && this.inPriceOffset){
			try{
				this.productAttribute.PriceOffset = new BigDecimal(whole);
			}catch(Exception e){
				this.productAttribute.PriceOffset = new BigDecimal(0);
			}
		}else if(this.inQuantity){
			// Only a Quantity inside a CartItem within CartDetail and outside CartSummary sets the
			// item's quantity; summary quantities are ignored.
			if(!this.inCartSummary && this.inCartDetail && this.inCartItem){
				try{
					this.cartItem.Quantity = Integer.parseInt(whole);
				}catch(Exception e){}
			}
		}else if(this.inCartDetail && this.inPrice){
			try{
				this.cartItem.Price = new BigDecimal(whole);
			}catch(Exception e){
				this.cartItem.Price = new BigDecimal(0);
			}
		}else if(this.inSubtotal){
			// Subtotal inside CartSummary is ignored; inside a CartDetail item it is the item's
			// subtotal, and anywhere else, such as after CartDetail closes, it becomes the cart's.
			if(!this.inCartSummary){
				if(this.inCartDetail && this.inCartItem){
					try{
						this.cartItem.SubTotal = new BigDecimal(whole);
					}catch(Exception e){
						this.cartItem.SubTotal = new BigDecimal(0);
					}
				}else{
					try{
						this.cart.SubTotal = new BigDecimal(whole);
					}catch(Exception e){
						this.cart.SubTotal = new BigDecimal(0);
					}
				}
			}
		}else if(this.inTax){
			// Tax, Discount, MinimumOrderFee and GrandTotal are read wherever they appear,
			// including inside CartSummary, and a later element of the same name overwrites an
			// earlier one.
			try{
				this.cart.Tax = new BigDecimal(whole);
			}catch(Exception e){
				this.cart.Tax = new BigDecimal(0);
			}
		}else if(this.inDiscount){
			try{
				this.cart.Discount = new BigDecimal(whole);
			}catch(Exception e){
				this.cart.Discount = new BigDecimal(0);
			}
		}else if(this.inMinimumOrderFee){
			try{
				this.cart.MinimumOrderFee = new BigDecimal(whole);
			}catch(Exception e){
				this.cart.MinimumOrderFee = new BigDecimal(0);
			}
		}else if(this.inGrandTotal){
			try{
				this.cart.Total = new BigDecimal(whole);
			}catch(Exception e){
				this.cart.Total = new BigDecimal(0);
			}
		}else if(this.inCode){
			// A Code that fails to parse keeps the previous value, which for a new Error is the
			// int default 0.
			try{
				this.cart.Error.mCode = Integer.parseInt(whole);
			}catch(Exception e){}
		}else if(this.inMessage){
			// Message text is appended to the error created by the latest Error start tag.
			if(this.cart.Error.mMessage == null){
				this.cart.Error.mMessage = value;
			}else{
				this.cart.Error.mMessage += value;
			}
		}
	}
}
