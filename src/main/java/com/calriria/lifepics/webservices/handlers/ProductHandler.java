/*
 * Builds a GetProducts result from a product-list XML response that is fed through a SAX parser.
 * startElement sets one flag for each recognised element name and creates a fresh Product,
 * ProductAttribute or Error when one of those elements opens. characters writes the element text
 * into whichever object the first raised flag points at. endElement clears the flag and, for
 * Product and Attribute, files the finished object. The current product, attribute and error are
 * shared state, so text only lands in the right place when its parent element opened first; call
 * getParsedData after parsing to collect the products and any error.
 */
package com.calriria.lifepics.webservices.handlers;

import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.webservices.entities.GetProducts;
import com.calriria.lifepics.webservices.entities.ProductAttribute;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProductHandler extends DefaultHandler {

	/**
	 * Result object handed out by getParsedData; it is created once in the constructor and filled
	 * only when that method runs.
	 */
	GetProducts getProducts;
	/**
	 * Null until an Error element opens; Code, Message and Description text outside a Product is
	 * written into it.
	 */
	com.calriria.lifepics.webservices.entities.Error error;
	/**
	 * Each Product is appended here when its end tag is reached, so the list keeps document order.
	 */
	ArrayList<Product> products;
	/**
	 * The product whose child elements are being read; it is replaced at every Product start tag.
	 */
	Product product;
	/**
	 * The attribute being read; it is replaced at every Attribute start tag and also reused for
	 * the placeholder built when an Attributes element ends.
	 */
	ProductAttribute productAttribute;
	
	// flags for the element currently being parsed
	boolean inGetProducts = false;
	boolean inProduct = false;
	boolean inProductID = false;
	boolean inDescription = false;
	boolean inBasePrice = false;
	boolean inWidth = false;
	boolean inLength = false;
	boolean inWidthResolution = false;  
	boolean inLengthResolution = false; 
	boolean inCategoryID = false;
	boolean inCategoryName = false;
	boolean inAttributes = false;
	boolean inAttribute = false;
	boolean inAttributeID = false;
	boolean inGroupName = false;
	boolean inDisplayName = false; 
	boolean inValue = false;
	boolean inIsDefault = false;
	boolean inPriceOffset = false;
	private boolean inErrorInfo = false;
	private boolean inError = false;
	private boolean inCode = false;
	private boolean inMessage = false;
    private boolean inPreviewImage = false;
    private boolean inPreviewText = false;
	// The current element's text so far. The parser may split it across characters() calls, so
	// the fields that are not appended to are taken from the whole of it.
	private StringBuilder text = new StringBuilder();
	
	/**
	 * Starts with an empty product list, so getParsedData returns an empty list, not null, when
	 * the response holds no Product elements.
	 */
	public ProductHandler(){
		super();
		
		 getProducts = new GetProducts();
		products = new ArrayList<Product>();
	}
	
	/**
	 * Writes the collected list and error into the shared GetProducts and returns it, so calling
	 * this twice returns the same object. If that throws, a fresh GetProducts is returned whose
	 * error carries code 1 and the exception's message, with no products.
	 */
	public GetProducts getParsedData() {
        try{
             getProducts.Products = this.products;
			 getProducts.Error = this.error;
             return this.getProducts;
		}
        catch(Exception ex){
             GetProducts gp = new GetProducts();
             com.calriria.lifepics.webservices.entities.Error er = new com.calriria.lifepics.webservices.entities.Error();
             er.mCode=1;
             er.mMessage = ex.getMessage();
             gp.Error = er;
             return gp;
        }
    }
	
	//A handler class which is very simple looks for components of this XML Webservice
   @Override
   public void startElement(String namespaceURI, String localName,
                            String qName, Attributes atts) throws SAXException {
        // Clears the buffer so that the whole-text fields in characters see only this element's
        // text, not text left over from the previous element.
        this.text.setLength(0);

        // Names are matched ignoring case, so 'product' opens a product just as 'Product' does,
        // and only the first matching branch runs.
        if (localName.equalsIgnoreCase("GetProducts")){
        	this.inGetProducts = true;
        }
        else if (localName.equalsIgnoreCase("Product")) {
        	this.inProduct = true;
        	this.product = new Product();
        	// Each product starts with an empty attribute list, which the Attribute and Attributes
        	// end tags then add to.
        	product.setAttributes(new ArrayList<ProductAttribute>());
        }
        else if (localName.equalsIgnoreCase("ProductID")){
        	this.inProductID = true;
        }
        else if (localName.equalsIgnoreCase("Description")){
        	this.inDescription = true;
        }
        else if (localName.equalsIgnoreCase("BasePrice")){
        	this.inBasePrice = true;
        }
        else if (localName.equalsIgnoreCase("Width")){
        	this.inWidth = true;
        }
        else if (localName.equalsIgnoreCase("Length")){
        	this.inLength = true;
        }
        else if (localName.equalsIgnoreCase("WidthResolution")){
        	this.inWidthResolution = true;
        }
        else if (localName.equalsIgnoreCase("LengthResolution")){
        	this.inLengthResolution = true;
        }
        else if (localName.equalsIgnoreCase("CategoryID")){
        	this.inCategoryID = true;
        }
        else if (localName.equalsIgnoreCase("CategoryName")){
        	this.inCategoryName = true;
        }
        else if (localName.equalsIgnoreCase("Attributes")){
        	this.inAttributes = true;
        }
        else if (localName.equalsIgnoreCase("Attribute")){
        	productAttribute = new ProductAttribute();
        	this.inAttribute = true;
        }
        else if (localName.equalsIgnoreCase("AttributeID")){
        	this.inAttributeID = true;
        }
        else if (localName.equalsIgnoreCase("GroupName")){
        	this.inGroupName = true;
        }
        else if (localName.equalsIgnoreCase("DisplayName")){
        	this.inDisplayName = true;
        }
        else if (localName.equalsIgnoreCase("Value")){
        	this.inValue = true;
        }
        else if (localName.equalsIgnoreCase("IsDefault")){
        	this.inIsDefault = true;
        }
        else if (localName.equalsIgnoreCase("PriceOffset")){
        	this.inPriceOffset = true;
        }
		else if (localName.equalsIgnoreCase("ErrorInfo")) {
			this.inErrorInfo = true;
		}
		else if (localName.equalsIgnoreCase("Error")) {
			this.inError = true;
			// A new Error replaces any earlier one, so only the last Error element in the response
			// is kept.
			error = new com.calriria.lifepics.webservices.entities.Error();
		}
		else if (localName.equalsIgnoreCase("Code")) {
			this.inCode = true;
		}
		else if (localName.equalsIgnoreCase("Message")) {
			this.inMessage = true;
		}
        else if (localName.equalsIgnoreCase("PreviewImage")) {
            this.inPreviewImage = true;
        }
        else if (localName.equalsIgnoreCase("PreviewText")) {
            this.inPreviewText = true;
        }
   }
   
   @Override
   public void endElement(String uri, String localName, String qName)
           throws SAXException {
	   
	   if (localName.equalsIgnoreCase("GetProducts")){
       	this.inGetProducts = false;
       }
       else if (localName.equalsIgnoreCase("Product")) {
       	this.inProduct = false;
       	// Adds the object that characters filled; the next Product start tag makes a new one, so
       	// list entries are distinct objects.
       	products.add(product);
       }
       else if (localName.equalsIgnoreCase("ProductID")){
       	this.inProductID = false;
       }
       else if (localName.equalsIgnoreCase("Description")){
       	this.inDescription = false;
       }
       else if (localName.equalsIgnoreCase("BasePrice")){
       	this.inBasePrice = false;
       }
       else if (localName.equalsIgnoreCase("Width")){
       	this.inWidth = false;
       }
       else if (localName.equalsIgnoreCase("Length")){
       	this.inLength = false;
       }
       else if (localName.equalsIgnoreCase("WidthResolution")){
       	this.inWidthResolution = false;
       }
       else if (localName.equalsIgnoreCase("LengthResolution")){
       	this.inLengthResolution = false;
       }
       else if (localName.equalsIgnoreCase("CategoryID")){
       	this.inCategoryID = false;
       }
       else if (localName.equalsIgnoreCase("CategoryName")){
       	this.inCategoryName = false;
       }
       else if (localName.equalsIgnoreCase("Attributes")){
       	this.inAttributes = false;
       	// When no Finish or Surface attribute was kept for this product, one placeholder with
       	// Value 'None' and Id 0 is added, so the list is not empty after an Attributes element
       	// closes. A product with no Attributes element at all keeps an empty list.
       	if (product.getAttributes().size() == 0) {
			productAttribute = new ProductAttribute();
			productAttribute.Value = "None";
			productAttribute.Id = 0;
			product.getAttributes().add(productAttribute);
		}
       }
       else if (localName.equalsIgnoreCase("Attribute")){
       	this.inAttribute = false;
       	// if groupname equals Finish or Surface then add it to the product's attributes
       	if ("Finish".equalsIgnoreCase(productAttribute.GroupName) || "Surface".equalsIgnoreCase(productAttribute.GroupName)) {
			product.getAttributes().add(productAttribute);
		}
       }
       else if (localName.equalsIgnoreCase("AttributeID")){
       	this.inAttributeID = false;
       }
       else if (localName.equalsIgnoreCase("GroupName")){
       	this.inGroupName = false;
       }
       else if (localName.equalsIgnoreCase("DisplayName")){
       	this.inDisplayName = false;
       }
       else if (localName.equalsIgnoreCase("Value")){
       	this.inValue = false;
       }
       else if (localName.equalsIgnoreCase("IsDefault")){
       	this.inIsDefault = false;
       }
       else if (localName.equalsIgnoreCase("PriceOffset")){
       	this.inPriceOffset = false;
       }
       else if (localName.equalsIgnoreCase("ErrorInfo")){
       	this.inErrorInfo = false;
       }
       else if (localName.equalsIgnoreCase("Error")){
       	this.inError = false;
       }
       else if (localName.equalsIgnoreCase("Code")){
       	this.inCode = false;
       }
       else if (localName.equalsIgnoreCase("Message")){
       	this.inMessage = false;
       }
       else if (localName.equalsIgnoreCase("PreviewImage")) {
           this.inPreviewImage = false;
       }
       else if (localName.equalsIgnoreCase("PreviewText")) {
           this.inPreviewText = false;
       }
	   
   }
   
   @Override
   public void characters(char[] ch, int start, int length) {
          // Takes just the slice the parser passed in. The parser may split one element's text
          // across several calls, which is why the text fields below append rather than assign,
          // and the others take the whole text so far.
          String s = new String(ch).substring(start, start + length);
          // Appending before the branches means each call sees every chunk so far; e.g. a
          // BasePrice arriving as '12' then '.50' is first set to 12 and then to 12.50.
          String whole = this.text.append(ch, start, length).toString();

          // Flags are tested in a fixed order and only the first raised one acts; the flags of
          // enclosing elements such as Product and Attributes are never tested, so only leaf
          // elements write data.
          if (this.inProductID){
        	  try{
        		  product.setProductId(whole);
			 }
			 catch(Exception ex){
				 product.setProductId("0");
			 }
        	  
          }
          else if (this.inDescription){
        	  // Description text is kept only inside an Error and outside any Product; a product's
        	  // own Description is not stored anywhere.
        	  if(!this.inProduct){
        		  if (this.inError) {
        			  if(error.mDescription==null)
        				  error.mDescription = s;
        			  else
        				  error.mDescription +=s;
				}
        	  }
          }
          
          else if (this.inBasePrice){
        	  try{
        		  // Parsed through a double, so '12.5' becomes 12.5; text that does not parse,
        		  // such as an empty chunk, sets the price to zero.
        		  product.setBasePrice(BigDecimal.valueOf(Double.valueOf(whole)));
			 }
			 catch(Exception ex){
				 product.setBasePrice(BigDecimal.ZERO);
			 }
          }
          else if (this.inWidth){
        	  try{
        		  // A width that fails to parse is set to 99 rather than left unchanged.
        		  product.setWidth(Double.parseDouble(whole));
			 }
			 catch(Exception ex){
				 product.setWidth(99);
			 }
          }
          else if (this.inLength){
        	  try{
        		  // Length text sets the product's height; unparsable text sets 99.
        		  product.setHeight(Double.parseDouble(whole));
			 }
			 catch(Exception ex){
				 product.setHeight(99);
			 }
          }
          else if (this.inWidthResolution){
        	  try{
        		  product.setWidthResolution(whole);
			 }
			 catch(Exception ex){
				 product.setWidthResolution("0");
			 }
          }
          else if (this.inLengthResolution){
        	  try{
        		  product.setLengthResolution(whole);
			 }
			 catch(Exception ex){
				 product.setLengthResolution("0");
			 }
          }
          else if (this.inCategoryID){
        	  //do nothing
          }
          else if (this.inCategoryName){
        	  try{ 
        		  // Chunks are appended to the category name; an exception here is swallowed and
        		  // leaves the name as it was.
        		  if(product.getCategoryName()==null)
        			  product.setCategoryName(s);
        		  else
        			  product.setCategoryName(product.getCategoryName()+s);
			 }
			 catch(Exception ex){
				 
			 }
          }
          else if (this.inAttributeID){
        	  try{
			// Text that fails to parse leaves Id as it was, which after a split chunk may be the
			// value parsed from the earlier part.
			productAttribute.Id = Integer.parseInt(whole);
			 }
			 catch(Exception ex){
			 }
          }
          else if (this.inGroupName){
        	  try{
        		  // Chunks are appended because endElement compares the finished name with Finish
        		  // and Surface, and a partial name would fail that test.
        		  if (productAttribute.GroupName == null) {
					productAttribute.GroupName = s;
				} else {
					productAttribute.GroupName += s;
				}
        	  }
        	  catch(Exception e){
        		  
        	  }
          }
          else if (this.inDisplayName) {
        	  try{
        		  // DisplayName text is collected into DisplayType, chunk by chunk.
        		  if (productAttribute.DisplayType == null) {
					productAttribute.DisplayType = s;
				} else {
					productAttribute.DisplayType += s;
				}
        	  }
        	  catch(Exception e){
        		  
        	  }
		  }
          else if (this.inValue){
        	  try{
        		  if (productAttribute.Value == null) {
					productAttribute.Value = s;
				} else {
					productAttribute.Value += s;
				}
        	  }
        	  catch(Exception e){
        		  
        	  }
          }
          else if (this.inIsDefault){
        	  try{
			// parseBoolean gives true only for 'true' in any letter case. A true value also marks
			// the attribute Selected, and a later false result never clears Selected.
			productAttribute.IsDefault = Boolean.parseBoolean(whole);
			if (productAttribute.IsDefault) {
				productAttribute.Selected = true;
			}
			 }
			 catch(Exception ex){
			 }
          }
          else if (this.inPriceOffset){
        	  try{
			// new BigDecimal keeps the decimal text exactly, e.g. '1.10' keeps a scale of 2; a
			// failure leaves the earlier offset in place.
			productAttribute.PriceOffset = new BigDecimal(whole);
			 }
			 catch(Exception ex){
			 }
          }
		  else if (this.inCode) {
			  try{
				  // Unparsable code text leaves mCode as it was.
				  error.mCode = Integer.parseInt(whole);
			 }
			 catch(Exception ex){
				 
			 }
		  }
		  else if (this.inMessage) {
			  // Message chunks are appended; this needs an Error element to have opened first,
			  // since error is null until then.
			  if(error.mMessage==null)
				  error.mMessage = s;
			  else
				  error.mMessage +=s;
			} else if (this.inPreviewImage) {
                try {
                    // Preview image and text take the whole text so far; the empty-string fallback
                    // applies only if the setter throws.
                    product.setPreviewImageUrl(whole);
                } catch (Exception e) {
                    product.setPreviewImageUrl("");
                }
            } else if (this.inPreviewText) {
                try {
                    product.setPreviewText(whole);
                } catch (Exception e) {
                    product.setPreviewText("");
                }
            }
   }

}
