/*
 * Collects Store records from a store-search XML response parsed with SAX. startElement resets the
 * text buffer and raises the flag for the recognised element, creating a new Store or Error where
 * one begins. characters routes the text into the current store or error through the first raised
 * flag. endElement lowers the flag and, at a Store end tag, appends the finished store to the
 * list. Call getParsedData after parsing; it returns the list and leaves any error on the internal
 * GetStores object.
 */
package com.calriria.lifepics.webservices.handlers;

import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.webservices.entities.GetStores;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StoreHandler extends DefaultHandler {

	// Global Vars for Whole App
	public static boolean GLOBAL_RESTRICT_TO_PAY_AT_DEALER;
	
	/**
	 * Holds the list and the error once getParsedData runs; only the list is returned from there.
	 */
	private GetStores getStores;
	private ArrayList<Store> stores;
	/**
	 * The store being filled. It is also created in the constructor, so text read before any Store
	 * element has an object to land in, though only a Store end tag adds it to the list.
	 */
	private Store store;
	/**
	 * Stays null unless an Error element opens; getParsedData copies it across only when it is
	 * set.
	 */
	private com.calriria.lifepics.webservices.entities.Error error = null;
	
	private boolean inStore = false;
	private boolean inMerchantLogo = false;
	private boolean inMerchantID = false;
	private boolean inLocationID = false;
	private boolean inMerchantName = false;
	private boolean inStoreName = false;
	private boolean inAddress1 = false;
	private boolean inAddress2 = false;
	private boolean inCity = false;
	private boolean inState = false;
	private boolean inPostalCode = false;
	private boolean inPhone = false;
	private boolean inDistance = false;
	private boolean inLatitude = false;
	private boolean inLongitude = false;
	private boolean inPayAtDealerMaxAmount = false;
	private boolean inMinimumOrderAmount = false;
	private boolean inSingleFinishOnly = false;
	
	// stuff for error handling
	private boolean inErrorInfo = false;
	private boolean inError = false;
	private boolean inCode = false;
	private boolean inMessage = false;
	// The current element's text so far. The parser may split it across characters() calls, so
	// IDs, coordinates and numbers are taken from the whole of it.
	private StringBuilder text = new StringBuilder();
		
	public StoreHandler() {
		super();
		this.getStores = new GetStores();
		this.stores = new ArrayList<Store>();
		this.store = new Store();
	}
	
	/**
	 * The stores list is never null here, so this returns it, empty when no Store element was
	 * seen.
	 */
	public List<Store> getParsedData() {
		if (error != null) getStores.Error = this.error;
		if (this.stores != null){
			getStores.Stores = this.stores;
		}
        return getStores.Stores;
    }
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.text.setLength(0);

		// An exact, case-sensitive match, unlike the other names, so only 'Store' starts a record;
		// 'StoreName' falls through to its own branch because equals needs the whole name.
		if (localName.equals("Store")) {
			this.store = new Store();
			this.inStore = true;
		} else if (localName.equalsIgnoreCase("MerchantLogo")) {
			this.inMerchantLogo = true;
		} else if (localName.equalsIgnoreCase("MerchantID")) {
			this.inMerchantID = true;
		} else if (localName.equalsIgnoreCase("LocationID")) {
			this.inLocationID = true;
		} else if (localName.equalsIgnoreCase("MerchantName")) {
			this.inMerchantName = true;
		} else if (localName.equalsIgnoreCase("StoreName")) {
			this.inStoreName = true;
		} else if (localName.equalsIgnoreCase("Address1")) {
			this.inAddress1 = true;
		} else if (localName.equalsIgnoreCase("Address2")) {
			this.inAddress2 = true;
		} else if (localName.equalsIgnoreCase("City")) {
			this.inCity = true;
		} else if (localName.equalsIgnoreCase("State")) {
			this.inState = true;
		} else if (localName.equalsIgnoreCase("PostalCode")) {
			this.inPostalCode = true;
		} else if (localName.equalsIgnoreCase("Phone")) {
			this.inPhone = true;
		} else if (localName.equalsIgnoreCase("Distance")) {
			this.inDistance = true;
		} else if (localName.equalsIgnoreCase("Latitude")) {
			this.inLatitude = true;
		} else if (localName.equalsIgnoreCase("Longitude")) {
			this.inLongitude = true;
		} else if (localName.equalsIgnoreCase("PayAtDealerMaxAmount")) {
			this.inPayAtDealerMaxAmount = true;
		} else if (localName.equalsIgnoreCase("MinimumOrderAmount")) {
			this.inMinimumOrderAmount = true;
		} else if (localName.equalsIgnoreCase("SingleFinishOnly")) {
			this.inSingleFinishOnly = true;
		} else if (localName.equalsIgnoreCase("ErrorInfo")) {
			// Opening ErrorInfo swaps any partly built store for a fresh one.
			this.store = new Store();
			this.inErrorInfo = true;
		} else if (localName.equalsIgnoreCase("Error")) {
			// Each Error replaces the previous one, so only the last Error element is kept.
			this.error = new com.calriria.lifepics.webservices.entities.Error();
			this.inError = true;
		} else if (localName.equalsIgnoreCase("Code")) {
			this.inCode = true;
		} else if (localName.equalsIgnoreCase("Message")) {
			this.inMessage = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("Store")) {
			this.inStore = false;
			// Adds the current store; the next Store start tag replaces the reference, so each
			// list entry is its own object.
			this.stores.add(store);
		} else if (localName.equalsIgnoreCase("MerchantLogo")) {
			this.inMerchantLogo = false;
		} else if (localName.equalsIgnoreCase("MerchantID")) {
			this.inMerchantID = false;
		} else if (localName.equalsIgnoreCase("LocationID")) {
			this.inLocationID = false;
		} else if (localName.equalsIgnoreCase("MerchantName")) {
			this.inMerchantName = false;
		} else if (localName.equalsIgnoreCase("StoreName")) {
			this.inStoreName = false;
		} else if (localName.equalsIgnoreCase("Address1")) {
			this.inAddress1 = false;
		} else if (localName.equalsIgnoreCase("Address2")) {
			this.inAddress2 = false;
		} else if (localName.equalsIgnoreCase("City")) {
			this.inCity = false;
		} else if (localName.equalsIgnoreCase("State")) {
			this.inState = false;
		} else if (localName.equalsIgnoreCase("PostalCode")) {
			this.inPostalCode = false;
		} else if (localName.equalsIgnoreCase("Phone")) {
			this.inPhone = false;
		} else if (localName.equalsIgnoreCase("Distance")) {
			this.inDistance = false;
		} else if (localName.equalsIgnoreCase("Latitude")) {
			this.inLatitude = false;
		} else if (localName.equalsIgnoreCase("Longitude")) {
			this.inLongitude = false;
		} else if (localName.equalsIgnoreCase("PayAtDealerMaxAmount")) {
			this.inPayAtDealerMaxAmount = false;
		} else if (localName.equalsIgnoreCase("MinimumOrderAmount")) {
			this.inMinimumOrderAmount = false;
		} else if (localName.equalsIgnoreCase("SingleFinishOnly")) {
			this.inSingleFinishOnly = false;
		} else if (localName.equalsIgnoreCase("ErrorInfo")) {
			this.inErrorInfo = false;
		} else if (localName.equalsIgnoreCase("Error")) {
			this.inError = false;
		} else if (localName.equalsIgnoreCase("Code")) {
			this.inCode = false;
		} else if (localName.equalsIgnoreCase("Message")) {
			this.inMessage = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String s;
         // The parser may deliver one element's text in several chunks. The text fields below
         // therefore set the value on the first chunk and append after that; for example, "Main "
         // then "St" gives "Main St". The others take the whole text so far.
         s = new String(ch, start, length);
         // The whole text so far, reset at each start tag; e.g. a Latitude split as '40.7' and
         // '128' is set first to 40.7 and then to 40.7128.
         String whole = this.text.append(ch, start, length).toString();
         	
          if (this.inMerchantLogo){
        	  // Appends, so a logo URL split across chunks is rebuilt; the null test relies on a
        	  // new Store having no URL yet.
        	  if ( this.store.getGenericMerchantLogoUrl() == null ) {
				this.store.setGenericMerchantLogoUrl(s);
			}
        	  else this.store.setGenericMerchantLogoUrl(this.store.getGenericMerchantLogoUrl()+s);
          }
          else if (this.inMerchantID){
        	  try{
        	  // IDs take the whole text; the '0' fallback applies only if the setter throws.
        	  this.store.setMerchantId(whole);
			 }
			 catch(Exception ex){
				 this.store.setMerchantId("0");
			 }
          }
          else if (this.inLocationID){
        	  
        	  try{
        		  this.store.setLocationId(whole);
			 }
			 catch(Exception ex){
				 this.store.setLocationId("0");
			 }
          }
          else if (this.inMerchantName){
        	  if ( this.store.getMerchantName() == null ) {
					this.store.setMerchantName(s);
				}
        	  else this.store.setMerchantName(this.store.getMerchantName()+s);
          }
          else if (this.inStoreName){
        	  if ( this.store.getStoreName() == null ) {
					this.store.setStoreName(s);
				}
        	  else this.store.setStoreName(this.store.getStoreName()+s);
          }
          else if (this.inAddress1){
        	  if ( this.store.getAddress1() == null ) {
					this.store.setAddress1(s);
				}
        	  else this.store.setAddress1(this.store.getAddress1()+s);
          }
          else if (this.inAddress2){
        	  if ( this.store.getAddress2() == null ) {
					this.store.setAddress2(s);
				}
        	  else this.store.setAddress2(this.store.getAddress2()+s);
          }
          else if (this.inCity){
        	  if ( this.store.getCity() == null ) {
					this.store.setCity(s);
				}
        	  else this.store.setCity(this.store.getCity()+s);
          }
          else if (this.inState){
        	  if ( this.store.getState() == null ) {
					this.store.setState(s);
				}
        	  else this.store.setState(this.store.getState()+s);
          }
          else if (this.inPostalCode){
        	  if ( this.store.getPostalCode() == null ) {
					this.store.setPostalCode(s);
				}
        	  else this.store.setPostalCode(this.store.getPostalCode()+s);
          }
          else if (this.inPhone){
        	  if ( this.store.getPhoneNumber() == null ) {
					this.store.setPhoneNumber(s);
				}
        	  else this.store.setPhoneNumber(this.store.getPhoneNumber()+s);
          }
          else if (this.inDistance){
        	  // Distance is kept as text and appended like the other text fields rather than
        	  // parsed.
        	  if ( this.store.getDistanceFromUserLocation() == null ) {
					this.store.setDistanceFromUserLocation(s);
				}
        	  else this.store.setDistanceFromUserLocation(this.store.getDistanceFromUserLocation()+s);
          }
          else if (this.inLatitude){
        	  try{
        		  this.store.setLatitude(whole);
			 }
			 catch(Exception ex){
				 this.store.setLatitude("0");
			 }
          }
          else if (this.inLongitude){
        	  try{
        		  this.store.setLongitude(whole);
			 }
			 catch(Exception ex){
				 this.store.setLongitude("0");
			 }
          }
          else if (this.inPayAtDealerMaxAmount){
        	  //do nothing
          }
          else if (this.inMinimumOrderAmount){
        	  //do nothing
          }
          else if (this.inSingleFinishOnly){
        	  //do nothing
          }
		
			else if (this.inCode) {
				try {
					// Unparsable code text, such as a non-numeric chunk, sets mCode to 0.
					this.error.mCode = Integer.parseInt(whole);
				} catch (Exception ex) {
					this.error.mCode = 0;
				}
			} else if (this.inMessage) {
	        	  // Needs an Error element to have opened first, since error is null until then;
	        	  // chunks are appended into one message.
	        	  if ( this.error.mMessage == null ) {
						this.error.mMessage = s;
					}
	        	  else this.error.mMessage += s;
			}

	}

}
